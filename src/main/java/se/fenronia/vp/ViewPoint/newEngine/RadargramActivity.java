package se.fenronia.vp.ViewPoint.newEngine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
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
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import se.fenronia.vp.ViewPoint.Constants;
import se.fenronia.vp.ViewPoint.AntennaSettingsActivity;
import se.fenronia.vp.ViewPoint.CommandsActivity;
import se.fenronia.vp.ViewPoint.ConfigMLProjectActivity;
import se.fenronia.vp.ViewPoint.EditMarkerPopup;
import se.fenronia.vp.ViewPoint.GPS;
import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.Markers;
import se.fenronia.vp.ViewPoint.ParametersInterface;
import se.fenronia.vp.ViewPoint.PopupWindowMessageInterface;
import se.fenronia.vp.ViewPoint.QuickMarkerPopup;
import se.fenronia.vp.ViewPoint.R;
import se.fenronia.vp.ViewPoint.RepeatListener;
import se.fenronia.vp.ViewPoint.Track;
import se.fenronia.vp.ViewPoint.TrigControlPopup;
import se.fenronia.vp.ViewPoint.UDP_Client;
import se.fenronia.vp.ViewPoint.UDP_Server;
import se.fenronia.vp.ViewPoint.UiTalkerInterface;
import se.fenronia.vp.ViewPoint.UserSettingsActivity;

/**
 * This Activity holds a drawing surface and responds to touch events
 */
