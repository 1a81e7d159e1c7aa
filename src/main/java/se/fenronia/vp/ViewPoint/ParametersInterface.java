/*
 * Holds the viewer-side state of the app: display, filter, unit, positioning and popup-window
 * settings, plus per-channel values for two radar channels and a table of wheel slots. Settings
 * are saved to SharedPreferences under the KEY_ strings. restoreFromSharedPref reads them back,
 * using the current field values as defaults, and three save methods write overlapping subsets.
 * loadFromAntenna copies live settings from MainActivity.prmAnt, while loadFromHeader copies a
 * recorded file's header from MainActivity.hdr. Both fill channel[], which the sample, time, depth
 * and velocity conversions read. Several of those conversions and formatters read
 * MainActivity.prmView instead of this instance, so they agree with this object's fields only when
 * prmView is this object.
 */
package se.fenronia.vp.ViewPoint;

import android.content.SharedPreferences;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/** Stores parameters associated with the ViewPoint app and GUI
 *
 */

public class ParametersInterface implements Constants{
    /**
     * Name of the active wheel. loadFromAntenna takes it from wheel[cur_wheel] and loadFromHeader
     * takes it from the file header.
     */
    String wheel_name;

    /**
     * Preference keys. Lookups use the string values, not the constant names, so changing a value
     * makes previously saved data unreachable, and restore then keeps the field's default.
     */
    public static final String KEY_user_language_index = "key_user_language_index";
    public static final String KEY_autoZoom = "key_autoZoom";
    public static final String KEY_tgStrength_0 = "key_tgStrength_0";
    public static final String KEY_tgStrength_1 = "key_tgStrength_1";
    public static final String KEY_exponentialGainStrength_0 = "key_exponentialGainStrength_0";
    public static final String KEY_exponentialGainStrength_1 = "key_exponentialGainStrength_1";
    public static final String KEY_contrastStrength_0 = "key_contrastStrength_0";
    public static final String KEY_contrastStrength_1 = "key_contrastStrength_1";
    public static final String KEY_dynamicContrastStrength_0 = "key_dynamicContrastStrength_0";
    public static final String KEY_dynamicContrastStrength_1 = "key_dynamicContrastStrength_1";
    public static final String KEY_userTInt = "key_userTInt";
    public static final String KEY_userDInt = "key_userDInt";
    public static final String KEY_soilVel = "key_soilVel";
    public static final String KEY_sl_project_name = "key_sl_project_name";
    /**
     * These two keys have no "key_" prefix, so any rename must keep the exact strings for existing
     * saved data to be found.
     */
    public static final String KEY_OPERATOR_NAME = "operator_name";
    public static final String KEY_COMPANY_NAME = "company_name";
    public static final String KEY_sl_project_N = "key_sl_project_N";
    public static final String KEY_minDistInt = "key_minDistInt";
    public static final String KEY_imperial   = "key_imperial";
    public static final String KEY_vertScaleType   = "key_vertScaleType";
    public static final String KEY_userDefaultWheel = "key_userDefaultWheel";
    /**
     * The stored string differs from the constant name. Only the string matters for reading
     * existing preferences.
     */
    public static final String KEY_userDefaultMarkerStandardIndex = "key_userMarkerdStandard";
    public static final String KEY_previousVersionCode = "key_previousVersionCode";
    public static final String KEY_firstAntennaConnectionAfterInstallation = "key_firstAntennaConnectionAfterInstallation";
    public static final String KEY_installed = "key_installed";

    public static final String KEY_accessPointIp  = "key_accessPointIp";
    public static final String KEY_bluetoothGpsName  = "key_blueToothGpsName";
    public static final String KEY_bluetoothPoleHeight = "key_bluetoothPoleHeight";

    public static final String KEY_localeHasBeenSet   = "key_localeHasBeenSet";
    public static final String KEY_dcFilter = "key_dcFilter";
    public static final String KEY_gausFilter = "key_gausFiler";
    public static final String KEY_gausWindow = "key_gausWindow";
    public static final String KEY_gausWidth  = "key_gausWidth";
    public static final String KEY_confirmFirmware = "key_confirm_firmware";
    public static final String KEY_confirmFPGA = "key_confirm_FPGA";
    public static final String KEY_mapIsReady   = "key_mapIsReady";
    public static final String KEY_mapViewMode = "key_mapViewMode";
    public static final String KEY_markerMirror = "key_markerMirror";
    public static final String KEY_mapTypeIndex = "key_mapTypeIndex";
    public static final String KEY_corporateLogoName = "key_corporateLogoName";
    public static final String KEY_lastUserLat   = "key_lastUserLat";
    public static final String KEY_lastUserLon   = "key_lastUserLon";
    public static final String KEY_developersMode   = "key_developersMode";
    public static final String KEY_markerOrder   = "key_markerOrder";
    public static final String KEY_advancedSettingsMode   = "key_advancedSettingsMode";
    public static final String KEY_showQuickMarkerMenu   = "key_showQuickMarkerMenu";
    public static final String KEY_showBottomToolbar   = "key_showBottomToolbar";
    public static final String KEY_showMap   = "key_showMap";
    public static final String KEY_automaticMeasurementDirection   = "key_automaticMeasurementDirection";
    public static final String KEY_posSystemMode = "key_posSystemMode";
    public static final String KEY_selectedGpsMode = "key_selectedGpsMode";
    public static final String KEY_eula = "key_eula";
    public static final String KEY_isHotspotAllowed = "key_hotspot";

    public static final String KEY_constellationGps  = "key_configGPS";
    public static final String KEY_constellationGalileo  = "key_configGalileo";
    public static final String KEY_constellationGLONASS  = "key_configGLONASS";
    public static final String KEY_constellationBeiDou  = "key_configBeiDou";
    public static final String KEY_augmentationQZSS  = "key_configQZSS";
    public static final String KEY_augmentationIMES  = "key_configIMES";
    public static final String KEY_augmentationSBAS  = "key_configSBAS";
    public static final String KEY_selectedSbasIndex = "key_selectedSbasIndex";

    public static final String KEY_filterPopupWindowXpos = "key_filterPopupWindowXpos";
    public static final String KEY_filterPopupWindowYpos = "key_filterPopupWindowYpos";
    public static final String KEY_filterPopupWindowClickedClose = "key_filterPopupWindowClickedClose";

    public static final String KEY_multiFunctionPopupWindowXpos = "key_multiFunctionPopupWindowXpos";
    public static final String KEY_multiFunctionPopupWindowYpos = "key_multiFunctionPopupWindowYpos";

    public static final String KEY_manualControlPopupWindowXpos = "key_manualControlPopupWindowXpos";
    public static final String KEY_manualControlPopupWindowYpos = "key_manualControlPopupWindowYpos";
    public static final String KEY_manualControlPopupWindowClickedClose = "key_manualControlPopupWindowClickedClose";
    public static final String KEY_quickMarkerPopUpWindowXPos = "key_quickMarkerPopUpWindowXPos";
    public static final String KEY_quickMarkerPopUpWindowYPos = "key_quickMarkerPopUpWindowYPos";

    public static final String KEY_HfLfSyncEnabled = "key_hfLfSyncEnabled";
    public static final String KEY_syncOffHfOn = "key_syncOffHfOn";
    public static final String KEY_filterPopupGainMode = "key_filterPopupGainMode";
    public static final String KEY_bkgRemovalEnabled_0 = "key_bkgRemovalEnabled_0";
    public static final String KEY_bkgRemovalEnabled_1 = "key_bkgRemovalEnabled_1";
    public static final String KEY_bkgSeekbarProgress = "key_bkgSeekbarProgress";

