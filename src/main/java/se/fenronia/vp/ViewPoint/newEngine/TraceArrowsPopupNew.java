/*
 * Shows a draggable floating panel of trace controls and forwards its presses to the
 * PopupWindowMessageInterface passed in. Up and down move the trace cursor, a radio group picks
 * cursor 0 or 1, and the close button dismisses the panel. The constructor inflates the layout and
 * finds the views once. show() attaches the listeners, clamps the saved position to the screen and
 * displays the window. Dragging updates mCurrentX/mCurrentY so a later show() reopens at the last
 * position. clickedClose mirrors the static MainActivity.traceArrowPopUpClickedClose so other code
 * can tell whether the user closed the panel.
 */
package se.fenronia.vp.ViewPoint.newEngine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.PopupWindowMessageInterface;
import se.fenronia.vp.ViewPoint.R;
import se.fenronia.vp.ViewPoint.RepeatListener;

public class TraceArrowsPopupNew {
    private View layout;
    public PopupWindow pop;
    ImageButton leftButton;
    ImageButton closeButton;
    ImageButton rightButton;
    ImageButton upButton;
    ImageButton downButton;
    ImageButton enterButton;
    RadioGroup selectCursorRadioGroup;

    Context context;
    PopupWindowMessageInterface popInterface;
    private LayoutInflater inflater;
    /**
     * Top-left corner of the popup in screen pixels, kept across close() and show() so the panel
     * reopens where it was last dragged.
     */
    private int mCurrentX = 0;
    private int mCurrentY = 0;
    Boolean traceIsLocked = true;
    Boolean clickedClose = false;

    View.OnTouchListener onTouchListener;



    public TraceArrowsPopupNew(final LayoutInflater inflater, final Context context, PopupWindowMessageInterface popInterface){
        this.popInterface = popInterface;
        this.context = context;
        this.inflater = inflater;

        layout = inflater.inflate(R.layout.trace_arrows_popup, null);
        pop = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        closeButton = (ImageButton) layout.findViewById(R.id.trace_arrows_popup_close_button);

        leftButton = (ImageButton)layout.findViewById(R.id.trace_left_button);
        rightButton = (ImageButton)layout.findViewById(R.id.trace_right_button);
        upButton = (ImageButton)layout.findViewById(R.id.trace_up_button);
        downButton = (ImageButton)layout.findViewById(R.id.trace_down_button);
        enterButton = (ImageButton)layout.findViewById(R.id.trace_enter_button);
        // Hidden from construction and never made visible again in this class, although show()
        // still attaches its click listener.
        enterButton.setVisibility(View.GONE);
        selectCursorRadioGroup = (RadioGroup)layout.findViewById(R.id.traceview_cursorPopup_cursor_radiogroup);


        // Starts at the full screen width, which show() clamps to width minus panel width, so the
        // first appearance is flush right at the top; e.g. a 1080 px screen and a 300 px panel
        // give x = 780.
        mCurrentX = context.getResources().getDisplayMetrics().widthPixels;
        mCurrentY = 0;

        // Copies the shared flag, so a newly built popup reports a user close from an earlier one
        // until show() clears it.
        clickedClose = MainActivity.traceArrowPopUpClickedClose;

    }

    /**
     * Acts only while the popup is showing, and only for cursor 0 or 1. Since show() has installed
     * the checked-change listener by then, a selection change made here also calls
     * setCursorFromPop with the same index.
     */
    public void initRadioButtons(int cursor){
        if (pop.isShowing()){
            switch(cursor){
                case 0:
                    selectCursorRadioGroup.check(R.id.traceview_cursorPopup_cursor_c1_radiobutton);
                    break;
                case 1:
                    selectCursorRadioGroup.check(R.id.traceview_cursorPopup_cursor_c2_radiobutton);
                    break;
                default:
                    break;
            }
        }

    }

    public void show(){
        // Listeners are attached and the position clamped only when hidden, so a second show()
        // neither replaces them nor moves the window.
        if (!pop.isShowing()){
            clickedClose = MainActivity.traceArrowPopUpClickedClose = false;

            upButton.setOnTouchListener(new RepeatListener(200, 25, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popInterface.moveTraceCursorUp();
                }
            }));

