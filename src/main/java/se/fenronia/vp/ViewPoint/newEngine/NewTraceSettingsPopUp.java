/*
 * Shows a draggable popup where the antenna's trace parameters are edited: samples, runs, stacks,
 * delay, ADC phase and pattern, signal position, zero level, delay slope, Micro-SD state and DAC
 * channel voltages. The constructor inflates the layout and copies the current values from
 * MainActivity.prmAnt into local fields. show() reads the phase, DAC voltage and Micro-SD state
 * from the device, draws everything through init() and wires listeners that change only the local
 * fields. saveSettings(), run from the save button, compares each local field with its stored copy
 * and sends only the changed ones. It then writes them back into MainActivity.prmAnt and prmView,
 * so the static MainActivity objects and RadargramActivity.gameView.traceModeHandler are the state
 * this class shares with the rest of the app.
 */
package se.fenronia.vp.ViewPoint.newEngine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;

import se.fenronia.vp.ViewPoint.Constants;
import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.NewUDPClient;
import se.fenronia.vp.ViewPoint.PopupWindowMessageInterface;
import se.fenronia.vp.ViewPoint.R;
import se.fenronia.vp.ViewPoint.RepeatListener;
import se.fenronia.vp.ViewPoint.UDP_Client;

/**
 * This popup will allow the user to change antenna parameters.
 */
public class NewTraceSettingsPopUp {
    /**
     * Data width chosen by the data-bit radios: 16 or 32. checkSamples uses it to pick a
     * per-sample multiplier of 2 or 4.
     */
    byte mMeaMode;
    /**
     * Sample count, loaded from and saved to prmAnt.eth_smp. checkSamples keeps it between 80 and
     * the smaller of 1984 and mMeaSamples.
     */
    short mSamples;
    /**
     * FPGA sample count, mirrored to prmAnt.mea_smp. It is the upper bound for mSamples and the
     * number that runs must divide.
     */
    short mMeaSamples;
    int mDelayAdjustment;
    short mStacks, mRuns;

    /**
     * Local ADC power and pattern values, each paired with the value last sent. saveSettings sends
     * one only when it differs from its prev copy and then updates that copy.
     */
    byte adcPower = 1;
    byte prevAdcPower = 1;

    /**
     * clickedClose mirrors MainActivity.traceSettingsPopUpClickedClose. The close button sets it
     * to true and show() resets it to false, so other code can tell whether the user dismissed the
     * popup.
     */
    Boolean init = false, clickedClose = false;

    int adcPattern = 0x025D;
    int prevAdcPattern = 0x025D;

    /**
     * phase counts steps of 0.125 ns, from 0 to maxPhase (120 steps, 15 ns). stepSize is the
     * device offset per step that readAdcPhase reads, and prevPhase is the last value read or
     * sent.
     */
    int phase = 0, prevPhase = 0, stepSize = 0, maxPhase = 120;

    /**
     * Trigger interval in seconds, changed in 0.01 s steps. Its layout is hidden in show(), and
     * nothing shown here sends it.
     */
    double trigInterval = 1.0;
    Boolean autoTrig = false, persistenceModeAll = false, isInMeasuringMode = false;

    /**
     * Per-channel copies indexed by traceModeHandler.currentChannel. Index 0 is labelled HF and
     * index 1 LF in init().
     */
    short[] mSignalPosition = new short[2], mZeroLevel = new short[2];

    /**
     * uSDState follows the switch and uSDPreviousState is the last state read or sent.
     * saveSettings sends a command only when the two differ.
     */
    boolean uSDState = false, uSDPreviousState = false;

    // dacAdc
    int dacAdcChannelUser = MainActivity.prmView.dacAdcCurrentChannel;
    /**
     * Voltage window and requested voltage for the selected DAC channel. The defaults are the
     * high-voltage range (119–185 V, 165 V), and the radio group switches them to 0.17–13.88 V for
     * the two bias channels. Both conversion methods read the min and max from these fields.
     */
    float dacAdcChannelUserVoltage = 165.0f,
            dacAdcChannelMinVoltage = 119.0f,
            dacAdcChannelMaxVoltage = 185.0f;
    /**
     * High and low byte of the DAC code, written by dacAdcConvertVoltageToHex and read by
     * saveSettings to build the payload.
     */
    int dacAdcVoltageByte2, dacAdcVoltageByte3;

    /**
     * Delay slope edited locally and compared with prmView.delaySlope on save. Each button press
     * moves it by delaySlopeStep (0x3FFF = 16383).
     */
    int mDelaySlope = MainActivity.prmView.delaySlope, delaySlopeStep = 0x3FFF;

    PopupWindowMessageInterface popInterface;

    DecimalFormat timeFormatter;
    Context context;
    private LayoutInflater inflater;
    private View popupLayout;
    /**
     * Focusable popup that wraps the inflated layout. show() and close() test isShowing(), so
     * listeners are wired only when it is opened from a hidden state.
     */
    public PopupWindow pop;

    /**
     * Last screen position of the popup. The drag listener updates it, and the next show() reuses
     * it, so the popup reopens where it was left.
     */
    private int mCurrentX = 0;
    private int mCurrentY = 0;


    View.OnTouchListener onTouchListener;

    LinearLayout trigLayout, vasilyParametersGroup, allParametersLL;
    RelativeLayout adcPhaseLayout, delaySlopeLayout;

    SwitchCompat trigSwitch, persistenceSwitch, adcPowerSwitch, referenceLinesSwitch, traceLockSwitch, uSDSwitch;

    ImageButton closeButton;
    Button enterCommandButton, saveButton;

    RadioGroup dataBitRadioGroup, adcRadioGroup, filterRadioGroup;

    TextView
            trigTv, stacksTv, runsTv, delayTv, phaseTv, smpTv, zeroLevelTv, signalPositionTv,
            uSDText, fpgaSmpTv, delaySlopeText;
    ImageButton
            trigMinus, trigPlus, stackMinus, stackPlus,
            runsMinus, runsPlus, delayMinus, delayPlus,
            phaseMinus, phasePlus, smpMinus, smpPlus, fpgaSmpMinus, fpgaSmpPlus,
            delaySlopeMinusButton, delaySlopePlusButton,
            zeroLevelMinus, zeroLevelPlus, signalPositionMinus, signalPositionPlus;

    // dac adc voltage stuff
    TextView dacAdcListenerStateText, dacAdcSetterText, dacAdcListenerVoltageText; // todo add a dac adc voltage listener?
    SwitchCompat dacAdcListenerSwitch;
    RadioGroup dacAdcRadioGroup;
    SeekBar dacAdcSetterSeekbar;

    // dc offset button
    SwitchCompat dcOffsetSwitch;
    ImageButton dacAdcSetterMinusButton, dacAdcSetterPlusButton;