    /**
     * Read by restoreFromSharedPref and written by saveToSharedPref into generatePdf.
     */
    public static final String KEY_GENERATE_PDF   = "generate_pdf";
    public static final String KEY_selectedRadargramColor   = "key_radargramColorScale";
    public static final String KEY_dacAdcVoltageCurrent = "key_dacAdcVoltageCurrent";
    public static final String KEY_dacAdcChannelCheckedId = "key_dacAdcChannelCheckedId";
    public static final String KEY_dacAdcCurrentChannel = "key_dacAdcCurrentChannel";


    /**
     * Codes for the positioning source. In this class, only ANDROID_MOCK_GPS is assigned, to
     * selectedGpsMode in loadFromAntenna.
     */
    public static int INTERNAL_GPS =0;
    public static int EXTERNAL_GPS=1;
    public static int EXTERNAL_GPS_TIME_PULSE=2;
    public static int TOTAL_STATION=3;
    public static int ANDROID_MOCK_GPS=4;
    public static int BLUETOOTH_GPS=5;

    /**
     * Only restored and saved in this class. Nothing here changes it.
     */
    int previousVersionCode = 0;
    public boolean firstAntennaConnectionAfterInstallation = false;
    public boolean eulaHasBeenAccepted = false;
    public boolean userHasAcceptedBluetoothConfirmation = false;
    public boolean developerMode=false;
    public byte mea_mode;
    /**
     * Samples per trace, taken from the antenna or the header. Any value above 1000 limits
     * max_zoom to 2.
     */
    public short eth_smp;
    /**
     * Character code stored in a short. loadFromHeader sets 'W', 'T', 'E' or 'M', and only 'T'
     * switches the horizontal unit to seconds.
     */
    public short t_source;
    /**
     * Copied from the antenna's gps_mode. Value 1 forces posSystemMode to 0, and value 3 together
     * with posSystemMode 1 selects the mock GPS source.
     */
    byte gpsMode = 1;
    public int posSystemMode = 0;
    public String bluetoothGpsName= "";
    // first index is antenna index
    public Header.HeaderChannel[] channel = new Header.HeaderChannel[2];
    /**
     * Signed wheel calibration. setTrigIntervals multiplies its magnitude by the distance interval
     * to get a trigger count, and uses its sign to choose the direction sent to the antenna.
     */
    public double wheel_calibration;
    String antennaName = "";
    /**
     * Copied from the header in loadFromHeader and not otherwise used in this class.
     */
    float x_shift, y_shift;
    public boolean installed = false;
    public boolean rawFile = false;
    public boolean isHotSpotModeAllowed = false;
    public boolean ggaMessageHasBeenReceived = false;
    public float ggaMessageReceivedTime = 0;
    public float bluetoothPoleHeight = 0f;

    /**
     * Per-channel override of the zero level. loadFromAntenna applies it only when it is greater
     * than 0, so both the default -1 and 0 leave the antenna's value in place.
     */
    public short[] userZeroLevel = new short[]{-1, -1};
    /**
     * Starts as the IPv4 limited broadcast address until a stored value is restored.
     */
    public String accessPointIp = "255.255.255.255";
    public boolean hotSpotMode = false;
    /**
     * Direction value passed to the antenna's m_dir. setTrigIntervals sends its negation when the
     * wheel calibration is negative.
     */
    public byte mea_dir = 1;

    /**
     * Distance interval actually achieved after rounding down to a whole number of wheel triggers,
     * for example 0.1982 rather than 0.2 when the calibration is 333.
     */
    public double realDInt = 0.2;
    /**
     * realDInt converted to the display unit: multiplied by M_2_IN when imperial is set, left
     * unchanged otherwise.
     */
    double scaleDInt;
    /**
     * Working intervals used by setTrigIntervals. loadFromAntenna copies them from the persisted
     * userInput* fields below, and loadFromHeader overwrites them from the file.
     */
    public float userTInt = 0.05f, userDInt = 0.2f;
    public float userInputTimeInterval = 0.05f;
    public float userInputDistanceInterval = 0.2f;

    /**
     * One entry per wheel slot, allocated in the constructor and refilled by loadFromAntenna.
     */
    InterfaceWheel[] wheel = new InterfaceWheel[ParametersAntenna.WHEELS_NUM];
    /**
     * Index into wheel[]. loadFromAntenna resets it to 0 when the antenna reports a value outside
     * 0..WHEELS_NUM-1.
     */
    int cur_wheel = 0;
    int max_zoom = MAX_ZOOM;
    int userDefaultWheel = 0;
    public boolean imperial = false;
    /**
     * Soil velocity in m/µs, matching formatSoilVelocity's parameter. calculateTimeZeroSample
     * divides it by 1000 to get m/ns, and getDiElectricConstant multiplies its argument by
     * 1,000,000 to get m/s.
     */
    public float soilVelocity = 120.0f;
    public int vertScaleType = 0;
    public int delaySlope = 65536;
    /**
     * The gain and contrast arrays are indexed by channel 0 and 1. They are persisted as floats
     * because SharedPreferences has no double type, so reloaded values carry float precision.
     */
    public double[] linearGainStrength = new double[]{15.0, 15.0};
    public double[] exponentialGainStrength = new double[]{15.0, 15.0};
    public double[] contrastStrength = new double[]{0.0, 0.0};
    public double[] dynamicContrastStrength = new double[]{0.0, 0.0};
    public byte dcFilter = 0;
    public byte gausFilter = 1;
    public boolean oldDynamicGainEnabled = false;
    public boolean newDynamicGainEnabled = false;
    public boolean[] newBkgFilterEnabled = new boolean[]{false, false};
    public int[] newBkgWindow = new int[]{50, 50};
    public int bkgSeekbarProgress = 0;
    int gausWindow = 41;
    int gausWidth = 8;
    String sl_project_name = "sl_project";
    String company_name = "";
    public String operator_name = "";
    int sl_project_N = 1;
    public boolean generatePdf = true;
    boolean autoZoom = true;
    public boolean dielectricMode = true;
    public boolean updateAllChannels = true;
    public boolean syncOffHfOn = true;

    /**
     * Per-channel availability copied from the antenna in loadFromAntenna.
     */
    public boolean[] chnAllowed = new boolean[]{true, true};
    public boolean[] chnActive = new boolean[]{true, true};
    public float zoomTotal = 1.0f;
    float minDistInt = 0.01f;
    /**
     * Popup positions start at -1 and stay there until a saved position is restored.
     */
    public int filterPopupWindowXPos = -1;
    public int filterPopupWindowYPos = -1;
    public int multiFunctionPopupWindowXPos = -1;
    public int multiFunctionPopupWindowYPos = -1;

    public boolean manualControlPopupWindowClickedClose = false;
    public int manualControlPopupWindowXPos = -1;
    public int manualControlPopupWindowYPos = -1;

    int quickMarkerPopupWindowXPos = -1;
    int quickMarkerPopupWindowYPos = -1;

    public boolean filterPopupWindowClickedClose = false;

    public int selectedGpsMode = 0;
    public int userDefaultMarkersStandardIndex=0;
    int userLanguageIndex =0;
    public int selctedTrackFilterIndex =0;
    public int selectedMarkerFilterIndex =0;
    boolean restartDialogIsShowing=false;
    public boolean mapIsReady=false;
    boolean confirmFirmwareUpgrade=false;
    boolean confirmFPGAUpgrade=false;
    boolean localeHasBeenSet=false;
    public boolean mapViewMode =true;
    boolean advancedSettingsMode=false;
    boolean mirrorMarkers=true;
    public int selectedMapTypeIndex =3;
    /**
     * Starts null. Android's editor treats putString with a null value as removing the key, so the
     * next restore keeps whatever value the field holds.
     */
    public String corporateLogoFileName =null;
    public float lastUserLat=0;
    public float lastUserLon=0;

