/*
 * Shows a draggable floating popup for editing gain, contrast and background-window settings for
 * two channels, all kept in the shared MainActivity.prmView. The constructor inflates the layout,
 * finds every widget and fills them through updateValues. show() places the popup and attaches the
 * listeners. Dragging a seekbar changes only the local progress arrays; releasing it commits
 * through setFilters, which writes prmView, notifies uiTalkerInterface and calls updateValues to
 * redraw. The updateFilter flag is cleared whenever code rather than the user moves a widget, so
 * listeners do not push filters in the middle of a refresh.
 */
package se.fenronia.vp.ViewPoint.newEngine;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import se.fenronia.vp.ViewPoint.Constants;
import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.R;
import se.fenronia.vp.ViewPoint.RepeatListener;
import se.fenronia.vp.ViewPoint.UiTalkerInterface;

/**
 * Values are index 0 or 1 of each two-slot prmView array; channelToChange picks the slot that the
 * listeners edit.
 */
public class FilterPopUpWindowNew {

    /**
     * Created in show() to drag the popup around; it writes the new position back to prmView on
     * every touch event.
     */
    View.OnTouchListener onTouchListener;
    private View popupLayout;

    /**
     * Screen position in pixels passed to showAtLocation; a value of -1 in either one makes show()
     * use a default spot.
     */
    private int mCurrentX = 0;
    private int mCurrentY = 0;
    /**
     * Per-channel slider values for index 0 and 1; in sync mode updateValues gives both slots the
     * larger of the two channels' values.
     */
    private int[] mProgressLinearGain = {0,0};
    private int[] mProgressExponentialGain = {0,0};
    private int[] mProgressContrast = {0,0};
    private int[] mProgressDynamicalContrast = {0,0};
    Boolean init = false;
    /**
     * Loaded from prmView in the constructor, set true by close() and cleared again by show().
     */
    Boolean clickedClose = false;

    /**
     * Set through setChannel; a value below 2 is used directly as the slot to edit, while 2 or
     * more lets the HF/LF radio group choose the slot.
     */
    int currentChannel = 0;
    /**
     * Slot (0 or 1) that every seekbar, switch and background listener reads and writes;
     * recomputed in each updateValues.
     */
    int channelToChange = 0;
    /**
     * When false, listeners update prmView but skip setFilters; it is cleared around refreshes
     * that move widgets from code.
     */
    boolean updateFilter = true;
    /**
     * 0 when the HF button is selected and 1 for LF, mirroring prmView.syncOffHfOn.
     */
    int channelUserSelect = 0;

    public PopupWindow pop;
    private LayoutInflater inflater;
    Context context;
    UiTalkerInterface uiTalkerInterface;
    ImageButton closeButton;
    ImageButton bkgMinusImgBtn;
    ImageButton bkgPlusImgBtn;
    LinearLayout bkgWindowGroup;

    SeekBar bkgWindowSeekbar;
    TextView bkgWindowDisplay;
    LinearLayout manualGainControlGroup;
    SeekBar linearGainSeekbar;
    SeekBar exponentialGainSeekbar;
    SeekBar contrastSeekbar;
    TextView linearGainText;
    TextView exponentialGainText;
    TextView contrastText;
    TextView bkgWindowText;
    LinearLayout selectFilterGroup;
    RadioGroup filterRadioGroup;

    SwitchCompat bkgSwitch;
    SwitchCompat syncSwitch;
    /**
     * Latest window computed by setBkgWindow; setFilters copies it into prmView.newBkgWindow.
     */
    int mBkgWindow = 100;

    LinearLayout selectChannelGroup;
    RadioGroup channelRadioGroup;
    RadioGroup syncOffChannelChoiceGroup;
    RadioGroup gainTypeRadioGroup;
    /**
     * Range picked in updateValues from the trigger source; the background seekbar has max/min
     * steps, each worth min units.
     */
    int max;
    int min;
    /**
     * Flags read by the stepping loops in increaseBkgWindow and decreaseBkgWindow; each loop keeps
     * stepping while its own flag is set and the other one is not.
     */
    boolean increaseBkg = false;
    boolean decreaseBkg = false;

