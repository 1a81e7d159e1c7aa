package se.fenronia.vp.ViewPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import se.fenronia.vp.ViewPoint.newEngine.GameView;
import se.fenronia.vp.ViewPoint.newEngine.RadargramActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void freshInstall() {
        // The app's process-wide state outlives an activity; a new test is a new install.
        MainActivity.prmView = new ParametersInterface();
        // Points the app at the stand-in's address, never at the broadcast default.
        MainActivity.prmView.accessPointIp = "127.0.0.2";
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    /** Every MainActivity a test started; stop() ends what each left running. */
    static final List<MainActivity> started = new ArrayList<>();
    private static final int WIFI_NETWORK_ID = 7;

    @After
    public void stopTheApp() {
        stop();
    }

    /**
     * Starts MainActivity as the phone does: the system first creates the manifest's
     * lifecycle-process provider (Robolectric leaves that to the test), then the user grants the
     * permissions the app asks for.
     */
    static MainActivity start() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // The phone's shared storage is mounted. It has a notification sound, which the app plays
        // after its setup dialogs, and an alarm sound, which the radargram screen keeps ready for a
        // lost Wi-Fi. It is on the radar unit's Wi-Fi.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int sound : new int[]{RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    RingtoneManager.getDefaultUri(sound)), new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setNetworkId(WIFI_NETWORK_ID);
        shadowOf(wifi).setSSID("\"ViewPoint-24017\"");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        started.add(activity);
        // A test is a new process: its first activity brings it to the foreground.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        if (!process.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        }
        String[] asked = shadowOf(activity).getLastRequestedPermission() == null ? null
                : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (asked != null && asked.length > 0) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            int[] granted = new int[asked.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(101, asked, granted);
        }
        // The phone is on the radar unit's Wi-Fi: the system hands that network to the app.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(WIFI_NETWORK_ID));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The phone's window system makes the radargram screen's drawing surface. */
    static void makeDrawingSurface(RadargramActivity screen) {
        GameView view = screen.findViewById(R.id.radarGramView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
    }

    /** The radargram screen opens its project in the background and enables play when done. */
    static void waitUntilOpened(RadargramActivity screen) {
        ConnectionTest.waitFor(() -> screen.findViewById(R.id.topToolbar_play_pause_imageButton).isEnabled(), 20000);
    }

    // ---- the phone's main thread and the user's way to the radargram screen, for every test class ----

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's threads run for ms while the main thread handles what they post. */
    static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            SystemClock.sleep(20);
        }
        idle();
    }

    /** Runs the app (see run) until the condition holds. */
    static void waitFor(BooleanSupplier condition, long ms) {
        waitFor(condition, ms, null);
    }

    static void waitFor(BooleanSupplier condition, long ms, String what) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue(what == null ? "timed out" : "timed out: " + what, System.currentTimeMillis() < end);
            run(50);
        }
    }

    /** The intent of the next activity that from started (intents without a component are passed over). */
    static Intent nextIntent(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the activity that from asked for, as the system does. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = nextIntent(from, cls);
        if (cls == RadargramActivity.class) return cls.cast(openRadargram(intent).get());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** The radargram screen a test started last; stop() takes it away. */
    static ActivityController<RadargramActivity> radargramScreen;

    /** Starts the radargram screen; the phone's window system makes its drawing surface. */
    static ActivityController<RadargramActivity> openRadargram(Intent intent) {
        radargramScreen = Robolectric.buildActivity(RadargramActivity.class, intent).setup();
        RadargramActivity ra = radargramScreen.get();
        run(200);
        makeDrawingSurface(ra);
        waitUntilOpened(ra);
        return radargramScreen;
    }

    /** Main screen: single-line project, new project, name typed, accept: the radargram screen. */
    static RadargramActivity openNewSingleLineProject(MainActivity main, String name) {
        // What the main screen started before is not on this way.
        while (shadowOf(main).getNextStartedActivity() != null) ;
        main.findViewById(R.id.singleLineProjectButton).performClick();
        SelectProjectActivity select = next(main, SelectProjectActivity.class);
        select.findViewById(R.id.new_single_line_project_button).performClick();
        ConfigSLProjectActivity config = next(select, ConfigSLProjectActivity.class);
        ((EditText) config.findViewById(R.id.projectNameInput)).setText(name);
        ((CheckBox) config.findViewById(R.id.config_sl_project_date_cb)).setChecked(false);
        config.findViewById(R.id.accept_project_name_button).performClick();
        return next(config, RadargramActivity.class);
    }

    /**
     * The radargram screen goes away; the window's surface goes with it, after what the screen's
     * loops posted before the pause has run.
     */
    static void closeRadargram() {
        GameView gv = radargramScreen.get().findViewById(R.id.radarGramView);
        radargramScreen.pause();
        run(300);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(gv).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) cb.surfaceDestroyed(holder);
        radargramScreen.stop().destroy();
        run(500);
    }

    /**
     * What the phone's screen does for the radargram's drawing thread: its surface hands out a
     * canvas for each frame (Robolectric's surface gives none, so the frames are drawn here).
     */
    static Bitmap frame() {
        GameView gv = RadargramActivity.gameView;
        Bitmap bm = Bitmap.createBitmap(gv.getWidth(), gv.getHeight(), Bitmap.Config.ARGB_8888);
        synchronized (gv.getHolder()) {
            try {
                gv.update();
                gv.draw(new Canvas(bm));
            } catch (RuntimeException e) {
                // The app's drawing thread (MainThread) drops a frame that fails the same way.
            }
        }
        return bm;
    }

    /** Shows frames (and lets the app's threads run) until the condition holds. */
    static void showFramesUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            frame();
            run(40);
        }
    }

    /**
     * Draws the radargram view twice (it shows the frame it composed before) and counts the
     * columns right of the depth scale whose middle third holds many shades: drawn traces.
     */
    static int drawnTraceColumns() {
        GameView gv = RadargramActivity.gameView;
        Bitmap bm = Bitmap.createBitmap(gv.getWidth(), gv.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        synchronized (gv.getHolder()) {
            gv.update();
            gv.draw(canvas);
            gv.update();
            gv.draw(canvas);
        }
        int traceColumns = 0;
        for (int x = gv.getWidth() / 8; x < gv.getWidth(); x++) {
            Set<Integer> shades = new HashSet<>();
            for (int y = gv.getHeight() / 3; y < gv.getHeight() * 2 / 3; y++) shades.add(bm.getPixel(x, y));
            if (shades.size() > 5) traceColumns++;
        }
        return traceColumns;
    }

    /** A finger tap at a point of the radargram (fractions of the drawing's width and height). */
    static void tapRadargram(RadargramActivity ra, float fx, float fy) {
        GameView gv = RadargramActivity.gameView;
        int[] at = new int[2];
        gv.getLocationOnScreen(at);
        float x = at[0] + gv.getWidth() * fx, y = at[1] + gv.getHeight() * fy;
        long t = SystemClock.uptimeMillis();
        ra.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ra.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A field of the app's object, private or inherited, as the tests look into it. */
    static Object field(Object o, String name) {
        try {
            for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            throw new AssertionError("no field " + name);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends what the app left running (screens, servers, connection thread), as the process's end would. */
    static void stop() {
        if (radargramScreen != null && !radargramScreen.get().isDestroyed()) closeRadargram();
        radargramScreen = null;
        // The process outlives a test here: the activities it registered must stop hearing its
        // foreground and background events, or they would stop the next test's servers.
        for (MainActivity activity : started) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(activity);
            activity.updateConnectionInfoThreadIsRunning = false;
        }
        started.clear();
        // The radargram screen's loops post to the main thread every 10 ms until their flag drops;
        // they end before the connection they read is dropped.
        RadargramActivity.backgroundThreadIsRunning.set(false);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        if (MainActivity.tCon != null) {
            MainActivity.tCon.setRunning(false);
            MainActivity.tCon = null;
        }
        if (MainActivity.Server != null) MainActivity.Server.stopServer();
        if (MainActivity.newUDPServer != null) MainActivity.newUDPServer.stopServer();
        MainActivity.mainIsActive = false;
        // What the next process starts without: the antenna's parameters and a GPS fix.
        MainActivity.prmAnt = new ParametersAntenna();
        GPS.gps_fix.reset();
        GPS.gps_valid.set(false);
        GPS.gps_ind_valid.set(false);
        GPS.gps_time_valid.set(false);
    }

    @Test
    public void startShowsMainScreenAndMakesTheFolders() throws Exception {
        // The user's own marker standard, with a type without info text and a blank line.
        File pipes = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Custom Markers/Pipes");
        pipes.getParentFile().mkdirs();
        java.nio.file.Files.write(pipes.toPath(), "HEADER VERSION:100\r\nWater  #0000FF\r\n\r\nGas  #FFFF00  Gas lines\r\n".getBytes("UTF-8"));
        MainActivity activity = start();
        for (int id : new int[]{R.id.singleLineProjectButton, R.id.multiLineProjectButton, R.id.antennaSettingsButton,
                R.id.fileExplorerButton, R.id.projectOverViewImgBtn, R.id.user_settings_button, R.id.appInformationButton}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals("Version 1.4.21", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        assertTrue(new File(activity.getExternalFilesDir(null), "ViewPoint Data").isDirectory());
        assertTrue(new File(activity.getExternalFilesDir(null), "Custom Markers/CUSTOM").isFile());
        List<Markers.MarkerType> types = MainActivity.mrk.standardFileHashMap.get("Pipes").markerTypes;
        assertEquals(2, types.size());
        assertEquals("", types.get(0).markerInfo);
        assertEquals("Gas lines", types.get(1).markerInfo);
        assertTrue(MainActivity.prmView.installed);
    }

    @Test
    public void eulaOnFirstStartOnly() {
        start();
        AlertDialog eula = shownDialog(appString(R.string.main_activity_eula_title));
        assertNotNull(eula);
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivity.prmView.eulaHasBeenAccepted);

        ShadowDialog.reset();
        MainActivity.prmView = new ParametersInterface();
        start();
        assertNull(shownDialog(appString(R.string.main_activity_eula_title)));
    }

    static AlertDialog shownDialog(String title) {
        return shownDialogEndingWith(title);
    }

    /** The showing alert dialog whose title ends with the given text. */
    static AlertDialog shownDialogEndingWith(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getTitle()).endsWith(title)) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void tenTapsOnTheLogoAskForTheDeveloperPassword() {
        MainActivity activity = start();
        ShadowAlertDialog.reset();
        for (int i = 0; i < 10; i++) {
            activity.findViewById(R.id.logo).performClick();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        ((EditText) dialog.findViewById(R.id.developersmode_password_input)).setText("not the password");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainActivity.prmView.developerMode);
        assertEquals(activity.getString(R.string.incorrect_password_text), ShadowToast.getTextOfLatestToast());
    }

    private static String appString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