    /**
     * Unit labels use the micro sign. Metric or imperial is chosen by getSpeedUnit and
     * getDepthUnit.
     */
    String soilVelUnitMetric = "[m/\u00b5S]";
    String soilVelUnitImperial = "[ft/\u00b5S]";
    String unitStringMetric = "[m]";
    String unitStringImperial ="[ft]";
    /**
     * DecimalFormat patterns: time gets one decimal (12.345 gives "12.3"), depth gets two,
     * velocity none, and distance intervals get two or three (0.2 gives "0.20", 0.125 gives
     * "0.125"). The decimal separator follows the default locale.
     */
    DecimalFormat timeFormatter = new DecimalFormat("##0.0");
    DecimalFormat depthFormatter = new DecimalFormat("##0.00");
    DecimalFormat soilVelocityFormatter = new DecimalFormat("###");
    DecimalFormat dielectricFormatter = new DecimalFormat("##.0");
    DecimalFormat distanceIntervalFormatter = new DecimalFormat("#0.00#");
    public final byte DEFAULT_PIXEL = 2;
    boolean showQuickMarkerMenu =true;
    int markerOrder = 0;

    public boolean showBottomToolbar =true;
    public boolean showMap =true;
    public boolean autoMeasurementDirection =true;
    public byte channelMode = 0;
    /**
     * getSampleEquivalent reads index 3 as a sample row in the other channel's sample scale.
     */
    public int[] crossHairPosition = new int[]{0, 0, 0, 0};
    public boolean userWantsCrossHair = false;
    public boolean crossHairDisappearedInX = false;
    public boolean crossHairFutureXIsAllowed = false;

    public boolean dacAdcThreadIsReady=true;
    public boolean dacAdcUserWantsToListen = false;
    public float dacAdcVoltageCurrent =0;
    public int dacAdcChannelCheckedId = R.id.dac_adc_channel_settings_radio_group_hv;
    /**
     * Default 4 until restored from preferences.
     */
    public int dacAdcCurrentChannel = 4;
    public int selectedRadargramColor = 0;


    /** Constructor initializing basic parameters
     *
     */
    ParametersInterface() {
        // Fills both channel slots and every wheel slot up front, so the loaders can assign fields
        // on the existing objects without null checks.
        for (int i=0; i<2; i++)
            this.channel[i] = new Header.HeaderChannel();
        for (int i=0; i<ParametersAntenna.WHEELS_NUM; i++)
            this.wheel[i] = new InterfaceWheel();
    }

    /** Setup time and distance intervals from the wheel calibration
     *
     * @param doTransmit Set if parameters should be transferred to the antenna parameters
     * @return 0 on success, -1 if the wheel calibration is zero
     */
    public int setTrigIntervals(boolean doTransmit) {
        // Returns -1 for a zero calibration before any field changes, so realDInt, scaleDInt and
        // the antenna values keep their previous state.
        Log.d("trig_interval_debug", "setTrigIntervals call: ");
        double calib;

        calib = wheel_calibration;
        if (wheel_calibration == 0){
            return -1;
        } else if (wheel_calibration < 0) {
            // For a negative calibration, the magnitude drives the interval and only the direction
            // sent to the antenna is flipped.
            calib = Math.abs(calib);
            if (doTransmit)  MainActivity.prmAnt.m_dir=(byte)-mea_dir;
        } else {
            if (doTransmit) MainActivity.prmAnt.m_dir=mea_dir;
        }

        // The cast truncates. Example: calibration 500 and userDInt 0.2 give 100 triggers and
        // realDInt 0.2, while calibration 333 gives 66 triggers and realDInt 66/333 ≈ 0.1982.
        int wheelTrigger = (int)(calib*userDInt);
        // Clamps to at least one trigger. When calib times userDInt is below 1, the real interval
        // becomes 1/calib instead of zero.
        if (wheelTrigger<1) wheelTrigger=1;
        realDInt = wheelTrigger / calib;
        scaleDInt = realDInt;
        if (imperial)
            scaleDInt *= M_2_IN;
        // With doTransmit false, only realDInt and scaleDInt change and prmAnt is left as it was.
        if (doTransmit) {
            MainActivity.prmAnt.t_int_wheel = wheelTrigger;
            // Converts seconds to milliseconds. The small addend stops a float product just under
            // a whole number from truncating one step low; for example, 0.05 gives 50.
            MainActivity.prmAnt.t_int_time = (int)(userTInt*1000.+0.0001);
        }
        return 0;
    }

    /**
     * Returns today's date as yyyy-MM-dd. The English locale keeps the digits and format
     * independent of the device locale.
     */
    public String getCurrentDate(){
        Calendar c = Calendar.getInstance();

        String dateFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat( dateFormat, Locale.ENGLISH );

        return sdf.format(c.getTime());
    }

