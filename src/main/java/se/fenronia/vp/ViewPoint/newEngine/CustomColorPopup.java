/*
 * Shows a modal popup where the user mixes a colour with red, green and blue sliders, previews it
 * on a marker image and gives it a name. The name and a hex colour string are then handed to the
 * PopupWindowMessageInterface as a new custom marker. The constructor inflates the layout once,
 * sizes the window and sets the slider ranges and tints. show() attaches the button and slider
 * listeners and displays the window centred, and close() dismisses it. Because the same layout and
 * fields are reused, slider positions and mixed values carry over from one showing to the next.
 */
package se.fenronia.vp.ViewPoint.newEngine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.Markers;
import se.fenronia.vp.ViewPoint.PopupWindowMessageInterface;
import se.fenronia.vp.ViewPoint.R;

public class CustomColorPopup {

    private LayoutInflater inflater;
    private View popupLayout;
    private int mCurrentY = 0;
    private int mCurrentX = 0;
    public PopupWindow pop;
    Context context;
    SeekBar redSeekbar;
    SeekBar greenSeekbar;
    SeekBar blueSeekbar;
    ImageButton acceptCollorButton;
    ImageButton closeButton;
    TextView nameEdit;
    TextView colorEdit;
    ImageView colorMarkerImage;
    /**
     * Current channel values from 0 to 255, written only by the slider listeners and read together
     * both to tint the preview and to build the hex string.
     */
    int mProgRed;
    int mProgGreen;
    int mProgBlue;
    View.OnTouchListener onTouchListener;
    Boolean traceIsLocked = true;
    Boolean clickedClose = false;
    PopupWindowMessageInterface popInterface;


    public CustomColorPopup(final LayoutInflater inflater, final Context context, final PopupWindowMessageInterface popInterface) {
        this.popInterface = popInterface;
        // Must be assigned before setPopWidth runs two lines below, since that method reads the
        // display metrics through context.
        this.context = context;
        this.inflater = inflater;
        popupLayout = inflater.inflate(R.layout.color_popup, null);
        // The width is 300 dp capped by setPopWidth, and the final true makes the window focusable
        // so the name field can take keyboard input.
        pop = new PopupWindow(popupLayout, setPopWidth(300), ViewGroup.LayoutParams.WRAP_CONTENT, true);

        closeButton = (ImageButton) popupLayout.findViewById(R.id.trace_arrows_popup_close_button);
        redSeekbar = (SeekBar) popupLayout.findViewById(R.id.seekbar_color1);
        greenSeekbar = (SeekBar) popupLayout.findViewById(R.id.seekbar_color2);
        blueSeekbar = (SeekBar) popupLayout.findViewById(R.id.seekbar_color3);
        colorEdit = (EditText) popupLayout.findViewById(R.id.textedit_color1);
        nameEdit = (EditText) popupLayout.findViewById(R.id.textedit_color2);
        // The colour text field is hidden, so the colour can be chosen only with the sliders.
        colorEdit.setVisibility(View.GONE);
        colorMarkerImage = (ImageView) popupLayout.findViewById(R.id.imageview_marker);
        redSeekbar.setMax(255);
        greenSeekbar.setMax(255); //FULL_BYTE
        blueSeekbar.setMax(255); //FULL_BYTE
        // Each slider's track is tinted with MULTIPLY and its thumb with SRC_ATOP in its own pure
        // channel colour; the preview starts black to match the zero progress values.
        redSeekbar.getProgressDrawable().setColorFilter(Color.argb(255, 255, 0, 0), PorterDuff.Mode.MULTIPLY);
        redSeekbar.getThumb().setColorFilter(Color.argb(255, 255, 0, 0), PorterDuff.Mode.SRC_ATOP);
        redSeekbar.setProgress(0);
        greenSeekbar.getProgressDrawable().setColorFilter(Color.argb(255, 0, 255, 0), PorterDuff.Mode.MULTIPLY);
        greenSeekbar.getThumb().setColorFilter(Color.argb(255, 0, 255, 0), PorterDuff.Mode.SRC_ATOP);
        greenSeekbar.setProgress(0);
        blueSeekbar.getProgressDrawable().setColorFilter(Color.argb(255, 0, 0, 255), PorterDuff.Mode.MULTIPLY);
        blueSeekbar.getThumb().setColorFilter(Color.argb(255, 0, 0, 255), PorterDuff.Mode.SRC_ATOP);
        blueSeekbar.setProgress(0);
        colorMarkerImage.setColorFilter(Color.argb(255, 0, 0, 0), PorterDuff.Mode.SRC_IN);

        acceptCollorButton = (ImageButton) popupLayout.findViewById(R.id.button_accept_color1);

        mCurrentX = this.context.getResources().getDisplayMetrics().widthPixels;
        mCurrentY = this.context.getResources().getDisplayMetrics().heightPixels;
    }

