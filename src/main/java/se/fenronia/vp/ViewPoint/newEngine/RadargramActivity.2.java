package se.fenronia.vp.ViewPoint.newEngine;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.Insets;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import java.util.Locale;

import se.fenronia.vp.ViewPoint.AntennaSettingsActivity;
import se.fenronia.vp.ViewPoint.ConfigMLProjectActivity;
import se.fenronia.vp.ViewPoint.EditMarkerPopup;
import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.PopupWindowMessageInterface;
import se.fenronia.vp.ViewPoint.QuickMarkerPopup;
import se.fenronia.vp.ViewPoint.R;
import se.fenronia.vp.ViewPoint.RepeatListener;
import se.fenronia.vp.ViewPoint.TrigControlPopup;
import se.fenronia.vp.ViewPoint.UiTalkerInterface;
import se.fenronia.vp.ViewPoint.UserSettingsActivity;

/**
 * This Activity holds a drawing surface and responds to touch events
 */
public class RadargramActivity extends AppCompatActivity implements UiTalkerInterface, PopupWindowMessageInterface, OnMapReadyCallback {

    /***********  GLOBAL VARIABLES
     * *****************************************************/
    public static int displayWidth, displayHeight;
    ProgressBar mapProgressBar;
    PopupMenu mapMenu;
    SubMenu mapTypeSubMenu;
    SubMenu markerFilterSubMenu;
    SubMenu trackFilterSubMenu;
    TextView delaySlopeText;
    /**
     * gameView is static and assigned in onCreate, so code reading it through the class sees the
     * most recently created activity's view.
     */
    public static GameView gameView;
    private ScaleGestureDetector mScaleDetector;
    ProgressBarPop progressBarPop;
    TrigControlPopup trigControlPopupWindow;
    CustomColorPopup customColorPopup;
    public float traceZoomH;
    public float traceZoomV;
    private GestureDetectorCompat mDetector;
    QuickMarkerPopup quickMarkerPopupWindow;
    FilterPopUpWindowNew filterPopUpWindow;
    NewTraceSettingsPopUp traceSettingsPop;
    TraceArrowsPopupNew traceArrowsPopup;
    ImageView blankMapView;
    EditMarkerPopup editMarkerPopupWindow;
    MultiFunctionPopupNew multiFunctionPopupWindow;
    ManualControlPopupNew manualControlPopupWindow;
    MultiLinePopup multiLinePopupWindow;
    boolean allowMapView;
    // Toggle map view on/off
    ImageButton mapSwipeImgBtn, mapSwipeRightImgBtn;
    TextView cursorOneSampleTv, cursorOneValueTv, cursorTwoSampleTv, cursorTwoValueTv;
    TextView traceCursorTraceTv;
    TextView traceCursorVppTv, traceCursor1divDtTv, traceCursorStandardDeviationTv, traceCursorDtTv;

    ImageButton traceZoomResetImgBtn, traceFocusImgBtn, traceArrowsImgBtn;
    ImageButton traceCursorLeftImgBtn, traceCursorRightImgBtn;
    RadioButton cursorOneRadioBtn, cursorTwoRadioBtn;

    ImageButton delaySlopeMinusButton, delaySlopePlusButton;

    Button topToolBarHfBtn, topToolBarLfBtn, topToolbarHfLfBtn, topToolbarDualViewBtn;
    ImageButton parametersButton;
    // Google Maps controls
    ImageButton mapCenterPosImgBtn, mapScreenshotImgBtn, mapSettingsImgBtn;
    SupportMapFragment mapFragment;

    LinearLayout radargramBottomToolbar, traceViewerBottomToolbar, topToolbar, topToolbarDualViewSegControl, topToolbarTraceRadiogramSegControl, topToolbarFrequencyControl;
    ImageButton topToolbarStopImgBtn, topToolbarPlayImgBtn, topToolbarNextImgBtn, topToolbarPreviousImgBtn;

    TextView topToolbarFreqTv, topToolBarProjectNameTv;
    Boolean centerCurrentPosInMap;
    boolean dualViewMode;
    ImageButton topToolbarPrecisionMarkerImgBtn, topToolbarBatteryImgBtn, topToolbarGpsStatusImgBtn, topToolbarDirectionImgBtn,
            topToolbarTraceViewImgBtn, topToolbarRadiogramImgBtn, topToolbarSwipeImgBtn, topToolbarMenuImgBtn;

    ImageButton bottomToolbarFilterImgBtn, bottomToolbarCursorLockImgBtn, bottomToolbarScreenShotImgBtn, bottomToolbarTargetDepthImgBtn, bottomToolbarUndoImgBtn,
            bottomToolbarSwipeImgBtn, bottomToolbarHyperbolaImgBtn, bottomToolbarQuickMarkerImgBtn, bottomToolbarManualControlImgBtn;

    android.widget.PopupMenu topToolbarMenu;

    WifiManager wifiManager;
    Uri notification;
    Ringtone alarm;

