/*
 * Builds a floating manual-control panel whose arrow, zoom, enter and close buttons forward
 * actions to a PopupWindowMessageInterface, and which the user can drag around the screen. The
 * constructor inflates the layout, restores the last position and close flag from
 * MainActivity.prmView, and starts in mode 2. show() acts as a toggle: when hidden it wires the
 * button listeners, clamps the position to the display and shows the popup, and when already shown
 * it dismisses it. Drags and close() write their state back to prmView so the next instance opens
 * where this one left off.
 */
package se.fenronia.vp.ViewPoint.newEngine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.PopupWindowMessageInterface;
import se.fenronia.vp.ViewPoint.R;
import se.fenronia.vp.ViewPoint.RepeatListener;

public class ManualControlPopupNew {

    private View popupLayout;
    public PopupWindow pop;
    ImageButton closeButton, leftButton, rightButton, upButton, downButton, enterButton, zoomInImgBtn, zoomOutImgBtn;
    private int mCurrentX = 0;
    private int mCurrentY = 0;
    View.OnTouchListener onTouchListener;
    Context context;
    Drawable markerDrawable;
    Boolean clickedClose = false;
    // 0 and 1: accept button, 2: marker button, 3: enter button hidden
    int mode = 0;
    PopupWindowMessageInterface popInterface;

    private LayoutInflater inflater;


    /**
     * The popup width is computed by setPopWidth before any view is looked up, which works because
     * context is assigned on the line above.
     */
    public ManualControlPopupNew(LayoutInflater inflater, Context context, PopupWindowMessageInterface popInterface) {
        this.popInterface = popInterface;
        this.context = context;
        this.inflater = inflater;
        //Look of the popup window
        popupLayout = inflater.inflate(R.layout.popup_manual_control_new, null);

        //Make the new PopupWindow with the design contained in parent
        pop = new PopupWindow(popupLayout, setPopWidth(200), ViewGroup.LayoutParams.WRAP_CONTENT, true);

        closeButton = popupLayout.findViewById(R.id.manual_control_popup_close_image_button);

        leftButton = popupLayout.findViewById(R.id.manual_control_left_image_button);
        rightButton = popupLayout.findViewById(R.id.manual_control_right_image_button);
        upButton = popupLayout.findViewById(R.id.manual_control_up_image_button);
        downButton = popupLayout.findViewById(R.id.manual_control_down_image_button);
        enterButton = popupLayout.findViewById(R.id.manual_control_enter_image_button);
        zoomInImgBtn = popupLayout.findViewById(R.id.manual_control_zoom_in_image_button);
        zoomOutImgBtn = popupLayout.findViewById(R.id.manual_control_zoom_out_image_button);

        // A saved coordinate of -1 marks a position that has not been set yet and is replaced in
        // show().
        mCurrentX = MainActivity.prmView.manualControlPopupWindowXPos;
        mCurrentY = MainActivity.prmView.manualControlPopupWindowYPos;
        clickedClose = MainActivity.prmView.manualControlPopupWindowClickedClose;

        // markerDrawable is still unset here, so in mode 2 the enter button gets its image only
        // when setMarkerDrawable is called later.
        setMode(2);
        this.refresh();

    }

    //swap out the second button according to which mode
    public void refresh() {
        // Modes 0 and 1 share the green accept image, mode 2 shows the marker image, mode 3 keeps
        // the marker image but hides and disables the button; any other value leaves the button as
        // it was.
        switch (mode) {
            case 0:
            case 1:
                enterButton.setImageDrawable(context.getDrawable(R.drawable.accept_green));
                enterButton.setVisibility(View.VISIBLE);
                enterButton.setEnabled(true);
                break;
            case 2:
                enterButton.setImageDrawable(markerDrawable);
                enterButton.setVisibility(View.VISIBLE);
                enterButton.setEnabled(true);
                break;
            case 3:
                enterButton.setImageDrawable(markerDrawable);
                enterButton.setVisibility(View.INVISIBLE);
                enterButton.setEnabled(false);
                break;
            default:
                break;
        }

    }

    public void setMarkerDrawable(Drawable marker) {
        markerDrawable = marker;
        refresh();
    }