    /**
     * Builds the popup once: it inflates the layout, looks up every view it later fills or
     * enables, and loads the stored antenna values. Nothing is read from the device here; that
     * happens in show().
     */
    public NewTraceSettingsPopUp(LayoutInflater cameraControlsInflater,
                                 Context context, PopupWindowMessageInterface popInterface) {

        this.popInterface = popInterface;

        clickedClose = MainActivity.traceSettingsPopUpClickedClose;

        timeFormatter = new DecimalFormat("#0.00");

        this.context = context;
        this.inflater = cameraControlsInflater;
        // The layout is inflated with a null parent because it becomes the root of a PopupWindow
        // rather than part of an existing view tree.
        this.popupLayout = inflater.inflate(R.layout.trace_settings_popup, null);
        this.pop = new PopupWindow(popupLayout,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                true);


        trigLayout = (LinearLayout) popupLayout.findViewById(R.id.trig_layout);

        vasilyParametersGroup = (LinearLayout) popupLayout.findViewById(R.id.tracePopup_vasily_parameters);
        allParametersLL = (LinearLayout) popupLayout.findViewById(R.id.trace_parameters_ll);

        adcPhaseLayout = (RelativeLayout) popupLayout.findViewById(R.id.adc_phase_relative_layout);

        delaySlopeLayout = (RelativeLayout) popupLayout.findViewById(R.id.trace_delay_slope_group);

        // all the switches we have in the pop up
        trigSwitch = (SwitchCompat) popupLayout.findViewById(R.id.auto_trigger_switch);
        persistenceSwitch = (SwitchCompat) popupLayout.findViewById(R.id.persistence_switch);
        adcPowerSwitch = (SwitchCompat) popupLayout.findViewById(R.id.adc_power_switch);
        referenceLinesSwitch = (SwitchCompat) popupLayout.findViewById(R.id.refLineSwitch);
        traceLockSwitch = (SwitchCompat) popupLayout.findViewById(R.id.traceLock_switch);
        uSDSwitch = (SwitchCompat) popupLayout.findViewById(R.id.uSD_switch);

        //buttons
        closeButton = (ImageButton) popupLayout.findViewById(R.id.trace_popup_close_button);
        enterCommandButton = (Button) popupLayout.findViewById(R.id.trace_enter_command_button);
        saveButton = (Button) popupLayout.findViewById(R.id.save_settings_button);

        dataBitRadioGroup = (RadioGroup) popupLayout.findViewById(R.id.data_bit_radio_group);
        adcRadioGroup = (RadioGroup) popupLayout.findViewById(R.id.adc_pattern_radio_group);
        filterRadioGroup = (RadioGroup) popupLayout.findViewById(R.id.trace_settings_filter_radio_group);

        trigTv = (TextView) popupLayout.findViewById(R.id.trace_func_display_tv0);
        stacksTv = (TextView) popupLayout.findViewById(R.id.trace_func_display_tv1);
        runsTv = (TextView) popupLayout.findViewById(R.id.trace_func_display_tv2);
        delayTv = (TextView) popupLayout.findViewById(R.id.trace_func_display_tv3);
        phaseTv = (TextView) popupLayout.findViewById(R.id.trace_func_display_tv4);
        smpTv = (TextView) popupLayout.findViewById(R.id.trace_eth_smp_display_tv);
        zeroLevelTv = (TextView) popupLayout.findViewById(R.id.trace_zero_level_display_tv);
        signalPositionTv = (TextView) popupLayout.findViewById(R.id.trace_signal_position_display_tv);
        uSDText = (TextView) popupLayout.findViewById(R.id.uSD_state_text);
        fpgaSmpTv = (TextView) popupLayout.findViewById(R.id.trace_fpga_smp__display_tv);
        delaySlopeText = (TextView) popupLayout.findViewById(R.id.trace_delay_slope_display_tv);

        // buttons to set values
        trigMinus = (ImageButton) popupLayout.findViewById(R.id.trace_func_minus_button0);
        trigPlus = (ImageButton) popupLayout.findViewById(R.id.trace_func_plus_button0);
        stackMinus = (ImageButton) popupLayout.findViewById(R.id.trace_func_minus_button1);
        stackPlus = (ImageButton) popupLayout.findViewById(R.id.trace_func_plus_button1);
        runsMinus = (ImageButton) popupLayout.findViewById(R.id.trace_func_minus_button2);
        runsPlus = (ImageButton) popupLayout.findViewById(R.id.trace_func_plus_button2);
        delayMinus = (ImageButton) popupLayout.findViewById(R.id.trace_func_minus_button3);
        delayPlus = (ImageButton) popupLayout.findViewById(R.id.trace_func_plus_button3);
        phaseMinus = (ImageButton) popupLayout.findViewById(R.id.trace_func_minus_button4);
        phasePlus = (ImageButton) popupLayout.findViewById(R.id.trace_func_plus_button4);
        smpMinus = (ImageButton) popupLayout.findViewById(R.id.trace_eth_smp_minus_imgbtn);
        smpPlus = (ImageButton) popupLayout.findViewById(R.id.trace_eth_smp_plus_imgbtn);
        fpgaSmpMinus = (ImageButton) popupLayout.findViewById(R.id.trace_fpga_smp_minus_imgbtn);
        fpgaSmpPlus = (ImageButton) popupLayout.findViewById(R.id.trace_fpga_smp_plus_imgbtn);
        delaySlopeMinusButton = (ImageButton) popupLayout.findViewById(R.id.trace_delay_slope_minus_button);
        delaySlopePlusButton = (ImageButton) popupLayout.findViewById(R.id.trace_delay_slope_plus_button);
        zeroLevelMinus = (ImageButton) popupLayout.findViewById(R.id.trace_zero_level_minus_button);
        zeroLevelPlus = (ImageButton) popupLayout.findViewById(R.id.trace_zero_level_plus_button);
        signalPositionMinus = (ImageButton) popupLayout.findViewById(R.id.trace_signal_position_minus_button);
        signalPositionPlus = (ImageButton) popupLayout.findViewById(R.id.trace_signal_position_plus_button);


        // dac adc voltage utilities
        dacAdcListenerStateText = (TextView) popupLayout.findViewById(R.id.dac_adc_listener_state_text);
        dacAdcListenerSwitch = (SwitchCompat) popupLayout.findViewById(R.id.dac_adc_listener_switch);
        dacAdcListenerVoltageText = (TextView) popupLayout.findViewById(R.id.dac_adc_listener_voltage_text);
        dacAdcRadioGroup = (RadioGroup) popupLayout.findViewById(R.id.dac_adc_channel_settings_radio_group);
        dacAdcSetterSeekbar = (SeekBar) popupLayout.findViewById(R.id.dac_adc_setter_voltage_seekbar);
        dacAdcSetterText = (TextView) popupLayout.findViewById(R.id.dac_adc_setter_voltage_text);
        dacAdcSetterMinusButton = (ImageButton) popupLayout.findViewById(R.id.dac_adc_setter_voltage_minus_button);
        dacAdcSetterPlusButton = (ImageButton) popupLayout.findViewById(R.id.dac_adc_setter_voltage_plus_button);

        // dc offset button
        dcOffsetSwitch = (SwitchCompat) popupLayout.findViewById(R.id.dc_offset_switch);

        loadStoredParameters();
    }

    /**
     * Copies the antenna's current parameters from MainActivity.prmAnt into the local fields. This
     * discards unsaved edits, so show() and the post-save refresh can start again from what the
     * antenna holds.
     */
    private void loadStoredParameters(){
        this.mMeaMode = MainActivity.prmAnt.mea_mode;
        this.mStacks = MainActivity.prmAnt.stacks;
        this.mRuns = MainActivity.prmAnt.runs;
        this.mDelayAdjustment = MainActivity.prmAnt.delay_adjustment;
        this.mSamples = MainActivity.prmAnt.eth_smp;
        this.mMeaSamples = MainActivity.prmAnt.mea_smp;

        this.mSignalPosition[0] = MainActivity.prmAnt.channel[0].sig_pos;
        this.mSignalPosition[1] = MainActivity.prmAnt.channel[1].sig_pos;
        this.mZeroLevel[0] = MainActivity.prmAnt.channel[0].zero_lev;
        this.mZeroLevel[1] = MainActivity.prmAnt.channel[1].zero_lev;
    }

    /**
     * Locks the data-bit radios while measuring, so the data width cannot change during a
     * measurement. The flag itself is stored and not otherwise used in this class.
     */
    public void setMeasuringMode(boolean isInMeasuringMode){
        this.isInMeasuringMode = isInMeasuringMode;
        for (int i = 0; i < dataBitRadioGroup.getChildCount(); i++) {
            dataBitRadioGroup.getChildAt(i).setEnabled(!isInMeasuringMode);
        }
    }

