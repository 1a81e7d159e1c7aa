package se.fenronia.vp.ViewPoint.newEngine;

import android.app.AlertDialog;
import android.media.Ringtone;
import android.media.SoundPool;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.ScaleGestureDetector;
import android.view.SubMenu;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.GestureDetectorCompat;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import se.fenronia.vp.ViewPoint.EditMarkerPopup;
import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.Markers;
import se.fenronia.vp.ViewPoint.PopupWindowMessageInterface;
import se.fenronia.vp.ViewPoint.QuickMarkerPopup;
import se.fenronia.vp.ViewPoint.Track;
import se.fenronia.vp.ViewPoint.TrigControlPopup;
import se.fenronia.vp.ViewPoint.UiTalkerInterface;

public class RadargramActivity extends AppCompatActivity implements
        UiTalkerInterface,
        PopupWindowMessageInterface,
        OnMapReadyCallback {

    /**
     * Static, so other classes can read the display size without holding a reference to this
     * activity.
     */
    public static int displayWidth;
    public static int displayHeight;

    AlertDialog.Builder builder;

    /**
     * Cursor variables
     */
    TextView traceCursorDtTv;
    TextView traceCursorVppTv;
    TextView traceCursorStandardDeviationTv;
    TextView traceCursorTraceTv;
    TextView traceCursor1divDtTv;

    RadioButton cursorOneRadioBtn;
    RadioButton cursorTwoRadioBtn;
    TextView cursorOneValueTv;
    TextView cursorTwoValueTv;
    TextView cursorOneSampleTv;
    TextView cursorTwoSampleTv;

    /**
     * Measurement functions
     */
    MeasurementFunctions measurementFunctions;

    /**
     * Window for editing Marker
     */
    EditMarkerPopup editMarkerPopupWindow;
    Markers.MarkerType currentMarker;

    /**
     * Popup Window for Quick Marking
     */
    QuickMarkerPopup quickMarkerPopupWindow;
    boolean quickMarkerMode = false;

    /**
     * Popup Window for Multi Function
     */
    MultiFunctionPopupNew multiFunctionPopupWindow;

    /**
     * Popup Window for Trigger Source Settings
     */
    TrigControlPopup trigControlPopupWindow;
    /**
     * Boxed Boolean that starts non-null. Assigning null to it would make a later unboxing throw.
     */
    Boolean wasLockedToRedCursor = false;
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

    NewTraceSettingsPopUp traceSettingsPop;

    /**
     * Map stuff
     */
    private GoogleMap mMap;
    SupportMapFragment mapFragment;
    Button topToolBarLfBtn;
    Button topToolBarHfBtn;

    /**
     * PopupMenu for mapLayout (UI)
     */
    PopupMenu mapMenu;
    ImageButton mapScreenshotImgBtn;
    ImageButton mapSettingsImgBtn;
    ImageButton mapSwipeImgBtn;
    ImageButton mapSwipeRightImgBtn;

    SubMenu trackFilterSubMenu;
    SubMenu markerFilterSubMenu;
    SubMenu mapTypeSubMenu;

    ImageButton mapCenterPosImgBtn;
    ProgressBar mapProgressBar;

    private Marker currentPositionMarker;
    /**
     * Channel codes run from 0 to 4. They are bytes, so comparing them against an int widens them
     * without any change in value.
     */
    public final static byte CHANNEL_HF = 0;
    public final static byte CHANNEL_LF = 1;
    public final static byte CHANNEL_HF_LF = 2;
    public final static byte CHANNEL_DV_HF = 3;
    public final static byte CHANNEL_DV_LF = 4;
    boolean hideCurrentPosition = false;
    private int prevGpsTrace = 0;
    String prevLat = "";
    String prevLong = "";
    LatLng lastTrackCoordinate;
    LatLng startPosition;
    Track realTimeTrack;
    /**
     * Static and atomic, so a change made on one thread is seen by the others without extra
     * locking. It starts true before any thread has been started.
     */
    public static AtomicBoolean backgroundThreadIsRunning = new AtomicBoolean(true);
    AlertDialog alertGPS;

    /**
     * Static, so one view is shared by all instances of the activity.
     */
    public static GameView gameView;

    LatLngBounds pBounds;

    LatLngBounds.Builder bBuilder;
    Boolean centerCurrentPosInMap = false;
    /**
     * Boxed but set to a non-null value here, so unboxing it does not throw unless something
     * stores null later.
     */
    public static Boolean takeProjectScreenShot = false;
    public Boolean mapHasBeenLoaded = false;
    /**
     * Static, so the map is shared by every instance and outlives a recreated activity. HashMap
     * has no synchronization, so threads that write to it at the same time need their own locking.
     */
    public static HashMap<String, Track> tracks = new HashMap<>();

    boolean showRealTimeTrack = true;
    boolean showMarkersForCurrentProfile = true;

    boolean simulationsMode = false;
    boolean simulationEnabled = false;

    public float traceZoomH = 1.0f;
    public float traceZoomV = 1.0f;

    LinearLayout radargramBottomToolbar;

    boolean fullscreenMode = false;
    boolean dualViewMode = true;
    /**
     * Both slots start false. Only indexes 0 and 1 exist, so an index of 2 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    boolean[] channelIsLoaded = new boolean[2];
    static public int markerStandardFileIndex = 0;

    RelativeLayout radargramLayout;
    LinearLayout topToolbar;
    LinearLayout traceViewerBottomToolbar;
    ImageButton traceCursorLeftImgBtn;
    ImageButton traceCursorRightImgBtn;
    ImageButton traceFocusImgBtn;
    ImageButton traceZoomResetImgBtn;


    public static int gameViewShiftX;
    public static int gameViewShiftY;

    static public boolean newProjectStart = false;

    TextView topToolbarFreqTv;

    ImageButton topToolbarTraceViewImgBtn;
    ImageButton topToolbarRadiogramImgBtn;
    ImageButton topToolbarPlayImgBtn;
    ImageButton topToolbarStopImgBtn;
    ImageButton topToolbarPreviousImgBtn;
    ImageButton topToolbarNextImgBtn;

    ImageButton topToolbarSwipeImgBtn;
    ImageButton topToolbarPrecisionMarkerImgBtn;


    LinearLayout topToolbarTraceRadiogramSegControl;
    LinearLayout topToolbarDualViewSegControl;
    Button topToolbarDualViewBtn;
    Button topToolbarHfLfBtn;

    LinearLayout topToolbarFrequencyControl;

    TextView topToolBarProjectNameTv;

    ProgressBarPop progressBarPop;

    int compressFactor = 30;

    /**
     * "#" rounds to a whole number using half-even rounding, so 12.5 becomes "12" and 13.5 becomes
     * "14".
     */
    DecimalFormat lowBitFormatter = new DecimalFormat("#");
    /**
     * The "#" before the point is optional, so 0.5 formats as ".50" with no leading zero.
     */
    DecimalFormat highBitFormatter = new DecimalFormat("#.00");
    /**
     * Always shows one decimal, so 3.14159 becomes "3.1".
     */
    DecimalFormat frequencyFormatter = new DecimalFormat("##0.0");
    /**
     * Always shows two decimals, so 1.234 becomes "1.23".
     */
    DecimalFormat timeFormatter = new DecimalFormat("##0.00");

    /**
     * Fully qualified because the simple name PopupMenu is already imported from androidx; this
     * field is the framework class, while mapMenu uses the androidx one.
     */
    android.widget.PopupMenu topToolbarMenu;
    ImageButton topToolbarMenuImgBtn;

    ImageButton topToolbarGpsStatusImgBtn;
    ImageButton topToolbarBatteryImgBtn;
    ImageButton topToolbarDirectionImgBtn;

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

    boolean showMap = true;
    boolean showBottomToolbar = true;
    boolean showTopToolbar = true;

    ImageView blankMapView;
    TextView mapInitText;

    RelativeLayout mapLayout;

    LinearLayout displayLayout;
    TraceArrowsPopupNew traceArrowsPopup;

    boolean referenceLineMarkerHasBeenSet = false;
    boolean showBattery = false;
    boolean allowMapView = true;
    RelativeLayout delaySlopeLayout;
    ImageButton delaySlopePlusButton;
    ImageButton delaySlopeMinusButton;
    TextView delaySlopeText;
    int counterPlayBtn = 0;
    /**
     * Read once, when the activity instance is constructed, so later changes to
     * MainActivity.prmView.delaySlope do not reach this copy. MainActivity.prmView must already be
     * set at that point, or construction throws a NullPointerException.
     */
    int mDelaySlope = MainActivity.prmView.delaySlope;
    /**
     * 0x3fff is 16383.
     */
    int delaySlopeStep = 0x3fff;
    boolean isScrolling = false;
    boolean orientationIsChanging = false;
    int prevOrientation = 666;
    float zHTest = 1.0f;
    float zVText = 1.0f;


    boolean draggingCursor = false;
    boolean onMapReadyIsDone = false;
    boolean isTriggering = false;
    // Enabled only for a specific test operator in developer mode
    boolean testFlag = MainActivity.prmView.developerMode && MainActivity.prmView.operator_name.equalsIgnoreCase("sampleoperator");
    LinkedList<Integer> previousMeasurementDirections = new LinkedList<>();

    /**
     * File save
     */
    private CloseProjectDialogNew closeProjectPop;


    long prevGpsCheck = 0;
    /**
     * -1 is the value WifiInfo.getNetworkId reports when there is no network. Starting both IDs
     * there means the first real ID read counts as a change.
     */
    int currentNetworkId = -1;
    int prevNetworkId = -1;
    String batteryPercentageString = "";
    String voltage = "";
    String batteryMessage = "";
    WifiManager wifiManager;
    WifiInfo info;
    Uri notification;
    Ringtone alarm;
    private SoundPool sound_pool;
    private int trig_ind;
    private int trigSound;

    MultiLinePopup multiLinePopupWindow;


    private GestureDetectorCompat mDetector;

    private ScaleGestureDetector mScaleDetector;

}
