package se.fenronia.vp.ViewPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import se.fenronia.vp.ViewPoint.newEngine.GameView;
import se.fenronia.vp.ViewPoint.newEngine.RadargramActivity;
import standin.RadarUnit;

/**
 * The radargram screen's tools as a user reaches them: the main screen connects to the radar unit
 * stand-in, a new single-line project opens the radargram screen, and the tools are used through
 * their buttons and popups.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadargramToolsTest {

    private static final String RADAR = "127.0.0.2";
    private RadarUnit radar;
    private MainActivity main;

    @Before
    public void startApp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new java.io.FileOutputStream("/tmp/tools/log.txt"));
        radar = new RadarUnit(InetAddress.getByName(RADAR));
        radar.start();
        MainActivity.prmView = new ParametersInterface();
        MainActivity.prmView.accessPointIp = RADAR;
        MainActivity.prmView.eulaHasBeenAccepted = true;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        main = startMainScreenConnected();
    }

    @After
    public void stopApp() {
        MainActivityTest.stop();
        radar.stop();
    }

    // ---- the phone's part and the user's way to the radargram screen ----

    /** The phone is on the radar unit's Wi-Fi and the system offers that network to the app. */
    private static MainActivity startMainScreenConnected() {
        Application app = RuntimeEnvironment.getApplication();
        // Its shared storage is mounted, and its alarm sound (kept ready for a lost Wi-Fi) is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(7);
        shadowOf(info).setSSID("\"ViewPoint-24017\"");
        shadowOf(wm).setConnectionInfo(info);
        MainActivity activity = MainActivityTest.start();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = ShadowNetwork.newInstance(7);
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            cb.onAvailable(network);
        }
        waitFor(() -> MainActivity.tCon.connectionStatus == 2
                && activity.findViewById(R.id.singleLineProjectButton).isEnabled(), 20000);
        return activity;
    }

    /** Main screen: single-line project, new project, name typed, accept: the radargram screen. */
    private RadargramActivity openNewSingleLineProject(String name) {
        main.findViewById(R.id.singleLineProjectButton).performClick();
        SelectProjectActivity select = next(main, SelectProjectActivity.class);
        select.findViewById(R.id.new_single_line_project_button).performClick();
        ConfigSLProjectActivity config = next(select, ConfigSLProjectActivity.class);
        ((EditText) config.findViewById(R.id.projectNameInput)).setText(name);
        ((CheckBox) config.findViewById(R.id.config_sl_project_date_cb)).setChecked(false);
        config.findViewById(R.id.accept_project_name_button).performClick();
        Intent intent = shadowOf(config).getNextStartedActivity();
        assertNotNull(intent);
        RadargramActivity ra = Robolectric.buildActivity(RadargramActivity.class, intent).setup().get();
        run(200);
        // The phone's window system makes the radargram's drawing surface.
        GameView gv = ra.findViewById(R.id.radarGramView);
        for (View v = gv; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            System.out.println("TOOLS view " + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? ra.getResources().getResourceEntryName(v.getId()) : "-") + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(gv).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, PixelFormat.RGBA_8888, gv.getWidth(), gv.getHeight());
        }
        run(200);
        return ra;
    }

    /** Play: a new profile is recorded until the unit has sent the given number of traces. */
    private void startProfile(RadargramActivity ra, int traces) {
        ra.findViewById(R.id.topToolbar_play_pause_imageButton).performClick();
        System.out.println("TOOLS start: measureMode=" + MainActivity.measureMode.get() + " sent=" + radar.tracesSent());
        waitFor(() -> MainActivity.measureMode.get() && radar.tracesSent() > traces, 15000);
        run(500);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's threads run for ms while the main thread handles what they post. */
    private static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            SystemClock.sleep(20);
        }
        idle();
    }

    private static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            run(50);
        }
    }

    /** A press and release, as a finger gives it (RepeatListener buttons act on the press). */
    private static void press(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private static Object field(Object o, String name) {
        try {
            Class<?> c = o.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
            throw new AssertionError("no field " + name);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** The content of one of the screen's popups, looked up by the field that holds it. */
    private static View popup(RadargramActivity ra, String popupField) {
        PopupWindow pop = (PopupWindow) field(field(ra, popupField), "pop");
        return pop.getContentView();
    }

    private static boolean showing(RadargramActivity ra, String popupField) {
        return ((PopupWindow) field(field(ra, popupField), "pop")).isShowing();
    }

    private static List<String> rows(File mrk) throws Exception {
        List<String> rows = new ArrayList<>(Files.readAllLines(mrk.toPath()));
        rows.remove(0);
        return rows;
    }

    // ---- the tools ----

    /**
     * What the phone's screen does for the radargram's drawing thread: its surface hands out a
     * canvas for each frame (Robolectric's surface gives none, so the frames are drawn here).
     */
    private static Bitmap frame() {
        GameView gv = RadargramActivity.gameView;
        Bitmap bm = Bitmap.createBitmap(gv.getWidth(), gv.getHeight(), Bitmap.Config.ARGB_8888);
        synchronized (gv.getHolder()) {
            gv.update();
            gv.draw(new Canvas(bm));
        }
        return bm;
    }

    /** Shows frames (and lets the app's threads run) until the condition holds. */
    private static void showFramesUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            frame();
            run(40);
        }
    }

    /** A finger tap at a point of the radargram (fractions of the drawing's width and height). */
    private static void tapRadargram(RadargramActivity ra, float fx, float fy) {
        GameView gv = RadargramActivity.gameView;
        int[] at = new int[2];
        gv.getLocationOnScreen(at);
        float x = at[0] + gv.getWidth() * fx, y = at[1] + gv.getHeight() * fy;
        long t = SystemClock.uptimeMillis();
        ra.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ra.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void aQuickMarkerLandsInTheMarkerFileWithItsScreenshotAndUndoRemovesIt() throws Exception {
        RadargramActivity ra = openNewSingleLineProject("Markers");
        startProfile(ra, 60);
        File project = MainActivity.currentProjectDirectory;
        String profile = MainActivity.currentProfileName;

        // The quick-marker button opens the list of the standard's marker types.
        ra.findViewById(R.id.bottom_toolbar_quickMarker_imageButton).performClick();
        assertTrue(showing(ra, "quickMarkerPopupWindow"));
        View qm = popup(ra, "quickMarkerPopupWindow");
        assertEquals("APWA", ((android.widget.TextView) qm.findViewById(R.id.quickmarker_popup_marker_standard_text)).getText().toString());
        ListView types = qm.findViewById(R.id.simpleListView);
        assertEquals(8, types.getAdapter().getCount());
        // The add button is only offered for the custom standard.
        assertEquals(View.GONE, qm.findViewById(R.id.quickmarker_popup_add_imgbtn).getVisibility());
        types.performItemClick(null, 4, 0);          // Water, blue

        // A tap on the radargram places the marker there.
        tapRadargram(ra, 0.5f, 0.6f);
        Markers.ProfileMarkerData data = MainActivity.mrk.profileMarkerDataHashMap.get(profile);
        assertEquals(1, data.markers[0].size());
        Markers.MarkerEntry mark = data.markers[0].get(0);
        assertEquals("Water", mark.typeInfo.markerName);
        int profileNumber = Integer.parseInt(profile.substring(profile.length() - 3));
        assertEquals(profileNumber + ".1", mark.id);

        // While measuring the marker file is rewritten every second.
        File mrk = new File(project, profile + "_0.mrk");
        waitFor(() -> { try { return mrk.isFile() && rows(mrk).size() == 1; } catch (Exception e) { return false; } }, 5000);
        String[] row = rows(mrk).get(0).split("\t");
        assertEquals(String.valueOf(mark.tr_num), row[0]);
        assertEquals(String.valueOf(mark.sample), row[1]);
        assertEquals("APWA", row[2]);
        assertEquals("#0000FF", row[3]);
        assertEquals("4", row[4]);

        // The screen with the new marker is saved as the marker's screenshot.
        File shot = new File(project, "Export/AutoScreenShots/" + mark.id + ".jpg");
        showFramesUntil(() -> shot.isFile() && shot.length() > 0, 10000);
        assertTrue(shot.length() > 0);

        // Undo removes the marker, its screenshot and its row.
        ra.findViewById(R.id.bottom_toolbar_undo_imgbtn).performClick();
        assertEquals(0, data.markers[0].size());
        assertFalse(shot.exists());
        waitFor(() -> { try { return rows(mrk).isEmpty(); } catch (Exception e) { return false; } }, 5000);
    }

    @Test
    public void explore() {
        RadargramActivity ra = openNewSingleLineProject("Tools");
        startProfile(ra, 40);
        System.out.println("TOOLS dir=" + MainActivity.currentProjectDirectory + " profile=" + MainActivity.currentProfileName
                + " gv " + RadargramActivity.gameView.getWidth() + "x" + RadargramActivity.gameView.getHeight());
    }
}