    /**
     * Redraws every label, switch and radio from the local fields and the shared handler state.
     * Most +/- handlers call it after changing a value, so it acts as the popup's single refresh
     * path; it also reapplies setVisibleViews each time.
     */
    public void init(){
        traceLockSwitch.setChecked(RadargramActivity.gameView.traceModeHandler.traceIsLocked);
        persistenceSwitch.setChecked(persistenceModeAll);
        referenceLinesSwitch.setChecked(RadargramActivity.gameView.traceModeHandler.showCalibrationLines);
        uSDSwitch.setChecked(uSDState);
        delayTv.setText(String.format(Locale.ENGLISH, "Delay: %d", mDelayAdjustment));
        stacksTv.setText(String.format(Locale.ENGLISH, "Stacks: %d", mStacks));
        trigTv.setText(String.format(Locale.ENGLISH, "Interval: " + timeFormatter.format(trigInterval) + " s"));
        smpTv.setText(String.format(Locale.ENGLISH, "Samples: %d", mSamples));
        fpgaSmpTv.setText("FPGA Samples: " + mMeaSamples);

        String channel = "HF";

        // The HF label is written first and replaced below when channel 1 is shown.
        runsTv.setText(String.format(Locale.ENGLISH, "HF Runs: %d", mRuns));

        if (RadargramActivity.gameView.traceModeHandler.currentChannel == 1) {

            // The LF count is derived from runs and mode_4x: with mRuns 64 and mode_4x 1 the
            // divisor is 1*2+2 = 4, giving "LF Runs: 16"; with mode_4x 0 the divisor is 2, giving
            // 32.
            runsTv.setText(String.format(Locale.ENGLISH, "LF Runs: %d", mRuns / (MainActivity.prmAnt.mode_4x * 2 + 2)));

            channel = "LF";
        }

        // The channel label and the array index both come from traceModeHandler.currentChannel, so
        // the +/- buttons always edit the channel whose value is on screen.
        signalPositionTv.setText(String.format(Locale.ENGLISH, channel + " Signal Pos: %d", mSignalPosition[RadargramActivity.gameView.traceModeHandler.currentChannel]));
        updatePhaseTv(phase);

        zeroLevelTv.setText(String.format(Locale.ENGLISH, channel + " Zero Level: %d", mZeroLevel[RadargramActivity.gameView.traceModeHandler.currentChannel]));

        uSDText.setText(String.format("Micro-SD %1$s", (uSDState) ? "enabled" : "disabled"));

        delaySlopeText.setText(String.format(Locale.ENGLISH, "Delay Slope: " + mDelaySlope));

        // A mea_mode of 16 selects the first radio and any other value selects the second. check()
        // fires the data-bit listener once it is wired, which keeps mMeaMode at 16 or 32.
        if (mMeaMode == 16) dataBitRadioGroup.check(R.id.data_radio1);
        else dataBitRadioGroup.check(R.id.data_radio2);

        // Normalises the two filter flags into the two radio choices. Both zero means raw, and any
        // other combination is shown as Gaussian with gausFilter forced to 1 and dcFilter to 0.
        if (MainActivity.prmView.dcFilter == 0 && MainActivity.prmView.gausFilter == 0) {
            filterRadioGroup.check(R.id.trace_settings_filter_raw_radio);
            MainActivity.prmView.gausFilter = 0;
            MainActivity.prmView.dcFilter = 0;
        } else{
            filterRadioGroup.check(R.id.trace_settings_filter_gauss_radio);
            MainActivity.prmView.gausFilter = 1;
            MainActivity.prmView.dcFilter = 0;
        }

        dacAdcListenerStateText.setText(R.string.dac_adc_is_not_listening);

        dcOffsetSwitch.setChecked(MainActivity.prmView.dcFilter == 1);

        // Controls are editable only outside measure mode.
        setVisibleViews(!MainActivity.measureMode.get());

    }

    /**
     * Enables or disables the editable controls and greys their labels, where true means editable.
     * Under any trigger source other than TRIG_MANUAL almost every parameter control is affected.
     * Under manual triggering only the sample controls and data-bit radios follow the flag, and
     * the command button follows measure mode directly.
     */
    public void setVisibleViews(boolean isColorChange) {
        PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.GRAY,PorterDuff.Mode.MULTIPLY);

        // The gray filter uses MULTIPLY, so it darkens the labels' existing background drawables
        // rather than replacing them, and clearColorFilter restores them.
        if (MainActivity.prmAnt.t_source != Constants.TRIG_MANUAL) {
            // turn off the buttons whose value can't be changed if we are in measuring load mode
            fpgaSmpPlus.setEnabled(isColorChange);
            fpgaSmpMinus.setEnabled(isColorChange);
            smpMinus.setEnabled(isColorChange);
            smpPlus.setEnabled(isColorChange);
            filterRadioGroup.setEnabled(isColorChange);

            // these buttons wont be clickable either in measuring load mode
            stackMinus.setEnabled(isColorChange);
            stackPlus.setEnabled(isColorChange);
            runsMinus.setEnabled(isColorChange);
            runsPlus.setEnabled(isColorChange);
            delayMinus.setEnabled(isColorChange);
            delayPlus.setEnabled(isColorChange);
            zeroLevelMinus.setEnabled(isColorChange);
            zeroLevelPlus.setEnabled(isColorChange);
            signalPositionMinus.setEnabled(isColorChange);
            signalPositionPlus.setEnabled(isColorChange);
            enterCommandButton.setEnabled(isColorChange);
            saveButton.setEnabled(isColorChange);
            adcPowerSwitch.setEnabled(isColorChange);
            adcRadioGroup.setEnabled(isColorChange);

            phaseMinus.setEnabled(isColorChange);
            phasePlus.setEnabled(isColorChange);
            adcRadioGroup.setEnabled(isColorChange);
            delaySlopeMinusButton.setEnabled(isColorChange);
            delaySlopePlusButton.setEnabled(isColorChange);

            if (!isColorChange) {
                fpgaSmpTv.getBackground().setColorFilter(filter);
                smpTv.getBackground().setColorFilter(filter);
                stacksTv.getBackground().setColorFilter(filter);
                runsTv.getBackground().setColorFilter(filter);
                delayTv.getBackground().setColorFilter(filter);
                zeroLevelTv.getBackground().setColorFilter(filter);
                signalPositionTv.getBackground().setColorFilter(filter);
                phaseTv.getBackground().setColorFilter(filter);
                delaySlopeText.getBackground().setColorFilter(filter);
            } else {
                fpgaSmpTv.getBackground().clearColorFilter();
                smpTv.getBackground().clearColorFilter();
                stacksTv.getBackground().clearColorFilter();
                runsTv.getBackground().clearColorFilter();
                delayTv.getBackground().clearColorFilter();
                zeroLevelTv.getBackground().clearColorFilter();
                signalPositionTv.getBackground().clearColorFilter();
                phaseTv.getBackground().clearColorFilter();
                delaySlopeText.getBackground().clearColorFilter();
            }

            // Setting enabled on a RadioGroup does not reach its buttons, so each child is
            // switched individually.
            for (int i = 0; i < dataBitRadioGroup.getChildCount(); i++) {
                dataBitRadioGroup.getChildAt(i).setEnabled(isColorChange);
            }

            for (int i = 0; i < adcRadioGroup.getChildCount(); i++) {
                adcRadioGroup.getChildAt(i).setEnabled(isColorChange);
            }

        } else {
            fpgaSmpPlus.setEnabled(isColorChange);
            fpgaSmpMinus.setEnabled(isColorChange);
            smpMinus.setEnabled(isColorChange);
            smpPlus.setEnabled(isColorChange);

            for (int i = 0; i < dataBitRadioGroup.getChildCount(); i++) {
                dataBitRadioGroup.getChildAt(i).setEnabled(isColorChange);
            }

            // This reads measureMode directly instead of the flag, so the command button ignores
            // the argument in this branch.
            enterCommandButton.setEnabled(!MainActivity.measureMode.get());

            if (!isColorChange) {
                smpTv.getBackground().setColorFilter(filter);
                fpgaSmpTv.getBackground().setColorFilter(filter);
            } else {
                smpTv.getBackground().clearColorFilter();
                fpgaSmpTv.getBackground().clearColorFilter();
            }
        }

