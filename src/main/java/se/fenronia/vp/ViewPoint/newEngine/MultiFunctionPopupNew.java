/*
 * Runs a draggable floating panel with two numeric inputs, chosen by mode. In mode 0 the user
 * steps the soil velocity directly. In mode 1 the user steps a known depth, and the velocity is
 * derived from it through prmView.calculateSoilVelocity and the sample set by setAimPosition. The
 * flow is setMode, an optional setAimPosition, then show. show wires the plus, minus, accept and
 * close buttons and the drag listener, clamps the position to the screen and displays the window.
 * Accept passes the velocity to the PopupWindowMessageInterface and closes. close resets the mode
 * and tells the interface to leave this function. The panel position is read from and written back
 * to MainActivity.prmView, so it persists between openings.
 */
package se.fenronia.vp.ViewPoint.newEngine;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.PopupWindowMessageInterface;
import se.fenronia.vp.ViewPoint.R;
import se.fenronia.vp.ViewPoint.RepeatListener;

public class MultiFunctionPopupNew {
    public PopupWindow pop;
    private LayoutInflater inflater;
    /**
     * Start from the position saved in prmView. A value of -1 on either axis makes show pick a
     * default position.
     */
    private int mCurrentX = 0, mCurrentY = 0;
    private View popupLayout;
    TextView titleTv;
    TextView inputDisplayTv;
    TextView epsilonTv;
    TextView tv1, tv2, tv3;
    ImageButton minusImgBtn;
    ImageButton plusImgBtn;
    ImageButton acceptButton;
    ImageButton closeImgBtn;
    Context context;
    public float mSoilVelocityInput = 0;
    public double mDepthToTargetInput = 0;
    /**
     * 0 edits soil velocity, 1 edits known depth, and -1 means no function is active. refresh
     * leaves the texts unchanged for any other value.
     */
    int mode = -1;
    View.OnTouchListener onTouchListener;
    PopupWindowMessageInterface popInterface;
    /**
     * Set by setAimPosition. In mode 1 the velocity is recomputed from the depth at this sample
     * and channel.
     */
    int aimedSample;
    int aimedChannel;

    public MultiFunctionPopupNew(LayoutInflater inflater, Context context, PopupWindowMessageInterface popInterface) {

        this.popInterface = popInterface;
        this.context = context;
        this.inflater = inflater;
        this.popupLayout = inflater.inflate(R.layout.popup_multifunction, null);
        // The width is 240 dp, capped by setPopWidth. The window starts focusable, but show turns
        // that off.
        this.pop = new PopupWindow(this.popupLayout, setPopWidth(240), ViewGroup.LayoutParams.WRAP_CONTENT, true);

        acceptButton = popupLayout.findViewById(R.id.multifunction_popup_accept_imgbtn);
        minusImgBtn = popupLayout.findViewById(R.id.multifunction_popup_minus_imgbtn);
        plusImgBtn = popupLayout.findViewById(R.id.multifunction_popup_plus_imgbtn);
        closeImgBtn = popupLayout.findViewById(R.id.multifunction_popup_close_imgbtn);
        titleTv = popupLayout.findViewById(R.id.multifunction_popup_title_tv);
        inputDisplayTv = popupLayout.findViewById(R.id.multifunction_popup_input_display_tv);
        epsilonTv = popupLayout.findViewById(R.id.multifunction_epsilon_tv);

        tv1 = popupLayout.findViewById(R.id.multifunction_popup_tv1);
        tv2 = popupLayout.findViewById(R.id.multifunction_popup_tv2);
        tv3 = popupLayout.findViewById(R.id.multifunction_popup_tv3);
        tv1.setVisibility(View.GONE);
        tv2.setVisibility(View.GONE);
        tv3.setVisibility(View.GONE);
        mCurrentX = MainActivity.prmView.multiFunctionPopupWindowXPos;
        mCurrentY = MainActivity.prmView.multiFunctionPopupWindowYPos;
    }

