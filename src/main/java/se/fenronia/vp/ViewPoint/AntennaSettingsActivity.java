/*
 * Lets the user view and edit a connected antenna's trigger, sampling, GPS, data mode and display
 * settings, and reset the antenna to per-model defaults. Edits go into m-prefixed working fields,
 * which init() draws and setVisibleViews() shows or hides. In onPause, saveSettings() sends only
 * the values that differ from prmAnt through Client commands, then copies them into prmView for
 * shared preferences. The GPS, baud, positioning and time window dialogs send their commands at
 * once, pausing the GPS polling thread while they run. The static restoreAntennaFactorySettings()
 * and setAntenna() rewrite prmAnt, prmView, wheelsName and the antenna's wheel table, and callers
 * reload the working fields afterwards.
 */
package se.fenronia.vp.ViewPoint;

import static se.fenronia.vp.ViewPoint.MainActivity.Client;
import static se.fenronia.vp.ViewPoint.MainActivity.Server;
import static se.fenronia.vp.ViewPoint.MainActivity.askToContinue;
import static se.fenronia.vp.ViewPoint.MainActivity.hdr;
import static se.fenronia.vp.ViewPoint.MainActivity.newUDPClient;
import static se.fenronia.vp.ViewPoint.MainActivity.prmAnt;
import static se.fenronia.vp.ViewPoint.MainActivity.prmView;
import static se.fenronia.vp.ViewPoint.MainActivity.tCon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The activity reads and writes the prmAnt and prmView objects imported from MainActivity, so
 * values changed here are seen wherever else those objects are used. An antenna whose serial is
 * listed in pinPointRSerials makes onStart ask whether to switch it to aID 505052, unless it
 * already reports 505052 or 50505243.
 */
public class AntennaSettingsActivity extends AppCompatActivity {
	
	// Arrays
	
	final int[] pinPointRSerials = {19136501, 19136502, 19136503, 19136504, 19136507, 19136508, 19136509, 19136510, 19136511, 19138301, 19138302, 19138303, 19138306, 19138307, 19138308, 19138309, 19138310, 19139301, 19141501, 19141502, 19141505, 19141506, 19141507, 19141508, 19141509, 19141510, 19141513, 19141514, 19141523, 19141524, 19141525, 19141526, 19141527, 19141528, 19141529, 19141530, 19141531, 19141532, 19141533, 19143601, 19143602, 19143603, 19143604, 19143605, 19143606, 19143607, 19143608, 19143609, 19143610, 19143611, 19143612, 19143613, 19143614, 17108705};
	
	/**
	 * Index 0 maps to mDataMode 16 and index 1 to 32, both in askDataMode and in init;
	 * selectedDataModeIndex indexes this array for the label and the dialog's preselection.
	 */
	final CharSequence[] dataModeArray = {"16 bit", "32 bit"};
	// Strings
	public static String wheelsName[];
	// String formatting
	DecimalFormat distanceIntervalFormatter;
	DecimalFormat timeIntervalFormatter;
	DecimalFormat depthFormatter;
	DecimalFormat soilVelocityFormatter;
	DecimalFormat bluetoothPoleHeightFormatter;
	String depthUnit;
	String distanceIntervalUnit;
	String soilVelocityUnit;
	
	// integers and their associated constants
	public static final int DEFAULT_SETTINGS = 0;
	public static final int CALIBRATION_SETTINGS = 1;
	public static final int HEAT_TEST_SETTINGS = 2;
	public static final int GPS_TEST_SETTINGS = 3;
	public static final int Final_TEST_SETTINGS = 4;
	
	/**
	 * TIME_WINDOW_RUNS and TIME_WINDOW_FPGA_SAMPLES are parallel: option c of
	 * R.array.time_window_stretch_options is the pair (runs[c], samples[c]), so option 1 means 12
	 * runs with 2040 samples. One method loops over these arrays and indexes the strings, the
	 * other does the reverse, so the string array must have the same three entries.
	 */
	private static final int[]  TIME_WINDOW_RUNS            = {20,12,4};
	private static final int[]  TIME_WINDOW_FPGA_SAMPLES    = {2040,2040,2044};
	
	// see AlertDialog radiogroup below:
	int selectedDataModeIndex = 0;
	
	int selectedBluetoothPairedDevice = -1; //Makes sure no "wrong" checkbox is checked when dialog for paired devices is shown.
	/**
	 * Index into R.array.select_trig_source_array (0 time, 1 wheel, 2 manual). init derives it
	 * from mTrigSource, and the trigger dialog uses it to preselect the current choice.
	 */
	int trigType = 0;
	/**
	 * mGPSMode through mLfChannelActive hold the values being edited. loadStoredParameters fills
	 * them, and they reach the antenna only in saveSettings or in the dialogs that send commands
	 * directly.
	 */
	byte mGPSMode = 1;
	short mSamples;
	short mTrigSource;
	float mUserTimeInterval;
	float mUserDistanceInterval;
	float mSoilVelocity;
	int mBaudRate;
	byte mDataMode;
	/**
	 * At least one of the two channel flags stays true: each switch listener turns the other
	 * channel on when its own is switched off.
	 */
	boolean mHfChannelActive = true;
	boolean mLfChannelActive = true;
	public static int selectedBaudIndex;  // used to show the external gps baud rate in 'selectedBaudRateTv' and its index is used for setting it in dialog
	int mPosSystem = 0;
	/**
	 * These factors are used for display only; stored and edited values stay metric.
	 * setMeasurementSystem sets them either to 1 or to the Constants feet/inch factors.
	 */
	double depthConverter = 1.0;
	double distanceIntervalConverter = 1.0;
	double soilVelocityConverter = 1.0;
	/**
	 * maxDepth[0] is the high-frequency and maxDepth[1] the low-frequency channel depth, in
	 * display units. calculateMaxDepth recomputes both on every init.
	 */
	double[] maxDepth = new double[2];
	
	// GUI reference
	LinearLayout mainLayout;
	
	Button firmwareUpgrade, pinPointRPlusUpgradeBtn;
	ImageButton gpsStatusImgBtn;
	LinearLayout quickProductionSettingsGroup;
	Button quickCalibrationBtn, quickHeatTestBtn, quickGpsTestBtn, quickFinalTestBtn;
	
	LinearLayout trigSourceLayout;
	SeekBar depthSeekbar;
	SwitchCompat hfSwitch;
	SwitchCompat lfSwitch;
	SwitchCompat settingsModeSwitch;
	SwitchCompat measurementDirectionSwitch;
	LinearLayout distanceIntervalGroup;
	LinearLayout timeIntervalGroup;
	LinearLayout sampleGroup;
	private LinearLayout timeWindowStretchGroup;
	private TextView timeWindowStretchValue;
	private TextView timeWindowStretchMaximum;
	LinearLayout soilVelocityGroup;
	LinearLayout delaySlopeLayout;       //hidden layout for setting the delay slope
	LinearLayout wheelSelectGroup;
	LinearLayout channelGroup;
	LinearLayout measurementDirectionGroup;
	LinearLayout dataGroup;
	LinearLayout selectDataModeGroup;
	ImageButton restoreFactorySettings;
	LinearLayout bluetoothPoleHeightGroup;
	
	LinearLayout gpsGroup;
	LinearLayout posSystemGroup;
	LinearLayout selectGpsGroup;
	LinearLayout selectGpsConfigGroup;
	LinearLayout selectBaudRateGroup;
	
	LinearLayout antennaInfoGroup;
	LinearLayout antennaExtraInfoGroup;
	// Text views
	TextView selectedTrigSourceTv;
	TextView distanceIntervalTitleTv;
	TextView distanceIntervalTv;
	TextView timeIntervalTv;
	TextView wheelSelectTv;
	TextView samplesTv;
	TextView soilVelocityTV;
	TextView maxDepthHfTv;
	TextView maxDepthLfTv;
	TextView maxDepthTitleTv;
	TextView soilVelocityTitleTv;
	TextView selectedGpsTv;
	TextView selectedBaudRateTv;
	TextView selectedDataModeTv;
	TextView bluetoothPoleHeightText;
	TextView delaySlopeText;
	
	AlertDialog.Builder builder;
	AlertDialog alertGPS;
	/**
	 * Only the thread currently stored here keeps looping; starting a new one makes any earlier
	 * thread leave its loop at its next check.
	 */
	volatile Thread gpsStatusUpdateThread;
	boolean showAntennaExtraInfo = false;
	
	TextView antennaNameTv;
	TextView fpgaTv;
	TextView firmWareTv;
	TextView serialTv;
	TextView hardwareTv;
	TextView posSystemTv;
	