    /** Restore some parameters form the shared resources
     *
     * @param settings Shared resources
     */
    public void restoreFromSharedPref(SharedPreferences settings) {
        // Each getter uses the field's current value as its default, so a missing key leaves that
        // field unchanged. A key stored under a different type makes the getter throw
        // ClassCastException.
        advancedSettingsMode = settings.getBoolean(KEY_advancedSettingsMode, advancedSettingsMode);
        generatePdf = settings.getBoolean(KEY_GENERATE_PDF, generatePdf);
        // Restores into userInputTimeInterval and userInputDistanceInterval, not the working
        // userTInt and userDInt. loadFromAntenna copies them across later.
        userInputTimeInterval = settings.getFloat(KEY_userTInt, userInputTimeInterval);
        userInputDistanceInterval = settings.getFloat(KEY_userDInt, userInputDistanceInterval);
        soilVelocity = settings.getFloat(KEY_soilVel, soilVelocity);
        vertScaleType = settings.getInt(KEY_vertScaleType, vertScaleType);
        linearGainStrength[0]  = settings.getFloat(KEY_tgStrength_0, (float) linearGainStrength[0]);
        linearGainStrength[1]  = settings.getFloat(KEY_tgStrength_1, (float) linearGainStrength[1]);
        exponentialGainStrength[0]  = settings.getFloat(KEY_exponentialGainStrength_0, (float) exponentialGainStrength[0]);
        exponentialGainStrength[1]  = settings.getFloat(KEY_exponentialGainStrength_1, (float) exponentialGainStrength[1]);
        contrastStrength[0] = settings.getFloat(KEY_contrastStrength_0, (float) contrastStrength[0]);
        contrastStrength[1] = settings.getFloat(KEY_contrastStrength_1, (float) contrastStrength[1]);
        dynamicContrastStrength[0] = settings.getFloat(KEY_dynamicContrastStrength_0, (float) dynamicContrastStrength[0]);
        dynamicContrastStrength[1] = settings.getFloat(KEY_dynamicContrastStrength_1, (float) dynamicContrastStrength[1]);


        filterPopupWindowXPos = settings.getInt(KEY_filterPopupWindowXpos, filterPopupWindowXPos);
        filterPopupWindowYPos = settings.getInt(KEY_filterPopupWindowYpos, filterPopupWindowYPos);
        filterPopupWindowClickedClose = settings.getBoolean(KEY_filterPopupWindowClickedClose, filterPopupWindowClickedClose);

        updateAllChannels = settings.getBoolean(KEY_HfLfSyncEnabled, updateAllChannels);
        syncOffHfOn = settings.getBoolean(KEY_syncOffHfOn, syncOffHfOn);
        newDynamicGainEnabled = settings.getBoolean(KEY_filterPopupGainMode, newDynamicGainEnabled);
        newBkgFilterEnabled[0] = settings.getBoolean(KEY_bkgRemovalEnabled_0, newBkgFilterEnabled[0]);
        newBkgFilterEnabled[1] = settings.getBoolean(KEY_bkgRemovalEnabled_1, newBkgFilterEnabled[1]);
        bkgSeekbarProgress = settings.getInt(KEY_bkgSeekbarProgress, bkgSeekbarProgress);

        manualControlPopupWindowXPos = settings.getInt(KEY_manualControlPopupWindowXpos, manualControlPopupWindowXPos);
        manualControlPopupWindowYPos = settings.getInt(KEY_manualControlPopupWindowYpos, manualControlPopupWindowYPos);
        manualControlPopupWindowClickedClose = settings.getBoolean(KEY_manualControlPopupWindowClickedClose, manualControlPopupWindowClickedClose);

        multiFunctionPopupWindowXPos = settings.getInt(KEY_multiFunctionPopupWindowXpos, multiFunctionPopupWindowXPos);
        multiFunctionPopupWindowYPos = settings.getInt(KEY_multiFunctionPopupWindowYpos, multiFunctionPopupWindowYPos);

        quickMarkerPopupWindowXPos = settings.getInt(KEY_quickMarkerPopUpWindowXPos, quickMarkerPopupWindowXPos);
        quickMarkerPopupWindowYPos = settings.getInt(KEY_quickMarkerPopUpWindowYPos, quickMarkerPopupWindowYPos);

        developerMode = settings.getBoolean(KEY_developersMode, developerMode);
        firstAntennaConnectionAfterInstallation = settings.getBoolean(KEY_firstAntennaConnectionAfterInstallation, firstAntennaConnectionAfterInstallation);
        previousVersionCode = settings.getInt(KEY_previousVersionCode, previousVersionCode);

        // Filters are stored as ints and cast back to byte, so a stored value outside -128..127
        // wraps.
        dcFilter = (byte)settings.getInt(KEY_dcFilter, dcFilter);
        gausFilter = (byte)settings.getInt(KEY_gausFilter, gausFilter);
        gausWindow = settings.getInt(KEY_gausWindow, gausWindow);
        gausWidth = settings.getInt(KEY_gausWidth, gausWidth);
        sl_project_name = settings.getString(KEY_sl_project_name, sl_project_name);
        operator_name = settings.getString(KEY_OPERATOR_NAME, operator_name);
        company_name = settings.getString(KEY_COMPANY_NAME, company_name);
        sl_project_N = settings.getInt(KEY_sl_project_N, sl_project_N);
        minDistInt = settings.getFloat(KEY_minDistInt, minDistInt);
        imperial = settings.getBoolean(KEY_imperial, imperial);
        userDefaultWheel = settings.getInt(KEY_userDefaultWheel, userDefaultWheel);
        userDefaultMarkersStandardIndex = settings.getInt(KEY_userDefaultMarkerStandardIndex, userDefaultMarkersStandardIndex);
        autoZoom = settings.getBoolean(KEY_autoZoom, autoZoom);
        userLanguageIndex =settings.getInt(KEY_user_language_index, userLanguageIndex);
        mapIsReady= settings.getBoolean(KEY_mapIsReady, mapIsReady);
        confirmFirmwareUpgrade = settings.getBoolean(KEY_confirmFirmware, confirmFirmwareUpgrade);
        confirmFPGAUpgrade = settings.getBoolean(KEY_confirmFPGA, confirmFPGAUpgrade);
        localeHasBeenSet = settings.getBoolean(KEY_localeHasBeenSet, localeHasBeenSet);
        mapViewMode = settings.getBoolean(KEY_mapViewMode, mapViewMode);
        mirrorMarkers = settings.getBoolean(KEY_markerMirror, mirrorMarkers);
        selectedMapTypeIndex = settings.getInt(KEY_mapTypeIndex, selectedMapTypeIndex);
        corporateLogoFileName = settings.getString(KEY_corporateLogoName, corporateLogoFileName);
        showQuickMarkerMenu = settings.getBoolean(KEY_showQuickMarkerMenu, showQuickMarkerMenu);
        lastUserLat = settings.getFloat(KEY_lastUserLat, lastUserLat);
        lastUserLon = settings.getFloat(KEY_lastUserLon, lastUserLon);
        markerOrder = settings.getInt(KEY_markerOrder, markerOrder);
        showMap = settings.getBoolean(KEY_showMap, showMap);
        showBottomToolbar = settings.getBoolean(KEY_showBottomToolbar, showBottomToolbar);
        autoMeasurementDirection = settings.getBoolean(KEY_automaticMeasurementDirection, autoMeasurementDirection);
        posSystemMode = settings.getInt(KEY_posSystemMode, posSystemMode);
        selectedGpsMode = settings.getInt(KEY_selectedGpsMode, selectedGpsMode);

        bluetoothGpsName = settings.getString(KEY_bluetoothGpsName, bluetoothGpsName);
        installed = settings.getBoolean(KEY_installed, installed);
        accessPointIp = settings.getString(KEY_accessPointIp, accessPointIp);


        eulaHasBeenAccepted = settings.getBoolean(KEY_eula, eulaHasBeenAccepted);
        isHotSpotModeAllowed = settings.getBoolean(KEY_isHotspotAllowed, isHotSpotModeAllowed);

        // Writes straight into MainActivity.prmAnt, so prmAnt must already exist when this is
        // called. Its current values act as the defaults.
        MainActivity.prmAnt.checkboxConstellation[0] = settings.getBoolean(KEY_constellationGps, MainActivity.prmAnt.checkboxConstellation[0]);
        MainActivity.prmAnt.checkboxConstellation[1] = settings.getBoolean(KEY_constellationGalileo, MainActivity.prmAnt.checkboxConstellation[1]);
        MainActivity.prmAnt.checkboxConstellation[2] = settings.getBoolean(KEY_constellationGLONASS, MainActivity.prmAnt.checkboxConstellation[2]);
        MainActivity.prmAnt.checkboxConstellation[3] = settings.getBoolean(KEY_constellationBeiDou, MainActivity.prmAnt.checkboxConstellation[3]);

        MainActivity.prmAnt.checkboxAugmentation[0] = settings.getBoolean(KEY_augmentationQZSS, MainActivity.prmAnt.checkboxAugmentation[0]);
        MainActivity.prmAnt.checkboxAugmentation[1] = settings.getBoolean(KEY_augmentationIMES, MainActivity.prmAnt.checkboxAugmentation[1]);
        MainActivity.prmAnt.checkboxAugmentation[2] = settings.getBoolean(KEY_augmentationSBAS, MainActivity.prmAnt.checkboxAugmentation[2]);
        MainActivity.prmAnt.selectedSbasIndex = settings.getInt(KEY_selectedSbasIndex, MainActivity.prmAnt.selectedSbasIndex);
        bluetoothPoleHeight = settings.getFloat(KEY_bluetoothPoleHeight, bluetoothPoleHeight);
        selectedRadargramColor = settings.getInt(KEY_selectedRadargramColor, selectedRadargramColor);
        dacAdcVoltageCurrent = settings.getFloat(KEY_dacAdcVoltageCurrent, dacAdcVoltageCurrent);
        dacAdcChannelCheckedId = settings.getInt(KEY_dacAdcChannelCheckedId, dacAdcChannelCheckedId);
        dacAdcCurrentChannel = settings.getInt(KEY_dacAdcCurrentChannel, dacAdcCurrentChannel);



    }

