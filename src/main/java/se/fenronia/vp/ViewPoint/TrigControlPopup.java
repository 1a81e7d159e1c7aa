/*
 * Shows a small floating popup holding a trigger button that the user can drag around the screen,
 * and passes button presses to the activity through PopupWindowMessageInterface. The constructor
 * inflates the layout once and sizes the window. show() then attaches the listeners, clamps the
 * saved position to the screen, displays the window and installs the drag handler. initUi() only
 * changes the button icon while the window is showing, so show() calls it after showAtLocation.
 * showProgressBar() swaps the button and a spinner in the same spot, and close() dismisses the
 * window.
 */
package se.fenronia.vp.ViewPoint;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import se.fenronia.vp.ViewPoint.newEngine.MultiLinePopup;

public class TrigControlPopup {
    /**
     * Built once in the constructor and reused by every show/close cycle, so the dragged position
     * and listeners stay with this one window.
     */
    public PopupWindow pop;
    Context context;
    private LayoutInflater inflater;

    PopupWindowMessageInterface popInterface;

    ImageButton closeButton;
    ImageButton enterButton;
    ProgressBar progressBar;
    Boolean traceIsLocked= true;


    //variables used to move the pop-up on the screen according to touch events.
    View.OnTouchListener onTouchListener;

    private View popupLayout;
    /**
     * Top-left corner of the popup in screen pixels, shared by show() and the drag listener; it
     * persists between shows, so reopening restores the last dragged position.
     */
    private int mCurrentX=0;
    private int mCurrentY=0;
    /**
     * Reset to false on each show and set true only by the close button, which also copies it to
     * MainActivity.traceArrowPopUpClickedClose.
     */
    Boolean clickedClose=false;
    public TrigControlPopup(LayoutInflater inflaterLocal,Context contextlocal,PopupWindowMessageInterface popupInterface){
            popInterface=popupInterface; //this interface allows your message to be transmitted to the main activity.
            context=contextlocal;
            inflater=inflaterLocal;

            popupLayout = inflater.inflate(R.layout.trig_control_popup, null);
            // setPopWidth reads context, so context must be assigned first, as it is above; on a
            // 1080x1920 px screen at density 3, 150 dp gives 450 px.
            pop = new PopupWindow(popupLayout, setPopWidth(150), ViewGroup.LayoutParams.WRAP_CONTENT, true);

            closeButton =(ImageButton) popupLayout.findViewById(R.id.trace_arrows_popup_close_button);
            enterButton = (ImageButton)popupLayout.findViewById(R.id.trigcontrol_popup_trig_imgbtn);

            enterButton.setVisibility(View.VISIBLE);
            // Only the enter button starts visible; the close button stays hidden unless its
            // visibility is changed elsewhere.
            closeButton.setVisibility(View.GONE);

            // Starting at the full screen size places the popup in the bottom-right corner once
            // show() clamps it, e.g. x 1080 becomes maxX 1080-450=630.
            mCurrentX=context.getResources().getDisplayMetrics().widthPixels;
            mCurrentY=context.getResources().getDisplayMetrics().heightPixels;

            progressBar=(ProgressBar)popupLayout.findViewById(R.id.trigcontrol_popup_trig_progressbar);
    }