            downButton.setOnTouchListener(new RepeatListener(200, 25, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popInterface.moveTraceCursorDown();
                }
            }));

            leftButton.setOnTouchListener(new RepeatListener(200, 25, new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            }));

            rightButton.setOnTouchListener(new RepeatListener(200, 25, new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            }));

            enterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popInterface.trigFromPop();
                }
            });

            selectCursorRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if(checkedId == R.id.traceview_cursorPopup_cursor_c1_radiobutton){
                        popInterface.setCursorFromPop(0);
                    }
                    else if(checkedId == R.id.traceview_cursorPopup_cursor_c2_radiobutton){
                        popInterface.setCursorFromPop(1);
                    }
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses first, then records the user close locally and in MainActivity;
                    // close() alone never sets the flag, so only this button marks a user
                    // dismissal.
                    close();
                    clickedClose = true;
                    MainActivity.traceArrowPopUpClickedClose = clickedClose;
                }
            });


            int maxX;
            int maxY;

            // Measures the layout with unconstrained specs to get its natural size, because
            // getWidth()/getHeight() may still be zero before the first display.
            layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            maxX = context.getResources().getDisplayMetrics().widthPixels - layout.getMeasuredWidth();
            maxY = context.getResources().getDisplayMetrics().heightPixels - layout.getMeasuredHeight();

            // Clamps each axis into [0, screen - panel size]; the upper bound is applied first, so
            // a panel larger than the screen ends at 0.
            if (mCurrentX > maxX){
                mCurrentX = maxX;
            }

            if (mCurrentY > maxY){
                mCurrentY = maxY;
            }
            if (mCurrentX < 0){
                mCurrentX = 0;
            }
            if (mCurrentY < 0){
                mCurrentY = 0;
            }


            pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            pop.setFocusable(false);
            pop.showAtLocation(layout, Gravity.NO_GRAVITY, mCurrentX, mCurrentY);

            onTouchListener =new View.OnTouchListener(){
                private float mDx;
                private float mDy;

                public boolean onTouch (View view, MotionEvent event){
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:

                            // On touch-down, stores the offset between the panel corner and the
                            // finger in raw screen coordinates so the grab point stays fixed; e.g.
                            // panel x 780 and finger x 800 give mDx = -20.
                            mDx = mCurrentX - event.getRawX();
                            mDy = mCurrentY - event.getRawY();

                            break;
                        case MotionEvent.ACTION_MOVE:

                            // Adds the stored offset to the new finger position, then clamps using
                            // the laid-out size, which is known once the window is showing.
                            mCurrentX = (int) (event.getRawX() + mDx);
                            mCurrentY = (int) (event.getRawY() + mDy);


                            int maxX;
                            int maxY;

                            maxX = context.getResources().getDisplayMetrics().widthPixels - layout.getWidth();
                            maxY = context.getResources().getDisplayMetrics().heightPixels - layout.getHeight();


                            if (mCurrentX > maxX){
                                mCurrentX = maxX;
                            }

                            if (mCurrentY > maxY){
                                mCurrentY = maxY;
                            }
                            if (mCurrentX < 0){
                                mCurrentX = 0;
                            }
                            if (mCurrentY < 0){
                                mCurrentY = 0;
                            }


                            // -1 for width and height keeps the current size and only moves the
                            // window.
                            pop.update(mCurrentX, mCurrentY, -1, -1);

                            break;

                    }

                    // Returning true for ACTION_DOWN is what makes the following ACTION_MOVE
                    // events reach this listener.
                    return true;
                }
            };

            layout.setOnTouchListener(onTouchListener);


        }
    }

    /**
     * Does nothing when the popup is hidden, and leaves clickedClose unchanged.
     */
    public void close() {
        if (pop.isShowing()) {
            pop.dismiss();
        }
    }

    /**
     * Multiplies the argument by density, so it is treated as dp, and caps it at half the shorter
     * screen edge. On a 1080x1920 screen at density 3 the short edge is 360 dp: 100 gives 300 px,
     * while 200 exceeds 180 and gives 540 px.
     */
    public int setPopWidth(int pixels){
        int result;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        float shortEdge = Math.min(dm.widthPixels/dm.density,dm.heightPixels/dm.density);

        if(pixels >= shortEdge/2){
            result = (int) (dm.density*shortEdge/2);
        }
        else{
            result = (int) (pixels * dm.density);
        }

        return result;
    }
}
