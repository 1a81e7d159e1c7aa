/*
 * Builds a draggable, non-modal control panel for moving through measurements, setting reference
 * lines and confirming an action, and sends each button press to the PopupWindowMessageInterface
 * given at construction. The constructor inflates the layout, sizes the window, centres it and
 * reads the last close state from MainActivity.prmView. show() attaches the click and drag
 * listeners, clamps the stored position to the screen and opens the window, and close() writes the
 * close state back to the same shared field. The mode field decides what the enter button looks
 * like in refresh() and what it does when pressed, so setMode and setMarkerDrawable both call
 * refresh.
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

public class MultiLinePopup {
    Context context;
    public PopupWindow pop;
    private View layout;
    private LayoutInflater inflater;

    /**
     * Top-left screen position of the window in pixels, kept between show() calls so a dragged
     * window reopens where it was left.
     */
    private int mCurrentX = 0;
    private int mCurrentY = 0;

    ImageButton upButton;
    ImageButton downButton;
    ImageButton leftButton;
    ImageButton rightButton;
    ImageButton enterButton;
    Drawable markerDrawable;
    ImageButton closeButton;

    ImageButton zoomInImgBtn;
    ImageButton zoomOutImgBtn;
    View.OnTouchListener onTouchListener;
    /**
     * True once the user has pressed the close button; copied to and from
     * MainActivity.prmView.manualControlPopupWindowClickedClose so the choice outlives this
     * instance.
     */
    Boolean clickedClose = false;
    PopupWindowMessageInterface popInterface;

    int mode = 0;//have different mode to adapt to different situations
    // 0, 1: enter button saves the soil velocity
    // 2: enter button sets a marker
    // 3: enter button hidden and disabled
    public MultiLinePopup(LayoutInflater inflater, Context context, PopupWindowMessageInterface popupWindowMessageInterface){
        // The width comes from setPopWidth(200), so 200 dp is capped at half the shorter screen
        // side, and the height wraps the content.
        this.popInterface = popupWindowMessageInterface;
        this.context = context;
        this.inflater = inflater;
        this.layout = inflater.inflate(R.layout.popup_multiline, null);
        pop = new PopupWindow(layout, setPopWidth(200), ViewGroup.LayoutParams.WRAP_CONTENT, true);

        closeButton = layout.findViewById(R.id.manual_control_popup_close_image_button);
        leftButton = layout.findViewById(R.id.manual_control_left_image_button);
        rightButton = layout.findViewById(R.id.manual_control_right_image_button);
        upButton = layout.findViewById(R.id.manual_control_up_image_button);
        downButton = layout.findViewById(R.id.manual_control_down_image_button);
        enterButton = layout.findViewById(R.id.manual_control_enter_image_button);
        zoomInImgBtn = layout.findViewById(R.id.manual_control_zoom_in_image_button);
        zoomOutImgBtn = layout.findViewById(R.id.manual_control_zoom_out_image_button);

        // Centres the window, for example (1080 - 400) / 2 = 340 for a 1080 px wide screen and a
        // 400 px wide window; the height is measured through popHeight because the window height
        // is wrap-content.
        mCurrentX = (context.getResources().getDisplayMetrics().widthPixels - pop.getWidth()) / 2;
        mCurrentY = (context.getResources().getDisplayMetrics().heightPixels - popHeight(pop, layout)) / 2;

        clickedClose = MainActivity.prmView.manualControlPopupWindowClickedClose;

        // Starts in marker mode, and refresh() shows markerDrawable, which is still null until
        // setMarkerDrawable is called.
        setMode(2);
        refresh();
    }

    /**
     * Sets the enter button's image, visibility and enabled state from mode; any mode other than 0
     * to 3 leaves the button as it was.
     */
    public void refresh(){
        switch (mode){
            case 0: case 1:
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
        }
    }

    public void setMarkerDrawable(Drawable drawable) {
        this.markerDrawable = drawable;
        refresh();
    }

    public void show(){
        // Listeners and position are set up only when the window is not already open, so repeated
        // calls while it shows do nothing.
        if (!pop.isShowing()) {
            upButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The direction is stored in shared view parameters before the measurement
                    // starts, so the interface reads +1 for up and -1 for down.
                    MainActivity.prmView.mea_dir = 1;
                    popInterface.startMeasurementFromPop();
                }
            });
            downButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.prmView.mea_dir = -1;
                    popInterface.startMeasurementFromPop();
                }
            });
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popInterface.setLeftReferenceLine();
                }
            });
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popInterface.setRightReferenceLine();
                }
            });
            enterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads mode at click time, so a setMode call after show() changes what the
                    // button does without reattaching the listener.
                    switch(mode){
                        case 0: case 1:
                            //change soil velocity
                            popInterface.saveSoilVelocityFromPop(-1);
                            break;
                        case 2:
                            popInterface.setMarkerFromPop();
                            break;
                        case 3:
                            break;
                    }
                }
            });
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedClose = true;
                    close();
                }
            });

            // The largest allowed top-left position keeps the whole window on screen, and the
            // later checks against zero win when the window is larger than the screen.
            int maxWidth = context.getResources().getDisplayMetrics().widthPixels - pop.getWidth();
            int maxHeight = context.getResources().getDisplayMetrics().heightPixels - popHeight(pop, layout);
            if (mCurrentX > maxWidth) {
                mCurrentX = maxWidth;
            }
            if (mCurrentY > maxHeight) {
                mCurrentY = maxHeight;
            }
            if (mCurrentX < 0) {
                mCurrentX = 0;
            }
            if (mCurrentY < 0) {
                mCurrentY = 0;
            }

            pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Made non-focusable here after being created focusable, so touches outside the window
            // still reach the screen behind it.
            pop.setFocusable(false);
            pop.showAtLocation(layout, Gravity.NO_GRAVITY, mCurrentX, mCurrentY);
            // Dragging the layout moves the window: ACTION_DOWN stores the offset from the finger
            // to the window corner, and each ACTION_MOVE puts the corner at finger plus offset;
            // with mCurrentX 340 and a touch at raw X 500, the offset is -160, and moving to 600
            // gives 440.
            onTouchListener = new View.OnTouchListener() {
                private float mDx;
                private float mDy;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        mDx = mCurrentX - event.getRawX();
                        mDy = mCurrentY - event.getRawY();
                    }
                    else if (action == MotionEvent.ACTION_MOVE) {
                        mCurrentX = (int)(event.getRawX() + mDx);
                        mCurrentY = (int)(event.getRawY() + mDy);
                        // During a drag only the top and left edges are clamped, so the window can
                        // be pushed past the right or bottom edge until the next show() clamps it.
                        if (mCurrentX < 0) {
                            mCurrentX = 0;
                        }
                        if (mCurrentY < 0) {
                            mCurrentY = 0;
                        }
                        // Passing -1 for width and height keeps the current size and moves the
                        // window only.
                        pop.update(mCurrentX, mCurrentY, -1, -1);
                    }
                    return true;
                }
            };
            layout.setOnTouchListener(onTouchListener);
        }
    }

    public void centerOnScreen(){
        // Repeats the constructor's centring and moves a window that is already open; unlike
        // show(), there is no clamping.
        mCurrentX = (context.getResources().getDisplayMetrics().widthPixels - pop.getWidth()) / 2;
        mCurrentY = (context.getResources().getDisplayMetrics().heightPixels - popHeight(pop, layout)) / 2;
        pop.update(mCurrentX, mCurrentY, -1, -1);
    }

    /**
     * The popup's height; for a wrap-content height, which getHeight gives as a negative constant,
     * the layout is measured at the popup's width.
     */
    public static int popHeight(PopupWindow pop, View layout){
        // A non-negative height is a fixed size and is returned as it is.
        if (pop.getHeight() >= 0) {
            return pop.getHeight();
        }
        layout.measure(View.MeasureSpec.makeMeasureSpec(pop.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return layout.getMeasuredHeight();
    }

    public void close(){
        // Only a window that is showing is dismissed and records the close state, so a second
        // close() leaves the shared field untouched.
        if (pop.isShowing()){
            pop.dismiss();
            MainActivity.prmView.manualControlPopupWindowClickedClose = clickedClose;
        }
    }

    public void setMode(int mode){
        this.mode = mode;
        refresh();
    }

    /**
     * INVISIBLE rather than GONE keeps the buttons' space in the layout, so the other controls do
     * not shift.
     */
    public void showBackAndForwardButtons(boolean shouldShow){
        if (shouldShow) {
            upButton.setVisibility(View.VISIBLE);
            downButton.setVisibility(View.VISIBLE);
        }
        else{
            upButton.setVisibility(View.INVISIBLE);
            downButton.setVisibility(View.INVISIBLE);
        }
    }

    public void showReferenceLineButtons(boolean shouldShow){
        if (shouldShow) {
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);
        }
        else{
            leftButton.setVisibility(View.INVISIBLE);
            rightButton.setVisibility(View.INVISIBLE);
        }
    }

    //将输入的dp转换为pixel，返回值为最终的窗口大小
    public int setPopWidth(int dpVal){
        // Returns dpVal in pixels, capped at half of the shorter screen side; at density 2 on a
        // 720 by 1280 px screen the shorter side is 360 dp, and 200 dp is at least 180, so the
        // result is 360 px, while on a 1600 by 2560 px screen it is 800 dp and 200 dp becomes 400
        // px.
        DisplayMetrics mDisplayMetrics = context.getResources().getDisplayMetrics();
        float w0 = Math.min(mDisplayMetrics.widthPixels / mDisplayMetrics.density, mDisplayMetrics.heightPixels / mDisplayMetrics.density);
        if((float)dpVal >= w0/2){
            return (int)Math.min(w0 * mDisplayMetrics.density / 2, w0 * mDisplayMetrics.density / 2);
        }
        else {
            float fpixel = dpVal * mDisplayMetrics.density;
            return (int)fpixel;
        }

    }
}