    /** Stores map parameters to the shared resources
     *
     * @param settings Shared resources
     */
    public void saveMapSettingstoSharedPreferences(SharedPreferences settings) {
        // Persists only the map type and the last user position. commit writes synchronously on
        // the calling thread, and its boolean result is not checked.
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(KEY_mapTypeIndex, selectedMapTypeIndex);
        editor.putFloat(KEY_lastUserLat, lastUserLat);
        editor.putFloat(KEY_lastUserLon, lastUserLon);

        editor.commit();
    }

    /** Store some parameters to the shared resources
     *
     * @param settings Shared resources
     */
    public void saveToSharedPref(SharedPreferences settings) {
        // Writes the general settings. It skips the popup positions, sync flags,
        // background-removal state and toolbar flags, which saveUserParametersToSharedPreferences
        // writes, but both methods write the gain and contrast values.
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(KEY_advancedSettingsMode, advancedSettingsMode);
        editor.putBoolean(KEY_imperial, imperial);
        editor.putFloat(KEY_userTInt, userInputTimeInterval);
        editor.putFloat(KEY_userDInt, userInputDistanceInterval);
        editor.putFloat(KEY_soilVel, soilVelocity);
        editor.putInt(KEY_vertScaleType, vertScaleType);
        editor.putFloat(KEY_tgStrength_0, (float) linearGainStrength[0]);
        editor.putFloat(KEY_tgStrength_1, (float) linearGainStrength[1]);
        editor.putFloat(KEY_exponentialGainStrength_0, (float) exponentialGainStrength[0]);
        editor.putFloat(KEY_exponentialGainStrength_1, (float) exponentialGainStrength[1]);
        editor.putFloat(KEY_contrastStrength_0, (float) contrastStrength[0]);
        editor.putFloat(KEY_contrastStrength_1, (float) contrastStrength[1]);
        editor.putFloat(KEY_dynamicContrastStrength_0, (float) dynamicContrastStrength[0]);
        editor.putFloat(KEY_dynamicContrastStrength_1, (float) dynamicContrastStrength[1]);
        editor.putBoolean(KEY_firstAntennaConnectionAfterInstallation, firstAntennaConnectionAfterInstallation);
        editor.putInt(KEY_previousVersionCode, previousVersionCode);
        editor.putBoolean(KEY_developersMode, developerMode);
        editor.putInt(KEY_dcFilter, dcFilter);
        editor.putInt(KEY_gausFilter, gausFilter);
        editor.putInt(KEY_gausWindow, gausWindow);
        editor.putInt(KEY_gausWidth, gausWidth);
        editor.putString(KEY_sl_project_name, sl_project_name);
        editor.putInt(KEY_sl_project_N, sl_project_N);
        editor.putFloat(KEY_minDistInt, minDistInt);
        editor.putString(KEY_OPERATOR_NAME,operator_name);
        editor.putString(KEY_COMPANY_NAME, company_name);
        editor.putBoolean(KEY_GENERATE_PDF, generatePdf);
        editor.putInt(KEY_userDefaultWheel, userDefaultWheel);
        editor.putInt(KEY_userDefaultMarkerStandardIndex, userDefaultMarkersStandardIndex);
        editor.putBoolean(KEY_autoZoom, autoZoom);
        editor.putInt(KEY_user_language_index, userLanguageIndex);
        editor.putBoolean(KEY_mapIsReady, mapIsReady);
        editor.putBoolean(KEY_confirmFirmware, confirmFirmwareUpgrade);
        editor.putBoolean(KEY_confirmFPGA, confirmFPGAUpgrade);
        editor.putBoolean(KEY_localeHasBeenSet, localeHasBeenSet);
        editor.putInt(KEY_user_language_index, userLanguageIndex);
        editor.putBoolean(KEY_mapViewMode, mapViewMode);
        editor.putBoolean(KEY_markerMirror, mirrorMarkers);
        editor.putInt(KEY_mapTypeIndex, selectedMapTypeIndex);
        editor.putString(KEY_corporateLogoName, corporateLogoFileName);
        editor.putBoolean(KEY_showQuickMarkerMenu, showQuickMarkerMenu);
        editor.putInt(KEY_markerOrder, markerOrder);
        editor.putBoolean(KEY_automaticMeasurementDirection, autoMeasurementDirection);
        editor.putInt(KEY_posSystemMode, posSystemMode);
        editor.putInt(KEY_selectedGpsMode, selectedGpsMode);
        editor.putString(KEY_bluetoothGpsName, bluetoothGpsName);
        editor.putBoolean(KEY_installed, installed);
        editor.putString(KEY_accessPointIp, accessPointIp);


        editor.putBoolean(KEY_eula, eulaHasBeenAccepted);
        editor.putBoolean(KEY_isHotspotAllowed, isHotSpotModeAllowed);

        // Reads the GNSS checkboxes from MainActivity.prmAnt, mirroring the restore, so prmAnt
        // must exist here too.
        editor.putBoolean(KEY_constellationGps, MainActivity.prmAnt.checkboxConstellation[0]);
        editor.putBoolean(KEY_constellationGalileo, MainActivity.prmAnt.checkboxConstellation[1]);
        editor.putBoolean(KEY_constellationGLONASS, MainActivity.prmAnt.checkboxConstellation[2]);
        editor.putBoolean(KEY_constellationBeiDou, MainActivity.prmAnt.checkboxConstellation[3]);

        editor.putBoolean(KEY_augmentationQZSS, MainActivity.prmAnt.checkboxAugmentation[0]);
        editor.putBoolean(KEY_augmentationIMES, MainActivity.prmAnt.checkboxAugmentation[1]);
        editor.putBoolean(KEY_augmentationSBAS, MainActivity.prmAnt.checkboxAugmentation[2]);
        editor.putInt(KEY_selectedSbasIndex, MainActivity.prmAnt.selectedSbasIndex);

        editor.putFloat(KEY_bluetoothPoleHeight, bluetoothPoleHeight);
        editor.putInt(KEY_selectedRadargramColor, selectedRadargramColor);
        editor.putFloat(KEY_dacAdcVoltageCurrent, dacAdcVoltageCurrent);
        editor.putInt(KEY_dacAdcChannelCheckedId, dacAdcChannelCheckedId);
        editor.putInt(KEY_dacAdcCurrentChannel, dacAdcCurrentChannel);



        // Synchronous write. All puts above are applied together when it succeeds.
        editor.commit();

    }