    /**
     * Builds the popup and its widget references, but attaches no listeners; those are added in
     * show().
     */
    public FilterPopUpWindowNew(LayoutInflater i, Context c, UiTalkerInterface uiTalkerInterface) {

        inflater = i;
        context = c;
        this.uiTalkerInterface = uiTalkerInterface;
        popupLayout = inflater.inflate(R.layout.filter_popup_new, null);

        // Created focusable, although show() sets focusable to false before each display.
        pop = new PopupWindow(popupLayout, setPopWidth(400), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        closeButton = (ImageButton) popupLayout.findViewById(R.id.filter_popupwindow_close_button);
        bkgMinusImgBtn = (ImageButton) popupLayout.findViewById(R.id.filter_popupwindow_bkg_window_minus_imgbtn);
        bkgPlusImgBtn = (ImageButton) popupLayout.findViewById(R.id.filter_popupwindow_bkg_window_plus_imgbtn);
        bkgWindowGroup = (LinearLayout) popupLayout.findViewById(R.id.filter_popupwindow_bkg_seekbar_ll);
        bkgWindowSeekbar = (SeekBar) popupLayout.findViewById(R.id.filter_popupwindow_bkg_seekbar);
        bkgWindowDisplay = (TextView) popupLayout.findViewById(R.id.filter_popupwindow_bkg_seekbar_tv);

        manualGainControlGroup = (LinearLayout) popupLayout.findViewById(R.id.filter_popupwindow_manual_gain_control_group);
        linearGainSeekbar = (SeekBar) popupLayout.findViewById(R.id.seekBarPopup);
        exponentialGainSeekbar = (SeekBar) popupLayout.findViewById(R.id.filter_popupwindow_expgain_seekbar);
        contrastSeekbar = (SeekBar) popupLayout.findViewById(R.id.seekBarPopupCont);

        linearGainText = (TextView) popupLayout.findViewById(R.id.textPopup);
        exponentialGainText = (TextView) popupLayout.findViewById(R.id.filter_popupwindow_expgain_textview);
        contrastText = (TextView) popupLayout.findViewById(R.id.textPopupGain);
        bkgWindowText = (TextView) popupLayout.findViewById(R.id.filter_popupwindow_bkg_window_input_display_tv);
        selectFilterGroup = (LinearLayout) popupLayout.findViewById(R.id.filter_popupwindow_filter_select_group);
        filterRadioGroup = (RadioGroup) popupLayout.findViewById(R.id.filter_radio_group);
        bkgSwitch = popupLayout.findViewById(R.id.filter_popupwindow_bkg_switch);
        syncSwitch = popupLayout.findViewById(R.id.filter_popupwindow_sync_switch);

        selectChannelGroup = (LinearLayout) popupLayout.findViewById(R.id.filter_popupwindow_channel_select_group);
        channelRadioGroup = (RadioGroup) popupLayout.findViewById(R.id.channel_radio_group);
        gainTypeRadioGroup = (RadioGroup) popupLayout.findViewById(R.id.gaintype_radio_group);

        // Must follow every findViewById, because updateValues writes to these widgets; no
        // listeners exist yet, so nothing fires back.
        updateValues();

        // Restores the last dragged position and close state kept in prmView.
        mCurrentX = MainActivity.prmView.filterPopupWindowXPos;
        mCurrentY = MainActivity.prmView.filterPopupWindowYPos;
        clickedClose = MainActivity.prmView.filterPopupWindowClickedClose;
    }

    /**
     * Converts a width in dp to pixels, capped at half the shorter screen side; e.g. density 2 at
     * 1080x1920 px gives a shorter side of 540 dp, so 400 dp is capped to 270 dp and 540 px is
     * returned.
     */
    public int setPopWidth(int pWidthDp){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final float minSide = Math.min((metrics.widthPixels / metrics.density), (metrics.heightPixels / metrics.density));
        if(pWidthDp < minSide/2)
            return (int)(pWidthDp*metrics.density);
        else
            return (int)(minSide*metrics.density/2);
    }

    /**
     * Refreshes with updateFilter cleared, so switch changes made by updateValues do not push
     * filters for the new channel.
     */
    public void setChannel(int channel) {
        currentChannel = channel;
        updateFilter = false;
        updateValues();
        updateFilter = true;
    }

    /**
     * Copies local slider values into prmView and then asks the interface to apply them.
     */
    public void setFilters() {
        // In sync mode slot 0 is the source for both channels, since updateValues has made both
        // slots equal and the listeners edit slot 0.
        if(MainActivity.prmView.updateAllChannels) {
            for(int i = 0; i < 2; i++) {
                MainActivity.prmView.linearGainStrength[i] = mProgressLinearGain[0];
                MainActivity.prmView.exponentialGainStrength[i] = mProgressExponentialGain[0];
                MainActivity.prmView.contrastStrength[i] = mProgressContrast[0];
                MainActivity.prmView.dynamicContrastStrength[i] = mProgressDynamicalContrast[0];
                MainActivity.prmView.newBkgWindow[i] = mBkgWindow;
            }
        } else {
            MainActivity.prmView.linearGainStrength[channelToChange] = mProgressLinearGain[channelToChange];
            MainActivity.prmView.exponentialGainStrength[channelToChange] = mProgressExponentialGain[channelToChange];
            MainActivity.prmView.contrastStrength[channelToChange] = mProgressContrast[channelToChange];
            MainActivity.prmView.dynamicContrastStrength[channelToChange] = mProgressDynamicalContrast[channelToChange];
            MainActivity.prmView.newBkgWindow[channelToChange] = mBkgWindow;
        }
        // Called after the prmView arrays are written, so the interface receives the new values.
        uiTalkerInterface.setFilters();
        // Redraws the widgets from what was just stored, turning the red dragging colours back to
        // blue.
        updateValues();
    }

    /**
     * Derives visibility, radio selections, channelToChange and every seekbar position from
     * prmView; in sync mode it also makes both channels' values equal in prmView.
     */
    public void updateValues() {

        // The channel picker is offered only when both channels are active and allowed; otherwise
        // sync mode is switched off, because there is only one channel to edit.
        if(MainActivity.prmView.chnActive[0] && MainActivity.prmView.chnActive[1] && MainActivity.prmView.chnAllowed[0] && MainActivity.prmView.chnAllowed[1]) {
            selectChannelGroup.setVisibility(View.VISIBLE);
        } else {
            MainActivity.prmView.updateAllChannels = false;
            selectChannelGroup.setVisibility(View.GONE);
        }

        // Cleared around setChecked, so the sync switch listener does not rerun updateValues and
        // setFilters during this refresh.
        updateFilter = false;
        syncSwitch.setChecked(MainActivity.prmView.updateAllChannels);
        updateFilter = true;

        if(MainActivity.prmView.syncOffHfOn)
            channelRadioGroup.check(R.id.filter_popupwindow_radioHF);
        else
            channelRadioGroup.check(R.id.filter_popupwindow_radioLF);
        // HF maps to slot 0 and LF to slot 1.
        channelUserSelect = MainActivity.prmView.syncOffHfOn ? 0 : 1;


        selectFilterGroup.setVisibility(View.GONE
        );

        // The HF/LF choice appears only when currentChannel is 2 or more and sync is off, since
        // otherwise the slot is fixed.
        if(currentChannel < 2) {
            channelRadioGroup.setVisibility(View.GONE);
        } else {
            if (MainActivity.prmView.updateAllChannels) {
                channelRadioGroup.setVisibility(View.GONE);
            } else {
                channelRadioGroup.setVisibility(View.VISIBLE);
            }
        }

        // The old dynamic mode wins when both dynamic flags are set and clears the new one; the
        // manual sliders are shown only in manual mode.
        if (MainActivity.prmView.oldDynamicGainEnabled) {
            MainActivity.prmView.newDynamicGainEnabled = false;
            gainTypeRadioGroup.check(R.id.filter_popupwindow_dyamicgain_radiobtn);
            manualGainControlGroup.setVisibility(View.GONE);
        } else if (MainActivity.prmView.newDynamicGainEnabled){
            MainActivity.prmView.oldDynamicGainEnabled = false;
            gainTypeRadioGroup.check(R.id.popupwindow_new_dynamic_radiobtn);
            manualGainControlGroup.setVisibility(View.GONE);
        } else {
            gainTypeRadioGroup.check(R.id.popupwindow_manualgain_radiobtn);
            manualGainControlGroup.setVisibility(View.VISIBLE);
        }
        // Example: currentChannel 3, sync off, LF selected gives slot 1; currentChannel 1, sync on
        // gives slot 0; currentChannel 1, sync off gives slot 1.
        if(currentChannel > 1) {
            if(MainActivity.prmView.updateAllChannels) {
                channelToChange = 0;
            } else {
                channelToChange = channelUserSelect;
            }
        } else {
            channelToChange = currentChannel;
            if(MainActivity.prmView.updateAllChannels)
                channelToChange = 0;
        }

        // Sync mode merges the channels by taking the larger value of each pair, e.g. linear gains
        // of 20 and 35 both become 35; the background enable flag is copied from channel 0.
        if(MainActivity.prmView.updateAllChannels) {

            int linearGain = (int) Math.max(MainActivity.prmView.linearGainStrength[0], MainActivity.prmView.linearGainStrength[1]);
            int exponentialGain = (int) Math.max(MainActivity.prmView.exponentialGainStrength[0], MainActivity.prmView.exponentialGainStrength[1]);
            int contrast = (int) Math.max(MainActivity.prmView.contrastStrength[0], MainActivity.prmView.contrastStrength[1]);
            int dynamicContrast = (int) Math.max(MainActivity.prmView.dynamicContrastStrength[0], MainActivity.prmView.dynamicContrastStrength[1]);
            boolean enabled = MainActivity.prmView.newBkgFilterEnabled[0];

            for(int i = 0; i < 2; i++) {
                mProgressLinearGain[i] = linearGain;
                mProgressExponentialGain[i] = exponentialGain;
                mProgressContrast[i] = contrast;
                mProgressDynamicalContrast[i] = dynamicContrast;
                MainActivity.prmView.linearGainStrength[i] = linearGain;
                MainActivity.prmView.exponentialGainStrength[i] = exponentialGain;
                MainActivity.prmView.contrastStrength[i] = contrast;
                MainActivity.prmView.dynamicContrastStrength[i] = dynamicContrast;
                MainActivity.prmView.newBkgFilterEnabled[i] = enabled;
            }
        }

        // Wheel triggers use distance steps (1 to 10 metric, 3 to 30 imperial); any other source
        // uses 50 to 1000 in steps of 50.
        if (MainActivity.prmView.t_source == Constants.TRIG_WHEEL) {
            if (MainActivity.prmView.imperial) {
                min = 3;
                max = 30;
            } else {
                min = 1;
                max = 10;
            }
        } else {
            min = 50;
            max = 1000;
        }

        // Both slots are refreshed from prmView, while the widgets show only the channelToChange
        // slot; the pass for the last slot leaves the display correct even when slot 1 is shown.
        for(int i = 0; i < 2; i++) {
            linearGainText.setTextColor(Color.BLUE);
            mProgressLinearGain[i] = (int) MainActivity.prmView.linearGainStrength[i];
            linearGainText.setText(mProgressLinearGain[channelToChange] + " %");
            linearGainSeekbar.setProgress(mProgressLinearGain[channelToChange]);
            linearGainSeekbar.setProgressTintList(ColorStateList.valueOf(Color.BLUE));

            exponentialGainText.setTextColor(Color.BLUE);
            mProgressExponentialGain[i] = (int) MainActivity.prmView.exponentialGainStrength[i];
            exponentialGainText.setText(mProgressExponentialGain[channelToChange] + " %");
            exponentialGainSeekbar.setProgress(mProgressExponentialGain[channelToChange]);
            exponentialGainSeekbar.setProgressTintList(ColorStateList.valueOf(Color.BLUE));

            contrastText.setTextColor(Color.BLUE);
            // The contrast seekbar is shared: with new dynamic gain on it shows dynamic contrast,
            // otherwise plain contrast.
            if(MainActivity.prmView.newDynamicGainEnabled) {
                mProgressDynamicalContrast[i] = (int) MainActivity.prmView.dynamicContrastStrength[i];
                contrastText.setText(mProgressDynamicalContrast[channelToChange] + " %");
                contrastSeekbar.setProgress(mProgressDynamicalContrast[channelToChange]);
                contrastSeekbar.setProgressTintList(ColorStateList.valueOf(Color.BLUE));
            } else {
                mProgressContrast[i] = (int) MainActivity.prmView.contrastStrength[i];
                contrastText.setText(mProgressContrast[channelToChange] + " %");
                contrastSeekbar.setProgress(mProgressContrast[channelToChange]);
                contrastSeekbar.setProgressTintList(ColorStateList.valueOf(Color.BLUE));
            }
        }

        // Background window
        bkgSwitch.setChecked(MainActivity.prmView.newBkgFilterEnabled[channelToChange]);

        // The background window controls appear only when that channel's background filter is
        // enabled.
        if(MainActivity.prmView.newBkgFilterEnabled[channelToChange])
            bkgWindowGroup.setVisibility(View.VISIBLE);
        else
            bkgWindowGroup.setVisibility(View.GONE);

        // Example: a metric wheel gives 10/1 = 10 steps, imperial gives 30/3 = 10, other sources
        // 1000/50 = 20.
        bkgWindowSeekbar.setMax(max/min);
        bkgWindowSeekbar.setProgress(MainActivity.prmView.bkgSeekbarProgress);
        // Called directly so the label and mBkgWindow follow the stored progress even when
        // setProgress leaves the value unchanged and fires no callback.
        setBkgWindow(MainActivity.prmView.bkgSeekbarProgress);
    }

    /**
     * Hides the popup and records that the user closed it.
     */
    public void close() {
        pop.dismiss();
        clickedClose = true;
    }

    /**
     * Only the contrast and linear gain seekbars are affected.
     */
    public void enableUi(boolean enable) {
        contrastSeekbar.setEnabled(enable);
        linearGainSeekbar.setEnabled(enable);
    }

    /**
     * Turns a seekbar step into the displayed window and mBkgWindow; progress below 1 counts as 1,
     * so the window is at least one min-sized step.
     */
    public void setBkgWindow(int bkgProgress) {
        if (bkgProgress < 1) bkgProgress = 1;

        if (MainActivity.prmView.t_source == Constants.TRIG_WHEEL) {
            // For wheel triggers the label shows the distance in user units, while mBkgWindow is
            // the distance in metres divided by userDInt and truncated; e.g. imperial progress 2
            // shows 6 and converts 6 by FT_2_M.
            bkgWindowDisplay.setText("" + (bkgProgress * min) + MainActivity.prmView.getDepthUnit());
            double unitToMetres = 1;
            if (MainActivity.prmView.imperial) unitToMetres = Constants.FT_2_M;

            mBkgWindow = (int)((bkgProgress * min * unitToMetres) / MainActivity.prmView.userDInt);
        } else {
            // Other sources use the step count directly, e.g. progress 3 gives 150.
            bkgWindowDisplay.setText(String.format(context.getString(R.string.filter_window_trace_bracket), bkgProgress*min));
            mBkgWindow = bkgProgress * min;
        }
    }
    /**
     * Listeners are attached only when the popup is not already showing, after updateValues has
     * filled the widgets, so that fill does not reach them on the first display.
     */
    public void show() {
        clickedClose = false;
        if(!pop.isShowing()) {
            updateValues();
            // With no saved position, the popup is placed at the screen's right edge, 300 px from
            // the top.
            if(mCurrentX == -1 || mCurrentY == -1) {
                mCurrentX = context.getResources().getDisplayMetrics().widthPixels;
                mCurrentY = 300;
            }

            pop.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // Not focusable, so the screen behind keeps input focus while the popup is open.
            pop.setFocusable(false);
            pop.showAtLocation(popupLayout, Gravity.NO_GRAVITY, mCurrentX, mCurrentY);
            // Drag handling: on press it stores the offset between the popup and the finger; on
            // move it re-adds that offset. Example: popup at 500,300 and finger at 520,310 give an
            // offset of -20,-10, so moving the finger to 600,400 puts the popup at 580,390.
            onTouchListener = new View.OnTouchListener() {
                private float mDx;
                private float mDy;
                public boolean onTouch(View v, MotionEvent event) {
                    int eventAction = event.getAction();
                    switch (eventAction) {
                        case MotionEvent.ACTION_DOWN:
                            mDx = mCurrentX - event.getRawX();
                            mDy = mCurrentY - event.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            mCurrentX = (int) (event.getRawX() + mDx);
                            mCurrentY = (int) (event.getRawY() + mDy);
                            // Width and height of -1 keep the current size and move the popup
                            // only.
                            pop.update(mCurrentX, mCurrentY, -1, -1);
                            break;
                        default:
                            break;
                    }
                    MainActivity.prmView.filterPopupWindowXPos = mCurrentX;
                    MainActivity.prmView.filterPopupWindowYPos = mCurrentY;
                    // Consumes every touch on the layout so the drag gets the full gesture.
                    return true;
                }
            };

            popupLayout.setOnTouchListener(onTouchListener);

            // While dragging, only the label, mBkgWindow and the saved progress change; the window
            // is committed on release.
            bkgWindowSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    setBkgWindow(progress);
                    MainActivity.prmView.bkgSeekbarProgress = progress;
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Stored for the edited slot before setFilters, which in sync mode also copies
                    // it to the other channel.
                    MainActivity.prmView.newBkgWindow[channelToChange] = mBkgWindow;
                    if(updateFilter) setFilters();
                }
            });
            /// Seekbars
            linearGainSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    mProgressLinearGain[channelToChange] = progress;
                    linearGainText.setTextColor(Color.RED);
                    linearGainText.setText((mProgressLinearGain[channelToChange]) + " %");
                    linearGainSeekbar.setProgressTintList(ColorStateList.valueOf(Color.RED));
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    MainActivity.prmView.linearGainStrength[channelToChange] = mProgressLinearGain[channelToChange];
                    if(updateFilter) setFilters();
                    linearGainText.setTextColor(Color.BLUE);
                    linearGainSeekbar.setProgressTintList(ColorStateList.valueOf(Color.BLUE));
                }
            });

            exponentialGainSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    mProgressExponentialGain[channelToChange] = progress;
                    exponentialGainText.setTextColor(Color.RED);
                    exponentialGainText.setText((mProgressExponentialGain[channelToChange]) + " %");
                    exponentialGainSeekbar.setProgressTintList(ColorStateList.valueOf(Color.RED));
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    MainActivity.prmView.exponentialGainStrength[channelToChange] = mProgressExponentialGain[channelToChange];
                    if(updateFilter) setFilters();
                    exponentialGainText.setTextColor(Color.BLUE);
                    exponentialGainSeekbar.setProgressTintList(ColorStateList.valueOf(Color.BLUE));
                }
            });

            // The dragged value goes into the dynamic contrast or contrast array, depending on the
            // gain mode active at that moment.
            contrastSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(MainActivity.prmView.newDynamicGainEnabled) {
                        contrastSeekbar.setProgressTintList(ColorStateList.valueOf(Color.RED));
                        mProgressDynamicalContrast[channelToChange] = progress;
                        contrastText.setText((mProgressDynamicalContrast[channelToChange]) + " %");
                        contrastText.setTextColor(Color.RED);
                    } else {
                        contrastSeekbar.setProgressTintList(ColorStateList.valueOf(Color.RED));
                        mProgressContrast[channelToChange] = progress;
                        contrastText.setText((mProgressContrast[channelToChange]) + " %");
                        contrastText.setTextColor(Color.RED);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Unlike the other seekbars, contrast reaches prmView only through setFilters.
                    if(updateFilter) setFilters();
                    contrastSeekbar.setProgressTintList(ColorStateList.valueOf(Color.BLUE));
                    contrastText.setTextColor(Color.BLUE);
                }
            });

            bkgSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The enable flag is stored for the edited slot only; setFilters still runs so the
                // interface is told.
                MainActivity.prmView.newBkgFilterEnabled[channelToChange] = isChecked;
                if(updateFilter) setFilters();

            });

            // updateValues runs first, so channelToChange and the merged sync values are in place
            // before setFilters pushes them; e.g. turning sync on with gains 20 and 35 pushes 35
            // to both channels.
            syncSwitch.setOnCheckedChangeListener(((buttonView, isChecked) -> {
                MainActivity.prmView.updateAllChannels = isChecked;
                if(updateFilter) {
                    updateValues();
                    setFilters();
                }
            }));

            closeButton.setOnClickListener(v -> close());

            // Ignored in sync mode; otherwise it changes which slot is edited and redraws with
            // updateFilter cleared, so switching channel pushes no filters.
            channelRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                if(!MainActivity.prmView.updateAllChannels) {
                    if (checkedId == R.id.filter_popupwindow_radioHF) {
                        MainActivity.prmView.syncOffHfOn = true;
                        channelUserSelect = 0;
                        channelToChange = 0;
                        updateFilter = false;
                        updateValues();
                        updateFilter = true;
                    } else if (checkedId == R.id.filter_popupwindow_radioLF) {
                        MainActivity.prmView.syncOffHfOn = false;
                        channelUserSelect = 1;
                        channelToChange = 1;
                        updateFilter = false;
                        updateValues();
                        updateFilter = true;
                    }
                }

            });

            // Each choice sets the two dynamic-gain flags, pushes the filters, then redraws to
            // show or hide the manual controls.
            gainTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    if (checkedId == R.id.filter_popupwindow_dyamicgain_radiobtn) {
                        // DYNAMIC GAIN selected
                        MainActivity.prmView.oldDynamicGainEnabled = true;
                        MainActivity.prmView.newDynamicGainEnabled = false;
                        setFilters();
                        updateValues();

                    } else if (checkedId == R.id.popupwindow_new_dynamic_radiobtn) {
                        // New dynamic gain selected
                        MainActivity.prmView.oldDynamicGainEnabled = false;
                        MainActivity.prmView.newDynamicGainEnabled = true;
                        setFilters();
                        updateValues();
                    } else if (checkedId == R.id.popupwindow_manualgain_radiobtn) {
                        // MANUAL GAIN selected
                        MainActivity.prmView.oldDynamicGainEnabled = false;
                        MainActivity.prmView.newDynamicGainEnabled = false;
                        setFilters();
                        updateValues();
                    }
                }
            });

            bkgMinusImgBtn.setOnTouchListener(new RepeatListener(200, 25, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each repeat moves the background seekbar one step and pushes the window
                    // derived from it for the edited channel, only when the step changed it.
                    int progress = bkgWindowSeekbar.getProgress();
                    // At progress 0 the seekbar clamps the -1 back to 0, so the check below finds
                    // no change; when it does move, onProgressChanged has already refreshed
                    // mBkgWindow before setFilters reads it.
                    bkgWindowSeekbar.setProgress(progress - 1);
                    if(updateFilter && bkgWindowSeekbar.getProgress() != progress) setFilters();
                }
            }));

            // Same as the minus button but one step up; at the seekbar max the step is clamped and
            // no push happens.
            bkgPlusImgBtn.setOnTouchListener(new RepeatListener(200, 25, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int progress = bkgWindowSeekbar.getProgress();
                    bkgWindowSeekbar.setProgress(progress + 1);
                    if(updateFilter && bkgWindowSeekbar.getProgress() != progress) setFilters();
                }
            }));

        }
    }
    /**
     * Steps the edited channel's window in prmView one unit at a time while increaseBkg is set and
     * decreaseBkg is not; it sets its own flag before looping.
     */
    private synchronized void increaseBkgWindow() {
        increaseBkg = true;
        while(increaseBkg && !decreaseBkg) {
            MainActivity.prmView.newBkgWindow[channelToChange]++;
        }
    }

    /**
     * Counterpart of increaseBkgWindow, stepping down while decreaseBkg is set and increaseBkg is
     * not.
     */
    private void decreaseBkgWindow() {
        decreaseBkg = true;
        while(decreaseBkg && !increaseBkg) {
            MainActivity.prmView.newBkgWindow[channelToChange]--;
        }
    }

}
