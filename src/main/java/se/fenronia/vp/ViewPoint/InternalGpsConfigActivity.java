/*
 * Lets the user view and change which satellite constellations, augmentation systems and SBAS
 * region the receiver behind MainActivity.newUDPClient uses. A background thread started in
 * onResume reads the receiver's seven configuration blocks into boolArrays and posts init to the
 * UI thread, which turns them into a summary text and checkbox states. Checkbox listeners keep
 * GPS, QZSS and IMES linked and keep the SBAS region boxes exclusive with AUTO. Submit and default
 * both copy the boxes into MainActivity.prmAnt, pass them to sendNewGnssConfiguration and save
 * preferences. Clearing configBlocksArrayList makes the thread read the receiver again, and after
 * an accepted send it also stores the configuration with sendUBX_CFG_CFG.
 */
package se.fenronia.vp.ViewPoint;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class InternalGpsConfigActivity extends AppCompatActivity {

    RelativeLayout selectGpsConstellationChoice;
    LinearLayout selectGpsConfigGroup, selectGpsConstellationGroup, selectGpsConstellationCheckboxes, selectGpsAugmentationGroup, selectGpsAugmentationCheckboxes, selectGpsServiceAreaGroup;
    RelativeLayout selectGpsAugmentationChoice;
    TextView gnssTv, submitGnss, defaultGnss;
    FloatingActionButton helpGpsConstellation, helpGpsAugmentation, helpGpsServiceArea;
    /**
     * Each constellation or augmentation box maps to one index in MainActivity.prmAnt's arrays;
     * the eleven region boxes plus checkBoxAUTO each stand for one SBAS value, and their listeners
     * untick the others when one is ticked.
     */
    CheckBox checkboxGps, checkboxGalileo, checkboxGLONASS, checkboxBeiDou, checkboxQZSS, checkboxIMES, checkboxSBAS, checkBoxEGNOS, checkBoxWAAS, checkBoxMSAS, checkBoxGAGAN, checkBoxSDCM, checkBoxAUTO, checkBoxASAL, checkBoxASECNA, checkBoxBDSBAS, checkBoxKASS, checkBoxSACCSA, checkBoxSPAN;

    /**
     * Written on the UI thread by onResume and onPause and read by the poll thread, which is why
     * they are volatile.
     */
    volatile boolean gpsStatusThreadIsRunning = false, gpsStatusThreadIsPaused = false;
    /**
     * The loop keeps running only while it is the thread stored here, so assigning a new thread
     * retires the previous one at its next wake-up.
     */
    volatile Thread gpsStatusThread;

    /**
     * Order matches the seven configuration blocks and the slots of parsedNewCfg: 0 GPS, 1 SBAS, 2
     * Galileo, 3 BeiDou, 4 IMES, 5 QZSS, 6 GLONASS.
     */
    String[] AvailableGnssAndAugmentationSystems = new String[]{"GPS", "SBAS", "Galileo", "BeiDou", "IMES", "QZSS", "GLONASS"};
    /**
     * Order follows the indices of prmAnt.checkboxConstellation and constellationBooleans: GPS 0,
     * Galileo 1, GLONASS 2, BeiDou 3.
     */
    String [] availableConstellation = {"GPS","Galileo", "GLONASS", "BeiDou"};
    /**
     * Order follows prmAnt.checkboxAugmentation and augementationBooleans: QZSS 0, IMES 1, SBAS 2.
     */
    String [] availableAugmentation = {"QZSS","IMES", "SBAS"};
    /**
     * Starts at AUTO, then is replaced from the stored index in onCreate, from the receiver in
     * init and from the ticked box on submit or default.
     */
    SBAS selectedSBAS = SBAS.AUTO;
    /**
     * Enabled state per block in the order of AvailableGnssAndAugmentationSystems; written by the
     * poll thread from flagByte0 and read by init.
     */
    boolean[] boolArrays = new boolean[]{true, true, true, true, true, true, true};
    /**
     * Set when the receiver accepts a send; the poll thread then calls sendUBX_CFG_CFG after its
     * next successful read and clears the flag only when that call succeeds.
     */
    boolean configHasChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //translucent status bar
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_internal_gps_config);

        getSupportActionBar().setTitle(getString(R.string.internal_gps_configuration));

        gnssTv = findViewById(R.id.gps_config_selected_gpsconfig_tv);
        submitGnss = findViewById(R.id.submit_gnss_configuration);
        defaultGnss = findViewById(R.id.revert_default_gnss_configuration);

        selectGpsConfigGroup = findViewById(R.id.gps_config_select_gpsconfig_group);

        selectGpsConstellationGroup = findViewById(R.id.gps_constellation_group);
        selectGpsConstellationChoice = findViewById(R.id.gps_constellation_choice);
        selectGpsConstellationCheckboxes = findViewById(R.id.gps_constellation_checkboxes);
        helpGpsConstellation = findViewById(R.id.gps_constellation_help);


        selectGpsAugmentationGroup = findViewById(R.id.gps_augmentation_group);
        selectGpsAugmentationChoice = findViewById(R.id.gps_augmentation_choice);
        selectGpsAugmentationCheckboxes = findViewById(R.id.gps_augmentation_checkboxes);
        helpGpsAugmentation = findViewById(R.id.gps_augmentation_help);

        selectGpsServiceAreaGroup = findViewById(R.id.gps_service_area_group);
        helpGpsServiceArea = findViewById(R.id.gps_service_area_help);

        checkboxGps = findViewById(R.id.checkbox_gps);
        checkboxGalileo = findViewById(R.id.checkbox_galileo);
        checkboxGLONASS = findViewById(R.id.checkbox_glonass);
        checkboxBeiDou = findViewById(R.id.checkbox_beidou);

        checkboxQZSS = findViewById(R.id.checkbox_qzss);
        checkboxIMES = findViewById(R.id.checkbox_imes);
        checkboxSBAS = findViewById(R.id.checkbox_sbas);

        //sbas
        checkBoxEGNOS = findViewById(R.id.checkbox_egnos);
        checkBoxWAAS = findViewById(R.id.checkbox_waas);
        checkBoxMSAS = findViewById(R.id.checkbox_msas);
        checkBoxGAGAN = findViewById(R.id.checkbox_gagan);
        checkBoxSDCM = findViewById(R.id.checkbox_sdcm);
        checkBoxAUTO = findViewById(R.id.checkbox_auto);
        checkBoxASAL = findViewById(R.id.checkbox_asal);
        checkBoxASECNA = findViewById(R.id.checkbox_asecna);
        checkBoxBDSBAS = findViewById(R.id.checkbox_bdsbas);
        checkBoxKASS = findViewById(R.id.checkbox_kaas);
        checkBoxSACCSA = findViewById(R.id.checkbox_saccsa);
        checkBoxSPAN = findViewById(R.id.checkbox_span);

        // Stored preferences are restored before the boxes below are ticked from
        // MainActivity.prmAnt.
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        MainActivity.prmView.restoreFromSharedPref(mPrefs);
        // These lines only tick boxes, so a false entry leaves the box as the layout set it; init
        // later overwrites all seven from the receiver once its blocks arrive.
        if (MainActivity.prmAnt.checkboxConstellation[0]) checkboxGps.setChecked(true);
        if (MainActivity.prmAnt.checkboxConstellation[1]) checkboxGalileo.setChecked(true);
        if (MainActivity.prmAnt.checkboxConstellation[2]) checkboxGLONASS.setChecked(true);
        if (MainActivity.prmAnt.checkboxConstellation[3]) checkboxBeiDou.setChecked(true);

        if (MainActivity.prmAnt.checkboxAugmentation[0]) checkboxQZSS.setChecked(true);
        if (MainActivity.prmAnt.checkboxAugmentation[1]) checkboxIMES.setChecked(true);
        if (MainActivity.prmAnt.checkboxAugmentation[2]) checkboxSBAS.setChecked(true);

        //Get Sbas from preference
        selectedSBAS = SBAS.values()[MainActivity.prmAnt.selectedSbasIndex];

        // GPS and QZSS are tied: ticking either one ticks the other, and unticking either clears
        // both along with IMES.
        checkboxGps.setOnClickListener(view -> {
            if (checkboxGps.isChecked()) {
                checkboxQZSS.setChecked(true);
            } else {
                checkboxQZSS.setChecked(false);
                checkboxIMES.setChecked(false);
            }
        });

        // Mirror of the GPS listener, so the pair stays in step whichever of the two is clicked.
        checkboxQZSS.setOnClickListener(view -> {
            if (checkboxQZSS.isChecked()) {
                checkboxGps.setChecked(true);
            } else {
                checkboxGps.setChecked(false);
                checkboxIMES.setChecked(false);
            }
        });

        // Ticking IMES pulls in QZSS and GPS when QZSS is off; unticking IMES changes nothing
        // else.
        checkboxIMES.setOnClickListener(view -> {
            if (checkboxIMES.isChecked() && !checkboxQZSS.isChecked()) {
                checkboxQZSS.setChecked(true);
                checkboxGps.setChecked(true);
            }
        });

        // Every region box follows this pattern: ticking it unticks the other ten regions and
        // AUTO, and unticking it ticks AUTO, so the submit chain normally finds one region or
        // AUTO.
        checkBoxEGNOS.setOnClickListener(view -> {
            if (checkBoxEGNOS.isChecked()) {
                checkBoxWAAS.setChecked(false);
                checkBoxMSAS.setChecked(false);
                checkBoxGAGAN.setChecked(false);
                checkBoxSDCM.setChecked(false);
                checkBoxASAL.setChecked(false);
                checkBoxBDSBAS.setChecked(false);
                checkBoxKASS.setChecked(false);
                checkBoxSACCSA.setChecked(false);
                checkBoxSPAN.setChecked(false);
                checkBoxASECNA.setChecked(false);
                checkBoxAUTO.setChecked(false);
            } else {
                checkBoxAUTO.setChecked(true);
            }
        });

        checkBoxWAAS.setOnClickListener(view -> {
            if (checkBoxWAAS.isChecked()) {
                checkBoxEGNOS.setChecked(false);
                checkBoxMSAS.setChecked(false);
                checkBoxGAGAN.setChecked(false);
                checkBoxSDCM.setChecked(false);
                checkBoxASAL.setChecked(false);
                checkBoxBDSBAS.setChecked(false);
                checkBoxKASS.setChecked(false);
                checkBoxSACCSA.setChecked(false);
                checkBoxSPAN.setChecked(false);
                checkBoxASECNA.setChecked(false);
                checkBoxAUTO.setChecked(false);
            } else {
                checkBoxAUTO.setChecked(true);
            }
        });

        checkBoxMSAS.setOnClickListener(view -> {
            if (checkBoxMSAS.isChecked()) {
                checkBoxEGNOS.setChecked(false);
                checkBoxWAAS.setChecked(false);
                checkBoxGAGAN.setChecked(false);
                checkBoxSDCM.setChecked(false);
                checkBoxASAL.setChecked(false);
                checkBoxBDSBAS.setChecked(false);
                checkBoxKASS.setChecked(false);
                checkBoxSACCSA.setChecked(false);
                checkBoxSPAN.setChecked(false);
                checkBoxASECNA.setChecked(false);
                checkBoxAUTO.setChecked(false);
            } else {
                checkBoxAUTO.setChecked(true);
            }
        });

        checkBoxGAGAN.setOnClickListener(view -> {
            if (checkBoxGAGAN.isChecked()) {
                checkBoxEGNOS.setChecked(false);
                checkBoxWAAS.setChecked(false);
                checkBoxMSAS.setChecked(false);
                checkBoxSDCM.setChecked(false);
                checkBoxASAL.setChecked(false);
                checkBoxBDSBAS.setChecked(false);
                checkBoxKASS.setChecked(false);
                checkBoxSACCSA.setChecked(false);
                checkBoxSPAN.setChecked(false);
                checkBoxASECNA.setChecked(false);
                checkBoxAUTO.setChecked(false);
            } else {
                checkBoxAUTO.setChecked(true);
            }
        });

        checkBoxSDCM.setOnClickListener(view -> {
            if (checkBoxSDCM.isChecked()) {
                checkBoxEGNOS.setChecked(false);
                checkBoxWAAS.setChecked(false);
                checkBoxMSAS.setChecked(false);
                checkBoxGAGAN.setChecked(false);
                checkBoxASAL.setChecked(false);
                checkBoxBDSBAS.setChecked(false);
                checkBoxKASS.setChecked(false);
                checkBoxSACCSA.setChecked(false);
                checkBoxSPAN.setChecked(false);
                checkBoxASECNA.setChecked(false);
                checkBoxAUTO.setChecked(false);
            } else {
                checkBoxAUTO.setChecked(true);
            }
        });

        checkBoxASECNA.setOnClickListener(view -> {
            if (checkBoxASECNA.isChecked()) {
                checkBoxEGNOS.setChecked(false);
                checkBoxWAAS.setChecked(false);
                checkBoxMSAS.setChecked(false);
                checkBoxGAGAN.setChecked(false);
                checkBoxSDCM.setChecked(false);
                checkBoxASAL.setChecked(false);
                checkBoxBDSBAS.setChecked(false);
                checkBoxKASS.setChecked(false);
                checkBoxSACCSA.setChecked(false);
                checkBoxSPAN.setChecked(false);
                checkBoxAUTO.setChecked(false);
            } else {
                checkBoxAUTO.setChecked(true);
            }
        });

        checkBoxSPAN.setOnClickListener(view -> {
            if (checkBoxSPAN.isChecked()) {
                checkBoxEGNOS.setChecked(false);
                checkBoxWAAS.setChecked(false);
                checkBoxMSAS.setChecked(false);
                checkBoxGAGAN.setChecked(false);
                checkBoxSDCM.setChecked(false);
                checkBoxASAL.setChecked(false);
                checkBoxBDSBAS.setChecked(false);
                checkBoxKASS.setChecked(false);
                checkBoxSACCSA.setChecked(false);
                checkBoxASECNA.setChecked(false);
                checkBoxAUTO.setChecked(false);
            } else {
                checkBoxAUTO.setChecked(true);
            }
        });

        checkBoxSACCSA.setOnClickListener(view -> {
            if (checkBoxSACCSA.isChecked()) {
                checkBoxEGNOS.setChecked(false);
                checkBoxWAAS.setChecked(false);
                checkBoxMSAS.setChecked(false);
                checkBoxGAGAN.setChecked(false);
                checkBoxSDCM.setChecked(false);
                checkBoxASAL.setChecked(false);
                checkBoxBDSBAS.setChecked(false);
                checkBoxKASS.setChecked(false);
                checkBoxSPAN.setChecked(false);
                checkBoxASECNA.setChecked(false);
                checkBoxAUTO.setChecked(false);
            } else {
                checkBoxAUTO.setChecked(true);
            }
        });

        checkBoxKASS.setOnClickListener(view -> {
            if (checkBoxKASS.isChecked()) {
                checkBoxEGNOS.setChecked(false);
                checkBoxWAAS.setChecked(false);
                checkBoxMSAS.setChecked(false);
                checkBoxGAGAN.setChecked(false);
                checkBoxSDCM.setChecked(false);
                checkBoxASAL.setChecked(false);
                checkBoxBDSBAS.setChecked(false);
                checkBoxSACCSA.setChecked(false);
                checkBoxSPAN.setChecked(false);
                checkBoxASECNA.setChecked(false);
                checkBoxAUTO.setChecked(false);
            } else {
                checkBoxAUTO.setChecked(true);
            }
        });

        checkBoxBDSBAS.setOnClickListener(view -> {
            if (checkBoxBDSBAS.isChecked()) {
                checkBoxEGNOS.setChecked(false);
                checkBoxWAAS.setChecked(false);
                checkBoxMSAS.setChecked(false);
                checkBoxGAGAN.setChecked(false);
                checkBoxSDCM.setChecked(false);
                checkBoxASAL.setChecked(false);
                checkBoxKASS.setChecked(false);
                checkBoxSACCSA.setChecked(false);
                checkBoxSPAN.setChecked(false);
                checkBoxASECNA.setChecked(false);
                checkBoxAUTO.setChecked(false);
            } else {
                checkBoxAUTO.setChecked(true);
            }
        });

        checkBoxASAL.setOnClickListener(view -> {
            if (checkBoxASAL.isChecked()) {
                checkBoxEGNOS.setChecked(false);
                checkBoxWAAS.setChecked(false);
                checkBoxMSAS.setChecked(false);
                checkBoxGAGAN.setChecked(false);
                checkBoxSDCM.setChecked(false);
                checkBoxBDSBAS.setChecked(false);
                checkBoxKASS.setChecked(false);
                checkBoxSACCSA.setChecked(false);
                checkBoxSPAN.setChecked(false);
                checkBoxASECNA.setChecked(false);
                checkBoxAUTO.setChecked(false);
            } else {
                checkBoxAUTO.setChecked(true);
            }
        });

        // Clicking AUTO unticks all eleven regions whatever AUTO's own new state is; if that
        // leaves no SBAS box ticked, submit falls through to AUTO.
        checkBoxAUTO.setOnClickListener(view -> {
            checkBoxEGNOS.setChecked(false);
            checkBoxWAAS.setChecked(false);
            checkBoxMSAS.setChecked(false);
            checkBoxGAGAN.setChecked(false);
            checkBoxSDCM.setChecked(false);
            checkBoxASAL.setChecked(false);
            checkBoxBDSBAS.setChecked(false);
            checkBoxKASS.setChecked(false);
            checkBoxSACCSA.setChecked(false);
            checkBoxSPAN.setChecked(false);
            checkBoxASECNA.setChecked(false);
        });

        helpGpsConstellation.setOnClickListener(view -> {
            showGpsConstellationHelp();
        });

        helpGpsAugmentation.setOnClickListener(view -> {
            showGpsAugmentationHelp();
        });

        helpGpsServiceArea.setOnClickListener(view -> showGpsServiceAreaHelp());

        // The boxes are first copied into prmAnt's arrays because those same arrays are what
        // sendNewGnssConfiguration receives.
        submitGnss.setOnClickListener(view -> {

            MainActivity.prmAnt.checkboxConstellation[0] = checkboxGps.isChecked();
            MainActivity.prmAnt.checkboxConstellation[1] = checkboxGalileo.isChecked();
            MainActivity.prmAnt.checkboxConstellation[2] = checkboxGLONASS.isChecked();
            MainActivity.prmAnt.checkboxConstellation[3] = checkboxBeiDou.isChecked();

            MainActivity.prmAnt.checkboxAugmentation[0] = checkboxQZSS.isChecked();
            MainActivity.prmAnt.checkboxAugmentation[1] = checkboxIMES.isChecked();
            MainActivity.prmAnt.checkboxAugmentation[2] = checkboxSBAS.isChecked();

            // Region boxes are tested in a fixed order and the first ticked one wins, with AUTO
            // when none is ticked. Example: with WAAS and KASS both ticked, WAAS is chosen.
            if (checkBoxEGNOS.isChecked()) {
                selectedSBAS = SBAS.EGNOS;
            } else if (checkBoxWAAS.isChecked()) {
                selectedSBAS = SBAS.WAAS;
            } else if (checkBoxMSAS.isChecked()) {
                selectedSBAS = SBAS.MSAS;
            } else if (checkBoxGAGAN.isChecked()) {
                selectedSBAS = SBAS.GAGAN;
            } else if (checkBoxSDCM.isChecked()) {
                selectedSBAS = SBAS.SDCM;
            } else if(checkBoxKASS.isChecked()){
                selectedSBAS = SBAS.KASS;
            }else if(checkBoxBDSBAS.isChecked()){
                selectedSBAS = SBAS.BDSBAS;
            }else if(checkBoxSPAN.isChecked()){
                selectedSBAS = SBAS.SPAN;
            }else if(checkBoxSACCSA.isChecked()){
                selectedSBAS = SBAS.SACCSA;
            }else if(checkBoxASECNA.isChecked()){
                selectedSBAS = SBAS.ASECNA;
            }else if(checkBoxASAL.isChecked()){
                selectedSBAS = SBAS.ASAL;
            }else {
                selectedSBAS = SBAS.AUTO;
            }

            //save selected sbas to prefs
            MainActivity.prmAnt.selectedSbasIndex = SBAS.valueOf(selectedSBAS.name()).ordinal();
            // The ordinal stored just above is turned back into an SBAS value through
            // SBAS.values() in onCreate, so reordering the SBAS constants changes what saved
            // indices mean.
            Log.d("sbas_debug", "(on submit) selectedSBAS = " + selectedSBAS.name() + ", prmAnt.selectedSbasIndex = " + MainActivity.prmAnt.selectedSbasIndex);

            // Preferences are saved after the send whether it was accepted, refused by the
            // receiver or blocked by the constellation count.
            sendNewGnssConfiguration(MainActivity.prmAnt.checkboxConstellation, MainActivity.prmAnt.checkboxAugmentation, selectedSBAS);
            MainActivity.prmView.saveToSharedPref(mPrefs);
        });

        // Restores GPS, GLONASS and QZSS with SBAS off and the region set to AUTO, then stores and
        // sends that set the same way submit does.
        defaultGnss.setOnClickListener(view -> {
            checkboxGps.setChecked(true);
            checkboxGalileo.setChecked(false);
            checkboxGLONASS.setChecked(true);
            checkboxBeiDou.setChecked(false);

            checkboxQZSS.setChecked(true);
            checkboxIMES.setChecked(false);
            checkboxSBAS.setChecked(false);

            //reset sbas
            checkBoxEGNOS.setChecked(false);
            checkBoxWAAS.setChecked(false);
            checkBoxMSAS.setChecked(false);
            checkBoxGAGAN.setChecked(false);
            checkBoxSDCM.setChecked(false);
            checkBoxASECNA.setChecked(false);
            checkBoxSACCSA.setChecked(false);
            checkBoxSPAN.setChecked(false);
            checkBoxKASS.setChecked(false);
            checkBoxBDSBAS.setChecked(false);
            checkBoxASAL.setChecked(false);
            //check auto as default
            checkBoxAUTO.setChecked(true);

            //Save to prefs
            MainActivity.prmAnt.checkboxConstellation[0] = checkboxGps.isChecked();
            MainActivity.prmAnt.checkboxConstellation[1] = checkboxGalileo.isChecked();
            MainActivity.prmAnt.checkboxConstellation[2] = checkboxGLONASS.isChecked();
            MainActivity.prmAnt.checkboxConstellation[3] = checkboxBeiDou.isChecked();

            MainActivity.prmAnt.checkboxAugmentation[0] = checkboxQZSS.isChecked();
            MainActivity.prmAnt.checkboxAugmentation[1] = checkboxIMES.isChecked();
            MainActivity.prmAnt.checkboxAugmentation[2] = checkboxSBAS.isChecked();

            //set SBAS to AUTO in prefs
            selectedSBAS = SBAS.AUTO;
            // AUTO's ordinal goes to prmAnt so that onCreate restores AUTO on the next visit.
            MainActivity.prmAnt.selectedSbasIndex = SBAS.valueOf(selectedSBAS.name()).ordinal();

            // GPS plus GLONASS counts as two constellations, so the defaults always pass the
            // 1-to-3 check and reach set_UBX_CFG_GNSS.
            sendNewGnssConfiguration(MainActivity.prmAnt.checkboxConstellation, MainActivity.prmAnt.checkboxAugmentation, selectedSBAS);
            MainActivity.prmView.saveToSharedPref(mPrefs);
        });

    }//end oncreate

    @Override
    protected void onStart() {
        super.onStart();

        //set MainActivity.tCon => false
        MainActivity.tCon.setActive(false);

        // Clearing the block list makes the poll thread read the receiver afresh instead of
        // relying on blocks left from an earlier visit.
        MainActivity.newUDPClient.configBlocksArrayList = null;
        // With the list cleared, init shows the waiting text and hides the controls, unless aID is
        // 600, in which case init changes nothing.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new poll thread starts on every resume; the one from before the last pause, if still
        // sleeping, exits on waking because it is no longer gpsStatusThread.
        startGPSUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The loop stops at its next check, which can be up to six seconds away while the thread
        // sleeps; the thread is not interrupted.
        gpsStatusThreadIsRunning = false;
    }

    //Polls the receiver's GNSS configuration every 6 seconds until it has been read
    public void startGPSUpdates() {
        // Both flags are reset before each thread starts, so an onPause that follows at once is
        // not undone; an older thread ends as this one replaces it.
        gpsStatusThreadIsRunning = true;
        gpsStatusThreadIsPaused = false;
        gpsStatusThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("gpsConfig_debug", "hej: 1");
                while (gpsStatusThreadIsRunning && gpsStatusThread == Thread.currentThread()) {

                    // A fetch happens only when the firmware value is above the fixed threshold
                    // and the block list is missing or does not hold seven entries; once seven are
                    // held, each pass just sleeps and checks again.
                    if (!gpsStatusThreadIsPaused && MainActivity.prmAnt.fw_version > Integer.decode("0x49000123") && (MainActivity.newUDPClient.configBlocksArrayList == null || MainActivity.newUDPClient.configBlocksArrayList.size() != 7)) {
                        // On success the loop below reads configBlocksArrayList as filled by this
                        // call.
                        if (MainActivity.newUDPClient.get_UBX_CFG_GNSS()) {
                            Log.d("gpsConfig_debug", "get ubx cfg");
                            int i = 0;
                            // Blocks map to boolArrays by position, and a block counts as enabled
                            // only when flagByte0 is exactly 1. Example: flags 1,0,1,0,0,1,1
                            // enable GPS, Galileo, QZSS and GLONASS.
                            for (NewUDPClient.ConfigBlocks cb : MainActivity.newUDPClient.configBlocksArrayList) {
                                if (cb.flagByte0 == 1) boolArrays[i] = true;
                                else boolArrays[i] = false;

                                i++;
                            }

                            //If config gets changed, run ubx cfg cfg
                            if (configHasChanged) {
                                if (MainActivity.newUDPClient.sendUBX_CFG_CFG()) {
                                    Log.d("gpsConfig_debug", "cfg saved");
                                    configHasChanged = false;
                                }
                            }

                        } else {
                            Log.d("gpsConfig_debug", "get ubx cfg failed");
                            // Clearing the list on failure makes the next pass, six seconds later,
                            // try the read again.
                            MainActivity.newUDPClient.configBlocksArrayList = null;
                        }

                        // update UI
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // init touches views, so it is posted to the UI thread; it runs
                                // after every fetch attempt and shows the waiting text again when
                                // the read failed.
                                init();
                            }
                        });

                    }

                    Log.d("gpsConfig_debug", "hej: ");

                    try {
                        // The pause happens on every pass whether or not a fetch was made; an
                        // interrupt only cuts one sleep short and the loop carries on.
                        Thread.sleep(6000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        gpsStatusThread.start();
    }

    //Check the checkbox matching the selected Sbas
    private void updateSbasCheckboxes() {
        // Only ticks the box for selectedSBAS and unticks none, so a box ticked earlier stays
        // ticked alongside it.
        switch (selectedSBAS){
            case SDCM: checkBoxSDCM.setChecked(true);break;
            case ASAL: checkBoxASAL.setChecked(true);break;
            case EGNOS: checkBoxEGNOS.setChecked(true);break;
            case MSAS: checkBoxMSAS.setChecked(true);break;
            case WAAS: checkBoxWAAS.setChecked(true);break;
            case GAGAN: checkBoxGAGAN.setChecked(true);break;
            case ASECNA: checkBoxASECNA.setChecked(true);break;
            case BDSBAS: checkBoxBDSBAS.setChecked(true);break;
            case KASS: checkBoxKASS.setChecked(true);break;
            case SPAN: checkBoxSPAN.setChecked(true);break;
            case SACCSA: checkBoxSACCSA.setChecked(true);break;
            case AUTO: checkBoxAUTO.setChecked(true);break;
        }
    }

    /**
     * Rebuilds the screen from the receiver's blocks: with seven blocks it reads the SBAS region,
     * sets the boxes and writes a summary, and otherwise it shows the waiting text and hides the
     * controls. It does nothing when aID is 600.
     */
    private void init() {
        if (MainActivity.prmAnt.aID != 600) {
            // Same firmware threshold and seven-block rule as the poll thread, so the controls
            // appear only after a full read.
            if (MainActivity.prmAnt.fw_version > Integer.decode("0x49000123") && MainActivity.newUDPClient.configBlocksArrayList != null && MainActivity.newUDPClient.configBlocksArrayList.size() == 7){

                //get selected sbas
                selectedSBAS = MainActivity.newUDPClient.get_UBX_CFG_SBAS();
                // The receiver's region replaces the stored one, so prmAnt.selectedSbasIndex
                // follows the receiver rather than the last submit.
                MainActivity.prmAnt.selectedSbasIndex = SBAS.valueOf(selectedSBAS.name()).ordinal();

                //update SBAS checkboxes according to SBAS
                updateSbasCheckboxes();
                Log.d("sbas_debug", "(init) selectedSBAS = " + selectedSBAS.name() + ", prmAnt.selectedSbasIndex = " + MainActivity.prmAnt.selectedSbasIndex);
                Boolean[] constellationBooleans = new Boolean[4];
                Boolean[] augementationBooleans = new Boolean[3];

                int index = 0;
                // The names of enabled blocks are joined into a pipe-separated string that is then
                // tested by name. Example: boolArrays true,true,false,false,false,true,true gives
                // " | GPS | SBAS | QZSS | GLONASS | ".
                String tmpGnssString = " | ";
                for (boolean b : boolArrays) {
                    if (b == true) {
                        tmpGnssString += AvailableGnssAndAugmentationSystems[index] + " | ";
                    }
                    index++;
                }

                // The name tests re-sort the blocks into constellation and augmentation order; for
                // the example, GPS and GLONASS are true among constellations, and QZSS and SBAS
                // among augmentations.
                constellationBooleans[0] = tmpGnssString.contains("GPS");//0
                constellationBooleans[1] = tmpGnssString.contains("Galileo");//1
                constellationBooleans[2] = tmpGnssString.contains("GLONASS");//2
                constellationBooleans[3] = tmpGnssString.contains("BeiDou");//3
                augementationBooleans[0] = tmpGnssString.contains("QZSS");//0
                augementationBooleans[1] = tmpGnssString.contains("IMES");//1
                augementationBooleans[2] = tmpGnssString.contains("SBAS");//2

                // Constellations come first, each followed by ", ", so the example gives "GPS,
                // GLONASS, ".
                String gnssString = "";
                index = 0;
                for (boolean b: constellationBooleans) {
                    if (b == true) {
                        gnssString += availableConstellation[index] + ", ";
                    }
                    index++;
                }

                // If any augmentation is on, the trailing ", " is cut and the internal_gps_and
                // string is appended; the break makes this happen only once.
                for (boolean b: augementationBooleans) {
                    if (b == true){
                        //removes last comma and adds "and"
                        gnssString = gnssString.substring(0, gnssString.length() - 2) + getString(R.string.internal_gps_and);
                        break;
                    }
                }

                index = 0;
                // SBAS is written with the current region in brackets, so with selectedSBAS AUTO
                // the example becomes "GPS, GLONASS", then the and-string, then "QZSS, SBAS(AUTO),
                // ".
                for (boolean b: augementationBooleans) {
                    if (b == true) {

                        //if sbas add for example sbas(WAAS)
                        if(availableAugmentation[index].contains("SBAS")){
                            gnssString += availableAugmentation[index] + "(" + selectedSBAS.name() + ")";
                            gnssString += ", ";
                        }else {
                            gnssString += availableAugmentation[index] + ", ";
                        }
                    }
                    index++;
                }

                // Cuts the final ", ", so the example summary ends in SBAS(AUTO).
                gnssString = gnssString.substring(0, gnssString.length() - 2);

                // The boxes are set from the summary text, so they now mirror the receiver and
                // replace whatever onCreate restored from preferences.
                checkboxGps.setChecked(gnssString.contains("GPS"));
                checkboxGalileo.setChecked(gnssString.contains("Galileo"));
                checkboxGLONASS.setChecked(gnssString.contains("GLONASS"));
                checkboxBeiDou.setChecked(gnssString.contains("BeiDou"));


                checkboxQZSS.setChecked(gnssString.contains("QZSS"));
                checkboxIMES.setChecked(gnssString.contains("IMES"));
                checkboxSBAS.setChecked(gnssString.contains("SBAS"));

                gnssTv.setText(gnssString);

                // Controls are shown only when the receiver's blocks are known; the service-area
                // group stays hidden in both branches.
                selectGpsConstellationGroup.setVisibility(View.VISIBLE);
                selectGpsAugmentationGroup.setVisibility(View.VISIBLE);
                selectGpsServiceAreaGroup.setVisibility(View.GONE);
                submitGnss.setVisibility(View.VISIBLE);
                defaultGnss.setVisibility(View.VISIBLE);

            } else {
                gnssTv.setText(getString(R.string.internal_gps_waiting_answer));
                selectGpsConstellationGroup.setVisibility(View.GONE);
                selectGpsAugmentationGroup.setVisibility(View.GONE);
                selectGpsServiceAreaGroup.setVisibility(View.GONE);
                submitGnss.setVisibility(View.GONE);
                defaultGnss.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a dialog that lists the constellation combinations as fixed text, followed by the
     * default-option string.
     */
    public void showGpsConstellationHelp() {

        AlertDialog.Builder gpsConstellationHelp = new AlertDialog.Builder(this);
        gpsConstellationHelp.setTitle(getString(R.string.internal_gps_allowed_constellations));

        String message1 = "GPS | Galileo,\t\t\tGPS | GLONASS,\t\t\tGPS | BeiDou,\n\n" +
                "Galileo | GLONASS,\t\t\tGalileo | BeiDou,\t\t\tGLONASS | BeiDou,\n\n" +
                "GPS | Galileo | GLONASS,\t\t\tGPS | Galileo | BeiDou\n\n\n\n" + getString(R.string.internal_gps_default_option) + "GPS | Galileo | GLONASS";
        gpsConstellationHelp.setMessage(message1);

        //center text
        AlertDialog dialog = gpsConstellationHelp.show();
        // The message view can only be looked up after show(), so the text is centred on the
        // dialog once it is shown.
        TextView messageText = dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    /**
     * Lists the augmentation combinations as fixed text, then appends the default-option,
     * GPS-requirement and IMES strings.
     */
    public void showGpsAugmentationHelp(){
        AlertDialog.Builder gpsAugmentationHelp = new AlertDialog.Builder(this);
        gpsAugmentationHelp.setTitle(getString(R.string.internal_gps_allowed_enhancements));

        String message = "QZSS,\t\t\tSBAS,\n\n" +
                "QZSS | IMES,\t\t\tQZSS | SBAS,\n\n" +
                "QZSS | IMES | SBAS\n\n\n\n" + getString(R.string.internal_gps_default_option) + "QZSS" + getString(R.string.internal_gps_require_gps);
        message += "\n\n" +  getString(R.string.internal_gps_imes_info);

        gpsAugmentationHelp.setMessage(message);
        //center text
        AlertDialog dialog = gpsAugmentationHelp.show();
        TextView messageText = dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }


    /**
     * Builds an SBAS list pairing each system with a localized region name, followed by the two
     * AUTO explanation strings.
     */
    public void showGpsServiceAreaHelp(){
        AlertDialog.Builder gpsServiceAreaHelp = new AlertDialog.Builder(this);
        gpsServiceAreaHelp.setTitle(getString(R.string.internal_gps_sbas_systems));

        String message = "EGNOS: " + getString(R.string.internal_gps_europe) + ",\t\tWAAS: " + getString(R.string.internal_gps_north_america) + ",\t\tMSAS: " + getString(R.string.internal_gps_japan) + "\n" +
                "GAGAN: " + getString(R.string.internal_gps_india) + ",\t\tSDCM: " + getString(R.string.internal_gps_russia) + ",\t\tBDSBAS: " + getString(R.string.china)+ "\n" +
                "SACCSA: " + getString(R.string.south_central_america) + ",\t\tKASS: " + getString(R.string.south_korea) + "\n" +
                "ASECNA: " + getString(R.string.west_africa) + ",\t\tASAL: " + getString(R.string.algeria) + "\n" +
                "AUTO: " + getString(R.string.internal_gps_auto) + "\n";
        message += "\n" + getString(R.string.internal_gps_auto_info1) + "\n";
        message += getString(R.string.internal_gps_auto_info2);

        gpsServiceAreaHelp.setMessage(message);
        //center text
        AlertDialog dialog = gpsServiceAreaHelp.show();
        TextView messageText = dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    /**
     * Converts the two checkbox arrays into the seven-slot block order and checks that one to
     * three constellations are on; only then does it send the set, with the SBAS region, through
     * set_UBX_CFG_GNSS.
     */
    public void sendNewGnssConfiguration(boolean[] checkboxConstellations, boolean[] checkboxAugmentation, SBAS sbas) {

        // Slots follow AvailableGnssAndAugmentationSystems rather than the checkbox arrays, which
        // is why the indices cross below; for example, checkboxAugmentation[2] (SBAS) goes to slot
        // 1.
        int[] parsedNewCfg = new int[]{0, 0, 0, 0, 0, 0, 0};

        //GPS
        if (checkboxConstellations[0]) parsedNewCfg[0] = 1;
        else parsedNewCfg[0] = 0;

        //SBAS
        if (checkboxAugmentation[2]) parsedNewCfg[1] = 1;
        else parsedNewCfg[1] = 0;

        //Galileo
        if (checkboxConstellations[1]) parsedNewCfg[2] = 1;
        else parsedNewCfg[2] = 0;

        //beidou
        if (checkboxConstellations[3]) parsedNewCfg[3] = 1;
        else parsedNewCfg[3] = 0;

        //imes
        if (checkboxAugmentation[1]) parsedNewCfg[4] = 1;
        else parsedNewCfg[4] = 0;

        //QZSS
        if (checkboxAugmentation[0]) parsedNewCfg[5] = 1;
        else parsedNewCfg[5] = 0;

        //GLONASS
        if (checkboxConstellations[2]) parsedNewCfg[6] = 1;
        else parsedNewCfg[6] = 0;

        //number of selected constellations (GPS, Galileo, BeiDou, GLONASS)
        int constellationsCounter = (parsedNewCfg[0] + parsedNewCfg[2] + parsedNewCfg[3] + parsedNewCfg[6]);

        // Only the four constellation slots are counted. Example: GPS, Galileo and GLONASS give
        // 1+1+0+1 = 3 and are sent, while adding BeiDou gives 4 and is refused with a toast.
        if (constellationsCounter > 0 && constellationsCounter < 4) {

            // On acceptance configHasChanged lets the poll thread store the set after its next
            // read; any false return shows the refused-combination toast.
            if (MainActivity.newUDPClient.set_UBX_CFG_GNSS(parsedNewCfg, sbas)) {
                //show toast
                configHasChanged = true;
                Toast.makeText(getApplicationContext(), getString(R.string.internal_gps_gnss_config_successful), Toast.LENGTH_LONG).show();
            } else {
                //reply message is NAK
                Toast.makeText(getApplicationContext(), getString(R.string.internal_gps_gnss_failed_allowed_combination), Toast.LENGTH_LONG).show();
            }
            // Both outcomes clear the blocks and redraw, so the screen shows the waiting text
            // until the poll thread reads what the receiver now holds.
            MainActivity.newUDPClient.configBlocksArrayList = null;
            init(); // re-init the view
        } else if (constellationsCounter == 0) {
            //show toast
            Toast.makeText(getApplicationContext(), getString(R.string.internal_gps_gnss_failed_need_one_constellation), Toast.LENGTH_LONG).show();
        } else if (constellationsCounter == 4) {
            // The 0 and 4 cases send nothing and leave the block list and the view as they were.
            Toast.makeText(getApplicationContext(), getString(R.string.internal_gps_gnss_failed_max_three_constellations), Toast.LENGTH_LONG).show();
        }
    }
}