public class RadargramActivity extends AppCompatActivity implements
        UiTalkerInterface,
        PopupWindowMessageInterface,
        // Google map connections
        OnMapReadyCallback {

    // #############  VARIABLES START  ####################
    /***********  GLOBAL VARIABLES
     * *****************************************************/
    public static int displayWidth;
    /**
     * Both display sizes are copied from MainActivity in onCreate; this class only writes them.
     */
    public static int displayHeight;

    // Alert dialogs
    AlertDialog.Builder builder;

    /**
     * Cursor variables
     */
    TextView traceCursorDtTv;
    /**
     * Readouts of the trace viewer toolbar, filled by updateTraceViewToolBarText on each
     * background tick while that toolbar is visible.
     */
    TextView traceCursorVppTv;
    TextView traceCursorStandardDeviationTv;
    TextView traceCursorTraceTv;
    TextView traceCursor1divDtTv;

    /**
     * Pick which of the two trace cursors the arrows and taps move; setTraceCursor keeps exactly
     * one of them checked.
     */
    RadioButton cursorOneRadioBtn;
    RadioButton cursorTwoRadioBtn;
    TextView cursorOneValueTv;
    TextView cursorTwoValueTv;
    TextView cursorOneSampleTv;
    TextView cursorTwoSampleTv;

    // Sub managers
    /**
     * Measurement functions
     */
    MeasurementFunctions measurementFunctions;

    /**
     * Window for editing Marker
     */
    EditMarkerPopup editMarkerPopupWindow;
    /**
     * Marker type that putMark writes. setMarkerType, setCurrentMarkerStandard and addCustomMarker
     * replace it, and the quick marker button shows its drawable.
     */
    Markers.MarkerType currentMarker;

    /**
     * Popup Window for Quick Marking
     */
    QuickMarkerPopup quickMarkerPopupWindow;
    /**
     * While true, a single tap with a visible crosshair, or a double tap that brings the crosshair
     * up, places a marker at once.
     */
    boolean quickMarkerMode = false;

    /* Popup Windows */
    // Popup menus
    /**
     * Popup Window for Multi Function
     */
    MultiFunctionPopupNew multiFunctionPopupWindow;

    //  Popup sliders
    /**
     * Popup Window for Trigger Source Settings
     */
    TrigControlPopup trigControlPopupWindow;
    /**
     * Mirrors the crosshair's lock to the red cursor. It is volatile because the polling thread
     * from calculateCrossHairPositionOnCursorLock reads it to know when to stop. Marker and
     * hyperbola placement also read it to choose the red cursor's x over the finger's.
     */
    volatile Boolean wasLockedToRedCursor = false;
    /**
     * Raised by each call to calculateCrossHairPositionOnCursorLock. Each polling thread keeps its
     * own value, so starting a new poller ends any older one at its next check.
     */
    private final AtomicInteger cursorLockGeneration = new AtomicInteger();
    /* Functional Controls */
    int functionMode = 2;

    /**
     * Popup Window for Color Settings
     */
    CustomColorPopup customColorPopup;

    /**
     * Popup Window for Filter settings
     */
    FilterPopUpWindowNew filterPopUpWindow;

    /**
     * Popup Window for Manual Control
     */
    ManualControlPopupNew manualControlPopupWindow;

    // Menus
    NewTraceSettingsPopUp traceSettingsPop;

//////////////////Map Support/////////////////////////
    /**
     * Map stuff
     */
    private GoogleMap mMap;
    /**
     * Looked up only when map view mode and allowMapView hold in onCreate; it stays null
     * otherwise.
     */
    SupportMapFragment mapFragment;
    Button topToolBarLfBtn;
    Button topToolBarHfBtn;

    /**
     * PopupMenu for mapLayout (UI)
     */
    PopupMenu mapMenu;
    // Google Maps controls
    ImageButton mapScreenshotImgBtn;
    ImageButton mapSettingsImgBtn;
    // Toggle map view on/off
    // Maps
    ImageButton mapSwipeImgBtn;
    ImageButton mapSwipeRightImgBtn;

    /**
     * Map menu submenus with group ids 2, 3 and 1; the menu listener switches on those ids, and
     * each item id is the item's index in its string array.
     */
    SubMenu trackFilterSubMenu;
    SubMenu markerFilterSubMenu;
    SubMenu mapTypeSubMenu;

    /**
     * Exists only in map view mode; toggles centerCurrentPosInMap.
     */
    ImageButton mapCenterPosImgBtn;
    /**
     * Shown while the map initialises; the background tick hides it once onMapReady has finished
     * and the map is ready.
     */
    ProgressBar mapProgressBar;

    /**
     * Marker for the live GPS position. updateMap creates it on the first GPS signal and moves or
     * hides it on later ticks.
     */
    private Marker currentPositionMarker;
    /**
     * The same numbers are used as channelMode and gameView channel values in this class: 0 and 1
     * a single channel, 2 both channels stacked, 3 and 4 the dual-view layouts of channel 0 and
     * channel 1.
     */
    public final static byte CHANNEL_HF = 0;
    public final static byte CHANNEL_LF = 1;
    public final static byte CHANNEL_HF_LF = 2;
    public final static byte CHANNEL_DV_HF = 3;
    public final static byte CHANNEL_DV_LF = 4;
    /**
     * Set by takeProjectScreenShot so that updateMap hides the live position marker before the map
     * capture.
     */
    boolean hideCurrentPosition = false;
    /**
     * Index of the last GPS row that updateMap looked at; together with prevLat and prevLong it
     * stops the same coordinate from being appended to the live track twice.
     */
    private int prevGpsTrace = 0;
    String prevLat = "";
    String prevLong = "";
    /**
     * Last coordinate of the most recently loaded stored track; onMapReady falls back to it as the
     * camera start position.
     */
    LatLng lastTrackCoordinate;
    LatLng startPosition;
    /**
     * Track drawn live during a measurement; prepareGoogleMapForNewMeasurement creates or reuses
     * it and prepareGoogleMapToStopMeasurement files it under the profile name.
     */
    Track realTimeTrack;
    /**
     * onStart sets it true and onPause false. The tick loop in runBackgroundThread and the test
     * loop end once it is false, and updateMap does nothing without it.
     */
    public static AtomicBoolean backgroundThreadIsRunning = new AtomicBoolean(true);
    /**
     * Last GPS status dialog; the background tick rewrites its message with the newest GPS text
     * while it exists.
     */
    AlertDialog alertGPS;

    /**
     * gameView is static and assigned in onCreate, so code reading it through the class sees the
     * most recently created activity's view.
     */
    // view for all profile and stacking diagram
    // Graphics
    public static GameView gameView;

    /**
     * Bounds of every loaded coordinate, written by fitCurrentProjectOnMap; it stays null until at
     * least one coordinate has been found.
     */
    LatLngBounds pBounds;

    /**
     * Rebuilt from scratch on each fitCurrentProjectOnMap call.
     */
    LatLngBounds.Builder bBuilder;
    /**
     * When true, each coordinate added to the live track also moves the camera to the position
     * marker.
     */
    Boolean centerCurrentPosInMap = false;
    /**
     * Set by takeProjectScreenShot. The camera-idle listener then starts
     * autoProjectMapCaptureAsync, and the flag is cleared once the capture file is written or when
     * no coordinates exist to frame.
     */
    public static Boolean takeProjectScreenShot = false;
    /**
     * Set by the map-loaded callback and polled from a worker thread by
     * autoProjectMapCaptureAsync, hence volatile.
     */
    public volatile Boolean mapHasBeenLoaded = false;
    // map tracks by profile name
    public static HashMap<String, Track> tracks = new HashMap<>();

    /**
     * Follow the track and marker filter menus: index 2 (none) turns these off, 0 and 1 turn them
     * on.
     */
    boolean showRealTimeTrack = true;
    boolean showMarkersForCurrentProfile = true;

    // Flags
    boolean simulationsMode = false;
    /**
     * Together with simulationsMode it decides the status getAntennaStatus reports while no
     * antenna is connected.
     */
    boolean simulationEnabled = false;

    /**
     * Trace viewer zoom on each axis; the zoom reset button sets both, and the pinch values zHTest
     * and zVText, back to 1.0.
     */
    public float traceZoomH = 1.0f;
    public float traceZoomV = 1.0f;

    /**
     * Hidden in trace view, fullscreen mode or when the bottom swipe button has collapsed it.
     */
    LinearLayout radargramBottomToolbar;

    /**
     * When true, setDisplayOrientation hides the map and both toolbars, and setTraceViewMode does
     * nothing.
     */
    boolean fullscreenMode = false;
    /**
     * Starts true but onStart sets it to false, so each visit opens in single view.
     */
    boolean dualViewMode = true;
    // indicate if any project is loaded
    boolean[] channelIsLoaded = new boolean[2];
    /**
     * Index into MainActivity.mrk.standardFiles of the marker standard in use; static so other
     * classes can read it.
     */
    static public int markerStandardFileIndex = 0;

    RelativeLayout radargramLayout;
    LinearLayout topToolbar;
    LinearLayout traceViewerBottomToolbar;
    ImageButton traceCursorLeftImgBtn;
    ImageButton traceCursorRightImgBtn;
    ImageButton traceFocusImgBtn;
    ImageButton traceZoomResetImgBtn;


    /**
     * Screen offset of gameView, recomputed before each pinch and long press. Subtracting it turns
     * raw touch coordinates into view coordinates.
     */
    // compensate game view's shift from origin of system's axis
    public static int gameViewShiftX;
    public static int gameViewShiftY;

    /**
     * Passed to MeasurementFunctions.setDataDirectoryAndPaths in onStart.
     */
    static public boolean newProjectStart = false;

    TextView topToolbarFreqTv;

    ImageButton topToolbarTraceViewImgBtn;
    ImageButton topToolbarRadiogramImgBtn;
    // Button menu image buttons in the top toolbar
    ImageButton topToolbarPlayImgBtn;
    ImageButton topToolbarStopImgBtn;
    ImageButton topToolbarPreviousImgBtn;
    ImageButton topToolbarNextImgBtn;

    ImageButton topToolbarSwipeImgBtn;
    /* Buttons */
    ImageButton topToolbarPrecisionMarkerImgBtn;


    LinearLayout topToolbarTraceRadiogramSegControl;
    LinearLayout topToolbarDualViewSegControl;
    Button topToolbarDualViewBtn;
    Button topToolbarHfLfBtn;

    // Top toolbar
    LinearLayout topToolbarFrequencyControl;

    TextView topToolBarProjectNameTv;

    ProgressBarPop progressBarPop;

    /**
     * JPEG quality, out of 100, for map screenshots taken from the map's screenshot button.
     */
    int compressFactor = 30;

    /**
     * lowBitFormatter prints whole numbers and is used when mea_mode is 16; highBitFormatter
     * prints two decimals in every other mode.
     */
    DecimalFormat lowBitFormatter = new DecimalFormat("#");
    DecimalFormat highBitFormatter = new DecimalFormat("#.00");
    DecimalFormat frequencyFormatter = new DecimalFormat("##0.0");
    DecimalFormat timeFormatter = new DecimalFormat("##0.00");

    /**
     * Holds item id 0 (antenna settings) and id 1 (user settings); item 0 is shown only while the
     * antenna is connected.
     */
    android.widget.PopupMenu topToolbarMenu;
    ImageButton topToolbarMenuImgBtn;

    /**
     * Shows the GPS state drawable, refreshed on each throttled tick; a tap opens
     * showGpsStatusDialog.
     */
    ImageButton topToolbarGpsStatusImgBtn;
    ImageButton topToolbarBatteryImgBtn;
    ImageButton topToolbarDirectionImgBtn;

    // Bottom toolbar
    ImageButton bottomToolbarSwipeImgBtn;
    ImageButton bottomToolbarFilterImgBtn;
    ImageButton bottomToolbarTargetDepthImgBtn;


    ImageButton bottomToolbarCursorLockImgBtn;
    ImageButton bottomToolbarHyperbolaImgBtn;
    ImageButton bottomToolbarManualControlImgBtn;
    ImageButton bottomToolbarScreenShotImgBtn;
    ImageButton bottomToolbarUndoImgBtn;
    ImageButton bottomToolbarQuickMarkerImgBtn;

    ImageButton parametersButton;
    ImageButton traceArrowsImgBtn;

    // map visible
    boolean showMap = true;
    boolean showBottomToolbar = true;
    // top toolbar visible
    boolean showTopToolbar = true;

    ImageView blankMapView;
    TextView mapInitText;

    RelativeLayout mapLayout;

    LinearLayout displayLayout;
    TraceArrowsPopupNew traceArrowsPopup;

    /**
     * Set when a left or right reference line marker has been placed; while false in a
     * reference-line multi-line project, the tick and showPopAsync keep offering the multi-line
     * popup.
     */
    boolean referenceLineMarkerHasBeenSet = false;
    /**
     * Decided in onStart from firmware version and project type; the tick only redraws the battery
     * icon when it is true.
     */
    boolean showBattery = false;
    /**
     * onStart resets it to true and setPosSystem then clears it for projects positioned by a .tsp
     * file; every map feature checks it.
     */
    boolean allowMapView = true;
    /**
     * Delay slope controls; the buttons change mDelaySlope only while no measurement runs.
     */
    RelativeLayout delaySlopeLayout;
    ImageButton delaySlopePlusButton;
    ImageButton delaySlopeMinusButton;
    TextView delaySlopeText;
    /**
     * Counts taps on the play button.
     */
    int counterPlayBtn = 0;
    /**
     * Pending delay slope value. It starts from the stored value and updateDelaySlope copies it
     * back into prmView only when the antenna echoes it.
     */
    int mDelaySlope = MainActivity.prmView.delaySlope;
    /**
     * Step added or removed per tap: 0x3fff is 16383.
     */
    int delaySlopeStep = 0x3fff;
    /**
     * Set in onPreExecute and cleared in onPostExecute of the scroll tasks, so a scroll request
     * that arrives while another runs is dropped.
     */
    boolean isScrolling = false;
    /**
     * True only while setDisplayOrientation runs; the tick skips map and trace toolbar updates
     * during that time.
     */
    boolean orientationIsChanging = false;
    /**
     * Overwritten with the last orientation handed to setDisplayOrientation.
     */
    int prevOrientation = 666;
    /**
     * Trace viewer zoom factors built up during a pinch; each is kept at 1.0 or above and reset by
     * the zoom reset button.
     */
    float zHTest = 1.0f;
    float zVText = 1.0f;


    /**
     * Set in onDown when the touch starts inside the crosshair's rectangle; onScroll then drags
     * the crosshair instead of scrolling the radargram.
     */
    boolean draggingCursor = false;
    /**
     * Set at the end of onMapReady; the tick hides the map's loading text and progress bar once it
     * is true.
     */
    boolean onMapReadyIsDone = false;
    /**
     * True from the start of trigManualAsync until its onPostExecute, so trigFromPop ignores taps
     * in between.
     */
    boolean isTriggering = false;
    // Enabled only for a specific test operator in developer mode
    boolean testFlag = MainActivity.prmView.developerMode && MainActivity.prmView.operator_name.equalsIgnoreCase("sampleoperator");
    /**
     * Each stopMeasurement appends the direction it ended with. startProjectAndOpenPrevious flips
     * the direction when the last two entries add up to zero.
     */
    LinkedList<Integer> previousMeasurementDirections = new LinkedList<>();

    /**
     * File save
     */
    private CloseProjectDialogNew closeProjectPop;


    /**
     * Time of the last battery and GPS refresh; the tick refreshes again only after more than 100
     * ms.
     */
    long prevGpsCheck = 0;
    /**
     * Wi-Fi network ids; -1 stands for no network, so checkWifi runs on the first measuring tick
     * and after each change.
     */
    int currentNetworkId = -1;
    int prevNetworkId = -1;
    /**
     * Battery texts built by showBatteryLevelNew and shown as the battery button's tooltip.
     */
    String batteryPercentageString = "";
    String voltage = "";
    String batteryMessage = "";
    /**
     * Used by checkWifi during measurements.
     */
    WifiManager wifiManager;
    /* External Resources */
    WifiInfo info;
    /**
     * Default alarm ringtone. checkWifi plays it when Wi-Fi drops, and stopMeasurement, onPause
     * and a return to the expected network stop it.
     */
    Uri notification;
    Ringtone alarm;
    /**
     * Built in onStart and released in onStop; trigSound is played after each confirmed manual
     * trigger.
     */
    private SoundPool sound_pool;
    // Other
    private int trig_ind;
    private int trigSound;

    /**
     * Multi-line project popup: reference line buttons while measuring, back and forward buttons
     * otherwise.
     */
    MultiLinePopup multiLinePopupWindow;


    /**
     * Receives single-finger events from onTouchEvent.
     */
    private GestureDetectorCompat mDetector;

    /**
     * Receives two-finger events from onTouchEvent and drives pinch zoom through ScaleListener.
     */
    private ScaleGestureDetector mScaleDetector;

    // #############  VARIABLES END  ####################


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Views and listeners are set up here; project loading, sound and background threads start
        // in onStart.
        super.onCreate(savedInstanceState);

        android.view.Window window = this.getWindow();

        // Handle window insets for full edge-to-edge mode (Android 11+)
        if (Build.VERSION.SDK_INT >= 30) {
            // From API 30 the content is drawn edge to edge and the inset listeners below pad it;
            // older versions only adjust the legacy system UI flags.
            WindowCompat.setDecorFitsSystemWindows(window, false);
        } else {
            // Older versions: set the system UI flags manually
            View decorView = window.getDecorView();
            // Keeps a stable layout but clears the fullscreen-layout flag, so on older versions
            // content stays below the status bar and needs no top padding.
            decorView.setSystemUiVisibility((decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE) & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.activity_radargram);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().hide();
        }
        // Black system bars with light icons match the dark toolbars.
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(window, window.getDecorView());
        windowInsetsController.setAppearanceLightStatusBars(false);
        // Apply insets to root layout
        View rootLayout = findViewById(R.id.RadargramActivityRootLayout);
        // The root gets left, right and bottom padding from the system bars but keeps its own top
        // padding; the top inset is applied to the toolbar instead, so the toolbar background runs
        // under the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, v.getPaddingTop(), systemBars.right, systemBars.bottom);
            return insets;
        });
        // Apply status bar inset to top toolbar
        View toolbarTop = findViewById(R.id.toolbarTop);
        // On API 30 and above the toolbar takes the status bar height as top padding; below that
        // its top padding is set to 0 because the flags above already keep content under the
        // status bar.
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

        // gameView is static, so each new activity repoints it; the buffer size and minimum zoom
        // come from MainActivity.
        gameView.setBufferSize(MainActivity.bufferSize);
        gameView.setMinScaleFactor(MainActivity.minScaleFactor);
        displayWidth = MainActivity.displayWidth;
        displayHeight = MainActivity.displayHeight;


        // GameView reports progress, filter requests and similar events back through the
        // UiTalkerInterface methods implemented below.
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
        // Each swipe button flips one visibility flag and re-runs setDisplayOrientation with the
        // current orientation, which does the actual showing and hiding.
        bottomToolbarSwipeImgBtn.setOnClickListener(v -> {
            showBottomToolbar = !showBottomToolbar;

            setDisplayOrientation(displayLayout.getResources().getConfiguration().orientation);
        });

        topToolbarSwipeImgBtn = findViewById(R.id.top_toolbar_swipe_imageButton);
        topToolbarSwipeImgBtn.setOnClickListener(v -> {
            showTopToolbar = !showTopToolbar;

            // Go fullscreen while the top toolbar is hidden
            if (!showTopToolbar) {
                // Hiding the top toolbar also hides the status bar, and showing it brings the
                // status bar back.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            setDisplayOrientation(displayLayout.getResources().getConfiguration().orientation);
        });

        mapSwipeImgBtn = findViewById(R.id.map_swipe_bottom_imageButton);
        // The bottom and right map swipe buttons do the same thing; setDisplayOrientation shows
        // only the one that fits the orientation.
        mapSwipeImgBtn.setOnClickListener(v -> {
            showMap = !showMap;
            setDisplayOrientation(displayLayout.getResources().getConfiguration().orientation);
        });

        mapSwipeRightImgBtn = findViewById(R.id.map_swipe_right_imageButton);
        mapSwipeRightImgBtn.setOnClickListener(v -> {
            showMap = !showMap;
            setDisplayOrientation(displayLayout.getResources().getConfiguration().orientation);
        });
        // Returning false declines every drag event on this button.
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
        // traceSettingsPop is built further down in onCreate; clicks only arrive after onCreate
        // returns, so it exists by then.
        parametersButton.setOnClickListener(v -> {
            traceSettingsPop.show();
        });


        traceZoomResetImgBtn = findViewById(R.id.toolbar_button_zoom_reset);
        traceFocusImgBtn = findViewById(R.id.toolbar_button_eye);
        traceCursorLeftImgBtn = findViewById(R.id.traceview_toolbar_cursor_left_imgbtn);
        traceCursorRightImgBtn = findViewById(R.id.traceview_toolbar_cursor_right_imgbtn);
        cursorOneRadioBtn = findViewById(R.id.traceview_toolbar_c1_radiobutton);
        cursorTwoRadioBtn = findViewById(R.id.traceview_toolbar_c2_radiobutton);

        // Each radio button makes its trace cursor the one that the arrows, taps and up or down
        // moves act on.
        cursorOneRadioBtn.setOnClickListener(v -> setTraceCursor(0));
        cursorTwoRadioBtn.setOnClickListener(v -> setTraceCursor(1));

        // Resets the pinch accumulators with the zoom itself, so the next pinch starts again from
        // 1.0 on both axes instead of jumping to the old zoom.
        traceZoomResetImgBtn.setOnClickListener(v -> {
            // Reset trace view to 1.0x 1.0y zoom
            traceZoomH = zHTest = 1.0f;
            traceZoomV = zVText = 1.0f;
            gameView.traceModeHandler.zoom(traceZoomH, traceZoomV, 0, 0);
            gameView.traceModeHandler.resetScroll();
        });

        // Scrolls the trace viewer so the selected cursor comes into view.
        traceFocusImgBtn.setOnClickListener(v -> gameView.traceModeHandler.focusOnCursor());

        // Each arrow moves the trace viewer to the previous or next trace through a
        // RepeatListener.
        traceCursorLeftImgBtn.setOnTouchListener(new RepeatListener(200, 25, v -> gameView.traceModeHandler.moveTraceLeft()));
        traceCursorRightImgBtn.setOnTouchListener(new RepeatListener(200, 25, v -> gameView.traceModeHandler.moveTraceRight()));

        traceArrowsImgBtn = findViewById(R.id.toolbar_button_arrows);
        // The popup's radio buttons are set from the current cursor each time it opens, so they
        // match cursorOneRadioBtn and cursorTwoRadioBtn.
        traceArrowsImgBtn.setOnClickListener(v -> {
            traceArrowsPopup.show();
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

        // Both halves of the segmented control go through setTraceViewMode, which also lays out
        // the screen for the chosen view.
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
        // A framework PopupMenu; the map menu further down uses the AppCompat one.
        topToolbarMenu = new android.widget.PopupMenu(this, topToolbarMenuImgBtn);

        topToolbarMenu.getMenu().add(0, 0, 0, getString(R.string.antenna_settings_title)).setIcon(R.drawable.settings_icon);

        topToolbarMenu.getMenu().add(0, 1, 0, R.string.user_settings_activity_title).setIcon(R.drawable.user_settings_icon);
        // Item ids 0 and 1 are the ones given in the add calls just above.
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
            // Returning false leaves the click unconsumed.
            return false;
        });

        // The dialog's text is the GPS info string at the moment of opening; the background tick
        // refreshes it while alertGPS exists.
        topToolbarGpsStatusImgBtn.setOnClickListener(v -> showGpsStatusDialog());


        // Long pressed on Play button = Start new measurement
        topToolbarPlayImgBtn.setOnLongClickListener(v -> {
            // Can only continue measurements in saved project mode
            if (!MainActivity.measureMode.get() && MeasurementFunctions.projectType != MeasurementFunctions.ProjectType.NON_SAVE_MODE) {

                // Continuing is offered only when the project folder holds at least one .iprb file
                // with the project's name, that is, recorded data to append to.
                if (checkIfProfileExistsInProject()) {
                    askContinueOnProfile();

                }
            }
            // Returning true consumes the long press, so the play click handler does not also run.
            return true;
        });

        // Play acts on the status from getAntennaStatus: 0 (recording) pauses, 1 (paused) resumes,
        // 2 (stopped) starts a new profile. Without an antenna connection the tap is only logged.
        topToolbarPlayImgBtn.setOnClickListener(v -> {


            counterPlayBtn++;

            if (!MainActivity.tCon.isConnected()) {
                Log.d("Connect_debug", "User pressed start but no connection.");
            } else {

                int startMode = getAntennaStatus();

                switch (startMode) {

                    case 0:  // Halt the measurement

                        measurementFunctions.haltMeasurement();
                        setPlayBarButtons();

                        break;

                    case 1:  // Measurement is halted, continue on same profile

                        measurementFunctions.resumeMeasurement();
                        setPlayBarButtons();
                        break;

                    case 2:  // Start new measurement

                        // Do not continue on the old profile
                        MeasurementFunctions.continueOnOldProfile = false;
                        // Zeroing extraTraces on the two channel radargrams, together with
                        // clearing continueOnOldProfile, makes this a new profile rather than an
                        // appended one.
                        gameView.radargrams[0].extraTraces = 0;
                        gameView.radargrams[1].extraTraces = 0;
                        // startMeasurement runs its checks and then starts the
                        // startProjectAndOpenPrevious task.
                        startMeasurement();

                        break;
                }
            }
        });

        // In a reference-line multi-line project, stop is refused while the multi-line popup is
        // open: a toast asks for the reference marker and the popup is recentred.
        topToolbarStopImgBtn.setOnClickListener(v -> {

            // Check for ML Project
            if (MeasurementFunctions.getProjectType() == MeasurementFunctions.ProjectType.M_LINE && ConfigMLProjectActivity.ml_project_type == ConfigMLProjectActivity.MLProjectType.REF_LINE && multiLinePopupWindow.pop.isShowing()) {

                Toast.makeText(this, getString(R.string.radargram_activity_set_reference_marker), Toast.LENGTH_LONG).show();
                multiLinePopupWindow.centerOnScreen();
            } else {
                // Clearing the lock memory means the next measurement starts unlocked, since
                // startProjectAndOpenPrevious restores the lock from this flag.
                wasLockedToRedCursor = false;
                stopMeasurement(true);
            }
        });

        topToolbarNextImgBtn.setOnClickListener(v -> openNextProfile());
        topToolbarPreviousImgBtn.setOnClickListener(v -> openPreviousProfile());

        // In dual view, HF goes to channel 3 and the crosshair is dropped; otherwise it goes to
        // channel 0 and the dual view toggle is shown again. Filters, trace handler and trace
        // settings then follow channel 0.
        topToolBarHfBtn.setOnClickListener(v -> {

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

        // Same as the HF button for LF: channel 4 in dual view, channel 1 otherwise, then filters,
        // trace handler and trace settings follow channel 1.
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

        // The combined view (channel 2) has no dual view, so the dual view controls are hidden and
        // the filters are applied again to every radargram concerned.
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

        // Dual view cannot be toggled in the combined channel 2. Otherwise the mode flips and the
        // channel moves between 0 and 3 or between 1 and 4.
        topToolbarDualViewBtn.setOnClickListener(v -> {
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

        // The antenna settings entry (item 0) is shown only while the antenna is connected.
        topToolbarMenuImgBtn.setOnClickListener(v -> {
            if (MainActivity.tCon.isConnected()) {
                topToolbarMenu.getMenu().getItem(0).setVisible(true);
            } else {
                topToolbarMenu.getMenu().getItem(0).setVisible(false);
            }
            topToolbarMenu.show();

        });


        // The filter button opens the filter popup when it is closed and closes it when it is
        // open.
        bottomToolbarFilterImgBtn.setOnClickListener(v -> {
            if (!filterPopUpWindow.pop.isShowing()) {
                filterPopUpWindow.show();

            } else {

                filterPopUpWindow.close();
            }
        });

        // Locking to the red cursor works only during a measurement or simulation. When it turns
        // on, calculateCrossHairPositionOnCursorLock starts a thread that keeps the crosshair's x
        // and trace on the red cursor.
        bottomToolbarCursorLockImgBtn.setOnClickListener(v -> {
            if (MainActivity.measureMode.get() || simulationsMode) {
                gameView.crossHair.setCursorLock(!gameView.crossHair.lockToRedCursor);
                setCursorLockButton(gameView.crossHair.lockToRedCursor);
                wasLockedToRedCursor = gameView.crossHair.lockToRedCursor;
                if (wasLockedToRedCursor) {
                    calculateCrossHairPositionOnCursorLock();
                }
            }
        });

        // Scroll box mode is turned off before GameView takes the screenshot; the toast is shown
        // straight away.
        bottomToolbarScreenShotImgBtn.setOnClickListener(v -> {
            // take screenshot
            gameView.horizontalScaleRadargram.scrollBoxMode = false;
            gameView.takeScreenShot();
            Toast.makeText(this, getString(R.string.radargram_activity_screenshot_saved), Toast.LENGTH_SHORT).show();
        });


        // Removes the newest marker of this session; see undoMarker.
        bottomToolbarUndoImgBtn.setOnClickListener(v -> {
            // Undo last marker set
            undoMarker();
        });

        // The quick marker button toggles quick marking. Turning it on closes the multi-function
        // popup, asks for the crosshair and, if it was hidden, places it with
        // setCrossHairViaButton. Turning it off closes both popups and hides the crosshair.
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

        // When the manual control popup is closed, the crosshair is brought up first; when it is
        // open, the crosshair request is withdrawn. show is called in both cases.
        bottomToolbarManualControlImgBtn.setOnClickListener(v -> {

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


        // Target depth uses multi-function mode 1. Pressing again in that mode closes the popup.
        // Otherwise the crosshair is made visible, the popup gets the aimed depth and stored
        // sample, and the edit and quick marker popups are closed so only one tool is active.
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

        // Hyperbola fitting uses multi-function mode 0. Pressing again in that mode closes it and
        // hides the crosshair. Otherwise every radargram's hyperbola gets the stored soil velocity
        // and is made visible.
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

                    if (wasLockedToRedCursor) {
                        int tempR;
                        // With the red cursor lock, the hyperbola sits on the red cursor's trace:
                        // (redCursorX - gameView.y) / (2 * zoomTotal) + first trace on screen. For
                        // example 450 - 50 = 400 px at zoomTotal 2 is 100 traces, plus a first
                        // trace of 300 gives trace 400.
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

        // onTouchEvent feeds these two detectors by pointer count: one finger to mDetector, two to
        // mScaleDetector.
        mDetector = new GestureDetectorCompat(this, new GestureListener());
        // We want to use the ScaleGestureDetector class to handle pinch gestures. This handles all of our zoom functions.
        mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        // All popups share the layout inflater and get this activity as their message interface;
        // some get the application context instead of the activity.
        progressBarPop = new ProgressBarPop((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE), this, this);
        quickMarkerPopupWindow = new QuickMarkerPopup((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE), this, this);
        filterPopUpWindow = new FilterPopUpWindowNew((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE), this, this);

        // The filter popup starts on channel 0; the channel buttons and setChannelsOnStart switch
        // it later.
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

        // The map fragment, its buttons and its menu exist only in map view mode. Later code that
        // uses mapMenu, mapCenterPosImgBtn or mMap checks the same conditions first.
        if (MainActivity.prmView.mapViewMode && allowMapView) {

            // getMapAsync calls onMapReady on this activity once the map is available.
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.new_map);
            mapFragment.getMapAsync(this);

            mapCenterPosImgBtn = findViewById(R.id.new_map_gps_center_imageButton);
            mapSettingsImgBtn = findViewById(R.id.new_map_settings_imageButton);
            mapScreenshotImgBtn = findViewById(R.id.new_map_screenshot_imageButton);

            mapCenterPosImgBtn.setOnClickListener(v -> {
                centerCurrentPosInMap = !centerCurrentPosInMap;

                setMapCenterPosImgBtn(centerCurrentPosInMap);

                if (centerCurrentPosInMap) {

                    if (currentPositionMarker != null) {
                        // Jumps to the live position at once if the marker exists; after that
                        // addCoordinateToCurrentTrack keeps centring it.
                        mMap.moveCamera(CameraUpdateFactory.newLatLng(currentPositionMarker.getPosition()));
                    }
                    Toast.makeText(this, getString(R.string.radargram_activity_center_position), Toast.LENGTH_SHORT).show();
                }
            });

            mapSettingsImgBtn.setOnClickListener(v -> mapMenu.show());

            // Map screenshots are saved only once the map is ready; otherwise the tap does
            // nothing.
            mapScreenshotImgBtn.setOnClickListener(v -> {
                if (MainActivity.prmView.mapViewMode && allowMapView && MainActivity.prmView.mapIsReady) {
                    userMapShot();

                    Toast.makeText(this, getString(R.string.radargram_activity_map_screenshot_saved), Toast.LENGTH_SHORT).show();
                }

            });


            mapProgressBar.setVisibility(View.VISIBLE);

            // Each submenu's items are checkable, and the entry saved in prmView is checked when
            // the menu is built.
            mapMenu = new PopupMenu(this, mapSettingsImgBtn);
            mapTypeSubMenu = mapMenu.getMenu().addSubMenu(0, 0, 0, getString(R.string.radargram_activity_submenu_map_type));
            String[] mapTypes = getResources().getStringArray(R.array.map_types_array);
            int i = 0;
            for (String mapType : mapTypes) {
                mapTypeSubMenu.add(1, i, i++, mapType).setCheckable(true);
            }
            mapTypeSubMenu.getItem(MainActivity.prmView.selectedMapTypeIndex).setChecked(true);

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

            // The group id tells which submenu was used. Each branch unchecks every item of that
            // submenu before checking the chosen one, so exactly one stays checked.
            mapMenu.setOnMenuItemClickListener(item -> {
                switch (item.getGroupId()) {
                    case 1:
                        String[] mapTypes1 = getResources().getStringArray(R.array.map_types_array);
                        int i1 = 0;
                        for (String mapType : mapTypes1) {
                            mapTypeSubMenu.getItem(i1++).setChecked(false);
                        }
                        item.setChecked(true);
                        MainActivity.prmView.selectedMapTypeIndex = item.getItemId();
                        // The item index goes straight to GoogleMap.setMapType, so the order of
                        // map_types_array decides which map type each entry selects.
                        mMap.setMapType(item.getItemId());
                        MainActivity.prmView.saveMapSettingstoSharedPreferences(PreferenceManager.getDefaultSharedPreferences(this));
                        break;
                    case 2:
                        String[] trackSettings1 = getResources().getStringArray(R.array.track_settings_menu_array);
                        int i2 = 0;
                        for (String trackSetting : trackSettings1) {
                            trackFilterSubMenu.getItem(i2++).setChecked(false);
                        }
                        item.setChecked(true);
                        // Track and marker filter choices take effect at once and are remembered
                        // in prmView.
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

        // Wi-Fi manager and alarm ringtone are set up once here and used by checkWifi during
        // measurements.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        alarm = RingtoneManager.getRingtone(getApplicationContext(), notification);
        blankMapView = findViewById(R.id.blank_map_view);

        delaySlopeLayout = findViewById(R.id.delay_slope_group);
        delaySlopeText = findViewById(R.id.delay_slope_display_tv);
        // The label shows the slope stored in prmView at creation; updateDelaySlope refreshes it.
        delaySlopeText.setText(String.format(Locale.ENGLISH, "Delay Slope: " + mDelaySlope));

        // Lowering is refused while measuring and whenever the result would go below 0; with a
        // step of 16383, a value of 16383 can drop to 0 but a value of 10000 cannot drop at all.
        delaySlopeMinusButton.setOnClickListener(v -> {
            if (!MainActivity.measureMode.get()) {
                if (mDelaySlope - delaySlopeStep >= 0) {
                    mDelaySlope -= delaySlopeStep;
                    updateDelaySlope();
                }
            }
        });

        // Raising is refused only while measuring; no upper bound is checked here.
        delaySlopePlusButton.setOnClickListener(v -> {
            if (!MainActivity.measureMode.get()) {
                mDelaySlope += delaySlopeStep;
                updateDelaySlope();
            }
        });

        // Back first leaves trace view. Outside trace view it does nothing while measuring,
        // simulating or restoring missed traces; otherwise saved projects open the close-project
        // dialog and non-save sessions exit at once.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (gameView.traceViewMode) {
                    setTraceViewMode(false);
                    return;
                }
                if (!MainActivity.measureMode.get() && !simulationsMode && !MainActivity.Server.restoring) {
                    if (MeasurementFunctions.getProjectType() != MeasurementFunctions.ProjectType.NON_SAVE_MODE) {
                        closeProjectPop.createAdditionalFiles(MainActivity.currentProjectDirectory.getAbsolutePath(), getText(R.string.close_project_dialog_title) + " " + MainActivity.currentProjectName + "?", MainActivity.prmView.generatePdf, false, true, false, false, false, false, null);
                    } else {
                        exit();
                    }
                }
            }
        });
    }

    /**
     * Draws edge to edge with black status and navigation bars and light status icons.
     */
    private void applySystemBars() {
        Window w = getWindow();
        WindowCompat.setDecorFitsSystemWindows(w, false);
        w.setStatusBarColor(0xFF000000);
        w.setNavigationBarColor(0xFF000000);
        View decorView = getWindow().getDecorView();

        WindowInsetsControllerCompat windowInsetsController =
                new WindowInsetsControllerCompat(w, decorView);
        windowInsetsController.setAppearanceLightStatusBars(false);
    }

    /**
     * Sends the pending slope to the antenna and takes it into prmView only on a matching echo;
     * the label is refreshed either way.
     */
    private void updateDelaySlope() {
        if (this.mDelaySlope != MainActivity.prmView.delaySlope){
            // ByteBuffer writes big-endian by default, so 16383 is sent as the bytes 00 00 3F FF.
            byte[] valueBytes = ByteBuffer.allocate(4).putInt(this.mDelaySlope).array();
            byte[] answer = MainActivity.newUDPClient.sendCommand((byte) 0x50, (byte) 0x09, valueBytes);
            // The stored value only changes when the int at byte 8 of the reply equals the
            // requested slope, so the label keeps the old value on any other reply or none.
            if (answer != null && answer.length >= 12 && ByteBuffer.wrap(answer).getInt(8) == this.mDelaySlope){
                MainActivity.prmView.delaySlope = this.mDelaySlope;
            }
        }

        this.delaySlopeText.setText(String.format(Locale.ENGLISH, "Delay Slope: " + MainActivity.prmView.delaySlope));
    }

    /**
     * Places the crosshair 50 px right of and 50 px plus one trace below gameView.y, which this
     * class uses as the start of the plot area on both axes. zoomIn is the pixels per trace: 2 *
     * zoomTotal when zoomed in, otherwise 2. At zoomTotal 2.5, zoomIn is 5, so the trace is the
     * first trace on screen + 10 and the sample is the first sample + 11.
     */
    private void setCrossHairViaButton(){
        int ofsetX = gameView.y + 50;

        int zoomIn;
        if (MainActivity.prmView.zoomTotal > 1.0f) {
            zoomIn = (int) (2 * MainActivity.prmView.zoomTotal);
        } else {
            zoomIn = 2;
        }

        int offsetY = gameView.y + zoomIn + 50;

        MainActivity.prmView.crossHairPosition[0] = ofsetX;
        MainActivity.prmView.crossHairPosition[1] = offsetY;
        MainActivity.prmView.crossHairPosition[2] = gameView.firsTraceOnScreen + (ofsetX - gameView.y) / zoomIn;
        // Only channelMode 2, the two channels stacked, ends up here; it reads radargram 0's first
        // sample. The other modes use the radargram of the crosshair's channel.
        if (  (MainActivity.prmView.channelMode != 0) &&
                (MainActivity.prmView.channelMode != 1) &&
                (MainActivity.prmView.channelMode != 3) &&
                (MainActivity.prmView.channelMode != 4)){
            //top bottom
            MainActivity.prmView.crossHairPosition[3] = gameView.radargrams[0].firstSampleOnScreen + (offsetY - gameView.y) /zoomIn;
        } else {
            MainActivity.prmView.crossHairPosition[3] = gameView.radargrams[gameView.crossHair.currentChannel].firstSampleOnScreen + (offsetY - gameView.y) /zoomIn;
        }

        Log.d("crossHair", "x, y, trace, sample (button): "+ Arrays.toString (MainActivity.prmView.crossHairPosition) + ", totalZoom: "+MainActivity.prmView.zoomTotal);

        // Moves the drawn crosshair to the same pixels as the stored position.
        gameView.crossHair.setPosition(ofsetX, offsetY);
        if (gameView.crossHair.fingerX <  gameViewShiftY || gameView.crossHair.fingerY < gameViewShiftY ){
            gameView.crossHair.setPosition(ofsetX, offsetY);
        }
    }

    /**
     * Turns a touch event into the crosshair's pixel, trace and sample. A touch left of or above
     * the plot area hides the crosshair and withdraws the request; the stored sample then keeps
     * its old value.
     */
    public void setCrossHairViaFinger(MotionEvent event){

        int[] loc = new int[2];
        gameView.getLocationOnScreen(loc);
        gameViewShiftX = loc[0];
        gameViewShiftY = loc[1];

        // Event coordinates are screen coordinates here; subtracting the view's screen offset
        // gives view pixels.
        int fX = (int) event.getX() - gameViewShiftX;
        int fY = (int) event.getY() - gameViewShiftY;

        // Border between the upper and lower radargram in the split layouts; with height 1000 and
        // y 50 it lies at 525.
        int partYSegmentY = (gameView.height + gameView.y)/2;

        if ((fX >= gameView.y) && (fX <= gameView.width)) {
            MainActivity.prmView.crossHairDisappearedInX = false;
        }
        // Each trace is 2 * zoomTotal pixels wide. For example fX 250 with y 50 at zoomTotal 1 is
        // 100 traces past the first trace on screen.
        int trace = gameView.firsTraceOnScreen + (int) ((fX - gameView.y)/(2.0f*MainActivity.prmView.zoomTotal));
        // The stored sample only follows the finger while it is inside the radargram area.
        int sample = MainActivity.prmView.crossHairPosition[3];
        int fingerSample;
        // In modes 0 and 1 one radargram fills the area. In mode 2 the upper half maps to
        // radargram 0 and the lower half, measured from the border, to radargram 1. Mode 3 uses
        // radargram 0 in both halves and the last branch uses radargram 1 in both.
        if (MainActivity.prmView.channelMode == 0){
            fingerSample =  gameView.radargrams[0].firstSampleOnScreen + (int) ((fY - gameView.y)/(2.0f*MainActivity.prmView.zoomTotal));
            // if - inside gameView update crossHair cursor position.
            if ((fX < gameView.y) || (fY < gameView.y)){
                // if - outside gameView off crossHair cursor.
                gameView.crossHair.setVisible(false);
                MainActivity.prmView.userWantsCrossHair = false;
            } else {
                gameView.crossHair.setPosition(fX, fY);
                gameView.crossHair.setVisible(true);
                sample = fingerSample;
            }
        } else if (MainActivity.prmView.channelMode == 1){
            fingerSample = gameView.radargrams[1].firstSampleOnScreen + (int) ((fY - gameView.y)/(2.0f*MainActivity.prmView.zoomTotal));
            // if - inside gameView update crossHair cursor position.
            if ((fX < gameView.y) || (fY < gameView.y)) {
                // if - outside gameView off crossHair cursor.
                gameView.crossHair.setVisible(false);
                MainActivity.prmView.userWantsCrossHair = false;
            } else {
                gameView.crossHair.setPosition(fX, fY);
                gameView.crossHair.setVisible(true);
                sample = fingerSample;
            }
        } else if (MainActivity.prmView.channelMode == 2){
            if (fY < partYSegmentY) {
                fingerSample = gameView.radargrams[0].firstSampleOnScreen + (int) ((fY - gameView.y)/(2.0f*MainActivity.prmView.zoomTotal));
                // if - inside gameView update crossHair cursor position.
                if ((fX < gameView.y) || (fY < gameView.y)) {
                    // if - outside gameView off crossHair cursor.
                    gameView.crossHair.setVisible(false);
                    MainActivity.prmView.userWantsCrossHair = false;
                } else {
                    gameView.crossHair.setPosition(fX, fY);
                    gameView.crossHair.setVisible(true);
                    sample = fingerSample;
                }
            } else {
                fingerSample = gameView.radargrams[1].firstSampleOnScreen + (int) ((fY - partYSegmentY)/(2.0f*MainActivity.prmView.zoomTotal));
                // if - inside gameView update crossHair cursor position.
                if ((fX < gameView.y) || (fY < gameView.y)) {
                    // if - outside gameView off crossHair cursor.
                    gameView.crossHair.setVisible(false);
                    MainActivity.prmView.userWantsCrossHair = false;
                } else {
                    gameView.crossHair.setPosition(fX, fY);
                    gameView.crossHair.setVisible(true);
                    sample = fingerSample;
                }
            }
        } else if (MainActivity.prmView.channelMode == 3){
            if (fY < partYSegmentY){
                fingerSample = gameView.radargrams[0].firstSampleOnScreen + (int) ((fY - gameView.y)/(2.0f*MainActivity.prmView.zoomTotal));
            } else {
                fingerSample = gameView.radargrams[0].firstSampleOnScreen + (int) ((fY - partYSegmentY)/(2.0f*MainActivity.prmView.zoomTotal));
            }
            // if - inside gameView update crossHair cursor position.
            if ((fX < gameView.y) || (fY < gameView.y)) {
                // if - outside gameView off crossHair cursor.
                gameView.crossHair.setVisible(false);
                MainActivity.prmView.userWantsCrossHair = false;
            } else {
                gameView.crossHair.setPosition(fX, fY);
                gameView.crossHair.setVisible(true);
                sample = fingerSample;
            }
        } else {
            if (fY < partYSegmentY){
                fingerSample = gameView.radargrams[1].firstSampleOnScreen + (int) ((fY - gameView.y)/(2.0f*MainActivity.prmView.zoomTotal));
            } else {
                fingerSample = gameView.radargrams[1].firstSampleOnScreen + (int) ((fY - partYSegmentY)/(2.0f*MainActivity.prmView.zoomTotal));
            }
            // if - inside gameView update crossHair cursor position.
            if ((fX < gameView.y) || (fY < gameView.y)) {
                // if - outside gameView off crossHair cursor.
                gameView.crossHair.setVisible(false);
                MainActivity.prmView.userWantsCrossHair = false;
            } else {
                gameView.crossHair.setPosition(fX, fY);
                gameView.crossHair.setVisible(true);
                sample = fingerSample;
            }
        }
        // All four coordinates are stored even when the touch fell outside and only the visibility
        // changed.
        MainActivity.prmView.crossHairPosition[0] = fX;
        MainActivity.prmView.crossHairPosition[1] = fY;
        MainActivity.prmView.crossHairPosition[2] = trace;
        MainActivity.prmView.crossHairPosition[3] = sample;
        // setPosition above updated the crosshair before the new trace and sample were stored, so
        // it is updated again: the callers' markers and hyperbola read this touch's depth.
        gameView.crossHair.updateCrossHair();
        Log.d("crossHair", "set crossHair via finger");
    }

    /**
     * Reverse of setCrossHairViaFinger: pixels are worked out from the stored trace and sample at
     * the current zoom and written back into crossHairPosition, and the returned pair is the zoom
     * focus. In the split layouts a position pushed across the middle border hides the crosshair
     * and returns without storing the pixels.
     */
    private float [] calculateZoomFocusWithCrossHair() {
        float xSum = 0;
        float ySum = 0;
        float [] zoomFocus = new float[]{xSum, ySum};

        float zoomValue = MainActivity.prmView.zoomTotal;

        // Middle border of the split layouts; the stored pixel y chooses which half, and so which
        // radargram, the sample belongs to.
        int partYSegmentY = (gameView.height + gameView.y)/2;
        // Find new trace position relative to zoom.
        zoomFocus[0] = (gameView.y + ((MainActivity.prmView.crossHairPosition[2])*2*zoomValue) - (gameView.firsTraceOnScreen * 2 * zoomValue));
        // x = y + 2 * zoom * (trace - first trace). For trace 400, first trace 300, zoom 1.5 and y
        // 50 that is 350; any x outside the plot width marks the crosshair as gone in x.
        MainActivity.prmView.crossHairDisappearedInX = (zoomFocus[0] < gameView.y) || (zoomFocus[0] >= gameView.width);
        // Single-channel modes show the crosshair again when it is wanted, hidden, and the new y
        // lies below the plot top.
        if ((MainActivity.prmView.channelMode == 0) || (MainActivity.prmView.channelMode == 1)){
            //Select channel to apply sample formula.
            zoomFocus[1] = (gameView.y + ((MainActivity.prmView.crossHairPosition[3])*2*zoomValue) - (gameView.radargrams[gameView.crossHair.currentChannel].firstSampleOnScreen * 2 * zoomValue) );
            gameView.crossHair.setPosition((int) zoomFocus[0], (int) zoomFocus[1]);
            if ((gameView.crossHair.isVisible == false) && (MainActivity.prmView.userWantsCrossHair == true) && (zoomFocus[1] > gameView.y) ){
                // Check if crossHair cursor should again be visible.
                gameView.crossHair.setVisible(true);
            }
        } else if (MainActivity.prmView.channelMode == 2){
            // For the upper radargram the sample offset counts from gameView.y; for the lower one
            // it counts from the border.
            if (MainActivity.prmView.crossHairPosition[1]<partYSegmentY) {
                // Top radargram in top-bottom layout.
                zoomFocus[1] = (gameView.y + ((MainActivity.prmView.crossHairPosition[3]) * 2 * zoomValue) - (gameView.radargrams[0].firstSampleOnScreen * 2 * zoomValue));
                gameView.crossHair.setPosition((int) zoomFocus[0], (int) zoomFocus[1]);
                if (zoomFocus[1] > partYSegmentY){
                    gameView.crossHair.setVisible(false);
                    return zoomFocus;
                }
            } else {
                // Bottom radargram in top-bottom layout.
                zoomFocus[1] = ((MainActivity.prmView.crossHairPosition[3]) * 2 * zoomValue) - (gameView.radargrams[1].firstSampleOnScreen * 2 * zoomValue) + partYSegmentY;
                gameView.crossHair.setPosition((int) zoomFocus[0], (int) zoomFocus[1]);
                if (zoomFocus[1] < partYSegmentY){
                    gameView.crossHair.setVisible(false);
                    return zoomFocus;
                }
            }
        } else if (MainActivity.prmView.channelMode == 3){
            if (MainActivity.prmView.crossHairPosition[1]<partYSegmentY) {
                // Top radargram in top-bottom layout.
                zoomFocus[1] = (gameView.y + ((MainActivity.prmView.crossHairPosition[3]) * 2 * zoomValue) - (gameView.radargrams[0].firstSampleOnScreen * 2 * zoomValue));
                gameView.crossHair.setPosition((int) zoomFocus[0], (int) zoomFocus[1]);
                if (zoomFocus[1] > partYSegmentY){
                    gameView.crossHair.setVisible(false);
                    return zoomFocus;
                }
            } else {
                // Bottom radargram in top-bottom layout.
                zoomFocus[1] = ((MainActivity.prmView.crossHairPosition[3]) * 2 * zoomValue) - (gameView.radargrams[0].firstSampleOnScreen * 2 * zoomValue) + partYSegmentY;
                gameView.crossHair.setPosition((int) zoomFocus[0], (int) zoomFocus[1]);
                if (zoomFocus[1] < partYSegmentY){
                    gameView.crossHair.setVisible(false);
                    return zoomFocus;
                }
            }
        } else {
            if (MainActivity.prmView.crossHairPosition[1]<partYSegmentY) {
                // Top radargram in top-bottom layout.
                zoomFocus[1] = (gameView.y + ((MainActivity.prmView.crossHairPosition[3]) * 2 * zoomValue) - (gameView.radargrams[1].firstSampleOnScreen * 2 * zoomValue));
                gameView.crossHair.setPosition((int) zoomFocus[0], (int) zoomFocus[1]);
                if (zoomFocus[1] > partYSegmentY){
                    gameView.crossHair.setVisible(false);
                    return zoomFocus;
                }
            } else {
                // Bottom radargram in top-bottom layout.
                zoomFocus[1] = ((MainActivity.prmView.crossHairPosition[3]) * 2 * zoomValue) - (gameView.radargrams[1].firstSampleOnScreen * 2 * zoomValue) + partYSegmentY;
                gameView.crossHair.setPosition((int) zoomFocus[0], (int) zoomFocus[1]);
                if (zoomFocus[1] < partYSegmentY){
                    gameView.crossHair.setVisible(false);
                    return zoomFocus;
                }
            }
        }
        // Reached only when the position stayed in its own half, so the stored pixels follow the
        // zoom.
        MainActivity.prmView.crossHairPosition[0] = (int) zoomFocus[0];
        MainActivity.prmView.crossHairPosition[1] = (int) zoomFocus[1];
        Log.d("CrossHairScroll", "on calculateZoomFocusWithCrossHair, (x, y, trace, sample) = (" + MainActivity.prmView.crossHairPosition[0] + ", " + MainActivity.prmView.crossHairPosition[1] + ", " + MainActivity.prmView.crossHairPosition[2] + ", " + MainActivity.prmView.crossHairPosition[3] + ")");
        return zoomFocus;
    }

    /**
     * Applies a finger drag in pixels to the stored crosshair. x, y and trace change only while
     * the new x and the current y stay inside the plot area; otherwise the crosshair is hidden.
     * The sample is worked out again from the stored y either way.
     */
    private void calculateCrossHairPositionOnDrag(int x_mov, int y_mov){
        int partYSegmentY = (gameView.height + gameView.y)/2;

        //Find trace position.
        if (((MainActivity.prmView.crossHairPosition[0] + x_mov ) < gameView.y) || (MainActivity.prmView.crossHairPosition[1] < gameView.y)){
            //Outside waterfall area. Can not update trace number.
            gameView.crossHair.setVisible(false);
        } else {
            // Inside waterfall area. Allowed to update trace number.
            MainActivity.prmView.crossHairPosition[0] = MainActivity.prmView.crossHairPosition[0] + x_mov;
            MainActivity.prmView.crossHairPosition[1] = MainActivity.prmView.crossHairPosition[1] + y_mov;
            MainActivity.prmView.crossHairPosition[2] = gameView.firsTraceOnScreen + (int) ((MainActivity.prmView.crossHairPosition[0] - gameView.y) / (2.0f * MainActivity.prmView.zoomTotal));
        }
        // Same channel-to-radargram choice as in setCrossHairViaFinger, with the lower half of the
        // split layouts measured from the border.
        if (MainActivity.prmView.channelMode == 0){
            MainActivity.prmView.crossHairPosition[3] = gameView.radargrams[0].firstSampleOnScreen + (int) ((MainActivity.prmView.crossHairPosition[1] - gameView.y) /(2.0f*MainActivity.prmView.zoomTotal));
        } else if (MainActivity.prmView.channelMode == 1){
            MainActivity.prmView.crossHairPosition[3] = gameView.radargrams[1].firstSampleOnScreen + (int) ((MainActivity.prmView.crossHairPosition[1] - gameView.y) /(2.0f*MainActivity.prmView.zoomTotal));
        } else if (MainActivity.prmView.channelMode == 2){
            if (MainActivity.prmView.crossHairPosition[1] < partYSegmentY) {
                //Update for top radargram.
                MainActivity.prmView.crossHairPosition[3] = gameView.radargrams[0].firstSampleOnScreen + (int) ((MainActivity.prmView.crossHairPosition[1] - gameView.y) /(2.0f*MainActivity.prmView.zoomTotal));
            } else {
                //Update for bottom radargram.
                MainActivity.prmView.crossHairPosition[3] = gameView.radargrams[1].firstSampleOnScreen + (int) ((MainActivity.prmView.crossHairPosition[1] - partYSegmentY) /(2.0f*MainActivity.prmView.zoomTotal));
            }
        } else if (MainActivity.prmView.channelMode == 3){
            if (MainActivity.prmView.crossHairPosition[1] < partYSegmentY) {
                //Update for top radargram.
                MainActivity.prmView.crossHairPosition[3] = gameView.radargrams[0].firstSampleOnScreen + (int) ((MainActivity.prmView.crossHairPosition[1] - gameView.y) /(2.0f*MainActivity.prmView.zoomTotal));
            } else {
                //Update for bottom radargram.
                MainActivity.prmView.crossHairPosition[3] = gameView.radargrams[0].firstSampleOnScreen + (int) ((MainActivity.prmView.crossHairPosition[1] - partYSegmentY) /(2.0f*MainActivity.prmView.zoomTotal));
            }
        } else {
            if (MainActivity.prmView.crossHairPosition[1] < partYSegmentY) {
                //Update for top radargram.
                MainActivity.prmView.crossHairPosition[3] = gameView.radargrams[1].firstSampleOnScreen + (int) ((MainActivity.prmView.crossHairPosition[1] - gameView.y) /(2.0f*MainActivity.prmView.zoomTotal));
            } else {
                //Update for bottom radargram.
                MainActivity.prmView.crossHairPosition[3] = gameView.radargrams[1].firstSampleOnScreen + (int) ((MainActivity.prmView.crossHairPosition[1] - partYSegmentY) /(2.0f*MainActivity.prmView.zoomTotal));
            }
        }
    }

    private void calculateCrossHairPositionOnCursorLock (){
        // Polls every 200 ms on a background thread until wasLockedToRedCursor turns false or a
        // newer poller is started.
        final int generation = cursorLockGeneration.incrementAndGet();
        // Each 200 ms pass copies the red cursor's x into crossHairPosition[0] and radargram 0's
        // last trace on screen into [2]; the sample and y are left as they are.
        Runnable myRunnable = () -> {
            while (wasLockedToRedCursor && generation == cursorLockGeneration.get()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // An interrupt only logs the trace and the loop goes on; only the loop
                    // condition ends it.
                    e.printStackTrace();
                }
                // Writes happen only once gameView and all four radargrams exist, so early passes
                // are skipped.
                if (gameView != null){
                    if (gameView.radargrams != null){
                        if (gameView.radargrams[0] != null){
                            if (gameView.radargrams[1] != null){
                                if (gameView.radargrams[2] != null){
                                    if (gameView.radargrams[3] != null){
                                        MainActivity.prmView.crossHairPosition[0] = gameView.crossHair.redCursorX;
                                        MainActivity.prmView.crossHairPosition[2] = gameView.radargrams[0].lastTraceOnScreen;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        Thread newThread = new Thread(myRunnable);
        newThread.start();
    }

    /**
     * Same mapping as setCrossHairViaFinger, but for view coordinates the popup has already worked
     * out; the stored sample moves only when the point is inside the plot area.
     */
    private void moveCrossHairViaPopup(int x, int y) {
        //Top of the radargram area and the border between the two rows
        int[] yDimensions = new int[]{gameView.y, (gameView.height + gameView.y) / 2};
        int closestASample = 0;
        int closestATrace;
        int wantedMarkerPosition = MainActivity.prmView.crossHairPosition[3];

        // Returning into the plot's x range clears the flag that the crosshair left the screen
        // sideways.
        if (x >= gameView.y && x <= gameView.width) {
            MainActivity.prmView.crossHairDisappearedInX = false;
        }

        //Get position in radargram
        closestATrace = (int) ((x - gameView.y) / (2 * MainActivity.prmView.zoomTotal)) + gameView.firsTraceOnScreen;

        if (MainActivity.prmView.channelMode == 0){
            closestASample = (int) ((y - yDimensions[0]) / (2 * MainActivity.prmView.zoomTotal)) + gameView.radargrams[0].firstSampleOnScreen;
            if (x < gameView.y || y < gameView.y) {
                gameView.crossHair.setVisible(false);
                MainActivity.prmView.userWantsCrossHair = false;
            } else {
                gameView.crossHair.setPosition(x, y);
                gameView.crossHair.setVisible(true);
                wantedMarkerPosition = closestASample;
            }
        }else if(MainActivity.prmView.channelMode == 1){
            closestASample = (int) ((y - yDimensions[0]) / (2 * MainActivity.prmView.zoomTotal)) + gameView.radargrams[1].firstSampleOnScreen;
            if (x < gameView.y || y < gameView.y) {
                gameView.crossHair.setVisible(false);
                MainActivity.prmView.userWantsCrossHair = false;
            } else {
                gameView.crossHair.setPosition(x, y);
                gameView.crossHair.setVisible(true);
                wantedMarkerPosition = closestASample;
            }
        }else if (MainActivity.prmView.channelMode == 2){
            if(y<yDimensions[1]){
                closestASample = (int) ((y - yDimensions[0]) / (2 * MainActivity.prmView.zoomTotal)) + gameView.radargrams[0].firstSampleOnScreen;
                if (x < gameView.y || y < gameView.y) {
                    gameView.crossHair.setVisible(false);
                    MainActivity.prmView.userWantsCrossHair = false;
                } else {
                    gameView.crossHair.setPosition(x, y);
                    gameView.crossHair.setVisible(true);
                    wantedMarkerPosition = closestASample;
                }
            } else {
                closestASample = (int) ((y - yDimensions[1]) / (2 * MainActivity.prmView.zoomTotal)) + gameView.radargrams[1].firstSampleOnScreen;
                if (x < gameView.y || y < gameView.y) {
                    gameView.crossHair.setVisible(false);
                    MainActivity.prmView.userWantsCrossHair = false;
                } else {
                    gameView.crossHair.setPosition(x, y);
                    gameView.crossHair.setVisible(true);
                    wantedMarkerPosition = closestASample;
                }
            }
        } else if(MainActivity.prmView.channelMode == 3){
          // Dual view of channel 0 reads radargram 0 for both halves; only the origin changes
          // between gameView.y and the border.
          if (y < yDimensions[1]){
            closestASample = (int)((y-yDimensions[0])/(2*MainActivity.prmView.zoomTotal)) + gameView.radargrams[0].firstSampleOnScreen;
          }else{
            closestASample = (int)((y-yDimensions[1])/(2*MainActivity.prmView.zoomTotal)) + gameView.radargrams[0].firstSampleOnScreen;
          }
            if (x < gameView.y || y < gameView.y) {
                gameView.crossHair.setVisible(false);
                MainActivity.prmView.userWantsCrossHair = false;
            } else {
                gameView.crossHair.setPosition(x, y);
                gameView.crossHair.setVisible(true);
                wantedMarkerPosition = closestASample;
            }
        }else{
            if(y<yDimensions[1]){
                closestASample = (int) ((y - yDimensions[0]) / (2 * MainActivity.prmView.zoomTotal)) + gameView.radargrams[1].firstSampleOnScreen;
                if (x < gameView.y || y < gameView.y) {
                    gameView.crossHair.setVisible(false);
                    MainActivity.prmView.userWantsCrossHair = false;
                } else {
                    gameView.crossHair.setPosition(x, y);
                    gameView.crossHair.setVisible(true);
                    wantedMarkerPosition = closestASample;
                }
            } else {
                closestASample = (int)((y-yDimensions[1])/(2*MainActivity.prmView.zoomTotal)) + gameView.radargrams[1].firstSampleOnScreen;
                if(x < gameView.y || y <gameView.y) {
                    gameView.crossHair.setVisible(false);
                    MainActivity.prmView.userWantsCrossHair = false;
                }else {
                    gameView.crossHair.setPosition(x, y);
                    gameView.crossHair.setVisible(true);
                    wantedMarkerPosition = closestASample;
                }
            }
        }
        // x, y and trace are stored even when the point fell outside.
        MainActivity.prmView.crossHairPosition[0] = x;
        MainActivity.prmView.crossHairPosition[1] = y;
        MainActivity.prmView.crossHairPosition[2] = closestATrace;
        MainActivity.prmView.crossHairPosition[3] = wantedMarkerPosition;
        Log.d("crossHair", "prmView.crossHairPosition" + Arrays.toString(MainActivity.prmView.crossHairPosition) + ", screenOffset = " + gameView.y + "first trace on screen = " + gameView.firsTraceOnScreen);
    }

    /**
     * Undo needs a marker placed in this session on both channel counters. It removes the newest
     * marker of the current profile, tells listeners it was deleted, lowers both counters, redraws
     * the markers of radargrams 0 and 1 and updates the undo button.
     */
    private void undoMarker() {
        if(MainActivity.mrk.markersInThisSession[0]> 0 && MainActivity.mrk.markersInThisSession[1] > 0) {
            Markers.ProfileMarkerData profileMarkerData = MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName);
            if (profileMarkerData != null) {
                // The id returned for the removed marker goes into the delete broadcast.
                String markerUniqueId = profileMarkerData.removeLastAddedMarker();
                sendDeleteMarkerBroadcast(markerUniqueId);
                MainActivity.mrk.markersInThisSession[0]--;
                MainActivity.mrk.markersInThisSession[1]--;
                //reload
                for (int i = 0; i < 2; i++) {
                    // Only the two current-profile radargrams are reloaded; previous-profile
                    // radargrams 2 and 3 are left as they were.
                    gameView.radargrams[i].markerLayer.reloadMarkers();
                }
                setUndoButton();
            }
        }
    }

    /**
     * Saves user parameters, and outside a measurement writes the marker file and clears the
     * session counters before closing the activity.
     */
    public void exit() {

        // Get the default SharedPreferences object
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        MainActivity.prmView.saveUserParametersToSharedPreferences(sharedPref);

        // During a measurement the marker file is left alone and the counters keep their values.
        if (!MainActivity.measureMode.get()){
            MainActivity.mrk.createMarkerfileAndWrite();

            MainActivity.mrk.markersInThisSession[0] = 0;
            MainActivity.mrk.markersInThisSession[1] = 0;
        }

        finish();
    }

    /**
     * True when any file name holds both the project name and ".iprb".
     */
    private boolean checkIfProfileExistsInProject(){
        File[] files = MainActivity.currentProjectDirectory.listFiles();
        for(File f : files){
            if(f.getName().contains(MainActivity.currentProjectName) && f.getName().contains(".iprb")){
                return true;
            }
        }
        return false;

    }

    /**
     * The first file carrying the project name that ends in .tsp or .cor decides the position
     * system: .tsp projects get no map. Saved projects stop at that file. Non-save sessions, and
     * folders with no such file, use the position system setting instead, where mode 2 counts as
     * .tsp.
     */
    private void setPosSystem(){

        File[] files = MainActivity.currentProjectDirectory.listFiles();
        for(File f: files){
            if(f.getName().contains(MainActivity.currentProjectName)){
                if (f.getName().contains(".tsp")){
                    GPS.isTspProject = true;
                    allowMapView = false;
                } else if (f.getName().contains(".cor")){
                    GPS.isTspProject = false;
                    allowMapView = true;
                } else {
                    continue;
                }
                //Non-save mode falls back to the position system setting
                if(MeasurementFunctions.projectType == MeasurementFunctions.ProjectType.NON_SAVE_MODE) break;
                // Saved projects keep what their files say, whatever the setting.
                return;
            }

        }
        if(MainActivity.prmView.posSystemMode == 2) {
            GPS.isTspProject = true;
            allowMapView = false;
        } else {
            GPS.isTspProject = false;
            allowMapView = true;
        }

    }
    /**
     * Runs each time the screen starts. It reloads the project's state, starts sound and
     * background work, opens the profile and resets the measurement direction.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();
        allowMapView = true;

        Bundle extras = intent.getExtras();
        // The launching intent must carry a MeasurementFunctions.ProjectType under
        // PROJECT_TYPE_KEY; the cast takes whatever object is stored there.
        MeasurementFunctions.projectType = (MeasurementFunctions.ProjectType) (extras.get("PROJECT_TYPE_KEY"));
        MeasurementFunctions.continueOnOldProfile = false;

        // Cleared under PosLock, the lock the server thread uses for the halted flag.
        synchronized(UDP_Server.PosLock){
            MainActivity.Server.halted = false;
        }

        measurementFunctions.setDataDirectoryAndPaths(newProjectStart);
        // The multi-line run number is read again from its file for the current multi-line project
        // name.
        ConfigMLProjectActivity.ml_run_number =ConfigMLProjectActivity.updateMultilineFileNumber(ConfigMLProjectActivity.ml_proj_name);
        // Old profile data is cleared before the reload below, so files of a project opened
        // earlier do not carry over.
        if (GPS.loadedCorFiles != null) GPS.loadedCorFiles.clear();
        MainActivity.mrk.profileMarkerDataHashMap.clear();
        Log.d("ml_debug", "onStart: currentProjectName" +MainActivity.currentProjectName);

        // Must come before openAllCorFiles and the map checks below, since it sets
        // GPS.isTspProject and allowMapView.
        setPosSystem();

        GPS.openAllCorFiles(MainActivity.currentProjectName,MainActivity.currentProjectDirectory);
        MainActivity.mrk.readAllMarkerFiles(MainActivity.currentProjectName,MainActivity.currentProjectDirectory);

        //Use the marker standard of the first profile that has markers, otherwise the user default
        boolean standardFound = false;
        // The first profile the HashMap yields with a channel 0 marker gives the standard. Its
        // standard name must be in standardFileHashMap, or requireNonNull throws. In non-save mode
        // standardFound stays false, so the user default set next wins.
        for (Markers.ProfileMarkerData pmd : MainActivity.mrk.profileMarkerDataHashMap.values()) {
            if (pmd.markers[0].isEmpty()) {
                continue;
            }
            String standardName = pmd.markers[0].get(0).standard;

            int index = Objects.requireNonNull(MainActivity.mrk.standardFileHashMap.get(standardName)).index;
            setCurrentMarkerStandard(index);
            Log.d("standard_debug","standardName: " + standardName + " index: " + index);
            if(MeasurementFunctions.getProjectType() != MeasurementFunctions.ProjectType.NON_SAVE_MODE) standardFound = true;
            break;
        }

        if (!standardFound) setCurrentMarkerStandard(MainActivity.prmView.userDefaultMarkersStandardIndex);
        quickMarkerMode = false;

        // Updates the marker buttons for whatever marker setCurrentMarkerStandard left as current.
        setMarkerType(currentMarker);

        // A ready map shows the map init text; a map that is not ready shows MainActivity's map
        // status and hides the progress bar.
        if(MainActivity.prmView.mapViewMode && allowMapView && MainActivity.prmView.mapIsReady){
            mapInitText.setText(R.string.map_init_text);
        } else if(MainActivity.prmView.mapViewMode && allowMapView){
            mapInitText.setText(MainActivity.googleMapIsReady);
            mapProgressBar.setVisibility(View.GONE);
        }

        // Sets play, stop and profile navigation buttons and the title for the stopped state.
        setPlayBarButtons();

        // File mode cannot measure, so the lock button shows its unlocked state.
        if(MeasurementFunctions.getProjectType() == MeasurementFunctions.ProjectType.FILE_MODE) setCursorLockButton(false);

        //Make sure dual view mode is always off when starting
        dualViewMode = false;
        // Run after dualViewMode is cleared so the segmented buttons match single view.
        setChannelSegButton();
        setUndoButton();
        setTraceRadiogramSegControl();
        // The red cursor appears only during a measurement; startProjectAndOpenPrevious shows it
        // again.
        gameView.redCursor.setVisible(false);
        showPrecisionMarkerSymbol(false);
        // The battery icon appears only for firmware at or above this version and outside file
        // mode.
        if(MainActivity.prmAnt.fw_version >= Integer.decode("0x49000109") &&
                MeasurementFunctions
                        .getProjectType() != MeasurementFunctions.ProjectType.FILE_MODE){
            showBattery = true;
            topToolbarBatteryImgBtn.setVisibility(View.VISIBLE);
        } else {
            showBattery = false;
            topToolbarBatteryImgBtn.setVisibility(View.GONE);
        }

        //Hide GPS Status button
        if(MainActivity.prmAnt.aID == 600 && MainActivity.prmAnt.gps_mode == 1){
            // INVISIBLE keeps the button's space in the toolbar.
            topToolbarGpsStatusImgBtn.setVisibility(View.INVISIBLE);
        }
        //Prepare for playing sound
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Ten streams with game and sonification attributes; volume keys control the music stream
        // while this screen is shown.
        sound_pool = new SoundPool.Builder()
                .setMaxStreams(10)
                .setAudioAttributes(audioAttributes)
                .build();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //Load sound
        trigSound = sound_pool.load(this, R.raw.sound1, 1);

        // The flag must be true before the thread starts, or its loop ends at once.
        backgroundThreadIsRunning.set(true);
        runBackgroundThread();
        if (testFlag) {
            startTestMode();
        }

        // GameView's update threads and the server buffers are started or reset before any profile
        // is opened.
        gameView.startAllObjectUpdatesThreads();
        MainActivity.Server.initBuffers();

        // Saved projects open the current profile; startToOpenProject runs setChannelsOnStart when
        // it ends. Non-save sessions go to setChannelsOnStart directly.
        if(MeasurementFunctions.projectType != MeasurementFunctions.ProjectType.NON_SAVE_MODE) {
            new startToOpenProject(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
            new setChannelsOnStart().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        showBottomToolbar = MainActivity.prmView.showBottomToolbar;
        showMap = MainActivity.prmView.showMap;
        // Without a ready map the map pane stays hidden, whatever was saved.
        if(!MainActivity.prmView.mapIsReady){
            showMap = false;
        }
        fullscreenMode = false;

        // Applies the restored toolbar and map flags to the layout.
        setDisplayOrientation(displayLayout.getResources().getConfiguration().orientation);
        if(MainActivity.tCon.isConnected()){
            try {
                // Failure is only logged; onStart goes on without the antenna.
                MainActivity.Client.sendSafeCommand(3000, 13, 0);
            }catch(UDP_Client.EthException e){
                Log.d("RadargramActivity.onStart", "Connection problem when stopping the measurement.");
            }
        }
        MainActivity.tCon.setActive(true);
        // Each start is forward (1); the antenna, view parameters and header copies are kept
        // equal.
        MainActivity.prmAnt.m_dir = 1;
        MainActivity.prmView.mea_dir = MainActivity.prmAnt.m_dir;
        MainActivity.hdr.mea_dir = MainActivity.prmView.mea_dir;

        // Clears the stored GGA sentence.
        GPS.savedGGAString = "";
    }

    /**
     * Ends the measurement and reloads the profile from disk. The calling thread blocks until
     * measureMode turns false and until all four radargram threads have stopped, then waits
     * another 100 ms. needToSend is passed on to MeasurementFunctions.stopMeasurement.
     */
    public void stopMeasurement(boolean needToSend){
        Log.d("traceViewBug", "begin alarm.stop(): " + System.currentTimeMillis());
        // Stops a Wi-Fi alarm left ringing by checkWifi.
        alarm.stop();
        Log.d("traceViewBug", "end alarm.stop(): " + System.currentTimeMillis());
        editMarkerPopupWindow.close();

        Log.d("traceViewBug", "end editMarkerPopupWindow.close(): " + System.currentTimeMillis());

        // Position data for the current profile is loaded again from its .tsp file in position
        // mode 2, otherwise from its .cor file.
        if(MainActivity.prmView.posSystemMode == 2) GPS.loadTspFile(MainActivity.currentProfileName);
        else GPS.loadCorFile(MainActivity.currentProfileName);

        Log.d("traceViewBug", "end GPS.loadTsp/CorFile(): " + System.currentTimeMillis());

        if(MainActivity.measureMode.get()){
            measurementFunctions.stopMeasurement(needToSend);
            while(MainActivity.measureMode.get()) Log.d("stop_debug","wait");
            // Files the live track under the profile name once recording has ended.
            prepareGoogleMapToStopMeasurement();
        }
        Log.d("traceViewBug", "end block stopMeasurement: " + System.currentTimeMillis());
        //Make sure the radargram threads finish
        while(gameView.radargrams[0].threadIsRunning || gameView.radargrams[1].threadIsRunning || gameView.radargrams[2].threadIsRunning || gameView.radargrams[3].threadIsRunning){
            // running is cleared again on each pass until every radargram reports its thread
            // finished.
            gameView.radargrams[0].running = false;
            gameView.radargrams[1].running = false;
            gameView.radargrams[2].running = false;
            gameView.radargrams[3].running = false;
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Opens the finished profile from trace 0 as a saved file.
        new startToOpenProject(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        gameView.redCursor.setVisible(false);
        gameView.crossHair.setCursorLock(false);
        setCursorLockButton(false);
        // Filter values are read again for the reopened file.
        filterPopUpWindow.updateValues();
        setPlayBarButtons();

        // Trace settings that were hidden for the measurement come back once it ends.
        if(gameView.traceViewMode) traceSettingsPop.setVisibleViews(true);
        if(MainActivity.prmView.userWantsCrossHair) {
            // Number of traces that fit across the plot. For width 1050, y 50 and zoom 1 that is
            // 500; a stored trace at or below it can be drawn again at the left of the reopened
            // view.
            int crossHairThreshold = (int) (((gameView.width - gameView.y)) / (2 * MainActivity.prmView.zoomTotal));
            if (MainActivity.prmView.crossHairPosition[2] <= crossHairThreshold) {
                if (MainActivity.prmView.crossHairDisappearedInX){
                    Log.d("crossHair", "in stop measurement");
                    // A crosshair that had slid off sideways is put back from its trace. Trace 200
                    // at zoom 1 with y 50 gives x 450.
                    MainActivity.prmView.crossHairPosition[0] = (int) (2 * MainActivity.prmView.crossHairPosition[2] * MainActivity.prmView.zoomTotal) + gameView.y;
                    MainActivity.prmView.crossHairDisappearedInX = false;
                }

                gameView.crossHair.setPosition(MainActivity.prmView.crossHairPosition[0], MainActivity.prmView.crossHairPosition[1]);

            } else{
                // Traces beyond the first screen stay marked as off screen until a later scroll or
                // zoom brings them back.
                MainActivity.prmView.crossHairDisappearedInX = true;
            }
        }

        // Kept for the automatic direction guess in startProjectAndOpenPrevious.
        previousMeasurementDirections.addLast((int) MainActivity.prmView.mea_dir);
    }


    /**
     * Checks the conditions for a new profile and starts it on the background task
     * startProjectAndOpenPrevious. A wheel trigger without calibration, or a position system that
     * does not match the project, opens a dialog and returns before the crosshair is cleared. Lack
     * of free space shows a dialog and still clears the crosshair.
     */
    public void startMeasurement() {
        Log.d("Hej", "hoho");
        editMarkerPopupWindow.close();

        // In developer mode the missed-trace lists start empty for each measurement.
        if (MainActivity.prmView.developerMode) {
            MainActivity.Server.missedTraceArrayList[0].clear();
            MainActivity.Server.missedTraceArrayList[1].clear();
        }

        // Only the wheel trigger can have its direction found automatically. Every other trigger,
        // and a wheel trigger with automatic direction turned off, counts as already set.
        if (MainActivity.prmAnt.t_source != Constants.TRIG_WHEEL) {
            MainActivity.Server.measurementDirectionHasBeenSet = true;

        } else {
            // The toolbar shows the direction the wheel measurement starts with.
            MainActivity.Server.measurementDirectionHasBeenSet = !MainActivity.prmView.autoMeasurementDirection;

            // Show the current measurement direction (forward/backward)
            if (MainActivity.prmAnt.m_dir == -1) {
                topToolbarDirectionImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.reverse_symbol));
                runOnUiThread(() -> TooltipCompat.setTooltipText(topToolbarDirectionImgBtn, getString(R.string.radargram_activity_measurement_direction_backward)));

            } else if (MainActivity.prmAnt.m_dir == 1) {
                topToolbarDirectionImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.forward_symbol));
                runOnUiThread(() -> TooltipCompat.setTooltipText(topToolbarDirectionImgBtn, getString(R.string.radargram_activity_measurement_direction_forward)));
            }
        }
        // At least 512 MB of free space is required; otherwise checkAvailableStorage shows a
        // dialog and nothing starts.
        if (checkAvailableStorage(512)) {
            /* Checks all conditions needed before a measurement starts. Nothing is started when a
             * measurement is already running.*/

            referenceLineMarkerHasBeenSet = false;

         // A wheel trigger needs a calibrated wheel; the dialog offers a way back to MainActivity.
         if ((MainActivity.prmAnt.t_source == Constants.TRIG_WHEEL && MainActivity.prmAnt.wheel[MainActivity.prmAnt.cur_wheel].calibration == 0)) {
                askIncorrectWheel();
                return;
            } /* The selected position system doesn't match the project. */
            else if ((GPS.isTspProject && !(MainActivity.prmView.posSystemMode == 2))
                    || (!GPS.isTspProject && MainActivity.prmView.posSystemMode == 2
                    && !(MeasurementFunctions.projectType == MeasurementFunctions.ProjectType.NON_SAVE_MODE))) {
                // The rule is: a .tsp project needs position mode 2, and a .cor project must not
                // use mode 2 unless it is a non-save session.
                askIncorrectPosSystem();
                return;
            } else {
                // Nothing starts while a measurement is already running.
                if (!(MainActivity.measureMode.get())) {
                    // Start new measurement/profile

                    if(MeasurementFunctions.projectType == MeasurementFunctions.ProjectType.NON_SAVE_MODE && MainActivity.prmView.mapViewMode && allowMapView && MainActivity.prmView.mapIsReady){
                        // Non-save sessions with a map reuse the same profile name, so that
                        // profile's markers and track are removed before recording again.
                        if(MainActivity.mrk.profileMarkerDataHashMap.containsKey(MainActivity.currentProfileName)){
                            Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)).deleteAllMarkers();
                        }

                        if(tracks.containsKey(MainActivity.currentProfileName))
                        Objects.requireNonNull(tracks.get(MainActivity.currentProfileName)).removeTrack();
                    }
                    // The undo button is updated before the new profile starts.
                    setUndoButton();
                    // The radargram threads are stopped and reset in the background, and the new
                    // measurement is created in onPostExecute on the UI thread.
                    new startProjectAndOpenPrevious(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        // The crosshair is hidden for the new recording and has to be brought up again.
        MainActivity.prmView.crossHairDisappearedInX = false;
        MainActivity.prmView.userWantsCrossHair = false;
        gameView.crossHair.setVisible(false);
    }

    /* Takes the user to the profile before the one they're currently viewing. */
    public void openPreviousProfile() {
        // Profile names are the .iprh file names with their last seven characters removed, sorted
        // as text: "Proj_003_0.iprh" gives "Proj_003". Files with "raw" in their name are skipped.
        Log.d("switch_debug", "openPreviousProfile: ");
        Set<String> profileNames = new HashSet<>();

        for (File file : MainActivity.currentProjectDirectory.listFiles()) {
            if(file.getName().contains("raw"))continue;

            if (file.getName().contains(MainActivity.currentProjectName) && file.getName().contains(".iprh"))
                profileNames.add(file.getName().substring(0, file.getName().length() - 7));
        }

        List<String>profileNamesList = new ArrayList<>(profileNames);
        Collections.sort(profileNamesList);

        // If the current profile is not in the list, the index is -1 and nothing opens.
        int currentProfileIndex = profileNamesList.indexOf(MainActivity.currentProfileName);

        String lastProfileName = null;
        int lastProfileIndex = currentProfileIndex - 1;
        if(lastProfileIndex >= 0 ){
            lastProfileName = profileNamesList.get(lastProfileIndex);
        }
        // The first profile has no predecessor, so nothing happens.
        if(lastProfileName != null) switchProfile(lastProfileName,0);
    }

    /* Takes the user to the next profile after the one they're currently viewing. */
    public void openNextProfile() {
        // Same file scan as openPreviousProfile.
        Set<String> profileNames = new HashSet<>();

        for (File file : MainActivity.currentProjectDirectory.listFiles()) {
            if(file.getName().contains("raw"))continue;

            if (file.getName().contains(MainActivity.currentProjectName) && file.getName().contains(".iprh"))
                profileNames.add(file.getName().substring(0, file.getName().length() - 7));
        }

        List<String>profileNamesList = new ArrayList<>(profileNames);
        Collections.sort(profileNamesList);

        // If the current profile is not listed, the index is -1 and the first profile in sorted
        // order is opened.
        int currentProfileIndex = profileNamesList.indexOf(MainActivity.currentProfileName);

        String nextProfileName = null;
        int nextProfileIndex =  currentProfileIndex + 1;
        // The last profile has no successor, so nothing happens.
        if(nextProfileIndex < profileNames.size() ){
            nextProfileName = profileNamesList.get(nextProfileIndex);
        }
        if(nextProfileName != null) switchProfile(nextProfileName,0);
    }

    /**
     * Hides the arrows while measuring or in a non-save session, and enables each arrow by the
     * current profile's place in the sorted list of .iprh files.
     */
    public void setPrevAndNextButtons(){

        if(MainActivity.measureMode.get() || MeasurementFunctions.projectType == MeasurementFunctions.ProjectType.NON_SAVE_MODE) {
            topToolbarPreviousImgBtn.setVisibility(View.GONE);
            topToolbarNextImgBtn.setVisibility(View.GONE);

        }else{
            topToolbarPreviousImgBtn.setVisibility(View.VISIBLE);
            topToolbarNextImgBtn.setVisibility(View.VISIBLE);
        }

        Set<String> profileNames = new HashSet<>();
        for (File file : MainActivity.currentProjectDirectory.listFiles()) {
            if(file.getName().contains("raw"))continue;

            if (file.getName().contains(MainActivity.currentProjectName) && file.getName().contains(".iprh"))
                profileNames.add(file.getName().substring(0, file.getName().length() - 7));
        }

        List<String>profileNamesList = new ArrayList<>(profileNames);
        Collections.sort(profileNamesList);

        int currentProfileIndex = profileNamesList.indexOf(MainActivity.currentProfileName);

        // Rare case
        if(currentProfileIndex == -1){
            // A profile not yet on disk counts as the last one, so only the previous arrow can be
            // enabled.
            currentProfileIndex = profileNamesList.size() - 1;
        }

        Log.d("profile_index_debug", "currentProfileIndex: "+currentProfileIndex);

        // With three profiles, index 1 enables both arrows, index 0 only next, and index 2 only
        // previous.
        if(currentProfileIndex<(profileNames.size()-1)){
            enableImgButton(topToolbarNextImgBtn);
        }else{
            disableImgButton(topToolbarNextImgBtn);
        }

        if(currentProfileIndex > 0){
            enableImgButton(topToolbarPreviousImgBtn);

        }else{
            disableImgButton(topToolbarPreviousImgBtn);
            Log.d("profile_index_debug", "disable: "+currentProfileIndex);
        }
    }

    /**
     * True only when both channels are allowed and active; setChannelSegButton uses it to offer
     * the combined HF+LF view.
     */
    public boolean isAllChannelsAllowedAndActive(){
        boolean b = (MainActivity.prmView.chnActive[0] && MainActivity.prmView.chnActive[1] && MainActivity.prmView.chnAllowed[0] && MainActivity.prmView.chnAllowed[1]);
        Log.d("channel_debug", "b: "+b);
        return b;
    }

    /* Saves the markers of the current profile and opens the given one, starting at the given trace. */
    public void switchProfile(String profileName, final int startTrace) {
        Log.d("switch_debug", "prmView.chnAllowed[1]: " + MainActivity.prmView.chnAllowed[1] + "\n" +
                "prmView.chnActive[1]" + MainActivity.prmView.chnActive[1]);
        Log.d("which method?", "RadargramActivity.switchProfile has been called.");

        // Are the radargrams of each allowed channel loaded?
        if ((!gameView.radargrams[0].radargramIsLoaded || !gameView.radargrams[2].radargramIsLoaded) && MainActivity.prmView.chnAllowed[0]) {
            // For each allowed channel both its current and previous-profile radargrams must have
            // finished loading, otherwise the switch is silently dropped.
            return;
        }

        if ((!gameView.radargrams[1].radargramIsLoaded || !gameView.radargrams[3].radargramIsLoaded) && MainActivity.prmView.chnAllowed[1]) {
            return;
        }

        // Markers of the profile being left are written first.
        MainActivity.mrk.createMarkerfileAndWrite();

        // The profile being left is drawn in red on the map; setColorOnTracks recolours all tracks
        // once loading ends.
        if (tracks.get(MainActivity.currentProfileName) != null)
            Objects.requireNonNull(tracks.get(MainActivity.currentProfileName)).polylineTrack.setColor(Color.RED);

        MainActivity.currentProfileName = profileName;
        // The previous profile name follows the new current one and is used for the dual view
        // radargrams.
        measurementFunctions.setPreviousProfileName();
        setMyTitle();

        // The camera moves to the new profile's track when one is on the map.
        if (mMap != null && tracks.get(profileName) != null && tracks.get(profileName).invisibleMark != null)
            mMap.animateCamera(CameraUpdateFactory.newLatLng(tracks.get(profileName).invisibleMark.getPosition()));

        // Undo applies only to markers placed since this switch.
        MainActivity.mrk.markersInThisSession[0] = 0;
        MainActivity.mrk.markersInThisSession[1] = 0;

        setUndoButton();

        //Show track and marker depending on setting
        setTrackFilter(MainActivity.prmView.selctedTrackFilterIndex);
        // The track and marker filters are applied again because "current profile only" now means
        // a different profile.
        setMarkerFilter(MainActivity.prmView.selectedMarkerFilterIndex);

        editMarkerPopupWindow.close();
        Log.d("switch_debug", "time to call async");
        // The profile opens at startTrace.
        new startToOpenProject(startTrace).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Leaving the screen always ends it: any measurement is stopped without sending (needToSend
     * false), restoring and the background tick are stopped, the toolbar and map flags are saved
     * and exit closes the activity.
     */
    @Override
    protected void onPause() { //called when user leaves the screen
        //called when home button is pressed or some other app is opened
        super.onPause();
        alarm.stop();

        if (MainActivity.measureMode.get()) {
            measurementFunctions.stopMeasurement(false);
        }
        // Restoring missed traces is stopped first, so the server buffers can be reset next.
        stopRestoringMissedTraces();

        backgroundThreadIsRunning.set(false);
        // The server buffers are cleared for the next session.
        MainActivity.Server.initBuffers();

        MainActivity.prmView.showBottomToolbar = showBottomToolbar;
        MainActivity.prmView.showMap = showMap;
        // exit already calls finish; the extra call comes after it.
        exit();
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The pool is built again in onStart.
        if (sound_pool != null) {
            // Only released here; onStart builds a new pool.
            sound_pool.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the network binding set up when the map became ready while the antenna was
        // connected.
        MainActivity.unbindNetwork();
    }

    /**
     * Sends one-finger events to the gesture detector and two-finger events to the scale detector,
     * while gestures with more fingers only reach the checks below. After a manual scroll on the
     * scale box, lifting the finger scrolls the radargrams to the trace the box points at, unless
     * measuring or simulating.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();

        // Touches before the view and its radargrams exist get only the default handling.
        if (gameView == null || gameView.radargrams == null) return super.onTouchEvent(event);

        if (pointerCount == 1) {
            mDetector.onTouchEvent(event);

        } else if (pointerCount == 2) {
            //multiple fingers on screen
            mScaleDetector.onTouchEvent(event);
        }

        // Touching the horizontal scale turns on its scroll box; gameViewShiftX and gameViewShiftY
        // come from the last onDown or pinch.
        if (gameView.horizontalScaleRadargram.gethScaleRect().contains((int) event.getX() - gameViewShiftX, (int) event.getY() - gameViewShiftY)) {
            gameView.horizontalScaleRadargram.setScrollBoxMode(true);
            Log.d("scrollBox_debug", "on touch: ");
        }

        if ((event.getAction() == (MotionEvent.ACTION_UP)) && gameView.horizontalScaleRadargram.manualScrollMode && !MainActivity.measureMode.get() && !simulationsMode) {
            // The horizontal scale works out the first trace from where its box was left.
            int firstTrace = gameView.horizontalScaleRadargram.getCalculatedFirstTraceOnScreen();
            startScrollToTrace(firstTrace);
        }

        return super.onTouchEvent(event);
    }

    /**
     * Negative targets are ignored, as are requests while a scroll task is running.
     */
    public void startScrollToTrace(int destTrace) {
        if (destTrace >= 0 && !isScrolling) {
            new scrollToTraceAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, destTrace);
        }
    }

    /**
     * Relative horizontal scroll of every radargram; ignored while another scroll runs or during a
     * measurement.
     */
    public void startScrollHorizontalAll(int destTrace) {
        if (!isScrolling && !MainActivity.measureMode.get())
            new scrollHorizontalAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, destTrace);
    }

    /**
     * The view's screen offset is read again before the new layout is applied, since touch mapping
     * subtracts it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int[] gameView_location = new int[2];
        gameView.getLocationOnScreen(gameView_location);

        gameViewShiftX = gameView_location[0];
        gameViewShiftY = gameView_location[1];

        setDisplayOrientation(newConfig.orientation);

        Log.d("onConfigC_debug", "profileViewStartX: "+gameViewShiftX);
        Log.d("onConfigC_debug", "profileViewStartY: "+gameViewShiftY);
    }

    /**
     * Works out what is visible from the current flags and arranges the radargram and map panes
     * for the orientation.
     */
    private void setDisplayOrientation(int orientation) {
        /* Lays out the radargram and the map side by side (landscape) or above each other (portrait),
         * and shows or hides the toolbars and swipe buttons.*/

        orientationIsChanging = true;

        // The map shows only when the map is allowed, trace view and fullscreen are off, and the
        // user has not swiped it away.
        boolean mapViewVisible = (MainActivity.prmView.mapViewMode && allowMapView && !gameView.traceViewMode && !fullscreenMode && showMap);

        if (mapViewVisible) {
            mapLayout.setVisibility(View.VISIBLE); //showing the map view
        } else {
            mapLayout.setVisibility(View.GONE);
        }

        // The bottom radargram toolbar shares the fullscreen, trace view and swipe conditions, so
        // it hides in trace view.
        if (!fullscreenMode && !gameView.traceViewMode && showBottomToolbar) {
            radargramBottomToolbar.setVisibility(View.VISIBLE);
        }else{
            radargramBottomToolbar.setVisibility(View.GONE);
        }

        // Trace view swaps in its own toolbar and hides every swipe button; the orientation block
        // below makes one map swipe button visible again and setSwipeButtons hides it afterwards.
        if(gameView.traceViewMode){
            traceViewerBottomToolbar.setVisibility(View.VISIBLE);
            bottomToolbarSwipeImgBtn.setVisibility(View.GONE);
            mapSwipeRightImgBtn.setVisibility(View.GONE);
            mapSwipeImgBtn.setVisibility(View.GONE);

        } else{
            traceViewerBottomToolbar.setVisibility(View.GONE);
            bottomToolbarSwipeImgBtn.setVisibility(View.VISIBLE);
            mapSwipeRightImgBtn.setVisibility(View.VISIBLE);
            mapSwipeImgBtn.setVisibility(View.VISIBLE);
        }

        // Check if top toolbar should be shown
        if(!fullscreenMode && showTopToolbar){
            topToolbar.setVisibility(View.VISIBLE);
        } else {
            topToolbar.setVisibility(View.GONE);
        }

        // The size changes below are written back with setLayoutParams so the layout runs again.
        ViewGroup.LayoutParams paramsDisplay = radargramLayout.getLayoutParams();

        ViewGroup.LayoutParams paramsMap = mapLayout.getLayoutParams();

        switch (orientation) {
            // Landscape puts the panes side by side; when the map is visible both get width 0
            // instead of MATCH_PARENT and a 10 px gap on the map's left side.
            case Configuration.ORIENTATION_LANDSCAPE -> {
                //landscape (wide) mode: radargram and map side by side
                displayLayout.setOrientation(LinearLayout.HORIZONTAL);

                paramsDisplay.height = ViewGroup.LayoutParams.MATCH_PARENT;

                if (mapViewVisible) {
                    paramsDisplay.width = 0;

                } else {
                    paramsDisplay.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }

                radargramLayout.setLayoutParams(paramsDisplay);

                if (mapViewVisible) {
                    mapLayout.setPadding(10, 0, 0, 0);
                    paramsMap.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    paramsMap.width = 0;

                    mapLayout.setLayoutParams(paramsMap);
                }

                // In landscape the map is swiped with the right-hand button
                mapSwipeRightImgBtn.setVisibility(View.VISIBLE);
                mapSwipeImgBtn.setVisibility(View.GONE);
            }
            // Portrait stacks the panes; when the map is visible both get height 0 and a 10 px gap
            // above the map.
            case Configuration.ORIENTATION_PORTRAIT -> {
                displayLayout.setOrientation(LinearLayout.VERTICAL);

                // Same routine as above, but with width and height switched:
                if (mapViewVisible) {
                    paramsDisplay.height = 0;

                } else {
                    paramsDisplay.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }

                paramsDisplay.width = ViewGroup.LayoutParams.MATCH_PARENT;
                radargramLayout.setLayoutParams(paramsDisplay);

                if (mapViewVisible) {
                    mapLayout.setPadding(0, 10, 0, 0);

                    paramsMap.height = 0;
                    paramsMap.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    mapLayout.setLayoutParams(paramsMap);

                }

                // In portrait the bottom map swipe button is used instead of the right one.
                mapSwipeRightImgBtn.setVisibility(View.GONE);
                mapSwipeImgBtn.setVisibility(View.VISIBLE);
            }
        }

        this.prevOrientation = orientation;
        orientationIsChanging = false;


        // Sets the swipe arrows to match the flags and hides both map swipe buttons in trace view
        // or without a map.
        setSwipeButtons();

    }


    /**
     * Writes a marker at trace x in the crosshair's channel, with the best GPS position available,
     * and then updates the map, undo counters, screenshot and broadcast. It refuses stored samples
     * above the channel's zero level, and a crosshair on the previous profile unless the caller
     * passes onPreviousProfile.
     */
    public void putMark(int x, int y, double aimedDepth, int currentChannel, boolean onPreviousProfile) {
        // Split border used to tell which channel the crosshair is over in the stacked mode.
        int mChannelHeight = (gameView.height + gameView.y) / 2;
        // The zero level check reads crossHairPosition[3], not the y argument. In mode 2 the
        // crosshair's half picks channel 0 or 1; in modes 3 and 4 the channel is fixed.
        if (MainActivity.prmView.channelMode == 0 && MainActivity.prmView.crossHairPosition[3] < MainActivity.prmView.channel[0].zero_lev) {
            return;
        }
        if (MainActivity.prmView.channelMode == 1 && MainActivity.prmView.crossHairPosition[3] < MainActivity.prmView.channel[1].zero_lev) {
            return;
        }
        if (MainActivity.prmView.channelMode == 2) {
            if (MainActivity.prmView.crossHairPosition[1] < mChannelHeight && MainActivity.prmView.crossHairPosition[3] < MainActivity.prmView.channel[0].zero_lev) {
                return;
            }
            if (MainActivity.prmView.crossHairPosition[1] >= mChannelHeight && MainActivity.prmView.crossHairPosition[3] < MainActivity.prmView.channel[1].zero_lev) {
                return;
            }
        } else if (MainActivity.prmView.channelMode == 3) {
            if (MainActivity.prmView.crossHairPosition[3] < MainActivity.prmView.channel[0].zero_lev) {
                return;
            }
        } else if (MainActivity.prmView.channelMode == 4) {
            if (MainActivity.prmView.crossHairPosition[3] < MainActivity.prmView.channel[1].zero_lev) {
                return;
            }
        }

        // "Y" when the marker got a fresh GPS fix, otherwise "N"
        String precisionMarker = "N";
        // Marker fields
        String gLatitude = "";
        // GPS fields stay empty strings when no position is found; the map marker below is skipped
        // then.
        String gLongitude = "";
        String gAltitud = "";
        String gStatus = "";

        // Taken before any waiting, so only GPS data newer than the request counts as precise.
        long markerTime = System.currentTimeMillis();
        // Markers are not placed on the previous-profile radargram unless the caller asks for it.
        if (!gameView.crossHair.onPreviousProfile || onPreviousProfile) {
            Log.d("marker_debug", "Marked: " + x + ":" + y + ", channel: " + currentChannel + ", aimed depth: " + aimedDepth + ", yShift: " + gameView.crossHair.yShift);
            GPS.GPS_Info currentGpsInfo = null;
            // While measuring, a precise GPS position is waited for first; otherwise the position
            // comes from the GPS row nearest trace x. Outside a measurement it comes from the
            // profile's loaded .cor rows.
            if (MainActivity.measureMode.get()) {
                boolean isPrecisionFixSet = false;
                if (isPrecisionMarkerAvailable()) {
                    final long startTime = System.currentTimeMillis();
                    // Waits up to one second for a GPS fix that arrived after the marker was requested
                    while (System.currentTimeMillis() < startTime + 1000L) {
                        // The GPS data is read under GPSLock so it is not copied while the GPS
                        // thread writes it. The loop blocks the calling thread for up to one
                        // second.
                        synchronized (GPS.GPSLock) {
                            GPS.GPS_fix recordedGPS_fix = GPS.gps_fix;
                            if (recordedGPS_fix.arriveTimeMs >= markerTime) { // if it's fresh data
                                currentGpsInfo = GPS.convertGfixToGInfo(recordedGPS_fix);
                                precisionMarker = "Y";
                                isPrecisionFixSet = true;
                                break;
                            }
                        }
                    }
                }
                if (isPrecisionFixSet) {
                    Toast.makeText(this, getString(R.string.radargram_activity_precision_marker_set), Toast.LENGTH_LONG).show();
                } else {  // if can't be precision marker
                    // -1 means no GPS row is near this trace, and the marker keeps empty
                    // coordinates.
                    int gpsTraceIndex = GPS.getNearestGpsTraceIndexForTrace(x);
                    if (gpsTraceIndex != -1) {
                        currentGpsInfo = GPS.gpsInfoArrayList.get(gpsTraceIndex);
                    }
                }
            } else { // if measureMode is disabled
                if (GPS.loadedCorFiles.get(MainActivity.currentProfileName) != null) {
                    // Outside a measurement the trace number x is the row number looked up in the
                    // stored .cor rows.
                    int sequentialNumber = x;
                    // marker location
                    Log.d("tsp_debug", "get cor from cor file: " + sequentialNumber);
                    currentGpsInfo = GPS.getStoredGpsInfo(sequentialNumber,
                            Objects.requireNonNull(GPS.loadedCorFiles.get(MainActivity.currentProfileName)).loadedRows);
                }
            }
            if (currentGpsInfo != null) {
                gLatitude = currentGpsInfo.currGLat;
                gLongitude = currentGpsInfo.currGLon;
                gAltitud = currentGpsInfo.currGAlt;
                if (MainActivity.prmView.selectedGpsMode == ParametersInterface.BLUETOOTH_GPS) {
                    // Bluetooth altitudes lose their last two characters and are written with two
                    // decimals, a tab and "M": "45.678 M" becomes "45.68\tM".
                    gAltitud = String.format(
                            Locale.US,
                            "%.2f" + "\t" + "M",
                            Float.parseFloat(currentGpsInfo.currGAlt.substring(0, currentGpsInfo.currGAlt.length() - 2))
                    );
                }
                gStatus = currentGpsInfo.currGStatus;
            }

            // The returned entry's id names the screenshot file and is sent in the broadcast.
            Markers.MarkerEntry markerEntry = MainActivity.mrk.m_write(x, y, aimedDepth, currentMarker.standard, currentMarker.rgbColor, currentMarker.type, "", currentChannel, gLatitude, gLongitude, gAltitud, gStatus, currentMarker, precisionMarker);
            String fileName = markerEntry.id;

            // The map marker needs both coordinates; it is built from the newest entry of the
            // crosshair's channel for the current profile, the one just written.
            if (MainActivity.prmView.mapViewMode && allowMapView && MainActivity.prmView.mapIsReady && (!gLatitude.equals("")) && (!gLongitude.equals(""))) {
                // The map works only when there is a known coordinate!
                int channel = gameView.crossHair.currentChannel;
                setUtilityMarkerOnMap(MainActivity.prmView.getCoordinateFromString(gLatitude), MainActivity.prmView.getCoordinateFromString(gLongitude), Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)).markers[channel].get(Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)).markers[channel].size() - 1), channel);
            }

            // increases markers in session counter
            MainActivity.mrk.markersInThisSession[0]++;
            // Both counters rise together, and undo needs both above zero.
            MainActivity.mrk.markersInThisSession[1]++;

            setUndoButton();

            // Only the channel 0 and 1 radargrams are flagged to redraw markers.
            gameView.radargrams[0].markerLayer.parametersIsChanged = true;
            gameView.radargrams[1].markerLayer.parametersIsChanged = true;

            // The screenshot is named after the marker id, and SendMarkerBroadcast waits up to
            // five seconds for a file with that name.
            gameView.takeAutoScreenShot(fileName);
            // Sending broadcast intent
            SendMarkerBroadcast smb = new SendMarkerBroadcast(markerEntry);

            // Runs on the thread pool so waiting for the screenshot does not hold up the UI.
            smb.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Reads every pixel with getPixel, so the cost grows with width times height; one pixel that
     * is not opaque black returns false at once.
     */
    boolean isBitmapCompletelyBlack(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) != Color.BLACK) return false;
            }
        }
        return true;
    }

    /**
     * Encodes as JPEG at quality 30 for the broadcast; close on a ByteArrayOutputStream does
     * nothing, so its IOException is ignored.
     */
    byte[] convertBitmapToByteArray(Bitmap bitmap) {
        byte[] markerImageByteArray;
        ByteArrayOutputStream stream = null;
        try {
            stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
            markerImageByteArray = stream.toByteArray();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return markerImageByteArray;
    }

    private void sendDeleteMarkerBroadcast(String id) {
        // The broadcast carries the project name and the removed marker's id.
        Intent toExternalApp = new Intent();
        toExternalApp.setAction("se.fenronia.vp.viewpoint.DELETE_MARKER");
        toExternalApp.putExtra("projectName", MainActivity.currentProjectName);
        toExternalApp.putExtra("id", id);
        sendBroadcast(toExternalApp);
    }

    private void showPrecisionMarkerSymbol(boolean show) {
        // The visibility change is always posted to the UI thread.
        runOnUiThread(() -> {
            if (show) {
                topToolbarPrecisionMarkerImgBtn.setVisibility(View.VISIBLE);
            } else {
                topToolbarPrecisionMarkerImgBtn.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A precise marker needs a GPS signal, a live project (not file mode), a wheel trigger, the
     * crosshair locked to the red cursor, and either GPS mode 2 or 3 or forced time sync.
     */
    public boolean isPrecisionMarkerAvailable() {
        return MainActivity.Server.gps.hasGpsSignal && MeasurementFunctions.getProjectType() != MeasurementFunctions.ProjectType.FILE_MODE &&
                MainActivity.prmAnt.t_source == Constants.TRIG_WHEEL &&
                gameView.crossHair.lockToRedCursor &&
                (MainActivity.prmAnt.gps_mode == 2 ||
                        MainActivity.prmAnt.gps_mode == 3 ||
                        measurementFunctions.forceTimeSync);
    }

    void setMarkerType(Markers.MarkerType marker) {
        currentMarker = marker;
        // The manual control popup shows the marker's icon.
        manualControlPopupWindow.setMarkerDrawable(marker.drawable);
        // In quick mode the button shows the active toolbar icon for the marker.
        if (quickMarkerMode) {
            bottomToolbarQuickMarkerImgBtn.setImageDrawable(currentMarker.drawableToolbarActive);
        } else {
            bottomToolbarQuickMarkerImgBtn.setImageDrawable(currentMarker.drawable);
        }
        // The manual control button is tinted with the marker's colour.
        bottomToolbarManualControlImgBtn.setColorFilter(Color.parseColor(currentMarker.rgbColor));
    }

    /* Implementation of UiTalkerInterface Methods START */

    @Override
    public void showProgressAlert() {
        // UiTalkerInterface calls may come from background threads such as the loading tasks, so
        // these forward to methods that post to the UI thread.
        showProgressBar();
    }

    @Override
    public void showProgressAlert(final String message, boolean isUnlimited) {
        showProgressBar(message, isUnlimited);
    }

    @Override
    public void setProgressAlertMessage(String message) {
        // Posted to the UI thread because callers may be background threads.
        runOnUiThread(() -> progressBarPop.setMessage(message));
    }

    @Override
    public void closeProgressAlert() {
        closeProgressBar();
    }

    @Override
    public void setFilters() {
        // Filters run on the thread pool because SetFilters waits for every radargram to finish
        // reloading.
        SetFilters sf = new SetFilters();
        sf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void enableFilterPop(boolean isEnable) {
        // Posted to the UI thread because callers may be background threads.
        runOnUiThread(() -> filterPopUpWindow.enableUi(isEnable));
    }

    /* Implementation of UiTalkerInterface Methods END */

    public void showProgressBar() {
        // Posted to the UI thread so it can be called from any thread, including the AsyncTasks'
        // doInBackground.
        runOnUiThread(() -> progressBarPop.show());
    }

    public void showProgressBar(final String message, boolean isUnlimited) {

        runOnUiThread(() -> progressBarPop.show(message, isUnlimited));
    }

    public void closeProgressBar() {

        runOnUiThread(() -> progressBarPop.hide());
    }

    /* Implementation of PopupWindowMessageInterface Methods START */

    /* Popup trig manual */
    @Override
    public void trigFromPop() {
        Log.d("Trig", "isTriggering: " + isTriggering);
        // A trigger already in progress makes further taps do nothing until trigManualAsync
        // finishes.
        if (!isTriggering) {
            new trigManualAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void setCursorFromPop(int progress) {
        // Same as picking a cursor with the trace toolbar's radio buttons.
        setTraceCursor(progress);
    }

    @Override
    public void startCommandActivityFromPop() {
        // Opens the commands screen.
        startActivity(new Intent(getApplicationContext(), CommandsActivity.class));
    }

    @Override
    public void setMarkerFromPop() {

        // With the red cursor lock the marker goes on the red cursor's trace; otherwise it goes on
        // the stored crosshair trace. Both use the stored sample.
        if (wasLockedToRedCursor) {
            float mRedCurX = gameView.crossHair.redCursorX - gameView.y;
            putMark((int) (mRedCurX / (MainActivity.prmView.zoomTotal * 2)) + gameView.firsTraceOnScreen, MainActivity.prmView.crossHairPosition[3], gameView.crossHair.aimedDepth, gameView.crossHair.currentChannel, false);
        } else {
            putMark(MainActivity.prmView.crossHairPosition[2], MainActivity.prmView.crossHairPosition[3], gameView.crossHair.aimedDepth, gameView.crossHair.currentChannel, false);
        }
    }

    @Override
    public void zoomInFromPop() {
        // zoomTotal is synced to half of the view's scale factor before the step, matching the
        // other zoom paths.
        MainActivity.prmView.zoomTotal = (gameView.scaleFactor / 2);
        float finger_x;
        float finger_y;
        // Without a visible crosshair the zoom centres on the last finger position minus the
        // view's top offset and the channel's vertical shift; with one, it centres on the
        // crosshair's pixel.
        if (!gameView.crossHair.isVisible) {
            finger_x = gameView.crossHair.fingerX;
            finger_y = gameView.crossHair.fingerY - gameViewShiftY - gameView.yShift[gameView.crossHair.currentChannel];

            // Each press zooms in by 1%.
            gameView.zoom(1.01f, finger_x, finger_y);
        } else {
            // CrossHair is in use
            float[] newFingerXY = calculateZoomFocusWithCrossHair();
            finger_x = newFingerXY[0];
            finger_y = newFingerXY[1];

            gameView.zoom(1.01f, finger_x, finger_y);
        }
        // The crosshair is placed again at the new zoom so it stays on the same trace and sample.
        calculateZoomFocusWithCrossHair();
    }

    @Override
    public void zoomOutFromPop() {
        // Mirror of zoomInFromPop with a 1% zoom-out step.
        MainActivity.prmView.zoomTotal = (gameView.scaleFactor / 2);
        float finger_x;
        float finger_y;
        if (!gameView.crossHair.isVisible) {
            finger_x = gameView.crossHair.fingerX;
            finger_y = gameView.crossHair.fingerY - gameViewShiftY - gameView.yShift[gameView.crossHair.currentChannel];

            gameView.zoom(0.99f, finger_x, finger_y);
        } else {
            // CrossHair is in use
            float[] newFingerXY = calculateZoomFocusWithCrossHair();
            finger_x = newFingerXY[0];
            finger_y = newFingerXY[1];

            gameView.zoom(0.99f, finger_x, finger_y);
        }
        calculateZoomFocusWithCrossHair();
    }

    @Override
    public void setMarkerTypeFromPop(int markerType) {
        // markerType indexes the marker types of the standard in use.
        setMarkerType(MainActivity.mrk.standardFiles.get(markerStandardFileIndex).markerTypes.get(markerType));
    }

    @Override
    public void setQuickMarkerModeFromPop(boolean state) {
        // Updates the quick marker button to match the new mode.
        quickMarkerMode = state;
        setQuickMarkerButton(quickMarkerMode);
    }

    @Override
    public void deleteSelectedMarkerFromPop(int index) {
        // The marker is removed from the profile of the radargram under the crosshair, which may
        // be the previous profile in dual view.
        Markers.ProfileMarkerData profileMarkerData = MainActivity.mrk.profileMarkerDataHashMap.get(gameView.radargrams[gameView.crossHair.radargramIndex].profileName);
        if (profileMarkerData != null) {
            // The removed marker's id is broadcast so listeners can drop it too.
            String idOfDeletedMarker = profileMarkerData.removeSpecificMarker(index);
            sendDeleteMarkerBroadcast(idOfDeletedMarker);
            MainActivity.mrk.markersInThisSession[0]--;
            MainActivity.mrk.markersInThisSession[1]--;

            // Update
            for (int i = 0; i < 4; i++) {
                // Only running radargrams are redrawn, and outside dual view only indices 0 and 1.
                if (gameView.radargrams[i].running) {
                    if (!gameView.dualViewModeIsEnabled) {
                        if (i < 2) {
                            gameView.radargrams[i].markerLayer.reloadMarkers();
                        }
                    } else {
                        gameView.radargrams[i].markerLayer.reloadMarkers();
                    }
                }
            }

            editMarkerPopupWindow.close();
        }
        // The undo button is updated even when no profile data was found.
        setUndoButton();
    }

    @Override
    public void showAddCustomMarkerMenuFromPop() {
        // Opens the popup for creating a custom marker.
        customColorPopup.show();
    }

    @Override
    public void setHyperbolaSoilVelocityFromPop(float v) {
        // Previews a soil velocity on every hyperbola without saving it.
        for (Radargram radargram : gameView.radargrams) {
            radargram.hyperbola.setmSoilVelocity(v);
        }
    }

    @Override
    public void saveSoilVelocityFromPop(float v) {
        // We save the soil velocity from the popup in prmView
        MainActivity.prmView.soilVelocity = multiFunctionPopupWindow.mSoilVelocityInput;
        // We hide the hyperbola
        for (Radargram radargram : gameView.radargrams) {
            // Saving ends hyperbola mode: the hyperbolas are hidden, the popup closes and the
            // scales and crosshair are flagged to redraw with the new velocity, whose value is
            // read from the popup's mSoilVelocityInput field.
            radargram.hyperbola.setVisible(false);
        }
        // We close the popup window
        multiFunctionPopupWindow.close();
        // Time for a parameters change
        gameView.verticalScaleRadargrams[0].parametersIsChanged = true;
        gameView.verticalScaleRadargrams[1].parametersIsChanged = true;
        // The crosshair's depth readout is worked out again with the new velocity.
        gameView.crossHair.parametersIsChanged = true;
        // We confirm that the soil velocity has been applied
        Toast.makeText(this, getText(R.string.confirm_soil_velocity_text) + " " + MainActivity.prmView.formatSoilVelocity(MainActivity.prmView.soilVelocity) + " " + MainActivity.prmView.getSpeedUnit(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void moveCrossHair(int x, int y) {
        // Moves the crosshair by x and y pixels from the popup arrows and scrolls the radargrams
        // when it reaches an edge of the visible data. The trace edges count within one trace
        // (EDGE_THRESHOLD).
        int x_f = MainActivity.prmView.crossHairPosition[0] + x;
        int y_f = MainActivity.prmView.crossHairPosition[1] + y;
        int mChannelHeight = (gameView.height + gameView.y) / 2;
        // Places the crosshair and stores its new trace and sample before the edge checks below
        // read them.
        moveCrossHairViaPopup(x_f, y_f);

        int EDGE_THRESHOLD = 1; // For visible edge of screen.
        if (MainActivity.prmView.crossHairFutureXIsAllowed) gameView.crossHair.setVisible(true); // Shows cross hair


        // The horizontal movement
        gameView.horizontalScaleRadargram.setScrollBoxMode(true);
        // At either horizontal edge every radargram scrolls by the move times the scale factor,
        // except during a measurement.
        if (MainActivity.prmView.crossHairPosition[2] >= gameView.radargrams[gameView.crossHair.currentChannel].lastTraceOnScreen - EDGE_THRESHOLD) {
            for (Radargram radargram : gameView.radargrams) {
                if (!MainActivity.measureMode.get()) radargram.scrollHorizontal(x * gameView.scaleFactor);
            }
        }
        if (MainActivity.prmView.crossHairPosition[2] <= gameView.radargrams[gameView.crossHair.currentChannel].firstTraceOnScreen + EDGE_THRESHOLD) {
            for (Radargram radargram : gameView.radargrams) {
                if (!MainActivity.measureMode.get()) radargram.scrollHorizontal(x * gameView.scaleFactor);
            }
        }

        // The vertical movement
        // We scroll down due to y
        if (MainActivity.prmView.crossHairPosition[3] >= gameView.radargrams[gameView.crossHair.currentChannel].lastSampleOnScreen - EDGE_THRESHOLD) {
            // At the bottom sample every radargram scrolls down by the vertical move.
            for (Radargram radargram : gameView.radargrams) radargram.scrollVertical(y * gameView.scaleFactor);
        }
        // If both channels are shown it's not possible move down at the half point
        if (MainActivity.prmView.channelMode == 2 && MainActivity.prmView.crossHairPosition[1] == mChannelHeight && gameView.radargrams[gameView.crossHair.currentChannel].lastSampleOnScreen != MainActivity.prmAnt.eth_smp) {
            // In the stacked layout a crosshair resting on the border moves up one pixel and one
            // sample deeper and only its own radargram scrolls, unless that radargram already
            // shows the last sample (eth_smp). The early return skips the top-edge check and the
            // radargram pick below.
            MainActivity.prmView.crossHairPosition[1] -= 1;
            MainActivity.prmView.crossHairPosition[3] += 1;
            gameView.radargrams[gameView.crossHair.currentChannel].scrollVertical(y * gameView.scaleFactor);
            return;
        } else if (MainActivity.prmView.channelMode == 3 || MainActivity.prmView.channelMode == 4) {
            // Dual view applies the same border nudge when the finger position lies inside the
            // crosshair's radargram.
            if (gameView.radargrams[gameView.crossHair.currentChannel].isVisible && gameView.radargrams[gameView.crossHair.currentChannel].getRadargramRect().contains((int) (gameView.crossHair.fingerX), (int) (gameView.crossHair.fingerY))) {
                if (MainActivity.prmView.crossHairPosition[1] == mChannelHeight && gameView.radargrams[gameView.crossHair.currentChannel].lastSampleOnScreen != MainActivity.prmAnt.eth_smp) {
                    MainActivity.prmView.crossHairPosition[1] -= 1;
                    MainActivity.prmView.crossHairPosition[3] += 1;
                    gameView.radargrams[gameView.crossHair.currentChannel].scrollVertical(y * gameView.scaleFactor);
                }
            }
        }

        // We scroll up due to y
        if (MainActivity.prmView.crossHairPosition[3] <= gameView.radargrams[gameView.crossHair.currentChannel].firstSampleOnScreen + EDGE_THRESHOLD) {
            // At the first sample every radargram scrolls by the vertical move, which is negative
            // when moving up.
            for (Radargram radargram : gameView.radargrams) radargram.scrollVertical(y * gameView.scaleFactor);
        }


        // In layouts with more than one radargram the crosshair is handed to the radargram under
        // the finger position; a dual-view previous profile uses index channel + 2 and is flagged
        // as on the previous profile.
        if (gameView.currentChannel > 1) {
            // We are on a profile in previous dataset
            for (Radargram radargram : gameView.radargrams) {
                // We set cross hair position and scroll position in previous profile
                if (radargram.isVisible && radargram.getRadargramRect().contains((int) (gameView.crossHair.fingerX), (int) (gameView.crossHair.fingerY))) {
                    if (gameView.dualViewModeIsEnabled && radargram.isDualViewProfile) {
                        gameView.crossHair.setCurrentChannel(radargram.channel, gameView.yShift[radargram.channel + 2]);
                        gameView.crossHair.setRadargramIndex(radargram.channel + 2);
                        gameView.crossHair.onPreviousProfile = true;
                        break;
                    } else {
                        gameView.crossHair.setCurrentChannel(radargram.channel, gameView.yShift[radargram.channel]);
                        gameView.crossHair.setRadargramIndex(radargram.channel);
                        gameView.crossHair.onPreviousProfile = false;
                        break;
                    }
                }

            }

        }

    }

    @Override
    public void setFunctionMode(int function) {
        // Every mode except 0 (hyperbola) hides the hyperbolas.
        functionMode = function;
        manualControlPopupWindow.setMode(function);
        if (functionMode != 0) {
            for (Radargram radargram : gameView.radargrams) {
                radargram.hyperbola.setVisible(false);
            }
        }
    }

    @Override
    public void stopRestoringMissedTraces() {
        // MeasurementFunctions reads this flag to stop restoring missed traces.
        MeasurementFunctions.stopRestoring.set(true);
    }

    /* Implementation of PopupWindowMessageInterface Methods END */

    @Override
    public void stopMeasurementFromPop(boolean needToSend) {
        // Stops from a popup the same way as the stop button, with the caller's needToSend.
        stopMeasurement(needToSend);
    }

    @Override
    public void addCustomMarkerFromPop(String newCustomMarkerName, String markerTypeColorSet) {
        addCustomMarker(newCustomMarkerName, markerTypeColorSet);
    }


    @Override
    public void takeProjectScreenShot() {
        // Prepares the map for the project picture and frames every loaded coordinate; the
        // camera-idle listener then starts autoProjectMapCaptureAsync while takeProjectScreenShot
        // is set. Nothing happens when maps are not allowed for this project.
        if (allowMapView) {

            boolean didSwitchToMapView = false;

            // A ready but swiped-away map is shown for the capture. Only the flag is set back
            // afterwards, so the pane stays visible until the next setDisplayOrientation.
            if (MainActivity.prmView.mapIsReady && !showMap) {
                showMap = true;
                didSwitchToMapView = true;
                setDisplayOrientation(displayLayout.getResources().getConfiguration().orientation);
            }

            // Every track is drawn green with its info window closed, so the picture shows all
            // profiles alike.
            for (Track track : tracks.values()) {
                if (track.invisibleMark != null) {
                    track.invisibleMark.hideInfoWindow();
                }
                if (track.polylineTrack != null) {
                    track.polylineTrack.setColor(Color.GREEN);
                }
            }
            hideAllInfoWindowsForMapMarkers();

            // The live position marker is hidden by updateMap for the capture.
            hideCurrentPosition = true;
            takeProjectScreenShot = true;

            // If no coordinates exist, this clears takeProjectScreenShot and nothing is captured.
            fitCurrentProjectOnMap();

            if (didSwitchToMapView) {
                showMap = false;
            }
        }
    }

    @Override
    public void exitFromPop() {
        // Runs the normal exit path.
        exit();
    }

    @Override
    public void setRightReferenceLine() {
        // The reference line's direction is 270 for forward and 90 for backward;
        // setLeftReferenceLine uses the opposite pair.
        if (MainActivity.prmView.mea_dir > 0)
            MainActivity.hdr.rel_dir = 270;
        else
            MainActivity.hdr.rel_dir = 90;

        synchronized (UDP_Server.PosLock) {
            // Start distance = wheel position * direction / calibration, read under PosLock
            // because the server thread moves the wheel. For example position 500, direction 1 and
            // calibration 100 give 5; a negative result is clamped to 0.
            MainActivity.hdr.rel_start = (float) (MainActivity.Server.curWheelPos * MainActivity.prmView.mea_dir / MainActivity.prmView.wheel_calibration);
            if (MainActivity.hdr.rel_start < 0) MainActivity.hdr.rel_start = 0;
        }

        multiLinePopupWindow.close();
        // Both current-profile radargrams get a reference line marker at the current wheel trace.
        gameView.radargrams[0].markerLayer.addReferenceLineMarker(MainActivity.Server.curWheelTracePos, true);
        gameView.radargrams[1].markerLayer.addReferenceLineMarker(MainActivity.Server.curWheelTracePos, true);
        // Once set, the tick and showPopAsync stop offering the multi-line popup.
        referenceLineMarkerHasBeenSet = true;
    }

    @Override
    public void setLeftReferenceLine() {
        // Mirror of setRightReferenceLine: 90 when forward, 270 when backward, with the same start
        // distance and markers.
        if (MainActivity.prmView.mea_dir > 0)
            MainActivity.hdr.rel_dir = 90;
        else
            MainActivity.hdr.rel_dir = 270;

        synchronized (UDP_Server.PosLock) {
            MainActivity.hdr.rel_start = (float) (MainActivity.Server.curWheelPos * MainActivity.prmView.mea_dir / MainActivity.prmView.wheel_calibration);
            if (MainActivity.hdr.rel_start < 0) MainActivity.hdr.rel_start = 0;
        }

        multiLinePopupWindow.close();
        gameView.radargrams[0].markerLayer.addReferenceLineMarker(MainActivity.Server.curWheelTracePos, true);
        gameView.radargrams[1].markerLayer.addReferenceLineMarker(MainActivity.Server.curWheelTracePos, true);
        referenceLineMarkerHasBeenSet = true;
    }

    @Override
    public void showMultiLinePopUp() {
        // Shows the multi-line popup.
        multiLinePopupWindow.show();
    }

    @Override
    public void deleteReferenceLineMarkerFromPop() {
        // Removing the reference line on both radargrams reopens the multi-line popup so a new one
        // can be set.
        gameView.radargrams[0].markerLayer.referenceLineMarker = null;
        gameView.radargrams[1].markerLayer.referenceLineMarker = null;
        referenceLineMarkerHasBeenSet = false;
        editMarkerPopupWindow.close();
        multiLinePopupWindow.show();
    }

    @Override
    public void startMeasurementFromPop() {
        // Same checks and flow as the play button's start path.
        startMeasurement();
    }

    @Override
    public void moveTraceCursorUp() {
        // Moving up means a lower sample index; moving down means a higher one.
        gameView.traceModeHandler.traceCursor[gameView.traceModeHandler.currentCursor].decreaseSample();
    }

    @Override
    public void moveTraceCursorDown() {
        gameView.traceModeHandler.traceCursor[gameView.traceModeHandler.currentCursor].increaseSample();
    }

    @Override
    public void hideCursorFromPop() {
        // The crosshair is hidden only when no multi-function tool (mode -1) needs it.
        if (multiFunctionPopupWindow.mode == -1) {
            gameView.crossHair.setVisible(false);
            MainActivity.prmView.userWantsCrossHair = false;
        }
    }

    private void setTraceRadiogramSegControl() {
        // The trace and radargram switch is only offered in developer mode; the active half gets
        // the round segmented background and a blue icon.
        if (!MainActivity.prmView.developerMode) {
            topToolbarTraceRadiogramSegControl.setVisibility(View.GONE);
        } else {

            topToolbarTraceRadiogramSegControl.setVisibility(View.VISIBLE);

            if (gameView.traceViewMode) {
                topToolbarTraceViewImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.trace_blue_icon));
                topToolbarTraceViewImgBtn.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_segmented_button));

                topToolbarRadiogramImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.radiogram_white_icon));
                topToolbarRadiogramImgBtn.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_segmented_color_blue));
            } else {
                topToolbarTraceViewImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.trace_white_icon));
                topToolbarTraceViewImgBtn.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_segmented_color_blue));

                topToolbarRadiogramImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.radiogram_blue_icon));
                topToolbarRadiogramImgBtn.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_segmented_button));
            }
        }
    }

    public void setChannelSegButton() {

        // display dual-view or not
        if (dualViewMode) {
            // The dual view button's style follows dualViewMode.
            setSegmentedButtonActive(topToolbarDualViewBtn);
        } else {
            setSegmentedButtonInactive(topToolbarDualViewBtn);
        }

        // Dual view is offered only outside trace view, when GameView has dual view enabled and
        // the project is saved.
        if ((gameView.traceViewMode || !gameView.dualViewModeIsEnabled || MeasurementFunctions.getProjectType() == MeasurementFunctions.ProjectType.NON_SAVE_MODE)) {
            topToolbarDualViewBtn.setVisibility(View.GONE);
            topToolbarDualViewSegControl.setVisibility(View.GONE);
        } else {
            topToolbarDualViewBtn.setVisibility(View.VISIBLE);
            topToolbarDualViewSegControl.setVisibility(View.VISIBLE);
        }

        // is the view in 2-chanel view or single channel e.g. high f
        if (MeasurementFunctions.getProjectType() == MeasurementFunctions.ProjectType.FILE_MODE
                || isAllChannelsAllowedAndActive()) {

            // With both channels usable, the combined button shows only outside trace view and
            // dual view; the highlighted button follows gameView.currentChannel, and dual view is
            // disabled for the combined channel 2.
            if(gameView.traceViewMode || dualViewMode){
                topToolbarHfLfBtn.setVisibility(View.GONE);
            }else{
                topToolbarHfLfBtn.setVisibility(View.VISIBLE);
            }

            switch (gameView.currentChannel) {
                case 2:
                    // combined channel
                    setSegmentedButtonInactive(topToolBarHfBtn);
                    setSegmentedButtonInactive(topToolBarLfBtn);
                    setSegmentedButtonActive(topToolbarHfLfBtn);
                    topToolbarDualViewBtn.setEnabled(false);
                    break;
                case 0:
                case 3:
                    setSegmentedButtonActive(topToolBarHfBtn);
                    setSegmentedButtonInactive(topToolBarLfBtn);
                    setSegmentedButtonInactive(topToolbarHfLfBtn);
                    topToolbarDualViewBtn.setEnabled(true);
                    break;

                case 1:
                case 4:
                    setSegmentedButtonInactive(topToolBarHfBtn);
                    setSegmentedButtonActive(topToolBarLfBtn);
                    setSegmentedButtonInactive(topToolbarHfLfBtn);
                    topToolbarDualViewBtn.setEnabled(true);
                    break;

            }
        } else {
            // With fewer usable channels the frequency control stays visible here; the antenna
            // check below has the final say.
            topToolbarFrequencyControl.setVisibility(View.VISIBLE);
        }

        // The HF/LF control is visible only when the antenna allows both channels.
        if ((MainActivity.prmAnt.chnAllowed[0] && MainActivity.prmAnt.chnAllowed[1])) {
            topToolbarFrequencyControl.setVisibility(View.VISIBLE);
        } else {
            topToolbarFrequencyControl.setVisibility(View.GONE);
        }

        // The title shows the channel just chosen.
        setMyTitle();
    }

    private void setSwipeButtons() {

        // Each arrow shows hide when its area is shown and expand when it is hidden.
        if (showBottomToolbar) {
            bottomToolbarSwipeImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.swipe_bottom_hide));
        } else {
            bottomToolbarSwipeImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.swipe_bottom_expand));
        }

        if (showMap) {
            mapSwipeImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.swipe_bottom_hide_grey));
            mapSwipeRightImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.swipe_right_hide_grey));
        } else {
            mapSwipeImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.swipe_bottom_expand_grey));
            mapSwipeRightImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.swipe_right_expand_grey));
        }

        if (showTopToolbar) {
            topToolbarSwipeImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.swipe_top_hide));
        } else {
            topToolbarSwipeImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.swipe_top_expand));
        }

        // Without a map, or in trace view, both map swipe buttons are hidden even though their
        // icons were set above.
        if (gameView.traceViewMode || !MainActivity.prmView.mapViewMode || !allowMapView) {
            mapSwipeImgBtn.setVisibility(View.GONE);
            mapSwipeRightImgBtn.setVisibility(View.GONE);
        }
    }

    private void setSegmentedButtonActive(Button button) {
        // Active buttons use the round segmented background with primary-colour text; inactive
        // ones use the blue background with white text.
        button.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_segmented_button));
        button.setTextColor(getResources().getColor(R.color.colorPrimary, null));
    }

    private void setSegmentedButtonInactive(Button button) {
        button.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_segmented_color_blue));
        button.setTextColor(getResources().getColor(R.color.white, null));
    }

    private void setUndoButton() {
        // Undo is enabled only when both session counters are above zero, which is the same test
        // undoMarker makes.
        if (MainActivity.mrk.markersInThisSession[0] > 0
                && MainActivity.mrk.markersInThisSession[1] > 0) {
            bottomToolbarUndoImgBtn.setImageResource(R.drawable.ic_action_undo_white);
            bottomToolbarUndoImgBtn.setEnabled(true);
        } else {
            bottomToolbarUndoImgBtn.setImageResource(R.drawable.ic_action_undo_icon_inactive);
            bottomToolbarUndoImgBtn.setEnabled(false);
        }
    }

    private void setQuickMarkerButton(boolean useDrawableToolbarActive) {
        // Shows the current marker's active toolbar icon in quick mode and its normal icon
        // otherwise.
        if (!useDrawableToolbarActive) {
            bottomToolbarQuickMarkerImgBtn.setImageDrawable(currentMarker.drawable);
        } else {
            bottomToolbarQuickMarkerImgBtn.setImageDrawable(currentMarker.drawableToolbarActive);
        }
    }

    private void setCursorLockButton(boolean cursorIsLocked) {

        // Three looks: locked, unlocked while measuring or simulating, and unlocked while stopped.
        if (!cursorIsLocked) {
            if (!MainActivity.measureMode.get() && !simulationsMode) {
                bottomToolbarCursorLockImgBtn.setImageResource(R.drawable.ic_action_cursor_unlocked);
            } else {
                bottomToolbarCursorLockImgBtn.setImageResource(R.drawable.ic_action_cursor_unlocked_white);
            }
        } else {
            bottomToolbarCursorLockImgBtn.setImageResource(R.drawable.ic_action_cursor_locked_white);
        }
    }

    private void setPlayBarButtons() {

        // Play and stop are enabled again first; the status branch below then greys out the one
        // that does not apply.
        topToolbarPlayImgBtn.setEnabled(true);
        topToolbarStopImgBtn.setEnabled(true);
        // Also refreshes the profile arrows from the files on disk.
        setPrevAndNextButtons();

        // 0 is recording, 1 paused and 2 stopped, as from getAntennaStatus.
        switch (getAntennaStatus()) {
            case 0:
                // RECORDING
                topToolbarPlayImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.pause_icon_yellow));
                enableImgButton(topToolbarStopImgBtn);
                disableImgButton(topToolbarMenuImgBtn);
                // The direction indicator is shown only for wheel-triggered recordings.
                if (MainActivity.prmAnt.t_source == Constants.TRIG_WHEEL) {
                    topToolbarDirectionImgBtn.setVisibility(View.VISIBLE);
                } else {
                    topToolbarDirectionImgBtn.setVisibility(View.GONE);
                }
                // Manual triggering opens the trigger popup and restarts trig_ind at 1, so the
                // title shows 0 triggers.
                if (MainActivity.prmAnt.t_source == Constants.TRIG_MANUAL) {
                    trigControlPopupWindow.show();
                    trig_ind = 1;
                    setMyTitle();
                }
                break;
            case 1:
                // PAUSED
                topToolbarPlayImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.pause_play_icon_green));
                enableImgButton(topToolbarStopImgBtn);
                disableImgButton(topToolbarMenuImgBtn);
                break;
            case 2:
                // STOPPED
                topToolbarPlayImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.play_icon_green));
                // When stopped, stop is greyed out and the settings menu is usable again.
                disableImgButton(topToolbarStopImgBtn);
                enableImgButton(topToolbarMenuImgBtn);
                topToolbarDirectionImgBtn.setVisibility(View.GONE);
                if (MainActivity.prmAnt.t_source == Constants.TRIG_MANUAL) {
                    trigControlPopupWindow.close();
                }
                break;
        }
        // File mode hides play, stop, GPS and direction. Multi-line projects hide play when
        // stopped unless a time trigger or automatic direction is used.
        switch (MeasurementFunctions.projectType) {
            case FILE_MODE:
                topToolbarPlayImgBtn.setVisibility(View.GONE);
                topToolbarStopImgBtn.setVisibility(View.GONE);
                topToolbarGpsStatusImgBtn.setVisibility(View.GONE);
                topToolbarDirectionImgBtn.setVisibility(View.GONE);
                break;
            case M_LINE:
                if (MainActivity.prmAnt.t_source == Constants.TRIG_TIME || MainActivity.prmView.autoMeasurementDirection) {
                    topToolbarPlayImgBtn.setVisibility(View.VISIBLE);
                    topToolbarStopImgBtn.setVisibility(View.VISIBLE);
                } else {
                    if (getAntennaStatus() == 2) {
                        topToolbarPlayImgBtn.setVisibility(View.GONE);
                    } else {
                        topToolbarPlayImgBtn.setVisibility(View.VISIBLE);
                    }
                    topToolbarStopImgBtn.setVisibility(View.VISIBLE);
                }
                // Multi-line projects decide which popup buttons to show in showPopAsync, except
                // when continuing an old profile.
                if (!MeasurementFunctions.continueOnOldProfile) {
                    showPopAsync showPop = new showPopAsync();
                    showPop.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
        }
        setMyTitle();
    }

    private void disableImgButton(ImageButton imageButton) {
        // mutate gives the button its own drawable state so the grey tint does not reach other
        // views using the same drawable.
        imageButton.getDrawable().mutate().setColorFilter(Color.argb(255, 128, 128, 128), PorterDuff.Mode.MULTIPLY);
        imageButton.setEnabled(false);
    }

    private void enableImgButton(ImageButton imageButton) {
        imageButton.getDrawable().clearColorFilter();
        imageButton.setEnabled(true);
    }

    private void setMyTitle() {
        // Channels 0 and 3 show channel 0's antenna name, 1 and 4 show channel 1's, and the
        // combined channel shows both frequencies as whole numbers, for example "400/900 MHz".
        String aName;
        switch (gameView.currentChannel) {
            case 0:
            case 3:
                aName = MainActivity.prmView.channel[0].aName;
                Log.d("load_data_debug", "set my title aName" + MainActivity.prmView.channel[0].aName);
                break;
            case 1:
            case 4:
                aName = MainActivity.prmView.channel[1].aName;
                break;
            case 2:
                // combined channel
                aName = ((int) MainActivity.prmView.channel[0].ant_freq + "/" + (int) MainActivity.prmView.channel[1].ant_freq + " MHz");
                break;
            default:
                aName = "";
                break;
        }

        String title;
        // During a manual-trigger recording the title adds the count of completed triggers:
        // trig_ind 4 shows "(3)".
        if (MainActivity.measureMode.get() && MainActivity.prmAnt.t_source == Constants.TRIG_MANUAL) {
            title = MainActivity.currentProfileName + " (" + (trig_ind - 1) + ")";
        } else if (MeasurementFunctions.projectType == MeasurementFunctions.ProjectType.NON_SAVE_MODE) {
            title = getString(R.string.measurement_functions_non_save_mode);
        } else {
            title = MainActivity.currentProfileName;
        }
        topToolbarFreqTv.setText(aName);
        topToolBarProjectNameTv.setText(title);
    }

    // Returns the current status of the antenna
    // 0 -> recording
    // 1 -> paused
    // 2 -> stopped
    private int getAntennaStatus() {
        // With an antenna, or whenever simulation is off, the status follows measureMode and the
        // server's halted flag. Only without an antenna and with simulation on does
        // simulationsMode decide.
        int antennaStatus;

        if (MainActivity.tCon.isConnected() || !simulationEnabled) {
            if (MainActivity.measureMode.get()) {
                // halted is read under PosLock, the lock the server thread uses for it.
                synchronized (UDP_Server.PosLock) {
                    if (MainActivity.Server.halted) {
                        antennaStatus = 1;
                    } else antennaStatus = 0;
                }
            } else {
                antennaStatus = 2;
            }
        } else {
            if (simulationsMode) {
                antennaStatus = 0;
            } else {
                antennaStatus = 2;
            }
        }
        return antennaStatus;
    }

    private void showGpsStatusDialog() {
        // The dialog's message is the GPS info at opening time; the background tick keeps
        // rewriting it through alertGPS.
        builder = new AlertDialog.Builder(this);

        String tilteString;

        // Bluetooth GPS adds the device name to the title.
        if(MainActivity.prmView.selectedGpsMode == ParametersInterface.BLUETOOTH_GPS){
            tilteString = getResources().getStringArray(R.array.select_gps_array)[MainActivity.prmView.selectedGpsMode] + " (" + MainActivity.prmView.bluetoothGpsName + ")";
        } else {
            tilteString = getResources().getStringArray(R.array.select_gps_array)[MainActivity.prmView.selectedGpsMode];
        }
        builder.setTitle(tilteString);
        builder.setMessage(MainActivity.Server.gps.gpsInfoString);
        builder.setPositiveButton(getString(R.string.dialog_close_button), (dialogInterface, i) -> dialogInterface.dismiss());
        alertGPS = builder.create();
        alertGPS.show();
    }

    private void setTraceViewMode(boolean setTraceMode) {

        // Ignored in fullscreen mode.
        if (!fullscreenMode) {
            if (setTraceMode) {
                // combined channel is not shown in trace mode
                if (gameView.currentChannel == 2) {
                    // The combined channel cannot be shown in trace view, so channel 0 is chosen
                    // first.
                    gameView.setChannel(0);
                    gameView.traceModeHandler.setChannel(0);
                    setChannelSegButton();
                }
                // Radargram tool popups close when entering trace view.
                manualControlPopupWindow.close();
                multiFunctionPopupWindow.close();
                editMarkerPopupWindow.close();

                gameView.traceViewMode = true;
            } else {
                gameView.traceViewMode = false;

                if (traceSettingsPop != null) {
                    traceSettingsPop.close();
                }

            }

            // Every switch turns off trace persistence, redoes the layout, updates both segmented
            // controls and copies the antenna's zero levels into the user zero levels.
            gameView.traceModeHandler.persistenceAll = false;
            setDisplayOrientation(displayLayout.getResources().getConfiguration().orientation);
            setTraceRadiogramSegControl();
            setChannelSegButton();
            MainActivity.prmView.userZeroLevel[0] = MainActivity.prmAnt.channel[0].zero_lev;
            MainActivity.prmView.userZeroLevel[1] = MainActivity.prmAnt.channel[1].zero_lev;
        }
    }
    private void setCurrentMarkerStandard(int i)
    {
        // An empty standard gets a default custom marker first, so index 0 always exists and
        // becomes the current marker.
        markerStandardFileIndex = i;

        if (MainActivity.mrk.standardFiles.get(markerStandardFileIndex).markerTypes.isEmpty())
            addCustomMarker(getString(R.string.radargram_activity_custom_marker_default), "#DC5395");
        currentMarker = MainActivity.mrk.standardFiles.get(markerStandardFileIndex).markerTypes.get(0);
        // The quick marker popup is told about the new standard.
        quickMarkerPopupWindow.setStandard(i);

    }

    public Markers.MarkerType addCustomMarker(String name, String color){
        Markers.MarkerType customMarker = new Markers.MarkerType();
        customMarker.standard = getString(R.string.radargram_activity_custom_marker_standard);
        customMarker.markerInfo = getString(R.string.radargram_activity_custom_marker_info);
        customMarker.markerName = name;
        // The new type number is the list size before adding, so it matches its index in the list.
        customMarker.type = MainActivity.mrk.standardFiles.get(markerStandardFileIndex).markerTypes.size();
        customMarker.rgbColor = color;
        // Each icon is a mutated copy, so tinting it with SRC_IN does not recolour other users of
        // the same drawable.
        Drawable drawable = Objects.requireNonNull(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_action_marker_white)).mutate();
        drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN));
        customMarker.drawable = drawable;
        Drawable drawableToolbar = Objects.requireNonNull(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_action_markwithfinger_white)).mutate();
        drawableToolbar.setColorFilter(new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN));
        customMarker.drawableToolbarActive = drawableToolbar;
        MainActivity.mrk.standardFiles.get(markerStandardFileIndex).markerTypes.add(customMarker);

        // Custom markers are written to disk at once.
        MainActivity.mrk.writeMarkerCustomFiles(markerStandardFileIndex);

        currentMarker = customMarker;

        // The popup may not exist yet when this runs during setCurrentMarkerStandard.
        if (quickMarkerPopupWindow != null){
            quickMarkerPopupWindow.refresh();
        }

        return customMarker;
    }

    private void autoProjectMapCapture(){

        Log.d("close_debug", "snapshot");

        // Saves the map snapshot as JPEG at quality 80 under the project's Export/AutoScreenShots
        // folder. takeProjectScreenShot is cleared only after the file has been written, so a
        // failed write leaves it set.
        GoogleMap.SnapshotReadyCallback callback = bitmap -> {

            final String filename = String.format(Locale.ENGLISH,"%1$s/Export/AutoScreenShots/%2$s_auto_project_mapcapture.jpg", MainActivity.currentProjectDirectory.getAbsolutePath(), MainActivity.currentProjectName);

            Log.d("pdf_debug", "filename = "+filename);

            try (FileOutputStream out = new FileOutputStream(filename))
            {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                takeProjectScreenShot = false;
                Log.d("pdf_debug", "autoProjectMapCapture sets takeProjectScreenShot = false");
            } catch (IOException e) {
                e.printStackTrace();
            }
        };

        // snapshot calls back once the map image is ready.
        mMap.snapshot(callback);
    }

    public void setColorOnTracks(){
     // The current profile's track is green, the previous one yellow, and every other track red;
     // null entries are skipped.
     for(Map.Entry<String, Track> trackEntry : tracks.entrySet()) {
            if (trackEntry.getValue() == null)
                continue;
            // current profile green, previous profile yellow, all others red
            if (trackEntry.getKey().equalsIgnoreCase(MainActivity.currentProfileName)) {
                trackEntry.getValue().polylineTrack.setColor(Color.GREEN);
            } else if (trackEntry.getKey().equalsIgnoreCase(MainActivity.previousProfileName)) {
                trackEntry.getValue().polylineTrack.setColor(Color.YELLOW);
            } else {
                trackEntry.getValue().polylineTrack.setColor(Color.RED);
            }

        }
    }

    /**
     * Waits up to six seconds, checking once a second, for the map to finish loading, then
     * captures on the UI thread whether or not loading completed.
     */
    private final class autoProjectMapCaptureAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            final long oneSecond = 1000;
            final long timeOutTime = 6000;
            final long startTime = System.currentTimeMillis();
            while(!mapHasBeenLoaded)
            {
                if (System.currentTimeMillis() < startTime + timeOutTime){
                    Log.d("map_load_debug", "waiting for map to load");
                    try {
                        Thread.sleep(oneSecond);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else {
                    Log.d("map_load_debug", "load map time out");

                    break; // if map has not loaded after timeOutTime time then break and continue
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            autoProjectMapCapture();

        }


    }

    public void loadStoredTracksToMap(){
        // Builds one track per loaded .cor file; files that give no polyline are skipped.
        for (Map.Entry<String, GPS.LoadedCorFile> coordinate : GPS.loadedCorFiles.entrySet()) {
            Log.d("cor_file_debug", "loadStoredTracksToMap: ");
            Track t = new Track();
            t.createTrackFromCorFile(coordinate.getKey());

            if (t.polyTrack != null){
                // Each loaded track overwrites this, so it ends as the last coordinate of the last
                // track loaded; onMapReady may start there.
                lastTrackCoordinate = t.lastCoordinate;
                tracks.put(coordinate.getKey(), t);

                // Any track whose file name contains the current profile name is drawn green.
                if(coordinate.getKey().contains(MainActivity.currentProfileName))
                    t.polyTrack.color(Color.GREEN);

                // an invisible marker at the track's position carries the info window for the polyline

                t.polylineTrack = mMap.addPolyline(t.polyTrack);
                // The polyline's tag and the hidden marker's tag let the click handlers in
                // onMapReady find the track and its profile.
                t.polylineTrack.setTag(t.tag);
                t.invisibleMark = mMap.addMarker(t.invisibleMarkerOption);
                // set the data to the according profile name
                t.invisibleMark.setTag(t.profileName);

            }

        }

    }

    public void loadStoredMarkersToMap(int i){

        // Adds a map marker for every channel-i entry that has GPS coordinates and a marker type,
        // across all profiles.
        for (Markers.ProfileMarkerData data :  MainActivity.mrk.profileMarkerDataHashMap.values())
        {
            for (Markers.MarkerEntry mem : data.markers[i])
            {
                if (mem.gpsLat == null || mem.gpsLon == null || mem.typeInfo == null)
                    continue;

                // Depth comes from the stored soil velocity and the marker's sample, turned into
                // feet for imperial units and rounded to two decimals: 1.2345 becomes 1.23.
                double converted = MainActivity.prmView.calculateDepth(MainActivity.prmView.soilVelocity, mem.sample, i);
                if(MainActivity.prmView.imperial)
                {
                    converted *= Constants.M_2_FT;
                }
                double floatConverted = Math.round(converted * 100) / 100d;

                LatLng markerPos = new LatLng(MainActivity.prmView.getCoordinateFromString(mem.gpsLat), MainActivity.prmView.getCoordinateFromString(mem.gpsLon));
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(markerPos)
                        .title("Mark: "+mem.id)
                        .snippet("Type: " + mem.typeInfo.markerName + "\nStandard: " + mem.typeInfo.standard + "\nDepth: " + floatConverted)
                        .icon(getMarkerIconFromDrawable(mem.typeInfo.drawable, 36, ""+mem.id))
                        .anchor(0.5f, 0.5f)
                        .alpha(1.0f)
                        ;

                // Kept on the entry so the filters and info windows can reach it per channel.
                mem.mapMarker[i] = mMap.addMarker(markerOptions);
                mem.mapMarker[i].setTag(data.profileName);

            }
        }
    }

    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable, int size, String number) {

        // Draws the marker icon at size by size pixels and writes the number centred on it.
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        // A fresh mutated copy, so setting bounds does not change the drawable the toolbar and
        // popups use.
        drawable = drawable.getConstantState().newDrawable().mutate();
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 2.5f);
        // Subtracting the mean of descent and ascent centres the text vertically on the middle
        // line.
        canvas.drawText(number, canvas.getWidth() / 2, (int) (canvas.getHeight() / 2 - ((paint.descent() + paint.ascent()) / 2)), paint);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public boolean fitCurrentProjectOnMap()
    {
        Log.d("PDF_Debug", "fitCurrentProjectOnMap: ");


        // Includes every row of every loaded .cor file in the bounds.
        bBuilder = new LatLngBounds.Builder();


        boolean bBuilderCreated = false;

        for (Map.Entry<String, GPS.LoadedCorFile> coordinate : GPS.loadedCorFiles.entrySet()){
            for (GPS.GPS_Info gpsInfo : coordinate.getValue().loadedRows){
                // for each gps info add to the LatLng bounds
                Log.d("pdf_debug", "fitCurrentProjectOnMap: gpsInfo = "+ gpsInfo.toString());

                LatLng c = new LatLng(MainActivity.prmView.getCoordinateFromString(gpsInfo.currGLat), MainActivity.prmView.getCoordinateFromString(gpsInfo.currGLon));
                bBuilder.include(c);
                bBuilderCreated = true;
            }

        }

        // With nothing to frame, any pending project screenshot is dropped.
        if (!bBuilderCreated){
            Log.d("pdf_debug", "fitCurrentProjectOnMap sets takeProjectScreenShot = false");
            takeProjectScreenShot = false;
            return false;
        } else {
            pBounds = bBuilder.build();

            // The bounds are fitted into a 500 by 500 area with 40 px padding.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(pBounds,500,500 , 40));
            Log.d("close_debug", "move camera: ");

            return true;
        }


    }

    public void setUtilityMarkerOnMap(double lat, double lon, Markers.MarkerEntry mem, int i)
    {
        // Adds the newly written marker to the map, using the given channel for its depth label.
        // Map markers are attached to the newest entry of both channel lists, and only when both
        // lists have one.
        LatLng markerPos = new LatLng(lat, lon);

        double converted = MainActivity.prmView.calculateDepth(MainActivity.prmView.soilVelocity, mem.sample, i);
        if(MainActivity.prmView.imperial)
        {
            converted *= Constants.M_2_FT;
        }
        // Same two-decimal rounding as loadStoredMarkersToMap.
        double floatConverted = Math.round(converted * 100) / 100d;

        // The marker starts hidden when the marker filter is set to none.
        MarkerOptions markerOptions = new MarkerOptions()
                .position(markerPos)
                .title("Mark: "+mem.id)
                .snippet("Type: " + mem.typeInfo.markerName + "\nStandard: " + mem.typeInfo.standard + "\nDepth: " + floatConverted)
                .icon(getMarkerIconFromDrawable(mem.typeInfo.drawable, 36, ""+mem.id))
                .anchor(0.5f, 0.5f)
                .alpha(1.0f)
                .visible(showMarkersForCurrentProfile)
        ;
        // each marker has two markers associated with itself in the hashmap each referencing to a separate radargram
        if (!Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)).markers[0].isEmpty() && !Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)).markers[1].isEmpty()) {
            int index0 = Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)).markers[0].size() - 1;
            int index1 = Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)).markers[1].size() - 1;

            Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)).markers[0].get(index0).mapMarker[0] = mMap.addMarker(markerOptions);
            Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)).markers[1].get(index1).mapMarker[1] = mMap.addMarker(markerOptions);

            Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)).markers[0].get(index0).mapMarker[0].setTag(MainActivity.currentProfileName);
            Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)).markers[1].get(index1).mapMarker[1].setTag(MainActivity.currentProfileName);
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Set up only when the map is allowed for this project and map view mode is on; otherwise
        // mMap stays null.
        Log.d("map_debug", "onMapReady from radargram");

        if(allowMapView && MainActivity.prmView.mapViewMode)
        {
            mMap = googleMap;

            // When the antenna is connected, MainActivity binds to the mobile network.
            if (MainActivity.tCon.isConnected())
                MainActivity.bindToMobileNetwork();
            // mapHasBeenLoaded is what autoProjectMapCaptureAsync waits for.
            mMap.setOnMapLoadedCallback(() -> {
                Log.d("map_debug", "map has been loaded in radargram");
                mapHasBeenLoaded = true;

            });

        // Returning null from getInfoWindow keeps the default window frame and only its contents
        // are replaced.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                LinearLayout info = new LinearLayout(getApplicationContext());
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(getApplicationContext());
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

                TextView snippet = new TextView(getApplicationContext());
                snippet.setTextColor(Color.GRAY);
                snippet.setText(marker.getSnippet());
                snippet.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                info.addView(title);
                info.addView(snippet);

                // Outside a measurement a hint tells what tapping the window does: markers open
                // the radargram, tracks open the profile.
                if(!MainActivity.measureMode.get())
                {
                    TextView clickText = new TextView(getApplicationContext());
                    clickText.setTextColor(Color.BLACK);
                    if (marker.getTitle().contains("Mark"))
                        clickText.setText(getString(R.string.radargram_activity_map_display_radargram));
                    else
                        clickText.setText(getString(R.string.radargram_activity_map_open_profile));
                    clickText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    info.addView(clickText);
                }

                return info;
            }

        });

        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);


        // Stored tracks are drawn first, then the markers of both channels.
        loadStoredTracksToMap();
        loadStoredMarkersToMap(0);
        loadStoredMarkersToMap(1);

        mMap.setMapType(MainActivity.prmView.selectedMapTypeIndex);

            // The camera start position is taken, in order, from the antenna's current GPS
            // position, the current profile's last track point, the last loaded track's end and
            // the last saved user position. A (0, 0) position counts as unset at each step.
            if (MainActivity.Server.gps.hasGpsSignal)
            {
                startPosition = new LatLng(GPS.gps_fix.lat, GPS.gps_fix.lon);
                Log.d("DeviceLocationDebug", "startPosition antenna GPS: "+startPosition.latitude+" "+startPosition.longitude);
            }
            else
            {
                Track tr = tracks.get(MainActivity.currentProfileName);
                if(tr != null && tr.lastCoordinate != null) {
                    if (startPosition == null || (startPosition.latitude == 0 && startPosition.longitude == 0)) {
                        startPosition = tr.lastCoordinate;
                        Log.d("DeviceLocationDebug", "startPosition currentTrack: "+startPosition.latitude+" "+startPosition.longitude);
                    }
                }

                if (lastTrackCoordinate != null) {
                    if (startPosition == null || (startPosition.latitude == 0 && startPosition.longitude == 0)) {
                        startPosition = lastTrackCoordinate;
                        Log.d("DeviceLocationDebug", "startPosition last track: "+startPosition.latitude+" "+startPosition.longitude);
                    }
                }

                if (startPosition == null || (startPosition.latitude == 0 && startPosition.longitude == 0)){
                    startPosition = new LatLng(MainActivity.prmView.lastUserLat, MainActivity.prmView.lastUserLon);
                    Log.d("DeviceLocationDebug", "startPosition user position: "+startPosition.latitude+" "+startPosition.longitude);
                }
            }

        // A track tap opens its hidden marker's info window and pans to it.
        googleMap.setOnPolylineClickListener(polyline -> {

            String profileName = (String)polyline.getTag();

            Track t = tracks.get(profileName);
            Log.d("poly_debug", "profileName: "+profileName);

            if(t == null)
                Log.d("poly_debug", "track is null: "+profileName);
            else if (t.invisibleMark == null)
                Log.d("poly_debug", "invisibleMark is null: "+profileName);

            // get the corresponding marker and attach the infoWindow to it
            if (t != null && t.invisibleMark != null){

                t.invisibleMark.showInfoWindow();

                mMap.animateCamera(CameraUpdateFactory.newLatLng(t.invisibleMark.getPosition()));
            }
        });

            googleMap.setOnInfoWindowClickListener(clicked ->
        {
            // Outside a measurement, tapping a profile window opens that profile.
            if (!MainActivity.measureMode.get() && clicked.getTitle().contains("Profile:"))
            {
                switchProfile(clicked.getTag().toString(), 0);
            }
            if (!MainActivity.measureMode.get() && clicked.getTitle().contains("Mark:"))
            {
                // check if we should open another profile
                if (clicked.getTag().equals(MainActivity.currentProfileName)){
                    // open the marker in the current radargram instead
                    int dot = clicked.getTitle().indexOf(".");
                    // The text after the first dot in the title is read as the marker number;
                    // minus one it indexes channel 0's marker list.
                    String markID = clicked.getTitle().substring(dot +1);
                    int index = Integer.parseInt(markID)-1;
                    // The scroll target puts the marker in the middle of the screen: trace 900
                    // with 400 traces on screen scrolls to 700, and a negative result is ignored
                    // by startScrollToTrace.
                    int tracePos = MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)
                            .markers[0]
                            .get(index)
                            .tr_num
                            - gameView.radargrams[0].traceSpaceOnScreen/2;
                    startScrollToTrace(tracePos);

                }else {

                    // this is the correct profile though it's not currently open, so open it and select the correct marker
                    // index = Id-1
                    int dot = clicked.getTitle().indexOf(".");
                    String markID = clicked.getTitle().substring(dot +1);
                    int index = Integer.parseInt(markID)-1;

                    // A marker of another profile switches to that profile at the same centred
                    // trace.
                    int tracePos = MainActivity.mrk.profileMarkerDataHashMap.get(clicked.getTag().toString())
                            .markers[0]
                            .get(index)
                            .tr_num
                            - gameView.radargrams[0].traceSpaceOnScreen/2;

                    Log.d("switch_debug", "onInfoWindowClick: hej");
                    switchProfile(clicked.getTag().toString(), tracePos);
                }
            }

        });

        // The camera cannot zoom in beyond level 29.
        mMap.setMaxZoomPreference(29.0f);

        mMap.setOnCameraIdleListener(() -> {
            Log.d("map_load_debug", "mMap: idleListener ");
            // Each time the camera settles while a project screenshot is pending, a capture task
            // starts.
            if (takeProjectScreenShot)
            {
                new autoProjectMapCaptureAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Bounds of the loaded tracks take priority; otherwise the camera zooms to the start
        // position two levels below maximum zoom.
        fitCurrentProjectOnMap();

        if (pBounds != null){
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(pBounds,500,500 , 40));

        }else if(startPosition != null)
        {
                Log.d("DeviceLocationDebug", "startPosition final: "+startPosition.latitude+" "+startPosition.longitude);
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(startPosition, mMap.getMaxZoomLevel()-2.0f));
        }

            // Lets the background tick hide the map's loading text.
            onMapReadyIsDone = true;
        }
    }

    //-----------------------------------------------------Google map feature--------------------------------------------


    private void prepareGoogleMapForNewMeasurement(){
        // Sets up the live track for a new recording and moves the camera to the current position.
        if(allowMapView && MainActivity.prmView.mapViewMode && MainActivity.prmView.mapIsReady) {
            // Continuing an old profile reuses its track; a new profile, or a continued one
            // without a stored track, gets a new live track.
            if (MeasurementFunctions.continueOnOldProfile){
                realTimeTrack =  tracks.get(MainActivity.currentProfileName);
            }
            if (!MeasurementFunctions.continueOnOldProfile || realTimeTrack == null){
                realTimeTrack = new Track();
                realTimeTrack.initLiveTrack(MainActivity.currentProfileName);
                realTimeTrack.polylineTrack = mMap.addPolyline(realTimeTrack.polyTrack);
            }


            if(currentPositionMarker != null) currentPositionMarker.setVisible(true);
            // A known, non-zero position is shown at zoom 20; otherwise the camera only zooms in
            // one step.
            if(currentPositionMarker != null && currentPositionMarker.getPosition()!= null
                    && currentPositionMarker.getPosition().latitude != 0
                    && currentPositionMarker.getPosition().longitude != 0){
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPositionMarker.getPosition(), 20));
                Log.d("DeviceLocationDebug", "currentPositionMarker.getPosition(): "+ currentPositionMarker.getPosition());
            }  else
                mMap.animateCamera(CameraUpdateFactory.zoomIn());
            // Recolouring follows the new current profile.
            setColorOnTracks();
        }


    }

    private void prepareGoogleMapToStopMeasurement(){
        if(allowMapView && MainActivity.prmView.mapViewMode&& MainActivity.prmView.mapIsReady) {
            // realTimeTrack is filed under the profile name even when it is null.
            if(realTimeTrack != null)
                realTimeTrack.stopLiveTrack(mMap);

            tracks.put(MainActivity.currentProfileName, realTimeTrack);
        }
    }
    public void updateMap(){
        // Runs on every background tick: it moves or creates the live position marker and appends
        // new GPS coordinates to the live track during a measurement.
        if(backgroundThreadIsRunning.get() && MainActivity.prmView.mapViewMode &&
                allowMapView && MainActivity.prmView.mapIsReady && mMap != null  ) {

            if(mapLayout.getVisibility() == View.VISIBLE ) {

                // Outside a measurement the marker follows the antenna's GPS position. During one
                // it moves only while scrolling back, because addCoordinateToCurrentTrack moves it
                // otherwise.
                if (currentPositionMarker != null && MainActivity.Server.gps.hasGpsSignal
                        && !hideCurrentPosition) {
                    currentPositionMarker.setVisible(true);

                    if(!MainActivity.measureMode.get()) { // walking mode
                        currentPositionMarker.setPosition(new LatLng(GPS.gps_fix.lat, GPS.gps_fix.lon));
                    } else if (GameView.backScrolling){ // measurement mode, if user scrolled back in window, change position of curr Pos Marker
                        currentPositionMarker.setPosition(new LatLng(GPS.gps_fix.lat, GPS.gps_fix.lon));
                    }
                } else {
                    if (currentPositionMarker != null) {
                        currentPositionMarker.setVisible(false);
                    }
                }


                // The marker is created on the first tick with a GPS signal, and the camera jumps
                // to it at maximum zoom.
                if (currentPositionMarker == null && MainActivity.Server.gps.hasGpsSignal) {

                    synchronized (GPS.GPSLock) {
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(new LatLng(GPS.gps_fix.lat, GPS.gps_fix.lon))
                                .title("Current Position")
                                .icon(getMarkerIconFromDrawable(Objects.requireNonNull(ContextCompat.getDrawable(this, R.drawable.wheel_second_icon)).getConstantState().newDrawable().mutate(), 50, ""))
                                .anchor(.5f, .5f);
                        currentPositionMarker = mMap.addMarker(markerOptions);
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPositionMarker.getPosition(),
                                mMap.getMaxZoomLevel()));
                    }
                }
            }


                // Track points come from the GPS row nearest the newest collected trace, whether
                // or not the map pane is visible.
                int m = GPS.getNearestGpsTraceIndexForTrace(gameView.lastCollectedTrace);
                if (m != -1) {
                    GPS.GPS_Info gpsFixTest = GPS.gpsInfoArrayList.get(m);

                    // A new point is added when the latitude changed, or when the longitude
                    // changed on a different GPS row, so repeated ticks on one row add nothing.
                    if(MainActivity.measureMode.get() && (!prevLat.equals(gpsFixTest.currGLat)
                            || (!prevLong.equals(gpsFixTest.currGLon) && prevGpsTrace != m)))
                        addCoordinateToCurrentTrack(new LatLng(MainActivity.prmView.getCoordinateFromString(gpsFixTest.currGLat), MainActivity.prmView.getCoordinateFromString(gpsFixTest.currGLon)));

                    prevLat = gpsFixTest.currGLat;
                    prevLong = gpsFixTest.currGLon;
                    prevGpsTrace = m;
                }

            }
    }

    /**
     * Does nothing until prepareGoogleMapForNewMeasurement has set realTimeTrack and its
     * polylineTrack.
     */
    public void addCoordinateToCurrentTrack(LatLng latLng){
        Log.d("gMap_debug", "addCoordinateToCurrentTrack: ");
        // Until a live track exists, the coordinate is dropped.
        if (realTimeTrack == null) return;
        realTimeTrack.polyTrack.add(latLng);
        // The drawn polyline is replaced with a new one holding all points so far, and its
        // visibility follows the track filter.
        realTimeTrack.polylineTrack.remove();
        realTimeTrack.polylineTrack =  mMap.addPolyline(realTimeTrack.polyTrack);
        realTimeTrack.polylineTrack.setVisible(showRealTimeTrack);

        // The position marker moves to the newest point, and the camera follows it when centring
        // is on.
        if(currentPositionMarker != null) {
            currentPositionMarker.setPosition(latLng);

            if(centerCurrentPosInMap)
                mMap.moveCamera(CameraUpdateFactory.newLatLng(currentPositionMarker.getPosition()));
        }
    }

    private void setMapCenterPosImgBtn(boolean activateCheckBox){
        // Swaps the centre button between its active and inactive icons.
        if(activateCheckBox){
            mapCenterPosImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.gps_center_acive_icon));
        } else mapCenterPosImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.gps_center_inactive_icon));
    }

    private void setTrackFilter(int index){
        // 0 shows all tracks, 1 only the current profile's and 2 none; the live track is hidden
        // only for 2.
        switch (index){
            // Show all tracks
            case 0:
                showAllTracks();
                showRealTimeTrack = true; // Live track stays visible
                break;

            case 1:
                // Only show current track
                onlyShowSpecifiedTrack(MainActivity.currentProfileName);
                showRealTimeTrack = true;
                break;

            // None
            case 2:
                hideAllTracks();
                showRealTimeTrack = false;
                break;

            default:
                break;
        }

    }

    public void showAllTracks(){
        for(Track track: tracks.values()){
            if(track!= null)
                track.setVisiblityOnMap(true);
        }
    }

    public void onlyShowSpecifiedTrack(String profileName){
        // Every track is hidden with its info window closed, then the named profile's track is
        // shown again.
        for(Track track: tracks.values()){
            if(track == null) continue;
            track.setVisiblityOnMap(false);
            if(track.invisibleMark != null) track.invisibleMark.hideInfoWindow();
        }
        if(tracks.containsKey(profileName)) Objects.requireNonNull(tracks.get(profileName)).setVisiblityOnMap(true);
    }

    public void hideAllTracks(){
        // Hides every track and closes its info window.
        for(Track track: tracks.values()){
            if(track == null) continue;
            track.setVisiblityOnMap(false);
            if(track.invisibleMark != null) track.invisibleMark.hideInfoWindow();
        }
    }


    private void setMarkerFilter(int index){
        // 0 shows all markers, 1 only those of the current profile and 2 none; new markers follow
        // showMarkersForCurrentProfile.
        switch (index){
            // Show all markers
            case 0:
                showAllMarkers();
                showMarkersForCurrentProfile = true;
                break;

            case 1:
                // Only show markers which are on current track
                onlyShowMarkersForSpecifiedTrack(MainActivity.currentProfileName);
                showMarkersForCurrentProfile = true;
                break;

            // None
            case 2:
                hideAllMarkers();
                showMarkersForCurrentProfile = false;
                break;

            default:
                break;
        }
    }

    public void onlyShowMarkersForSpecifiedTrack(String profileName) {
        // All markers of both kinds are hidden first, then only the named profile's markers are
        // shown again.
        setMarkerVisibilityOnMap(0, false); // 0 --> fixed markers
        setMarkerVisibilityOnMap(1, false); // 1 --> cursor surveys

        if(MainActivity.mrk.profileMarkerDataHashMap.containsKey(profileName)){
            Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(profileName)).setVisibilityOnMap(true, 0);
            Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(profileName)).setVisibilityOnMap(true, 1);
        }
    }

    public void showAllMarkers(){
        setMarkerVisibilityOnMap(0, true);
        setMarkerVisibilityOnMap(1, true);
    }

    public void hideAllMarkers(){
        setMarkerVisibilityOnMap(0, false);
        setMarkerVisibilityOnMap(1, false);
    }

    // Mode: 0 --> fixed markers, 1 --> cursur surveys
    public void setMarkerVisibilityOnMap(int mode, boolean showMark){
        // Applies the visibility to every profile's markers of the given kind.
        for (Markers.ProfileMarkerData profileMarkerData: MainActivity.mrk.profileMarkerDataHashMap.values()) {
            profileMarkerData.setVisibilityOnMap(showMark, mode);
        }
    }

    // Hide all opened info windows
    public void hideAllInfoWindowsForMapMarkers(){
        for (Markers.ProfileMarkerData profileMarkerData: MainActivity.mrk.profileMarkerDataHashMap.values()) {
            // Mode: 0 --> fixed markers, 1 --> cursur surveys
            profileMarkerData.hideAllInfoWindows(0);
            // Closes the info windows of both marker kinds in every profile.
            profileMarkerData.hideAllInfoWindows(1);
        }
    }


    private void userMapShot(){

        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                // The file name holds the profile name and the current time in milliseconds, so
                // repeated captures do not overwrite each other.
                String fullPath = String.format(Locale.ENGLISH, "%1$s/Export/OperatorScreenShots/%2$s_mapcapture_%3$d.jpg",
                        MainActivity.currentProjectDirectory.getAbsolutePath(), MainActivity.currentProfileName, System.currentTimeMillis());
                try (FileOutputStream out = new FileOutputStream(fullPath)) {
                    snapshot.compress(Bitmap.CompressFormat.JPEG, compressFactor, out);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        mMap.snapshot(callback);
    }

    //---------------------------------------------------------trace view feature-------------------------------------------------------------------------------------

    public void updateTraceViewToolBarText(){
        // Runs only while the trace toolbar is visible; the tick calls it in trace view.
        if(traceViewerBottomToolbar.getVisibility() == View.VISIBLE){
            cursorOneSampleTv.setText("Sample: " + gameView.traceModeHandler.traceCursor[0].currentSample);
            cursorTwoSampleTv.setText("Sample: " + gameView.traceModeHandler.traceCursor[1].currentSample);
            // Mode 16 values are shown as whole numbers, all other modes with two decimals.
            if(MainActivity.prmView.mea_mode == 16){
                cursorOneValueTv.setText("V1: " + lowBitFormatter.format(gameView.traceModeHandler.traceCursor[0].currentValue));
                cursorTwoValueTv.setText("V2: " + lowBitFormatter.format(gameView.traceModeHandler.traceCursor[1].currentValue));
            } else {
                cursorOneValueTv.setText("V1: " + highBitFormatter.format(gameView.traceModeHandler.traceCursor[0].currentValue));
                cursorTwoValueTv.setText("V2: " + highBitFormatter.format(gameView.traceModeHandler.traceCursor[1].currentValue));
            }
            traceCursorTraceTv.setText("Trace: " + gameView.traceModeHandler.currentTrace);
            traceCursorVppTv.setText( gameView.traceModeHandler.vppMax + "");

            // The time difference is shown in ns and its inverse frequency in MHz.
            traceCursorDtTv.setText(timeFormatter.format(gameView.traceModeHandler.deltaT)+ " [ns]");
            traceCursor1divDtTv.setText(frequencyFormatter.format(gameView.traceModeHandler.frequency)+ " [MHz]");
            traceCursorStandardDeviationTv.setText(gameView.traceModeHandler.standardDeviation + "");
        }
    }
    //----------------------------------TRACE VIEW---------------------------------------------

    public void setTraceCursor(int index) {
        // Selects the trace cursor and syncs the arrow popup and both radio buttons to it.
        gameView.traceModeHandler.setCurrentCursor(index);
        traceArrowsPopup.initRadioButtons(index);
        if (index == 0) {
            cursorOneRadioBtn.setChecked(true);
            cursorTwoRadioBtn.setChecked(false);
        } else {
            cursorOneRadioBtn.setChecked(false);
            cursorTwoRadioBtn.setChecked(true);
        }
    }
    //----------------------------MANUAL/AUTO TRIG---------------------------------------


    public boolean trigManual(){
        // Sends one manual trigger and waits up to about two seconds for the server to confirm the
        // trace. It runs from trigManualAsync's onPreExecute, so the UI thread is busy for that
        // time. On success the sound plays and trig_ind rises; otherwise traces collected since
        // are undone.
        if(gameView.traceViewMode)
            if(traceSettingsPop.saveSettings()) {
                // In trace view, saved settings are confirmed by a custom toast shown again on
                // each 100 ms tick for half a second.
                Toast toast = new Toast(this);
                View v = LayoutInflater.from(this).inflate(R.layout.custom_toast_message, null);
                toast.setView(v);
                CountDownTimer countDownTimer = new CountDownTimer(500, 100) {
                    @Override
                    public void onTick(long l) {
                        toast.show();
                    }

                    @Override
                    public void onFinish() {
                        toast.cancel();
                    }
                };
                toast.setGravity(Gravity.CENTER, 0, 600);
                toast.show();
                countDownTimer.start();
            }
        boolean flag = false;
        // Cleared before sending, so only a confirmation of this trigger ends the wait.
        MeasurementFunctions.missedTraceIsOk.set(false);
        try {
            // The command carries the channel index (int_chn - 1), the trigger number and the
            // stack count; a send failure returns false without waiting.
            MainActivity.Client.sendSafeCommand(2000, 15, 0, MainActivity.prmAnt.int_chn - 1, trig_ind, MainActivity.prmAnt.stacks);
        } catch (UDP_Client.EthException e){
            Log.d("Trig", "Ethernet Error: " + e.err_code);
            return false;
        }
        int i = 0;
        // About 2000 one-millisecond sleeps before giving up.
        while (!MeasurementFunctions.missedTraceIsOk.get()) {
            SystemClock.sleep(1);
            if (i++ >= 2000) {
                Log.d("traceViewBug", "timeOut");
                break;
            }
        }
        if (MeasurementFunctions.missedTraceIsOk.get()) {
            // trig_ind rises only on success, so the title count shows confirmed triggers.
            sound_pool.play(trigSound, 1, 1, 2, 0, 1);
            trig_ind += 1;

            setMyTitle();
            flag = true;
        } else {
            // Immediately undo all the traces that have been collected meanwhile
            synchronized (UDP_Server.TracesLock) {
                // For each channel whose write position cbuf2 moved away from cbuf1_f, the
                // position is set back and the traces of this trigger number are undone, under
                // TracesLock so the server thread cannot add traces meanwhile.
                int[] c1 = new int[2];
                    c1[0] = MainActivity.Server.cbuf1_f[0];
                    c1[1] = MainActivity.Server.cbuf1_f[1];
                int[] c2 = new int[2];
                    c2[0] = MainActivity.Server.cbuf2[0];
                    c2[1] = MainActivity.Server.cbuf2[1];
                if (c2[0] != c1[0]) {
                    MainActivity.Server.cbuf2[0] = c1[0];
                    MainActivity.Server.undoTraces(0, trig_ind);
                }
                if (c2[1] != c1[1]) {
                    MainActivity.Server.cbuf2[1] = c1[1];
                    MainActivity.Server.undoTraces(1, trig_ind);
                }
            }
        }
        return flag;
    }



    //---------------------------------------------------------Game feature-------------------------------------------------------------------------------------

    public void startTestMode() {

        // Developer test loop for one operator: every five seconds it starts a measurement with a
        // random marker type, or during one performs a random crosshair, zoom or channel action,
        // and stops after 100000 traces on channel 0.
        new Thread(()-> {

            while (backgroundThreadIsRunning.get()) {
                if (MeasurementFunctions.getProjectType() == MeasurementFunctions.ProjectType.FILE_MODE) continue;
                if (testFlag && MainActivity.tCon.isConnected()) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // to start measurement
                    if (!MainActivity.measureMode.get() && !MainActivity.Server.restoring) {
                        Log.d("testMode_debug", "start measurement: ");

                        runOnUiThread(() -> {

                            // UI work is posted to the UI thread; the play button's own handler
                            // then starts the measurement.
                            setMarkerType(MainActivity.mrk.standardFiles.get(markerStandardFileIndex).markerTypes.get(new Random().nextInt(MainActivity.mrk.standardFiles.get(markerStandardFileIndex).markerTypes.size())));
                            // Initialize it to be manipulated in the test mode
                            if (!manualControlPopupWindow.pop.isShowing()) manualControlPopupWindow.show();
                            topToolbarPlayImgBtn.performClick();
                        });

                    } else if (MainActivity.measureMode.get() && !MainActivity.Server.restoring) {
                        // nextInt(4) yields 0 to 3.
                        int i = new Random().nextInt(4);

                        switch (i) {
                            case 0:
                                runOnUiThread(() -> {
                                    gameView.crossHair.setPosition((new Random()).nextInt(1000), (new Random()).nextInt(500));
                                    manualControlPopupWindow.enterButton.performClick();
                                });
                                break;
                            case 1:
                                runOnUiThread(() -> {
                                    manualControlPopupWindow.zoomInImgBtn.performClick();
                                    gameView.zoom(2.0f, gameView.crossHair.fingerX, gameView.crossHair.fingerY - gameViewShiftY - gameView.yShift[gameView.crossHair.currentChannel]);
                                });
                                break;
                            case 2:
                                runOnUiThread(() -> gameView.zoom(0.5f, gameView.crossHair.fingerX, gameView.crossHair.fingerY - gameViewShiftY - gameView.yShift[gameView.crossHair.currentChannel]));
                                break;
                            case 3:
                                runOnUiThread(() -> {
                                    gameView.setChannel(new Random().nextInt(5));
                                    setChannelSegButton();
                                });
                                break;
                            case 4:
                                runOnUiThread(this::undoMarker);
                                break;
                        }


                        // Ends the test measurement once channel 0 has received more than 100000
                        // traces.
                        if (MainActivity.Server.tracesCome[0] > 100000) {
                            Log.d("testMode_debug", "stop: ");
                            runOnUiThread(() -> topToolbarStopImgBtn.performClick());
                        }
                    }
                }

            }

        }).start();
    }

    public void runBackgroundThread() {

        // The Handler is created on the thread calling this method (onStart's UI thread), so every
        // posted tick runs on the UI thread while the worker only sleeps and posts.
        Handler handler = new Handler();
        Runnable runnable = () -> {
            // An array so the posted lambdas can update the last storage check time.
            long[] prevCheckTime = {0, 0};
            while (backgroundThreadIsRunning.get()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // One tick every ten milliseconds, while backgroundThreadIsRunning is true.
                handler.post(() -> {
                    // The map loading overlay is removed once onMapReady has finished and the map
                    // is ready.
                    if (MainActivity.prmView.mapViewMode && allowMapView) {
                        if (onMapReadyIsDone && MainActivity.prmView.mapIsReady) {
                            mapProgressBar.setVisibility(View.GONE);
                            mapInitText.setVisibility(View.GONE);
                            mapLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary, null));
                        }

                    }
                    // Battery and GPS displays refresh at most every 100 ms.
                    if (System.currentTimeMillis() > prevGpsCheck + 100) {
                        if (showBattery) {
                            // During a measurement, unless manually triggered, the battery value
                            // comes from the server's data; otherwise it comes from the connection
                            // object.
                            if (MainActivity.measureMode.get() && MainActivity.prmView.t_source != Constants.TRIG_MANUAL) {
                                showBatteryLevelNew(MainActivity.Server.battery, topToolbarBatteryImgBtn);
                                Log.d("battery_debug","server: ");
                            } else {
                                showBatteryLevelNew(MainActivity.tCon.batteryLevel, topToolbarBatteryImgBtn);
                                Log.d("battery_debug","tCon");
                            }

                        }

                        // Outside file mode the precision marker symbol, GPS state, GPS icon and
                        // any open GPS dialog are refreshed.
                        if (MeasurementFunctions.getProjectType() != MeasurementFunctions.ProjectType.FILE_MODE) {
                            showPrecisionMarkerSymbol(isPrecisionMarkerAvailable());
                            runOnUiThread(() -> {
                                MainActivity.Server.gps.updateGpsStatus();
                                MainActivity.Server.gps.generateGPSMessage();
                                topToolbarGpsStatusImgBtn.setImageDrawable(MainActivity.Server.gps.gpsSymbolDrawable);
                                if (alertGPS != null) {
                                    alertGPS.setMessage(MainActivity.Server.gps.gpsInfoString);
                                }
                            });
                        }


                        prevGpsCheck = System.currentTimeMillis();
                    }
                    // In dual view on the first profile, the previous-profile radargram's marker
                    // list is emptied on each tick.
                    if (dualViewMode) {
                        if (measurementFunctions.getCurrentProfileNumber() == 1) {
                            gameView.radargrams[2].markerLayer.radargramMarkers.clear();
                        }
                    }

                    // Map and trace toolbar updates are skipped while the layout is being changed.
                    if (!orientationIsChanging) {
                        if(MeasurementFunctions.getProjectType()!= MeasurementFunctions.ProjectType.FILE_MODE){
                            updateMap();
                        }
                    }
                    if (gameView.traceViewMode) {
                        if (!orientationIsChanging) {
                            updateTraceViewToolBarText();
                        }
                    }
                    if (MainActivity.measureMode.get()) {
                        // A reference-line multi-line project with automatic direction shows the
                        // popup once the direction is known and no reference line has been set,
                        // unless an old profile is being continued.
                        if (MeasurementFunctions.getProjectType() == MeasurementFunctions.ProjectType.M_LINE &&
                                ConfigMLProjectActivity.ml_project_type == ConfigMLProjectActivity.MLProjectType.REF_LINE &&
                                MainActivity.prmView.autoMeasurementDirection &&
                                MainActivity.Server.measurementDirectionHasBeenSet &&
                                !referenceLineMarkerHasBeenSet && !multiLinePopupWindow.pop.isShowing() &&
                                !MeasurementFunctions.continueOnOldProfile
                        ) {
                            multiLinePopupWindow.show();
                        }
                        // The wheel has moved back past the tolerance: reverse the measurement direction and restart
                        if (MainActivity.prmAnt.t_source == Constants.TRIG_WHEEL &&
                                !MainActivity.Server.measurementDirectionHasBeenSet &&
                                MainActivity.Server.curWheelPos * MainActivity.prmAnt.m_dir < MainActivity.Server.wheelMaxPos - (int) (MainActivity.prmAnt.wheel[MainActivity.prmAnt.cur_wheel].calibration * .01) &&
                                !MainActivity.Server.halted) {
                            // The recording is halted while the direction flips; the commands are
                            // sent and buffers cleared, then recording resumes in the new
                            // direction.
                            MainActivity.Server.halted = true;
                            Log.d("auto_debug_change", "direction has changed: ");
                            // Direction is flipped in the antenna, view and header copies alike.
                            MainActivity.prmAnt.m_dir = (byte) -MainActivity.prmAnt.m_dir;
                            MainActivity.prmView.mea_dir = MainActivity.prmAnt.m_dir;
                            MainActivity.hdr.mea_dir = MainActivity.prmView.mea_dir;
                            try {
                                // A failure of this first command is ignored; failures of the next
                                // two are printed.
                                MainActivity.Client.sendSafeCommand(3000, 13, 0);
                            } catch (UDP_Client.EthException ignored) {
                            }
                            try {
                                MainActivity.Client.sendSafeCommand(200, 8, 0, MainActivity.prmAnt.m_dir);
                            } catch (UDP_Client.EthException e) {
                                e.printStackTrace();
                            }
                            // Last trace counters of both channels restart at 0 for the new
                            // direction.
                            MainActivity.prmView.channel[0].lastTrace = 0;
                            MainActivity.prmView.channel[1].lastTrace = 0;
                            try {
                                MainActivity.Client.sendSafeCommand(600, 12, 0);
                            } catch (UDP_Client.EthException e) {
                                e.printStackTrace();
                            }
                            // The direction icon is set right away and its tooltip is posted.
                            if (MainActivity.prmAnt.m_dir == -1) {
                                topToolbarDirectionImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.reverse_symbol));
                                runOnUiThread(() -> {
                                    TooltipCompat.setTooltipText(topToolbarDirectionImgBtn, this.getString(R.string.radargram_activity_measurement_direction_backward));
                                });
                            } else if (MainActivity.prmAnt.m_dir == 1) {
                                topToolbarDirectionImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.forward_symbol));
                                runOnUiThread(() -> {
                                    TooltipCompat.setTooltipText(topToolbarDirectionImgBtn, this.getString(R.string.radargram_activity_measurement_direction_forward));
                                });
                            }
                            if (MainActivity.prmAnt.m_dir == -1) {
                                topToolbarDirectionImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.reverse_symbol));
                            } else if (MainActivity.prmAnt.m_dir == 1) {
                                topToolbarDirectionImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.forward_symbol));
                            }
                            MainActivity.Server.initBuffers();
                            // Cleared at the end, and the loop condition also requires it false,
                            // so one reversal is handled per tick.
                            MainActivity.Server.halted = false;
                        }
                        // Wi-Fi is watched only when the antenna is not reached through a hotspot.
                        if (!MainActivity.prmView.hotSpotMode) {
                            checkWifi();
                        }
                        // Free space is checked every ten seconds. Below 512 MB a dialog appears,
                        // the UI thread sleeps one second, and the measurement stops with
                        // needToSend true.
                        if (System.currentTimeMillis() > prevCheckTime[0] + 10000) {
                            boolean hasEnoughSpace = checkAvailableStorageDuringMeasurement(512);
                            if (!hasEnoughSpace) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                stopMeasurement(true);
                            }

                            prevCheckTime[0] = System.currentTimeMillis();
                        }
                    }
                    // listenOnAdc clears dacAdcThreadIsReady before its thread starts, so later
                    // ticks do not start a second listener.
                    if (MainActivity.prmView.dacAdcUserWantsToListen && MainActivity.prmView.dacAdcThreadIsReady) {
                        listenOnAdc();
                    }
                });
            }
        };
        new Thread(runnable).start();


    }

    public void checkWifi() {
        // Acts only when the network id differs from the last one seen; each change is logged to
        // the temperature logger's Wi-Fi rows with time and name.
        if (wifiManager != null) {
            info = wifiManager.getConnectionInfo();
            if (info != null) {
                currentNetworkId = info.getNetworkId();
                if (prevNetworkId != currentNetworkId) {
                    Date date = Calendar.getInstance().getTime();
                    String ssidName;
                    // -1 means no Wi-Fi network: a message with a stop button appears and the
                    // alarm rings.
                    if (currentNetworkId == -1) {
                        ssidName = this.getString(R.string.radargram_activity_no_wifi_ssid);
                        String message = this.getString(R.string.radargram_activity_no_wifi_ssid) + "\n\n" + String.format(this.getString(R.string.radargram_activity_no_wifi_time), date) + "\n\n" + this.getString(R.string.radargram_activity_no_wifi_title1) + "\n" + this.getString(R.string.radargram_activity_no_wifi_title2);
                        progressBarPop.show(message, false);
                        progressBarPop.showStopBtn(true);
                        alarm.play();
                    } else {
                        ssidName = info.getSSID();
                        // A network other than the one connected at start gets a warning without
                        // the alarm; the expected one closes the message and silences the alarm.
                        if (currentNetworkId != MainActivity.connectedNetworkId) {
                            String message = String.format(this.getString(R.string.radargram_activity_unknown_wifi_title), ssidName) + "\n\n" + String.format(this.getString(R.string.radargram_activity_no_wifi_time), date);
                            progressBarPop.show(message, false);
                            progressBarPop.showStopBtn(true);
                        } else {
                            progressBarPop.hide();
                            progressBarPop.showStopBtn(false);
                            alarm.stop();
                        }
                    }
                    prevNetworkId = currentNetworkId;

                    MainActivity.temperatureLogger.wifiRows.add(MainActivity.Server.timeStampFormater.format(date) + "\t" + ssidName + "\r\n");
                }

            }
        }
    }

    private boolean checkAvailableStorage(double requestedMegaBytes) {
        // Free bytes on the app's external files directory become MiB after dividing by 1024
        // twice. Exactly 512 MiB fails, since more than the request is needed.
        double availableStorage = new File(this.getExternalFilesDir(null).toString()).getFreeSpace();
        Log.d("available_storage_debug", "availableStorage: " + availableStorage);
        availableStorage = availableStorage / 1024 / 1024;
        if (availableStorage > requestedMegaBytes) {
            return true;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog can only be closed with OK.
            builder.setCancelable(false);
            builder.setTitle(this.getString(R.string.radargram_activity_not_enough_space_title));
            builder.setMessage(this.getString(R.string.radargram_activity_not_enough_space_message));
            builder.setPositiveButton(R.string.ok_button_text, (dialog, which) -> {
                dialog.cancel();

            });

            builder.show();
            return false;

        }
    }

    private boolean checkAvailableStorageDuringMeasurement(double requestedMegaBytes) {
        // Same test as checkAvailableStorage, with a message for an ongoing measurement.
        double availableStorage = new File(this.getExternalFilesDir(null).toString()).getFreeSpace();
        Log.d("available_storage_debug", "availableStorage: " + availableStorage);
        availableStorage = availableStorage / 1024 / 1024;
        if (availableStorage > requestedMegaBytes) {
            return true;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(this.getString(R.string.radargram_activity_not_enough_space_title));
            builder.setMessage(this.getString(R.string.radargram_activity_not_enough_space_message_measurement));
            builder.setPositiveButton(R.string.ok_button_text, (dialog, which) -> {
                dialog.cancel();

            });

            builder.show();
            return false;

        }
    }


    public void askIncorrectPosSystem() {
        // The message names what is wrong: a .tsp project with GPS selected, or a GPS project with
        // the total station selected.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        if (GPS.isTspProject) {
            builder.setTitle(this.getString(R.string.radargram_activity_incorrect_gps_title));
            builder.setMessage(this.getString(R.string.radargram_activity_incorrect_gps_message1) + "\n\n" + this.getString(R.string.radargram_activity_incorrect_gps_message2));
        } else {
            builder.setTitle(this.getString(R.string.radargram_activity_incorrect_station_title));
            builder.setMessage(this.getString(R.string.radargram_activity_incorrect_station_message1) + "\n\n" + this.getString(R.string.radargram_activity_incorrect_station_message2));
        }


        builder.setPositiveButton(this.getResources().getText(R.string.ok_button_text),
                (dialog, which) -> dialog.dismiss());

        builder.show();

    }

    public void askIncorrectWheel() {
        // OK takes the user to MainActivity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(this.getString(R.string.radargram_activity_incorrect_wheel_title));
        builder.setMessage(this.getString(R.string.radargram_activity_incorrect_wheel_message1) + "\n" + this.getString(R.string.radargram_activity_incorrect_wheel_message2));

        builder.setPositiveButton(this.getResources().getText(R.string.ok_button_text),
                (dialog, which) -> {
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    dialog.dismiss();
                });

        builder.show();

    }

    public void askContinueOnProfile() {
        // Shows the stored profile's header (trigger source, interval, samples and data mode) and,
        // on OK, prepares MeasurementFunctions to append to it.
        String s_value;
        // Time-triggered profiles show the time interval; the others show the distance interval.
        if (MainActivity.hdr.t_source == Constants.TRIG_TIME) {
            s_value = String.format(this.getString(R.string.radargram_activity_time_interval), MainActivity.hdr.tInterval);
        } else {
            s_value = String.format(this.getString(R.string.radargram_activity_distance_interval),
                    MainActivity.prmView.formatDistanceInterval(MainActivity.hdr.userDInt));
        }
        String dataModeString =
                String.format(this.getString(R.string.radargram_activity_continue_profile_data_mode), MainActivity.hdr.mea_mode);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(this.getString(R.string.radargram_activity_continue_profile_title));
        String message = String.format(this.getString(R.string.radargram_activity_continue_profile_name), MainActivity.currentProfileName) + "\n\n" +
                this.getString(R.string.radargram_activity_continue_profile_parameters) + "\n\n" +
                String.format(this.getString(R.string.radargram_activity_continue_profile_trig_source), MainActivity.hdr.tSource) + "\n" + s_value + "\n" +
                String.format(this.getString(R.string.radargram_activity_continue_profile_samples), MainActivity.hdr.samples) + "\n" + dataModeString + "\n\n" +
                this.getString(R.string.radargram_activity_continue_profile_message1) + "\n" +
                this.getString(R.string.radargram_activity_continue_profile_message2);
        builder.setMessage(message);

        builder.setPositiveButton(this.getResources().getText(R.string.ok_button_text),
                (dialog, which) -> {
                    // The header's last traces, relative start and direction, and start date and
                    // time are carried over so the new traces continue the old profile.
                    MeasurementFunctions.continueOnOldProfile = true;
                    MeasurementFunctions.extraTraces[0] = gameView.radargrams[0].lastTraceInFile;
                    MeasurementFunctions.extraTraces[1] = gameView.radargrams[1].lastTraceInFile;
                    MeasurementFunctions.previousRelativeStart = MainActivity.hdr.rel_start;
                    MeasurementFunctions.previousRelativeDirection = MainActivity.hdr.rel_dir;
                    MeasurementFunctions.previousStartDate = MainActivity.hdr.hDate;
                    MeasurementFunctions.previousStartTime = MainActivity.hdr.startTime;
                    int posSystemMode = MainActivity.prmView.posSystemMode;
                    Log.d("create_debug", "measurementFunctions.extraTraces[0]: " + MeasurementFunctions.extraTraces[0]);
                    // The measurement starts only when the current parameters pass
                    // MeasurementFunctions' check against the stored profile.
                    if (measurementFunctions.checkParametersBeforeContinue()) {
                        startMeasurement();
                    }
                    dialog.dismiss();
                });
        builder.setNegativeButton(this.getResources().getText(R.string.cancel_button_text),
                (dialog, which) -> {
                    dialog.dismiss();
                });


        builder.show();

    }
    public void showBatteryLevelNew(int batteryLevel, ImageButton imageButton) {
        // Nothing is drawn until the button has been laid out with a non-zero size.
        if (imageButton == null) {
            return;
        }
        if (imageButton.getWidth() > 0 && imageButton.getHeight() > 0) {
            // Without an antenna connection the level counts as 0, which draws only the grey
            // outline.
            if (!MainActivity.tCon.isConnected()) {
                batteryLevel = 0;
            }
            // The tip is a twelfth of the width and the body half the button height. For a 48 by
            // 40 button the body is 44 by 20 and the tip 4 wide, drawn from y 6 to 12.
            int factor = 12;
            int battery_nipple_width = imageButton.getWidth() / factor;
            int bm_rect_width = imageButton.getWidth() - battery_nipple_width;
            int bm_rect_height = imageButton.getHeight() / 2;
            int bm_nipple_height = bm_rect_height / 3;
            int battery_nipple_x_pos = imageButton.getWidth() - battery_nipple_width;
            Bitmap bitmap = Bitmap.createBitmap(imageButton.getWidth(), bm_rect_height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            int rectDraw = 4;


            paint.setColor(Color.GRAY);

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(4);

            canvas.drawRect(0, 0, bm_rect_width, bm_rect_height, paint);
            canvas.drawRect(battery_nipple_x_pos, bm_nipple_height, imageButton.getWidth(), bm_nipple_height * 2, paint); //draw nipple
            // The voltage text is the raw level divided by 1760, taken before any clamping.
            float voltage = ((float) batteryLevel / 1760);
            DecimalFormat df = new DecimalFormat("##.#");
            this.voltage = df.format(voltage);
            if (batteryLevel > 0) {
                int yellow = 15860;
                int green = 14100;
                int max = 18500;
                int min = 13220;
                // Below 14100 is red, below 15860 yellow, and 15860 and above green.
                if (batteryLevel < green) {
                    paint.setColor(Color.RED);
                } else if (batteryLevel < yellow) {
                    paint.setColor(Color.YELLOW);
                } else {
                    paint.setColor(Color.GREEN);
                }
                // The level is clamped to 13220 through 18500 before the fill is worked out.
                batteryLevel = Math.max(batteryLevel, min);
                batteryLevel = Math.min(batteryLevel, max);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                // 5280 is max minus min, so the fraction runs from 0 to 1: 15860 gives 0.5, shown
                // as "50".
                float batteryPercentage = ((float) (batteryLevel - min) / (5280));
                DecimalFormat batDf = new DecimalFormat("###");
                batteryPercentageString = batDf.format(batteryPercentage * 100);
                Log.d("battery_debug", "batteryLevel: "+batteryLevel);
                Log.d("battery_debug", "batteryPercentage: "+batteryPercentage);
                // The fill leaves a 4 px border; at 0.5 on a 44 px body it ends at 20 px.
                canvas.drawRect(rectDraw, rectDraw, (bm_rect_width - rectDraw) * batteryPercentage, bm_rect_height - rectDraw, paint);
            }
            // The message uses the clamped level, and the tooltip shows more detail in developer
            // mode.
            batteryMessage = "\n" + String.format(this.getString(R.string.radargram_activity_battery_message), batteryLevel);
            runOnUiThread(() -> {
                imageButton.setImageBitmap(bitmap);
                if (MainActivity.prmView.developerMode) {
                    TooltipCompat.setTooltipText(imageButton,"Battery: "+batteryPercentageString+"% " +
                            "("+this.voltage +" V) "+batteryMessage);
                }else{

                    TooltipCompat.setTooltipText(imageButton, String.format(
                            this.getString(R.string.radargram_activity_battery_percentage),
                            batteryPercentageString)+" %");
                }

            });
        }

    }

    public void listenOnAdc() {

        // Reads the ADC every half second on its own thread while the user listens, and shows the
        // voltage in the trace settings popup.
        Runnable runnable = () -> {
            while (MainActivity.prmView.dacAdcUserWantsToListen) {
                // The flag stays cleared while this thread runs and is set again once listening
                // ends. The periodic tick calls listenOnAdc only while it is set.
                MainActivity.prmView.dacAdcThreadIsReady = false;
                try {
                    // Builds the payload for command 65 with the channel from getChannelToSend.
                    byte[] payload = MainActivity.prmView.convertPayloadForAdcDacCommands((byte) 65, getChannelToSend(), (byte) 0, (byte) 0);
                    byte[] result = MainActivity.newUDPClient.sendCommand(
                            (byte) 0xAA,
                            (byte) 65,
                            payload);

                    // The voltage is decoded from bytes 15 and 19 of the reply; a missing or short
                    // reply throws, and the exception is only printed before the next try.
                    double adcVoltage = MainActivity.prmView.convertBytesToVoltageForAdcCommand(getChannelToSend(), result[15], result[19]);
                    Log.d("dac_adc", "answer = " + Arrays.toString(result));
                    Log.d("dac_adc", "adcVoltage = " + adcVoltage);
                    runOnUiThread(() -> {
                        traceSettingsPop.dacAdcListenerVoltageText.setText(String.format(Locale.ENGLISH, "%.2f V", adcVoltage));
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }


                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            // When listening ends, the flag lets a later tick start a new listener and the voltage
            // text is cleared.
            MainActivity.prmView.dacAdcThreadIsReady = true;
            runOnUiThread(() -> {
                traceSettingsPop.dacAdcListenerVoltageText.setText("");
            });
        };
        // Cleared before the thread starts, so the ticks that come before it runs cannot start a
        // second one.
        MainActivity.prmView.dacAdcThreadIsReady = false;
        new Thread(runnable).start();


    }

    byte getChannelToSend() {
        // ADC channel 1 is sent as 0 and channel 2 as 1; every other value, 0 included, is sent as
        // 2.
        byte channelToSend = 1;
        if (MainActivity.prmView.dacAdcCurrentChannel == 1) {
            channelToSend = 0;
        } else if (MainActivity.prmView.dacAdcCurrentChannel == 2) {
            channelToSend = 1;
        } else {
            channelToSend = 2;
        }
        return channelToSend;
    }

    @Override
    public void test() {

    }

    @Override
    public void updateRadiogramToolbarFromPop() {

    }


    /* Handles the touch gestures on the radargram view */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Each touch first reads the view's screen position again. A touch on the crosshair starts
         * dragging it. Otherwise the crosshair is handed to the visible radargram under the
         * finger, and is moved to the finger when it was showing on another channel.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            Log.d( "which method?", "RadargramActivity.onDown has been called." );
            //first, we obtain the position of the sim canvas on the screen
            int[] coord = new int[2];
            gameView.getLocationOnScreen( coord );
            gameViewShiftX = coord[0];
            gameViewShiftY = coord[1];

            // The crosshair rectangle is in view coordinates, so the screen offset is taken off
            // the raw event position.
            if (gameView.crossHair.crossHairRect.contains( (int) e.getX() - gameViewShiftX,
                    (int) e.getY() - gameViewShiftY) ) {
                draggingCursor = true;
                return true;
            }
            draggingCursor = false;
            if(gameView.radargrams != null){
                for (Radargram r : gameView.radargrams) {
                    if(r.isVisible) {
                        if (r.getRadargramRect().contains( (int) e.getX() - gameViewShiftX,
                                (int) e.getY() - gameViewShiftY )) {
                            // The crosshair takes over the touched radargram's vertical scroll.
                            gameView.crossHair.setVScroll(r.vScroll);
                            if(gameView.crossHair.isVisible){
                                if(gameView.crossHair.currentChannel != r.channel){
                                    setCrossHairViaFinger( e );
                                }
                            }
                            // In dual view the previous-profile radargram is addressed as channel
                            // + 2 and the crosshair is flagged as on the previous profile, which
                            // blocks markers there.
                            if(gameView.dualViewModeIsEnabled) {
                                if (r.isDualViewProfile) {
                                    gameView.crossHair.setCurrentChannel( r.channel, gameView.yShift[r.channel + 2] );
                                    gameView.crossHair.setRadargramIndex(r.channel + 2);
                                    gameView.crossHair.onPreviousProfile = true;
                                    break;
                                } else {
                                    gameView.crossHair.setCurrentChannel( r.channel, gameView.yShift[r.channel] );
                                    gameView.crossHair.setRadargramIndex(r.channel);
                                    gameView.crossHair.onPreviousProfile = false;
                                    break;
                                }
                            } else {
                                gameView.crossHair.setCurrentChannel( r.channel, gameView.yShift[r.channel] );
                                gameView.crossHair.setRadargramIndex(r.channel);
                                gameView.crossHair.onPreviousProfile = false;
                                break;
                            }
                        }
                    }
                }
            }
            // The loop stops at the first radargram hit.
            return super.onDown( e );
        }

        /**
         * distanceX and distanceY are the previous position minus the new one, so they are negated
         * wherever the content follows the finger. Crosshair drags, trace view, the scroll box and
         * zero-level drags are checked, in that order, before normal scrolling.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.d( "which method?","RadargramActivity.GestureListener.onScroll has been called." );

            //move the crosshair if it has been locked on by the user
            if (draggingCursor) {
                // The stored position moves by the full pixel distance, while the crosshair itself
                // moves by that distance divided by the scale factor.
                calculateCrossHairPositionOnDrag( (int) -distanceX, (int) -distanceY );
                //correct the finger position due to the application zoom factor
                gameView.crossHair.move( (int) (-distanceX / gameView.scaleFactor),
                        (int) (-distanceY / gameView.scaleFactor) );

                // In layouts with more than one radargram the crosshair switches to the radargram
                // its new position lies in.
                if (gameView.currentChannel > 1) {
                    //figure out what radargram to move the crosshair towards
                    for (Radargram r : gameView.radargrams) {
                        if(r.isVisible) {
                            if (r.getRadargramRect()
                                    .contains( (int) gameView.crossHair.fingerX, (int) gameView.crossHair.fingerY )) {
                                if (gameView.dualViewModeIsEnabled) {
                                    if (r.isDualViewProfile) {
                                        gameView.crossHair.setCurrentChannel( r.channel, gameView.yShift[r.channel + 2] );
                                        gameView.crossHair.setRadargramIndex(r.channel + 2);
                                        gameView.crossHair.onPreviousProfile = true;
                                        break;
                                    } else {
                                        gameView.crossHair.setCurrentChannel( r.channel, gameView.yShift[r.channel] );
                                        gameView.crossHair.setRadargramIndex(r.channel);
                                        gameView.crossHair.onPreviousProfile = false;
                                        break;
                                    }
                                } else {
                                    gameView.crossHair.setCurrentChannel( r.channel, gameView.yShift[r.channel] );
                                    gameView.crossHair.setRadargramIndex(r.channel);
                                    gameView.crossHair.onPreviousProfile = false;
                                    break;
                                }
                            }
                        }
                    }
                }
                return true;
            }

            // In trace view, unless persistence shows all traces, the gesture scrolls the trace.
            if (gameView.traceViewMode && !gameView.traceModeHandler.persistenceAll) {
                //trace moving forwards and backwards
                gameView.traceModeHandler.scrollHorizontal( distanceX );
                // Any scroll closes the marker edit popup.
                gameView.traceModeHandler.scrollVertical( distanceY );

                return true;
            }
            // with normal radargram view
            editMarkerPopupWindow.close();

            // Outside a measurement, horizontal movement turns on the scroll box.
            if (distanceX != 0 && !MainActivity.measureMode.get()) {
                gameView.horizontalScaleRadargram.setScrollBoxMode( true );
            }
            // A drag inside the horizontal scale moves its scroll box; lifting the finger then
            // scrolls to that trace through onTouchEvent.
            if (!MainActivity.measureMode.get() && !simulationsMode
                    && gameView.horizontalScaleRadargram.scrollBoxMode
                    && gameView.horizontalScaleRadargram.gethScaleRect()
                    .contains( (int) e2.getX() - gameViewShiftX, (int) e2.getY() - gameViewShiftY )) {
                gameView.horizontalScaleRadargram.setManualScrollMode( true );
                if(gameView.horizontalScaleRadargram.scrollBoxMode) {
                    gameView.horizontalScaleRadargram.setScrollBoxScroll((int) -distanceX);
                }

                return true;
            }

            // Outside manual scroll mode, a vertical scale in zero-level mode takes the vertical
            // movement as a zero level change.
            if(!gameView.horizontalScaleRadargram.manualScrollMode) {
                /*we also play with the zero level position here*/
                boolean zeroChange = false;
                // Every visible scale in zero-level mode takes the change.
                for (VerticalScaleRadargram v : gameView.verticalScaleRadargrams) {
                    if (v.isVisible) {
                        if (v.changeZeroLevelMode) {
                            v.setZeroLevel( -distanceY );
                            zeroChange = true;
                        }
                    }
                }

                boolean manualZeroDrag = false;
                // A drag on a vertical scale that is not in zero-level mode scrolls nothing.
                for (VerticalScaleRadargram v : gameView.verticalScaleRadargrams) {
                    if (v.isVisible) {
                        if (!v.changeZeroLevelMode && v.getVScaleRect()
                                .contains( (int) e2.getX() - gameViewShiftX, (int) e2.getY() - gameViewShiftY )) {
                            manualZeroDrag = true;
                            break;
                        }
                    }
                }


                /*lastly, if there was no zero level adjust in process, scrolling is alright*/
                if (!manualZeroDrag && !zeroChange) {
                    /*we will use the distance on x and y to scroll every active radargram */
                    startScrollHorizontalAll( (int) distanceX );

                    /*vertical scrolling is separate for every radargram, so we need to
                    check the position of the finger*/
                    if (gameView.currentChannel == 2) {
                        // In the combined layout only the radargram under the finger scrolls
                        // vertically; in other layouts all four scroll together.
                        if (gameView.radargrams[0].getRadargramRect()
                                .contains( (int) e2.getX() - gameViewShiftX, (int) e2.getY() - gameViewShiftY )) {
                            gameView.radargrams[0].scrollVertical( (int) distanceY );
                        }
                        if (gameView.radargrams[1].getRadargramRect()
                                .contains( (int) e2.getX() - gameViewShiftX, (int) e2.getY() - gameViewShiftY )) {
                            gameView.radargrams[1].scrollVertical( (int) distanceY );
                        }
                    } else {
                        gameView.radargrams[0].scrollVertical( (int) distanceY );
                        gameView.radargrams[1].scrollVertical( (int) distanceY );
                        gameView.radargrams[2].scrollVertical( (int) distanceY );
                        gameView.radargrams[3].scrollVertical( (int) distanceY );
                    }

                    //keep the popup's aim position in line with the crosshair
                    if (multiFunctionPopupWindow.mode == 1) {
                        // Target depth mode keeps its popup in step with the crosshair's depth.
                        multiFunctionPopupWindow.setAimPosition(
                                gameView.crossHair.aimedDepth, gameView.crossHair.aimedSample,
                                gameView.crossHair.currentChannel);
                    }
                } else {
                    // Zero-level drags end here without the crosshair update below.
                    return true;
                }
            }
            // A wanted crosshair is placed again from its stored trace and sample, so it stays on
            // the same data point while the view scrolls.
            if(MainActivity.prmView.userWantsCrossHair){
                calculateZoomFocusWithCrossHair();
            }

            // The gesture is reported as handled.
            return true;
        }

        /**
         * A double tap brings the crosshair up at the finger, and in quick mode places a marker at
         * once. It hides a visible crosshair unless hyperbola or target depth mode needs it. A
         * double tap on the previous profile's name reverses that profile.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d( "which method?", "RadargramActivity.onDoubleTap has been called." );


            // zoomTotal is synced to half the scale factor before converting pixels to traces.
            MainActivity.prmView.zoomTotal = gameView.scaleFactor / 2;
            // otherwise just activate/deactivate the crosshair

            if(!gameView.crossHair.isVisible) {
                // The crosshair must be wanted before setCrossHairViaFinger, which withdraws the
                // request if the tap is outside the plot.
                MainActivity.prmView.userWantsCrossHair = true;
                setCrossHairViaFinger( e );
                if (quickMarkerMode) {
                    if(!gameView.crossHair.onPreviousProfile) {
                        // With the red cursor lock the marker goes on the red cursor's trace;
                        // otherwise on the tapped trace.
                        if (wasLockedToRedCursor) {
                            int aimedTrace = (int) ((gameView.crossHair.redCursorX - gameView.y)
                                    / (MainActivity.prmView.zoomTotal * 2)) + gameView.firsTraceOnScreen;
                            putMark( aimedTrace, MainActivity.prmView.crossHairPosition[3], gameView.crossHair.aimedDepth,
                                    gameView.crossHair.currentChannel, false );
                        } else {
                            putMark( MainActivity.prmView.crossHairPosition[2], MainActivity.prmView.crossHairPosition[3],
                                    gameView.crossHair.aimedDepth, gameView.crossHair.currentChannel, false );
                        }
                        Log.d( "marker_debug", "onDoubleTap, marker position = " + Arrays.toString( MainActivity.prmView.crossHairPosition ) +
                                " and the depth is " + gameView.crossHair.aimedDepth + ", total zoom = " + MainActivity.prmView.zoomTotal );
                    }
                }
            } else if(multiFunctionPopupWindow.mode != 0 && multiFunctionPopupWindow.mode != 1) {
                // Outside hyperbola (0) and target depth (1) modes, a second double tap withdraws
                // the crosshair.
                MainActivity.prmView.userWantsCrossHair = false;
                gameView.crossHair.setVisible( false );
            }



            if(gameView.getPreviousProfileNameRect() != null) {
                if (gameView.getPreviousProfileNameRect()
                        .contains((int) e.getX() - gameViewShiftX, (int) e.getY() - gameViewShiftY) ) {
                    // Reversing reloads the previous-profile radargrams and is done on the thread
                    // pool.
                    new ReverseProfile().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                }
            }

            return super.onDoubleTap( e );
        }

        /**
         * A single tap first ends a zero-level change if one is active. Otherwise it moves the
         * crosshair, sets the trace viewer's trace or cursor, opens a tapped marker or reference
         * line, places a quick marker, and updates hyperbola or target depth mode.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d( "which method?", "RadargramActivity.onSingleTapUp has been called." );


            if(gameView.radargrams != null) {
                // Open popups and map info windows close on any tap.
                editMarkerPopupWindow.close();
                hideAllInfoWindowsForMapMarkers();
                boolean zeroLevelTapped = false; // we need to check if a zero level scale was being changed
                for (VerticalScaleRadargram v : gameView.verticalScaleRadargrams) {
                    if (v.isVisible) {
                        if (v.changeZeroLevelMode) {
                            zeroLevelTapped = true;
                            // Ending zero-level mode applies the filters again to that scale's
                            // radargram.
                            v.enableChangeZeroLevelChangeMode();
                            gameView.radargrams[v.currentChannel].setFilters();
                        }
                    }
                }
                /* the rest only applies when no zero level was being changed */
                if (!zeroLevelTapped) {
                    // in this case, it was just a normal tap
                    // we also store the zoom factor at the current time for consistency
                    MainActivity.prmView.zoomTotal = gameView.scaleFactor / 2;
                    // if the user has opened the crosshair, let's move it
                    if (gameView.crossHair.isVisible) {
                        // A visible crosshair jumps to the tap.
                        setCrossHairViaFinger( e );
                    }

                    if (gameView.traceViewMode) {
                        // In trace view the tap only moves the selected cursor to the tapped
                        // height.
                        gameView.traceModeHandler.traceCursor[gameView.traceModeHandler.currentCursor]
                                .setTraceCursorPosition((int) (e.getY()-gameViewShiftY));
                        return true;
                    }
                    // The trace viewer follows the crosshair's trace.
                    gameView.traceModeHandler.traceIsLocked = false;
                    gameView.traceModeHandler.setTrace(gameView.crossHair.aimedTrace);

                    /*here we only want to see the marker or the reference line */
                    int channel = gameView.crossHair.currentChannel;
                    // Marker hits are tested on the radargram the crosshair belongs to, with that
                    // radargram's x and y shift taken off the tap.
                    int index = gameView.crossHair.radargramIndex;
                    for (RadargramMarker m : gameView.radargrams[index].markerLayer.radargramMarkers) {
                        if (m.isWithinBounds) {
                            // The crosshair snaps to the tapped marker's centre.
                            if (m.getMarkerRect()
                                    .contains((int) e.getX() - gameViewShiftX - gameView.xShift[index],
                                            (int) e.getY() - gameViewShiftY - gameView.yShift[index])) {
                                gameView.crossHair.setPosition( m.getMarkerRect().centerX() + gameView.xShift[index],
                                        m.getMarkerRect().centerY() + gameView.yShift[index] );
                                //if we want to edit markers, let's do it here
                                if (multiFunctionPopupWindow.mode == -1) {
                                    // Markers can be edited only when no multi-function tool is
                                    // active; marker indices start at 1, so the list entry is
                                    // index - 1.
                                    Markers.ProfileMarkerData cm = MainActivity.mrk
                                            .profileMarkerDataHashMap.get( gameView.radargrams[index].profileName );
                                    if (cm != null) {
                                        Markers.MarkerEntry me = cm.markers[channel].get( m.index - 1 );
                                        editMarkerPopupWindow.allowDelete = true;
                                        editMarkerPopupWindow.setInfo( me );

                                        // When the marker is on the map, its info window opens and
                                        // the camera pans to it.
                                        if (MainActivity.prmView.mapViewMode && allowMapView) {
                                            if (MainActivity.prmView.mapIsReady) {
                                                if (me.mapMarker[channel] != null) {
                                                    me.mapMarker[channel].showInfoWindow();
                                                    mMap.animateCamera( CameraUpdateFactory
                                                            .newLatLng( me.mapMarker[channel].getPosition() ) );
                                                }
                                            }
                                        }
                                    }
                                    editMarkerPopupWindow.setPosition( (int) e.getX(), (int) e.getY() );
                                    editMarkerPopupWindow.show();
                                }
                                // The tap is consumed by the marker even when no edit popup
                                // opened.
                                return true;
                            }
                        }
                    }
                    /*here we check if the marker is for a reference line*/
                    ReferenceLineMarker r = gameView.radargrams[index].markerLayer.referenceLineMarker;
                    // Reference lines can be deleted only during a measurement on the current
                    // profile.
                    if (r != null) {
                        if (r.radargramMarker.isWithinBounds) {
                            if (r.radargramMarker.getMarkerRect()
                                    .contains((int) e.getX() - gameViewShiftX - gameView.xShift[index],
                                            (int) e.getY() - gameViewShiftY - gameView.yShift[index])) {
                                gameView.crossHair.setPosition(
                                        r.radargramMarker.getMarkerRect().centerX() + gameView.xShift[index],
                                        r.radargramMarker.getMarkerRect().centerY() + gameView.yShift[index] );

                                editMarkerPopupWindow.allowDelete = (!gameView.crossHair.onPreviousProfile && MainActivity.measureMode.get());
                                editMarkerPopupWindow.setInfo(r.mark);
                                editMarkerPopupWindow.setPosition( (int) e.getX(), (int) e.getY() );
                                editMarkerPopupWindow.show();
                                return true;
                            }
                        }
                    }
                    /*taps on the horizontal or vertical scales get the default handling*/
                    if (gameView.horizontalScaleRadargram.gethScaleRect()
                            .contains( (int) e.getX() - gameViewShiftX, (int) e.getY() - gameViewShiftY )
                            || gameView.verticalScaleRadargrams[0].getVScaleRect()
                            .contains( (int) e.getX() - gameViewShiftX, (int) e.getY() - gameViewShiftY )
                            || gameView.verticalScaleRadargrams[1].getVScaleRect()
                            .contains( (int) e.getX() - gameViewShiftX, (int) e.getY() - gameViewShiftY )) {
                        // Taps on the scales get no marker or tool handling.
                        return super.onSingleTapUp( e );
                    }

                    /* checking for quick marking */
                    //put a marker

                    if (quickMarkerMode) {
                        // Quick markers need a visible crosshair on the current profile; the red
                        // cursor lock moves the marker to the red cursor's trace.
                        if(!gameView.crossHair.onPreviousProfile && gameView.crossHair.isVisible) {
                            if (wasLockedToRedCursor) {
                                int aimedTrace = (int) ((gameView.crossHair.redCursorX - gameView.y)
                                        / (MainActivity.prmView.zoomTotal * 2)) + gameView.firsTraceOnScreen;
                                putMark( aimedTrace, MainActivity.prmView.crossHairPosition[3], gameView.crossHair.aimedDepth,
                                        gameView.crossHair.currentChannel, false );
                                Log.d( "red_debug", "aimed trace (marker) = " + aimedTrace );
                            } else {
                                putMark( MainActivity.prmView.crossHairPosition[2], MainActivity.prmView.crossHairPosition[3],
                                        gameView.crossHair.aimedDepth, gameView.crossHair.currentChannel, false );
                            }
                            Log.d( "marker_debug", "onSingleTapUp, marker position = " + Arrays.toString( MainActivity.prmView.crossHairPosition ) +
                                    " and the depth is " + gameView.crossHair.aimedDepth + ", total zoom = " + MainActivity.prmView.zoomTotal );
                        }
                    }
                    /* here we place hyperbolas */
                    if (multiFunctionPopupWindow.mode == 0) {
                        // Hyperbola mode moves every radargram's hyperbola to the tapped trace, or
                        // to the red cursor's trace when locked.
                        for (Radargram radargram : gameView.radargrams) {
                            if(wasLockedToRedCursor) {
                                int aimedTrace = (int) ((gameView.crossHair.redCursorX - gameView.y)
                                        / (MainActivity.prmView.zoomTotal * 2)) + gameView.firsTraceOnScreen;
                                radargram.hyperbola.setPosition( aimedTrace, gameView.crossHair.aimedDepth,
                                        gameView.crossHair.redCursorX, gameView.crossHair.fingerY );
                                Log.d( "red_debug", "aimed trace (hyperbola) = " + aimedTrace );
                            } else {
                                radargram.hyperbola.setPosition( gameView.crossHair.aimedTrace, gameView.crossHair.aimedDepth,
                                        gameView.crossHair.fingerX, gameView.crossHair.fingerY );
                            }
                        }
                    }
                    if (multiFunctionPopupWindow.mode == 1) {
                        // Target depth mode updates the crosshair first so the popup gets the
                        // tapped depth.
                        gameView.crossHair.updateCrossHair();
                        multiFunctionPopupWindow.setAimPosition(
                                gameView.crossHair.aimedDepth, MainActivity.prmView.crossHairPosition[3], gameView.crossHair.currentChannel);
                    }
                }
            }
            return super.onSingleTapUp( e );
        }

        /**
         * A long press on a visible vertical scale, outside trace view, turns on zero-level mode
         * there; later drags move the zero level and a tap ends it.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);

            // Re calculate game view shift every change: the game view may not be
            // located in the screen's top left corner
            int[] loc = new int[2];
            gameView.getLocationOnScreen(loc);
            gameViewShiftX = loc[0]; // x axis
            gameViewShiftY = loc[1]; // y axis


            if (!gameView.traceViewMode) {
                for (VerticalScaleRadargram verticalScaleRadargram : gameView.verticalScaleRadargrams) {
                    if (verticalScaleRadargram.isVisible && verticalScaleRadargram.getVScaleRect().contains((int) e.getX()-gameViewShiftX, (int) e.getY()-gameViewShiftY)) {
                        verticalScaleRadargram.enableChangeZeroLevelChangeMode();
                    }
                }
            }
       }

    }


    /**
     * Loads the current profile: it stops radargram updates, waits out trace restoring, resets and
     * reinitialises the radargrams, opens each channel file found and, in dual view, the previous
     * profile. It then refreshes the toolbars and starts setChannelsOnStart.
     */
    private final class startToOpenProject extends AsyncTask<Integer, Void, Void> {

        /**
         * Trace at which the profile opens.
         */
        public int startTrace;

        public startToOpenProject(int startTrace) {
            this.startTrace = startTrace;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Navigation, play and stop are disabled while loading; setPrevAndNextButtons and
            // setPlayBarButtons enable them again in onPostExecute.
            topToolbarPreviousImgBtn.setEnabled(false);
            topToolbarNextImgBtn.setEnabled(false);
            topToolbarPlayImgBtn.setEnabled(false);
            topToolbarStopImgBtn.setEnabled(false);

            for (Radargram r : gameView.radargrams) if (r != null) r.running = false;
        }


        @Override
        protected Void doInBackground(Integer... ints) {

            // Wait restoration for complete
            while (MainActivity.Server.restoring) {
                // Checks every 100 ms and keeps showing how many traces are still not restored on
                // each channel.
                try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
                GameView.uiTalkerInterface.showProgressAlert(getString(R.string.radargram_activity_restoring_missed_traces) +
                        String.format(getString(R.string.radargram_activity_restoring_missed_traces_values), MeasurementFunctions.notRestored[0], MeasurementFunctions.notRestored[1]), true);
            }

            try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }


            // All four radargrams are reset before the wait for their init flags below.
            if (gameView.radargrams[0] != null) gameView.radargrams[0].reset();
            if (gameView.radargrams[1] != null) gameView.radargrams[1].reset();
            if (gameView.radargrams[2] != null) gameView.radargrams[2].reset();
            if (gameView.radargrams[3] != null) gameView.radargrams[3].reset();

            // Wait radar grams initialization
            while (gameView == null || gameView.radargrams[0] == null || gameView.radargrams[1] == null
                    || gameView.radargrams[2] == null || gameView.radargrams[3] == null
                    || !gameView.radargrams[0].init || !gameView.radargrams[1].init) {
                // Checks every second until all four radargrams exist and the two channel
                // radargrams are initialised.
                try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
            }

            channelIsLoaded[0] = false; // indicate if any project is loaded now
            channelIsLoaded[1] = false; // indicate if any project is loaded now

            // Load current project
            FilenameFilter fileFilterextension = (dir, name1) -> name1.contains(".iprb");
            // Only .iprb files count as recorded data.
            File[] contents = MainActivity.currentProjectDirectory.listFiles(fileFilterextension);

            if (contents.length > 0) {
                // When any data exists, a channel is allowed only if its own file is found; with
                // no .iprb files at all, the allowed flags are left as they were.
                MainActivity.prmView.chnAllowed[0] = false;
                MainActivity.prmView.chnAllowed[1] = false;
                for (int i = 0; i < 2; i++) {
                    // Each channel's file is the profile name plus "_0.iprb" or "_1.iprb"; for
                    // profile "P_001" these are "P_001_0.iprb" and "P_001_1.iprb".
                    String file = MainActivity.currentProfileName + "_" + i + ".iprb";
                    for (File test : contents) {
                        // if any channel file exist in the project's folder
                        if (test.getName().equals(file)) {
                            Log.d("switch_debug", "time to call openLatest project: ");
                            gameView.radargrams[i].openLatestProject(startTrace, MainActivity.currentProfileName);
                            channelIsLoaded[i] = true;
                            MainActivity.prmView.chnAllowed[i] = true;
                            Log.d("seg_debug", "load: " + file);
                            break;
                        }
                    }
                }
            }

            // load previous profile in case of dual view mode
            if (gameView.dualViewModeIsEnabled) {
                // From the second profile on, radargrams 2 and 3 show the previous profile; on the
                // first they are cleared and labelled "-".
                if (measurementFunctions.getCurrentProfileNumber() > 1) {
                    gameView.radargrams[2].openPreviousProfile(startTrace, MainActivity.previousProfileName);
                    gameView.radargrams[3].openPreviousProfile(startTrace, MainActivity.previousProfileName);
                } else {

                    gameView.radargrams[2].reset();
                    gameView.radargrams[3].reset();
                    gameView.radargrams[2].profileNumberString = "-";
                    gameView.radargrams[3].profileNumberString = "-";

                    gameView.radargrams[2].fileIsLoaded = false;
                    gameView.radargrams[3].fileIsLoaded = false;
                }
            }


            // wait until the radargrams have finished loading their files
            while (gameView.radargrams[0].filesAreLoading || gameView.radargrams[1].filesAreLoading) {
                // Waits for both channel radargrams to finish reading their files.
                try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The loading flags are cleared on the UI thread once the wait has ended.
            gameView.radargrams[0].filesAreLoading = false;
            gameView.radargrams[1].filesAreLoading = false;

            setPrevAndNextButtons();

            // The map colours follow the newly opened profile.
            setColorOnTracks();

            setChannelSegButton();
            setPlayBarButtons();

            // The vertical scales of both channels are flagged to redraw for the loaded files.
            for (int i = 0; i < 2; i++) gameView.verticalScaleRadargrams[i].parametersIsChanged = true;

            // Picks a usable channel once the files are in.
            new setChannelsOnStart().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            super.onPostExecute(result);
        }
    }

    /**
     * Waits for restoring to end and for the radargrams to initialise, then on the UI thread
     * switches to the only usable channel when both are not usable.
     */
    private final class setChannelsOnStart extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... ints) {

            // Wait restoration for complete
            while (MainActivity.Server.restoring) {
                try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
                GameView.uiTalkerInterface.showProgressAlert(getString(R.string.radargram_activity_restoring_missed_traces) +
                        String.format(getString(R.string.radargram_activity_restoring_missed_traces_values), MeasurementFunctions.notRestored[0], MeasurementFunctions.notRestored[1]), true);
            }

            // Wait radar grams initialization
            while (gameView == null || gameView.radargrams == null
                    || gameView.radargrams[0] == null || gameView.radargrams[1] == null
                    || gameView.radargrams[2] == null || gameView.radargrams[3] == null
                    || !gameView.radargrams[0].init || !gameView.radargrams[1].init) {
                // Same wait as startToOpenProject: all four radargrams exist and the two channel
                // radargrams are initialised.
                try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // if not both channels are usable, switch to the one that is
            if (!(MainActivity.prmView.chnActive[0] && MainActivity.prmView.chnAllowed[0] && MainActivity.prmView.chnActive[1] && MainActivity.prmView.chnAllowed[1])) {

                // Channel 0 is chosen when it is usable, otherwise channel 1; with neither usable
                // the channel is left as it was.
                if (MainActivity.prmView.chnActive[0] && MainActivity.prmView.chnAllowed[0]) {
                    gameView.setChannel(0);
                    filterPopUpWindow.setChannel(0);
                    gameView.traceModeHandler.setChannel(0);
                } else if (MainActivity.prmView.chnActive[1] && MainActivity.prmView.chnAllowed[1]) {
                    gameView.setChannel(1);
                    filterPopUpWindow.setChannel(1);
                    gameView.traceModeHandler.setChannel(1);
                }
            }

            // The toolbar and title follow the final channel.
            setChannelSegButton();

            setMyTitle();

        }
    }

    // We use this task to start a measurement
    private final class startProjectAndOpenPrevious extends AsyncTask<Integer, Void, Void> {

        /**
         * Stored but not used by this task's steps; the new recording starts at trace 0.
         */
        public int startTrace;

        public startProjectAndOpenPrevious(int startTrace) {
            this.startTrace = startTrace;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Play stays disabled until onPostExecute.
            topToolbarPlayImgBtn.setEnabled(false);

            // AUTO ANTENNA ORIENTATION detection START
            if (previousMeasurementDirections.size() > 1 && MainActivity.prmView.autoMeasurementDirection && (previousMeasurementDirections.getLast() + previousMeasurementDirections.get(previousMeasurementDirections.size() - 2) == 0)) {


                // When automatic direction is on and the last two profiles ended in opposite
                // directions (1 then -1), the direction flips again for this one, so
                // back-and-forth passes keep alternating.
                Log.d("auto_debug_assume", "assume change");

                MainActivity.prmAnt.m_dir = (byte)-MainActivity.prmAnt.m_dir;
                MainActivity.prmView.mea_dir = MainActivity.prmAnt.m_dir;
                MainActivity.hdr.mea_dir = MainActivity.prmView.mea_dir;

                switch (MainActivity.prmAnt.m_dir) {
                    case -1:
                        topToolbarDirectionImgBtn.setImageDrawable(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.reverse_symbol));
                        runOnUiThread(() -> TooltipCompat.setTooltipText(topToolbarDirectionImgBtn, getString(R.string.radargram_activity_measurement_direction_backward)));

                        break;
                    case 1:
                        topToolbarDirectionImgBtn.setImageDrawable(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.forward_symbol));
                        runOnUiThread(() -> TooltipCompat.setTooltipText(topToolbarDirectionImgBtn, getString(R.string.radargram_activity_measurement_direction_forward)));
                        break;
                }
            }
            // AUTO ANTENNA ORIENTATION detection END

            synchronized (UDP_Server.PosLock) {
                // The server's halted flag is cleared under PosLock.
                MainActivity.Server.halted = false;
            }

            // Any restoring of missed traces is stopped before the new recording.
            MeasurementFunctions.stopRestoring.set(true);

            // Change play button it will become pause button
            topToolbarPlayImgBtn.setImageDrawable(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.pause_icon_yellow));
            // The toolbar switches to its recording look before the work starts.
            enableImgButton(topToolbarStopImgBtn);
            disableImgButton(topToolbarMenuImgBtn);

            topToolbarPreviousImgBtn.setVisibility(View.GONE);
            topToolbarNextImgBtn.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Integer... ints) {

            // Make sure all radargram threads have stopped
            while (gameView.radargrams[0].threadIsRunning
                    || gameView.radargrams[1].threadIsRunning
                    || gameView.radargrams[2].threadIsRunning
                    || gameView.radargrams[3].threadIsRunning) {
                // running is cleared again until all four radargram threads report stopped.
                gameView.radargrams[0].running = false; // stop thread
                gameView.radargrams[1].running = false; // stop thread
                gameView.radargrams[2].running = false;
                gameView.radargrams[3].running = false;
            }

            try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }


            // All radargrams start empty and both channels' trace counters restart at 0.
            gameView.radargrams[0].reset();
            gameView.radargrams[1].reset();
            gameView.radargrams[2].reset();
            gameView.radargrams[3].reset();

            MainActivity.Server.tracesCome[0] = 0;
            MainActivity.Server.tracesCome[1] = 0;

            // Wait radar grams initialization
            while (gameView == null || gameView.radargrams[0] == null
                    || gameView.radargrams[1] == null
                    || gameView.radargrams[2] == null
                    || gameView.radargrams[3] == null) {

                // Checks every second until the four radargrams exist.
                try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

            // === Create new measurement ===
            if (measurementFunctions.startMeasurement()) {
                // A false return from measurementFunctions.startMeasurement stops the attempt
                // through stopMeasurement(false).
                MainActivity.Server.startAntennaTemperature = 0f;

                // In dual view, radargrams 2 and 3 show the previous profile from trace 0; on the
                // first profile they are cleared, labelled "-" and stopped.
                if (gameView.dualViewModeIsEnabled) {
                    if (measurementFunctions.getCurrentProfileNumber() > 1) {
                        gameView.radargrams[2].openPreviousProfile(0, MainActivity.previousProfileName);
                        gameView.radargrams[3].openPreviousProfile(0, MainActivity.previousProfileName);
                    } else {
                        gameView.radargrams[2].reset();
                        gameView.radargrams[3].reset();
                        gameView.radargrams[2].profileNumberString = "-";
                        gameView.radargrams[3].profileNumberString = "-";

                        gameView.radargrams[2].fileIsLoaded = false;
                        gameView.radargrams[3].fileIsLoaded = false;

                        gameView.radargrams[2].running = false;
                        gameView.radargrams[3].running = false;
                    }
                }


                // Start new threads
                gameView.radargrams[0].startMeasurement(MainActivity.currentProfileName);
                // Recording threads run on the two channel radargrams.
                gameView.radargrams[1].startMeasurement(MainActivity.currentProfileName);

                // The profile arrows hide during a measurement.
                setPrevAndNextButtons();

                // Maps here
                prepareGoogleMapForNewMeasurement();

                // set next marker path
                if (!MeasurementFunctions.continueOnOldProfile) { MainActivity.mrk.createNewMarkerContainer(); }

                // Trace settings are hidden during recording in trace view.
                if (gameView.traceViewMode) {
                    traceSettingsPop.setVisibleViews(false);
                }
                setPlayBarButtons();
                setMyTitle();
                // The red cursor marks the newest trace during recording.
                gameView.redCursor.setVisible(true);

                // After measurement started restore the crossHair lock status
                gameView.crossHair.setCursorLock(wasLockedToRedCursor);
                // The crosshair lock the user had before stopping is restored.
                setCursorLockButton(wasLockedToRedCursor);

                // The crosshair is parked at -1, -1.
                gameView.crossHair.setPosition(-1, -1);

                filterPopUpWindow.updateValues();

            } else stopMeasurement(false);

            // Clear progressAlert
            closeProgressAlert();

            // Play becomes usable again whether or not the start succeeded.
            topToolbarPlayImgBtn.setEnabled(true);
            setPlayBarButtons();

            // Both vertical scales are flagged to redraw.
            for (int i = 0; i < 2; i++) gameView.verticalScaleRadargrams[i].parametersIsChanged = true;
            super.onPostExecute(v);
        }


    }


    /**
     * Pinch zoom on the radargram or trace viewer, centred on the pinch, the red cursor or the
     * crosshair.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            Log.d("which method?", "RadargramActivity.ScaleListener.onScale has been called.");

            // If rgm mode or has no fill scroll when zoom out
            if (!gameView.traceViewMode && MainActivity.prmView.zoomTotal == 1f && detector.getScaleFactor() < 1f) {
                // At zoomTotal 1 the radargram does not zoom out further; the event is consumed
                // and ignored.
                return true; // implicitly mean that ignore event
            }

            // Re calculate game view shift every change: the game view may not be
            // located in the screen's top left corner
            int[] loc = new int[2];
            // The view's screen position is read again on each event, since the pinch focus is in
            // screen coordinates.
            gameView.getLocationOnScreen(loc);
            gameViewShiftX = loc[0]; // x axis
            gameViewShiftY = loc[1]; // y axis


            // New way to calculate zoom factor
            MainActivity.prmView.zoomTotal = (gameView.scaleFactor / 2.0f);

            // Without a crosshair the focus is the pinch centre in view coordinates, less the
            // current channel's vertical shift; while scrolling back through data, the x focus is
            // the red cursor instead.
            float focusX, focusY;

            if (!gameView.crossHair.isVisible) {

                // The subtract operations is important to apply center scaling on pixel-perfect precision
                focusX = detector.getFocusX()-gameViewShiftX;
                focusY = detector.getFocusY()-gameViewShiftY - gameView.yShift[gameView.crossHair.currentChannel];


                // while scrolling back through data, zoom around the red cursor on the x-axis
                if (gameView.radargrams[0].backScrolling || gameView.radargrams[1].backScrolling) {

                    focusX = gameView.redCursor.cur_pos_X;
                }

            } else {

                // A visible crosshair is used as the focus, so the zoom keeps it on the same trace
                // and sample.
                float[] point = calculateZoomFocusWithCrossHair();
                focusX = point[0]; // x
                focusY = point[1]; // y

            }

            // ZOOM
            gameView.zoom(detector.getScaleFactor(), focusX, focusY);

            // The crosshair is placed again after the zoom from its stored trace and sample.
            if (MainActivity.prmView.userWantsCrossHair) {
                calculateZoomFocusWithCrossHair(); // re-calculate based on aimed pixel
            }

            if (gameView.traceViewMode && !gameView.traceModeHandler.persistenceAll) {

                // In trace view the wider span of the two fingers picks the axis. A span of 300
                // across and 100 down with factor 1.1 takes the horizontal factor from 1.0 to 1.1;
                // neither factor goes below 1.0.
                if (detector.getCurrentSpanX() > detector.getCurrentSpanY()) { // horizontal begin to move!
                    zHTest *= detector.getScaleFactor();
                    zHTest = Math.max(zHTest, 1.0f);
                }
                else { // vertical begin to move!
                    zVText *= detector.getScaleFactor();
                    zVText = Math.max(zVText, 1.0f);
                }


                // ZOOM during user gesturing
                gameView.traceModeHandler.zoom(zHTest, zVText, detector.getFocusX(), detector.getFocusY()-gameViewShiftY);

            } else {

                // Target depth mode keeps its popup in step with the crosshair's depth after the
                // zoom.
                if (multiFunctionPopupWindow.mode == 1) { // update focus position if window is open
                    multiFunctionPopupWindow.setAimPosition(gameView.crossHair.aimedDepth, gameView.crossHair.aimedSample, gameView.crossHair.currentChannel);
                }


            }

            return true;
        }

    }



    /**
     * Scrolls to an absolute trace. isScrolling is set in onPreExecute and cleared in
     * onPostExecute, both on the UI thread, so requests that arrive in between are ignored.
     */
    private final class scrollToTraceAsync extends AsyncTask<Integer, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isScrolling = true;
        }

        @Override
        protected Void doInBackground(Integer... ints) {
            // Both channel radargrams scroll, and the previous-profile radargrams too in dual
            // view.
            gameView.radargrams[0].scrollToTrace(ints[0]);
            gameView.radargrams[1].scrollToTrace(ints[0]);
            if (gameView.dualViewModeIsEnabled) {
                gameView.radargrams[2].scrollToTrace(ints[0]);
                gameView.radargrams[3].scrollToTrace(ints[0]);
            }

            // Outside a measurement the task waits for buffer jumps to finish, showing a progress
            // message once the wait exceeds half a second.
            if (!MainActivity.measureMode.get()) {
                double now = System.currentTimeMillis();
                while (gameView.radargrams[0].bufferJump ||
                        gameView.radargrams[1].bufferJump ||
                        gameView.radargrams[2].bufferJump ||
                        gameView.radargrams[3].bufferJump) {

                    if (System.currentTimeMillis() > now + 500) {
                        showProgressAlert(getString(R.string.radargram_loading_data), false);
                    }
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                closeProgressAlert();
            }

            // Manual scroll mode ends and the horizontal scale is flagged to redraw.
            gameView.horizontalScaleRadargram.setManualScrollMode(false);
            gameView.horizontalScaleRadargram.parametersIsChanged = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            isScrolling = false;
        }
    }

    /**
     * Relative horizontal scroll of the two channel radargrams, guarded by isScrolling the same
     * way as scrollToTraceAsync.
     */
    private final class scrollHorizontalAsync extends AsyncTask<Integer, Void, Void> {
        @Override
        protected void onPreExecute() {
            isScrolling = true;
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Integer... ints) {
            // Outside a measurement, it waits until no radargram is shifting, with a progress
            // message after half a second.
            if (gameView != null && gameView.radargrams != null) {
                gameView.radargrams[0].scrollHorizontal(ints[0]);
                gameView.radargrams[1].scrollHorizontal(ints[0]);
                if (!MainActivity.measureMode.get()) {
                    double now = System.currentTimeMillis();
                    while (gameView.radargrams[0].isShifting ||
                            gameView.radargrams[1].isShifting ||
                            gameView.radargrams[2].isShifting ||
                            gameView.radargrams[3].isShifting) {

                        if (System.currentTimeMillis() > now + 500) {
                            showProgressAlert(getString(R.string.radargram_loading_data), false);
                        }
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    closeProgressAlert();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            isScrolling = false;
        }
    }

    /**
     * Runs one manual trigger. isTriggering stays true until onPostExecute.
     */
    private final class trigManualAsync extends AsyncTask<Void, Void, Void> {

        int prevTrigId;
        boolean hasTriggered = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("Trig", "t 1");
            // The trigger number before this trigger; a change means trigManual confirmed it.
            prevTrigId = trig_ind;
            isTriggering = true;
            // trigManual runs in onPreExecute, on the UI thread. A confirmed trigger has already
            // raised trig_ind and a failed one leaves hasTriggered false, so either way the
            // ten-second loop below ends on its first check.
            hasTriggered = trigManual();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            long timeStart = System.currentTimeMillis();
            while (trig_ind == prevTrigId && hasTriggered
                    && System.currentTimeMillis() < timeStart + 10000) {
                Log.d("Trig", "t infinity");
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d("traceViewBug", "timeOut doInBackground");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.d("Trig", "t 3");
            // Further triggers are accepted again.
            isTriggering = false;
        }
    }

    /**
     * Waits until the multi-line popup exists and then sets its buttons and visibility for the
     * project and measurement state.
     */
    private final class showPopAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The popup is created in onCreate, so normally this loop ends on its first check.
            while (multiLinePopupWindow == null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // During a reference-line recording without a reference line, the popup offers the
            // reference line buttons and opens by itself only when automatic direction is off.
            if (MeasurementFunctions.projectType == MeasurementFunctions.ProjectType.M_LINE) {
                if(MainActivity.measureMode.get()) {
                    if (ConfigMLProjectActivity.ml_project_type == ConfigMLProjectActivity.MLProjectType.REF_LINE && !referenceLineMarkerHasBeenSet) {
                        multiLinePopupWindow.showReferenceLineButtons(true);
                        multiLinePopupWindow.showBackAndForwardButtons(false);
                        if (!MainActivity.prmView.autoMeasurementDirection)
                            multiLinePopupWindow.show();
                    } else {
                        multiLinePopupWindow.close();
                    }
                } else {
                    // When stopped, the popup offers back and forward buttons unless automatic
                    // direction is on; non-multi-line projects close it.
                    if (!MainActivity.prmView.autoMeasurementDirection) {
                        multiLinePopupWindow.showReferenceLineButtons(false);
                        multiLinePopupWindow.showBackAndForwardButtons(true);
                        multiLinePopupWindow.show();
                    } else {
                        multiLinePopupWindow.close();
                    }
                }
            } else {
                multiLinePopupWindow.close();
            }
        }
    }

    /**
     * Turns the previous profile on radargrams 2 and 3 the other way round and waits until every
     * radargram has reloaded.
     */
    private final class ReverseProfile extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            String text;

            // The message depends on whether the profile is reversed at present.
            if (gameView.radargrams[2].reverseProfile)
                text = String.format(getString(R.string.radargram_activity_reverse_profile_back), gameView.radargrams[2].profileNumberString);
            else
                text = String.format(getString(R.string.radargram_activity_reverse_profile), gameView.radargrams[2].profileNumberString);


            showProgressAlert(text, false);
            gameView.radargrams[2].setReverseProfile();
            gameView.radargrams[3].setReverseProfile();
            // Waits one second before watching the reload flags.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            double now = System.currentTimeMillis();
            // Shows progress while any radargram reloads, beyond half a second.
            while (gameView.radargrams[0].reloading || gameView.radargrams[1].reloading ||
                    gameView.radargrams[2].reloading || gameView.radargrams[3].reloading) {

                if (System.currentTimeMillis() > now + 500) {
                    showProgressAlert(text, false);
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            closeProgressAlert();
            return null;
        }
    }

    /**
     * Applies the filters to every radargram concerned and waits until they have all reloaded.
     */
    private final class SetFilters extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {


            // Either both channels and their loaded dual-view radargrams get the filters, or only
            // the popup's channel and its dual-view partner at index + 2.
            if (MainActivity.prmView.updateAllChannels) {
                gameView.radargrams[0].setFilters();
                gameView.radargrams[1].setFilters();
                if (gameView.dualViewModeIsEnabled && gameView.radargrams[2].fileIsLoaded)
                    gameView.radargrams[2].setFilters();
                if (gameView.dualViewModeIsEnabled && gameView.radargrams[3].fileIsLoaded)
                    gameView.radargrams[3].setFilters();
            } else {
                gameView.radargrams[filterPopUpWindow.channelToChange].setFilters();
                if (gameView.dualViewModeIsEnabled &&
                        gameView.radargrams[filterPopUpWindow.channelToChange + 2].fileIsLoaded) {
                    gameView.radargrams[filterPopUpWindow.channelToChange + 2].setFilters();
                }
            }

            // The progress message appears only when reloading takes more than half a second.
            double now = System.currentTimeMillis();
            while (gameView.radargrams[0].reloading || gameView.radargrams[1].reloading ||
                    gameView.radargrams[2].reloading || gameView.radargrams[3].reloading) {

                if (System.currentTimeMillis() > now + 500) {
                    showProgressAlert(getString(R.string.radargram_activity_applying_filters), false);
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            closeProgressAlert();
            return null;
        }
    }

    /**
     * Sends a marker to other apps, adding a screenshot when one shows up within five seconds.
     */
    private final class SendMarkerBroadcast extends AsyncTask<Void, Void, Void> {
        Markers.MarkerEntry mark;
        String filePath;

        public SendMarkerBroadcast(Markers.MarkerEntry mrk) {
            this.mark = mrk;
            // The screenshot path is the marker id under Export/AutoScreenShots, the name putMark
            // passes to takeAutoScreenShot.
            this.filePath = MainActivity.currentProjectDirectory.getAbsolutePath()
                    + "/Export/AutoScreenShots/"
                    + mrk.id + ".jpg";
        }

        @Override
        protected Void doInBackground(Void... voids) {
            long now = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("se.fenronia.vp.viewpoint.SEND_MARKER");

            broadcastIntent.putExtra("uuid", mark.uuid);
            broadcastIntent.putExtra("projectName", MainActivity.currentProjectName);

            broadcastIntent.putExtra("id", mark.id);

            // Coordinates and altitude are converted from their stored strings.
            broadcastIntent.putExtra("lat", MainActivity.prmView.getCoordinateFromString(mark.gpsLat));
            broadcastIntent.putExtra("lon", MainActivity.prmView.getCoordinateFromString(mark.gpsLon));
            broadcastIntent.putExtra("alt", MainActivity.prmView.getCoordinateFromString(mark.gpsAlt));

            double depth = mark.depthInMeters;
            // Depth is in feet for imperial units, rounded to two decimals.
            depth = depth * (MainActivity.prmView.imperial ? Constants.M_2_FT : 1);
            depth = Math.round(depth * 100.) / 100.;

            broadcastIntent.putExtra("depth", depth);
            broadcastIntent.putExtra("standard", mark.standard);
            broadcastIntent.putExtra("type", mark.typeInfo.markerName);
            broadcastIntent.putExtra("typeInfo", mark.typeInfo.markerInfo);
            Log.d("broadcast_debug", "mark.typeInfo: " + mark.typeInfo.markerInfo);
            broadcastIntent.putExtra("trace", mark.tr_num);
            // The sample is read from crossHairPosition[3] when the task runs.
            broadcastIntent.putExtra("sample", MainActivity.prmView.crossHairPosition[3]);

            // wait up to 5 seconds for a usable screenshot of the marker
            while (System.currentTimeMillis() < now + 5000) {
                // Polls every 100 ms. Missing, undecodable or all-black images are skipped until a
                // usable one appears or five seconds pass.
                File file = new File(filePath);
                if (file.exists()) {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        if (bitmap != null && !bitmap.isRecycled() && !isBitmapCompletelyBlack(bitmap)) {
                            // Convert Bitmap to byte array
                            broadcastIntent.putExtra("screenshot", convertBitmapToByteArray(bitmap));
                            // Only the first usable image is attached.
                            break;
                        }
                    } catch (Exception e) {
                        Log.e("screenshot", "Error decoding bitmap: ", e);
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {

                }
            }

            Log.d("broadcast_debug", "send! ");
            // The broadcast is sent after the five seconds even without a screenshot.
            sendBroadcast(broadcastIntent);

            return null;
        }
    }
}
