/*
 * Robolectric tests that drive the app's settings screens against a RadarUnit and then check what
 * the unit and the shared parameter objects report. Each test starts from cleared preferences and
 * fresh static parameter objects on MainActivity, connects through connect(), and walks from
 * screen to screen with follow(), which builds each next activity from the intent the previous one
 * started. Most values are checked only after a screen is left with back and its controller
 * destroyed, because leaving is when the screens send them. MainActivity's statics (prmView,
 * prmAnt, Server, Client, tCon) are shared by the app's screens and the test. tearDown stops every
 * server collected in servers and then the unit.
 */
package se.fenronia.vp.ViewPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import standin.RadarUnit;

/** Antenna settings, extra settings, wheels, internal GNSS configuration and firmware upgrade. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * One constant feeds both the app's access point setting in freshInstall and the RadarUnit's
     * address, so the app and the unit agree on where to meet.
     */
    static final String UNIT_ADDRESS = "127.0.0.2";
    /**
     * Created and started anew before each test and stopped after it; tests read back what the app
     * sent through its accessors such as triggerSource, samples, wheelName, wheelCalibration,
     * currentWheel and gpsMode.
     */
    RadarUnit unit;
    MainActivity main;
    /**
     * Set by connect(); the controller is kept so openAntennaSettings can pause and stop the main
     * screen, as the system does when another screen covers it.
     */
    ActivityController<MainActivity> mainController;
    /**
     * Every UDP_Server that MainActivity.Server held during a test, including the one of the main
     * screen started again after a firmware upgrade, so tearDown can stop each one and none keeps
     * running into the next test.
     */
    final java.util.List<UDP_Server> servers = new java.util.ArrayList<>();

    /**
     * Resets the shared state before each test: new static parameter objects, the unit's address,
     * the EULA marked accepted, and empty default preferences, then a running unit.
     */
    @Before
    public void freshInstall() throws Exception {
        // Replacing the static objects drops whatever an earlier test or screen wrote to them; the
        // fields set just below must come after this replacement or they would be lost.
        MainActivity.prmView = new ParametersInterface();
        MainActivity.prmAnt = new ParametersAntenna();
        MainActivity.prmView.accessPointIp = UNIT_ADDRESS;            // the radar address setting
        MainActivity.prmView.eulaHasBeenAccepted = true;
        // commit writes synchronously, so the preferences are already empty when a screen reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        // the phone's notification sound, which the settings screens play
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(300, 0));
        // The unit is started before any screen is built, so it can answer as soon as connect()
        // launches the app.
        unit = new RadarUnit(InetAddress.getByName(UNIT_ADDRESS));
        unit.start();
    }

    /**
     * Stops the app's screens first, then each collected server, and the unit created in
     * freshInstall last.
     */
    @After
    public void tearDown() {
        MainActivityTest.stop();
        for (UDP_Server server : servers) server.stopServer();      // also those of earlier MainActivity instances
        unit.stop();
    }

    /**
     * Starts the app on the unit's Wi-Fi and waits for the connection: MainActivityTest.start, but
     * keeping the main screen's controller, so it can go to the background as on the phone.
     */
    void connect() {
        // Sets up ProcessLifecycleOwner before the main screen is built, since
        // ProcessLifecycleOwner.get() is passed to onStart further down.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // setup() takes the activity through create, start and resume, so by the time it returns
        // the main screen has made any permission request it makes at start.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        MainActivityTest.started.add(main);
        // Null when the main screen asked for nothing; the grant step is then skipped.
        String[] asked = shadowOf(main).getLastRequestedPermission() == null ? null
                : shadowOf(main).getLastRequestedPermission().requestedPermissions;
        if (asked != null && asked.length > 0) {
            // Grants the permissions in the shadow application first, then tells the activity with
            // request code 101 and a PERMISSION_GRANTED entry for each one, as the system would
            // after the user agrees.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            int[] granted = new int[asked.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            main.onRequestPermissionsResult(101, asked, granted);
        }
        // Every network callback the app registered is told a network with id 1 is available, as
        // when the phone joins the unit's Wi-Fi.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        // Runs the work the callbacks and the grant posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // MainActivity.Server is static and a later main screen may replace it, so the current one
        // is recorded now for tearDown.
        servers.add(MainActivity.Server);
        // The process comes to the foreground. ProcessLifecycleOwner tells its observers so only in
        // the first test of a JVM, as it is set up once per process.
        if (!MainActivity.Server.is_active()) main.onStart(ProcessLifecycleOwner.get());
        // The connection counts as made when tCon reports status 2 and the antenna settings button
        // is enabled; the looper is idled while waiting, up to 20 s.
        waitFor(20000, () -> MainActivity.tCon.connectionStatus == 2
                && main.findViewById(R.id.antennaSettingsButton).isEnabled());
    }

    /** Idles the main looper until the condition holds. */
    static void waitFor(long ms, BooleanSupplier condition) {
        // Only the argument order differs from ConnectionTest.waitFor, which does the idling and
        // the timing.
        ConnectionTest.waitFor(condition, ms);
    }

    /** Starts the activity the given one asked for with startActivity. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        // Fails at once when the screen started nothing, and checks the target class before
        // building it, so a wrong navigation shows as a class mismatch rather than a later null.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // Building with the started intent hands its extras to the new screen; setup() brings it
        // to resumed.
        return Robolectric.buildActivity(cls, next).setup();
    }

    /** A finger press and release, as the RepeatListener buttons need. */
    static void tap(View v) {
        // Both events share the down time t, and the up comes 50 ms later; performClick alone
        // delivers no touch events, which a touch-driven listener needs.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Clicks the main screen's antenna settings button, sends the main screen to the background
     * and builds the started AntennaSettingsActivity.
     */
    ActivityController<AntennaSettingsActivity> openAntennaSettings() {
        main.findViewById(R.id.antennaSettingsButton).performClick();
        mainController.pause().stop();
        return follow(main, AntennaSettingsActivity.class);
    }

    /**
     * Inflates each settings layout with the app theme and checks the sizes and contents of the
     * string arrays the code picks items from by index.
     */
    @Test
    public void layoutsInflateAndArraysMatchTheCode() {
        // The theme wrapper lets the layouts resolve the app theme's attributes while inflating.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        int[] layouts = {R.layout.activity_antenna_settings, R.layout.dialog_time_window_header,
                R.layout.activity_settings_extra, R.layout.activity_wheels, R.layout.activity_wheel_edit,
                R.layout.activity_internal_gps_config, R.layout.activity_upgrade, R.layout.dialog_upgrade};
        for (int layout : layouts) {
            assertNotNull(inflater.inflate(layout, null));
        }
        Resources res = context.getResources();
        assertEquals(3, res.getStringArray(R.array.select_trig_source_array).length);
        // One entry for each mode index from 0 to BLUETOOTH_GPS, since the source dialog is
        // clicked at the EXTERNAL_GPS and BLUETOOTH_GPS indices in the tests below.
        assertEquals(ParametersInterface.BLUETOOTH_GPS + 1, res.getStringArray(R.array.select_gps_array).length);
        String[] baud = res.getStringArray(R.array.select_baud_rate_array);
        // Every entry from index 1 on must be a whole number, or parseInt throws
        // NumberFormatException and the test fails; index 0 is not parsed.
        for (int i = 1; i < baud.length; i++) Integer.parseInt(baud[i]);
        // Index 4 is the item gpsSourceAndBaudRateGoToTheUnit clicks, and 38400 is the rate it
        // expects the unit to store.
        assertEquals("38400", baud[4]);
        assertEquals(3, res.getStringArray(R.array.time_window_stretch_options).length);
    }

    /**
     * Trigger source and sample count changed on the antenna settings screen reach both the unit
     * and prmAnt once the screen is left.
     */
    @Test
    public void triggerSourceAndSamplesGoToTheUnitOnLeaving() throws Exception {
        connect();
        // 84 is the unit's trigger source before any change; choosing Wheel turns it into 87, as
        // asserted after leaving.
        assertEquals(84, unit.triggerSource());
        int samples = unit.samples();
        ActivityController<AntennaSettingsActivity> c = openAntennaSettings();
        AntennaSettingsActivity a = c.get();

        a.findViewById(R.id.settings_trigger_select_group).performClick();
        AlertDialog trig = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(trig).clickOnItem(1);                       // Wheel
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wheel", ((android.widget.TextView) a.findViewById(R.id.settings_selected_trigger_source_tv)).getText().toString());

        View plus = a.findViewById(R.id.settings_samples_plus_image_button);
        // Each tap, a press and a release, adds one sample, so two taps show samples + 2.
        tap(plus);
        tap(plus);
        assertEquals(String.valueOf(samples + 2),
                ((android.widget.TextView) a.findViewById(R.id.settings_smp_display_tv)).getText().toString());

        // Back and the destroy that follows are what send the values, so the unit is read only
        // afterwards.
        a.onBackPressed();
        c.pause().stop().destroy();
        assertEquals(87, unit.triggerSource());
        assertEquals(samples + 2, unit.samples());
        // prmAnt holds the same values the unit was sent.
        assertEquals(87, MainActivity.prmAnt.t_source);
        assertEquals(samples + 2, MainActivity.prmAnt.eth_smp);
    }

    /**
     * With the model already known as 4080, restore writes that model's defaults; they are checked
     * in the unit and in prmAnt.
     */
    @Test
    public void restoreFactorySettingsSetsTheModelDefaultsInTheUnit() throws Exception {
        connect();
        assertEquals(4080, MainActivity.prmAnt.aID);
        assertEquals(84, unit.triggerSource());
        ActivityController<AntennaSettingsActivity> c = openAntennaSettings();
        c.get().findViewById(R.id.settings_restore_settings_image_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // CrossOver 4080 defaults
        assertEquals(87, unit.triggerSource());
        assertEquals(512, unit.samples());
        assertEquals(1, unit.gpsMode());
        // The eight wheel slots after restore: four named defaults, then four empty slots with the
        // name "" and calibration 0.
        String[] names = {"Wheel 250mm", "Belt Drive Cart", "Direct Drive Cart", "Wheel 150mm", "", "", "", ""};
        float[] cals = {382.0f, 306.8f, 322.32f, 637.9f, 0, 0, 0, 0};
        for (int i = 0; i < 8; i++) {
            assertEquals(names[i], unit.wheelName(i));
            // Delta 0: each calibration must come back exactly equal to its float literal.
            assertEquals(cals[i], unit.wheelCalibration(i), 0f);
        }
        assertEquals(64, MainActivity.prmAnt.runs);
        assertEquals(1984, MainActivity.prmAnt.mea_smp);
        assertEquals(511, MainActivity.prmAnt.stacks);
        c.get().onBackPressed();
        c.pause().stop().destroy();
    }

    /** Advanced settings, wheel trigger: the wheel row is shown and pressed. */
    static void pressWheelRow(AntennaSettingsActivity a) {
        // The switch turns on the advanced settings; the wheel row is shown only once the trigger
        // source is Wheel, which is asserted before it is clicked.
        a.findViewById(R.id.settings_settings_mode_switch).performClick();      // advanced settings
        a.findViewById(R.id.settings_trigger_select_group).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // Wheel
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.settings_wheel_select_group).getVisibility());
        a.findViewById(R.id.settings_wheel_select_group).performClick();
    }

    /**
     * A new wheel is named, checked against empty inputs, calibrated by a measured 10 m walk,
     * saved, and then a wheel before it is deleted; each remaining wheel must keep its own
     * calibration as the slots shift down.
     */
    @Test
    public void newWheelIsCalibratedAndADeletedWheelLeavesEachItsCalibration() throws Exception {
        connect();
        // Read before any change: the calibration of the unit's current wheel, which the walk
        // below should measure again within 1%.
        float unitWheel = unit.wheelCalibration(unit.currentWheel());   // the wheel the unit counts with
        ActivityController<AntennaSettingsActivity> ac = openAntennaSettings();
        AntennaSettingsActivity a = ac.get();
        pressWheelRow(a);
        ac.pause().stop();
        ActivityController<WheelsActivity> wc = follow(a, WheelsActivity.class);
        WheelsActivity w = wc.get();
        android.widget.ListView list = w.findViewById(R.id.list);
        // Three wheels to begin with, so creating one gives four and deleting one gives three
        // again.
        assertEquals(3, list.getAdapter().getCount());

        shadowOf(w).clickMenuItem(R.id.action_create);
        wc.pause().stop();
        ActivityController<WheelEditActivity> ec = follow(w, WheelEditActivity.class);
        WheelEditActivity e = ec.get();
        android.widget.TextView name = e.findViewById(R.id.editText);
        android.widget.TextView calibration = e.findViewById(R.id.editText2);
        android.widget.TextView distance = e.findViewById(R.id.editText3);
        android.widget.Button calibrate = e.findViewById(R.id.button8);
        assertEquals("New Wheel", name.getText().toString());
        name.setText("Field Wheel");
        // A new wheel starts with a 10.0 calibration distance.
        assertEquals("10.0", distance.getText().toString());
        // an emptied distance or calibration is refused with a toast; the wheel stays as it was
        distance.setText("");
        calibrate.performClick();
        assertEquals(e.getString(R.string.calibration_distance_not_zero_text), ShadowToast.getTextOfLatestToast());
        calibration.setText("");
        e.onBackPressed();
        assertEquals(e.getString(R.string.wheel_calibration_zero_text), ShadowToast.getTextOfLatestToast());
        // The screen stays open while the calibration is empty, and the current wheel's
        // calibration in prmAnt is still 1.0, so the refused entries changed nothing.
        assertTrue(!e.isFinishing());
        assertEquals(1.0f, MainActivity.prmAnt.wheel[MainActivity.prmAnt.cur_wheel].calibration, 0f);
        // The distance is set back to 10.0 before the real calibration, since an empty one is
        // refused.
        distance.setText("10.0");

        calibrate.performClick();                                      // command 9: the walk starts
        assertEquals(e.getString(R.string.stop_calibration_button_text), calibrate.getText().toString());
        long end = System.currentTimeMillis() + 11500;                 // the stand-in's walk: 10 m in 10 s
        // Waits 11.5 s of wall time, idling the looper the whole time so the counts keep arriving,
        // for a 10 m walk the unit takes 10 s over.
        waitFor(15000, () -> System.currentTimeMillis() > end);
        calibrate.performClick();                                      // stop
        // The calibration is done once the button shows the start text again.
        waitFor(5000, () -> calibrate.getText().toString().equals(e.getString(R.string.start_calibration_button_text)));
        // Calibration = counts over the walk divided by 10 m; for the same wheel it should match
        // the unit's own value within 1%, e.g. a calibration of 382.0 passes anywhere from 378.18
        // to 385.82.
        float shown = Float.parseFloat(calibration.getText().toString());
        assertEquals(unitWheel, shown, unitWheel * 0.01f);            // counts over 10 m / 10 m

        // Back saves the new wheel; the stopped list is then restarted and resumed, after which it
        // lists four wheels.
        e.onBackPressed();
        ec.pause().stop().destroy();
        wc.restart().resume();
        assertEquals(4, list.getAdapter().getCount());
        // Slots 0 and 2 are read before slot 1 is deleted; afterwards they should sit in slots 0
        // and 1.
        String[] names = {unit.wheelName(0), unit.wheelName(2)};
        float[] calibrations = {unit.wheelCalibration(0), unit.wheelCalibration(2)};
        // Selecting the item at position 1 makes it the target of the delete menu action.
        shadowOf(list).performItemClick(1);                           // the second wheel is deleted
        shadowOf(w).clickMenuItem(R.id.action_delete);
        // The positive button confirms the delete in the dialog that the menu action opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getCount());
        w.onBackPressed();                                             // sends the eight slots and the current wheel
        wc.pause().stop().destroy();
        // each wheel keeps its own calibration in its new slot; the freed slot is empty
        assertEquals(names[0], unit.wheelName(0));
        assertEquals(calibrations[0], unit.wheelCalibration(0), 0f);
        assertEquals(names[1], unit.wheelName(1));
        assertEquals(calibrations[1], unit.wheelCalibration(1), 0f);
        // The new wheel moved down from slot 3 to slot 2 and kept the calibration measured above.
        assertEquals("Field Wheel", unit.wheelName(2));
        assertEquals(shown, unit.wheelCalibration(2), 0f);
        assertEquals("", unit.wheelName(3));
        assertEquals(0f, unit.wheelCalibration(3), 0f);
        assertEquals(1, unit.currentWheel());
    }

    /**
     * The user fills all eight slots and picks one; a ninth create is refused with a toast, and
     * the picked wheel is what reaches the unit when the list is left.
     */
    @Test
    public void withAllEightWheelSlotsTakenCreateIsRefusedAndTheChosenWheelStays() throws Exception {
        connect();
        ActivityController<AntennaSettingsActivity> ac = openAntennaSettings();
        pressWheelRow(ac.get());
        ac.pause().stop();
        ActivityController<WheelsActivity> wc = follow(ac.get(), WheelsActivity.class);
        WheelsActivity w = wc.get();
        android.widget.ListView list = w.findViewById(R.id.list);
        // Starts from the current count, so it creates 8 minus that many wheels; with three listed
        // it makes Cart 3 to Cart 7.
        for (int n = list.getAdapter().getCount(); n < 8; n++) {      // the user fills every slot
            shadowOf(w).clickMenuItem(R.id.action_create);
            // The list is stopped while each edit screen is in front and restarted after that
            // screen closes.
            wc.pause().stop();
            ActivityController<WheelEditActivity> ec = follow(w, WheelEditActivity.class);
            ((android.widget.TextView) ec.get().findViewById(R.id.editText)).setText("Cart " + n);
            // Back saves the wheel under the name set just above.
            ec.get().onBackPressed();
            ec.pause().stop().destroy();
            wc.restart().resume();
            shadowOf(Looper.getMainLooper()).idle();                  // the list is shown again
        }
        assertEquals(8, list.getAdapter().getCount());
        shadowOf(list).performItemClick(2);                           // the wheel to count with
        shadowOf(w).clickMenuItem(R.id.action_create);                // a ninth wheel
        assertEquals(w.getString(R.string.maximum_wheels_reached_text), ShadowToast.getTextOfLatestToast());
        w.onBackPressed();                                             // sends the slots and the current wheel
        wc.pause().stop().destroy();
        // The last created wheel, Cart 7, sits in slot 7, the eighth and last slot.
        assertEquals("Cart 7", unit.wheelName(7));
        // The item at position 2 chosen before the refused create is the unit's current wheel
        // after the list is left.
        assertEquals(2, unit.currentWheel());
    }

    /**
     * Turning Galileo off and BeiDou on in the receiver configuration screen changes the unit's
     * enabled systems, and the screen shows them when it reads the receiver again.
     */
    @Test
    public void submittedGnssConfigurationChangesTheUnits() throws Exception {
        connect();
        boolean[] before = unit.gnssEnabled();              // GPS, SBAS, Galileo, BeiDou, IMES, QZSS, GLONASS
        // The test begins with Galileo on and BeiDou off, the reverse of what it submits.
        assertTrue(before[2]);
        assertTrue(!before[3]);
        ActivityController<AntennaSettingsActivity> ac = openAntennaSettings();
        AntennaSettingsActivity a = ac.get();
        View gnssGroup = a.findViewById(R.id.settings_select_gps_config_group);
        assertEquals(View.VISIBLE, gnssGroup.getVisibility());
        gnssGroup.performClick();
        ac.pause().stop();
        ActivityController<InternalGpsConfigActivity> gc = follow(a, InternalGpsConfigActivity.class);
        InternalGpsConfigActivity g = gc.get();
        View submit = g.findViewById(R.id.submit_gnss_configuration);
        waitFor(15000, () -> submit.getVisibility() == View.VISIBLE);   // the receiver's CFG-GNSS was read
        android.widget.CheckBox galileo = g.findViewById(R.id.checkbox_galileo);
        android.widget.CheckBox beidou = g.findViewById(R.id.checkbox_beidou);
        assertTrue(galileo.isChecked());
        assertTrue(!beidou.isChecked());
        // performClick toggles each box.
        galileo.performClick();
        beidou.performClick();
        submit.performClick();
        // The success toast is already shown when the submit click returns.
        assertEquals(g.getString(R.string.internal_gps_gnss_config_successful), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        boolean[] after = unit.gnssEnabled();
        // GPS at index 0 and GLONASS at index 6, left alone, stay enabled.
        assertTrue(after[0]);
        assertTrue(!after[2]);
        assertTrue(after[3]);
        assertTrue(after[6]);
        waitFor(15000, () -> submit.getVisibility() == View.VISIBLE);   // read back from the receiver
        assertTrue(!galileo.isChecked());
        assertTrue(beidou.isChecked());
        // Ending the screen stops its polling of the receiver, as noted in the action bar test.
        gc.pause().stop().destroy();
    }

    /**
     * Stacks typed on the extra settings screen reach the unit, while taking the LF channel away
     * with a wrong code leaves both channels allowed.
     */
    @Test
    public void extraSettingsGoToTheUnitButAWrongChannelCodeIsRefused() throws Exception {
        ActivityController<SettingsExtra> xc = openExtraSettings();
        SettingsExtra x = xc.get();
        android.widget.CheckBox lf = x.findViewById(R.id.lfChannel);
        // The LF channel starts out allowed.
        assertTrue(lf.isChecked());
        ((android.widget.EditText) x.findViewById(R.id.editStacks)).setText("100");
        lf.setChecked(false);                                          // take the LF channel away ...
        ((android.widget.EditText) x.findViewById(R.id.sePassword)).setText("1234");  // ... with a wrong code
        // Leaving with back sends what was entered.
        x.onBackPressed();
        xc.pause().stop().destroy();
        // readParameters must return 0; prmAnt then holds the values the unit reports.
        assertEquals(0, MainActivity.prmAnt.readParameters());        // what the unit reports now
        assertEquals(100, MainActivity.prmAnt.stacks);
        // Both channel flags are still true: the channel change was refused for the wrong code,
        // while the stacks change went through.
        assertTrue(MainActivity.prmAnt.chnAllowed[0]);
        assertTrue(MainActivity.prmAnt.chnAllowed[1]);
    }

    /** The topmost shown view of the screen's layout starts below the action bar. */
    static void assertBelowTheActionBar(androidx.appcompat.app.AppCompatActivity screen) {
        // Layout work runs on the main looper, so it is idled before any position is read.
        shadowOf(Looper.getMainLooper()).idle();
        View bar = screen.findViewById(androidx.appcompat.R.id.action_bar);
        // The first child of the content frame is the screen's own layout root; only its direct
        // children are measured.
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // The bar's window y plus its height gives the y at which the bar ends.
        int barBottom = at[1] + bar.getHeight();
        // Stays at MAX_VALUE when no child is visible, and then the top check passes as long as
        // the bar has a height.
        int top = Integer.MAX_VALUE;
        for (int i = 0; i < root.getChildCount(); i++) {
            // Only visible children count toward the topmost position.
            if (root.getChildAt(i).getVisibility() != View.VISIBLE) continue;
            root.getChildAt(i).getLocationInWindow(at);
            top = Math.min(top, at[1]);
        }
        // barBottom > 0 fails the check when the bar was not laid out or has no height.
        assertTrue(screen.getClass().getSimpleName() + ": content at " + top + ", the bar ends at " + barBottom,
                barBottom > 0 && top >= barBottom);
    }

    /**
     * Opens each screen with an action bar in turn, in developer mode, and checks that its content
     * starts below the bar.
     */
    @Test
    public void screensWithAnActionBarKeepTheirContentBelowIt() throws Exception {
        AntennaSettingsActivity a = openAntennaSettingsAsDeveloper().get();
        assertBelowTheActionBar(a);
        pressWheelRow(a);
        // Screens are followed here without stopping the one behind them; only positions are
        // checked.
        WheelsActivity w = follow(a, WheelsActivity.class).get();
        assertBelowTheActionBar(w);
        // The edit menu action on the list starts WheelEditActivity.
        shadowOf(w).clickMenuItem(R.id.action_edit);
        assertBelowTheActionBar(follow(w, WheelEditActivity.class).get());
        // The antenna settings screen stays open and starts each next screen, so follow is always
        // called on it.
        a.findViewById(R.id.settings_select_gps_config_group).performClick();
        ActivityController<InternalGpsConfigActivity> gc = follow(a, InternalGpsConfigActivity.class);
        assertBelowTheActionBar(gc.get());
        gc.pause();         // ends its polling of the receiver, which would meet a later test's
        a.findViewById(R.id.settings_firmware_upgrade_button).performClick();
        assertBelowTheActionBar(follow(a, UpgradeActivity.class).get());
        shadowOf(a).clickMenuItem(R.id.action_extra_settings);
        assertBelowTheActionBar(follow(a, SettingsExtra.class).get());
        // The main screen opens the map only with Play services.
        assertBelowTheActionBar(Robolectric.buildActivity(Map.class).setup().get());
    }

    /** In developer mode, connected: the antenna settings, whose menu offers the extra settings. */
    ActivityController<AntennaSettingsActivity> openAntennaSettingsAsDeveloper() {
        // Set and saved to preferences before connect(), so the main screen reads developer mode
        // when it starts.
        MainActivity.prmView.developerMode = true;
        MainActivity.prmView.saveToSharedPref(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        connect();
        return openAntennaSettings();
    }

    /** In developer mode, connected: the antenna settings' menu opens the extra settings. */
    ActivityController<SettingsExtra> openExtraSettings() {
        ActivityController<AntennaSettingsActivity> ac = openAntennaSettingsAsDeveloper();
        AntennaSettingsActivity a = ac.get();
        // The extra settings menu entry is offered in developer mode.
        shadowOf(a).clickMenuItem(R.id.action_extra_settings);
        ac.pause().stop();
        return follow(a, SettingsExtra.class);
    }

    /** Picks the bundled firmware file in the file list, as the user does from the upgrade screen. */
    void pickBundledFirmware(UpgradeActivity u) {
        u.findViewById(R.id.find_upgrade).performClick();
        // The upgrade screen asks for a result from FilesActivity; the same intent is used to
        // build that screen and then to deliver its result back.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(u).getNextStartedActivityForResult();
        assertEquals(FilesActivity.class.getName(), pick.intent.getComponent().getClassName());
        ActivityController<FilesActivity> fc = Robolectric.buildActivity(FilesActivity.class, pick.intent).setup();
        FilesActivity f = fc.get();
        // Into the Firmware folder first, then the file; picking the file finishes the list with a
        // result.
        clickItem(f, "Firmware");
        clickItem(f, "DUAL_126-CrossOver.elf");
        assertTrue(f.isFinishing());
        // Delivers the file list's result code and intent to the upgrade screen, as
        // onActivityResult would receive them.
        shadowOf(u).receiveResult(pick.intent, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        fc.pause().stop().destroy();
        assertEquals("DUAL_126-CrossOver.elf", ((android.widget.TextView) u.findViewById(R.id.textView_file_name)).getText().toString());
    }

    /**
     * Clicks the first list entry whose name matches exactly, idles so the click's work runs, and
     * fails when no entry matches.
     */
    static void clickItem(FilesActivity f, String name) {
        android.widget.ListView list = f.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((FilesActivity.Item) list.getAdapter().getItem(i)).getName())) {
                // A null view with position and id both set to i is enough to run the list's item
                // click listener.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Uploads the bundled firmware from the upgrade screen and waits for the restarted main screen to confirm it;
     * with fpgaPending, an earlier FPGA upgrade's confirmation is still to be shown and comes in the same dialog.
     */
    void upgradeFirmware(boolean newProtocol, boolean fpgaPending) throws Exception {
        connect();
        // The unit's version before the upload; the bundled file makes it 0x49000126.
        assertEquals(0x49000125, unit.firmwareVersion());
        ActivityController<AntennaSettingsActivity> ac = openAntennaSettings();
        AntennaSettingsActivity a = ac.get();
        // Set before the upgrade starts, so the main screen started afterwards finds an FPGA
        // confirmation pending.
        MainActivity.prmView.confirmFPGAUpgrade = fpgaPending;
        a.findViewById(R.id.settings_firmware_upgrade_button).performClick();
        ac.pause().stop();
        ActivityController<UpgradeActivity> uc = follow(a, UpgradeActivity.class);
        UpgradeActivity u = uc.get();
        pickBundledFirmware(u);
        if (newProtocol) {
            // On the phone the default gateway is the Wi-Fi's, not the unit's own address (which the
            // app learns from the unit's answers); the upgrade then goes to that address with the new protocol.
            MainActivity.defaultGateWay = InetAddress.getByName("127.0.0.3");
        }
        u.findViewById(R.id.do_upgrade).performClick();
        // The upgrade dialog's message line carries the progress text that the waits below watch.
        android.widget.TextView message = UpgradeActivity.alertDialog.findViewById(R.id.dialog_message);
        String protocol = u.getString(newProtocol ? R.string.upgrade_activity_protocol_2 : R.string.upgrade_activity_protocol_1);
        // The message names the protocol in use, which shows which path the upgrade took.
        waitFor(10000, () -> protocol.equals(message.getText().toString()));
        String waitText = u.getString(R.string.upgrade_activity_wait_upgrade1);
        if (!newProtocol) {
            // The old protocol's screen looks for the drop only once a second, and the stand-in's
            // 8 s reboot can end before it has seen one: the unit stays off until the screen has.
            waitFor(30000, () -> unit.firmwareVersion() == 0x49000126);
            unit.stop();
            waitFor(30000, () -> message.getText().toString().startsWith(waitText));
            unit.start();
        }
        // For the new protocol this is the first wait for the link to drop; for the old one it has
        // already been met above.
        waitFor(60000, () -> message.getText().toString().startsWith(waitText));   // the unit dropped the link
        assertEquals(0x49000126, unit.firmwareVersion());
        // The upgrade screen finishes itself and starts a fresh main screen.
        waitFor(30000, u::isFinishing);
        uc.pause().stop().destroy();
        ActivityController<MainActivity> mc = follow(u, MainActivity.class);
        MainActivity restarted = mc.get();
        // The main screen started again and its server are recorded so tearDown ends them.
        MainActivityTest.started.add(restarted);
        servers.add(MainActivity.Server);
        String title = restarted.getString(R.string.main_activity_upgrade_complete);
        // The completion dialog is found by its title.
        waitFor(30000, () -> MainActivityTest.shownDialog(title) != null);
        AlertDialog done = MainActivityTest.shownDialog(title);
        String text = ((android.widget.TextView) done.findViewById(android.R.id.message)).getText().toString();
        // The message contains the new version as hex digits, 49000126 for 0x49000126.
        assertTrue(text, text.contains("49000126"));
        // With the FPGA confirmation pending, the same message also holds the FPGA line, with
        // fpga_version as four uppercase hex digits, e.g. 0x12 shown as 0012.
        if (fpgaPending) assertTrue(text, text.contains(restarted.getString(R.string.main_activity_fpga_upgraded)
                + String.format("%04X", MainActivity.prmAnt.fpga_version)));
        assertEquals(0x49000126, MainActivity.prmAnt.fw_version);
    }

    @Test
    public void firmwareUploadThroughTheOldProtocol() throws Exception {
        upgradeFirmware(false, false);
    }

    /**
     * The new protocol together with a pending FPGA confirmation.
     */
    @Test
    public void firmwareUploadThroughTheNewProtocol() throws Exception {
        upgradeFirmware(true, true);
        // A file that is not there is not reported as sent.
        assertFalse(MainActivity.newUDPClient.sendFile(MainActivity.dataFolderPath + "/Firmware/missing.elf"));
    }

    /**
     * Choosing External GPS reaches the unit straight away; the baud rate picked after it is
     * checked in the unit once the screen is left.
     */
    @Test
    public void gpsSourceAndBaudRateGoToTheUnit() throws Exception {
        connect();
        assertEquals(1, unit.gpsMode());
        ActivityController<AntennaSettingsActivity> ac = openAntennaSettings();
        AntennaSettingsActivity a = ac.get();
        android.widget.TextView source = a.findViewById(R.id.settings_selected_gps_tv);
        assertEquals("Internal GPS", source.getText().toString());
        a.findViewById(R.id.settings_select_gps_group).performClick();
        // The item index equals the mode constant, so EXTERNAL_GPS selects External GPS, and the
        // unit's GPS mode becomes 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ParametersInterface.EXTERNAL_GPS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, unit.gpsMode());
        assertEquals("External GPS", source.getText().toString());
        View baud = a.findViewById(R.id.settings_select_baud_rate_group);
        // The baud rate row is shown for the external source.
        assertEquals(View.VISIBLE, baud.getVisibility());
        baud.performClick();
        // Item 4 is 38400, as layoutsInflateAndArraysMatchTheCode checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("38400", ((android.widget.TextView) a.findViewById(R.id.settings_selected_baud_rate_tv)).getText().toString());
        a.onBackPressed();
        ac.pause().stop().destroy();
        assertEquals(0, MainActivity.prmAnt.readParameters());        // what the unit reports now
        // ext_gps holds the rate itself, 38400, not the item index 4.
        assertEquals(38400, MainActivity.prmAnt.ext_gps);
        assertEquals(2, MainActivity.prmAnt.gps_mode);
    }

    /**
     * Choosing Bluetooth GPS opens a second dialog listing the paired devices; the picked device
     * goes to the GPS server, and the unit's GPS mode becomes 3.
     */
    @Test
    public void bluetoothGpsIsPickedFromThePairedDevices() throws Exception {
        // The phone: Bluetooth on, a GNSS receiver paired, the app allowed to use Bluetooth.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_ADMIN);
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        android.bluetooth.BluetoothDevice rover = org.robolectric.shadows.ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(rover).setName("GNSS Rover");
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(java.util.Collections.singletonList(rover)));
        // Bluetooth is set up before connect(), so it is in place when the app starts.
        connect();
        ActivityController<AntennaSettingsActivity> ac = openAntennaSettings();
        AntennaSettingsActivity a = ac.get();
        a.findViewById(R.id.settings_select_gps_group).performClick();
        AlertDialog sources = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sources).clickOnItem(ParametersInterface.BLUETOOTH_GPS);
        AlertDialog devices = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog, the device picker, replaces the source list.
        assertTrue(devices != sources);
        // Its first entry shows the paired device's name.
        assertEquals("GNSS Rover", devices.getListView().getAdapter().getItem(0).toString());
        shadowOf(devices).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ParametersInterface.BLUETOOTH_GPS, MainActivity.prmView.selectedGpsMode);
        // The chosen device is the one held by the server's Bluetooth GPS.
        assertEquals(rover, MainActivity.Server.gps.bluetoothGps.mBluetoothDevice);
        assertEquals(3, unit.gpsMode());
        // The source line puts the device name in parentheses on a new line; the status dialog
        // title below keeps it on the same line.
        assertEquals("Bluetooth GPS\n(GNSS Rover)",
                ((android.widget.TextView) a.findViewById(R.id.settings_selected_gps_tv)).getText().toString());

        a.findViewById(R.id.settings_gps_status_image_button).performClick();   // the GPS status dialog
        AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bluetooth GPS (GNSS Rover)", shadowOf(status).getTitle().toString());
        status.dismiss();
        a.onBackPressed();
        ac.pause().stop().destroy();
    }

    @Test
    public void developerQuickProfileAndDelaySlope() throws Exception {
        MainActivity.prmView.operator_name = "testoperator";
        ActivityController<AntennaSettingsActivity> ac = openAntennaSettingsAsDeveloper();
        AntennaSettingsActivity a = ac.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.settings_antenna_quick_setting_group).getVisibility());
        // The quick calibration profile sets trigger source 84 and 1984 samples in the unit, with
        // 248 runs in prmAnt.
        a.findViewById(R.id.settings_antenna_quick_setting_calibration_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(84, unit.triggerSource());                        // the calibration profile: time trigger ...
        assertEquals(1984, unit.samples());                            // ... and all samples
        assertEquals(248, MainActivity.prmAnt.runs);

        View slope = a.findViewById(R.id.delay_slope_group2);
        assertEquals(View.VISIBLE, slope.getVisibility());
        // Read before the press; a single press on plus adds 16383.
        int before = MainActivity.prmView.delaySlope;
        a.findViewById(R.id.delay_slope_plus_button2).performClick();  // new protocol 0x50/0x09, echoed by the unit
        // Both prmView and the display show the new slope once the click returns.
        assertEquals(before + 16383, MainActivity.prmView.delaySlope);
        assertEquals("Delay Slope: " + (before + 16383), ((android.widget.TextView) a.findViewById(R.id.delay_slope_display_tv2)).getText().toString());
        a.onBackPressed();
        ac.pause().stop().destroy();
    }

    /**
     * A unit whose model reads as unknown is asked for a model and then a default wheel on
     * restore, and gets that model's defaults and the chosen wheel.
     */
    @Test
    public void anUnknownModelIsAskedForAndSetUp() throws Exception {
        connect();
        // A unit whose model was never set (as from the factory floor).
        MainActivity.Client.sendSafeCommand(200, 43, 0, 3, 12345, 0, 800, 400);
        // readVersions refreshes prmAnt, which then names the antenna Unknown Antenna.
        assertEquals(0, MainActivity.prmAnt.readVersions());
        assertEquals("Unknown Antenna", MainActivity.prmAnt.antennaName);
        ActivityController<AntennaSettingsActivity> ac = openAntennaSettings();
        AntennaSettingsActivity a = ac.get();
        a.findViewById(R.id.settings_restore_settings_image_button).performClick();
        // With no known model, restore first asks which model the unit is.
        AlertDialog model = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select your antenna model.", shadowOf(model).getTitle().toString());
        shadowOf(model).clickOnItem(3);                                // CrossOver730
        model.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog wheel = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.select_default_wheel_dialog_title), shadowOf(wheel).getTitle().toString());
        shadowOf(wheel).clickOnItem(1);                                // Wheel 150mm
        wheel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 1 of the wheel dialog, Wheel 150mm, lands in slot 1 and becomes the current wheel;
        // slots from 2 on are empty.
        assertEquals(1, unit.currentWheel());
        assertEquals("Wheel 250mm", unit.wheelName(0));
        assertEquals("Wheel 150mm", unit.wheelName(1));
        assertEquals("", unit.wheelName(2));
        assertEquals(87, unit.triggerSource());
        assertEquals(0, MainActivity.prmAnt.readVersions());
        // Read again, the model id is now 730.
        assertEquals(730, MainActivity.prmAnt.aID);
        a.onBackPressed();
        ac.pause().stop().destroy();
    }

    /**
     * The 1760 factory button on the extra settings screen asks for confirmation, then for a
     * default wheel, and writes that model's defaults to the unit.
     */
    @Test
    public void extraSettingsFactoryButtonSetsTheModelAndItsWheels() throws Exception {
        ActivityController<SettingsExtra> xc = openExtraSettings();
        SettingsExtra x = xc.get();
        x.findViewById(R.id.button_1760).performClick();             // android:onClick="buttonOnClick"
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Factory settings will be set for antenna 1760!", shadowOf(sure).getTitle().toString());
        sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog wheel = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(x.getString(R.string.select_default_wheel_dialog_title), shadowOf(wheel).getTitle().toString());
        wheel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();  // the first wheel
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming without picking leaves the first wheel, slot 0, as current.
        assertEquals(0, unit.currentWheel());
        // Four named wheels, then an empty fifth slot.
        String[] names = {"Wheel 250mm", "Belt Drive Cart", "Direct Drive Cart", "Wheel 150mm", ""};
        for (int i = 0; i < names.length; i++) assertEquals(names[i], unit.wheelName(i));
        assertEquals(0, MainActivity.prmAnt.readParameters());
        assertEquals(48, MainActivity.prmAnt.runs);
        assertEquals(2016, MainActivity.prmAnt.mea_smp);
        assertEquals(0, MainActivity.prmAnt.readVersions());
        assertEquals(1760, MainActivity.prmAnt.aID);
        // The runs field on the screen also shows the new value, 48.
        assertEquals("48", ((android.widget.EditText) x.findViewById(R.id.editRuns)).getText().toString());
        x.onBackPressed();
        xc.pause().stop().destroy();
    }
}