    private Marker currentPositionMarker;
    private GoogleMap mMap;
    boolean quickMarkerMode;
    Boolean wasLockedToRedCursor;
    TextView mapInitText;
    boolean simulationsMode;
    private CloseProjectDialogNew closeProjectPop;
    MeasurementFunctions measurementFunctions;
    boolean showMap, showBottomToolbar, showTopToolbar;
    RelativeLayout radargramLayout;
    RelativeLayout mapLayout;
    LinearLayout displayLayout;
    RelativeLayout delaySlopeLayout;
    int counterPlayBtn;
    /**
     * The delay slope is kept at zero or above by the minus button, and it can change only while
     * not measuring.
     */
    int mDelaySlope;
    int delaySlopeStep;


    /**
     * The order here is window and inset setup, then the layout, views and listeners, then the
     * popups and the optional map, and finally back handling.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        android.view.Window window = this.getWindow();

        // Handle window insets for full edge-to-edge mode (Android 11+)
        if (Build.VERSION.SDK_INT >= 30) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
        } else {
            // Older versions: set the system UI flags manually
            View decorView = window.getDecorView();
            // Before API 30, keep the stable layout but clear LAYOUT_FULLSCREEN so content stays
            // below the status bar. This is why the top toolbar gets zero top padding in the
            // pre-30 branch further down.
            decorView.setSystemUiVisibility((decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE) & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_radargram);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().hide();
        }
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(window, window.getDecorView());
        // Dark status bar icons are turned off so the icons stay readable on the black bar set
        // just above.
        windowInsetsController.setAppearanceLightStatusBars(false);
        // Apply insets to root layout
        View rootLayout = findViewById(R.id.RadargramActivityRootLayout);
        // Only the left, right and bottom insets go on the root, and the top padding is kept. The
        // status bar inset is applied to the top toolbar instead, so applying it here too would
        // add it twice on API 30+.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, v.getPaddingTop(), systemBars.right, systemBars.bottom);
            return insets;
        });
        // Apply status bar inset to top toolbar
        View toolbarTop = findViewById(R.id.toolbarTop);
        // Only API 30+ draws behind the status bar (setDecorFitsSystemWindows false), so only
        // there does the toolbar need the status bar height as top padding.
        if (Build.VERSION.SDK_INT >= 30) {
            ViewCompat.setOnApplyWindowInsetsListener(toolbarTop, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            });

        } else {
            toolbarTop.setPadding(toolbarTop.getPaddingLeft(), 0, toolbarTop.getPaddingRight(), toolbarTop.getPaddingBottom());
        }

        // Setup the drawing surface
        gameView = findViewById(R.id.radarGramView);

        // Buffer size, scale limit and display size are taken from MainActivity's static values,
        // so MainActivity must have set them first.
        gameView.setBufferSize(MainActivity.bufferSize);
        gameView.setMinScaleFactor(MainActivity.minScaleFactor);
        displayWidth = MainActivity.displayWidth;
        displayHeight = MainActivity.displayHeight;


        gameView.setUiTalkerInterface(this);

        measurementFunctions = new MeasurementFunctions(this.getApplicationContext());

        // Link to front end linear layout here
        displayLayout = findViewById(R.id.display);
        radargramLayout = findViewById(R.id.radargram_display);
        mapLayout = findViewById(R.id.new_map_display);
        radargramBottomToolbar = findViewById(R.id.radargram_tools_toolbar_ll);

        bottomToolbarFilterImgBtn = findViewById(R.id.toolbar_button_filter);
        bottomToolbarCursorLockImgBtn = findViewById(R.id.toolbar_button_cursoLock);
        bottomToolbarQuickMarkerImgBtn = findViewById(R.id.bottom_toolbar_quickMarker_imageButton);
        bottomToolbarUndoImgBtn = findViewById(R.id.bottom_toolbar_undo_imgbtn);
        bottomToolbarHyperbolaImgBtn = findViewById(R.id.bottom_toolbar_hyperbola_imageButton);
        bottomToolbarTargetDepthImgBtn = findViewById(R.id.bottom_toolbar_targetDepth_imageButton);
        bottomToolbarManualControlImgBtn = findViewById(R.id.bottom_toolbar_manual_control_imageButton);
        bottomToolbarScreenShotImgBtn = findViewById(R.id.bottom_toolbar_qscreenshot_imgbtn);
        delaySlopeMinusButton = findViewById(R.id.delay_slope_minus_button);
        delaySlopePlusButton = findViewById(R.id.delay_slope_plus_button);

        bottomToolbarSwipeImgBtn = findViewById(R.id.bottom_toolbar_swipe_imageButton);
        // Each toggle re-lays out the screen for the current orientation so the change takes
        // effect at once.
        bottomToolbarSwipeImgBtn.setOnClickListener(v -> {
            showBottomToolbar = !showBottomToolbar;

            setDisplayOrientation(displayLayout.getResources().getConfiguration().orientation);
        });

        topToolbarSwipeImgBtn = findViewById(R.id.top_toolbar_swipe_imageButton);
        topToolbarSwipeImgBtn.setOnClickListener(v -> {
            showTopToolbar = !showTopToolbar;

            // Go fullscreen while the top toolbar is hidden
            if (!showTopToolbar) {
                // With the top toolbar hidden, the status bar is hidden too, giving the radargram
                // the full height.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            setDisplayOrientation(displayLayout.getResources().getConfiguration().orientation);
        });

        mapSwipeImgBtn = findViewById(R.id.map_swipe_bottom_imageButton);
        mapSwipeImgBtn.setOnClickListener(v -> {
            showMap = !showMap;
            setDisplayOrientation(displayLayout.getResources().getConfiguration().orientation);
        });

        mapSwipeRightImgBtn = findViewById(R.id.map_swipe_right_imageButton);
        mapSwipeRightImgBtn.setOnClickListener(v -> {
            showMap = !showMap;
            setDisplayOrientation(displayLayout.getResources().getConfiguration().orientation);
        });
        // Returning false declines the drag, so this button receives no further drag events after
        // the start.
        mapSwipeRightImgBtn.setOnDragListener((v, event) -> {
            return false;
        });

        // Start controls
        cursorOneSampleTv = findViewById(R.id.traceview_toolbar_c1_smp_tv);
        cursorOneValueTv = findViewById(R.id.traceview_toolbar_c1_value_tv);
        traceCursorTraceTv = findViewById(R.id.traceview_toolbar_trace_tv);
        traceCursorVppTv = findViewById(R.id.traceview_toolbar_vpp_tv);
        traceCursorDtTv = findViewById(R.id.traceview_toolbar_dt_tv);
        traceCursor1divDtTv = findViewById(R.id.traceview_toolbar_1divdt_tv);
        traceCursorStandardDeviationTv = findViewById(R.id.traceview_toolbar_standardDeviation_tv);
        cursorTwoSampleTv = findViewById(R.id.traceview_toolbar_c2_smp_tv);
        cursorTwoValueTv = findViewById(R.id.traceview_toolbar_c2_value_tv);



        parametersButton = findViewById(R.id.traceParameters);
        parametersButton.setOnClickListener(v -> {
            traceSettingsPop.show();
        });


        traceZoomResetImgBtn = findViewById(R.id.toolbar_button_zoom_reset);
        traceFocusImgBtn = findViewById(R.id.toolbar_button_eye);
        traceCursorLeftImgBtn = findViewById(R.id.traceview_toolbar_cursor_left_imgbtn);
        traceCursorRightImgBtn = findViewById(R.id.traceview_toolbar_cursor_right_imgbtn);
        cursorOneRadioBtn = findViewById(R.id.traceview_toolbar_c1_radiobutton);
        cursorTwoRadioBtn = findViewById(R.id.traceview_toolbar_c2_radiobutton);

        // Cursor one is index 0 and cursor two is index 1.
        cursorOneRadioBtn.setOnClickListener(v -> setTraceCursor(0));
        cursorTwoRadioBtn.setOnClickListener(v -> setTraceCursor(1));

        traceZoomResetImgBtn.setOnClickListener(v -> {
            // Reset trace view to 1.0x 1.0y zoom
            traceZoomH = 1.0f;
            traceZoomV = 1.0f;
            // Zoom goes back to 1.0 on both axes before the scroll resets.
            gameView.traceModeHandler.zoom(traceZoomH, traceZoomV, 0, 0);
            gameView.traceModeHandler.resetScroll();
        });

        traceFocusImgBtn.setOnClickListener(v -> gameView.traceModeHandler.focusOnCursor());

        traceCursorLeftImgBtn.setOnTouchListener(new RepeatListener(200, 25, v -> gameView.traceModeHandler.moveTraceLeft()));
        traceCursorRightImgBtn.setOnTouchListener(new RepeatListener(200, 25, v -> gameView.traceModeHandler.moveTraceRight()));

        traceArrowsImgBtn = findViewById(R.id.toolbar_button_arrows);
        traceArrowsImgBtn.setOnClickListener(v -> {
            traceArrowsPopup.show();
            // The popup is opened first and then given the current cursor so its radio buttons
            // match the selection.
            traceArrowsPopup.initRadioButtons(gameView.traceModeHandler.currentCursor);
        });


        // Setup top toolbar layouts here....
        topToolbar = findViewById(R.id.toolbarTop);
        topToolbarFrequencyControl = findViewById(R.id.segmented_channel_ll);
        traceViewerBottomToolbar = findViewById(R.id.traceviewer_toolbar_ll);
        topToolbarTraceRadiogramSegControl = findViewById(R.id.topToolbar_trace_and_radiogram_segmented_control_ll);
        topToolbarDualViewSegControl = findViewById(R.id.segmented_dv_ll);


        topToolbarTraceViewImgBtn = findViewById(R.id.topToolbar_traceview_imageButton);
        topToolbarRadiogramImgBtn = findViewById(R.id.topToolbar_radiogramView_imageButton);

        topToolbarTraceViewImgBtn.setOnClickListener(v -> setTraceViewMode(true));
        topToolbarRadiogramImgBtn.setOnClickListener(v -> setTraceViewMode(false));

        topToolbarFreqTv = findViewById(R.id.topToolbar_freq_tv);
        topToolBarProjectNameTv = findViewById(R.id.topToolbar_title_tv);
        topToolbarPlayImgBtn = findViewById(R.id.topToolbar_play_pause_imageButton);
        topToolbarStopImgBtn = findViewById(R.id.topToolbar_stop_imageButton);
        topToolbarPreviousImgBtn = findViewById(R.id.topToolbar_previous_profile_imageButton);
        topToolbarNextImgBtn = findViewById(R.id.topToolbar_next_profile_imageButton);
        topToolbarMenuImgBtn = findViewById(R.id.topToolbar_menu_imageButton);
        topToolBarHfBtn = findViewById(R.id.topToolbar_hf_imageButton);
        topToolBarLfBtn = findViewById(R.id.topToolbar_lf_imageButton);
        topToolbarHfLfBtn = findViewById(R.id.topToolbar_hf_and_lf_imageButton);
        topToolbarDualViewBtn = findViewById(R.id.topToolbar_dual_view_imageButton);
        topToolbarGpsStatusImgBtn = findViewById(R.id.topToolbar_gps_imageButton);
        topToolbarPrecisionMarkerImgBtn = findViewById(R.id.topToolbar_precision_marker_imageButton);
        topToolbarBatteryImgBtn = findViewById(R.id.topToolbar_battery_imageButton);
        topToolbarDirectionImgBtn = findViewById(R.id.topToolbar_direction_imageButton);
        topToolbarMenu = new android.widget.PopupMenu(this, topToolbarMenuImgBtn);

        topToolbarMenu.getMenu().add(0, 0, 0, getString(R.string.antenna_settings_title)).setIcon(R.drawable.settings_icon);

        topToolbarMenu.getMenu().add(0, 1, 0, R.string.user_settings_activity_title).setIcon(R.drawable.user_settings_icon);
        topToolbarMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {

                case 0:
                    // Switch to antenna settings activity
                    Intent deviceSettingsIntent = new Intent(getApplicationContext(), AntennaSettingsActivity.class);
                    startActivity(deviceSettingsIntent);
                    break;

                case 1:
                    // Switch to user settings activity
                    Intent userSettingsIntent = new Intent(getApplicationContext(), UserSettingsActivity.class);
                    startActivity(userSettingsIntent);
                    break;


            }
            // Returning false leaves the menu item click unconsumed after the activity has been
            // started.
            return false;
        });

        topToolbarGpsStatusImgBtn.setOnClickListener(v -> showGpsStatusDialog());


        // Long pressed on Play button = Start new measurement
        topToolbarPlayImgBtn.setOnLongClickListener(v -> {
            // Can only continue measurements in saved project mode
            if (!MainActivity.measureMode.get() && MeasurementFunctions.projectType != MeasurementFunctions.ProjectType.NON_SAVE_MODE) {

                if (checkIfProfileExistsInProject()) {
                    askContinueOnProfile();

                }
            }
            // Returning true consumes the long press, so the click listener does not also fire and
            // toggle play. Continuing a profile is offered only while not measuring and only in a
            // saved project.
            return true;
        });

        topToolbarPlayImgBtn.setOnClickListener(v -> {


            // This counts every press, including presses while not connected.
            counterPlayBtn++;

            if (!MainActivity.tCon.isConnected()) {
                Log.d("Connect_debug", "User pressed start but no connection.");
            } else {

                // startMode 0 halts, 1 resumes the halted profile and 2 starts a new one. Any
                // other value leaves the play button without effect.
                int startMode = getAntennaStatus();

                switch (startMode) {

                    case 0:  // Halt the measurement

                        measurementFunctions.haltMeasurement();
                        // The play bar buttons are refreshed after a halt or a resume.
                        setPlayBarButtons();

                        break;

                    case 1:  // Measurement is halted, continue on same profile

                        measurementFunctions.resumeMeasurement();
                        setPlayBarButtons();
                        break;

                    case 2:  // Start new measurement

                        // Do not continue on the old profile
                        MeasurementFunctions.continueOnOldProfile = false;
                        // A fresh start clears extraTraces on both radargrams, so
                        // gameView.radargrams must hold at least two entries.
                        gameView.radargrams[0].extraTraces = 0;
                        gameView.radargrams[1].extraTraces = 0;
                        startMeasurement();

                        break;
                }
            }
        });

        topToolbarStopImgBtn.setOnClickListener(v -> {

            // Check for ML Project
            if (MeasurementFunctions.getProjectType() == MeasurementFunctions.ProjectType.M_LINE && ConfigMLProjectActivity.ml_project_type == ConfigMLProjectActivity.MLProjectType.REF_LINE && multiLinePopupWindow.pop.isShowing()) {

                Toast.makeText(this, getString(R.string.radargram_activity_set_reference_marker), Toast.LENGTH_LONG).show();
                multiLinePopupWindow.centerOnScreen();
            } else {
                // The remembered cursor lock is cleared before stopping, so a later hyperbola is
                // not placed at a stale red cursor.
                wasLockedToRedCursor = false;
                stopMeasurement(true);
            }
        });

        topToolbarNextImgBtn.setOnClickListener(v -> openNextProfile());
        topToolbarPreviousImgBtn.setOnClickListener(v -> openPreviousProfile());

        topToolBarHfBtn.setOnClickListener(v -> {

            // gameView's channel and prmView.channelMode are always set together. Single view uses
            // 0 for HF and 1 for LF, and dual view uses 3 for HF and 4 for LF. The filter popup
            // and trace handler always get the base channel 0 or 1.
            if (dualViewMode) {
                gameView.setChannel(3);
                MainActivity.prmView.channelMode = 3;
                MainActivity.prmView.userWantsCrossHair = false;

            } else {
                gameView.setChannel(0);
                MainActivity.prmView.channelMode = 0;
                topToolbarDualViewBtn.setVisibility(View.VISIBLE);
                topToolbarDualViewSegControl.setVisibility(View.VISIBLE);
            }

            filterPopUpWindow.setChannel(0);
            gameView.traceModeHandler.setChannel(0);
            traceSettingsPop.init();

            setChannelSegButton();
        });

        topToolBarLfBtn.setOnClickListener(v -> {

            if (dualViewMode) {
                gameView.setChannel(4);
                MainActivity.prmView.channelMode = 4;
                MainActivity.prmView.userWantsCrossHair = false;
            } else {
                gameView.setChannel(1);
                MainActivity.prmView.channelMode = 1;
                topToolbarDualViewBtn.setVisibility(View.VISIBLE);
                topToolbarDualViewSegControl.setVisibility(View.VISIBLE);
            }

            filterPopUpWindow.setChannel(1);
            gameView.traceModeHandler.setChannel(1);
            traceSettingsPop.init();

            setChannelSegButton();
        });

        // Channel 2 is HF and LF together, where dual view is not offered, so its button and
        // segment control are hidden. dualViewMode itself is left unchanged. Choosing HF or LF
        // afterwards therefore returns to channel 3 or 4 if dual view was on.
        topToolbarHfLfBtn.setOnClickListener(v -> {
            MainActivity.prmView.channelMode = 2;
            gameView.setChannel(2);
            MainActivity.prmView.userWantsCrossHair = false;
            filterPopUpWindow.setChannel(2);
            setChannelSegButton();
            setFilters();
            topToolbarDualViewBtn.setVisibility(View.GONE);
            topToolbarDualViewSegControl.setVisibility(View.GONE);
        });

        topToolbarDualViewBtn.setOnClickListener(v -> {
            // Dual view can be toggled only outside channel 2. Turning it on maps 0 to 3 and 1 to
            // 4, and turning it off maps 3 to 0 and 4 to 1. Any other channel changes only the
            // flag.
            if (gameView.currentChannel != 2) {
                dualViewMode = !dualViewMode;

                if (dualViewMode) {

                    switch (gameView.currentChannel) {

                        case 0:
                            gameView.setChannel(3);
                            MainActivity.prmView.channelMode = 3;
                            MainActivity.prmView.userWantsCrossHair = false;
                            break;

                        case 1:
                            gameView.setChannel(4);
                            MainActivity.prmView.channelMode = 4;
                            MainActivity.prmView.userWantsCrossHair = false;
                            break;
                    }
                } else {
                    switch (gameView.currentChannel) {

                        case 3:
                            gameView.setChannel(0);
                            MainActivity.prmView.channelMode = 0;
                            break;

                        case 4:
                            gameView.setChannel(1);
                            MainActivity.prmView.channelMode = 1;
                            break;
                    }
                }
                setChannelSegButton();
            }
        });

        topToolbarMenuImgBtn.setOnClickListener(v -> {
            if (MainActivity.tCon.isConnected()) {
                // Menu position 0 is the antenna settings item added first in onCreate, so that
                // item must stay the first one added. It is shown only while connected.
                topToolbarMenu.getMenu().getItem(0).setVisible(true);
            } else {
                topToolbarMenu.getMenu().getItem(0).setVisible(false);
            }
            topToolbarMenu.show();

        });


        bottomToolbarFilterImgBtn.setOnClickListener(v -> {
            if (!filterPopUpWindow.pop.isShowing()) {
                filterPopUpWindow.show();

            } else {

                filterPopUpWindow.close();
            }
        });

        bottomToolbarCursorLockImgBtn.setOnClickListener(v -> {
            // Cursor lock can be toggled only while measuring or in simulation mode. Turning it on
            // recomputes the crosshair position from the red cursor.
            if (MainActivity.measureMode.get() || simulationsMode) {
                gameView.crossHair.setCursorLock(!gameView.crossHair.lockToRedCursor);
                setCursorLockButton(gameView.crossHair.lockToRedCursor);
                wasLockedToRedCursor = gameView.crossHair.lockToRedCursor;
                if (wasLockedToRedCursor) {
                    calculateCrossHairPositionOnCursorLock();
                }
            }
        });

        bottomToolbarScreenShotImgBtn.setOnClickListener(v -> {
            // take screenshot
            gameView.horizontalScaleRadargram.scrollBoxMode = false;
            gameView.takeScreenShot();
            Toast.makeText(this, getString(R.string.radargram_activity_screenshot_saved), Toast.LENGTH_SHORT).show();
        });


        bottomToolbarUndoImgBtn.setOnClickListener(v -> {
            // Undo last marker set
            undoMarker();
        });

        bottomToolbarQuickMarkerImgBtn.setOnClickListener(v -> {
            // Open and close the crosshair popup window
            if (quickMarkerPopupWindow.pop.isShowing() || quickMarkerMode) {
                // Close popup window and set quick mode to false
                quickMarkerMode = false;
                quickMarkerPopupWindow.close();
                multiFunctionPopupWindow.close();

                MainActivity.prmView.userWantsCrossHair = false;
                gameView.crossHair.setVisible(false);

            } else {
                multiFunctionPopupWindow.close();
                MainActivity.prmView.userWantsCrossHair = true;
                // setCrossHairViaButton runs only when the crosshair was hidden, so a crosshair
                // that is already visible keeps its position.
                if (!gameView.crossHair.isVisible) {
                    gameView.crossHair.setVisible(true);
                    setCrossHairViaButton();
                }
                // Open popup window and set quick mode to true
                quickMarkerMode = true;
                quickMarkerPopupWindow.show();
            }
            setQuickMarkerButton(quickMarkerMode);
        });

        bottomToolbarManualControlImgBtn.setOnClickListener(v -> {

            // show() is called in both branches. When the popup is already open, this press only
            // clears userWantsCrossHair and leaves the crosshair visible.
            if (!manualControlPopupWindow.pop.isShowing()) {
                if (!gameView.crossHair.isVisible) {
                    MainActivity.prmView.userWantsCrossHair = true;
                    gameView.crossHair.setVisible(true);
                    setCrossHairViaButton();
                }

            } else {

                MainActivity.prmView.userWantsCrossHair = false;

            }

            manualControlPopupWindow.show();
        });


        bottomToolbarTargetDepthImgBtn.setOnClickListener(v -> {
            // If we already have multipop on targetdepth then we want to just close
            if (multiFunctionPopupWindow.mode == 1) { // Is in target depth mode

                multiFunctionPopupWindow.close();

            } else {

                MainActivity.prmView.userWantsCrossHair = true;
                if (!gameView.crossHair.isVisible) {
                    gameView.crossHair.setVisible(true);
                    setCrossHairViaButton();
                }

                // Set mode = target depth analysis
                multiFunctionPopupWindow.setMode(1);
                multiFunctionPopupWindow.setAimPosition(gameView.crossHair.aimedDepth, MainActivity.prmView.crossHairPosition[3], gameView.crossHair.currentChannel);
                multiFunctionPopupWindow.show();
                manualControlPopupWindow.setMode(1);
                editMarkerPopupWindow.close();
                quickMarkerPopupWindow.close();
                quickMarkerMode = false;
                setQuickMarkerButton(false);
            }
        });

        bottomToolbarHyperbolaImgBtn.setOnClickListener(v -> {
            // Check if hyperbola window is open already
            if (multiFunctionPopupWindow.mode == 0) {
                multiFunctionPopupWindow.close();
                MainActivity.prmView.userWantsCrossHair = false;
                gameView.crossHair.setVisible(false);
            } else {
                // Open the hyperbola window and turn on all hyperbolas
                MainActivity.prmView.userWantsCrossHair = true;
                if (!gameView.crossHair.isVisible) {
                    gameView.crossHair.setVisible(true);
                    setCrossHairViaButton();
                }

                multiFunctionPopupWindow.setMode(0);
                multiFunctionPopupWindow.show();
                manualControlPopupWindow.setMode(0);
                editMarkerPopupWindow.close();

                for (Radargram radargram : gameView.radargrams) {
                    radargram.hyperbola.setmSoilVelocity(MainActivity.prmView.soilVelocity);

                    // With the cursor lock on, the hyperbola is placed at the red cursor. The
                    // trace index is (redCursorX - gameView.y) / (zoomTotal * 2) +
                    // firsTraceOnScreen, so each trace spans zoomTotal * 2 pixels. For example,
                    // redCursorX 500, gameView.y 100 and zoomTotal 2 give 400 / 4 = 100, and with
                    // firsTraceOnScreen 20 that is trace 120. The int cast drops the fraction.
                    if (wasLockedToRedCursor) {
                        int tempR;
                        float tempX = gameView.crossHair.redCursorX - gameView.y;
                        tempR = (int) (tempX / (MainActivity.prmView.zoomTotal * 2));
                        tempR = tempR + gameView.firsTraceOnScreen;
                        radargram.hyperbola.setPosition(tempR, gameView.crossHair.aimedDepth, gameView.crossHair.redCursorX, gameView.crossHair.fingerY);
                    }

                    radargram.hyperbola.setVisible(true);
                }
                quickMarkerPopupWindow.close();
                quickMarkerMode = false;
                setQuickMarkerButton(false);
            }
        });

        mDetector = new GestureDetectorCompat(this, new GestureListener());
        // We want to use the ScaleGestureDetector class to handle pinch gestures. This handles all of our zoom functions.
        mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        // The popups are built here, after the click listeners above already refer to them. That
        // works because no click can arrive before onCreate returns. A listener that runs during
        // onCreate must not touch these fields before this point.
        progressBarPop = new ProgressBarPop((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE), this, this);
        quickMarkerPopupWindow = new QuickMarkerPopup((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE), this, this);
        filterPopUpWindow = new FilterPopUpWindowNew((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE), this, this);

        filterPopUpWindow.setChannel(0); // default to HF
        editMarkerPopupWindow = new EditMarkerPopup((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE), this.getApplicationContext(), this);
        multiFunctionPopupWindow = new MultiFunctionPopupNew((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE), this, this);
        manualControlPopupWindow = new ManualControlPopupNew((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE), this.getApplicationContext(), this);
        multiLinePopupWindow = new MultiLinePopup((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE), this.getApplicationContext(), this);
        trigControlPopupWindow = new TrigControlPopup((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE), this, this);
        traceSettingsPop = new NewTraceSettingsPopUp((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE), this, this);
        customColorPopup = new CustomColorPopup((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE), this, this);
        closeProjectPop = new CloseProjectDialogNew((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE), this, this);
        traceArrowsPopup = new TraceArrowsPopupNew((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE), this, this);

        mapInitText = findViewById(R.id.new_map_init_text);
        mapProgressBar = findViewById(R.id.new_map_progress_bar);

        // The map block runs only when both flags are true. Otherwise mapFragment, the map buttons
        // and mapMenu stay null.
        if (MainActivity.prmView.mapViewMode && allowMapView) {

            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.new_map);
            // The map is delivered later through onMapReady on this activity, and the map
            // screenshot button checks mapIsReady before use.
            mapFragment.getMapAsync(this);

            mapCenterPosImgBtn = findViewById(R.id.new_map_gps_center_imageButton);
            mapSettingsImgBtn = findViewById(R.id.new_map_settings_imageButton);
            mapScreenshotImgBtn = findViewById(R.id.new_map_screenshot_imageButton);

            mapCenterPosImgBtn.setOnClickListener(v -> {
                centerCurrentPosInMap = !centerCurrentPosInMap;

                setMapCenterPosImgBtn(centerCurrentPosInMap);

                if (centerCurrentPosInMap) {

                    if (currentPositionMarker != null) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLng(currentPositionMarker.getPosition()));
                    }
                    Toast.makeText(this, getString(R.string.radargram_activity_center_position), Toast.LENGTH_SHORT).show();
                }
            });

            mapSettingsImgBtn.setOnClickListener(v -> mapMenu.show());

            mapScreenshotImgBtn.setOnClickListener(v -> {
                if (MainActivity.prmView.mapViewMode && allowMapView && MainActivity.prmView.mapIsReady) {
                    userMapShot();

                    Toast.makeText(this, getString(R.string.radargram_activity_map_screenshot_saved), Toast.LENGTH_SHORT).show();
                }

            });


            mapProgressBar.setVisibility(View.VISIBLE);

            mapMenu = new PopupMenu(this, mapSettingsImgBtn);
            mapTypeSubMenu = mapMenu.getMenu().addSubMenu(0, 0, 0, getString(R.string.radargram_activity_submenu_map_type));
            String[] mapTypes = getResources().getStringArray(R.array.map_types_array);
            int i = 0;
            for (String mapType : mapTypes) {
                // Java evaluates arguments left to right, so the item id takes i before i++ raises
                // it. Each item gets id and order equal to its array index, e.g. the first item is
                // id 0, order 0. The click listener relies on this to read the chosen index from
                // getItemId().
                mapTypeSubMenu.add(1, i, i++, mapType).setCheckable(true);
            }
            // The saved index must lie within the array, or getItem throws. The same applies to
            // the track and marker indices below.
            mapTypeSubMenu.getItem(MainActivity.prmView.selectedMapTypeIndex).setChecked(true);

            // All three submenus share id 0 in group 0. Clicks are told apart by their items'
            // group ids 1, 2 and 3.
            trackFilterSubMenu = mapMenu.getMenu().addSubMenu(0, 0, 0, getString(R.string.radargram_activity_submenu_track_filter));
            String[] trackSettings = getResources().getStringArray(R.array.track_settings_menu_array);
            i = 0;
            for (String trackSetting : trackSettings) {
                trackFilterSubMenu.add(2, i, i++, trackSetting).setCheckable(true);
            }
            trackFilterSubMenu.getItem(MainActivity.prmView.selctedTrackFilterIndex).setChecked(true);

            markerFilterSubMenu = mapMenu.getMenu().addSubMenu(0, 0, 0, getString(R.string.radargram_activity_submenu_marker_filter));
            String[] markerSettings = getResources().getStringArray(R.array.marker_settings_menu_array);
            i = 0;
            for (String markerSetting : markerSettings) {
                markerFilterSubMenu.add(3, i, i++, markerSetting).setCheckable(true);
            }
            markerFilterSubMenu.getItem(MainActivity.prmView.selectedMarkerFilterIndex).setChecked(true);

            mapMenu.setOnMenuItemClickListener(item -> {
                switch (item.getGroupId()) {
                    case 1:
                        String[] mapTypes1 = getResources().getStringArray(R.array.map_types_array);
                        int i1 = 0;
                        // The items are only checkable, not exclusive, so every item in the group
                        // is unchecked before the chosen one is checked.
                        for (String mapType : mapTypes1) {
                            mapTypeSubMenu.getItem(i1++).setChecked(false);
                        }
                        item.setChecked(true);
                        MainActivity.prmView.selectedMapTypeIndex = item.getItemId();
                        // The item id is handed to setMapType unchanged. The order of
                        // map_types_array must therefore match the GoogleMap MAP_TYPE_* constants,
                        // where 0 is none, 1 normal, 2 satellite, 3 terrain and 4 hybrid.
                        mMap.setMapType(item.getItemId());
                        // Only the map type is written to shared preferences here. The track and
                        // marker filter indices are kept only in prmView.
                        MainActivity.prmView.saveMapSettingstoSharedPreferences(PreferenceManager.getDefaultSharedPreferences(this));
                        break;
                    case 2:
                        String[] trackSettings1 = getResources().getStringArray(R.array.track_settings_menu_array);
                        int i2 = 0;
                        for (String trackSetting : trackSettings1) {
                            trackFilterSubMenu.getItem(i2++).setChecked(false);
                        }
                        item.setChecked(true);
                        setTrackFilter(item.getItemId());
                        MainActivity.prmView.selctedTrackFilterIndex = item.getItemId();
                        break;
                    case 3:
                        String[] markerSettings1 = getResources().getStringArray(R.array.marker_settings_menu_array);
                        int i3 = 0;
                        for (String markerSetting : markerSettings1) {
                            markerFilterSubMenu.getItem(i3++).setChecked(false);
                        }
                        item.setChecked(true);
                        setMarkerFilter(item.getItemId());
                        MainActivity.prmView.selectedMarkerFilterIndex = item.getItemId();
                        break;
                }
                return true;
            });
        }

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // The default alarm ringtone is prepared here so it can be played later without another
        // lookup.
        alarm = RingtoneManager.getRingtone(getApplicationContext(), notification);
        blankMapView = findViewById(R.id.blank_map_view);

        delaySlopeLayout = findViewById(R.id.delay_slope_group);
        delaySlopeText = findViewById(R.id.delay_slope_display_tv);
        // Locale.ENGLISH keeps the number format the same whatever the device language.
        delaySlopeText.setText(String.format(Locale.ENGLISH, "Delay Slope: " + mDelaySlope));

        delaySlopeMinusButton.setOnClickListener(v -> {
            if (!MainActivity.measureMode.get()) {
                // Decreasing never takes the slope below zero. With a slope of 5 and a step of 10
                // it stays at 5. Increasing has no upper bound, and neither button works while
                // measuring.
                if (mDelaySlope - delaySlopeStep >= 0) {
                    mDelaySlope -= delaySlopeStep;
                    updateDelaySlope();
                }
            }
        });

        delaySlopePlusButton.setOnClickListener(v -> {
            if (!MainActivity.measureMode.get()) {
                mDelaySlope += delaySlopeStep;
                updateDelaySlope();
            }
        });

        // This callback is always enabled, so the system's default back action never runs. Trace
        // view is left first. Otherwise back acts only when not measuring, simulating or
        // restoring, and does nothing in those states.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (gameView.traceViewMode) {
                    setTraceViewMode(false);
                    return;
                }
                if (!MainActivity.measureMode.get() && !simulationsMode && !MainActivity.Server.restoring) {
                    // Saved projects go through the close-project dialog, and non-save mode exits
                    // directly.
                    if (MeasurementFunctions.getProjectType() != MeasurementFunctions.ProjectType.NON_SAVE_MODE) {
                        closeProjectPop.createAdditionalFiles(MainActivity.currentProjectDirectory.getAbsolutePath(), getText(R.string.close_project_dialog_title) + " " + MainActivity.currentProjectName + "?", MainActivity.prmView.generatePdf, false, true, false, false, false, false, null);
                    } else {
                        exit();
                    }
                }
            }
        });
    }
}