    /**
     * Exactly one of the button or the spinner is visible after each call.
     */
    public void showProgressBar(boolean show){
        if(show){
            enterButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            progressBar.setVisibility(View.GONE);
            enterButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing while the window is hidden; the icon depends on whether
     * MainActivity.prmAnt.t_source equals Constants.TRIG_MANUAL.
     */
    public void initUi(){
        //set the trigger button image every time this is shown.
        if(pop.isShowing()){
            if(MainActivity.prmAnt.t_source==Constants.TRIG_MANUAL){
                enterButton.setImageResource(R.drawable.trig);
            }
            else{
                enterButton.setImageResource(R.drawable.ic_action_fire_black);
            }

        }

    }

    public void show() {

        // Calling show() while already showing is a no-op, so position and listeners are not reset
        // mid-drag.
        if (!pop.isShowing()) {
            clickedClose = false;

            enterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popInterface.trigFromPop();

                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    close();



                    clickedClose = true;
                    MainActivity.traceArrowPopUpClickedClose=clickedClose;
                }
            });

            // Clears any spinner left visible from a previous showing.
            showProgressBar(false);


            pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // PopupWindow applies focusability when it is shown, so this must come before
            // showAtLocation to affect this showing.
            pop.setFocusable(false);

            //keep the pop-up inside the screen.
            int maxX = context.getResources().getDisplayMetrics().widthPixels - pop.getWidth();
            // The height was given as WRAP_CONTENT, so the pixel height comes from
            // MultiLinePopup.popHeight instead of pop.getHeight.
            int maxY = context.getResources().getDisplayMetrics().heightPixels - MultiLinePopup.popHeight(pop, popupLayout);

            if (mCurrentX > maxX)
                mCurrentX = maxX;

            if (mCurrentY > maxY)
                mCurrentY = maxY;

            // Upper bounds are applied before lower ones, so a popup larger than the screen ends
            // at 0 rather than a negative offset.
            if (mCurrentX < 0)
                mCurrentX = 0;

            if (mCurrentY < 0)
                mCurrentY = 0;
            //for setting the popwindow.

            pop.showAtLocation(popupLayout, Gravity.NO_GRAVITY, mCurrentX, mCurrentY);


            // The location is read only for the debug log.
            int[] location = new int[2];
            pop.getContentView().getLocationInWindow(location);
            Log.d("popDebug", "update: "+"maxX: "+maxX+"\n maxY: "+maxY+"\n"+
                    "mCurrentX: "+mCurrentX+"\nmCurrentY "+mCurrentY+"\n"+
                    "location[0]: "+location[0]+"\nlocation[1]: "+location[1]);


            // On DOWN it stores the offset from finger to popup corner in raw screen coordinates;
            // on MOVE the corner becomes finger plus offset. E.g. corner 630, finger 700 gives mDx
            // -70; moving to 800 gives 730, clamped back to 630.
            onTouchListener = new View.OnTouchListener() {
                private float mDx;
                private float mDy;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        mDx = mCurrentX - event.getRawX();
                        mDy = mCurrentY - event.getRawY();
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        mCurrentX = (int) (event.getRawX() + mDx);
                        mCurrentY = (int) (event.getRawY() + mDy);

                        //change so you can't move the pop-up off the screen.
                        int maxX = context.getResources().getDisplayMetrics().widthPixels-pop.getWidth();
                        int maxY = context.getResources().getDisplayMetrics().heightPixels-MultiLinePopup.popHeight(pop, popupLayout);

                        if(mCurrentX>maxX)
                            mCurrentX=maxX;

                        if(mCurrentY>maxY)
                            mCurrentY=maxY;

                        if(mCurrentX<0)
                            mCurrentX=0;

                        if(mCurrentY<0)
                            mCurrentY=0;



                        // -1 for width and height keeps the current size and only moves the
                        // window.
                        pop.update(mCurrentX, mCurrentY, -1, -1);
                        int[] location = new int[2];

                        pop.getContentView().getLocationOnScreen(location);
                        Log.d("popDebug", "update: "+"maxX: "+maxX+"\n maxY: "+maxY+"\n"+
                                "mCurrentX: "+mCurrentX+"\nmCurrentY "+mCurrentY+"\n"+
                                "location[0]: "+location[0]+"\nlocation[1]: "+location[1]);


                    }
                    // Consuming every event, including DOWN, is what keeps the MOVE events coming
                    // to this listener.
                    return true;
                }

            };

            popupLayout.setOnTouchListener(onTouchListener);
            initUi(); //set the button image

        }


    }

    /**
     * Does nothing if the window is not showing.
     */
    public void close(){
        if(pop.isShowing()){
            pop.dismiss();
        }
    }


    /**
     * Converts the width in dp to pixels, capped at half of the smaller screen dimension.
     */
    public int setPopWidth(int width){

        // Works in dp: for a 240x320 dp screen minDIM is 240, so 150 >= 120 returns 120 dp in
        // pixels.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int widthPixels=displayMetrics.widthPixels;
        int heightPixels =displayMetrics.heightPixels;
        float minDIM = (float) Math.min(widthPixels/displayMetrics.density,heightPixels/displayMetrics.density);


        if(width>=minDIM/2.0f){
          return (int) ((minDIM*displayMetrics.density)/2.0f);

        }
        else{
           return (int) (width*displayMetrics.density);
        }


    }
}