    /** Stores radar processing parameters
     *
     * @param settings  Shared resources
     */
    public void saveUserParametersToSharedPreferences(SharedPreferences settings){
        // Counterpart to saveToSharedPref for filter-panel and window state. Calling both stores a
        // full set of the keys restoreFromSharedPref reads.
        Log.d("sharedPref", "save user parameters: ");
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(KEY_tgStrength_0, (float) linearGainStrength[0]);
        editor.putFloat(KEY_tgStrength_1, (float) linearGainStrength[1]);
        editor.putFloat(KEY_exponentialGainStrength_0, (float) exponentialGainStrength[0]);
        editor.putFloat(KEY_exponentialGainStrength_1, (float) exponentialGainStrength[1]);
        editor.putFloat(KEY_contrastStrength_0, (float) contrastStrength[0]);
        editor.putFloat(KEY_contrastStrength_1, (float) contrastStrength[1]);
        editor.putFloat(KEY_dynamicContrastStrength_0, (float) dynamicContrastStrength[0]);
        editor.putFloat(KEY_dynamicContrastStrength_1, (float) dynamicContrastStrength[1]);
        editor.putInt(KEY_filterPopupWindowXpos, filterPopupWindowXPos);
        editor.putInt(KEY_filterPopupWindowYpos, filterPopupWindowYPos);
        editor.putBoolean(KEY_filterPopupWindowClickedClose, filterPopupWindowClickedClose);
        editor.putBoolean(KEY_HfLfSyncEnabled, updateAllChannels);
        editor.putBoolean(KEY_syncOffHfOn, syncOffHfOn);
        editor.putBoolean(KEY_filterPopupGainMode, newDynamicGainEnabled);
        editor.putBoolean(KEY_bkgRemovalEnabled_0, newBkgFilterEnabled[0]);
        editor.putBoolean(KEY_bkgRemovalEnabled_1, newBkgFilterEnabled[1]);
        editor.putInt(KEY_bkgSeekbarProgress, bkgSeekbarProgress);
        editor.putInt(KEY_manualControlPopupWindowXpos, manualControlPopupWindowXPos);
        editor.putInt(KEY_manualControlPopupWindowYpos, manualControlPopupWindowYPos);
        editor.putBoolean(KEY_manualControlPopupWindowClickedClose, manualControlPopupWindowClickedClose);
        editor.putInt(KEY_multiFunctionPopupWindowXpos, multiFunctionPopupWindowXPos);
        editor.putInt(KEY_multiFunctionPopupWindowYpos, multiFunctionPopupWindowYPos);
        editor.putInt(KEY_quickMarkerPopUpWindowXPos, quickMarkerPopupWindowXPos);
        editor.putInt(KEY_quickMarkerPopUpWindowYPos, quickMarkerPopupWindowYPos);
        editor.putBoolean(KEY_showMap, showMap);
        editor.putBoolean(KEY_showBottomToolbar, showBottomToolbar);
        editor.commit();
    }
    /**
     * Time is in nanoseconds when smpFrequency is in MHz. Example: smpFrequency 5000 gives 0.2 per
     * sample; zero_lev 20 gives a first arrival at 4.0; ant_sep 0.12 at 0.12 m/ns takes 1.0; so
     * time zero is 3.0, which is sample 15. The result can be negative, and the cast truncates
     * toward zero.
     */
    public int calculateTimeZeroSample(int channelIndex) {

        short header_zero_lev = channel[channelIndex].zero_lev;

        //calculation of the time zero from header values
        double soilVel = MainActivity.prmView.soilVelocity/1000.0;
        double timeBetweenTransmitterAndReceiver = channel[channelIndex].ant_sep/soilVel;
        double timeForOneSample = 1000.0/channel[channelIndex].smpFrequency;
        double timeToFirstArrival = timeForOneSample*header_zero_lev;
        double timeToTimeZero = timeToFirstArrival - timeBetweenTransmitterAndReceiver;
        Log.d("timeZero_debug","timeBetweenTransmitterAndReceiver: " + timeBetweenTransmitterAndReceiver
                + "\ntimeForOneSample: " + timeForOneSample
                +"\ntimeToFirstArrival: " + timeToFirstArrival
                +"\ntimeToTimeZero: " + timeToTimeZero
                +"\nchannel[channelIndex].ant_sep: "  + channel[channelIndex].ant_sep);


        return (int) (timeToTimeZero/timeForOneSample)  ;
    }

    public int calculateDepthZeroSample(int channelIndex) {
        // Adds back the direct-wave travel, in samples, to the time-zero sample. With the numbers
        // above, that gives 15 + 5 = 20. Because each term is truncated separately, the sum can
        // differ from zero_lev by one.
        return (calculateTimeZeroSample(channelIndex) + (int) ((channel[channelIndex].ant_sep/(MainActivity.prmView.soilVelocity/1000.0))/(1000.0/channel[channelIndex].smpFrequency))  ) ;
    }

    /**
     * Maps crossHairPosition[3] from one channel's sample scale to the other's. It removes the
     * other channel's zero_lev+1, scales by the frequency ratio and adds this channel's zero_lev.
     * Example for ch 0: row 101 and channel-1 zero 20 give 80; with frequencies 5000 and 2500 that
     * becomes 160, plus channel-0 zero 30 gives 190.
     */
    public int getSampleEquivalent(int ch){
        if(ch ==0){
            return (int) ((MainActivity.prmView.crossHairPosition[3] - (channel[1].zero_lev+1))*channel[0].smpFrequency/channel[1].smpFrequency + channel[0].zero_lev);
        }
        else{
            return (int) ((MainActivity.prmView.crossHairPosition[3] - (channel[0].zero_lev+1))*channel[1].smpFrequency/channel[0].smpFrequency + channel[1].zero_lev);

        }
    }

    public int calculateSampleFromDepth(double depth, int selectedChannelForCalculation) {
        // Depth 0 returns zero_lev exactly. Any positive depth returns at least zero_lev+1,
        // because the slant path is never shorter than ant_sep.
        if(depth == 0){
            return channel[selectedChannelForCalculation].zero_lev;
        }

        // Two-way slant path divided by this instance's soilVelocity. Example: depth 0.4 and
        // separation 0.6 give sqrt(0.16+0.09) = 0.5, so the path is 1.0. Subtracting the direct
        // path of 0.6 leaves 0.4 of extra travel, which is converted to samples.
        double timeForADepth = Math.sqrt(depth * depth + (channel[selectedChannelForCalculation].ant_sep/2)* (channel[selectedChannelForCalculation].ant_sep/2))*2/soilVelocity;
        double timeSinceTimeZero = timeForADepth - channel[selectedChannelForCalculation].ant_sep/soilVelocity;
        return 1 + channel[selectedChannelForCalculation].zero_lev + (int)(channel[selectedChannelForCalculation].smpFrequency * timeSinceTimeZero);
    }

    public int calculateSampleFromTimeTwo(double timeZeroToTargetInNs, int selectedChannelForCalculation) {
        // Time-zero sample plus the target time in samples, truncated and floored at 1. Example:
        // time zero 15 plus 10 ns at 0.2 ns per sample gives 65.
        return Math.max(1,(int)((calculateTimeZeroSample(selectedChannelForCalculation) + timeZeroToTargetInNs/(1000.0/channel[selectedChannelForCalculation].smpFrequency) )));
    }

    public double calculateTime(float dielCnst, int sampleNum, int ch) {

        // Channel indexes 2 and 3 reuse the data of channels 0 and 1.
        int current = ch >= 2 ? ch-2 : ch;
        double timeToTimeZeroTwo = 1000.0/channel[current].smpFrequency * (sampleNum - calculateTimeZeroSample(current));
        // Samples before time zero give 0 rather than a negative time. Example: sample 65 with
        // time zero 15 at 0.2 per sample gives 10.
        if(timeToTimeZeroTwo < 0){
            return 0;
        }
        return  timeToTimeZeroTwo;
    }

    // Convert sample number in header to meter depth
    public double calculateDepth(float dielCnst, int sampleNum, int ch) {
        if(ch >= 2){
            ch = ch - 2;
        }
        // Here dielCnst is the divisor of the antenna separation and the multiplier of the travel
        // time, so it plays the part of a velocity.
        double timeFromSurfacetoTimeZero = (channel[ch].ant_sep/dielCnst);
        double timeSinceTimeZero = (1.0/channel[ch].smpFrequency) * (sampleNum - (channel[ch].zero_lev + 1));
        // Samples at or before zero_lev+1 return 0, which also keeps the square root below from
        // going negative.
        if(sampleNum <= (channel[ch].zero_lev + 1)){
            return 0;
        }
        double timeToTimeZeroTwo = timeFromSurfacetoTimeZero + timeSinceTimeZero;

        double distanceFromSource = (timeToTimeZeroTwo*dielCnst)/2;
        double depth;

        // Half the two-way path is the hypotenuse and half the separation is one leg. Example:
        // separation 0.6, velocity 0.1 and total time 10 give 0.5, and sqrt(0.25-0.09) = 0.4.
        double a = ((distanceFromSource*distanceFromSource) - ((channel[ch].ant_sep/2)*(channel[ch].ant_sep/2)));
        depth = Math.sqrt(a);

        return depth;
    }

