/*
 * Lets the user edit antenna acquisition and display settings, apply factory presets for several
 * antenna types, and rewrite the wheel calibration table. Changes go to the unit as
 * MainActivity.Client commands and are mirrored in the shared MainActivity.prmAnt and
 * MainActivity.prmView objects. onStart checks the serial, then showFields fills the form from
 * those shared objects. saveSettings validates the form and sends only the values that changed;
 * onBackPressed or onStop runs it once per start, guarded by settings_are_saved. A preset button
 * overwrites the shared objects, sends them all through sendParameters, refreshes the form, then
 * calls addWheels, which writes the wheel slots and ends in askDefaultWheel.
 */
package se.fenronia.vp.ViewPoint;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class SettingsExtra extends AppCompatActivity implements Constants{
    /**
     * Form widgets, all bound in onCreate; showFields writes into them and saveSettings reads back
     * from them, so both need onCreate to have run.
     */
    private EditText nRuns;
    private EditText nStacks;
    private EditText nSamples;
    private EditText nSigPos_0;
    private EditText nSigPos_1;
    private EditText nGaussWindow;
    private EditText nGaussWidth;
    private EditText minDIntET;
    private TextView rSerial;
    private EditText nPassword;
    private CheckBox checkAutoStacks;
    private CheckBox checkDeveloper;
    private CheckBox checkHFChannel;
    private CheckBox checkLFChannel;
    private CheckBox checkDcFilter;
    private CheckBox checkGaussFilter;
    private LinearLayout rqtPltLayout;
    private ImageView rqtPltHeaderExpandArrow;
    private LinearLayout rqtPltHeaderLayout;


    DecimalFormat myFormatter;
    /**
     * Working copies of the settings. showFields loads them from prmAnt and prmView; saveSettings
     * overwrites them from the form and compares them with the shared objects to decide what to
     * send.
     */
    short mRuns;
    short mStacks;
    short mSamples;
    short sigPos_0;
    short sigPos_1;
    /**
     * Password typed in the form, set to 0 when the field does not parse as an integer. It is
     * checked only when a channel checkbox differs from the stored permission.
     */
    private int m_pass;
    byte mAutoStacks;
    byte mdcFilter;
    byte mGaussFilter;
    boolean mDeveloper;
    int mGausWindow;
    int mGausWidth;
    /**
     * Starts at 0.01, but showFields replaces it with prmView.minDistInt before the form is shown.
     */
    float minDInt = 0.01F;
    /**
     * 0 matches the LFD_2 radio button and 1 matches LFD_4. saveSettings sends it when it differs
     * from prmAnt.mode_4x.
     */
    byte mDivider;

    /**
     * Channel permission bit mask: 1 when the HF channel (index 0) is allowed, plus 2 for LF
     * (index 1), so both allowed gives 3. buttonOnClick sets it before a preset uses it,
     * sendParameters sends it, and saveSettings rebuilds it from the checkboxes.
     */
    private short perm = 0;

    boolean m_hf_chn;
    boolean m_lf_chn;


    private Uri notification;
    /**
     * Created in onStart and played by sendParameters after a preset has been sent and reloaded.
     */
    private Ringtone ringT;
    /**
     * Cleared in onStart and set only by a saveSettings call that reaches its end. It keeps
     * onBackPressed followed by onStop from saving twice.
     */
    boolean settings_are_saved = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // The window draws under a translucent status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_settings_extra);

        nRuns=findViewById(R.id.editRuns);
        nStacks=findViewById(R.id.editStacks);
        nSamples=findViewById(R.id.editSamples);
        nSigPos_0=findViewById(R.id.editSigPosHF);
        nSigPos_1=findViewById(R.id.editSigPosLF);
        nGaussWindow=findViewById(R.id.gausWindowEditText);
        nGaussWidth=findViewById(R.id.gausWidthEditText);
        minDIntET = findViewById(R.id.minDistanceInterval);

        rSerial=findViewById(R.id.radarSerial);
        nPassword=findViewById(R.id.sePassword);

        checkAutoStacks=findViewById(R.id.checkAutostacks);
        checkDeveloper=findViewById(R.id.checkDeveloper);
        checkHFChannel=findViewById(R.id.hfChannel);
        checkLFChannel=findViewById(R.id.lfChannel);
        checkDcFilter=findViewById(R.id.checkDCfilter);
        checkGaussFilter=findViewById(R.id.checkGausFilter);

        rqtPltLayout = findViewById(R.id.rqt_plt_layout);
        // The section starts collapsed. The header click handler below toggles it between GONE and
        // VISIBLE and swaps the arrow image to match.
        rqtPltLayout.setVisibility(View.GONE);

        rqtPltHeaderExpandArrow = findViewById(R.id.rqt_plt_header_expand_arrow);

        rqtPltHeaderLayout = findViewById(R.id.rqt_plt_header_layout);
        rqtPltHeaderLayout.setOnClickListener(v -> {
            if (rqtPltLayout.getVisibility() == View.GONE) {
                rqtPltLayout.setVisibility(View.VISIBLE);
                rqtPltHeaderExpandArrow.setImageResource(R.drawable.expand_arrow);

            } else {
                rqtPltLayout.setVisibility(View.GONE);
                rqtPltHeaderExpandArrow.setImageResource(R.drawable.expand_button);
            }

        });

    }



    /**
     * Copies the current values from prmAnt and prmView into the working fields, then into the
     * widgets. onStart calls it after the serial check, and each preset calls it after
     * sendParameters, so the form shows what the shared objects hold at that moment and not what
     * the user had typed.
     */
    private void showFields()
    {
        mRuns=MainActivity.prmAnt.runs;
        mStacks=MainActivity.prmAnt.stacks;
        mSamples=MainActivity.prmAnt.mea_smp;
        sigPos_0=MainActivity.prmAnt.channel[0].sig_pos;
        sigPos_1=MainActivity.prmAnt.channel[1].sig_pos;
        mAutoStacks = MainActivity.prmAnt.auto_stacks;
        mdcFilter = MainActivity.prmView.dcFilter;
        mGaussFilter = MainActivity.prmView.gausFilter;
        mDeveloper = MainActivity.prmView.developerMode;
        mGausWindow=MainActivity.prmView.gausWindow;
        mGausWidth=MainActivity.prmView.gausWidth;
        mDivider = MainActivity.prmAnt.mode_4x;
        m_hf_chn = MainActivity.prmAnt.chnAllowed[0];
        m_lf_chn = MainActivity.prmAnt.chnAllowed[1];
        minDInt = MainActivity.prmView.minDistInt;
        RadioGroup rG1=findViewById(R.id.LFG);

        // Any nonzero mode_4x shows as LFD_4, not only 1.
        if(mDivider==0)
            rG1.check(R.id.LFD_2);
        else
            rG1.check(R.id.LFD_4);
        myFormatter = new DecimalFormat("##0");
        // Short values are widened for Integer.toString; a negative stored value shows with its
        // sign.
        nRuns.setText(Integer.toString(mRuns));
        nStacks.setText(Integer.toString(mStacks));
        nSamples.setText(Integer.toString(mSamples));
        nSigPos_0.setText(Integer.toString(sigPos_0));
        nSigPos_1.setText(Integer.toString(sigPos_1));
        nGaussWindow.setText(Integer.toString(mGausWindow));
        nGaussWidth.setText(Integer.toString(mGausWidth));
        minDIntET.setText(Float.toString(minDInt));
        // The serial shown is prmAnt.serial, which onStart may already have replaced with the
        // number parsed from the header.
        rSerial.setText("CO Serial Number: "+ MainActivity.prmAnt.serial);

        // Byte flags count as checked only when they equal 1; any other value shows as unchecked.
        if(mAutoStacks==1)
            checkAutoStacks.setChecked(true);
        else
            checkAutoStacks.setChecked(false);

        if(m_hf_chn)
            checkHFChannel.setChecked(true);
        else
            checkHFChannel.setChecked(false);

        if(m_lf_chn)
            checkLFChannel.setChecked(true);
        else
            checkLFChannel.setChecked(false);

        if(mDeveloper)
            checkDeveloper.setChecked(true);
        else
            checkDeveloper.setChecked(false);

        if(mdcFilter==1)
            checkDcFilter.setChecked(true);
        else
            checkDcFilter.setChecked(false);
        if(mGaussFilter==1)
            checkGaussFilter.setChecked(true);
        else
            checkGaussFilter.setChecked(false);



    }
    /**
     * Changes only mDivider; nothing is sent until saveSettings compares it with prmAnt.mode_4x.
     * LFD_2 gives 0 and LFD_4 gives 1, and a click that leaves the button unchecked keeps the
     * previous value.
     */
    public void onRadioButtonClicked(View view){

        boolean checked = ((RadioButton) view).isChecked();

        int id = view.getId();
        if (id == R.id.LFD_2) {
            if (checked)
                mDivider = 0;
        } else if (id == R.id.LFD_4) {
            if (checked)
                mDivider = 1;
        }
    }

    /**
     * Sends the whole preset held in prmAnt to the unit as a fixed sequence of commands, then
     * reloads the parameters from it. The first command that throws stops the sequence: a toast
     * names the command, with a separate text for err_code 600, and the method returns without
     * reloading, so later commands are never sent.
     */
    private void sendParameters()
    {
        try{
            MainActivity.Client.sendSafeCommand(200, 43, 0, 2, MainActivity.prmAnt.prod_line);
            // perm was computed by buttonOnClick from the permissions stored before the preset, so
            // a preset keeps the current channel access.
            MainActivity.Client.sendSafeCommand(200, 110, 0, perm);
            MainActivity.Client.sendSafeCommand(200, 2, 0, MainActivity.prmAnt.stacks );
            MainActivity.Client.sendSafeCommand(200, 40, 0, MainActivity.prmAnt.auto_stacks);
            MainActivity.Client.sendSafeCommand(200, 43, 0, 3, MainActivity.prmAnt.aID, 0, MainActivity.prmAnt.channel[0].ant_freq, MainActivity.prmAnt.channel[1].ant_freq);
            MainActivity.Client.sendSafeCommand(200, 104, 0, MainActivity.prmAnt.runs);
            MainActivity.Client.sendSafeCommand(200, 1, 0, MainActivity.prmAnt.mea_smp, MainActivity.prmAnt.eth_smp );
            MainActivity.Client.sendSafeCommand(200, 50, 0, MainActivity.prmAnt.mode_4x);
            MainActivity.Client.sendSafeCommand(200, 90, 0, MainActivity.prmAnt.channel[0].ant_sep, MainActivity.prmAnt.channel[1].ant_sep);
            MainActivity.Client.sendSafeCommand(200, 100, 0, 0, MainActivity.prmAnt.mea_mode);
            // Only the PLT preset sets aID to 600, so it is the one preset that skips the two GPS
            // commands.
            if(MainActivity.prmAnt.aID != 600) {
                MainActivity.Client.sendSafeCommand(200, 96, 0, 1, 10, MainActivity.prmAnt.int_gps);
                MainActivity.Client.sendSafeCommand(200, 96, 0, 10, MainActivity.prmAnt.gps_mode);
            }
            // These two closing commands run only after every earlier command in the sequence has
            // succeeded.
            MainActivity.Client.sendSafeCommand(200, 124, 0, 0);
            MainActivity.Client.sendSafeCommand(200, 124, 0, 1);
        }
        catch(UDP_Client.EthException ex)
        {
            if(ex.err_code == 600)
                Toast.makeText(getApplicationContext(), "Command "+ex.cmd+":"+ex.par0+" - no answer! ", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(getApplicationContext(), "Command "+ex.cmd+":"+ex.par0+" has generated error "+ex.err_code, Toast.LENGTH_LONG).show();
            // Both the failure path and the success path set the user zero levels of both channels
            // to -1.
            MainActivity.prmView.userZeroLevel[0] = -1;
            MainActivity.prmView.userZeroLevel[1]= -1;
            return;
        }
        // Reached only when every command succeeded. readParameters refreshes prmAnt from the
        // unit. Any exception here, including one from the sound, is only printed, so the
        // zero-level reset below still runs.
        try{
            MainActivity.prmAnt.readParameters();
            ringT.play();
            Toast.makeText(this,"Settings has been restored to factory defaults.",Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        MainActivity.prmView.userZeroLevel[0] = -1;
        MainActivity.prmView.userZeroLevel[1]= -1;
    }

    /**
     * Handles the preset and wheel buttons by view id. Each preset button opens a YES/NO dialog,
     * and only YES changes anything: it overwrites prmAnt and prmView with fixed values, sends
     * them through sendParameters, refreshes the form with showFields, and writes that preset's
     * wheel list through addWheels. The load-default-wheels button writes the four-wheel list at
     * once, without a dialog.
     */
    public void buttonOnClick(View v){
        AlertDialog.Builder myAlert = new AlertDialog.Builder(this);
        // Rebuilt on every click from prmAnt.chnAllowed; for example, HF allowed and LF not gives
        // 1.
        perm = 0;
        if(MainActivity.prmAnt.chnAllowed[0]) perm = 1;
        if(MainActivity.prmAnt.chnAllowed[1]) perm+=2;

        int id = v.getId();
        if (id == R.id.button_PINPOINTR) {
                myAlert.setTitle("Factory settings will be set for antenna PinPointR!");
                myAlert.setMessage("Are you sure?");

                myAlert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.prmAnt.prod_line=10;
                        MainActivity.prmAnt.int_chn=perm;
                        MainActivity.prmAnt.stacks=511;
                        MainActivity.prmAnt.auto_stacks=1;
                        MainActivity.prmAnt.int_gps=9600;
                        MainActivity.prmAnt.gps_mode=1;

                        // askDefaultWheel preselects index 1 for this aID, which in this preset's
                        // list is the Direct Drive Cart.
                        MainActivity.prmAnt.aID = 505052;
                        MainActivity.prmAnt.channel[0].ant_freq = 800;
                        MainActivity.prmAnt.channel[1].ant_freq = 400;

                        MainActivity.prmAnt.runs = 64;
                        // 1984 samples divide evenly by the 64 runs (31 each), the rule
                        // saveSettings enforces on manual edits.
                        MainActivity.prmAnt.mea_smp = 1984;
                        MainActivity.prmAnt.eth_smp = 512;
                        MainActivity.prmAnt.mode_4x = 0;
                        MainActivity.prmAnt.channel[0].ant_sep = 90;
                        MainActivity.prmAnt.channel[1].ant_sep = 280;
                        MainActivity.prmAnt.mea_mode = 16;
                        MainActivity.prmView.dcFilter = 0;
                        MainActivity.prmView.gausFilter = 1;
                        MainActivity.prmView.gausWindow = 41;
                        MainActivity.prmView.gausWidth = 8;
                        // The first four presets turn automatic measurement direction on; RQT,
                        // PLT, PLT-GPS and HF-PLT turn it off.
                        MainActivity.prmView.autoMeasurementDirection = true;

                        // sendParameters reads prmAnt, so every assignment above must come first;
                        // showFields then displays them. addWheels runs whether or not
                        // sendParameters succeeded, because sendParameters reports failure only by
                        // toast.
                        sendParameters();
                        showFields();
                        String[] wheels = {"Belt Drive Cart", "Direct Drive Cart"};
                        // Calibrations are matched to wheel names by index, so both arrays must
                        // have the same order and length.
                        Float[] calibrations = {306.8F, 322.32F};
                        addWheels(wheels, calibrations);

                        dialog.dismiss();
                    }
                });
                myAlert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                myAlert.create().show();
        } else if (id == R.id.button_4080) {
                myAlert.setTitle("Factory settings will be set for antenna 4080!");
                myAlert.setMessage("Are you sure?");

                myAlert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.prmAnt.prod_line=10;
                        MainActivity.prmAnt.int_chn=perm;
                        MainActivity.prmAnt.stacks=511;
                        MainActivity.prmAnt.auto_stacks=1;
                        MainActivity.prmAnt.int_gps=9600;
                        MainActivity.prmAnt.gps_mode=1;

                        // Same values as PinPointR except aID; its wheel list has four entries, so
                        // the default wheel starts at index 0.
                        MainActivity.prmAnt.aID = 4080;
                        MainActivity.prmAnt.channel[0].ant_freq = 800;
                        MainActivity.prmAnt.channel[1].ant_freq = 400;

                        MainActivity.prmAnt.runs = 64;
                        MainActivity.prmAnt.mea_smp = 1984;
                        MainActivity.prmAnt.eth_smp = 512;
                        MainActivity.prmAnt.mode_4x = 0;
                        MainActivity.prmAnt.channel[0].ant_sep = 90;
                        MainActivity.prmAnt.channel[1].ant_sep = 280;
                        MainActivity.prmAnt.mea_mode = 16;
                        MainActivity.prmView.dcFilter = 0;
                        MainActivity.prmView.gausFilter = 1;
                        MainActivity.prmView.gausWindow = 41;
                        MainActivity.prmView.gausWidth = 8;
                        MainActivity.prmView.autoMeasurementDirection = true;

                        sendParameters();
                        showFields();
                        String[] wheels = {"Wheel 250mm", "Belt Drive Cart", "Direct Drive Cart", "Wheel 150mm"};
                        Float[] calibrations = {382.0F,306.8F,322.32F,637.9F};
                        addWheels(wheels, calibrations);

                        dialog.dismiss();
                    }
                });
                myAlert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                myAlert.create().show();
        } else if (id == R.id.button_1760) {
                myAlert.setTitle("Factory settings will be set for antenna 1760!");
                myAlert.setMessage("Are you sure?");

                myAlert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        MainActivity.prmAnt.prod_line=10;
                        MainActivity.prmAnt.int_chn=perm;
                        MainActivity.prmAnt.stacks=511;
                        MainActivity.prmAnt.auto_stacks=1;
                        MainActivity.prmAnt.int_gps=9600;
                        MainActivity.prmAnt.gps_mode=1;

                        // 1760 uses frequencies 600 and 170, 48 runs, 2016 samples (42 per run),
                        // divider mode 1, wider separations and measurement mode 32.
                        MainActivity.prmAnt.aID = 1760;
                        MainActivity.prmAnt.channel[0].ant_freq = 600;
                        MainActivity.prmAnt.channel[1].ant_freq = 170;

                        MainActivity.prmAnt.runs = 48;
                        MainActivity.prmAnt.mea_smp = 2016;
                        MainActivity.prmAnt.eth_smp = 512;
                        MainActivity.prmAnt.mode_4x = 1;
                        MainActivity.prmAnt.channel[0].ant_sep = 115;
                        MainActivity.prmAnt.channel[1].ant_sep = 380;
                        MainActivity.prmAnt.mea_mode = 32;
                        MainActivity.prmView.dcFilter = 0;
                        MainActivity.prmView.gausFilter = 1;
                        MainActivity.prmView.gausWindow = 41;
                        MainActivity.prmView.gausWidth = 8;
                        MainActivity.prmView.autoMeasurementDirection = true;


                        sendParameters();
                        showFields();
                        String[] wheels = {"Wheel 250mm", "Belt Drive Cart", "Direct Drive Cart", "Wheel 150mm"};
                        Float[] calibrations = {382.0F,306.8F,322.32F,637.9F};
                        addWheels(wheels, calibrations);
                        dialog.dismiss();
                    }
                });
                myAlert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                myAlert.create().show();
        } else if (id == R.id.button_0730) {
                myAlert.setTitle("Factory settings will be set for antenna 730!");
                myAlert.setMessage("Are you sure?");

                myAlert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.prmAnt.prod_line=10;
                        MainActivity.prmAnt.int_chn=perm;
                        MainActivity.prmAnt.stacks=511;
                        MainActivity.prmAnt.auto_stacks=1;
                        MainActivity.prmAnt.int_gps=9600;
                        MainActivity.prmAnt.gps_mode=1;

                        // 730 uses 20 runs over 2040 samples (102 per run) and sets eth_smp to
                        // 1984, unlike the other presets.
                        MainActivity.prmAnt.aID = 730;
                        MainActivity.prmAnt.channel[0].ant_freq = 300;
                        MainActivity.prmAnt.channel[1].ant_freq = 70;

                        MainActivity.prmAnt.runs = 20;
                        MainActivity.prmAnt.mea_smp = 2040;
                        MainActivity.prmAnt.eth_smp = 1984;
                        MainActivity.prmAnt.mode_4x = 1;
                        MainActivity.prmAnt.channel[0].ant_sep = 230;
                        MainActivity.prmAnt.channel[1].ant_sep = 600;
                        MainActivity.prmAnt.mea_mode = 32;
                        MainActivity.prmView.dcFilter = 0;
                        MainActivity.prmView.gausFilter = 1;
                        MainActivity.prmView.gausWindow = 41;
                        MainActivity.prmView.gausWidth = 8;
                        MainActivity.prmView.autoMeasurementDirection = true;

                        sendParameters();
                        showFields();
                        String[] wheels = {"Wheel 250mm", "Wheel 150mm"};
                        Float[] calibrations = {382.0F,637.9F};
                        addWheels(wheels, calibrations);

                        dialog.dismiss();
                    }
                });
                myAlert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                myAlert.create().show();
        } else if (id == R.id.button_800) {
                myAlert.setTitle("Factory settings will be set for antenna RQT!");
                myAlert.setMessage("Are you sure?");

                myAlert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.prmAnt.prod_line=10;
                        MainActivity.prmAnt.int_chn=perm;
                        MainActivity.prmAnt.stacks=511;
                        MainActivity.prmAnt.auto_stacks=1;
                        MainActivity.prmAnt.int_gps=9600;
                        MainActivity.prmAnt.gps_mode=1;

                        // RQT keeps the PinPointR acquisition values but has a different aID and a
                        // single wheel.
                        MainActivity.prmAnt.aID = 800;
                        MainActivity.prmAnt.channel[0].ant_freq = 800;
                        MainActivity.prmAnt.channel[1].ant_freq = 400;

                        MainActivity.prmAnt.runs = 64;
                        MainActivity.prmAnt.mea_smp = 1984;
                        MainActivity.prmAnt.eth_smp = 512;
                        MainActivity.prmAnt.mode_4x = 0;
                        MainActivity.prmAnt.channel[0].ant_sep = 90;
                        MainActivity.prmAnt.channel[1].ant_sep = 280;
                        MainActivity.prmAnt.mea_mode = 16;
                        MainActivity.prmView.dcFilter = 0;
                        MainActivity.prmView.gausFilter = 1;
                        MainActivity.prmView.gausWindow = 41;
                        MainActivity.prmView.gausWidth = 8;
                        MainActivity.prmView.autoMeasurementDirection = false;

                        sendParameters();
                        showFields();
                        String[] wheels = {"Wheel 150mm"};
                        Float[] calibrations = {637.9F};
                        addWheels(wheels, calibrations);

                        dialog.dismiss();
                    }
                });
                myAlert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                myAlert.create().show();

        } else if (id == R.id.button_600) {
                myAlert.setTitle("Factory settings will be set for antenna PLT!");
                myAlert.setMessage("Are you sure?");

                myAlert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.prmAnt.prod_line=10;
                        MainActivity.prmAnt.int_chn=perm;
                        MainActivity.prmAnt.stacks=511;
                        MainActivity.prmAnt.auto_stacks=1;
                        MainActivity.prmAnt.int_gps=9600;
                        // PLT alone sets gps_mode to 0. Together with aID 600, this makes
                        // sendParameters skip the GPS commands.
                        MainActivity.prmAnt.gps_mode=0;

                        MainActivity.prmAnt.aID = 600;
                        MainActivity.prmAnt.channel[0].ant_freq = 600;
                        MainActivity.prmAnt.channel[1].ant_freq = 170;

                        MainActivity.prmAnt.runs = 48;
                        MainActivity.prmAnt.mea_smp = 2016;
                        MainActivity.prmAnt.eth_smp = 600;
                        MainActivity.prmAnt.mode_4x = 1;
                        MainActivity.prmAnt.channel[0].ant_sep = 115;
                        MainActivity.prmAnt.channel[1].ant_sep = 380;
                        MainActivity.prmAnt.mea_mode = 16;
                        MainActivity.prmView.dcFilter = 0;
                        MainActivity.prmView.gausFilter = 1;
                        MainActivity.prmView.gausWindow = 41;
                        MainActivity.prmView.gausWidth = 8;
                        MainActivity.prmView.autoMeasurementDirection = false;

                        sendParameters();
                        showFields();
                        String[] wheels = {"Wheel 150mm"};
                        Float[] calibrations = {637.9F};
                        addWheels(wheels, calibrations);

                        dialog.dismiss();
                    }
                });
                myAlert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                myAlert.create().show();

        } else if (id == R.id.button_PLTGPS) {
                myAlert.setTitle("Factory settings will be set for antenna PLT-GPS!");
                myAlert.setMessage("Are you sure?");

                myAlert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.prmAnt.prod_line=10;
                        MainActivity.prmAnt.int_chn=perm;
                        MainActivity.prmAnt.stacks=511;
                        MainActivity.prmAnt.auto_stacks=1;
                        MainActivity.prmAnt.int_gps=9600;
                        MainActivity.prmAnt.gps_mode=1;

                        // PLT-GPS repeats the PLT values except gps_mode 1 and aID 60071, so the
                        // GPS commands are sent.
                        MainActivity.prmAnt.aID = 60071;
                        MainActivity.prmAnt.channel[0].ant_freq = 600;
                        MainActivity.prmAnt.channel[1].ant_freq = 170;

                        MainActivity.prmAnt.runs = 48;
                        MainActivity.prmAnt.mea_smp = 2016;
                        MainActivity.prmAnt.eth_smp = 600;
                        MainActivity.prmAnt.mode_4x = 1;
                        MainActivity.prmAnt.channel[0].ant_sep = 115;
                        MainActivity.prmAnt.channel[1].ant_sep = 380;
                        MainActivity.prmAnt.mea_mode = 16;
                        MainActivity.prmView.dcFilter = 0;
                        MainActivity.prmView.gausFilter = 1;
                        MainActivity.prmView.gausWindow = 41;
                        MainActivity.prmView.gausWidth = 8;
                        MainActivity.prmView.autoMeasurementDirection = false;

                        sendParameters();
                        showFields();
                        String[] wheels = {"Wheel 150mm"};
                        Float[] calibrations = {637.9F};
                        addWheels(wheels, calibrations);

                        dialog.dismiss();
                    }
                });
                myAlert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                myAlert.create().show();

        } else if (id == R.id.button_HF_PLT) {
                myAlert.setTitle("Factory settings will be set for antenna HF-PLT!");
                myAlert.setMessage("Are you sure?");

                myAlert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.prmAnt.prod_line=10;
                        MainActivity.prmAnt.int_chn=perm;
                        MainActivity.prmAnt.stacks=511;
                        MainActivity.prmAnt.auto_stacks=1;
                        MainActivity.prmAnt.int_gps=9600;
                        MainActivity.prmAnt.gps_mode=1;

                        // HF-PLT uses frequencies 1500 and 600 and 120 runs over 2040 samples (17
                        // per run), with the shortest antenna separations.
                        MainActivity.prmAnt.aID = 727080;
                        MainActivity.prmAnt.channel[0].ant_freq = 1500;
                        MainActivity.prmAnt.channel[1].ant_freq = 600;

                        MainActivity.prmAnt.runs = 120;
                        MainActivity.prmAnt.mea_smp = 2040;
                        MainActivity.prmAnt.eth_smp = 512;
                        MainActivity.prmAnt.mode_4x = 0;
                        MainActivity.prmAnt.channel[0].ant_sep = 48;
                        MainActivity.prmAnt.channel[1].ant_sep = 154;
                        MainActivity.prmAnt.mea_mode = 16;
                        MainActivity.prmView.dcFilter = 0;
                        MainActivity.prmView.gausFilter = 1;
                        MainActivity.prmView.gausWindow = 41;
                        MainActivity.prmView.gausWidth = 8;
                        MainActivity.prmView.autoMeasurementDirection = false;

                        sendParameters();
                        showFields();
                        String[] wheels = {"Wheel 150mm"};
                        Float[] calibrations = {637.9F};
                        addWheels(wheels, calibrations);

                        dialog.dismiss();
                    }
                });
                myAlert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                myAlert.create().show();

        } else if (id == R.id.button_load_default_wheels) {
                // Writes the four standard wheels without changing any antenna parameter.
                String[] wheels = {"Wheel 250mm", "Belt Drive Cart", "Direct Drive Cart", "Wheel 150mm"};
                Float[] calibrations = {382.0F,306.8F,322.32F,637.9F};
                addWheels(wheels, calibrations);
        }
    }

    /**
     * Replaces the wheel table. It copies the names and calibrations into lists, clears every slot
     * in both prmAnt and prmView, then sends one command per slot: filled for slots that have a
     * list entry and all zeros for the rest. It ends by opening the default-wheel dialog.
     * calibrations needs at least as many entries as wheelsName, or calibrations[i] fails, and
     * entries beyond WHEELS_NUM are never sent.
     */
    public void addWheels(String[] wheelsName, Float[] calibrations){
        ArrayList<String> wheelsList = new ArrayList<>();
        ArrayList<Float> wheelsCalibration = new ArrayList<>();
        for (int i = 0; i < wheelsName.length; i++) {
            Log.d("wheels_debug", "wheelsName[" + i + "]: " + wheelsName[i]);
            wheelsList.add(wheelsName[i]);
            wheelsCalibration.add(calibrations[i]);
        }
        int i;
        // Clearing first leaves no bytes of an older, longer name behind the new name, because the
        // copy below overwrites only as many bytes as the new name has.
        for(i=0; i<ParametersAntenna.WHEELS_NUM; i++){
            Log.d("wheels_debug", "delete wheel num: "+i);
            MainActivity.prmAnt.wheel[i].calibration = 0;
                for(int j = 0; j<ParametersAntenna.W_NAME_SIZE;j++){
                    MainActivity.prmAnt.wheel[i].name[j] = 0 ;
                }
                MainActivity.prmView.wheel[i].calibration = 0;
                MainActivity.prmView.wheel[i].name = "";
        }
        int[] parts = new int[5];
        // Only prmAnt slots are refilled here; prmView slots stay cleared by the loop above.
        for(i = 0; i<ParametersAntenna.WHEELS_NUM; i++){
            if(i<wheelsList.size()){
                MainActivity.prmAnt.wheel[i].calibration = (float)wheelsCalibration.get(i);
                // Each char is narrowed to its low 8 bits. A name longer than W_NAME_SIZE would
                // index past the name array.
                for(int j = 0; j<wheelsList.get(i).length(); j++){
                    MainActivity.prmAnt.wheel[i].name[j] = (byte) wheelsList.get(i).charAt(j) ;
                }
                // The name array is read as five big-endian ints, 20 bytes, so it must hold at
                // least 20 bytes. "Wheel 150mm" starts with the bytes W, h, e, e, giving parts[0]
                // = 0x57686565, and the zeroed tail gives zero ints.
                ByteBuffer buf = ByteBuffer.wrap(MainActivity.prmAnt.wheel[i].name);
                buf.order(ByteOrder.BIG_ENDIAN);
                for(int j = 0; j<5;j++){
                    parts[j] = buf.getInt();
                }
                try{
                    // The calibration is sent as its raw IEEE 754 bits; 382.0F becomes 0x43BF0000.
                    MainActivity.Client.sendSafeCommand(200,94,1,i,
                            Float.floatToIntBits(MainActivity.prmAnt.wheel[i].calibration),
                            parts[0],
                            parts[1],
                            parts[2],
                            parts[3],
                            parts[4]);
                } catch (UDP_Client.EthException e) {
                    e.printStackTrace();
                    // A failure on a filled slot stops the table write. readParameters reloads
                    // prmAnt, and the return skips askDefaultWheel, so no default wheel is chosen.
                    if(e.err_code == 600)
                        Toast.makeText(getApplicationContext(), "Command "+e.cmd+":"+e.par0+" - no answer! ", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(getApplicationContext(), "Command "+e.cmd+":"+e.par0+" has generated error "+e.err_code, Toast.LENGTH_LONG).show();
                    // the wheel table back to what the unit holds
                    MainActivity.prmAnt.readParameters();
                    return;
                }

            }
            else{
                try{
                    // A failure on an empty slot is only printed, and the loop goes on to the next
                    // slot.
                    MainActivity.Client.sendSafeCommand(200,94,1,i,0,0,0,0,0,0);
                } catch (UDP_Client.EthException e) {
                    e.printStackTrace();
                }
            }
        }
        // Gets the same names array, so each dialog index equals the slot the wheel was written
        // to.
        askDefaultWheel(wheelsName);
    }

    /**
     * Starts the default wheel at slot 0, or slot 1 for aID 505052 or 50505243. It then shows a
     * single-choice dialog with that entry preselected. Each tap stores the index in both
     * cur_wheel and userDefaultWheel; OK sends cur_wheel, saves prmView to the default shared
     * preferences and reloads prmAnt. The method returns as soon as the dialog is shown, not when
     * the user picks.
     */
    public void askDefaultWheel(final String[] wheelsName) {
        MainActivity.prmAnt.cur_wheel = 0;
        MainActivity.prmView.userDefaultWheel = 0;

        int selectedItem = 0;
        if (MainActivity.prmAnt.aID == 505052 || MainActivity.prmAnt.aID == 50505243) {
            MainActivity.prmAnt.cur_wheel = 1;
            MainActivity.prmView.userDefaultWheel = 1;
            selectedItem = 1;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so OK is the only way to close it and the send and save below always
        // run.
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.select_default_wheel_dialog_title));
        builder.setSingleChoiceItems(wheelsName, selectedItem, (dialog, which) -> {
            // The index fits in a byte because it is a position within the wheel list.
            MainActivity.prmAnt.cur_wheel = (byte) which;
            MainActivity.prmView.userDefaultWheel = which;
        });
        builder.setPositiveButton(getResources().getText(R.string.ok_button_text), (dialog, which) -> {
            try{
                MainActivity.Client.sendSafeCommand(200,93,0,MainActivity.prmAnt.cur_wheel);
                // cur_wheel is always a dialog index here, so it stays within wheelsName.
                Toast.makeText(getApplicationContext(), ""+wheelsName[MainActivity.prmAnt.cur_wheel]+" "+ getResources().getString(R.string.select_default_wheel_dialog_confirm_message), Toast.LENGTH_LONG).show();
            }
            catch(UDP_Client.EthException ex)
            {
                if(ex.err_code == 600)
                    Toast.makeText(getApplicationContext(), "Command "+ex.cmd+":"+ex.par0+" - no answer! ", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getApplicationContext(), "Command "+ex.cmd+":"+ex.par0+" has generated error "+ex.err_code, Toast.LENGTH_LONG).show();
            }
            // The preferences are saved even when the command above failed.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            MainActivity.prmView.saveToSharedPref(sharedPreferences);
            dialog.dismiss();
            MainActivity.prmAnt.readParameters();
        });
        builder.create();
        builder.show();
    }

    /**
     * Derives the expected password from prmAnt.serial: it flips the low 16 bits, multiplies by
     * the serial, divides by 11, keeps 20 bits, and then adds 13315. For serial 100: sf = 65435;
     * 65435*100/11 = 594863 by integer division, which fits in 20 bits; adding 13315 gives 608178.
     * The int password is widened to long for the comparison.
     */
    private boolean passwordIsChecked(int password)
    {
        long sern = MainActivity.prmAnt.serial;
        long sf = (sern^0xFFFF)&0xFFFF;
        long sn = (sf*sern/11)&0xFFFFF;
        if(sn>=0 || sn<=1000) sn=sn+13315;
        if(password==sn) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Validates the form top to bottom and returns on the first bad field with a code from 1 to 10
     * (9 is used for both Gauss fields), leaving settings_are_saved false. Once every field
     * passes, it sends each changed antenna value and updates prmAnt after its command returns. It
     * then applies the display options to prmView, calls loadFromAntenna and returns 0.
     */
    public int saveSettings()
    {
        boolean changed = false;
        try{
            // The parsed int is cast to short with no range check, so an entry of 70000 becomes
            // 4464.
            mRuns = (short)Integer.parseInt(nRuns.getText().toString());
        }
        catch(NumberFormatException nfe)
        {
            Toast.makeText(getApplicationContext(), "Error in the Runs field!", Toast.LENGTH_LONG).show();
            return 1;
        }
        try{
            mStacks = (short)Integer.parseInt(nStacks.getText().toString());
            // The short cast happens before the clamp: 40000 wraps to -25536, which is then raised
            // to 1.
            if(mStacks < 1)
                mStacks = 1;
            else if(mStacks > 1023)
                mStacks = 1023;
            // Uses prmAnt.mode_4x, the divider already stored, not mDivider from the radio
            // buttons; a divider change in this same save is applied after the cap is chosen.
            if(MainActivity.prmAnt.mode_4x!=0 && mStacks > 511)
                mStacks = 511;
        }
        catch(NumberFormatException nfe)
        {
            Toast.makeText(getApplicationContext(), "Error in the Stacks field!", Toast.LENGTH_LONG).show();
            return 2;
        }
        try{
            mSamples = (short)Integer.parseInt(nSamples.getText().toString());
        }
        catch(NumberFormatException nfe)
        {
            Toast.makeText(getApplicationContext(), "Error in the Samples field!", Toast.LENGTH_LONG).show();
            return 3;
        }
        // Out-of-range samples are corrected in the field but still stop the save, so the user
        // sees the fixed value and must save again.
        if(mSamples < 1)
        {
            mSamples = 1;
            Toast.makeText(getApplicationContext(), "Samples cannot be less than 1", Toast.LENGTH_LONG).show();
            nSamples.setText(Integer.toString(mSamples));
            return 4;
        }
        if(mSamples > 2048)
        {
            mSamples = 2048;
            Toast.makeText(getApplicationContext(), "FPGA samples cannot be more than 2048", Toast.LENGTH_LONG).show();
            nSamples.setText(Integer.toString(mSamples));
            return 5;
        }
        // mRuns == 0 is tested first, so the division never divides by zero. With 1984 samples and
        // 64 runs, 1984/64 = 31 and 31*64 = 1984, so the check passes. With 2000 samples, 31*64 =
        // 1984 is not 2000, so it returns 6.
        if(mRuns == 0 || mSamples/mRuns*mRuns != mSamples)
        {
            Toast.makeText(getApplicationContext(), "Samples have to be evenly divisible by runs!", Toast.LENGTH_LONG).show();
            return 6;
        }
        try{
            sigPos_0 = (short)Integer.parseInt(nSigPos_0.getText().toString());
        }
        catch(NumberFormatException nfe)
        {
            Toast.makeText(getApplicationContext(), "Error in the HF signal position field!", Toast.LENGTH_LONG).show();
            return 7;
        }
        try{
            sigPos_1 = (short)Integer.parseInt(nSigPos_1.getText().toString());
        }
        catch(NumberFormatException nfe)
        {
            Toast.makeText(getApplicationContext(), "Error in the LF signal position field!", Toast.LENGTH_LONG).show();
            return 8;
        }
        /*
            Проверка на введеное значение размера окна Гаусса
         */
        try{
            mGausWindow = (short)Integer.parseInt(nGaussWindow.getText().toString());
            // The window is capped at half the samples, then raised to at least 21, then made odd.
            // With 1984 samples, an entry of 30 passes both limits and becomes 31, and an entry of
            // 10 becomes 21. The corrected value is written back to the field.
            if(mGausWindow > mSamples/2){
                mGausWindow = mSamples/2;
            }
            if(mGausWindow < 21) {
                mGausWindow = 21;
            }
            if(mGausWindow%2 == 0){
                mGausWindow += 1;
            }
            nGaussWindow.setText(Integer.toString(mGausWindow));
        }
        catch(NumberFormatException nfe)
        {
            Toast.makeText(getApplicationContext(), "Error in the Gaus Window field!", Toast.LENGTH_LONG).show();
            return 9;
        }
        /*
            Проверка на введеное значение ширины окна Гаусса
         */
        try{
            mGausWidth= (short)Integer.parseInt(nGaussWidth.getText().toString());
            // The width is capped at the window just fixed above, then raised to at least 1; for a
            // window of 31, an entry of 50 becomes 31.
            if(mGausWidth > mGausWindow){
                mGausWidth = mGausWindow;
            }
            if(mGausWidth<1){
                mGausWidth = 1;
            }
            nGaussWidth.setText(Integer.toString(mGausWidth));
        }
        catch(NumberFormatException nfe)
        {
            Toast.makeText(getApplicationContext(), "Error in the Gaus Width field!", Toast.LENGTH_LONG).show();
            return 9;
        }

        try{
            minDInt = Float.parseFloat(minDIntET.getText().toString());
        }
        catch(NumberFormatException nfe)
        {
            Toast.makeText(getApplicationContext(), "Error in the Min. Point Interval field!", Toast.LENGTH_LONG).show();
            return 10;
        }

        // A blank or non-numeric password becomes 0 instead of stopping the save.
        try{m_pass = Integer.parseInt(nPassword.getText().toString());}
        catch(NumberFormatException nfe) { m_pass = 0;}
        try{
            // Each antenna value is sent only when it differs. prmAnt changes after its command
            // returns, so a throw leaves the failing value as it was and skips every command after
            // it.
            if(MainActivity.prmAnt.runs != mRuns){
                MainActivity.Client.sendSafeCommand(200, 104, 0, mRuns);//runs
                MainActivity.prmAnt.runs = mRuns;
                changed = true;
            }
            if(MainActivity.prmAnt.stacks != mStacks)
            {
                MainActivity.Client.sendSafeCommand(200, 2, 0, mStacks);//stacks
                MainActivity.prmAnt.stacks = mStacks;
                changed = true;
            }
            if(MainActivity.prmAnt.mea_smp != mSamples)
            {
                MainActivity.Client.sendSafeCommand(200, 1, 0, mSamples, 0);//samples
                MainActivity.prmAnt.mea_smp = mSamples;
                changed = true;
            }

            // Both signal positions go in one command, even when only one of them changed.
            if(MainActivity.prmAnt.channel[0].sig_pos != sigPos_0 || MainActivity.prmAnt.channel[1].sig_pos != sigPos_1)
            {
                MainActivity.Client.sendSafeCommand(200, 3, 0, sigPos_0, sigPos_1);//signal position
                MainActivity.prmAnt.channel[0].sig_pos = sigPos_0;
                MainActivity.prmAnt.channel[1].sig_pos = sigPos_1;
                changed = true;
            }

            if(checkAutoStacks.isChecked()) {
                mAutoStacks = 1;
            }
            else{
                mAutoStacks = 0;
            }

            if(mAutoStacks != MainActivity.prmAnt.auto_stacks)
            {
                MainActivity.Client.sendSafeCommand(200, 40, 0, mAutoStacks);//AutoStacks
                MainActivity.prmAnt.auto_stacks = mAutoStacks;
                changed = true;
            }
            if(MainActivity.prmAnt.mode_4x != mDivider)
            {
                MainActivity.Client.sendSafeCommand(200, 50, 0, mDivider);//Setup LF divider
                MainActivity.prmAnt.mode_4x = mDivider;
                changed = true;
            }
            m_hf_chn = checkHFChannel.isChecked();
            m_lf_chn = checkLFChannel.isChecked();
            // A checkbox change with a wrong password is dropped without a message.
            // prmAnt.chnAllowed keeps its old state, which the form shows again the next time
            // showFields runs.
            if((MainActivity.prmAnt.chnAllowed[0] != m_hf_chn)||
                    (MainActivity.prmAnt.chnAllowed[1] != m_lf_chn))
            {
                // Channel permissions change only with a valid password
                if(passwordIsChecked(m_pass)) {
                    perm = 0;
                    if (m_hf_chn) perm = 1;
                    if (m_lf_chn) perm += 2;
                    MainActivity.Client.sendSafeCommand(200, 43, 0, 120, perm); //Save new parameters
                    MainActivity.Client.sendSafeCommand(200, 110, 0, perm);
                    MainActivity.prmAnt.chnAllowed[0] = m_hf_chn;
                    MainActivity.prmAnt.chnAllowed[1] = m_lf_chn;
                    MainActivity.prmAnt.int_chn = perm;
                    Log.d("", "saveSettings: ");
                    changed = true;
                }
            }
            // Sent only when at least one command above was sent.
            if(changed) MainActivity.Client.sendSafeCommand(200, 124, 0, 0);
        }
        catch(UDP_Client.EthException ex)
        {
            // Picks the toast by the failing command's code, and unlisted codes show nothing. The
            // catch does not return, so the display options below are still applied and the method
            // still returns 0.
            switch(ex.cmd)
            {
                case 1:
                    Toast.makeText(getApplicationContext(), "Sending FPGA samples to the Antenna error. Previous value is restored.", Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(getApplicationContext(), "Sending stacks to the Antenna error. Previous value is restored.", Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    Toast.makeText(getApplicationContext(), "Sending signal positions to the Antenna error. Previous value is restored.", Toast.LENGTH_LONG).show();
                    break;
                case 40:
                    Toast.makeText(getApplicationContext(), "Sending autostacks to the Antenna error. Previous value is restored.", Toast.LENGTH_LONG).show();
                    break;
                case 43:
                case 110:
                    Toast.makeText(getApplicationContext(), "Sending channel permissions to the Antenna error. Previous value is restored.", Toast.LENGTH_LONG).show();
                    break;
                case 50:
                    Toast.makeText(getApplicationContext(), "Sending divider to the Antenna error. Previous value is restored.", Toast.LENGTH_LONG).show();
                    break;
                case 104:
                    Toast.makeText(getApplicationContext(), "Sending runs to the Antenna error. Previous value is restored.", Toast.LENGTH_LONG).show();
                    break;
                case 124:
                    Toast.makeText(getApplicationContext(), "Parameters cannot be saved in the antenna. Previous values are restored.", Toast.LENGTH_LONG).show();
                    break;
            }
        }

        // These options are written to prmView only; no command is sent for them.
        if(checkDeveloper.isChecked()) {
            mDeveloper= true;
        }
        else{
            mDeveloper=false;
        }
        if(MainActivity.prmView.developerMode!=mDeveloper) MainActivity.prmView.developerMode = mDeveloper;

        if(checkGaussFilter.isChecked()) {
            mGaussFilter = 1;
        }
        else{
            mGaussFilter = 0;
        }
        if(MainActivity.prmView.gausFilter!=mGaussFilter) MainActivity.prmView.gausFilter = mGaussFilter;

        if(checkDcFilter.isChecked()) {
            mdcFilter = 1;
        }
        else{
            mdcFilter = 0;
        }
        if(MainActivity.prmView.dcFilter!=mdcFilter) MainActivity.prmView.dcFilter = mdcFilter;


        if(MainActivity.prmView.gausWindow != mGausWindow) MainActivity.prmView.gausWindow = mGausWindow;
        if(MainActivity.prmView.gausWidth != mGausWidth) MainActivity.prmView.gausWidth = mGausWidth;
        if(MainActivity.prmView.minDistInt != minDInt) MainActivity.prmView.minDistInt = minDInt;



        // Runs after the view options are written, so it sees the values just set.
        MainActivity.prmView.loadFromAntenna();

        settings_are_saved = true;
        return 0;
    }

    @Override
    public void onBackPressed() {
        MainActivity.prmAnt.getAntennaName();
        if(!settings_are_saved)
            if(saveSettings()!=0)
                return;
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        settings_are_saved = false;
        notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ringT = RingtoneManager.getRingtone(getApplicationContext(), notification);
        long sn=0;
        int len=0, pos=0;
        String sss;
        len=MainActivity.hdr.sSerial.length();
        // Only strings longer than 5 characters are parsed. The number lies between the last '_'
        // and the last double quote: for ABC_12345" the quote at index 9 ends it and the
        // underscore at index 3 starts it at 4, giving 12345. Without '_' the start is 0; without
        // a quote the end is the string length.
        if(len>5)
        {
            pos = MainActivity.hdr.sSerial.lastIndexOf('"');
            if(pos>=0)
                len = pos;
            pos = MainActivity.hdr.sSerial.lastIndexOf("_");
            pos = pos + 1;
            Log.d("serial", "serial: "+MainActivity.hdr.sSerial.substring(pos, len));
            sss = MainActivity.hdr.sSerial.substring(pos, len);
            try {
                sn = Long.parseLong(sss);
                // A different serial is sent to the unit and stored in prmAnt, narrowed to int.
                // Send and parse errors are only logged, so the form still opens.
                if(sn != MainActivity.prmAnt.serial) {
                    try {
                        MainActivity.Client.sendSafeCommand(200, 43, 0, 1, (int) sn);
                        MainActivity.prmAnt.serial = (int) sn;
                    } catch (UDP_Client.EthException ex) {
                        Log.d("serial: ", "sending error!");
                    }
                }
            }
            catch (NumberFormatException nfe) {
                Log.d("serial: ", "converting error!");
            }
        }
        // Called last, so the serial label shows any value just stored.
        showFields();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(!settings_are_saved)  saveSettings();

    }

    /**
     * The DC and Gauss filter checkboxes exclude each other: checking one clears the other, while
     * unchecking leaves the other unchanged.
     */
    public void onCheckboxClickedDC(View v) {
        if (checkDcFilter.isChecked()) {
            checkGaussFilter.setChecked(false);
        }
    }

    public void onCheckboxClickedGausFilter(View v) {
        if(checkGaussFilter.isChecked()) {
            checkDcFilter.setChecked(false);
        }
    }
}
