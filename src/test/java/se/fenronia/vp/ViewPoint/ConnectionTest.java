package se.fenronia.vp.ViewPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import standin.RadarUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    static final String UNIT_ADDRESS = "127.0.0.2";
    RadarUnit unit;

    @Before
    public void unitAndApp() throws Exception {
        // MainActivity keeps its parameters in static fields that outlive a test in the same JVM,
        // so a new object is put in place before the activity starts.
        MainActivity.prmView = new ParametersInterface();
        MainActivity.prmView.accessPointIp = UNIT_ADDRESS;
        MainActivity.prmView.eulaHasBeenAccepted = true;
        // Clearing the preferences makes each start a first start;
        // theFirstConnectionSetsUpTheAntennaAndTheWheel relies on the setup dialog that follows
        // from this.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        unit = new RadarUnit(InetAddress.getByName(UNIT_ADDRESS));
        // The unit is started before the app, so it can answer the app's first connection attempt.
        unit.start();
    }

    @After
    public void stopUnit() {
        MainActivityTest.stop();
        unit.stop();
    }

    /**
     * Idles the main looper, as the phone's UI thread would run, until the condition holds. Unlike
     * MainActivityTest.waitFor, it leaves the looper's clock where it is.
     */
    static void waitFor(BooleanSupplier condition, long ms) {
        // The deadline uses the wall clock because idling the looper does not move System time;
        // going past it fails the test, so each call doubles as an assertion.
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before any idle, so a condition that already holds costs just
        // the final idle below; waitFor(() -> true, 0) is used this way to run pending UI work
        // once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            // The 20 ms sleep gives the app's network threads and the unit time to exchange
            // packets between looper runs.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // One more idle runs the UI work posted by whatever made the condition true, such as a
        // dialog being shown.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app on the unit's Wi-Fi and waits until it has connected. */
    static MainActivity startConnected() {
        MainActivity activity = MainActivityTest.start();
        // Connected here means connectionStatus equals 2 and the single-line project button has
        // been enabled, with up to 20 s allowed.
        waitFor(() -> MainActivity.tCon.connectionStatus == 2
                && activity.findViewById(R.id.singleLineProjectButton).isEnabled(), 20000);
        return activity;
    }

    @Test
    public void connectingFillsTheAntennaParametersFromTheUnit() {
        MainActivity activity = startConnected();
        // Both values must come from the unit's replies, so they are compared with what the
        // RadarUnit reports.
        assertEquals(unit.firmwareVersion(), MainActivity.prmAnt.fw_version);
        assertEquals(unit.samples(), MainActivity.prmAnt.eth_smp);
        assertNotNull(MainActivity.prmAnt.antennaName);
        assertTrue(activity.findViewById(R.id.multiLineProjectButton).isEnabled());
        assertTrue(activity.findViewById(R.id.antennaSettingsButton).isEnabled());
        String status = ((TextView) activity.findViewById(R.id.connection_text)).getText().toString();
        assertTrue(status, status.contains(MainActivity.prmAnt.antennaName));
        // The battery level arrives after the connection is made, so it gets its own wait; if it
        // stays at zero for 5 s the test fails.
        waitFor(() -> MainActivity.tCon.batteryLevel > 0, 5000);
    }

    @Test
    public void theFirstConnectionSetsUpTheAntennaAndTheWheel() {
        MainActivity activity = startConnected();
        String setup = activity.getString(R.string.antenna_setup_title);
        waitFor(() -> MainActivityTest.shownDialog(setup) != null, 10000);
        MainActivityTest.shownDialog(setup).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true, 0);
        // The model dialog may or may not be shown; it is confirmed only when present, and the
        // test goes on either way.
        AlertDialog model = MainActivityTest.shownDialog("Select your antenna model.");
        if (model != null) {
            model.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> true, 0);
        }
        AlertDialog wheel = MainActivityTest.shownDialog(activity.getString(R.string.select_default_wheel_dialog_title));
        // Item position 1 is the second wheel in the list; the asserts below expect that index
        // both on the unit and in prmView.userDefaultWheel.
        wheel.getListView().performItemClick(null, 1, 1);
        wheel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true, 0);
        assertEquals(1, unit.currentWheel());
        assertEquals(1, MainActivity.prmView.userDefaultWheel);
    }

    @Test
    public void anUnansweredCommandEndsInTheTimeout() throws Exception {
        startConnected();
        long started = System.currentTimeMillis();
        try {
            // 0x27 carries firmware frames, which the unit takes without answering.
            MainActivity.Client.sendSafeCommand(200, 0x27, 0);
            fail("no answer expected");
        } catch (UDP_Client.EthException e) {
            // The client must give up with err_code 600 rather than waiting for an answer that
            // never comes.
            assertEquals(600, e.err_code);
        }
        // Under 5 s of elapsed time shows that the timeout is bounded.
        assertTrue(System.currentTimeMillis() - started < 5000);
    }

    @Test
    public void anotherControllerAsksToTakeOver() throws Exception {
        unit.setOtherController(InetAddress.getByName("10.0.0.9"));
        MainActivity activity = MainActivityTest.start();
        String title = activity.getString(R.string.main_activity_connected_other_device);
        // The dialog is found by the end of its text, and up to 30 s is allowed for it to appear.
        waitFor(() -> MainActivityTest.shownDialogEndingWith(title) != null, 30000);
        AlertDialog takeOver = MainActivityTest.shownDialogEndingWith(title);
        takeOver.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing the positive button must lead on to a full connection.
        waitFor(() -> MainActivity.tCon.connectionStatus == 2, 20000);
    }
}