    public void show() {
        if (!pop.isShowing()) {
            // On the first opening the panel is centred horizontally, with its top 600 px above
            // the bottom edge less its height, before the clamping further down.
            if(mCurrentX == -1 || mCurrentY == -1) {
                int centerX = (context.getResources().getDisplayMetrics().widthPixels / 2 - pop.getWidth() / 2);
                mCurrentX = centerX;
                mCurrentY = context.getResources().getDisplayMetrics().heightPixels - pop.getHeight() - 600;
            }
            initParameters();
            refresh();

            minusImgBtn.setOnTouchListener(new RepeatListener(400, 50, v -> {
                switch (mode) {
                    case 0:
                        // Steps down by 1, or by 0.3048 in imperial mode, only while the value is
                        // above 1. In metric mode 1.5 becomes 0.5 and then stops. Each step is
                        // sent live to setHyperbolaSoilVelocityFromPop.
                        if (mSoilVelocityInput > 1) {
                            if(MainActivity.prmView.imperial) mSoilVelocityInput = (float) (mSoilVelocityInput - 0.3048);
                            else mSoilVelocityInput = mSoilVelocityInput - 1.0f;
                            popInterface.setHyperbolaSoilVelocityFromPop(mSoilVelocityInput);
                        }
                        break;
                    case 1:

                        // The depth steps down by 0.01, or by 0.003048 in imperial mode, only
                        // while it is larger than one step, so it stays positive.
                        if(MainActivity.prmView.imperial && mDepthToTargetInput > 0.0030480000000000004 ) mDepthToTargetInput = mDepthToTargetInput - 0.0030480000000000004;
                        else if(mDepthToTargetInput > 0.01 ) mDepthToTargetInput = mDepthToTargetInput - 0.01;

                        // The velocity is derived only when the aimed sample lies deeper than the
                        // channel's zero level. Otherwise the previous velocity is kept.
                        if(aimedSample > MainActivity.prmView.channel[aimedChannel].zero_lev) {
                            mSoilVelocityInput = MainActivity.prmView.calculateSoilVelocity((float)mDepthToTargetInput, aimedSample, aimedChannel );
                        }
                        break;
                }
                refresh();
            }));
            plusImgBtn.setOnTouchListener(new RepeatListener(400, 50, v -> {
                switch (mode) {
                    case 0:
                        // The guard checks the value before the step, so in metric mode 299.5 can
                        // still become 300.5.
                        if (mSoilVelocityInput < 300) {
                            if(MainActivity.prmView.imperial) mSoilVelocityInput = (float) (mSoilVelocityInput + 0.3048);
                            else mSoilVelocityInput = mSoilVelocityInput +1.0f;
                            popInterface.setHyperbolaSoilVelocityFromPop(mSoilVelocityInput);
                        }
                        break;
                    case 1:

                        // Increasing the depth has no upper limit.
                        if(MainActivity.prmView.imperial)  mDepthToTargetInput = mDepthToTargetInput + 0.0030480000000000004;
                        else mDepthToTargetInput = mDepthToTargetInput +0.01;

                        if(aimedSample > MainActivity.prmView.channel[aimedChannel].zero_lev) {
                            mSoilVelocityInput = MainActivity.prmView.calculateSoilVelocity((float)mDepthToTargetInput, aimedSample, aimedChannel );
                        }
                        break;
                }
                refresh();
            }));
            // In both modes the current velocity is saved. initParameters then reloads the
            // velocity from prmView.soilVelocity before the panel closes.
            acceptButton.setOnClickListener(v -> {
                switch (mode) {
                    case 0:
                        popInterface.saveSoilVelocityFromPop(mSoilVelocityInput);
                        break;
                    case 1:
                        popInterface.saveSoilVelocityFromPop(mSoilVelocityInput);
                        break;
                }
                initParameters();
                refresh();
                close();
            });
            closeImgBtn.setOnClickListener(v -> close());

            // Upper limits are applied before lower limits. If the panel is larger than the
            // screen, the position ends at 0.
            int maxX = context.getResources().getDisplayMetrics().widthPixels - pop.getWidth();
            int maxY = context.getResources().getDisplayMetrics().heightPixels - MultiLinePopup.popHeight(pop, popupLayout);
            if (mCurrentX > maxX) {
                mCurrentX = maxX;
            }
            if (mCurrentY > maxY) {
                mCurrentY = maxY;
            }
            if (mCurrentX < 0) {
                mCurrentX = 0;
            }
            if (mCurrentY < 0) {
                mCurrentY = 0;
            }

            // Gives the window a transparent background and makes it non-focusable after creation,
            // while the touch listener installed below keeps handling drags.
            pop.setBackgroundDrawable(new ColorDrawable(0));
            pop.setFocusable(false);
            pop.showAtLocation(popupLayout, Gravity.NO_GRAVITY, mCurrentX, mCurrentY);

            onTouchListener = new View.OnTouchListener() {
                private float mDx, mDy;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // On touch down, the offset between the panel corner and the finger is
                            // stored, so the panel moves without jumping to the finger.
                            mDx = mCurrentX - event.getRawX();
                            mDy = mCurrentY - event.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            mCurrentX = (int) (event.getRawX() + mDx);
                            mCurrentY = (int) (event.getRawY() + mDy);

                            // Dragging uses the same screen-edge clamping as the initial
                            // placement.
                            int maxDragX = context.getResources().getDisplayMetrics().widthPixels - pop.getWidth();
                            int maxDragY = context.getResources().getDisplayMetrics().heightPixels - MultiLinePopup.popHeight(pop, popupLayout);

                            if (mCurrentX > maxDragX) {
                                mCurrentX = maxDragX;
                            }
                            if (mCurrentY > maxDragY) {
                                mCurrentY = maxDragY;
                            }
                            if (mCurrentX < 0) {
                                mCurrentX = 0;
                            }
                            if (mCurrentY < 0) {
                                mCurrentY = 0;
                            }
                            pop.update(mCurrentX, mCurrentY, -1, -1);
                            break;
                    }

                    // The position is written back on every touch event, so the next show and the
                    // next panel start where the panel was left.
                    MainActivity.prmView.multiFunctionPopupWindowXPos = mCurrentX;
                    MainActivity.prmView.multiFunctionPopupWindowYPos = mCurrentY;
                    return true;
                }
            };
            popupLayout.setOnTouchListener(onTouchListener);
        }
    }

    public void refresh() {
        switch (mode) {
            case 0:
                // The title takes the unit from prmView.getSpeedUnit(). In dielectric mode, the
                // dielectric constant for the current velocity is shown in the extra line.
                String title = String.format(context.getString(R.string.soil_velocity_title),MainActivity.prmView.getSpeedUnit());
                titleTv.setText(title);
                if(MainActivity.prmView.dielectricMode) {
                    epsilonTv.setVisibility(View.VISIBLE);
                    epsilonTv.setText(MainActivity.prmView.getDiElectricConstant(mSoilVelocityInput));
                }
                else epsilonTv.setVisibility(View.GONE);
                inputDisplayTv.setText(MainActivity.prmView.formatSoilVelocity(mSoilVelocityInput));
                break;
            case 1:
                epsilonTv.setVisibility(View.GONE);
                String title1 = String.format(context.getString(R.string.known_depth_title),MainActivity.prmView.getDepthUnit());
                titleTv.setText(title1);
                inputDisplayTv.setText(MainActivity.prmView.formatDepth(mDepthToTargetInput));
                break;
        }
    }

    /**
     * Only the depth and aim are stored here. The velocity is not recomputed until the plus or
     * minus button is pressed.
     */
    public void setAimPosition(double depth, int sample, int channel) {
        mDepthToTargetInput = depth;
        aimedSample = sample;
        aimedChannel = channel;
        refresh();
    }

    public void initParameters(){
        mSoilVelocityInput = MainActivity.prmView.soilVelocity;
    }

    /**
     * The interface is told the mode first. The velocity is then reloaded from prmView and the
     * texts are redrawn.
     */
    public void setMode(int m) {
        mode = m;
        popInterface.setFunctionMode(m);
        initParameters();
        refresh();
    }

    public void close() {
        if (pop.isShowing()) {
            pop.dismiss();
            // setMode(-1) notifies the interface and reloads the velocity. The panel is not
            // redrawn, because refresh does nothing for -1.
            setMode(-1);
            popInterface.hideCursorFromPop();
        }
        // These run even when the panel is not showing: the function mode is set to 2 and the
        // crosshair is made visible.
        popInterface.setFunctionMode(2);
        RadargramActivity.gameView.crossHair.setVisible(true);
    }

    /**
     * Converts a dp width to pixels, capped at half the shorter screen side. On a 1080x1920 px
     * screen at density 2, the shorter side is 540 dp, so 240 dp stays under 270 and gives 480 px.
     * On a screen whose shorter side is 400 dp, the result is 200 dp, which is 400 px at density
     * 2.
     */
    public int setPopWidth(int width) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int displayWidth = dm.widthPixels;
        int displayHeight = dm.heightPixels;
        float density = dm.density;
        float dpWidth = displayWidth / density;
        float dpHeight = displayHeight / density;
        float screenDpWidth = Math.min(dpWidth, dpHeight);
        float w = width;
        if (w >= screenDpWidth / 2)
            return (int) ((screenDpWidth * density) / 2);
        else
            return (int) (w * density);
    }
}