    public double calculateYRatio(float dielectricGuess, int sampleNum) {

        double[] timeToTimeZeroTwo = new double[2];
        double[] timeFromSurfacetoTimeZero = new double[2];
        int[] time_zero = new int[2];

        double[] distanceFromSource = new double[2];

        double[] depth = new double[2];

        // Applies calculateDepth's geometry to each channel for the same sample number. No
        // zero-level guard is applied here.
        for (int iChannel = 0; iChannel<2; iChannel++) {
            timeFromSurfacetoTimeZero[iChannel] = (channel[iChannel].ant_sep/dielectricGuess);
            time_zero[iChannel] = channel[iChannel].zero_lev + 1;

            timeToTimeZeroTwo[iChannel] = timeFromSurfacetoTimeZero[iChannel] + (1.0/(channel[iChannel].smpFrequency))*(sampleNum - time_zero[iChannel]);

            distanceFromSource[iChannel] = (timeToTimeZeroTwo[iChannel]*dielectricGuess)/2;

            depth[iChannel] = Math.sqrt((distanceFromSource[iChannel] * distanceFromSource[iChannel]) - ((channel[iChannel].ant_sep/2)*(channel[iChannel].ant_sep/2)));
        }

        // Ratio of channel-0 depth to channel-1 depth. A sample at or before a channel's
        // zero_lev+1 makes that depth NaN, and a zero channel-1 depth makes the ratio infinite.
        return depth[0]/(depth[1]);

    }

    public float calculateSoilVelocity(float depth, int sampleNum, int ch){
        if(ch >= 2){
            ch = ch -2;
        }
        int time_zero = channel[ch].zero_lev;
        // Inverse of calculateSampleFromDepth. It takes the extra two-way path beyond the
        // separation (read from prmView's channel) and multiplies it by the sample frequency.
        double distanceFromSource = Math.sqrt(depth * depth + (channel[ch].ant_sep/2)* (channel[ch].ant_sep/2))*2;
        double  timeToTimeZeroTwo = channel[ch].smpFrequency * (distanceFromSource - MainActivity.prmView.channel[ch].ant_sep);

        // Divides by the samples past zero_lev, not zero_lev+1 as in calculateDepth. Example:
        // extra path 0.4 over 40 samples gives 0.01 times smpFrequency. A sample equal to zero_lev
        // divides by zero and yields infinity or NaN.
        float soilVelocity = (float) (timeToTimeZeroTwo / ((sampleNum - time_zero)));

        return soilVelocity;
    }


    /**
     * Formats the metric value first and reformats it in feet when prmView's imperial flag is set.
     * Example: 1.5 gives "1.50" in metric.
     */
    public  String formatDepth(double value){
        String formattedDepth = depthFormatter.format(value);

        if(MainActivity.prmView.imperial){
            formattedDepth = depthFormatter.format(value*M_2_FT);
        }
        return formattedDepth  ;
    }

    public  String formatDistanceInterval(double value){
        // Uses this instance's imperial flag and inches, not feet. Example: 0.2 in metric gives
        // "0.20 [m]".
        if(imperial){
            String formattedInterval = distanceIntervalFormatter.format(value*M_2_IN)+ " [in]";
            return formattedInterval;

        }
        else{
            String formattedInterval = distanceIntervalFormatter.format(value)+ " [m]";
            return formattedInterval;
        }

    }

    /**
     * One decimal place: 12.345 gives "12.3".
     */
    public String formatTime(double timeInNs){
        return timeFormatter.format(timeInNs);
    }

    /**
     * Depends on prmView's imperial flag rather than this instance's.
     */
    public String getDepthUnit(){
        String unit = unitStringMetric;

        if(MainActivity.prmView.imperial){
            unit = unitStringImperial;
        }
        return unit;
    }

    public String getVerticalScaleUnit(){
        String unit = "[ns]";
        // vertScaleType 0 means depth units. Every other value falls back to nanoseconds.
        if(vertScaleType == 0) unit = getDepthUnit();
        return unit;
    }

    public String getHorizontalScaleUnit() {
        String unit;
        //Time mode presentation
        if (t_source == 'T') {
            unit = "[s]";
        }
        else{ //Distance mode presentation
            unit = getDepthUnit();
        }
        return unit;
    }

    public String formatSoilVelocity(double velocityInMPerUs) {
        // Whole numbers only, for example 120. The imperial branch reformats the value multiplied
        // by M_2_FT.
        String result = soilVelocityFormatter.format(velocityInMPerUs);
        if (MainActivity.prmView.imperial) {
            result = soilVelocityFormatter.format(velocityInMPerUs * M_2_FT);
        }
        return result;
    }

    public String getSpeedUnit(){
        String unit = soilVelUnitMetric;

        // Uses this instance's imperial flag, while formatSoilVelocity uses prmView's.
        if(imperial){
            unit = soilVelUnitImperial;
        }
        return unit;

    }

    public String getDiElectricConstant(double soilVel){
        // Converts m/µs to m/s, then computes refractive index n = c/v and ε = n². If
        // SPEED_OF_LIGHT holds c in m/s, 100 m/µs gives n ≈ 3 and "(ε = 9.0)".
        double refractiveIndex = SPEED_OF_LIGHT/(soilVel*1000000);
        double diElectric = refractiveIndex * refractiveIndex ;
        return "(\u03b5 = " + dielectricFormatter.format(diElectric) + ")";
    }