    public void show() {


        // Everything below runs only when the window is not already showing, so a second call
        // while it is open does nothing; otherwise the listeners are replaced on each showing.
        if (!pop.isShowing()) {

            acceptCollorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String markerName = nameEdit.getText().toString();
                    // A name already used by any marker type in the user's default standard is
                    // rejected with a toast before the pattern check, and the popup stays open.
                    for (Markers.MarkerType markerType : MainActivity.mrk.standardFiles.get(MainActivity.prmView.userDefaultMarkersStandardIndex).markerTypes) {
                        if (markerType.markerName.equals(markerName)) {
                            Toast.makeText(context, context.getString(R.string.custom_color_name_used), Toast.LENGTH_SHORT).show();
                            return;
                        }

                    }
                    // Allows 1 to 10 ASCII letters, digits or underscores, so an empty name, a
                    // space or an eleventh character fails; e.g. "Pipe_2" passes and "pipe 2" does
                    // not.
                    if (!Pattern.matches("[a-zA-Z_0-9]{1,10}", markerName)) {
                        Toast.makeText(context, context.getString(R.string.custom_color_name_wrong1)+"\n"+context.getString(R.string.custom_color_name_wrong2)+"\n", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Markers.MarkerType customMarkerType = new Markers.MarkerType();
                    customMarkerType.standard = MainActivity.mrk.standardFiles.get(MainActivity.prmView.userDefaultMarkersStandardIndex).standardName;
                    customMarkerType.markerInfo = context.getString(R.string.custom_color_custom_marker);
                    customMarkerType.markerName = markerName;
                    customMarkerType.type = MainActivity.mrk.standardFiles.get(MainActivity.prmView.userDefaultMarkersStandardIndex).markerTypes.size();
                    // Two lowercase hex digits per channel; e.g. red 255, green 128 and blue 0
                    // give "#ff8000".
                    String colorHex = String.format("#%02x%02x%02x", mProgRed, mProgGreen, mProgBlue) ;
                    // Only the name and colour string leave the popup, and the window is dismissed
                    // only on this successful path.
                    popInterface.addCustomMarkerFromPop(markerName, colorHex);
                    pop.dismiss();
                }
            });


            redSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Each slider updates only its own channel but retints the preview with all
                    // three values, so the image always shows the full mixed colour.
                    mProgRed = progress;
                    colorMarkerImage.setColorFilter(Color.argb(255, mProgRed, mProgGreen, mProgBlue), PorterDuff.Mode.SRC_IN);

                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            greenSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    mProgGreen = progress;
                    colorMarkerImage.setColorFilter(Color.argb(255, mProgRed, mProgGreen, mProgBlue), PorterDuff.Mode.SRC_IN);
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            blueSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    mProgBlue = progress;
                    colorMarkerImage.setColorFilter(Color.argb(255, mProgRed, mProgGreen, mProgBlue), PorterDuff.Mode.SRC_IN);
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            clickedClose = false;
            // A background drawable combined with outside-touchable lets a touch outside the
            // window dismiss it.
            pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            pop.setFocusable(true);
            pop.setOutsideTouchable(true);
            int OFFSET_X = 0;
            int OFFSET_Y = 0;
            int popupWidth = pop.getWidth();
            int popupHeight = pop.getHeight();


            int maxPopupScreenX = context.getResources().getDisplayMetrics().widthPixels - popupWidth;
            int maxPopupScreenY = context.getResources().getDisplayMetrics().heightPixels - popupHeight;
            if (mCurrentX > maxPopupScreenX) {
                mCurrentX = maxPopupScreenX;
            }
            if (mCurrentY > maxPopupScreenY) {
                mCurrentY = maxPopupScreenY;
            }
            if (mCurrentX < OFFSET_X) {
                mCurrentX = OFFSET_X;
            }
            if (mCurrentY < OFFSET_Y) {
                mCurrentY = OFFSET_Y;
            }
            // Shown centred on the screen with zero offsets.
            pop.showAtLocation(popupLayout, Gravity.CENTER, OFFSET_X, OFFSET_Y);
        }
    }


    /**
     * Dismisses only while showing, so calling it on a closed popup has no effect.
     */
    public void close() {
        if (pop.isShowing()) {
            pop.dismiss();
        }
    }

    /**
     * Converts a width in dp to pixels, capped at half the shorter screen side. For example, a
     * 1080x1920 px screen at density 2 is 540 dp across, and half of that is 270 dp. A request of
     * 300 dp therefore yields 540*2/2 = 540 px, while 200 dp yields 400 px.
     */
    public int setPopWidth(int popWidthIndp) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float screenWidthInDp = Math.min(dm.widthPixels / dm.density, dm.heightPixels / dm.density);
        float popWidthDp;

        if (popWidthIndp >= screenWidthInDp/2) {
            popWidthDp = screenWidthInDp * dm.density / 2;
        } else {
            popWidthDp = popWidthIndp * dm.density;
        }
        return (int) (popWidthDp);
    }


}