        // The persistence switch ends up disabled on every call, whatever the mode or trigger
        // source.
        persistenceSwitch.setEnabled(false);
    }

    /**
     * Maps prmView.dacAdcCurrentChannel to a one-byte selector: 1 gives 0, 2 gives 1, and any
     * other value gives 2.
     */
    private byte getChannelADCToSend(){
        byte channel = 2;

        if(MainActivity.prmView.dacAdcCurrentChannel==1) channel = 0;
        else if (MainActivity.prmView.dacAdcCurrentChannel==2) channel = 1;

        return channel;
    }

    /**
     * Maps the user's DAC channel to the selector byte that readDacVoltage sends: 1 and 2 pass
     * through, and every other value, including 4 for high voltage, becomes 4.
     */
    private byte getChannelDACToSend(){
        byte channel = 4;

        if(dacAdcChannelUser==1) channel = 1;
        else if (dacAdcChannelUser==2) channel = 2;

        return channel;
    }

    /**
     * Reads the current voltage of the selected DAC channel and stores it as both the device value
     * and the user value. This lets saveSettings resend the voltage only after the user actually
     * changes it.
     */
    private void readDacVoltage() {

        byte[] commandPayload = {0, 0, 0, getChannelDACToSend()};

        Log.d("dac_adc", "(readDacVoltage) payload = " + Arrays.toString(commandPayload));
        // Goes through the byte-level client rather than MainActivity.Client, so failures show up
        // as a null reply or a flag byte instead of an EthException.
        byte[] answer = MainActivity.newUDPClient.sendCommand((byte) -86, (byte) 64, commandPayload);
        // A null reply or a 2 at byte 7 ends the read early, leaving the voltage fields and the
        // text unchanged.
        if (answer == null || answer[7] == 2) {
            Log.d("dac_adc", "answer was null or NACK");
            return;
        }
        Log.d("dac_adc", "(readDacVoltage) answer = " + Arrays.toString(answer));

        // Bytes 11, 15 and 19 of the reply are passed as channel, high byte and low byte.
        // Conversion uses the current min/max fields, so the channel range must be set before this
        // call.
        double dacVoltage = dacAdcConvertHexToVoltage(
                answer[11], answer[15], answer[19]);

        Log.d("dac_adc", "(readAdcVoltage) dacVoltage = " + dacVoltage);
        MainActivity.prmView.dacAdcVoltageCurrent = (float) dacVoltage;
        dacAdcChannelUserVoltage = MainActivity.prmView.dacAdcVoltageCurrent;
        dacAdcSetterText.setText(String.format(Locale.ENGLISH, "%.2f V", dacVoltage));
    }

    /**
     * Asks the device for the ADC phase offset and step size, then shows the phase controls only
     * when a real offset comes back. An EthException is logged and leaves phase, stepSize and
     * visibility as they were.
     */
    private void readAdcPhase() {
        try {
            MainActivity.Client.sendSafeCommand(200, 33, 0, 0);

            // The reply parameters are read from MainActivity.eth.ans after the send, so this
            // depends on that answer buffer holding the reply to this command.
            ByteBuffer wrapped = ByteBuffer.wrap(MainActivity.eth.ans.cpacket().cm_pars); // big-endian by default
            wrapped.order(ByteOrder.BIG_ENDIAN);

            // The first two 4-byte big-endian words are the offset and the step size, in that
            // order.
            int readOffset = wrapped.getInt();
            stepSize = wrapped.getInt();

            Log.d("adcPhase", "readOffset = " + readOffset + ", stepSize = " + stepSize);

            // The sentinel check compares ints, so 0xcccccccc is the negative int with that bit
            // pattern; phase and prevPhase keep their previous values when the layout is hidden.
            if (readOffset == 0xcccccccc) {
                // Hide layout
                this.adcPhaseLayout.setVisibility(View.GONE);
            } else {
                this.adcPhaseLayout.setVisibility(View.VISIBLE);
                // Calculate nsPhase from ADCPhase formula
                phase = ((readOffset+1) / stepSize);
                prevPhase = phase;
                updatePhaseTv(phase);
            }
        } catch (UDP_Client.EthException e) {
            Log.d("adcPhase", "exception command = " + e.cmd);
        }
    }

    /**
     * Reads whether the Micro-SD card is enabled, from byte 11 of the reply, and syncs both the
     * current and the previous state so that an unchanged switch sends nothing on save. Any
     * exception, including a null or short reply, is only printed.
     */
    private void readUSDState() {
        try {
            NewUDPClient nUC = MainActivity.newUDPClient;
            byte[] answerReadUsd = nUC.sendCommand((byte) -86, (byte) -46, new byte[] {});

            uSDState = (answerReadUsd[11] != 0);
            uSDPreviousState = uSDState;

            Log.d("uSD", "answerReadUsd = " + Arrays.toString(answerReadUsd));
            uSDText.setText(String.format("Micro-SD %1$s", (uSDState) ? "enabled" : "disabled"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the popup. Device reads, layout visibility, init() and all listener wiring happen only
     * when it is not already showing, so calling show() on a visible popup just resets the close
     * flag.
     */
    public void show(){
        clickedClose = MainActivity.traceSettingsPopUpClickedClose = false;
        // loading the values we got from the asu
        if(!this.pop.isShowing()) {
            loadStoredParameters();
            readAdcPhase();
            readDacVoltage();
            readUSDState();

            // In file mode the general parameter block is hidden; the operator check below can
            // show it again.
            if (MeasurementFunctions.getProjectType() == MeasurementFunctions.ProjectType.FILE_MODE) {
                allParametersLL.setVisibility(View.GONE);
            }

            // some operator profiles always see the other parameters layout
            if (MainActivity.prmView.operator_name.equalsIgnoreCase("Mira") ||
                    MainActivity.prmView.operator_name.equalsIgnoreCase("Tobias")) {
                // This check runs after the file-mode check, so for these profiles the block is
                // visible even in file mode.
                allParametersLL.setVisibility(View.VISIBLE);
            }

            // extra parameters layout only for some operator profiles
            if (MainActivity.prmView.operator_name.equalsIgnoreCase("Oskar") ||
                    MainActivity.prmView.operator_name.equalsIgnoreCase("Mira") ||
                    MainActivity.prmView.operator_name.equalsIgnoreCase("Leif") ||
                    MainActivity.prmView.operator_name.equalsIgnoreCase("Tobias")) {
                vasilyParametersGroup.setVisibility(View.VISIBLE);
            } else {
                vasilyParametersGroup.setVisibility(View.GONE);
            }

            // The trigger-interval controls are always hidden in this popup.
            trigLayout.setVisibility(View.GONE);

            // init() runs before the listeners are attached, so setting the switches and radios
            // here does not trigger their handlers on first show.
            init();

            // The init flag is set here but is not read anywhere in this class.
            init = true;

            // activating pop up window buttons:

            this.trigMinus.setOnTouchListener(new RepeatListener(200, 10,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The bound is tested before the 0.01 s step, so the interval stays
                            // roughly between 0.1 and 10 s.
                            if (trigInterval > 0.1) {
                                trigInterval -= 0.01;
                                trigTv.setText(String.format(Locale.ENGLISH, "Interval: " + timeFormatter.format(trigInterval) + " s"));
                            }
                        }
                    }));

            this.trigPlus.setOnTouchListener(new RepeatListener(200, 10,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (trigInterval < 10.0) {
                                trigInterval += 0.01;
                                trigTv.setText(String.format(Locale.ENGLISH, "Interval: " + timeFormatter.format(trigInterval) + " s"));
                            }
                        }
                    }));

            stackMinus.setOnTouchListener(new RepeatListener(200, 10,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mStacks > 1) {
                                mStacks--;
                                stacksTv.setText(String.format(Locale.ENGLISH, "Stacks: %d", mStacks));
                            }
                        }
                    }));

            stackPlus.setOnTouchListener(new RepeatListener(200, 10,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Caps stacks at 1023, or at 511 when mode_4x is non-zero.
                            mStacks++;
                            if (mStacks > 1023) mStacks = 1023;
                            if (MainActivity.prmAnt.mode_4x != 0)
                                if (mStacks > 511) mStacks = 511;

                            stacksTv.setText(String.format(Locale.ENGLISH, "Stacks: %d", mStacks));
                        }
                    }));

            runsMinus.setOnTouchListener(new RepeatListener(200, 200,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Steps down to the next smaller count that divides mMeaSamples and is
                            // a multiple of 4: with mMeaSamples 512 and mRuns 64 it passes 63…33
                            // and stops at 32. The loop also stops if runs falls below 4.
                            if (mRuns > 4) {
                                mRuns--;

                                while (mRuns >= 4 && mRuns < mMeaSamples &&
                                        (!(mMeaSamples % mRuns == 0 && mRuns % 4 == 0))) {
                                    mRuns--;
                                }

                            }
                            // checkRuns confirms the result divides mMeaSamples and falls back to
                            // mMeaSamples when nothing valid is found.
                            mRuns = (short) checkRuns(mRuns);
                            init();
                        }

                    }));

            runsPlus.setOnTouchListener(new RepeatListener(200, 200,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Steps up to the next valid count: with mMeaSamples 512, 64 becomes
                            // 65 and the loop climbs to 128. Reaching mMeaSamples ends the search,
                            // so runs never passes it here.
                            if (mRuns < mMeaSamples) {
                                mRuns++;
                                if (!(mMeaSamples % mRuns == 0)) {
                                    while (mRuns >= 4 && mRuns < mMeaSamples &&
                                            (!(mMeaSamples % mRuns == 0 && mRuns % 4 == 0))) {
                                        mRuns++;

                                    }
                                }
                            }
                            init();
                        }

                    }));

            fpgaSmpMinus.setOnTouchListener(new RepeatListener(200, 1,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // checkMeaSamples clamps the result to 80..getMaxMeaSamples(), so
                            // holding the button at a limit leaves the value there.
                            mMeaSamples--;
                            mMeaSamples = (short) checkMeaSamples(mMeaSamples);
                            init();

                        }

                    }));

            fpgaSmpPlus.setOnTouchListener(new RepeatListener(200, 1,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            mMeaSamples++;
                            mMeaSamples = (short) checkMeaSamples(mMeaSamples);
                            init();
                        }

                    }));

            delayMinus.setOnTouchListener(new RepeatListener(200, 10,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Delay adjustment is kept between 0 and 1000 by checking before each
                            // step.
                            if (mDelayAdjustment > 0) {
                                mDelayAdjustment--;
                                delayTv.setText(String.format(Locale.ENGLISH, "Delay: %d", mDelayAdjustment));
                            }
                        }
                    }));

            delayPlus.setOnTouchListener(new RepeatListener(200, 10,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mDelayAdjustment < 1000) {
                                mDelayAdjustment++;
                                delayTv.setText(String.format(Locale.ENGLISH, "Delay: %d", mDelayAdjustment));
                            }
                        }
                    }));

            phasePlus.setOnTouchListener(new RepeatListener(200, 10,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Phase is clamped to 0..maxPhase after each step, and only the label
                            // changes until saveSettings sends it.
                            phase++;
                            if (phase > maxPhase) {
                                phase = maxPhase;
                            }
                            updatePhaseTv(phase);
                        }
                    }));

            phaseMinus.setOnTouchListener(new RepeatListener(200, 10,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            phase--;
                            if (phase < 0) phase = 0;
                            updatePhaseTv(phase);
                        }
                    }));


            smpMinus.setOnTouchListener(new RepeatListener(200, 1,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The direction (-1 or +1) tells checkSamples which way to step when
                            // the new count lands on a forbidden packet size.
                            mSamples--;
                            mSamples = (short) checkSamples(mSamples, -1);
                            init();
                        }

                    }));

            smpPlus.setOnTouchListener(new RepeatListener(200, 1,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mSamples++;
                            mSamples = (short) checkSamples(mSamples, 1);
                            init();
                        }

                    }));

            signalPositionMinus.setOnTouchListener(new RepeatListener(200, 1,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Signal position has no bounds in these handlers; it changes only the
                            // entry of the channel on screen.
                            mSignalPosition[RadargramActivity.gameView.traceModeHandler.currentChannel]--;
                            init();

                        }

                    }));

            signalPositionPlus.setOnTouchListener(new RepeatListener(200, 1,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mSignalPosition[RadargramActivity.gameView.traceModeHandler.currentChannel]++;
                            init();

                        }

                    }));

            this.delaySlopeMinusButton.setOnClickListener(view -> {
                // Decrements are refused when they would go below zero, so the slope stays at or
                // above 0; increments have no cap here.
                if (mDelaySlope - delaySlopeStep >= 0) {
                    mDelaySlope = mDelaySlope - delaySlopeStep;
                    init();
                }
            });
            this.delaySlopePlusButton.setOnClickListener(view -> {
                mDelaySlope = mDelaySlope + delaySlopeStep;
                init();
            });

            zeroLevelMinus.setOnTouchListener(new RepeatListener(200, 1,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Zero level stays between 0 and prmView.eth_smp; the upper bound uses
                            // prmView's sample count, not the locally edited mSamples.
                            if (mZeroLevel[RadargramActivity.gameView.traceModeHandler.currentChannel] >= 1) {
                                mZeroLevel[RadargramActivity.gameView.traceModeHandler.currentChannel]--;
                                init();
                            }
                        }

                    }));

            zeroLevelPlus.setOnTouchListener(new RepeatListener(200, 1,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (mZeroLevel[RadargramActivity.gameView.traceModeHandler.currentChannel] < MainActivity.prmView.eth_smp) {
                                mZeroLevel[RadargramActivity.gameView.traceModeHandler.currentChannel]++;
                                init();
                            }
                        }

                    }));

            this.enterCommandButton.setOnClickListener( view -> popInterface.startCommandActivityFromPop());

            // A toast appears only when saveSettings reports that at least one tracked parameter
            // was sent.
            saveButton.setOnClickListener(view -> {
                if (saveSettings()) {
                    Toast toast = new Toast(context);
                    View toastView = LayoutInflater.from(context).inflate(R.layout.custom_toast_message, null);
                    toast.setView(toastView);

                    // The timer calls toast.show() every 100 ms for 500 ms and cancels the toast
                    // at the end, so the confirmation stays up for about half a second.
                    CountDownTimer toastCountDown = new CountDownTimer(500, 100) {
                        public void onTick(long millisUntilFinished) {
                            toast.show();
                        }

                        public void onFinish() {
                            toast.cancel();
                        }
                    };
                    toast.setGravity(Gravity.CENTER, 0, 600);
                    toast.show();
                    toastCountDown.start();
                }

            });

            // Each radio stores a fixed pattern code. The code is sent only on save, and only if
            // it differs from prevAdcPattern.
            this.adcRadioGroup.setOnCheckedChangeListener((radioGroup, id) -> {
                if (id == R.id.adc_pattern_radio0) {
                    adcPattern = 0x025D;
                } else if (id == R.id.adc_pattern_radio1) {
                    adcPattern = 0x0262;
                } else if (id == R.id.adc_pattern_radio2) {
                    adcPattern = 0x0267;
                } else if (id == R.id.adc_pattern_radio3) {
                    adcPattern = 0x0268;
                } else if (id == R.id.adc_pattern_radio4) {
                    adcPattern = 0x026C;
                }

            });

            this.dataBitRadioGroup.setOnCheckedChangeListener((radioGroup, id) -> {
                if (id == R.id.data_radio1) {
                    mMeaMode = 16;
                } else {
                    mMeaMode = 32;
                }
            });

            // Sets both filter flags in prmView at once, so only the raw and Gaussian combinations
            // are produced by this group.
            this.filterRadioGroup.setOnCheckedChangeListener((radioGroup, id) -> {
                if (id == R.id.trace_settings_filter_raw_radio) {
                    MainActivity.prmView.gausFilter = 0;
                    MainActivity.prmView.dcFilter = 0;
                } else if (id == R.id.trace_settings_filter_gauss_radio) {
                    MainActivity.prmView.gausFilter = 1;
                    MainActivity.prmView.dcFilter = 0;
                }
            });


            this.trigSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                autoTrig = isChecked;
            });

            this.persistenceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                persistenceModeAll = isChecked;
                RadargramActivity.gameView.traceModeHandler.setPersistanceMode(isChecked);

                if (isChecked)
                    Toast.makeText(context, "Persistence Mode Activated. Zoom and scroll is locked.", Toast.LENGTH_SHORT).show();
            });

            this.adcPowerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Turning ADC power off also resets the pattern to the first radio and its code.
                if (isChecked) adcPower = 1;
                else {
                    adcPower = 0;
                    this.adcRadioGroup.check(R.id.adc_pattern_radio0);
                    adcPattern = 0x025D;
                }
            });

            this.referenceLinesSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                RadargramActivity.gameView.traceModeHandler.setShowCalibrationLines(isChecked);
            });

            this.traceLockSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                RadargramActivity.gameView.traceModeHandler.traceIsLocked = isChecked;
            });

            this.uSDSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The state is taken from the switch, so it stays in step with it.
                uSDState = isChecked;
                uSDText.setText(String.format("Micro-SD %1$s", (uSDState) ? "enabled" : "disabled"));
            });

            // The static flag is set after dismissing so that code reacting to the dismissal reads
            // the popup's state from this one place.
            this.closeButton.setOnClickListener(view -> {
                this.close();
                clickedClose = MainActivity.traceSettingsPopUpClickedClose = true;
            });

            this.dacAdcListenerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    dacAdcListenerStateText.setText(R.string.dac_adc_is_listening);
                    MainActivity.prmView.dacAdcUserWantsToListen = true;
                } else {
                    dacAdcListenerStateText.setText(R.string.dac_adc_is_not_listening);
                    MainActivity.prmView.dacAdcUserWantsToListen = false;
                }
            });
            // The seek bar works in hundredths of a volt: the default 119–185 V range becomes
            // 11900–18500, and progress 16500 means 165.00 V.
            this.dacAdcSetterSeekbar.setMax((int) (dacAdcChannelMaxVoltage*100));
            this.dacAdcSetterSeekbar.setMin((int) (dacAdcChannelMinVoltage*100));
            this.dacAdcSetterSeekbar.setProgress((int)(dacAdcChannelUserVoltage*100));
            this.dacAdcSetterSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress is already an int, so the voltage is progress/100 as a float, for
                    // example 732 gives 7.32 V.
                    dacAdcChannelUserVoltage = (float) Math.round(progress)/100;
                    dacAdcSetterText.setText(String.format(Locale.ENGLISH, "%.2f V", dacAdcChannelUserVoltage));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            this.pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.pop.setFocusable(false);
            // The popup opens at the last dragged position, or at 0,0 the first time.
            this.pop.showAtLocation(popupLayout, Gravity.NO_GRAVITY, mCurrentX, mCurrentY);

            // lets the popup be dragged around the screen
            onTouchListener = new View.OnTouchListener() {
                private float dX;
                private float dY;

                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // ACTION_DOWN stores the offset between the popup's corner and the
                            // finger: with the popup at 100,200 and a touch at 150,260 the offset
                            // is -50,-60.
                            dX = mCurrentX - event.getRawX();
                            dY = mCurrentY - event.getRawY();

                            break;

                        case MotionEvent.ACTION_MOVE:
                            // ACTION_MOVE keeps that offset: moving the finger to 300,400 puts the
                            // popup at 250,340. Passing -1 to update keeps the current width and
                            // height.
                            mCurrentX = (int) (event.getRawX() + dX);
                            mCurrentY = (int) (event.getRawY() + dY);

                            pop.update(mCurrentX, mCurrentY, -1, -1);

                            break;
                    }

                    return true;
                }
            };

            popupLayout.setOnTouchListener(onTouchListener);

            // Changing the channel swaps in that channel's voltage window and default, then reads
            // the device. The read replaces the default when it succeeds, and the seek bar shows
            // whatever value results.
            this.dacAdcRadioGroup.setOnCheckedChangeListener((radioGroup, checkedRadioGroupId) -> {
                if (checkedRadioGroupId == R.id.dac_adc_channel_settings_radio_group_bias1) {
                    dacAdcChannelUser = 1;
                    //change minVoltage and maxVoltage
                    dacAdcChannelMinVoltage = 0.17f;
                    dacAdcChannelMaxVoltage = 13.88f;
                    dacAdcChannelUserVoltage = 7.32f;
                } else if (checkedRadioGroupId == R.id.dac_adc_channel_settings_radio_group_bias2) {
                    dacAdcChannelUser = 2;
                    dacAdcChannelMinVoltage = 0.17f;
                    dacAdcChannelMaxVoltage = 13.88f;
                    dacAdcChannelUserVoltage = 7.32f;
                } else if (checkedRadioGroupId == R.id.dac_adc_channel_settings_radio_group_hv) {
                    dacAdcChannelUser = 4;
                    dacAdcChannelMinVoltage = 119.0f;
                    dacAdcChannelMaxVoltage = 185.0f;
                    dacAdcChannelUserVoltage = 165.0f;
                }

                // The checked radio id is stored in prmView so the choice survives outside this
                // popup.
                MainActivity.prmView.dacAdcChannelCheckedId = checkedRadioGroupId;
                dacAdcSetterSeekbar.setMin((int)(dacAdcChannelMinVoltage*100));
                dacAdcSetterSeekbar.setMax((int)(dacAdcChannelMaxVoltage*100));
                dacAdcSetterSeekbar.setMin((int)(dacAdcChannelMinVoltage*100));
                // The new min/max must be set before this read because the hex-to-voltage
                // conversion uses them.
                readDacVoltage(); // inside it sets the text view by itself
                dacAdcSetterSeekbar.setProgress((int)(dacAdcChannelUserVoltage*100));
            });

            dacAdcSetterText.setText(String.format(Locale.ENGLISH, "%.2f V", dacAdcChannelUserVoltage));

            // Bias channels step by 0.01 V and the high-voltage channel by 1 V. The bound is
            // checked before stepping, so a press can end up to one step outside the window, and
            // the seek bar is not moved.
            this.dacAdcSetterMinusButton.setOnClickListener(view -> {
                if(dacAdcChannelUserVoltage > dacAdcChannelMinVoltage){
                    if(dacAdcChannelUser == 1 || dacAdcChannelUser == 2){
                        // the step size is 0.01
                        dacAdcChannelUserVoltage -= 0.01;
                    } else{
                        // the step size is 1
                        dacAdcChannelUserVoltage -= 1;
                    }
                    dacAdcSetterText.setText(String.format(Locale.ENGLISH, "%.2f V", dacAdcChannelUserVoltage));
                }

            });

            this.dacAdcSetterPlusButton.setOnClickListener(view -> {
                if(dacAdcChannelUserVoltage < dacAdcChannelMaxVoltage){
                    if(dacAdcChannelUser == 1 || dacAdcChannelUser == 2){
                        // the step size is 0.01
                        dacAdcChannelUserVoltage += 0.01;
                    } else{
                        // the step size is 1
                        dacAdcChannelUserVoltage += 1;
                    }
                    dacAdcSetterText.setText(String.format(Locale.ENGLISH, "%.2f V", dacAdcChannelUserVoltage));
                }
            });

            this.dcOffsetSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked){
                    MainActivity.prmView.dcFilter = 1;
                }
                else{
                    MainActivity.prmView.dcFilter = 0;
                }
            });
        }
    }

    /**
     * Returns a sample count valid for the current data width. The count is clamped to 80..1984,
     * then to mMeaSamples, and it is moved one step in direction i when the resulting byte count
     * would be an exact multiple of 496.
     */
    private int checkSamples(int samples, int i) {
        if( samples < 80 ){
            samples = 80;
        }

        if( samples > 1984 ){
            samples = 1984;
        }

        if( samples > mMeaSamples ){
            samples = mMeaSamples;
        }

        // The multiplier is mMeaMode / 8: 2 for 16-bit data and 4 for 32-bit data.
        int mode = 2;
        if( mMeaMode == 32 ) {
            mode = 4;
        }

        // step away from sample counts whose packet size is a multiple of 496 bytes
        if ( ((mode*samples+24) % 496) == 0 ) {
            // In 16-bit mode 236 samples gives 2*236+24 = 496, so a step up gives 237 and a step
            // down 235. In 32-bit mode the forbidden count is 118. If the step would leave the
            // valid range, the count moves the other way instead.
            int nextSamples = samples + i;
            if (nextSamples > Math.min(mMeaSamples, 1984) || nextSamples < 80)
                samples = samples - i;
            else
                samples = nextSamples;
        }

        return samples;

    }


    /**
     * Clamps the FPGA sample count to 80..getMaxMeaSamples(); it does not apply the 496-byte rule
     * that checkSamples uses.
     */
    private int checkMeaSamples(int samples) {
        if (samples < 80) samples = 80;

        if (samples > getMaxMeaSamples()) samples = getMaxMeaSamples();
        return samples;
    }

    /**
     * The upper limit depends only on prmAnt.aID: 600 and 1760 allow 2016, 730 allows 2000, and
     * all others 1984.
     */
    public int getMaxMeaSamples() {
        int aID = MainActivity.prmAnt.aID;
        if (aID == 600 || aID == 1760)
            return 2016;
        else if (aID == 730)
            return 2000;
        return 1984;
    }

    /**
     * Searches downward from runs, then upward, for a value that divides mMeaSamples, and falls
     * back to mMeaSamples. With mMeaSamples 512, a runs of 100 becomes 64. When mMeaSamples is not
     * a multiple of 4 neither loop can succeed: the first runs down to 3, the second stops at
     * once, and the result is mMeaSamples.
     */
    private int checkRuns( int runs) {
        boolean runsFound = false;

        //first we will check for lower values of runs.
        while (true) {
            // Values below 4 or above mMeaSamples end the search at once, leaving the fallback to
            // decide.
            if ((runs < 4) || (runs > mMeaSamples)) break;
            if ((mMeaSamples % runs) == 0 && ((mMeaSamples % 4 == 0))) {
                //when we find a correct value of runs we break and keep this value.
                runsFound = true;
                break;
            } else runs--;
        }

        //if there was no lower correct values of runs we will check for higher values.
        if (!runsFound) {
            // This loop runs only when the downward search failed, so it starts from wherever that
            // search stopped.
            while (true) {
                if((runs < 4) || runs>mMeaSamples) break;
                if ((mMeaSamples % runs == 0) && ((mMeaSamples % 4 == 0))) {
                    runsFound = true;
                    break;
                }
                else runs++;
            }
        }
        //if there was still no correct values of runs, then we set runs = samples.
        if(!runsFound){
            runs = mMeaSamples;
        }
        Log.d("runsDebug", "checkRuns: " + runs);
        return runs;

    }

    /**
     * Shows the phase in nanoseconds at 0.125 ns per step, for example 5 gives 0.625 and the
     * maximum 120 gives 15.000; zero is printed without decimals.
     */
    private void updatePhaseTv(int phase) {
        Log.d("adcPhase", "phase read = " + phase);
        if (phase == 0) {
            this.phaseTv.setText(String.format(Locale.ENGLISH, "Phase (ns): 0"));
        } else {
            this.phaseTv.setText(String.format(Locale.ENGLISH, "Phase (ns): %.3f", (double)phase*0.125));
        }
    }

    /**
     * Dismisses only a visible popup, so repeated calls do nothing.
     */
    public void close(){
        if(this.pop.isShowing()){
            this.pop.dismiss();
        }

    }

    /**
     * Sends every locally changed parameter to the antenna and returns whether any tracked
     * parameter was sent. Samples and runs are normalised first, the tCon activity is paused
     * during sending, and each prmAnt field is updated only after its send returns. A throwing
     * send therefore leaves that field and all later ones unchanged. On success the popup reloads
     * from the stored values and persists prmView.
     */
    public boolean saveSettings(){
        boolean wasSettingsSaved = false;
        // Stepping with -1 means a forbidden sample count is saved as the next lower valid one.
        mSamples = (short) checkSamples(mSamples, -1);
        mRuns = (short) checkRuns(mRuns);

        // tCon is paused while commands are sent and reactivated below only outside measure mode.
        MainActivity.tCon.setActive(false);

        try {
            // Phase is sent only when it moved since the last read or save.
            if (phase != prevPhase) {
                int sendOffset = 0;
                if (phase > 0) {
                    // Inverse of readAdcPhase: phase 5 with stepSize 8 sends 39, which reads back
                    // as (39+1)/8 = 5; phase 0 sends 0 instead of -1.
                    sendOffset = phase * stepSize - 1;
                }
                Log.d("adcPhase", "sendOffset = " + sendOffset);
                MainActivity.Client.sendSafeCommand(200, 30, 0, sendOffset);

                prevPhase = phase;
                wasSettingsSaved = true;
            }

            // The Micro-SD state is sent when it changed, with a payload whose last byte is 0 for
            // off and 1 for on. This path does not set wasSettingsSaved, so on its own it gives no
            // toast and no refresh.
            if (uSDState != uSDPreviousState) {
                byte[] answerReadUsd;
                if(!uSDState) {
                    byte[] commandPayload = {0, 0, 0, 0};
                    answerReadUsd = MainActivity.newUDPClient.sendCommand(
                            (byte) -86, (byte) -46, commandPayload);
                    Log.d("uSD", "answerSetUsdOff = " + Arrays.toString(answerReadUsd));
                } else {
                    byte[] commandPayload = {0, 0, 0, 1};
                    answerReadUsd = MainActivity.newUDPClient.sendCommand(
                            (byte) -86, (byte) -46, commandPayload);
                    Log.d("uSD", "answerSetUsdOn = " + Arrays.toString(answerReadUsd));
                }
                uSDPreviousState = uSDState;
            }

            // The power and pattern values compare with their prev copies rather than with prmAnt,
            // because prmAnt does not hold them here.
            if (adcPower != prevAdcPower) {
                MainActivity.Client.sendSafeCommand(200, 81, 0, 1,1,adcPower,1);

                prevAdcPower = adcPower;
                wasSettingsSaved = true;
            }
            if (adcPattern != prevAdcPattern) {
                MainActivity.Client.sendSafeCommand(200, 0x41, 0, adcPattern);

                prevAdcPattern = adcPattern;
                wasSettingsSaved = true;
            }
            // Each block below follows the same pattern: compare with prmAnt, send, mirror into
            // prmAnt, and mark the save, in this fixed order.
            if (MainActivity.prmAnt.delay_adjustment != mDelayAdjustment) {
                MainActivity.Client.sendSafeCommand(200, 144, 1, mDelayAdjustment);
                MainActivity.prmAnt.delay_adjustment = mDelayAdjustment;

                wasSettingsSaved = true;
            }
            if (MainActivity.prmAnt.mea_mode != mMeaMode) {
                MainActivity.Client.sendSafeCommand(200, 100, 0, 0, mMeaMode);
                MainActivity.prmAnt.mea_mode = mMeaMode;

                wasSettingsSaved = true;
            }
            if (MainActivity.prmAnt.runs != mRuns) {
                MainActivity.Client.sendSafeCommand(200, 104, 0, mRuns);
                MainActivity.prmAnt.runs = mRuns;
                wasSettingsSaved = true;
            }
            if (MainActivity.prmAnt.stacks != mStacks) {
                MainActivity.Client.sendSafeCommand(200, 2, 0, mStacks);
                MainActivity.prmAnt.stacks = mStacks;
                wasSettingsSaved = true;
            }
            if (MainActivity.prmAnt.eth_smp != mSamples) {
                MainActivity.Client.sendSafeCommand(200, 1, 0, 0, mSamples);
                MainActivity.prmAnt.eth_smp = mSamples;
                wasSettingsSaved = true;
            }

            if (MainActivity.prmAnt.mea_smp != mMeaSamples) {

                MainActivity.Client.sendSafeCommand(200, 1, 0, mMeaSamples, 0);
                MainActivity.prmAnt.mea_smp = mMeaSamples;
                wasSettingsSaved = true;
            }

            // Both channels' zero levels are sent together when either changed; they are also
            // copied into prmView.userZeroLevel.
            if (MainActivity.prmAnt.channel[0].zero_lev != mZeroLevel[0] || MainActivity.prmAnt.channel[1].zero_lev != mZeroLevel[1]) {
                MainActivity.Client.sendSafeCommand(200, 91, 1, mZeroLevel[0], mZeroLevel[1]);
                MainActivity.prmAnt.channel[0].zero_lev = mZeroLevel[0];
                MainActivity.prmAnt.channel[1].zero_lev = mZeroLevel[1];
                MainActivity.prmView.userZeroLevel[0] = mZeroLevel[0];
                MainActivity.prmView.userZeroLevel[1] = mZeroLevel[1];
                wasSettingsSaved = true;
            }
            // Both signal positions are sent in one command when either changed.
            if (MainActivity.prmAnt.channel[0].sig_pos != mSignalPosition[0] || MainActivity.prmAnt.channel[1].sig_pos != mSignalPosition[1]) {
                MainActivity.Client.sendSafeCommand(200, 3, 0, mSignalPosition[0], mSignalPosition[1]);
                MainActivity.prmAnt.channel[0].sig_pos = mSignalPosition[0];
                MainActivity.prmAnt.channel[1].sig_pos = mSignalPosition[1];
                wasSettingsSaved = true;
            }

            if (mDelaySlope != MainActivity.prmView.delaySlope) {
                // The slope is sent as a 4-byte big-endian integer through the byte-level client.
                byte[] commandPayload = ByteBuffer.allocate(4).putInt(mDelaySlope).array();
                byte[] answerCmd = MainActivity.newUDPClient.sendCommand(
                        (byte) 80, (byte) 9,
                        commandPayload);
                // prmView.delaySlope is updated only when the reply is at least 12 bytes and its
                // big-endian int at offset 8 equals the sent value. Otherwise the next save
                // retries; this step does not set wasSettingsSaved.
                if (answerCmd != null && answerCmd.length >= 12 && ByteBuffer.wrap(answerCmd).getInt(8) == mDelaySlope)
                    MainActivity.prmView.delaySlope = mDelaySlope;
            }

            // The closing command with code 124 is sent only when at least one of the tracked
            // parameters above was sent.
            if (wasSettingsSaved) {
                MainActivity.Client.sendSafeCommand(200, 124, 0, 0);
            }

            // The DAC voltage is sent when either the voltage or the channel differs from prmView.
            // Since readDacVoltage syncs both, an untouched popup sends nothing here.
            if((dacAdcChannelUserVoltage != MainActivity.prmView.dacAdcVoltageCurrent) || (dacAdcChannelUser != MainActivity.prmView.dacAdcCurrentChannel)){
                dacAdcConvertVoltageToHex(dacAdcChannelUserVoltage, dacAdcChannelUser);
                byte[] commandPayload = MainActivity.prmView.convertPayloadForAdcDacCommands(
                        (byte) 64,
                        (byte) dacAdcChannelUser,
                        (byte) dacAdcVoltageByte2,
                        (byte) dacAdcVoltageByte3);
                Log.d("dac_adc", "sending on Save: " + Arrays.toString(commandPayload));
                byte[] answer = MainActivity.newUDPClient.sendCommand(
                        (byte) -86,
                        (byte) 64,
                        commandPayload);
                Log.d("dac_adc", "sending on Save: " + Arrays.toString(answer));
                // prmView is updated whatever the reply holds, so a failed write is not retried by
                // the next save.
                MainActivity.prmView.dacAdcVoltageCurrent = dacAdcChannelUserVoltage;
                MainActivity.prmView.dacAdcCurrentChannel = dacAdcChannelUser;
            }

        } catch (UDP_Client.EthException e) {
            // e.cmd identifies which send failed and selects the message. Failures of commands not
            // listed here, such as the ADC power, pattern and delay sends, show no toast.
            switch (e.cmd) {
                case 3:
                    Toast.makeText(context, "Sending Signal Position to the Antenna error. Previous value is restored.", Toast.LENGTH_LONG).show();
                    break;
                case 91:
                    Toast.makeText(context, "Sending Zero Level to the Antenna error. Previous value is restored.", Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    Toast.makeText(context, "Sending samples to the Antenna error. Previous value is restored.", Toast.LENGTH_LONG).show();
                    break;
                case 104:
                    Toast.makeText(context, "Sending runs to the Antenna error. Previous value is restored.", Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(context, "Sending stacks to the Antenna error. Previous value is restored.", Toast.LENGTH_LONG).show();
                    break;
                case 100:
                    Toast.makeText(context, "Sending Data Parameter to the Antenna error. Previous value is restored.", Toast.LENGTH_LONG).show();
                    break;
                case 30:
                    Toast.makeText(context, "Sending phase to the Antenna error. Previous value is restored.", Toast.LENGTH_LONG).show();
                    break;

            }
            // tCon is reactivated outside measure mode after an error as well.
            if(!MainActivity.measureMode.get()) MainActivity.tCon.setActive(true);
        }

        if(!MainActivity.measureMode.get()) MainActivity.tCon.setActive(true);

        // After a successful save the local fields are reloaded from prmAnt, and in measure mode
        // prmView also reloads from the antenna. The phase is re-read, trigger intervals and
        // calibration lines are rebuilt, prmView is persisted to default SharedPreferences, and
        // the popup is redrawn.
        if (wasSettingsSaved) {
            loadStoredParameters();

            if (MainActivity.measureMode.get()) MainActivity.prmView.loadFromAntenna();

            readAdcPhase();
            MainActivity.prmView.setTrigIntervals(true);

            RadargramActivity.gameView.traceModeHandler.initCalibrationLines();

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            MainActivity.prmView.saveToSharedPref(sharedPreferences);

            init();
            Log.d("smp_debug: ","mSamples : " + mSamples
                                       + "\nprmAnt.eth_smp: " +   MainActivity.prmAnt.eth_smp
                                       + "\nprmView.eth_smp: " +  MainActivity.prmView.eth_smp
                                       + "\n");
        }
        return wasSettingsSaved;
    } // end saveSettings()

    /**
     * Converts a voltage to a 16-bit DAC code using the current min/max window, which is piecewise
     * linear around a break point. For channels 1 and 2 the range from the minimum to 13.71 V maps
     * to 0..2000, and from 13.71 V to the maximum it maps to 2000..4500. For other channels the
     * code falls as the voltage rises: the maximum down to 125 V maps to 0..3000, and 125 V down
     * to the minimum maps to 3000..6500.
     */
    public void dacAdcConvertVoltageToHex(float voltage, int channel) {
        // Rounding to hundredths removes float drift from the 0.01 V steps, for example 7.3249
        // becomes 7.32.
        float voltageRoundedToHundredth = ((float)Math.round(voltage*100))/100;
        int dacAdcVoltageHex;
        if(channel == 1 || channel == 2){
            if(voltageRoundedToHundredth <= 13.71){
                // With the bias window 0.17–13.88 V, 7.32 V gives 2000*(7.32-0.17)/(13.71-0.17) =
                // 1056.
                dacAdcVoltageHex = (int) (2000*(voltageRoundedToHundredth - dacAdcChannelMinVoltage)/(13.71 - dacAdcChannelMinVoltage));

            } else{
                dacAdcVoltageHex = (int) (2000 + 2500*(voltageRoundedToHundredth - 13.71)/(dacAdcChannelMaxVoltage - 13.71));
            }

        } else {
            if(voltageRoundedToHundredth >= 125.0f){
                // The voltage is truncated to whole volts here: with the 119–185 V window, 165 V
                // gives 3000*(185-165)/60 = 1000.
                dacAdcVoltageHex = (int) (3000*(dacAdcChannelMaxVoltage - (int)voltageRoundedToHundredth)/(dacAdcChannelMaxVoltage - 125));

            } else{
                dacAdcVoltageHex = (int) (3000 + 3500*(125 - (int)voltageRoundedToHundredth)/(125 - dacAdcChannelMinVoltage));
            }
        }
        // Splits the code into high and low bytes: 1056 gives 4 and 32, and 1000 gives 3 and 232.
        // 232 later becomes the byte -24, which holds the same bits.
        dacAdcVoltageByte2 = (int)(dacAdcVoltageHex / Math.pow(16, 2));
        dacAdcVoltageByte3 = (int)(dacAdcVoltageHex - dacAdcVoltageByte2*Math.pow(16, 2));
    }

    /**
     * Inverse of dacAdcConvertVoltageToHex, using the same break points and the current min/max
     * window; a channel byte other than 1, 2 or 4 gives 0.0.
     */
    public double dacAdcConvertHexToVoltage(byte channel, byte byte2, byte byte3) {
        // Masking with 0xFF undoes Java's signed bytes: 3 and -24 give 3*256 + 232 = 1000, which
        // on channel 4 with the 119–185 V window gives 185 - 1000*60/3000 = 165 V.
        double dacAdcVoltageHex = (byte2 & 0xFF)*(Math.pow(16, 2)) + (byte3 & 0xFF);
        double dacAdcVoltageUnpacked;

        if(channel == 1 || channel == 2){
            if(dacAdcVoltageHex <= 2000){
                dacAdcVoltageUnpacked = dacAdcChannelMinVoltage + (dacAdcVoltageHex*(13.71 - dacAdcChannelMinVoltage)/2000);

            } else{
                dacAdcVoltageUnpacked = 13.71 + ((dacAdcVoltageHex-2000)*(dacAdcChannelMaxVoltage - 13.71)/2500) ;
            }
        } else if(channel == 4){
            if(dacAdcVoltageHex <= 3000){
                dacAdcVoltageUnpacked = dacAdcChannelMaxVoltage - (dacAdcVoltageHex*(dacAdcChannelMaxVoltage - 125)/3000);

            } else{

                dacAdcVoltageUnpacked = 125 - ((dacAdcVoltageHex-3000)*(125 - dacAdcChannelMinVoltage)/3500);
            }
        } else{
            dacAdcVoltageUnpacked = 0.0;
        }

        Log.d("dac_adc", "dacAdcConvertHexToVoltage returns = " + dacAdcVoltageUnpacked);
        return dacAdcVoltageUnpacked;
    }

} // end class
