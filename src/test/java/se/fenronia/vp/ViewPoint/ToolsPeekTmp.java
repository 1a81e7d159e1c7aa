package se.fenronia.vp.ViewPoint;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Scratch: renders the tool layouts to /tmp/tools/peek. Not part of the suite. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsPeekTmp {
    static void save(View v, String name, int w) throws Exception {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, w < 900 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getMeasuredWidth()), Math.max(1, v.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.DKGRAY);
        v.draw(c);
        try (FileOutputStream out = new FileOutputStream("/tmp/tools/peek/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void peek() throws Exception {
        MainActivity.prmView = new ParametersInterface();
        Activity a = Robolectric.buildActivity(CommandsActivity.class).setup().get();
        save(a.getWindow().getDecorView(), "activity_commands", 720);
        LayoutInflater inf = LayoutInflater.from(a);
        int[] ids = {R.layout.popup_quick_marker, R.layout.popup_edit_marker, R.layout.color_popup, R.layout.popup_multifunction,
                R.layout.popup_manual_control_new, R.layout.popup_multiline, R.layout.trace_arrows_popup, R.layout.filter_popup_new,
                R.layout.trace_settings_popup, R.layout.trig_control_popup};
        for (int id : ids) {
            save(inf.inflate(id, null), a.getResources().getResourceEntryName(id), 540);
        }
    }
}
