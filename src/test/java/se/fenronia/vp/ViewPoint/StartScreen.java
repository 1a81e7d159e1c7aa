package se.fenronia.vp.ViewPoint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;

import standin.RadarUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, the phone's stand-in, with the radar unit stand-in at
 * 127.0.0.2, waits until the main screen shows the connection, and writes what the screen shows
 * to target/main-screen.png. Not part of the test run (its name matches no test pattern):
 * `mvn -B test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartScreen {
    @Test
    public void start() throws Exception {
        RadarUnit unit = new RadarUnit(InetAddress.getByName(ConnectionTest.UNIT_ADDRESS));
        unit.start();
        try {
            MainActivity.prmView = new ParametersInterface();
            MainActivity.prmView.accessPointIp = ConnectionTest.UNIT_ADDRESS;
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
            MainActivity activity = ConnectionTest.startConnected();
            ConnectionTest.waitFor(() -> MainActivity.tCon.batteryLevel > 0, 5000);
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File out = new File("target", "main-screen.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screen written to " + out.getAbsolutePath());
        } finally {
            MainActivityTest.stop();
            unit.stop();
        }
    }
}