    public void loadFromAntenna(){
        // Channel 0's sample frequency is adc_frequency times runs. Channel 1's count is first
        // divided by mode_4x*2+2 with integer division; for example, runs 8 gives 4 when mode_4x
        // is 0 and 2 when it is 1.
        int samplesInMemory = MainActivity.prmAnt.runs;
        char[] aName = new char[ParametersAntenna.W_NAME_SIZE];

        this.eth_smp=MainActivity.prmAnt.eth_smp;
        // Traces longer than 1000 samples cap zoom at 2. Otherwise the MAX_ZOOM constant applies.
        if(eth_smp>1000) {
            max_zoom=2;
        } else {
            max_zoom=MAX_ZOOM;
        }
        t_source = MainActivity.prmAnt.t_source;
        mea_mode = MainActivity.prmAnt.mea_mode;
        gpsMode = MainActivity.prmAnt.gps_mode;
        for (int iChannel=0; iChannel<2; iChannel++){
            channel[iChannel].ant_freq = MainActivity.prmAnt.channel[iChannel].ant_freq;
            // The antenna value is divided by 1000 here, whereas loadFromHeader copies the header
            // separation unchanged.
            channel[iChannel].ant_sep = MainActivity.prmAnt.channel[iChannel].ant_sep / 1000.0f;
            channel[iChannel].clip_smp = MainActivity.prmAnt.channel[iChannel].clip_smp;
            channel[iChannel].zero_lev = MainActivity.prmAnt.channel[iChannel].zero_lev;
            if (userZeroLevel[iChannel] > 0)
                channel[iChannel].zero_lev = userZeroLevel[iChannel];
            channel[iChannel].sig_pos = MainActivity.prmAnt.channel[iChannel].sig_pos;
            // The division happens only for channels after 0 and is not undone, so it accumulates
            // across channels.
            if (iChannel != 0){
                samplesInMemory /= (MainActivity.prmAnt.mode_4x*2 + 2);
            }
            channel[iChannel].smpFrequency = (int) (MainActivity.prmAnt.adc_frequency * samplesInMemory);
            channel[iChannel].aName = Integer.toString(channel[iChannel].ant_freq) + " MHz";
            chnAllowed[iChannel] = MainActivity.prmAnt.chnAllowed[iChannel];
        }
        cur_wheel = MainActivity.prmAnt.cur_wheel;
        // An out-of-range wheel index from the antenna falls back to slot 0 before it indexes
        // wheel[].
        if(cur_wheel<0 || cur_wheel>=ParametersAntenna.WHEELS_NUM){
            cur_wheel = 0;
        }
        for (int iWheel=0; iWheel<ParametersAntenna.WHEELS_NUM; iWheel++){
            wheel[iWheel].calibration = MainActivity.prmAnt.wheel[iWheel].calibration;
            int length = 0;
            // Copies name characters up to the first zero or W_NAME_SIZE. The shared aName buffer
            // is reused for each wheel, but the length count keeps leftovers from a longer name
            // out.
            for (int iCharacter=0; iCharacter<ParametersAntenna.W_NAME_SIZE; iCharacter++){
                if (MainActivity.prmAnt.wheel[iWheel].name[iCharacter] == 0)
                    break;
                aName[iCharacter] = (char) MainActivity.prmAnt.wheel[iWheel].name[iCharacter];
                length++;
            }
            wheel[iWheel].name = new String(aName, 0, length);
            Log.d("wheel_debug", "loadfrom antenna: wheel[" + iWheel + "].name"  + wheel[iWheel].name + "wheel_calibration: " + wheel[iWheel].calibration );

        }
        wheel_calibration = wheel[cur_wheel].calibration;
        wheel_name = wheel[cur_wheel].name;
        antennaName = MainActivity.prmAnt.antennaName;
        // antenna GPS mode 3 with positioning mode 1 uses the Android mock GPS
        if(gpsMode==3 && posSystemMode==1) {
            selectedGpsMode = ANDROID_MOCK_GPS;
        }
        if(gpsMode ==1) {
            posSystemMode = 0;
        }
        // Copies the persisted intervals into the working ones before setTrigIntervals, which then
        // recomputes realDInt and pushes the trigger counts and direction to prmAnt.
        userDInt = userInputDistanceInterval;
        userTInt = userInputTimeInterval;
        setTrigIntervals(true);
    }

    public void loadFromHeader() {
        Log.d("load_data_debug", "loadfromheader :call");

        this.eth_smp = MainActivity.hdr.samples;
        if(eth_smp>1000) {
            max_zoom=2;
        } else {
            max_zoom=MAX_ZOOM;
        }
        // An unrecognised header time source falls back to wheel mode 'W'.
        if(MainActivity.hdr.tSource.equals("wheel")){
            t_source = 'W';
        }
        else if(MainActivity.hdr.tSource.equals("time")){
            t_source = 'T';
        }
        else if(MainActivity.hdr.tSource.equals("external")){
            t_source = 'E';
        }
        else if(MainActivity.hdr.tSource.equals("manual")){
            t_source = 'M';
        }
        else{
            t_source = 'W';
        }



        mea_mode = MainActivity.hdr.mea_mode;

        for (int iChannel=0; iChannel<2; iChannel++){
            channel[iChannel].ant_freq  = MainActivity.hdr.channel[iChannel].ant_freq;
            channel[iChannel].ant_sep   = MainActivity.hdr.channel[iChannel].ant_sep;
            channel[iChannel].clip_smp  = MainActivity.hdr.channel[iChannel].clip_smp;
            // Unlike loadFromAntenna, userZeroLevel is not applied, so recorded files keep the
            // header's zero level.
            channel[iChannel].zero_lev  = MainActivity.hdr.channel[iChannel].zero_lev;
            channel[iChannel].sig_pos   = MainActivity.hdr.channel[iChannel].sig_pos;
            channel[iChannel].smpFrequency   = MainActivity.hdr.channel[iChannel].smpFrequency;
            channel[iChannel].aName    = MainActivity.hdr.channel[iChannel].aName;
            Log.d("load_data_debug", "loadfromheader a name" + MainActivity.prmView.channel[0].aName);
            channel[iChannel].lastTrace = MainActivity.hdr.channel[iChannel].lastTrace;

        }
        wheel_calibration = MainActivity.hdr.wheel_calibration;
        wheel_name = MainActivity.hdr.wheel_name;
        userTInt = (float)MainActivity.hdr.tInterval;
        // Takes the achieved interval straight from the header instead of calling
        // setTrigIntervals, so nothing is sent to the antenna. scaleDInt is rescaled to inches for
        // imperial.
        realDInt = MainActivity.hdr.dInterval;
        userDInt = (float)MainActivity.hdr.userDInt;
        scaleDInt = realDInt;
        if (imperial)
            scaleDInt *= M_2_IN;
        x_shift = MainActivity.hdr.x_shift;
        y_shift = MainActivity.hdr.y_shift;
        soilVelocity = MainActivity.hdr.soilVelocity;

        // Only this exact preprocessing string marks the file as raw. Every other string counts as
        // processed.
        if(MainActivity.hdr.preProcessing.equals("No Preprocessing")){
            rawFile = true;
        }
        else{
            rawFile = false;
        }
        Log.d("raw_debug",  "raw: " + rawFile + " preProcessing:" + MainActivity.hdr.preProcessing);
    }

    // Parses "<value> <hemisphere>"; south and west give negative values
    public double getCoordinateFromString(String coord) {
        String[] splittedCoord;
        double coordinate = 0.0;

        if ((coord == null) || coord.equalsIgnoreCase(""))
            return coordinate;
        // Splits on runs of whitespace. Example: "59.33 N" gives 59.33 and "18.06 W" gives -18.06.
        // A single token returns 0.0, only uppercase S and W negate, and a non-numeric first token
        // (including the empty token produced by leading spaces) throws NumberFormatException.
        splittedCoord = coord.split("\\s+");
        if (splittedCoord.length > 1)
            coordinate = Double.parseDouble(splittedCoord[0]) * (splittedCoord[1].equals("S") || splittedCoord[1].equals("W") ? -1 : 1 ) ;
        return coordinate;
    }

    public byte[] convertPayloadForAdcDacCommands(byte command, byte channel, byte hv, byte lv) {
        // The default payload is four bytes with the channel in the last byte.
        byte[] payload = new byte[]{0, 0, 0, channel};
        if(command == 64){ // Daq params for channel
            // Command 64 builds three 4-byte groups carrying channel, hv and lv in each group's
            // last byte. When hv and lv are both 0, the last byte becomes 10 instead of 0.
            payload = new byte[]{0, 0, 0, channel, 0, 0, 0, hv,0, 0, 0,(hv == 0 && lv == 0) ? (byte) 10 : lv};
        }
        Log.d("dac_adc", "command = "+command + ", payload = " + Arrays.toString(payload));

        return payload;
    }

    public double convertBytesToVoltageForAdcCommand(byte channel, byte high, byte low) {
        // Math.pow(16, 2) is 256, so this combines the two unsigned bytes into 0..65535, with high
        // as the upper byte.
        int value = (((int)Math.pow(16, 2))*(high &0xff))+(low&0xff);
        int multiplier = 10;
        // Channel 2 is scaled by 100 and all others by 10. Even 65535 times 100 fits in an int.
        if(channel == (byte) 2) multiplier = 100;
        value = value * multiplier;
        // Example: high 0x10 and low 0 give 4096, times 10 is 40960, times 2.048/32768 gives 2.56.
        double voltage = value* 2.048 /32768.0;

        return voltage;
    }


    /**
     * One mutable slot per wheel. loadFromAntenna overwrites its name and calibration on each
     * load.
     */
    static class InterfaceWheel {
        public String name;
        public double calibration;
    }

}