    public void show() {
        if (!pop.isShowing()) {

            // Falls back to the full display width for x and to height minus popup height minus
            // 600 for y; the clamping below then pulls x back to the right edge.
            if ((mCurrentX == -1) || (mCurrentY == -1)) {
                mCurrentX = context.getResources().getDisplayMetrics().widthPixels;
                mCurrentY = context.getResources().getDisplayMetrics().heightPixels - pop.getHeight() - 600;
            }
            // Clears both this popup's close flag and the static one on MainActivity, so reopening
            // counts as not closed by the user.
            MainActivity.traceArrowPopUpClickedClose = clickedClose = false;

            // Each arrow forwards a one-unit cross-hair step along one axis (negative is left or
            // up), and RepeatListener repeats it while the button is held.
            upButton.setOnTouchListener(new RepeatListener(200, 10, v -> {
                popInterface.moveCrossHair(0, -1);
            }));
            downButton.setOnTouchListener(new RepeatListener(200, 10, v -> {
                popInterface.moveCrossHair(0, 1);
            }));
            leftButton.setOnTouchListener(new RepeatListener(200, 10, v -> {
                popInterface.moveCrossHair(-1, 0);
            }));
            rightButton.setOnTouchListener(new RepeatListener(200, 10, v -> {
                popInterface.moveCrossHair(1, 0);
            }));

            zoomOutImgBtn.setOnTouchListener(new RepeatListener(200, 25, v -> {
                popInterface.zoomOutFromPop();
            }));
            zoomInImgBtn.setOnTouchListener(new RepeatListener(200, 25, v -> {
                popInterface.zoomInFromPop();
            }));
            // The enter action follows the mode at the time of the click, not the mode when show()
            // ran, so setMode can change it while the popup is open.
            enterButton.setOnClickListener(view -> {
                switch (mode) {
                    case 0:
                    case 1:
                        popInterface.saveSoilVelocityFromPop(-1);
                        break;
                    case 3:

                        break;
                    case 2:
                        popInterface.setMarkerFromPop();
                        break;
                    default:
                        break;
                }
            });
            // clickedClose is set before close(), so close() stores true in prmView; the
            // cross-hair request is cleared as well.
            closeButton.setOnClickListener(view -> {
                clickedClose = true;
                close();
                MainActivity.prmView.userWantsCrossHair = false;
            });
            //Check that we don't show the pop outside of the screen.
            if ((mCurrentX > context.getResources().getDisplayMetrics().widthPixels - pop.getWidth()))
                mCurrentX = context.getResources().getDisplayMetrics().widthPixels - pop.getWidth();

            if ((mCurrentY > context.getResources().getDisplayMetrics().heightPixels - MultiLinePopup.popHeight(pop, popupLayout)))
                mCurrentY = context.getResources().getDisplayMetrics().heightPixels - MultiLinePopup.popHeight(pop, popupLayout);

            if (mCurrentX < 0) {
                mCurrentX = 0;
            }

            if (mCurrentY < 0) {
                mCurrentY = 0;
            }

            // setFocusable(false) overrides the focusable flag passed to the constructor before
            // the popup is shown, so the popup does not take input focus.
            pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            pop.setFocusable(false);
            pop.showAtLocation(popupLayout, Gravity.NO_GRAVITY, mCurrentX, mCurrentY);

            this.onTouchListener = new View.OnTouchListener() {
                private float mDx;
                private float mDy;

                public boolean onTouch(View view, MotionEvent event) {
                    int eventaction = event.getAction();

                    switch (eventaction) {

                        // On press the offset from the touch point to the popup's top-left is
                        // stored, e.g. popup x 100 and raw touch x 150 give mDx = -50.
                        case MotionEvent.ACTION_DOWN:
                            //Get the position of the Popup relative to the touch
                            mDx = mCurrentX - event.getRawX();
                            mDy = mCurrentY - event.getRawY();

                            break;

                        case MotionEvent.ACTION_MOVE:
                            // Adding the stored offset keeps the grab point under the finger:
                            // moving that touch to x 300 puts the popup at 250, before clamping.
                            mCurrentX = (int) (event.getRawX() + mDx);
                            mCurrentY = (int) (event.getRawY() + mDy);

                            //Check that we don't show the pop outside of the screen.
                            if ((mCurrentX > context.getResources().getDisplayMetrics().widthPixels - pop.getWidth()))
                                mCurrentX = context.getResources().getDisplayMetrics().widthPixels - pop.getWidth();

                            if ((mCurrentY > context.getResources().getDisplayMetrics().heightPixels - MultiLinePopup.popHeight(pop, popupLayout)))
                                mCurrentY = context.getResources().getDisplayMetrics().heightPixels - MultiLinePopup.popHeight(pop, popupLayout);

                            if (mCurrentX < 0) {
                                mCurrentX = 0;
                            }

                            if (mCurrentY < 0) {
                                mCurrentY = 0;
                            }

                            pop.update(mCurrentX, mCurrentY, -1, -1);
                            break;
                        default:
                            break;
                    }
                    // The position is saved on every touch event, including down and up, and
                    // returning true consumes the event.
                    MainActivity.prmView.manualControlPopupWindowXPos = mCurrentX;
                    MainActivity.prmView.manualControlPopupWindowYPos = mCurrentY;
                    return true;
                }
            };
            popupLayout.setOnTouchListener(onTouchListener);
        } else {
            // Dismissing here skips close(), so the close flag in prmView is not updated on this
            // path.
            pop.dismiss();
            popInterface.hideCursorFromPop();
        }
    }

    /*
    The popup can be closed in different circumstances
     */
    public void close() {
        // Only acts when the popup is showing, so repeated calls do not hide the cursor twice or
        // overwrite the stored close flag.
        if (pop.isShowing()) {
            pop.dismiss();
            MainActivity.prmView.manualControlPopupWindowClickedClose = clickedClose;
            popInterface.hideCursorFromPop();
        }

    }

    public void setMode(int _mode) {
        mode = _mode;
        this.refresh();
    }

    /**
     * Returns a width in pixels: the requested dp size, capped at half the screen's smaller side.
     * With 1080x1920 pixels at density 3 the smaller side is 360 dp, so 200 dp (over 180) gives
     * 360 * 3 / 2 = 540 px, while 150 dp gives 150 * 3 = 450 px.
     */
    public int setPopWidth(int size) //Size, in dp, is how wide on the smallest point on the screen when in portrait mode //Means that there is no screen on which the dialog is less than half the screen
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float density = dm.density;            // screen density
        float smallerDimension = Math.min(((dm.widthPixels / density)), ((dm.heightPixels / density)));
        int ret;

        if (size >= smallerDimension / 2.0f) {
            ret = (int) ((smallerDimension * density) / 2.0f);
        } else {
            ret = (int) (size * density);

        }
        return ret;
    }

}