	ImageButton distanceIntervalMinus;
	ImageButton distanceIntervalPlus;
	ImageButton timeIntervalMinus;
	ImageButton timeIntervalPlus;
	ImageButton samplesMinus;
	ImageButton samplesPlus;
	ImageButton soilVelocityMinus;
	ImageButton soilVelocityPlus;
	ImageButton bluetoothPoleHeightMinusButton;
	ImageButton bluetoothPoleHeightPlusButton;
	ImageButton delaySlopeMinusButton;
	ImageButton delaySlopePlusButton;
	/**
	 * Amount added to or taken from prmView.delaySlope per button press; the minus button refuses
	 * a step that would go below zero.
	 */
	int delaySlopeStep = 16383;
	volatile boolean gpsStatusThreadIsRunning = false;
	/**
	 * Set true around sequences of antenna commands so the polling thread skips its UI refresh
	 * until the sequence ends. The quick-setting handlers, the dialogs and the firmware button
	 * toggle it.
	 */
	boolean gpsStatusThreadIsPaused = false;
	
	
	/**
	 * Binds every view, wires listeners that edit the working fields and call init() to redraw,
	 * and decides whether the delay slope row is shown. No values are loaded here; onStart loads
	 * them, so the listeners rely on onStart having run before any touch.
	 */
	@SuppressLint({"DefaultLocale", "SetTextI18n"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_antenna_settings);
		
		// The distance and pole height patterns show two to three decimals (0.1 becomes "0.10").
		// Time shows three decimals, depth one, and soil velocity a rounded integer.
		distanceIntervalFormatter = new DecimalFormat("#0.00#");
		timeIntervalFormatter = new DecimalFormat("#0.000");
		depthFormatter = new DecimalFormat("##0.0");
		soilVelocityFormatter = new DecimalFormat("###");
		bluetoothPoleHeightFormatter = new DecimalFormat("#0.00#");
		
		Objects.requireNonNull(getSupportActionBar()).setTitle(getResources().getText(R.string.antenna_settings_title));
		
		
		// LinearLayouts
		mainLayout = (LinearLayout) findViewById(R.id.settings_main_layout);
		quickProductionSettingsGroup = (LinearLayout) findViewById(R.id.settings_antenna_quick_setting_group);
		trigSourceLayout = (LinearLayout) findViewById(R.id.settings_trigger_select_group);
		timeIntervalGroup = (LinearLayout) findViewById(R.id.settings_time_interval_group);
		distanceIntervalGroup = (LinearLayout) findViewById(R.id.settings_distance_interval_group);
		wheelSelectGroup = (LinearLayout) findViewById(R.id.settings_wheel_select_group);
		measurementDirectionGroup = (LinearLayout) findViewById(R.id.settings_measurement_direction_group);
		sampleGroup = (LinearLayout) findViewById(R.id.settings_samples_group);
		timeWindowStretchGroup = (LinearLayout) findViewById(R.id.settings_time_window_stretch_group);
		timeWindowStretchValue = (TextView) findViewById(R.id.settings_time_window_stretch_value);
		timeWindowStretchMaximum = (TextView) findViewById(R.id.settings_time_window_stretch_maximum);
		timeWindowStretchGroup.setOnClickListener(v -> askTimeWindowStretch());
		soilVelocityGroup = (LinearLayout) findViewById(R.id.settings_soil_velocity_group);
		delaySlopeLayout = findViewById(R.id.delay_slope_group2);
		gpsGroup = (LinearLayout) findViewById(R.id.settings_gps_group);
		posSystemGroup = (LinearLayout) findViewById(R.id.settings_select_pos_system_group);
		selectGpsGroup = (LinearLayout) findViewById(R.id.settings_select_gps_group);
		selectGpsConfigGroup = (LinearLayout) findViewById(R.id.settings_select_gps_config_group);
		selectBaudRateGroup = (LinearLayout) findViewById(R.id.settings_select_baud_rate_group);
		bluetoothPoleHeightGroup = findViewById(R.id.bluetooth_pole_height_layout);
		dataGroup = (LinearLayout) findViewById(R.id.settings_data_group);
		selectDataModeGroup = (LinearLayout) findViewById(R.id.settings_select_data_mode_group);
		channelGroup = (LinearLayout) findViewById(R.id.settings_channels_group);
		antennaInfoGroup = (LinearLayout) findViewById(R.id.settings_antenna_info_group);
		antennaExtraInfoGroup = (LinearLayout) findViewById(R.id.settings_antenna_extrainfo_group);
		
		// TextViews
		selectedTrigSourceTv = (TextView) findViewById(R.id.settings_selected_trigger_source_tv);
		distanceIntervalTv = (TextView) findViewById(R.id.settings_distance_interval_display_tv);
		timeIntervalTv = (TextView) findViewById(R.id.settings_time_interval_display_tv);
		wheelSelectTv = (TextView) findViewById(R.id.settings_wheel_select_tv);
		// init shows this name when wheel triggering is selected, and colors the text red only
		// when the name is empty.
		prmView.wheel_name = getString(R.string.wheel_value);
		samplesTv = (TextView) findViewById(R.id.settings_smp_display_tv);
		soilVelocityTV = (TextView) findViewById(R.id.settings_soil_velocity_display_tv);
		maxDepthHfTv = (TextView) findViewById(R.id.settings_maxdepth_hf_tv);
		maxDepthLfTv = (TextView) findViewById(R.id.settings_maxdepth_lf_tv);
		selectedGpsTv = (TextView) findViewById(R.id.settings_selected_gps_tv);
		selectedBaudRateTv = (TextView) findViewById(R.id.settings_selected_baud_rate_tv);
		selectedDataModeTv = (TextView) findViewById(R.id.settings_selected_data_mode_tv);
		distanceIntervalTitleTv = (TextView) findViewById(R.id.settings_distance_interval_title_tv);
		maxDepthTitleTv = (TextView) findViewById(R.id.settings_max_depth_title_tv);
		soilVelocityTitleTv = (TextView) findViewById(R.id.settings_soil_velocity_title_tv);
		antennaNameTv = (TextView) findViewById(R.id.settings_antenna_name_tv);
		fpgaTv = (TextView) findViewById(R.id.settings_antenna_FPGA_tv);
		firmWareTv = (TextView) findViewById(R.id.settings_antenna_firmware_tv);
		serialTv = (TextView) findViewById(R.id.settings_antenna_serial_tv);
		hardwareTv = (TextView) findViewById(R.id.settings_antenna_hardware_tv);
		posSystemTv = (TextView) findViewById(R.id.settings_selected_pos_system_tv);
		bluetoothPoleHeightText = findViewById(R.id.bluetooth_pole_height_text_view);
		delaySlopeText = findViewById(R.id.delay_slope_display_tv2);
		
		// ImageButtons
		distanceIntervalMinus = (ImageButton) findViewById(R.id.settings_distance_interval_minus_image_button);
		distanceIntervalPlus = (ImageButton) findViewById(R.id.settings_distance_interval_plus_image_button);
		timeIntervalMinus = (ImageButton) findViewById(R.id.settings_time_interval_minus_image_button);
		timeIntervalPlus = (ImageButton) findViewById(R.id.settings_time_interval_plus_image_button);
		samplesMinus = (ImageButton) findViewById(R.id.settings_samples_minus_image_button);
		samplesPlus = (ImageButton) findViewById(R.id.settings_samples_plus_image_button);
		soilVelocityMinus = (ImageButton) findViewById(R.id.settings_soil_velocity_minus_image_button);
		soilVelocityPlus = (ImageButton) findViewById(R.id.settings_soil_velocity_plus_image_button);
		restoreFactorySettings = (ImageButton) findViewById(R.id.settings_restore_settings_image_button);
		gpsStatusImgBtn =  findViewById(R.id.settings_gps_status_image_button);
		bluetoothPoleHeightMinusButton = findViewById(R.id.bluetooth_pole_height_minus_image_button);
		bluetoothPoleHeightPlusButton = findViewById(R.id.bluetooth_pole_height_plus_image_button);
		delaySlopeMinusButton = findViewById(R.id.delay_slope_minus_button2);
		delaySlopePlusButton = findViewById(R.id.delay_slope_plus_button2);
		
		
		gpsStatusImgBtn.setOnClickListener(v -> showGpsStatusDialog());
		firmwareUpgrade = (Button) findViewById(R.id.settings_firmware_upgrade_button);
		quickCalibrationBtn = (Button) findViewById(R.id.settings_antenna_quick_setting_calibration_btn);
		// Each quick-setting button pauses GPS polling and pushes its production preset to the
		// antenna. It then reads the parameters back, refreshes the working fields and views,
		// plays the notification sound, resumes polling and sets both userZeroLevel entries to -1.
		// The read-back must come before loadStoredParameters, because the working fields are
		// copied from prmAnt and prmView, not from the preset itself.
		quickCalibrationBtn.setOnClickListener(view -> {
			gpsStatusThreadIsPaused = true;
			restoreAntennaFactorySettings(AntennaSettingsActivity.this, CALIBRATION_SETTINGS);
			prmAnt.readParameters();
			loadStoredParameters();
			init();
			setVisibleViews();
			playSound();
			gpsStatusThreadIsPaused = false;
			prmView.userZeroLevel[0] = -1;
			prmView.userZeroLevel[1] = -1;
		});
		quickHeatTestBtn = (Button) findViewById(R.id.settings_antenna_quick_setting_heat_test_btn);
		quickHeatTestBtn.setOnClickListener(view -> {
			gpsStatusThreadIsPaused = true;
			restoreAntennaFactorySettings(AntennaSettingsActivity.this, HEAT_TEST_SETTINGS);
			prmAnt.readParameters();
			loadStoredParameters();
			init();
			setVisibleViews();
			playSound();
			gpsStatusThreadIsPaused = false;
			prmView.userZeroLevel[0] = -1;
			prmView.userZeroLevel[1] = -1;
		});
		quickGpsTestBtn = (Button) findViewById(R.id.settings_antenna_quick_setting_gps_test_btn);
		quickGpsTestBtn.setOnClickListener(view -> {
			gpsStatusThreadIsPaused = true;
			restoreAntennaFactorySettings(AntennaSettingsActivity.this, GPS_TEST_SETTINGS);
			prmAnt.readParameters();
			loadStoredParameters();
			init();
			setVisibleViews();
			playSound();
			gpsStatusThreadIsPaused = false;
			prmView.userZeroLevel[0] = -1;
			prmView.userZeroLevel[1] = -1;
		});
		quickFinalTestBtn = (Button) findViewById(R.id.settings_antenna_quick_setting_final_test_btn);
		quickFinalTestBtn.setOnClickListener(view -> {
			gpsStatusThreadIsPaused = true;
			restoreAntennaFactorySettings(AntennaSettingsActivity.this, Final_TEST_SETTINGS);
			prmAnt.readParameters();
			loadStoredParameters();
			init();
			setVisibleViews();
			playSound();
			gpsStatusThreadIsPaused = false;
			prmView.userZeroLevel[0] = -1;
			prmView.userZeroLevel[1] = -1;
		});
		
		pinPointRPlusUpgradeBtn = (Button) findViewById(R.id.settings_activate_extra_functions_button);
		pinPointRPlusUpgradeBtn.setOnClickListener(view -> askPinPointRPlusUpgrade());
		
		// SeekBars
		depthSeekbar = (SeekBar) findViewById(R.id.settings_depth_seekbar);
		// 1904 is 1984 minus the 80-sample minimum, since seek bar progress 0 stands for 80
		// samples. init later resets the maximum from prmAnt.mea_smp.
		depthSeekbar.setMax(1904);
		
		// SwitchCompats
		hfSwitch = (SwitchCompat) findViewById(R.id.settings_hf_channel_switch);
		lfSwitch = (SwitchCompat) findViewById(R.id.settings_lf_channel_switch);
		settingsModeSwitch = (SwitchCompat) findViewById(R.id.settings_settings_mode_switch);
		measurementDirectionSwitch = (SwitchCompat) findViewById(R.id.settings_measurement_direction_auto_switch);
		
		// On click listeners ---------------------------------------------------------------------------
		trigSourceLayout.setOnClickListener(v -> askTrig());
		
		// Opens the wheels activity
		wheelSelectGroup.setOnClickListener(v -> {
			Intent wheelsIntent = new Intent(getApplicationContext(), WheelsActivity.class);
			startActivity(wheelsIntent);
		});
		
		posSystemGroup.setOnClickListener(v -> askPositioningSystem());
		
		selectGpsGroup.setOnClickListener(v -> askGPS());
		
		selectGpsConfigGroup.setOnClickListener(v -> {
			Intent internalGpsIntent = new Intent(getApplicationContext(), InternalGpsConfigActivity.class);
			startActivity(internalGpsIntent);
		});
		
		selectBaudRateGroup.setOnClickListener(v -> askBaud());
		
		selectDataModeGroup.setOnClickListener(v -> askDataMode());
		
		// Toggle antenna information
		antennaInfoGroup.setOnClickListener(v -> {
			if (!showAntennaExtraInfo) {
				antennaExtraInfoGroup.setVisibility(View.VISIBLE);
				showAntennaExtraInfo = true;
			} else {
				antennaExtraInfoGroup.setVisibility(View.GONE);
				showAntennaExtraInfo = false;
			}
		});
		
		// The distance interval moves in steps of 0.01 m and is clamped to the range 0.01 to 1.0.
		// Each change redraws the value through init using the display converter.
		distanceIntervalMinus.setOnTouchListener(new RepeatListener(200, 25, v -> {
			
			mUserDistanceInterval = (float) (mUserDistanceInterval-0.01);
			if(mUserDistanceInterval<0.01) mUserDistanceInterval = (float) 0.01;
			init();
			
		}));
		distanceIntervalPlus.setOnTouchListener(new RepeatListener(200, 25, v -> {
			
			mUserDistanceInterval = (float) (mUserDistanceInterval+0.01);
			if(mUserDistanceInterval>1.0) mUserDistanceInterval = 1;
			init();
			
		}));
		// The minus button steps by 0.001 s below 0.2 s and by 0.1 s from 0.2 s up, with a 0.001 s
		// floor. The plus button uses 0.1 s steps above 0.1 s and caps at 60 s. Example: 0.15 goes
		// down to 0.149 but up to 0.25.
		timeIntervalMinus.setOnTouchListener(new RepeatListenerExp(200, 200, 10, v -> {
			
			if(mUserTimeInterval>=0.2)
				mUserTimeInterval = (float) (mUserTimeInterval-0.1);
			else
				mUserTimeInterval = (float) (mUserTimeInterval-0.001);
			if(mUserTimeInterval<0.001) mUserTimeInterval = (float) 0.001;
			init();
			
		}));
		timeIntervalPlus.setOnTouchListener(new RepeatListenerExp(200, 200, 10, v -> {
			
			if(mUserTimeInterval>0.1)
				mUserTimeInterval = (float) (mUserTimeInterval+0.1);
			else
				mUserTimeInterval = (float) (mUserTimeInterval+0.001);
			if(mUserTimeInterval>60) mUserTimeInterval = 60;
			init();
			
		}));
		// The pre-decrement lowers mSamples first. checkSamples then clamps it and, if its packet
		// size is a multiple of 496, steps further down. Nothing happens at or below 80.
		samplesMinus.setOnTouchListener(new RepeatListener(200, 1, v -> {
			
			if(mSamples>80) {
				mSamples = (short) checkSamples(--mSamples, -1);
				init();
			}
			
		}));
		// Raises the count by one. checkSamples then caps it at the maximum and steps up past an
		// invalid count, or back down if stepping up would exceed the maximum.
		samplesPlus.setOnTouchListener(new RepeatListener(200, 1, v -> {
			
			mSamples = (short) checkSamples(++mSamples, +1);
			init();
			
		}));
		// Soil velocity moves in whole units within 33 to 300 in metric terms; only the display
		// multiplies it by soilVelocityConverter.
		soilVelocityMinus.setOnTouchListener(new RepeatListener(200, 25, v -> {
			
			mSoilVelocity = mSoilVelocity-1;
			if(mSoilVelocity<33) mSoilVelocity = 33;
			init();
			
		}));
		soilVelocityPlus.setOnTouchListener(new RepeatListener(200, 25, v -> {
			
			mSoilVelocity = mSoilVelocity+1;
			if(mSoilVelocity>300) mSoilVelocity = 300;
			init();}));
		// Pole height changes by 0.01 and is clamped at 0 here; the plus button below has no upper
		// bound. The value lives directly in prmView rather than in a working field, so it is
		// saved with prmView in onPause.
		bluetoothPoleHeightMinusButton.setOnTouchListener(new RepeatListener(200, 25, v -> {
			
			prmView.bluetoothPoleHeight = (float) (prmView.bluetoothPoleHeight-0.01);
			
			if(prmView.bluetoothPoleHeight<0) {
				prmView.bluetoothPoleHeight = 0;
			}
			
			init();}));
		bluetoothPoleHeightPlusButton.setOnTouchListener(new RepeatListener(200, 25, v -> {
			
			prmView.bluetoothPoleHeight = (float) (prmView.bluetoothPoleHeight+0.01);
			init();
			
		}));
		// Each press goes through updateDelaySlope, which adopts the new value only when the
		// antenna echoes it back; init then redraws whatever value is stored.
		delaySlopeMinusButton.setOnClickListener(v -> {
			if (prmView.delaySlope - delaySlopeStep >= 0){
				updateDelaySlope(prmView.delaySlope - delaySlopeStep);
				init();
			}
		});
		
		delaySlopePlusButton.setOnClickListener(v -> {
			updateDelaySlope(prmView.delaySlope + delaySlopeStep);
			init();
		});
		// Progress p maps to p + 80 samples, adjusted by checkSamples with an upward step.
		depthSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// init calls setProgress, which fires this listener with fromUser false. Returning
				// then keeps mSamples from being overwritten by its own echo.
				if(!fromUser)
					return;
				mSamples = (short) checkSamples(progress + 80, +1);
				init();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Turning one channel off forces the other on. init then calls setChecked on both
		// switches, which flips the other switch and runs its listener once with a value that is
		// already true.
		hfSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
			mHfChannelActive = isChecked;
			if(!mHfChannelActive) mLfChannelActive = true;
			init();
		});
		lfSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
			mLfChannelActive = isChecked;
			if (!mLfChannelActive) mHfChannelActive = true;
			init();
		});
		// setVisibleViews runs before init. In developer mode it sets advancedSettingsMode back to
		// true and re-checks this switch, so the switch cannot stay off there.
		settingsModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
			// When Switch is checked
			prmView.advancedSettingsMode = isChecked;
			
			setVisibleViews();
			init();
			
		});
		// Besides storing the auto flag, the handler resets the direction to 1 in prmAnt, prmView
		// and hdr, whichever way the switch moved.
		measurementDirectionSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
			
			prmView.autoMeasurementDirection = isChecked;
			
			prmAnt.m_dir = 1;
			prmView.mea_dir = prmAnt.m_dir;
			
			hdr.mea_dir = prmView.mea_dir;
			
			
		});
		// When the antenna ID is not in the known list, restoreAntennaFactorySettings returns
		// false without changing anything, and the model dialog opens. That dialog does not block,
		// so the read-back and redraw below run before the user picks; setAntenna reads the
		// parameters again once a model is chosen.
		restoreFactorySettings.setOnClickListener(v ->{
			gpsStatusThreadIsPaused = true;
			boolean aidEntered = restoreAntennaFactorySettings(AntennaSettingsActivity.this, DEFAULT_SETTINGS);
			
			if (!aidEntered) askAntennaModel();
			prmAnt.readParameters();
			loadStoredParameters();
			init();
			setVisibleViews();
			playSound();
			gpsStatusThreadIsPaused = false;
			prmView.userZeroLevel[0] = -1;
			prmView.userZeroLevel[1] = -1;
		});
		// GPS polling is paused and tCon deactivated before the upgrade screen starts. The pause
		// is cleared by the new polling thread that starts when this screen is shown again.
		firmwareUpgrade.setOnClickListener(v -> {
			gpsStatusThreadIsPaused = true;
			tCon.setActive(false);
			Intent firmwareIntent = new Intent(getApplicationContext(), UpgradeActivity.class);
			startActivity(firmwareIntent);
			
		});
		// The delay slope row appears only in developer mode combined with one specific operator
		// name, compared without regard to case.
		if(prmView.developerMode && prmView.operator_name.equalsIgnoreCase("testoperator")){
			delaySlopeLayout.setVisibility(View.VISIBLE);
		}else delaySlopeLayout.setVisibility(View.GONE);
	}
	/**
	 * Shows a dialog window to select antenna by its antennaModel.
	 */
	public void askAntennaModel(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// The dialog cannot be dismissed except through OK, so a model is always applied once it
		// appears.
		builder.setCancelable(false);
		
		builder.setTitle("Select your antenna model.");
		
		String[] Models = {"PinPointR", "CrossOver4080", "CrossOver1760", "CrossOver730", "RQT", "PLT", "PLT-GPS", "HF-PLT"};
		
		// The lambda needs an effectively final holder it can update. The holder starts at the
		// model for index 0, matching the preselected item, so pressing OK without a tap still
		// applies a model. The item order in Models must match the if-chain below.
		final AtomicReference<ParametersAntenna.AntennaModel> model = new AtomicReference<>(ParametersAntenna.AntennaModel.PinPointR);
		builder.setSingleChoiceItems(Models, 0, (dialogInterface, which) -> {
			
			if (which == 0) {
				model.set(ParametersAntenna.AntennaModel.PinPointR);
			} else if (which == 1) {
				model.set(ParametersAntenna.AntennaModel.CrossOver4080);
			} else if (which == 2) {
				model.set(ParametersAntenna.AntennaModel.CrossOver1760);
			} else if (which == 3) {
				model.set(ParametersAntenna.AntennaModel.CrossOver730);
			} else if (which == 4) {
				model.set(ParametersAntenna.AntennaModel.RQT);
			} else if (which == 5) {
				model.set(ParametersAntenna.AntennaModel.PLT);
			} else if (which == 6) {
				model.set(ParametersAntenna.AntennaModel.PLT_GPS);
			} else if (which == 7) {
				model.set(ParametersAntenna.AntennaModel.HF_PLT);
			}
			
		});
		
		builder.setPositiveButton(getResources().getText(R.string.ok_button_text), (dialogInterface, which) -> {
			
			
			// setAntenna sends the model's defaults and fills wheelsName, which askDefaultWheel
			// needs next; the name label is refreshed before the wheel dialog opens.
			setAntenna(getApplicationContext(), model.get());
			prmAnt.getAntennaName();
			antennaNameTv.setText(String.format(getString(R.string.antenna_settings_model), prmAnt.antennaName));
			askDefaultWheel();
			
		});
		
		builder.show();
	}
	/**
	 * Shows a dialog window to select the default wheel after the antenna model has been selected.
	 */
	public void askDefaultWheel(){
		Log.d("cnTR" , "wheelsName = " + Arrays.toString(wheelsName));
		// Translates the static list in place. wheelsName must already be set by setAntenna or
		// restoreAntennaFactorySettings, otherwise the loop throws. Running it again does no harm,
		// because translated names no longer match the English keys.
		for (int i = 0; i < wheelsName.length; i++) {
			wheelsName[i] = interceptWheelTranslation(wheelsName[i], prmView.userLanguageIndex);
		}
		prmAnt.cur_wheel = 0;
		prmView.userDefaultWheel = 0;
		
		// aID 505052 and 50505243 preselect index 1, the second default wheel, and store it as
		// cur_wheel and userDefaultWheel; every other ID starts at 0. These values stand even if
		// the user presses OK without tapping.
		int checked = 0;
		if (prmAnt.aID == 505052 || prmAnt.aID == 50505243) {
			prmAnt.cur_wheel = 1;
			prmView.userDefaultWheel = 1;
			checked = 1;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getResources().getString(R.string.select_default_wheel_dialog_title));
		builder.setSingleChoiceItems(wheelsName, checked, (dialog, wheel_num) -> {
			prmAnt.cur_wheel = (byte) wheel_num;
			prmView.userDefaultWheel = wheel_num;
		});
		
		builder.setPositiveButton(getResources().getText(R.string.ok_button_text), (dialog, which) -> {
			
			// Whatever happens to the command, prmView is saved to shared preferences and the
			// dialog closes; only the toast differs.
			try {
				Client.sendSafeCommand(200,93, 0, prmAnt.cur_wheel);
			} catch (UDP_Client.EthException e) {
				// Error code 600 selects the no-answer message; any other code is shown with its
				// number.
				if(e.err_code == 600) {
					Toast.makeText(getApplicationContext(), String.format(getString(R.string.antenna_settings_command_no_answer), e.cmd, e.par0), Toast.LENGTH_LONG).show();
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					prmView.saveToSharedPref(settings);
					dialog.dismiss();
					return;
				}
				Toast.makeText(getApplicationContext(), String.format(getString(R.string.antenna_settings_command_error) , e.cmd, e.par0, e.err_code), Toast.LENGTH_LONG).show();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				prmView.saveToSharedPref(settings);
				dialog.dismiss();
				return;
			}
			// cur_wheel indexes the translated wheelsName, so the toast shows the same name the
			// user picked.
			Toast.makeText(getApplicationContext(), "" + wheelsName[prmAnt.cur_wheel] + " " + getResources().getString(R.string.select_default_wheel_dialog_confirm_message), Toast.LENGTH_LONG).show();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			prmView.saveToSharedPref(settings);
			dialog.dismiss();
		});
		
		builder.create();
		builder.show();
		
	}
	
	/**
	 * All four conditions must hold. tCon is tested for null first, so its connection status is
	 * read only when the object exists.
	 */
	private boolean supportsTimeWindowStretch() {
		return tCon != null
				&& tCon.connectionStatus == 2
				&& prmAnt.aID == 730
				&& prmAnt.fpga_version == 53397;
	}
	
	/**
	 * Divides runs by 2 channels, or by 4 when mode_4x is 1, to get the per-channel count.
	 * Example: runs 20 with mode_4x 1 gives 5; with adc_frequency 2 the skip counts are 40 and 10,
	 * and the rates 1.984e6/40 = 49600 and 1.984e6/10 = 198400. Zero or negative runs, channel
	 * count or adc_frequency return the unavailable text, which also avoids dividing by zero; runs
	 * 3 with mode_4x 1 gives 3/4 = 0 channels.
	 */
	private String maximumTimeWindowText(int runs, boolean includeWorkingRate) {
		int frequencyChannels = runs / (2 + prmAnt.mode_4x * 2);
		if ((runs <= 0) || (frequencyChannels <= 0) || (prmAnt.adc_frequency <= 0)) {
			return getString(R.string.time_window_unavailable);
		}
		double samplesToSkip = runs * prmAnt.adc_frequency;
		double lowFrequencySamplesToSkip = frequencyChannels * prmAnt.adc_frequency;
		double samplingRate = 1.984e6 / samplesToSkip;
		double lowFrequencySamplingRate = 1.984e6 / lowFrequencySamplesToSkip;
		
		// With includeWorkingRate, each dialog entry shows both skip counts and both rates; the
		// summary line under the setting shows only the two rates.
		return includeWorkingRate ?
				getString(R.string.time_window_details,
						samplesToSkip, samplingRate,
						lowFrequencySamplesToSkip, lowFrequencySamplingRate) :
				getString(R.string.time_window_maximum,
						samplingRate, lowFrequencySamplingRate);
	}
	
	/**
	 * Hides the row when the feature is unsupported. Otherwise it labels the current runs and
	 * mea_smp pair with its option name, or with the custom text when no preset matches both
	 * values.
	 */
	private void updateTimeWindowStretch() {
		boolean supported = supportsTimeWindowStretch();
		timeWindowStretchGroup.setVisibility(supported ? View.VISIBLE : View.GONE);
		if (!supported) return;
		
		String[] options = getResources().getStringArray(R.array.time_window_stretch_options);
		String selected = getString(R.string.time_window_custom);
		for (int c=0; c<TIME_WINDOW_RUNS.length; c++)
			if (prmAnt.runs == TIME_WINDOW_RUNS[c] && prmAnt.mea_smp == TIME_WINDOW_FPGA_SAMPLES[c]) {
				selected = options[c];
				break;
			}
		
		timeWindowStretchValue.setText(selected);
		timeWindowStretchMaximum.setText(maximumTimeWindowText(prmAnt.runs, false));
	}
	
	private void askTimeWindowStretch() {
		if (!supportsTimeWindowStretch()) return;
		// The serial is captured so the handler can ignore the choice if a different antenna is
		// connected by the time the user taps.
		int serial = prmAnt.serial;
		String[] options = getResources().getStringArray(R.array.time_window_stretch_options);
		CharSequence[] displayOptions = new CharSequence[options.length];
		int checked = -1;
		for (int c=0; c<options.length; c++) {
			if (prmAnt.runs == TIME_WINDOW_RUNS[c] && prmAnt.mea_smp == TIME_WINDOW_FPGA_SAMPLES[c])
				checked = c;
			// Each entry is the option name in bold, followed in smaller text by the rates for
			// that option's run count, so the user sees the resulting rates before choosing.
			SpannableString item = new SpannableString(options[c] + "\n\n" +
					maximumTimeWindowText(TIME_WINDOW_RUNS[c], true) + "\n");
			item.setSpan(new StyleSpan(Typeface.BOLD), 0,
					options[c].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			item.setSpan(new RelativeSizeSpan(0.85f), options[c].length(),
					item.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			displayOptions[c] = item;
		}
		
		new AlertDialog.Builder(this)
				.setCustomTitle(getLayoutInflater().inflate(R.layout.dialog_time_window_header, null))
				.setSingleChoiceItems(displayOptions, checked, (dialog, which) -> {
					// Support and serial are checked again because the connection or antenna may
					// have changed while the dialog was open.
					if (!supportsTimeWindowStretch() || prmAnt.serial != serial) {
						dialog.dismiss();
						return;
					}
					gpsStatusThreadIsPaused = true;
					tCon.setActive(false);
					// Runs are sent first, then the sample command with the preset in the mea_smp
					// position and 0 in the eth_smp position (the same order used in
					// restoreAntennaFactorySettings), then command 124 with 0. prmAnt is updated
					// right after each accepted command.
					try {
						Client.sendSafeCommand(200, 104, 0, TIME_WINDOW_RUNS[which]);
						prmAnt.runs = (short) TIME_WINDOW_RUNS[which];
						Client.sendSafeCommand(200, 1, 0,
								TIME_WINDOW_FPGA_SAMPLES[which], 0);
						prmAnt.mea_smp = (short) TIME_WINDOW_FPGA_SAMPLES[which];
						Client.sendSafeCommand(200, 124, 0, 0);
					} catch (UDP_Client.EthException e) {
						Log.w("TIME_WINDOW", "Unable to set or save time window stretch", e);
						prmAnt.readParameters();
						Toast.makeText(this, R.string.time_window_change_failed, Toast.LENGTH_LONG).show();
					} finally {
						prmView.loadFromAntenna();
						gpsStatusThreadIsPaused = false;
						init();
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel_button_text, null)
				.show();
	}
	
	/***
	 * Clamps the number of samples to the valid range and steps past sample counts whose packet size is a multiple of 496 bytes.
	 * @param in_samples New user's input.
	 * @param direction Direction of the user's change, used to step past an invalid count
	 * @return Corrected number of samples.
	 */
	private int checkSamples(int in_samples, int direction){
		
		int minSamples = 80;
		// The upper bound is mea_smp capped at 1984 but never below 80, so an antenna reporting a
		// small mea_smp still allows 80 samples.
		int maxSamples = Math.max(minSamples, Math.min(prmAnt.mea_smp, 1984));
		int out_samples = in_samples;
		if (out_samples < minSamples) out_samples = minSamples;
		if (out_samples > maxSamples) out_samples = maxSamples;
		// Bytes per sample: 4 in 32-bit mode, otherwise 2.
		int _4x = (mDataMode == 32)? 4:2;
		// A count is rejected when bytesPerSample * samples + 24 is an exact multiple of 496.
		// Example: in 16-bit mode 236 samples give 496 bytes, so the count moves; in 32-bit mode
		// 118 is the first rejected count.
		if ((_4x * out_samples + 24) % 496 != 0) return out_samples;
		
		// One step is enough, since the size then changes by 2 or 4 bytes and cannot remain a
		// multiple of 496. If the step leaves the range, the count moves two steps the other way,
		// to the neighbour on the opposite side; with maxSamples 236 and direction +1, 237 becomes
		// 235.
		out_samples += direction;
		if (out_samples > maxSamples || out_samples < minSamples) out_samples -= 2*direction;
		
		return out_samples;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		gpsStatusThreadIsRunning = false;
		saveSettings();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		prmView.saveToSharedPref(settings);
	}
	
	@Override
	protected void onStart() {
		// Starts GPS polling, deactivates tCon, then loads the working fields and restores prmView
		// from preferences. loadStoredParameters runs first, so the working fields come from the
		// antenna copy. The restored preferences affect only prmView values read later, such as
		// the wheel name, GPS mode and advanced mode.
		super.onStart();
		startGpsUpdates();
		askToContinue = true;
		tCon.setActive(false);
		
		// The main layout uses a weight sum of 1 in portrait and 3 in landscape.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mainLayout.setWeightSum(1);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mainLayout.setWeightSum(3);
		}
		loadStoredParameters();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		prmView.restoreFromSharedPref(settings);
		// setMeasurementSystem must run before init, because init formats values with its
		// converters and unit labels.
		setMeasurementSystem();
		init();
		setVisibleViews();
		// Only antennas that are not already on aID 505052 or 50505243 and whose serial is in
		// pinPointRSerials get the question. The loop stops at the first match, so the dialog
		// opens once.
		if ((prmAnt.aID != 505052 && prmAnt.aID != 50505243) ) {
			for (int pinPointRSerial : pinPointRSerials) {
				if (prmAnt.serial == pinPointRSerial) {
					askPinPointR();
					break;
				}
			}
		}
	}
	
	Menu optionsMenu;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_new_settings, menu);
		this.optionsMenu = menu;
		// This screen's own menu entry is hidden, and the extra settings entry shows only in
		// developer mode; setVisibleViews repeats this once the menu exists.
		optionsMenu.findItem(R.id.action_antenna_settings).setVisible(false);
		optionsMenu.findItem(R.id.action_extra_settings).setVisible(prmView.developerMode);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both entries start another activity; onPause here then saves the pending edits before
		// that activity appears.
		if (item.getItemId() == R.id.action_user_preferences) {
			Intent intent = new Intent(this, UserSettingsActivity.class);
			startActivity(intent);
		}
		if (item.getItemId() == R.id.action_extra_settings) {
			Intent intent = new Intent(this, SettingsExtra.class);
			startActivity(intent);
		}
		
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Switches the converters and unit labels between imperial and metric according to
	 * prmView.imperial, and writes the units into the three section titles.
	 */
	private void setMeasurementSystem(){
		if(prmView.imperial){
			depthConverter = Constants.M_2_FT;
			distanceIntervalConverter = Constants.M_2_IN;
			soilVelocityConverter = Constants.M_2_FT;
			
			depthUnit = "[ft]";
			distanceIntervalUnit = "[in]";
			soilVelocityUnit = "[ft/\u00b5S]";
		}else{
			depthConverter = 1;
			distanceIntervalConverter = 1;
			soilVelocityConverter = 1;
			
			depthUnit = "[m]";
			distanceIntervalUnit = "[m]";
			soilVelocityUnit = "[m/\u00b5S]";
		}
		distanceIntervalTitleTv.setText(getResources().getString(R.string.distance_interval_title, distanceIntervalUnit));
		maxDepthTitleTv.setText(getResources().getString(R.string.max_depth_title, depthUnit));
		soilVelocityTitleTv.setText(getResources().getString(R.string.soil_velocity_title, soilVelocityUnit));
	}
	private void calculateMaxDepth(){
		for(int i = 0; i < 2; i++){
			// For each channel, the time after the zero level is (mSamples - (zero_lev + 1)) /
			// smpFrequency.
			double zeroLevel = prmView.channel[i].zero_lev + 1;
			// travel time of the samples after the zero level
			double t = 1.0 / prmView.channel[i].smpFrequency * (mSamples - zeroLevel);
			// Depth is sqrt((v*t/2)^2 - (ant_sep/2)^2), times depthConverter. Example: velocity
			// 100 and t 2 give 100, and separation 90 gives 45, so depth is sqrt(10000 - 2025),
			// about 89.3 before conversion. If the separation term is the larger one, Math.sqrt
			// returns NaN.
			maxDepth[i]= depthConverter * Math.sqrt(((mSoilVelocity*t/2.0)*(mSoilVelocity*t/2.0))-(prmView.channel[i].ant_sep/2.0F)*(prmView.channel[i].ant_sep/2.0F));
		}
		
	}
	
	private void playSound(){
		// Plays the default notification sound as audible confirmation after a preset or reset is
		// applied.
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
		r.play();
	}
	
	public void askTrig(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.select_trigger_source_message_title));
		// Choices 0, 1 and 2 map to TRIG_TIME, TRIG_WHEEL and TRIG_MANUAL. Only the working field
		// changes here; the antenna receives the new source in saveSettings.
		builder.setSingleChoiceItems(R.array.select_trig_source_array, trigType, (dialog, which) -> {
			
			switch(which){
				case 0:
					mTrigSource = Constants.TRIG_TIME;
					init();
					setVisibleViews();
					break;
				case 1:
					mTrigSource = Constants.TRIG_WHEEL;
					init();
					setVisibleViews();
					break;
				case 2:
					mTrigSource = Constants.TRIG_MANUAL;
					init();
					setVisibleViews();
					break;
				default:
			}
			dialog.dismiss();
			
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void askGPS(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] gpsArray = getResources().getStringArray(R.array.select_gps_array);
		builder.setTitle(getResources().getText(R.string.select_gps_dialog_title));
		// prmView.selectedGpsMode indexes R.array.select_gps_array. Each choice sets three things
		// together: the mode number sent in command 96, the positioning system and that index.
		builder.setSingleChoiceItems(gpsArray, prmView.selectedGpsMode, (dialog, which) -> {
			// Kept so the selection can be undone if the antenna rejects the mode.
			int previousGpsMode = prmView.selectedGpsMode;
			
			switch (which) {
				case 0:
					mGPSMode = 1;
					mPosSystem = 0;
					prmView.selectedGpsMode = ParametersInterface.INTERNAL_GPS;
					break;
				case 1:
					mGPSMode = 2;
					mPosSystem = 0;
					prmView.selectedGpsMode = ParametersInterface.EXTERNAL_GPS;
					break;
				case 2:
					mGPSMode = 3;
					mPosSystem = 0;
					prmView.selectedGpsMode = ParametersInterface.EXTERNAL_GPS_TIME_PULSE;
					break;
				case 3:
					mGPSMode = 2;
					mPosSystem = 2;
					prmView.selectedGpsMode = ParametersInterface.TOTAL_STATION;
					break;
				case 4:
					mGPSMode = 3;
					mPosSystem = 1;
					prmView.selectedGpsMode = ParametersInterface.ANDROID_MOCK_GPS;
					
					break;
				case 5:
					// The bluetooth option has been clicked
					
					if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
						if (Server.gps.bluetoothGps.getListOfPairedDevices().length > 0) {
							
							mGPSMode = 3;
							mPosSystem = 0;
							prmView.selectedGpsMode = ParametersInterface.BLUETOOTH_GPS;
							askBluetoothGps();
							
						} else {
							Toast.makeText(this, getString(R.string.antenna_settings_no_bt_device_found), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.antenna_settings_bt_disabled), Toast.LENGTH_SHORT).show();
					}
				default:
			}
			
			// Command 96 carries the GPS mode. On success prmAnt and prmView are updated and
			// gps_is_alive is cleared. On failure the working fields return to what prmAnt and
			// prmView hold, and the dialog index to its previous value.
			gpsStatusThreadIsPaused = true;
			try {
				Log.d("baud_bug", "sending command 96, mGPSMode = " + mGPSMode);
				Client.sendSafeCommand(200, 96, 0, 10, mGPSMode);
				prmAnt.gps_mode = mGPSMode;
				prmView.posSystemMode = mPosSystem;
				GPS.gps_is_alive.set(false);
			} catch (UDP_Client.EthException e) {
				e.printStackTrace();
				mGPSMode = prmAnt.gps_mode;
				mPosSystem = prmView.posSystemMode;
				prmView.selectedGpsMode = previousGpsMode;
			}
			
			// Command 124 with 1 is sent whether or not the mode change succeeded; its failure is
			// only logged.
			try {
				Client.sendSafeCommand(200, 124, 0, 1);
			} catch (UDP_Client.EthException e) {
				e.printStackTrace();
			}
			// The GPS fix is reset and the views redrawn, since the baud row and the GPS
			// configuration row both depend on the mode.
			Server.gps.resetGpsFix();
			init();
			setVisibleViews();
			gpsStatusThreadIsPaused = false;
			dialog.dismiss();
			
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void askBluetoothGps() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// The paired list is read once when the dialog opens. Names and devices share indexes, so
		// `which` picks the matching device.
		final BluetoothDevice[] btDevices = Server.gps.bluetoothGps.getListOfPairedDevices();
		String[] btDeviceNames = new String[btDevices.length];
		
		int devicesPosition = 0;
		for (BluetoothDevice d : btDevices) {
			btDeviceNames[devicesPosition] = d.getName();
			devicesPosition++;
		}
		
		// The dialog is not cancelable and has no buttons, so it closes only when a device is
		// picked. selectedBluetoothPairedDevice starts at -1, so nothing is preselected the first
		// time.
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.antenna_settings_bt_select_device));
		builder.setSingleChoiceItems(btDeviceNames, selectedBluetoothPairedDevice, (dialogInterface, which) -> {
			
			selectedBluetoothPairedDevice = which;
			Server.gps.bluetoothGps.setBluetoothDevice(btDevices[which]);
			// When tCon reports no connected Bluetooth device yet, a toast names the chosen device
			// and says the app is waiting for it.
			if (!tCon.bluetoothDeviceConnected) {
				Toast.makeText(this, String.format(getString(R.string.antenna_settings_bt_waiting_connection), Server.gps.bluetoothGps.mBluetoothDevice.getName()), Toast.LENGTH_SHORT).show();
			}
			Server.gps.resetGpsFix();
			init();
			setVisibleViews();
			gpsStatusThreadIsPaused = false;
			dialogInterface.dismiss();
		});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		
	}
	
	public void askPositioningSystem(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getText(R.string.select_gps_dialog_title));
		
		// Choice 0 uses GPS mode 1 and choice 1 uses mode 2; any other index changes neither field
		// and still sends the current mode.
		builder.setSingleChoiceItems(R.array.select_pos_system_array, mPosSystem, (dialog, which) -> {
			int previousPosSystem = mPosSystem;
			
			switch(which){
				case 0:
					mPosSystem = 0;
					mGPSMode = 1;
					break;
				case 1:
					mPosSystem = 1;
					mGPSMode = 2;
					break;
			}
			
			gpsStatusThreadIsPaused = true;
			try {
				Client.sendSafeCommand(200, 96, 0, 10, mGPSMode);
				prmAnt.gps_mode = mGPSMode;
			} catch (UDP_Client.EthException e) {
				e.printStackTrace();
				mGPSMode = prmAnt.gps_mode;
				mPosSystem = previousPosSystem;
			}
			gpsStatusThreadIsPaused = false;
			
			GPS.gps_is_alive.set(false);
			init();
			dialog.dismiss();
			
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void askBaud() {
		// The internal receiver has its own baud dialog; the general list below serves the other
		// GPS modes.
		if (prmView.selectedGpsMode == ParametersInterface.INTERNAL_GPS) {
			askInternalGpsBaud();
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_bad_rate_dialog_title);
		
		builder.setSingleChoiceItems(getResources().getStringArray(R.array.select_baud_rate_array), selectedBaudIndex, (dialog, which) -> {
			
			selectedBaudIndex = which;
			// Index 0 stands for baud 0. Every later item is parsed as an integer, so those labels
			// must be plain numbers.
			if (selectedBaudIndex == 0) {
				mBaudRate = 0;
			} else {
				mBaudRate = Integer.parseInt(getResources().getStringArray(R.array.select_baud_rate_array)[selectedBaudIndex]);
			}
			
			gpsStatusThreadIsPaused = true;
			try {
				Log.d("baud_bug", "sending command 96, mBaudRate = " + mBaudRate);
				Client.sendSafeCommand(200, 96, 0, 2, 10, mBaudRate);
				// prmAnt is updated only on success. After a failure mBaudRate differs from
				// prmAnt.ext_gps, so saveSettings sends it again on pause.
				prmAnt.ext_gps = mBaudRate;
				prmAnt.selectedBaudRateIndex = selectedBaudIndex;
			} catch (UDP_Client.EthException e) {
				e.printStackTrace();
			}
			
			try {
				Client.sendSafeCommand(200, 124, 0, 1);
			} catch (UDP_Client.EthException e) {
				e.printStackTrace();
			}
			gpsStatusThreadIsPaused = false;
			init();
			dialog.dismiss();
			
		});
		AlertDialog alert = builder.create();
		alert.show();
		
	}

	
	private boolean canSelectInternalGpsBaud() {
		// True in developer mode or for one specific operator name compared without regard to
		// case. Otherwise the internal baud row stays hidden and its dialog does nothing.
		return prmView.developerMode
				|| "optronic".equalsIgnoreCase(prmView.operator_name);
	}
	
	private String[] internalGpsBaudLabels() {
		// Appends a hardware note to the 38400 entry, skipping index 0. The values used for
		// sending come from a separate, unchanged copy of the array, so the note never reaches
		// parseInt.
		String[] labels = getResources().getStringArray(R.array.select_baud_rate_array);
		for (int b=1; b<labels.length; b++)
			if (labels[b].equals("38400"))
				labels[b] += " (u-blox X20, BB00102)";
		return labels;
	}
	
	private void askInternalGpsBaud() {
		if (!canSelectInternalGpsBaud()) return;
		String[] values = getResources().getStringArray(R.array.select_baud_rate_array);
		// Preselects item 0 when int_gps is 0, the matching item when a numeric entry equals
		// int_gps, and nothing (-1) otherwise.
		int selected = prmAnt.int_gps == 0 ? 0 : -1;
		for (int c=1; c<values.length; c++)
			if (Integer.parseInt(values[c]) == prmAnt.int_gps) {
				selected = c;
				break;
			}
		new AlertDialog.Builder(this)
				.setTitle(R.string.select_bad_rate_dialog_title)
				.setSingleChoiceItems(internalGpsBaudLabels(), selected, (dialog, which) -> {
					// int_gps is updated only after the baud command succeeds, and the second
					// command runs only then. Any failure shows a toast, and polling is always
					// unpaused.
					int baudRate = which == 0 ? 0 : Integer.parseInt(values[which]);
					gpsStatusThreadIsPaused = true;
					try {
						Client.sendSafeCommand(200, 96, 0, 1, 10, baudRate);
						prmAnt.int_gps = baudRate;
						Client.sendSafeCommand(200, 124, 0, 1);
					} catch (UDP_Client.EthException e) {
						e.printStackTrace();
						Toast.makeText(this, R.string.antenna_settings_error_internal_gps_baud_rate,
								Toast.LENGTH_LONG).show();
					} finally {
						gpsStatusThreadIsPaused = false;
					}
					init();
					dialog.dismiss();
				})
				.show();
	}
	
	public void askDataMode(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_data_mode_dialog_title);
		// Only the working field changes here. saveSettings sends command 100 on pause when it
		// differs from prmAnt.mea_mode, and checkSamples uses 4 bytes per sample while it is 32.
		builder.setSingleChoiceItems(dataModeArray, selectedDataModeIndex , (dialog, which) -> {
			
			switch (which) {
				case 0:
					selectedDataModeIndex = 0;
					mDataMode = 16;
					break;
				case 1:
					selectedDataModeIndex = 1;
					mDataMode = 32;
			}
			
			init();
			dialog.dismiss();
			
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private static String interceptWheelTranslation(String name, int languageIndex) {
		// languageIndex 2 and 3 replace four known English default wheel names with fixed French
		// or Chinese text. Any other name or index is returned unchanged, so user-named wheels
		// pass through.
		if (languageIndex == 2) {
			if (Objects.equals(name, "Wheel 250mm")) {
				return "Roue 250mm";
			} else if (Objects.equals(name, "Belt Drive Cart")) {
				return "Charriot à entraînement par courroie";
			} else if (Objects.equals(name, "Direct Drive Cart")) {
				return "Charriot à entraînement direct";
			} else if (Objects.equals(name, "Wheel 150mm")) {
				return "Roue 150mm";
			}
		} else if (languageIndex == 3) {
			   if (Objects.equals(name, "Wheel 250mm")) {
				return "测距轮250mm";
			} else if (Objects.equals(name, "Belt Drive Cart")) {
				return "绳拖推车";
			} else if (Objects.equals(name, "Direct Drive Cart")) {
				return "直推推车";
			} else if (Objects.equals(name, "Wheel 150mm")) {
				return "测距轮150mm";
			}
		}
		return name;
	}
	
	private static String reverseWheelTranslation(String name, int languageIndex) {   //translates a translated wheel name back to English
		
		// Inverse of interceptWheelTranslation for the same eight strings, so a name survives the
		// round trip and is written to the antenna in English.
		if (languageIndex == 2) {
			if (Objects.equals(name, "Roue 250mm")) {
				return "Wheel 250mm";
				
			} else if (Objects.equals(name, "Charriot à entraînement par courroie")) {
				return "Belt Drive Cart";
				
			} else if (Objects.equals(name, "Charriot à entraînement direct")) {
				return "Direct Drive Cart";
				
			} else if (Objects.equals(name, "Roue 150mm")) {
				return "Wheel 150mm";
			}
			
		} else if (languageIndex == 3) {
			if (Objects.equals(name, "测距轮250mm")) {
				return "Wheel 250mm";
				
			} else if (Objects.equals(name, "绳拖推车")) {
				return "Belt Drive Cart";
				
			} else if (Objects.equals(name, "直推推车")) {
				return "Direct Drive Cart";
				
			} else if (Objects.equals(name, "测距轮150mm")) {
				return "Wheel 150mm";
			}
		}
		return name;
	}
	
	private void updateDelaySlope(int delay){
		int oldSlope = prmView.delaySlope;
		// Does nothing when the value is unchanged. Otherwise the value goes out as four
		// big-endian bytes in command (80, 9), and prmView.delaySlope changes only if the reply
		// echoes the same value.
		if (delay != oldSlope){
			byte[] setModeData  = ByteBuffer.allocate(4).putInt(delay).array();
			byte[] ack = newUDPClient.sendCommand((byte) 80, (byte) 9, setModeData);
			// A missing reply, or one shorter than 12 bytes, leaves the stored slope as it was.
			if (ack == null || ack.length < 12) return;
			
			// the antenna echoes the active delay slope at offset 8
			byte[] rcvDelaySlope = new byte[4];
			System.arraycopy(ack, 8, rcvDelaySlope, 0, 4);
			// ByteBuffer reads big-endian by default, the same order the value was sent in.
			int activeDelaySlope = ByteBuffer.wrap(rcvDelaySlope).getInt();
			if (activeDelaySlope == delay){
				prmView.delaySlope = delay;
			}
		} // don't do anything if no change
	}

	private void init(){
		// Redraws every value from the working fields, prmAnt and prmView without sending
		// anything; every edit handler calls it after changing a field.
		updateTimeWindowStretch();
		switch (mTrigSource){
			case Constants.TRIG_TIME:
				trigType = 0;
				break;
			case Constants.TRIG_WHEEL:
				trigType = 1;
				// An empty wheel_name shows the no-wheel text in red; otherwise the name is
				// translated for display only.
				if (prmView.wheel_name.length() == 0) {
					wheelSelectTv.setText(R.string.no_wheel_selected_text);
					wheelSelectTv.setTextColor(Color.RED);
				} else {
					wheelSelectTv.setText(interceptWheelTranslation(prmView.wheel_name, prmView.userLanguageIndex));
					wheelSelectTv.setTextColor(getColor(android.R.color.tab_indicator_text));
				}
				break;
			case Constants.TRIG_MANUAL:
				trigType = 2;
				break;
		}
		// trigType keeps its previous value if mTrigSource matches none of the three constants.
		selectedTrigSourceTv.setText(getResources().getStringArray(R.array.select_trig_source_array)[trigType]);
		
		calculateMaxDepth();
		
		distanceIntervalTv.setText(distanceIntervalFormatter.format(mUserDistanceInterval*distanceIntervalConverter));
		timeIntervalTv.setText(timeIntervalFormatter.format(mUserTimeInterval));
		samplesTv.setText(String.valueOf(mSamples));
		// The maximum follows mea_smp capped at 1984, minus the 80 offset, and never drops below
		// 0. Progress is mSamples - 80, so 512 samples sit at 432.
		depthSeekbar.setMax(Math.max(0, Math.min(prmAnt.mea_smp, 1984) - 80));
		depthSeekbar.setProgress(mSamples - 80);
		soilVelocityTV.setText(soilVelocityFormatter.format(mSoilVelocity*soilVelocityConverter));
		bluetoothPoleHeightText.setText(bluetoothPoleHeightFormatter.format(prmView.bluetoothPoleHeight));
		
		// Each depth line shows only when its channel is both switched on here and allowed by the
		// antenna.
		if(mHfChannelActive && prmAnt.chnAllowed[0]){
			maxDepthHfTv.setVisibility(View.VISIBLE);
			maxDepthHfTv.setText(getResources().getString(R.string.high_frequency_depth_formatter, (depthFormatter.format(maxDepth[0])+depthUnit)));
		}else{
			maxDepthHfTv.setVisibility(View.GONE);
		}
		if(mLfChannelActive && prmAnt.chnAllowed[1]){
			maxDepthLfTv.setVisibility(View.VISIBLE);
			maxDepthLfTv.setText(getResources().getString(R.string.low_frequency_depth_formatter, (depthFormatter.format(maxDepth[1])+depthUnit)));
		}else{
			maxDepthLfTv.setVisibility(View.GONE);
		}
		// For aID 600, or a GPS mode of 0, the GPS line reads inactivated. In Bluetooth mode the
		// device name is added on a second line.
		if (prmAnt.aID != 600 && mGPSMode > 0) {
			selectedGpsTv.setText(getResources().getStringArray(R.array.select_gps_array)[prmView.selectedGpsMode]);
			if (prmView.selectedGpsMode == ParametersInterface.BLUETOOTH_GPS && Server.gps.bluetoothGps.mBluetoothDevice != null) {
				// Without the BLUETOOTH_ADMIN permission, the permission is requested and init
				// returns here. The baud row, data mode, switches and antenna info are then not
				// refreshed on this pass.
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, 123);
					return;
				}
				String btGps = getResources().getStringArray(R.array.select_gps_array)[prmView.selectedGpsMode] + "\n(" + Server.gps.bluetoothGps.mBluetoothDevice.getName() + ")";
				selectedGpsTv.setText(btGps);
			}
		} else {
			selectedGpsTv.setText(R.string.inactivated_text);
		}
		
		// In internal GPS mode, users allowed to change the internal baud see that row, with 0
		// shown as the first array label. The external, time pulse and total station modes show
		// the external baud index. Every other mode hides the row.
		if (prmView.selectedGpsMode == ParametersInterface.INTERNAL_GPS
				&& canSelectInternalGpsBaud()) {
			selectBaudRateGroup.setVisibility(View.VISIBLE);
			if (prmAnt.int_gps == 0)
				selectedBaudRateTv.setText(getResources().getStringArray(R.array.select_baud_rate_array)[0]);
			else if (prmAnt.int_gps == 38400)
				selectedBaudRateTv.setText("38400 (u-blox X20, BB00102)");
			else
				selectedBaudRateTv.setText(Integer.toString(prmAnt.int_gps));
		} else if (prmView.selectedGpsMode != ParametersInterface.EXTERNAL_GPS && prmView.selectedGpsMode != ParametersInterface.EXTERNAL_GPS_TIME_PULSE && prmView.selectedGpsMode != ParametersInterface.TOTAL_STATION) {
			selectBaudRateGroup.setVisibility(View.GONE);
		} else {
			selectBaudRateGroup.setVisibility(View.VISIBLE);
			selectedBaudRateTv.setText(getResources().getStringArray(R.array.select_baud_rate_array)[selectedBaudIndex]);
		}
		// Any data mode other than 16 or 32 leaves the previous index, so the label stays as it
		// was.
		switch (mDataMode){
			case 16:
				selectedDataModeIndex = 0;
				break;
			case 32:
				selectedDataModeIndex = 1;
				break;
		}
		selectedDataModeTv.setText(dataModeArray[selectedDataModeIndex]);
		// setChecked fires a switch listener only when the state changes, so redrawing with the
		// current values does not loop.
		hfSwitch.setChecked(mHfChannelActive);
		lfSwitch.setChecked(mLfChannelActive);
		settingsModeSwitch.setChecked(prmView.advancedSettingsMode);
		measurementDirectionSwitch.setChecked(prmView.autoMeasurementDirection);
		antennaNameTv.setText(String.format(getString(R.string.antenna_settings_model), prmAnt.antennaName));
		fpgaTv.setText(String.format(getString(R.string.antenna_settings_fpga), prmAnt.fpga_version));
		firmWareTv.setText(formatFirmwareVersion(String.format(getString(R.string.antenna_settings_firmware), prmAnt.fw_version)));
		serialTv.setText(String.format(Locale.US, getString(R.string.antenna_settings_serial), prmAnt.serial));
		hardwareTv.setText(String.format(getString(R.string.antenna_settings_hardware), prmAnt.fpga_SDC_ver, prmAnt.fpga_board_rev));
		// The upgrade button and the extra info section are hidden on every redraw, and the toggle
		// flag is reset to match.
		pinPointRPlusUpgradeBtn.setVisibility(View.GONE);
		antennaExtraInfoGroup.setVisibility(View.GONE);
		showAntennaExtraInfo = false;
		delaySlopeText.setText(String.format(Locale.ENGLISH,"Delay Slope: " +prmView.delaySlope));
	}

	private String formatFirmwareVersion(String version) {
		// Removes a trailing "00" from the formatted text, so text ending in "4900" ends in "49";
		// any other ending is kept.
		return version.endsWith("00") ? version.substring(0, version.length() - 2) : version;
	}

	private void setVisibleViews(){
		
		// Developer mode forces advanced mode on and checks the switch; the switch listener then
		// runs setVisibleViews and init again.
		if (prmView.developerMode) {
			prmView.advancedSettingsMode = true;
			settingsModeSwitch.setChecked(true);
		}
		
		if (optionsMenu != null) {
			optionsMenu.findItem(R.id.action_antenna_settings).setVisible(false);
			optionsMenu.findItem(R.id.action_extra_settings).setVisible(prmView.developerMode);
		}
		
		if (prmView.advancedSettingsMode) {
			trigSourceLayout.setVisibility(View.VISIBLE);
			distanceIntervalGroup.setVisibility(View.VISIBLE);
			timeIntervalGroup.setVisibility(View.VISIBLE);
			sampleGroup.setVisibility(View.VISIBLE);
			soilVelocityGroup.setVisibility(View.VISIBLE);
			dataGroup.setVisibility(View.VISIBLE);
			channelGroup.setVisibility(View.VISIBLE);
			antennaInfoGroup.setVisibility(View.VISIBLE);
		} else {
			trigSourceLayout.setVisibility(View.GONE);
			distanceIntervalGroup.setVisibility(View.GONE);
			timeIntervalGroup.setVisibility(View.GONE);
			sampleGroup.setVisibility(View.GONE);
			// Soil velocity stays visible in simple mode too.
			soilVelocityGroup.setVisibility(View.VISIBLE);
			dataGroup.setVisibility(View.GONE);
			channelGroup.setVisibility(View.GONE);
			antennaInfoGroup.setVisibility(View.GONE);
		}
		Log.d("vis_bug", "trigSourceLayout visible? " + (trigSourceLayout.getVisibility() == View.VISIBLE));
		
		// In advanced mode the trigger source picks the time or the distance interval group. Wheel
		// selection and measurement direction show only for wheel triggering.
		if (prmView.advancedSettingsMode) {
			switch (mTrigSource) {
				
				case Constants.TRIG_TIME:
					timeIntervalGroup.setVisibility(View.VISIBLE);
					distanceIntervalGroup.setVisibility(View.GONE);
					wheelSelectGroup.setVisibility(View.GONE);
					measurementDirectionGroup.setVisibility(View.GONE);
					break;
				case Constants.TRIG_WHEEL: {
					timeIntervalGroup.setVisibility(View.GONE);
					distanceIntervalGroup.setVisibility(View.VISIBLE);
					wheelSelectGroup.setVisibility(View.VISIBLE);
					measurementDirectionGroup.setVisibility(View.VISIBLE);
					break;
				}
				case Constants.TRIG_MANUAL:
					timeIntervalGroup.setVisibility(View.GONE);
					distanceIntervalGroup.setVisibility(View.VISIBLE);
					wheelSelectGroup.setVisibility(View.GONE);
					measurementDirectionGroup.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		} else {
			// In simple mode the trigger row stays visible and only the interval that fits the
			// source is shown. Manual triggering shows neither interval, and the wheel group stays
			// hidden.
			switch (mTrigSource) {
				case Constants.TRIG_TIME:
					trigSourceLayout.setVisibility(View.VISIBLE);
					timeIntervalGroup.setVisibility(View.VISIBLE);
					distanceIntervalGroup.setVisibility(View.GONE);
					wheelSelectGroup.setVisibility(View.GONE);
					measurementDirectionGroup.setVisibility(View.GONE);
					break;
				case Constants.TRIG_WHEEL: {
					trigSourceLayout.setVisibility(View.VISIBLE);
					timeIntervalGroup.setVisibility(View.GONE);
					distanceIntervalGroup.setVisibility(View.VISIBLE);
					wheelSelectGroup.setVisibility(View.GONE);
					measurementDirectionGroup.setVisibility(View.GONE);
					break;
				}
				case Constants.TRIG_MANUAL:
					trigSourceLayout.setVisibility(View.VISIBLE);
					timeIntervalGroup.setVisibility(View.GONE);
					distanceIntervalGroup.setVisibility(View.GONE);
					wheelSelectGroup.setVisibility(View.GONE);
					measurementDirectionGroup.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}
		Log.d("vis_bug", "trigSourceLayout visible? " + (trigSourceLayout.getVisibility() == View.VISIBLE));
		
		// Hides the channels group unless both channels are allowed
		if (prmView.chnAllowed[0] && prmView.chnAllowed[1] && prmView.advancedSettingsMode) {
			channelGroup.setVisibility(View.VISIBLE);
		} else {
			channelGroup.setVisibility(View.GONE);
		}
		
		// aID 600 hides the whole GPS section, matching init, which shows GPS as inactivated for
		// that ID.
		if (prmAnt.aID == 600) {
			gpsGroup.setVisibility(View.GONE);
		} else {
			gpsGroup.setVisibility(View.VISIBLE);
		}
		
		int fw_ver = prmAnt.fw_version;
		// The internal GPS configuration row needs GPS mode 1 and a firmware version above this
		// fixed value, compared as signed ints.
		int mSins32 = (int) Long.decode("0x49000123").intValue();
		if ((mGPSMode == 1) && (fw_ver > mSins32)) {
			selectGpsConfigGroup.setVisibility(View.VISIBLE);
		} else {
			selectGpsConfigGroup.setVisibility(View.GONE);
		}
		
		if (prmView.developerMode){
			quickProductionSettingsGroup.setVisibility(View.VISIBLE);
		} else {
			quickProductionSettingsGroup.setVisibility(View.GONE);
		}
		
	}
	
	private void loadStoredParameters(){
		// prmView is refreshed from prmAnt first. Then each working field is copied from whichever
		// object holds it: trigger source, samples, baud and data mode from prmAnt, the rest from
		// prmView.
		prmView.loadFromAntenna();
		mTrigSource = prmAnt.t_source;
		mUserDistanceInterval = prmView.userDInt;
		mUserTimeInterval = prmView.userTInt;
		mSamples= prmAnt.eth_smp;
		mSoilVelocity = prmView.soilVelocity;
		mGPSMode = prmView.gpsMode;
		mPosSystem = prmView.posSystemMode;
		mBaudRate = prmAnt.ext_gps;
		selectedBaudIndex = prmAnt.selectedBaudRateIndex;
		mDataMode = prmAnt.mea_mode;
		mHfChannelActive = prmView.chnActive[0];
		mLfChannelActive = prmView.chnActive[1];
	}
	
	private void saveSettings(){
		// The sample count is checked again, stepping down if needed, before it is compared and
		// sent.
		mSamples = (short) checkSamples(mSamples, -1);
		// Set by any command that changed a value; only then is the closing pair of 124 commands
		// sent.
		boolean commit = false;
		try{
			// Each setting is sent only when it differs, and prmAnt is updated right after its
			// command succeeds. The first failing command throws and skips every later one,
			// including the 124 pair.
			if (prmAnt.t_source != mTrigSource) {
				Client.sendSafeCommand(200,5, 0, mTrigSource);
				prmAnt.t_source = mTrigSource;
				commit = true;
			}
			if (prmAnt.eth_smp != mSamples) {
				Client.sendSafeCommand(200,1, 0, 0, mSamples);
				prmAnt.eth_smp = mSamples;
				commit = true;
			}
			if (mGPSMode != prmView.gpsMode){
				Log.d("GPS_DEBUG", "saveSettings: " );
				Client.sendSafeCommand(200,96, 0, 10, mGPSMode);
				prmAnt.gps_mode = mGPSMode;
				GPS.gps_is_alive.set(false);
				commit = true;
			}
			if (mBaudRate != prmAnt.ext_gps){
				Log.d("GPS_DEBUG", "baud changed: " );
				Client.sendSafeCommand(200,96, 0, 2, 10, mBaudRate);
				prmAnt.ext_gps = mBaudRate;
				prmAnt.selectedBaudRateIndex = selectedBaudIndex;
				commit = true;
			}
			if (mDataMode != prmAnt.mea_mode){
				Client.sendSafeCommand(200,100, 0, 0, mDataMode);
				prmAnt.mea_mode = mDataMode;
				commit = true;

				
			}
			if (commit) {
				Client.sendSafeCommand(200,124, 0, 0);
				Client.sendSafeCommand(200,124, 0, 1);
			}
		}catch (UDP_Client.EthException e) {
			// The toast names the failed command. For command 96, par0 10 marks the mode command
			// and 2 the baud command, matching the arguments used when sending.
			switch(e.cmd) {
				case 1:
					Toast.makeText(getApplicationContext(), getString(R.string.antenna_settings_error_sample), Toast.LENGTH_LONG).show();
					break;
				case 96:
					if (e.par0 == 10)
						Toast.makeText(getApplicationContext(), getString(R.string.antenna_settings_error_gps_mode), Toast.LENGTH_LONG).show();
					else if (e.par0 == 2)
						Toast.makeText(getApplicationContext(), getString(R.string.antenna_settings_error_baud_rate), Toast.LENGTH_LONG).show();
					break;
				case 5:
					Toast.makeText(getApplicationContext(), getString(R.string.antenna_settings_error_trig_source), Toast.LENGTH_LONG).show();
					break;
				case 124:
					Toast.makeText(getApplicationContext(), getString(R.string.antenna_settings_error_parameters), Toast.LENGTH_LONG).show();
					break;
				case 100:
					Toast.makeText(getApplicationContext(), getString(R.string.antenna_settings_error_data_mode), Toast.LENGTH_LONG).show();
					break;
			}
		}
		// Runs after success or failure, so prmAnt reflects what the antenna actually holds.
		prmAnt.readParameters();
		
		prmView.userDInt = mUserDistanceInterval;
		prmView.userTInt = mUserTimeInterval;
		prmView.userInputDistanceInterval = mUserDistanceInterval;
		prmView.userInputTimeInterval = mUserTimeInterval;
		// loadFromAntenna runs between the two groups of copies. Soil velocity, channel flags,
		// data mode and positioning system are written after it, so the working values win for
		// those fields.
		prmView.loadFromAntenna();
		prmView.soilVelocity = mSoilVelocity;
		prmView.chnActive[0] = mHfChannelActive;
		prmView.chnActive[1] = mLfChannelActive;
		prmView.mea_mode = mDataMode;
		prmView.posSystemMode = mPosSystem;
		
	}
	
	private static boolean isAntennaIdValid(){
		// Linear search for prmAnt.aID among the nine IDs that restoreAntennaFactorySettings
		// handles.
		int[] aIDs = {505052,50505243, 4080, 800, 1760, 600, 60071, 730, 727080};
		
		boolean validAID = false;
		for(int i = 0; i<aIDs.length; i++) {
			if (aIDs[i] == prmAnt.aID) {
				validAID = true;
				break;
			}
		}
		return validAID;
	}
	public static boolean restoreAntennaFactorySettings(Context context, int MODE){
		// Applies per-ID defaults to prmAnt and prmView, rebuilds the wheel table keeping custom
		// wheels, applies the MODE preset, sends everything to the antenna and returns true. It
		// returns false with no changes when the ID is unknown. A command failure shows a toast
		// and stops the sequence, but the final prmView assignments still run and true is still
		// returned.
		if(!isAntennaIdValid()) return false;
		int[] wv = new int[5];
		prmView.posSystemMode = 0;
		try {
			prmAnt.prod_line = 10;
			prmAnt.stacks = 511;
			prmAnt.auto_stacks = 1;
			Float[] wheelsDefaultCalibrationValues;
			
			String wheelPxxx0 = context.getResources().getString(R.string.antenna_settings_wheel_250mm);
			String wheelBelt = context.getResources().getString(R.string.antenna_settings_belt_drive);
			String wheelDirect = context.getResources().getString(R.string.antenna_settings_direct_drive);
			String wheel150 = context.getResources().getString(R.string.antenna_settings_wheel_150mm);
			String wheelCart = context.getResources().getString(R.string.antenna_settings_cart);
			// Localized names of every default wheel. Any stored wheel whose name matches one of
			// them after reverse translation counts as a default and is not kept a second time.
			String[] wheelDefaultNames = {wheelPxxx0, wheelBelt, wheelDirect, wheel150, wheelCart};
			
			// Each ID fills wheelsName with matching calibration values, plus the default wheel
			// index, channel frequencies and separations, runs, sample counts, data mode, distance
			// interval, GPS settings, trigger source and channel flags. The names and calibration
			// arrays must have the same length.
			switch (prmAnt.aID) {
				case 505052:
				case 50505243:
					wheelsName = new String[]{wheelBelt, wheelDirect};
					wheelsDefaultCalibrationValues = new Float[] {306.8F, 322.32F};
					prmAnt.cur_wheel = 0;
					prmView.advancedSettingsMode = false;
					prmAnt.channel[0].ant_freq = 800;
					prmAnt.channel[1].ant_freq = 400;
					prmAnt.runs = 64;
					prmAnt.mea_smp = 1984;
					prmAnt.eth_smp = 512;
					prmAnt.mode_4x = 0;
					prmAnt.channel[0].ant_sep = 90;
					prmAnt.channel[1].ant_sep = 280;
					prmAnt.mea_mode = 16;
					prmView.userDInt = 0.02f;
					prmAnt.gps_mode = 1;
					prmAnt.int_gps = 9600;
					prmAnt.ext_gps = 0;
					prmAnt.selectedBaudRateIndex = 0;
					prmAnt.t_source = Constants.TRIG_WHEEL;
					prmAnt.int_gps = 9600;
					prmAnt.gps_mode = 1;
					prmView.chnActive[0] = true;
					prmView.chnActive[1] = true;
					prmView.autoMeasurementDirection = true;
					break;
				case 800:
					wheelsName = new String[]{wheel150};
					wheelsDefaultCalibrationValues = new Float[] {637.9F};
					prmAnt.cur_wheel = 0;
					prmAnt.channel[0].ant_freq = 800;
					prmAnt.channel[1].ant_freq = 400;
					prmAnt.runs = 64;
					prmAnt.mea_smp = 1984;
					prmAnt.eth_smp = 512;
					prmAnt.mode_4x = 0;
					prmAnt.channel[0].ant_sep = 90;
					prmAnt.channel[1].ant_sep = 280;
					prmAnt.mea_mode = 16;
					prmView.userDInt = 0.02f;
					prmAnt.gps_mode = 1;
					prmAnt.int_gps = 9600;
					prmAnt.ext_gps = 0;
					prmAnt.selectedBaudRateIndex = 0;
					prmAnt.t_source = Constants.TRIG_WHEEL;
					prmAnt.int_gps = 9600;
					prmAnt.gps_mode = 1;
					prmView.chnActive[0] = true;
					prmView.chnActive[1] = false;
					prmView.autoMeasurementDirection = false;
					break;
				case 1760:
					wheelsName = new String[] {wheelPxxx0, wheelBelt, wheelDirect, wheel150};
					wheelsDefaultCalibrationValues = new Float[] {382.0F, 306.8F, 322.32F, 637.9F};
					prmAnt.cur_wheel = 1;
					prmAnt.channel[0].ant_freq = 600;
					prmAnt.channel[1].ant_freq = 170;
					prmAnt.runs = 48;
					prmAnt.mea_smp = 2016;
					prmAnt.eth_smp = 600;
					prmAnt.mode_4x = 1;
					prmAnt.channel[0].ant_sep = 115;
					prmAnt.channel[1].ant_sep = 380;
					prmAnt.mea_mode = 32;
					prmView.userDInt = 0.05f;
					prmAnt.gps_mode = 1;
					prmAnt.int_gps = 9600;
					prmAnt.ext_gps = 0;
					prmAnt.selectedBaudRateIndex = 0;
					prmAnt.t_source = Constants.TRIG_WHEEL;
					prmAnt.int_gps = 9600;
					prmAnt.gps_mode = 1;
					prmView.chnActive[0] = true;
					prmView.chnActive[1] = true;
					prmView.autoMeasurementDirection = true;
					break;
				case 600:
					wheelsName = new String[] {wheel150};
					wheelsDefaultCalibrationValues = new Float[] {637.9F};
					prmAnt.cur_wheel = 0;
					prmAnt.channel[0].ant_freq = 600;
					prmAnt.channel[1].ant_freq = 170;
					prmAnt.runs = 48;
					prmAnt.mea_smp = 2016;
					prmAnt.eth_smp = 600;
					prmAnt.mode_4x = 1;
					prmAnt.channel[0].ant_sep = 115;
					prmAnt.channel[1].ant_sep = 380;
					prmAnt.mea_mode = 16;
					prmView.userDInt = 0.02f;
					prmAnt.gps_mode = 0;
					prmAnt.int_gps = 9600;
					prmAnt.ext_gps = 0;
					prmAnt.selectedBaudRateIndex = 0;
					prmAnt.t_source = Constants.TRIG_WHEEL;
					prmAnt.int_gps = 9600;
					prmAnt.gps_mode = 0;
					prmView.chnActive[0] = true;
					prmView.chnActive[1] = false;
					prmView.autoMeasurementDirection = false;
					break;
				case 60071:
					wheelsName = new String[] {wheel150};
					wheelsDefaultCalibrationValues = new Float[] {637.9F};
					prmAnt.cur_wheel = 0;
					prmAnt.channel[0].ant_freq = 600;
					prmAnt.channel[1].ant_freq = 170;
					prmAnt.runs = 48;
					prmAnt.mea_smp = 2016;
					prmAnt.eth_smp = 600;
					prmAnt.mode_4x = 1;
					prmAnt.channel[0].ant_sep = 115;
					prmAnt.channel[1].ant_sep = 380;
					prmAnt.mea_mode = 16;
					prmView.userDInt = 0.02f;
					prmAnt.gps_mode = 1;
					prmAnt.int_gps = 9600;
					prmAnt.ext_gps = 0;
					prmAnt.selectedBaudRateIndex = 0;
					prmAnt.t_source = Constants.TRIG_WHEEL;
					prmAnt.int_gps = 9600;
					prmAnt.gps_mode = 1;
					prmView.chnActive[0] = true;
					prmView.chnActive[1] = false;
					prmView.autoMeasurementDirection = false;
					break;
				case 730:
					wheelsName = new String[] {wheelPxxx0, wheel150};
					wheelsDefaultCalibrationValues = new Float[] {382.0F, 637.9F};
					prmAnt.cur_wheel = 1;
					prmAnt.channel[0].ant_freq = 300;
					prmAnt.channel[1].ant_freq = 70;
					prmAnt.runs = 20;
					prmAnt.mea_smp = 2040;
					prmAnt.eth_smp = 1984;
					prmAnt.mode_4x = 1;
					prmAnt.channel[0].ant_sep = 230;
					prmAnt.channel[1].ant_sep = 600;
					prmAnt.mea_mode = 32;
					prmView.userDInt = 0.1f;
					prmAnt.gps_mode = 1;
					prmAnt.int_gps = 9600;
					prmAnt.ext_gps = 0;
					prmAnt.selectedBaudRateIndex = 0;
					prmAnt.t_source = Constants.TRIG_WHEEL;
					prmAnt.int_gps = 9600;
					prmAnt.gps_mode = 1;
					prmView.chnActive[0] = true;
					prmView.chnActive[1] = true;
					prmView.autoMeasurementDirection = true;
					break;
				case 4080:
					wheelsName = new String[] {wheelPxxx0, wheelBelt, wheelDirect, wheel150};
					wheelsDefaultCalibrationValues = new Float[] {382.0F, 306.8F, 322.32F, 637.9F};
					prmAnt.cur_wheel = 1;
					prmAnt.channel[0].ant_freq = 800;
					prmAnt.channel[1].ant_freq = 400;
					prmAnt.runs = 64;
					prmAnt.mea_smp = 1984;
					prmAnt.eth_smp = 512;
					prmAnt.mode_4x = 0;
					prmAnt.channel[0].ant_sep = 90;
					prmAnt.channel[1].ant_sep = 280;
					prmAnt.mea_mode = 16;
					prmView.userDInt = 0.02f;
					prmAnt.gps_mode = 1;
					prmAnt.int_gps = 9600;
					prmAnt.ext_gps = 0;
					prmAnt.selectedBaudRateIndex = 0;
					prmAnt.t_source = Constants.TRIG_WHEEL;
					prmAnt.int_gps = 9600;
					prmAnt.gps_mode = 1;
					prmView.chnActive[0] = true;
					prmView.chnActive[1] = true;
					prmView.autoMeasurementDirection = true;
					break;
				case 727080:
					wheelsName = new String[] {wheel150};
					wheelsDefaultCalibrationValues = new Float[] {637.9F};
					prmAnt.cur_wheel = 0;
					prmAnt.channel[0].ant_freq = 1500;
					prmAnt.channel[1].ant_freq = 600;
					prmAnt.runs = 120;
					prmAnt.mea_smp = 2040;
					prmAnt.eth_smp = 512;
					prmAnt.mode_4x = 0;
					prmAnt.channel[0].ant_sep = 48;
					prmAnt.channel[1].ant_sep = 154;
					prmAnt.mea_mode = 16;
					prmView.userDInt = 0.01f;
					prmAnt.gps_mode = 0;
					prmAnt.int_gps = 9600;
					prmAnt.ext_gps = 0;
					prmAnt.selectedBaudRateIndex = 0;
					prmAnt.t_source = Constants.TRIG_WHEEL;
					prmAnt.int_gps = 9600;
					prmAnt.gps_mode = 0;
					prmView.chnActive[0] = true;
					prmView.chnActive[1] = true;
					prmView.autoMeasurementDirection = false;
					break;
				default:
					wheelsDefaultCalibrationValues = new Float[] {382.0F, 306.8F, 322.32F, 637.9F};
					wheelsName = new String[] {wheelPxxx0, wheelBelt, wheelDirect, wheel150};
					prmAnt.aID = 0;
					prmAnt.cur_wheel = 1;
					prmAnt.channel[0].ant_freq = 800;
					prmAnt.channel[1].ant_freq = 400;
					prmAnt.runs = 64;
					prmAnt.mea_smp = 1984;
					prmAnt.eth_smp = 512;
					prmAnt.mode_4x = 0;
					prmAnt.channel[0].ant_sep = 90;
					prmAnt.channel[1].ant_sep = 280;
					prmAnt.mea_mode = 16;
					prmView.userDInt = 0.03f;
					prmAnt.gps_mode = 0;
					prmAnt.int_gps = 9600;
					prmAnt.ext_gps = 0;
					prmAnt.selectedBaudRateIndex = 0;
					prmAnt.t_source = Constants.TRIG_WHEEL;
					prmAnt.int_gps = 9600;
					prmAnt.gps_mode = 0;
					prmView.chnActive[0] = true;
					prmView.chnActive[1] = true;
					prmView.autoMeasurementDirection = false;
					break;
			}
			// The user-input intervals mirror the defaults just chosen; userTInt still holds its
			// earlier value here, and MODE sets it below.
			prmView.userInputDistanceInterval = prmView.userDInt;
			prmView.userInputTimeInterval = prmView.userTInt;
			prmView.dcFilter = 0;
			prmView.gausFilter = 1;
			prmView.gausWindow = 41;
			prmView.gausWidth = 8;
			// newWheels starts with the translated defaults in order, so slot 0 holds the first
			// default and custom wheels follow.
			ArrayList<String> newWheels = new ArrayList<>();
			ArrayList<Float> newWheelCalibrations = new ArrayList<>();
			
			for (int i = 0; i < wheelsName.length; i++) {
				Log.d("fr_debug", "adding default: " + wheelsName[i]);
				newWheels.add(interceptWheelTranslation(wheelsName[i], prmView.userLanguageIndex));
				newWheelCalibrations.add(wheelsDefaultCalibrationValues[i]);
			}
			// keep the user's own wheels
			for (int i = 0; i < ParametersAntenna.WHEELS_NUM; i++) {
				boolean addNewWheel = true;
				for (String wheelDefaultName : wheelDefaultNames) {
					// A stored wheel is dropped when its name equals a default name, its
					// calibration is 0, or its name is empty. All three checks sit inside the loop
					// over default names, so any one of them is enough.
					if ((prmView.wheel[i].name.equals(reverseWheelTranslation(wheelDefaultName, prmView.userLanguageIndex))) || prmView.wheel[i].calibration == 0d || prmView.wheel[i].name.length() < 1) {
						addNewWheel = false;
					}
				}
				if (addNewWheel) {
					newWheels.add(prmView.wheel[i].name);
					newWheelCalibrations.add((float) prmView.wheel[i].calibration);
					Log.d("wheels_debug", "restoreAntennaFactorySettings: prmView.wheel[" + i + "].name: " + prmView.wheel[i].name);
				}
			}
			
			//Delete all wheels
			for (int i = 0; i < ParametersAntenna.WHEELS_NUM; i++) {
				// The local copies in prmAnt and prmView are emptied before rewriting, so
				// prmView's wheel list stays empty after this method.
				Log.d("wheels_debug", "delete wheel num: " + i);
				prmAnt.wheel[i].calibration = 0.0f;
				for (int j = 0; j < ParametersAntenna.W_NAME_SIZE; j++) {
					prmAnt.wheel[i].name[j] = 0;
				}
				prmView.wheel[i].calibration = 0d;
				prmView.wheel[i].name = "";
			}
			
			// Slots beyond the new list are cleared on the antenna with zero calibration and name;
			// list entries beyond WHEELS_NUM are dropped.
			for (int i = 0; i < ParametersAntenna.WHEELS_NUM; i++) {
				if (i >= newWheels.size()) {
					Client.sendSafeCommand(3000,94, 1, i, 0, 0, 0, 0, 0, 0);
					
				} else {
					prmAnt.wheel[i].calibration = newWheelCalibrations.get(i);
					String newName = reverseWheelTranslation(newWheels.get(i), prmView.userLanguageIndex);
					
					// Each character becomes one byte, keeping only its low 8 bits, so the name
					// must fit in W_NAME_SIZE bytes.
					for (int j = 0; j < newName.length(); j++) {
						prmAnt.wheel[i].name[j] = (byte) newName.charAt(j);
					}
					// The name bytes go out as five big-endian ints, which needs at least 20 bytes
					// in the name array. The calibration float is sent as its raw bits.
					ByteBuffer wheelNameBuff = ByteBuffer.wrap(prmAnt.wheel[i].name);
					wheelNameBuff.order(ByteOrder.BIG_ENDIAN);
					for (int ii_w = 0; ii_w < 5; ii_w++) {
						wv[ii_w] = wheelNameBuff.getInt();
					}
					
						Client.sendSafeCommand(3000, 94, 1, i, Float.floatToIntBits(prmAnt.wheel[i].calibration), wv[0], wv[1], wv[2], wv[3], wv[4]);
					
				}
			}
			// cur_wheel comes from prmView.userDefaultWheel, so the stored choice replaces the
			// default index each ID case set.
			prmAnt.cur_wheel = (byte) prmView.userDefaultWheel;
			
			String toastTxt = "";
			// DEFAULT uses a 0.05 s interval. CALIBRATION switches to time triggering with auto
			// stacks, 0.1 s, eth_smp set to mea_smp capped at 1984, and more runs per ID. The heat
			// and GPS tests use time triggering with one fixed stack at 60 s and 10 s. The final
			// test uses 0.05 s and 1024 samples.
			switch (MODE) {
				case DEFAULT_SETTINGS:
					prmView.userTInt = 0.05f;
					prmView.userInputTimeInterval = 0.05f;
					toastTxt = (String) (context.getResources().getText(R.string.antenna_settings_title) + " " + context.getResources().getText(R.string.restore_complete_text));
					if (prmView.userLanguageIndex == 3) {
						toastTxt = "天线设置 已恢复到出厂设置";
					}
					break;
				
				case CALIBRATION_SETTINGS:
					toastTxt = context.getResources().getString(R.string.antenna_settings_quick_calibration_loaded);
					prmAnt.t_source = Constants.TRIG_TIME;
					prmAnt.auto_stacks = 1;
					prmView.userTInt = 0.1f;
					prmView.userInputTimeInterval = 0.1f;
					// Example: aID 730 has mea_smp 2040, so eth_smp becomes 1984 and runs 100.
					prmAnt.eth_smp = (short) Math.min(prmAnt.mea_smp, 1984);
					
					switch (prmAnt.aID) {
						case 600:
						case 60071:
							prmAnt.runs = 168;
							break;
						case 730:
							prmAnt.runs = 100;
							break;
						case 4080:
						case 800:
						case 505052:
						case 50505243:
							prmAnt.runs = 248;
							break;
						case 1760:
							prmAnt.runs = 168;
							break;
					}
					
					break;
				
				case HEAT_TEST_SETTINGS:
					toastTxt = context.getResources().getString(R.string.antenna_settings_heat_test_loaded);
					prmAnt.t_source = Constants.TRIG_TIME;
					prmAnt.auto_stacks = 0;
					prmAnt.stacks = 1;
					prmView.userTInt = 60f;
					prmView.userInputTimeInterval = 60f;
					break;
				
				case GPS_TEST_SETTINGS:
					toastTxt = context.getResources().getString(R.string.antenna_settings_gps_test_loaded);
					prmAnt.t_source = Constants.TRIG_TIME;
					prmAnt.auto_stacks = 0;
					prmAnt.stacks = 1;
					prmView.userTInt = 10f;
					prmView.userInputTimeInterval = 10f;
					break;
				
				case Final_TEST_SETTINGS:
					prmView.userTInt = 0.05f;
					prmView.userInputTimeInterval = 0.05f;
					prmAnt.eth_smp = 1024;
					toastTxt = context.getResources().getText(R.string.antenna_settings_title) + "Final Test Settings Has been Loaded";
					break;
			}
			
			// The full parameter set is sent in a fixed order. The GPS commands are skipped when
			// gps_mode is 0, and aID 600, 60071 and 800 get two extra commands before the closing
			// 124 pair.
			Client.sendSafeCommand(200,43, 0, 2, prmAnt.prod_line);
			Client.sendSafeCommand(200,110, 0,  prmAnt.int_chn);
			Client.sendSafeCommand(200,2, 0,  prmAnt.stacks);
			Client.sendSafeCommand(200,40, 0,  prmAnt.auto_stacks);
			Client.sendSafeCommand(200,43, 0, 3, prmAnt.aID, 0, prmAnt.channel[0].ant_freq, prmAnt.channel[1].ant_freq);
			Client.sendSafeCommand(200,104, 0, prmAnt.runs);
			Client.sendSafeCommand(200,1, 0,  prmAnt.mea_smp, prmAnt.eth_smp);
			Client.sendSafeCommand(200,50, 0, prmAnt.mode_4x);
			Client.sendSafeCommand(200,90, 0, prmAnt.channel[0].ant_sep, prmAnt.channel[1].ant_sep);
			Client.sendSafeCommand(200,100, 0, 0, prmAnt.mea_mode);
			Client.sendSafeCommand(200,93, 0, prmAnt.cur_wheel);
			Client.sendSafeCommand(200,5, 0, prmAnt.t_source);
			if (prmAnt.gps_mode != 0) {
				Client.sendSafeCommand(200,96, 0, 10, prmAnt.gps_mode);
				Client.sendSafeCommand(200,96, 0, 1, 10, prmAnt.int_gps);
				Client.sendSafeCommand(200,96, 0, 2, 10, prmAnt.ext_gps);
			}
			if ((prmAnt.aID == 600) || (prmAnt.aID == 60071 || (prmAnt.aID == 800))) {
				Client.sendSafeCommand(200,43, 0, 120, 1);
				Client.sendSafeCommand(200,110, 0, 1);
			}
			Client.sendSafeCommand(200,124, 0, 0);
			Client.sendSafeCommand(200,124, 0, 1);
			// Showing the toast is wrapped on its own, so an error there is logged and is not
			// reported as a command failure.
			try {
				Toast toast = Toast.makeText(context, toastTxt, Toast.LENGTH_SHORT);
				toast.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} catch (UDP_Client.EthException e) {
			// Reports like askDefaultWheel: code 600 gives the no-answer text, any other code is
			// shown with its number.
			if(e.err_code == 600) Toast.makeText(context, String.format(context.getResources().getString(R.string.antenna_settings_command_no_answer), e.cmd, e.par0), Toast.LENGTH_LONG).show();
			else Toast.makeText(context, String.format(context.getResources().getString(R.string.antenna_settings_command_error) , e.cmd, e.par0, e.err_code), Toast.LENGTH_LONG).show();
			
		}
		// These run after success or failure. Advanced mode is off only for aID 505052, the
		// project name becomes the serial, and GPS selection returns to internal. userTInt ends at
		// 0.1 except for the heat and GPS tests, while userInputTimeInterval keeps the MODE value.
		prmView.advancedSettingsMode = (prmAnt.aID != 505052);
		prmView.sl_project_name = "" + prmAnt.serial;
		// Soil velocity is 168 only for a DEFAULT reset of a connected aID 730 antenna with the
		// FPGA version that enables the time window row; otherwise it is 100.
		boolean timewindow1 = MODE == 0
				&& tCon != null
				&& tCon.connectionStatus == 2
				&& prmAnt.aID == 730
				&& prmAnt.fpga_version == 53397;
		prmView.soilVelocity = timewindow1 ? 168 : 100;
		if (MODE != HEAT_TEST_SETTINGS && MODE != GPS_TEST_SETTINGS) prmView.userTInt = 0.1f;
		prmView.selectedGpsMode = ParametersInterface.INTERNAL_GPS;
		
		return true;
		
	}

    /**
     * Writes the chosen model's defaults into prmAnt, prmView and the static wheelsName, sends
     * them to the antenna and reads the parameters back. It then rewrites the wheel table with
     * only the model's default wheels; unlike the factory reset, it keeps no custom wheels and
     * translates no names.
     */
    public static void setAntenna(Context context, ParametersAntenna.AntennaModel antennaModel){

        // Starts empty; every enum case assigns names and values of equal length, which the wheel
        // loop below relies on.
        Float[] wheelsDefaultCalibrationValues = {};
        switch (antennaModel){
            case PinPointR:
                prmAnt.prod_line = 10;
                prmAnt.int_chn = 3;
                prmAnt.stacks = 511;
                prmAnt.auto_stacks = 1;
                prmAnt.int_gps = 9600;
                prmAnt.gps_mode = 1;
                prmAnt.aID = 505052;
                prmAnt.channel[0].ant_freq = 800;
                prmAnt.channel[1].ant_freq = 400;
                prmAnt.runs = 64;
                prmAnt.mea_smp = 1984;
                prmAnt.eth_smp = 512;
                prmAnt.mode_4x = 0;
                prmAnt.channel[0].ant_sep = 90;
                prmAnt.channel[1].ant_sep = 280;
                prmAnt.mea_mode = 16;
                prmView.dcFilter = 0;
                prmView.gausFilter = 1;
                prmView.gausWindow = 41;
                prmView.gausWidth = 8;

                prmAnt.selectedBaudRateIndex = 0;
                prmAnt.t_source = Constants.TRIG_WHEEL;
                prmView.chnActive[0] = true;
                prmView.chnActive[1] = true;
                prmView.autoMeasurementDirection = true;
                wheelsName = new String[]{"Belt Drive Cart", "Direct Drive Cart"};
                wheelsDefaultCalibrationValues = new Float[] {306.8F, 322.32F};
                break;

            case CrossOver4080:
                prmAnt.prod_line = 10;
                prmAnt.int_chn = 3;
                prmAnt.stacks = 511;
                prmAnt.auto_stacks = 1;
                prmAnt.int_gps = 9600;
                prmAnt.gps_mode = 1;
                prmAnt.aID = 4080;
                prmAnt.channel[0].ant_freq = 800;
                prmAnt.channel[1].ant_freq = 400;
                prmAnt.runs = 64;
                prmAnt.mea_smp = 1984;
                prmAnt.eth_smp = 512;
                prmAnt.mode_4x = 0;
                prmAnt.channel[0].ant_sep = 90;
                prmAnt.channel[1].ant_sep = 280;
                prmAnt.mea_mode = 16;
                prmView.dcFilter = 0;
                prmView.gausFilter = 1;
                prmView.gausWindow = 41;
                prmView.gausWidth = 8;

                prmAnt.selectedBaudRateIndex = 0;
                prmAnt.t_source = Constants.TRIG_WHEEL;
                prmView.chnActive[0] = true;
                prmView.chnActive[1] = true;
                prmView.autoMeasurementDirection = true;
                wheelsName = new String[]{"Wheel 250mm", "Belt Drive Cart", "Direct Drive Cart", "Wheel 150mm"};
                wheelsDefaultCalibrationValues = new Float[] {382.0F, 306.8F, 322.32F, 637.9F};
                break;

            case CrossOver1760:
                prmAnt.prod_line = 10;
                prmAnt.int_chn = 3;
                prmAnt.stacks = 511;
                prmAnt.auto_stacks = 1;
                prmAnt.int_gps = 9600;
                prmAnt.gps_mode = 1;
                prmAnt.aID = 1760;
                prmAnt.channel[0].ant_freq = 600;
                prmAnt.channel[1].ant_freq = 170;
                prmAnt.runs = 48;
                prmAnt.mea_smp = 2016;
                prmAnt.eth_smp = 512;
                prmAnt.mode_4x = 1;
                prmAnt.channel[0].ant_sep = 115;
                prmAnt.channel[1].ant_sep = 380;
                prmAnt.mea_mode = 32;
                prmView.dcFilter = 0;
                prmView.gausFilter = 1;
                prmView.gausWindow = 41;
                prmView.gausWidth = 8;

                prmAnt.selectedBaudRateIndex = 0;
                prmAnt.t_source = Constants.TRIG_WHEEL;
                prmView.chnActive[0] = true;
                prmView.chnActive[1] = true;
                prmView.autoMeasurementDirection = true;
                wheelsName = new String[]{"Wheel 250mm", "Belt Drive Cart", "Direct Drive Cart", "Wheel 150mm"};
                wheelsDefaultCalibrationValues = new Float[] {382.0F, 306.8F, 322.32F, 637.9F};
                break;

            case CrossOver730:
                prmAnt.prod_line = 10;
                prmAnt.int_chn = 3;
                prmAnt.stacks = 511;
                prmAnt.auto_stacks = 1;
                prmAnt.int_gps = 9600;
                prmAnt.gps_mode = 1;
                prmAnt.aID = 730;
                prmAnt.channel[0].ant_freq = 300;
                prmAnt.channel[1].ant_freq = 70;
                prmAnt.runs = 20;
                prmAnt.mea_smp = 2040;
                prmAnt.eth_smp = 1984;
                prmAnt.mode_4x = 1;
                prmAnt.channel[0].ant_sep = 230;
                prmAnt.channel[1].ant_sep = 600;
                prmAnt.mea_mode = 32;
                prmView.dcFilter = 0;
                prmView.gausFilter = 1;
                prmView.gausWindow = 41;
                prmView.gausWidth = 8;

                prmAnt.selectedBaudRateIndex = 0;
                prmAnt.t_source = Constants.TRIG_WHEEL;
                prmView.chnActive[0] = true;
                prmView.chnActive[1] = true;
                prmView.autoMeasurementDirection = true;
                wheelsName = new String[]{"Wheel 250mm", "Wheel 150mm"};
                wheelsDefaultCalibrationValues = new Float[] {382.0F, 637.9F};
                break;

            case RQT:
                prmAnt.prod_line = 10;
                prmAnt.int_chn = 1;
                prmAnt.stacks = 511;
                prmAnt.auto_stacks = 1;
                prmAnt.int_gps = 9600;
                prmAnt.gps_mode = 1;
                prmAnt.aID = 800;
                prmAnt.channel[0].ant_freq = 800;
                prmAnt.channel[1].ant_freq = 400;
                prmAnt.runs = 64;
                prmAnt.mea_smp = 1984;
                prmAnt.eth_smp = 512;
                prmAnt.mode_4x = 0;
                prmAnt.channel[0].ant_sep = 90;
                prmAnt.channel[1].ant_sep = 280;
                prmAnt.mea_mode = 16;
                prmView.dcFilter = 0;
                prmView.gausFilter = 1;
                prmView.gausWindow = 41;
                prmView.gausWidth = 8;

                prmAnt.selectedBaudRateIndex = 0;
                prmAnt.t_source = Constants.TRIG_WHEEL;
                prmView.chnActive[0] = true;
                prmView.chnActive[1] = false;
                prmView.autoMeasurementDirection = false;
                wheelsName = new String[]{"Wheel 150mm"};
                wheelsDefaultCalibrationValues = new Float[] {637.9F};
                break;

            case PLT:
                prmAnt.prod_line = 10;
                prmAnt.int_chn = 1;
                prmAnt.stacks = 511;
                prmAnt.auto_stacks = 1;
                prmAnt.int_gps = 9600;
                prmAnt.gps_mode = 0;
                prmAnt.aID = 600;
                prmAnt.channel[0].ant_freq = 600;
                prmAnt.channel[1].ant_freq = 170;
                prmAnt.runs = 48;
                prmAnt.mea_smp = 2016;
                prmAnt.eth_smp = 600;
                prmAnt.mode_4x = 1;
                prmAnt.channel[0].ant_sep = 115;
                prmAnt.channel[1].ant_sep = 380;
                prmAnt.mea_mode = 16;
                prmView.dcFilter = 0;
                prmView.gausFilter = 1;
                prmView.gausWindow = 41;
                prmView.gausWidth = 8;

                prmAnt.selectedBaudRateIndex = 0;
                prmAnt.t_source = Constants.TRIG_WHEEL;
                prmView.chnActive[0] = true;
                prmView.chnActive[1] = false;
                prmView.autoMeasurementDirection = false;
                wheelsName = new String[]{"Wheel 150mm"};
                wheelsDefaultCalibrationValues = new Float[] {637.9F};
                break;

            case PLT_GPS:
                prmAnt.prod_line = 10;
                prmAnt.int_chn = 1;
                prmAnt.stacks = 511;
                prmAnt.auto_stacks = 1;
                prmAnt.int_gps = 9600;
                prmAnt.gps_mode = 1;
                prmAnt.aID = 60071;
                prmAnt.channel[0].ant_freq = 600;
                prmAnt.channel[1].ant_freq = 170;
                prmAnt.runs = 48;
                prmAnt.mea_smp = 2016;
                prmAnt.eth_smp = 600;
                prmAnt.mode_4x = 1;
                prmAnt.channel[0].ant_sep = 115;
                prmAnt.channel[1].ant_sep = 380;
                prmAnt.mea_mode = 16;
                prmView.dcFilter = 0;
                prmView.gausFilter = 1;
                prmView.gausWindow = 41;
                prmView.gausWidth = 8;

                prmAnt.selectedBaudRateIndex = 0;
                prmAnt.t_source = Constants.TRIG_WHEEL;

                prmView.chnActive[0] = true;
                prmView.chnActive[1] = false;
                prmView.autoMeasurementDirection = false;
                wheelsName = new String[]{"Wheel 150mm"};
                wheelsDefaultCalibrationValues = new Float[] {637.9F};
                break;
			
			case HF_PLT:
				prmAnt.prod_line = 10;
				prmAnt.int_chn = 3;
				prmAnt.stacks = 511;
				prmAnt.auto_stacks = 1;
				prmAnt.int_gps = 9600;
				prmAnt.gps_mode = 1;
				prmAnt.aID = 727080;
				prmAnt.channel[0].ant_freq = 1500;
				prmAnt.channel[1].ant_freq = 600;
				prmAnt.runs = 120;
				prmAnt.mea_smp = 2040;
				prmAnt.eth_smp = 512;
				prmAnt.mode_4x = 0;
				prmAnt.channel[0].ant_sep = 48;
				prmAnt.channel[1].ant_sep = 380;
				prmAnt.mea_mode = 16;
				prmView.dcFilter = 0;
				prmView.gausFilter = 1;
				prmView.gausWindow = 41;
				prmView.gausWidth = 8;
				
				prmAnt.selectedBaudRateIndex = 0;
				prmAnt.t_source = Constants.TRIG_WHEEL;
				
				prmView.chnActive[0] = true;
				prmView.chnActive[1] = true;
				prmView.autoMeasurementDirection = false;
				wheelsName = new String[]{"Wheel 150mm"};
				wheelsDefaultCalibrationValues = new Float[] {637.9F};
				break;
        }

        try {
            // The sequence stops at the first failed command, and readParameters then does not
            // run.
            Client.sendSafeCommand(200,43, 0, 2, prmAnt.prod_line);
            Client.sendSafeCommand(200,110, 0,  prmAnt.int_chn);
            Client.sendSafeCommand(200,2, 0,  prmAnt.stacks);
            Client.sendSafeCommand(200,40, 0,  prmAnt.auto_stacks);
            Client.sendSafeCommand(200,43, 0, 3, prmAnt.aID, 0, prmAnt.channel[0].ant_freq, prmAnt.channel[1].ant_freq);
            Client.sendSafeCommand(200,104, 0, prmAnt.runs);
            Client.sendSafeCommand(200,1, 0,  prmAnt.mea_smp, prmAnt.eth_smp);
            Client.sendSafeCommand(200,50, 0, prmAnt.mode_4x);
            Client.sendSafeCommand(200,90, 0, prmAnt.channel[0].ant_sep, prmAnt.channel[1].ant_sep);
            Client.sendSafeCommand(200,100, 0, 0, prmAnt.mea_mode);
            Client.sendSafeCommand(200,5, 0, prmAnt.t_source);
            // aID 600 skips every GPS command. Here the baud rates are sent before the mode, the
            // reverse of the factory reset's order.
            if (prmAnt.aID != 600) {
                Client.sendSafeCommand(200,96, 0, 1, 10, prmAnt.int_gps);
                Client.sendSafeCommand(200,96, 0, 2, 10, prmAnt.ext_gps);
                Client.sendSafeCommand(200,96, 0, 10, prmAnt.gps_mode);
            }
            Client.sendSafeCommand(200,124, 0, 0);
            Client.sendSafeCommand(200,124, 0, 1);

            // parameters are only read back when all commands succeeded
            try {
                prmAnt.readParameters();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }catch(UDP_Client.EthException e){
            if(e.err_code == 600) Toast.makeText(context, "Command " + e.cmd + ":" + e.par0 + " - no answer! ", Toast.LENGTH_LONG).show();
            else Toast.makeText(context, "Command " + e.cmd + ":" + e.par0 + " has generated error " + e.err_code, Toast.LENGTH_LONG).show();
        }
        //wheels

        ArrayList<String> newWheels = new ArrayList<>();
        ArrayList<Float> newWheelCalibrations = new ArrayList<>();

        // wheelsName holds the English literals from the model case, so the names are written
        // without translation.
        for (int i = 0; i < wheelsName.length; i++) {
            newWheels.add(wheelsName[i]);
            newWheelCalibrations.add(wheelsDefaultCalibrationValues[i]);
        }

        // Local copies are emptied first; prmView's wheel list stays empty after this method.
        for (int i = 0; i < ParametersAntenna.WHEELS_NUM; i++) {
            prmAnt.wheel[i].calibration = 0.0f;
            for (int j = 0; j < ParametersAntenna.W_NAME_SIZE; j++) {
                prmAnt.wheel[i].name[j] = 0;
            }
            prmView.wheel[i].calibration = 0d;
			prmView.wheel[i].name = "";
        }
		int[] wv = new int[5];
		// Each slot is sent separately and a failure is only logged, so one failed slot does not
		// stop the rest.
		for (int i = 0; i < ParametersAntenna.WHEELS_NUM; i++) {
			if (i >= newWheels.size()) {
				try {
					Client.sendSafeCommand(200,94, 1, i, 0, 0, 0, 0, 0, 0);

				} catch (UDP_Client.EthException ethException) {
					ethException.printStackTrace();
				}
			} else {
				prmAnt.wheel[i].calibration = newWheelCalibrations.get(i);
				String newName = newWheels.get(i);
				for (int j = 0; j < newName.length(); j++) {
					prmAnt.wheel[i].name[j] = (byte) newName.charAt(j);
				}
				ByteBuffer wheelNameBuff = ByteBuffer.wrap(prmAnt.wheel[i].name);
				wheelNameBuff.order(ByteOrder.BIG_ENDIAN);
				for (int ii_w = 0; ii_w < 5; ii_w++) {
					wv[ii_w] = wheelNameBuff.getInt();
				}
				try {
					Client.sendSafeCommand(200,94, 1, i , Float.floatToIntBits(prmAnt.wheel[i].calibration), wv[0], wv[1], wv[2], wv[3], wv[4]);
				} catch (UDP_Client.EthException ethException) {
					ethException.printStackTrace();
				}
			}
		}

    }

    public void askPinPointR(){
        // Asks whether to treat the antenna as aID 505052. On OK the ID is sent; on success the
        // name is refreshed and a DEFAULT factory reset runs with that ID.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.antenna_settings_askppr_identified));
        builder.setMessage(getString(R.string.antenna_settings_askppr_setup_question));

        builder.setPositiveButton(getString(R.string.ok_button_text) , (dialogInterface, which) -> {

            try {
                prmAnt.aID = 505052;
                MainActivity.Client.sendSafeCommand(200,43, 0, 3, prmAnt.aID, 0, prmAnt.channel[0].ant_freq, prmAnt.channel[1].ant_freq);
            } catch (UDP_Client.EthException e) {
                // If sending the ID fails, prmAnt.aID is set to 4080, whatever it held before, and
                // nothing else runs.
                Toast.makeText(this, getString(R.string.antenna_settings_askppr_error_antenna_id), Toast.LENGTH_SHORT).show();
                prmAnt.aID = 4080;
                return;
            }
            prmAnt.getAntennaName();
            restoreAntennaFactorySettings(this, DEFAULT_SETTINGS);
            init();
            setVisibleViews();

        });

        builder.setNegativeButton(getString(R.string.cancel_button_text), (dialog, id) -> {
            dialog.cancel();
        });
        builder.show();
    }

	public void askPinPointRPlusUpgrade(){
		// Asks for a numeric code. A matching code sets aID 50505243 and sends it, then versions
		// are read again and the screen is redrawn.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("Upgrade to PinPointR Plus");
		builder.setMessage(getResources().getString(R.string.enter_password_text));


		View view = getLayoutInflater().inflate(R.layout.dialog_password, null);

		builder.setView(view);

		TextView passwordTextView = view.findViewById(R.id.developersmode_password_input);
		// Number input with masked characters. A parseInt failure, including empty input, counts
		// as a wrong code.
		passwordTextView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

		builder.setPositiveButton(getResources().getText(R.string.ok_button_text), (dialog, which) -> {

			boolean passwordOk;
			try {
				passwordOk = passwordIsChecked(Integer.parseInt(passwordTextView.getText().toString()));
			} catch (NumberFormatException e) {
				passwordOk = false;
			}
			if(passwordOk) {
				prmAnt.aID = 50505243;
				try {
					Client.sendSafeCommand(200, 43, 0, 3, prmAnt.aID, 0, prmAnt.channel[0].ant_freq, prmAnt.channel[1].ant_freq);
				} catch (UDP_Client.EthException e) {
					e.printStackTrace();
					Toast.makeText(this, "Upgrade failed. Please check the connection to the Antenna, and try again. ", Toast.LENGTH_LONG).show();

				}
				prmAnt.readVersions();
				init();
				Toast.makeText(this, "Your PinPointR has successfully been upgrade to a PinPointR Plus", Toast.LENGTH_LONG).show();

			}else{
				Toast.makeText(this, getResources().getString(R.string.incorrect_password_text), Toast.LENGTH_SHORT).show();
			}
		});

		builder.setNegativeButton(getText(R.string.cancel_button_text), (dialog, which) -> {
			dialog.cancel();
		});
		builder.show();
	}

	// the expected password is derived from the antenna serial number
	private boolean passwordIsChecked(int pw){
		long s = prmAnt.serial;
		// The mask keeps the low 20 bits of the product after division by 11, before the fixed
		// offset is added.
		long i = 0xfffffL & ((0xffffL & ~s)*s/11L);
		if(i >= 0   ||  i <= 1000) i += 0x3409;
		return pw == i;
	}
	
	public void startGpsUpdates() {
		
		Log.d("which method?", "The method AntennaSettingsActivity.startGpsUpdate has been called.");
		
		gpsStatusThreadIsRunning = true;
		gpsStatusUpdateThread = new Thread(() -> {
		    Log.d("gpsTest_debug", "hej: "+1);
			gpsStatusThreadIsPaused = false;
			// The loop ends when the running flag is cleared (on pause or back press) or when a
			// later call replaces gpsStatusUpdateThread. onStart and onResume both call this
			// method, so the thread from the later call takes over.
			while (gpsStatusThreadIsRunning && gpsStatusUpdateThread == Thread.currentThread()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException interruptedException) {
					interruptedException.printStackTrace();
				}
				if(!gpsStatusThreadIsPaused){
				// The GPS objects and views are touched only on the UI thread.
				runOnUiThread(() -> {
					Server.gps.updateGpsStatus();
					Server.gps.generateGPSMessage();
					gpsStatusImgBtn.setImageDrawable(Server.gps.gpsSymbolDrawable);
					if (alertGPS != null) {
						alertGPS.setMessage(Server.gps.gpsInfoString);
					}
					
				});
				}
				Log.d("gpsTest_debug", "hej: "+"");
			}
		});
		gpsStatusUpdateThread.start();
		
	}
	
	@SuppressLint("MissingPermission")
	private void showGpsStatusDialog() {
		builder = new AlertDialog.Builder(this);
		String title;
		if (prmView.selectedGpsMode == ParametersInterface.BLUETOOTH_GPS) {
			title = getResources().getStringArray(R.array.select_gps_array)[prmView.selectedGpsMode] + " (" + prmView.bluetoothGpsName + ")";
		} else {
			title = getResources().getStringArray(R.array.select_gps_array)[prmView.selectedGpsMode];
		}
		builder.setTitle(title);
		builder.setMessage(Server.gps.gpsInfoString);
		builder.setPositiveButton(getString(R.string.dialog_close_button), (dialog, id) -> dialog.dismiss());
		alertGPS = builder.create();
		alertGPS.show();
		
	}
	
	@Override
	protected void onResume() {
		startGpsUpdates();
		super.onResume();
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		gpsStatusThreadIsRunning = false;
	}
}
