package se.fenronia.vp.ViewPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.fenronia.vp.ViewPoint.MainActivityTest.openNewSingleLineProject;
import static se.fenronia.vp.ViewPoint.MainActivityTest.openRadargram;
import static se.fenronia.vp.ViewPoint.MainActivityTest.run;
import static se.fenronia.vp.ViewPoint.MainActivityTest.waitFor;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import se.fenronia.vp.ViewPoint.newEngine.RadargramActivity;
import standin.RadarUnit;

/**
 * GPS positions (radar link, Bluetooth GPS), tracks from .cor files, and the map screens, which
 * without Google Play services (as here) stay off while the rest runs.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class GpsTest {

    /**
     * Set only by startConnectedToTheUnit; it stays null in tests that never talk to a radar unit,
     * which is why the teardown checks it.
     */
    private RadarUnit unit;

    /**
     * Runs after every test: the app's screens, threads and static GPS state are ended and reset
     * first, then the radar unit's own threads and sockets.
     */
    @After
    public void stopAppAndUnit() {
        MainActivityTest.stop();
        if (unit != null) unit.stop();
    }

    @Before
    public void freshInstall() {
        // The app reads this static object everywhere, so a new instance drops whatever settings
        // the previous test left in memory.
        MainActivity.prmView = new ParametersInterface();
        // The radar address: the stand-in's, never the broadcast default
        MainActivity.prmView.accessPointIp = "127.0.0.2";
        // commit() writes synchronously, so the cleared preferences are in place before
        // MainActivity reads them at start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    /** A GGA sentence as a receiver sends it, with its checksum. */
    static String gga(String time, double lat, double lon, int quality, int sats, double alt) {
        // NMEA writes a coordinate as whole degrees followed by decimal minutes. Example: 57.70887
        // gives 57 and 0.70887 × 60 = 42.5322, formatted as "5742.53220"; -11.97470 gives
        // "01158.48200" with 'W'.
        double la = Math.abs(lat), lo = Math.abs(lon);
        String body = String.format(Locale.ROOT, "GPGGA,%s,%02d%08.5f,%c,%03d%08.5f,%c,%d,%02d,0.9,%.1f,M,41.3,M,,",
                time, (int) la, (la - (int) la) * 60, lat < 0 ? 'S' : 'N', (int) lo, (lo - (int) lo) * 60,
                lon < 0 ? 'W' : 'E', quality, sats, alt);
        // The checksum is the XOR of every character between '$' and '*', printed as two
        // upper-case hex digits, as the NMEA sentence format requires.
        int cs = 0;
        for (int i = 0; i < body.length(); i++) cs ^= body.charAt(i);
        return "$" + body + String.format(Locale.ROOT, "*%02X\r\n", cs);
    }

    /**
     * Preferences saved before start choose the Bluetooth receiver, so this checks both that
     * start-up restores the choice and that NMEA arriving over the socket is parsed into
     * GPS.gps_fix.
     */
    @Test
    public void ggaLinesFromABluetoothGpsGiveAFix() throws Exception {
        // The phone: Bluetooth on, a GPS receiver paired; the app may use Bluetooth.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The shadow adapter must report Bluetooth as enabled, otherwise the app has no paired
        // devices to search.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Only the device name is saved in the settings, so the app has to find the receiver among
        // the paired devices by that name.
        BluetoothDevice receiver = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(receiver).setName("GNSS Pole");
        // Listed first: a paired device that has not told its name.
        BluetoothDevice unnamed = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
        // LinkedHashSet keeps the unnamed device first, so a lookup that took the first paired
        // device, or compared names without handling a missing one, would fail here.
        shadowOf(adapter).setBondedDevices(new java.util.LinkedHashSet<>(java.util.Arrays.asList(unnamed, receiver)));
        // The user picked it in the antenna settings earlier: the choice is in the settings.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(ParametersInterface.KEY_selectedGpsMode, ParametersInterface.BLUETOOTH_GPS)
                .putString(ParametersInterface.KEY_bluetoothGpsName, "GNSS Pole").commit();

        MainActivityTest.start();
        assertEquals(ParametersInterface.BLUETOOTH_GPS, MainActivity.prmView.selectedGpsMode);
        // The device was resolved from the saved name "GNSS Pole" during start, before any
        // connection attempt.
        assertEquals("GNSS Pole", MainActivity.Server.gps.bluetoothGps.mBluetoothDevice.getName());

        // The app opens the receiver's serial port (SPP); the receiver then talks NMEA over it.
        long until = System.currentTimeMillis() + 10000;
        while (!MainActivity.tCon.bluetoothDeviceConnected && System.currentTimeMillis() < until) Thread.sleep(50);
        // The app connects on its own thread, so the loop above polls the flag for up to 10 s of
        // real time.
        assertTrue("the app connects to the Bluetooth GPS", MainActivity.tCon.bluetoothDeviceConnected);
        // Asking for a socket with this UUID gives back the shadow socket the app opened to the
        // same device, which is why it already reports connected.
        BluetoothSocket socket = receiver.createRfcommSocketToServiceRecord(java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        assertTrue(socket.isConnected());
        // Bytes written to this feeder are what the app reads from the socket's input stream.
        OutputStream nmea = ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder();
        // A non-GGA sentence goes first, so the parser has to skip other sentence types without
        // losing the GGA lines that follow.
        nmea.write("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39\r\n".getBytes(StandardCharsets.US_ASCII));
        nmea.write(gga("101530.00", 57.70887, 11.97456, 1, 9, 12.4).getBytes(StandardCharsets.US_ASCII));
        // The second GGA differs from the first in every field the test checks (quality 4, 12
        // satellites, western longitude), so the assertions prove that the later line replaced the
        // earlier one.
        nmea.write(gga("101531.15", 57.70890, -11.97470, 4, 12, 12.6).getBytes(StandardCharsets.US_ASCII));
        nmea.flush();

        until = System.currentTimeMillis() + 10000;
        // The status dialog's text is made last, once a line has been parsed.
        while (!MainActivity.Server.gps.gpsInfoString.contains("-11.9747") && System.currentTimeMillis() < until) Thread.sleep(50);
        assertEquals(4, GPS.gps_fix.status);
        assertEquals(57.70890, GPS.gps_fix.lat, 1e-6);
        assertEquals(-11.97470, GPS.gps_fix.lon, 1e-6);
        assertEquals(12.6, GPS.gps_fix.alt, 1e-9);
        assertEquals(12, GPS.gps_fix.satellites);
        // "101531.15" splits into seconds 31 and milliseconds 150; the hundredths .15 become 150
        // ms.
        assertEquals(31, GPS.gps_fix.pos_sec);
        assertEquals(150, GPS.gps_fix.pos_ms);
        // Both the parsed-data flag and the instance's signal flag have to be set; the first is
        // static and the second belongs to the server's GPS object.
        assertTrue(GPS.gps_valid.get());
        assertTrue(MainActivity.Server.gps.hasGpsSignal);
        // What the GPS status dialog shows
        String info = MainActivity.Server.gps.gpsInfoString;
        // The dialog prints coordinates with ten decimals and a minus sign for the south and west,
        // not with N/S/E/W letters.
        assertTrue(info, info.contains("57.7089000000"));
        assertTrue(info, info.contains("-11.9747000000"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.gps_status_text_fix), MainActivity.Server.gps.gpsStatusText);
    }

    /**
     * Reads a hand-written .cor file through the same entry points the radargram uses and checks
     * the rows, the track points and the lookup of a position by trace number.
     */
    @Test
    public void aCorFileLoadsIntoATrackWithItsPoints() throws Exception {
        File project = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "ViewPoint Data/Single Line Projects/Field");
        // mkdirs() returns false when the folder already exists, so an existing directory is also
        // accepted.
        assertTrue(project.mkdirs() || project.isDirectory());
        // Rows as GPS.gpsFileWriting writes them: trace, date, time, lat N/S, lon E/W, alt M, quality
        try (OutputStream out = new FileOutputStream(new File(project, "Field_001.cor"))) {
            // Each row is tab-separated, ten fields long, and ends with CRLF; the third row uses S
            // and W so that the sign conversion can be checked in the track.
            out.write(("1\t2026-12-16\t10:15:30:000\t57.7088700000\tN\t11.9745600000\tE\t12.40\tM\t1\r\n"
                    + "5\t2026-12-16\t10:15:31:000\t57.7088800000\tN\t11.9747000000\tE\t12.45\tM\t1\r\n"
                    + "9\t2026-12-16\t10:15:32:000\t33.5000000000\tS\t70.2500000000\tW\t520.00\tM\t4\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        MainActivity.currentProjectDirectory = project;
        // These are static: clearing them keeps a previous test's project type and loaded files
        // out of this lookup.
        GPS.isTspProject = false;
        GPS.loadedCorFiles.clear();

        // As the radargram does when it opens the project
        GPS.openAllCorFiles("Field", project);
        // The map is keyed by file name without the extension, and each line becomes one loaded
        // row.
        assertEquals(3, GPS.loadedCorFiles.get("Field_001").loadedRows.size());

        Track track = new Track();
        track.createTrackFromCorFile("Field_001");
        assertEquals("Field_001", track.profileName);
        List<LatLng> points = track.polyTrack.getPoints();
        assertEquals(3, points.size());
        assertEquals(57.70887, points.get(0).latitude, 1e-9);
        assertEquals(11.97456, points.get(0).longitude, 1e-9);
        assertEquals(11.97470, points.get(1).longitude, 1e-9);
        // S and W in the file turn into negative latitude and longitude in the track's points.
        assertEquals(-33.5, points.get(2).latitude, 1e-9);
        assertEquals(-70.25, points.get(2).longitude, 1e-9);
        // The nearest stored position of a trace, as markers and the reports look it up
        assertEquals("57.7088800000\tN", GPS.getLatLon(6, "Field_001", false).currGLat);

        // A profile without positions gives no track
        new File(project, "Field_002.cor").createNewFile();
        // An empty .cor file loads with no rows.
        GPS.loadCorFile("Field_002");
        Track empty = new Track();
        empty.createTrackFromCorFile("Field_002");
        // With no rows, no polyline is made, so the track's polyTrack stays null rather than
        // holding an empty list.
        assertNull(empty.polyTrack);
    }

    /**
     * Robolectric has no Google Play services, so the app starts with the map mode off and the
     * overview button disabled.
     */
    @Test
    public void withoutPlayServicesTheMapButtonIsOff() {
        MainActivity activity = MainActivityTest.start();
        assertFalse(MainActivity.isGooglePlayServicesEnabled);
        assertFalse(MainActivity.prmView.mapViewMode);
        ImageButton mapButton = activity.findViewById(R.id.projectOverViewImgBtn);
        assertFalse(mapButton.isEnabled());
        while (shadowOf(activity).getNextStartedActivity() != null) ; // the permission request at start
        // performClick still calls the listener on a disabled view, so this checks that the
        // handler shows a toast instead of starting the map screen.
        mapButton.performClick();
        // Toasts are posted to the main looper, so it has to be idled before the toast text can be
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.main_activity_play_service_not_installed), ShadowToast.getTextOfLatestToast());
    }

    /** The phone on the unit's Wi-Fi, the app started and connected to the stand-in. */
    private MainActivity startConnectedToTheUnit() throws Exception {
        // The same address that freshInstall puts into accessPointIp, so the app connects to this
        // unit.
        unit = new RadarUnit(InetAddress.getByName("127.0.0.2"));
        unit.start();
        return ConnectionTest.startConnected();
    }

    /**
     * The main end-to-end GPS test: the unit's GGA positions flow through a real measurement into
     * the profile's .cor file, one row per trace that has a position.
     */
    @Test
    public void aProfileRecordedWithTheUnitsGpsHasItsPositionsInTheCorFile() throws Exception {
        MainActivity main = startConnectedToTheUnit();
        // The unit's GPS is on (mode 1, GGA in frames 0x84): its fixes reach the app before measuring.
        assertEquals(1, unit.gpsMode());
        assertEquals(1, MainActivity.prmAnt.gps_mode);
        // The unit sends positions before any measurement starts, so a fix is already present when
        // the project opens.
        waitFor(() -> GPS.gps_fix.status > 0, 10000, "a fix from the unit");
        assertEquals(57.70887, GPS.gps_fix.lat, 1e-6);

        RadargramActivity radargram = openNewSingleLineProject(main, "GpsWalk");
        // No Play services on this phone: the radargram runs without its map pane.
        assertEquals(View.GONE, radargram.findViewById(R.id.new_map_display).getVisibility());

        radargram.findViewById(R.id.topToolbar_play_pause_imageButton).performClick();
        waitFor(() -> MainActivity.measureMode.get(), 10000, "measuring");
        // Counting from this point means only traces sent while measuring are compared with the
        // file at the end.
        long tracesBefore = unit.tracesSent();
        run(2000);
        // The GPS status button's dialog shows the unit's fix
        radargram.findViewById(R.id.topToolbar_gps_imageButton).performClick();
        // The GPS button opens an AlertDialog, and Robolectric records the latest one shown.
        android.app.AlertDialog gpsDialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(gpsDialog.isShowing());
        String shown = String.valueOf(shadowOf(gpsDialog).getMessage());
        assertTrue(shown, shown.contains("57.7088700000"));
        gpsDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        run(2000);
        radargram.findViewById(R.id.topToolbar_stop_imageButton).performClick();
        waitFor(() -> !MainActivity.measureMode.get(), 10000, "stopped");
        run(1000);
        // More than 20 traces during roughly 4 s of measuring show that the unit kept streaming
        // throughout, including while the dialog was open.
        assertTrue(unit.tracesSent() - tracesBefore > 20);

        String profile = MainActivity.currentProfileName;
        File cor = new File(MainActivity.currentProjectDirectory, profile + ".cor");
        assertTrue(cor.getPath(), cor.isFile());
        List<String> rows = Files.readAllLines(cor.toPath(), StandardCharsets.UTF_8);
        // Prints the rows so that a failing run shows the file's contents.
        System.out.println("cor rows: " + rows.size() + "\n" + String.join("\n", rows));
        assertTrue("rows: " + rows.size(), rows.size() >= 10);
        int previousTrace = 0;
        double previousLon = 0, previousSecond = -1;
        for (String row : rows) {
            // Splitting on any whitespace gives 10 fields: trace, date, time, lat, N/S, lon, E/W,
            // altitude, M, quality.
            String[] f = row.trim().split("\\s+");
            assertEquals(row, 10, f.length);
            int trace = Integer.parseInt(f[0]);
            // Trace numbers have to rise strictly from row to row, so no trace gets two positions.
            assertTrue(row, trace > previousTrace);
            previousTrace = trace;
            // The unit's latitude never changes; only the longitude grows as it moves east.
            assertEquals(row, "57.7088700000", f[3]);
            assertEquals(row, "N", f[4]);
            double lon = Double.parseDouble(f[5]);
            assertEquals(row, "E", f[6]);
            assertTrue(row, lon >= 11.97456 - 1e-7 && lon < 11.98);
            assertTrue(row, lon >= previousLon);
            // The stand-in walks east at 1 m/s: the positions move with the fixes' own times
            String[] t = f[2].split(":");
            // "10:15:31:150" becomes 36931.15 seconds of the day.
            double second = Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]) + Integer.parseInt(t[3]) / 1000.0;
            if (previousSecond >= 0) {
                // A degree of longitude is about 111320 m at the equator, times cos(latitude). At
                // 57.70887° that is about 59 500 m per degree, so one metre is about 1.68e-5°. At
                // 1 m/s the distance between two rows in metres should equal the seconds between
                // their fix times, within 0.05.
                double metres = (lon - previousLon) * 111320.0 * Math.cos(Math.toRadians(57.70887));
                assertEquals(row, second - previousSecond, metres, 0.05);
            }
            previousSecond = second;
            previousLon = lon;
            // The altitude is 12.4 m plus or minus 0.06, which allows for the unit's small changes
            // and the file's two decimals.
            assertEquals(row, 12.4, Double.parseDouble(f[7]), 0.06);
            // Quality 1 is the unit's plain GPS fix, copied from its GGA lines.
            assertEquals(row, "1", f[9]);
        }
        // Each row belongs to a trace of the profile
        int samples = unit.samples();
        // Each trace in the .iprb file takes 2 bytes per sample. With 512 samples, for example, a
        // 1 024 000-byte file holds 1000 traces, and every trace number in the .cor has to be
        // within that count.
        long tracesInFile = new File(MainActivity.currentProjectDirectory, profile + "_0.iprb").length() / (2L * samples);
        assertTrue(previousTrace + " <= " + tracesInFile, previousTrace <= tracesInFile);
        // The screen read the positions back after the stop: the profile's track and marker positions come from them
        assertEquals(rows.size(), GPS.loadedCorFiles.get(profile).loadedRows.size());
        Track track = new Track();
        track.createTrackFromCorFile(profile);
        assertEquals(rows.size(), track.polyTrack.getPoints().size());
    }

    @Test
    public void withoutPlayServicesTheRadargramRunsWithoutTheMapPane() {
        MainActivityTest.start();
        assertFalse(MainActivity.isGooglePlayServicesEnabled);
        // An existing single-line project resumed, as the map screen and the file list do it
        MainActivity.currentProjectName = "NoMap";
        MainActivity.currentProjectDirectory = new File(MainActivity.dataFolderPath + "/Single Line Projects/NoMap");
        // mkdirs() has to create the folder here; a leftover folder would fail this assertion.
        assertTrue(MainActivity.currentProjectDirectory.mkdirs());
        // Stops the radargram from asking whether to continue the project, so it opens with no
        // dialog in the way.
        MainActivity.askToContinue = false;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadargramActivity.class);
        intent.putExtra("PROJECT_TYPE_KEY", se.fenronia.vp.ViewPoint.newEngine.MeasurementFunctions.ProjectType.S_LINE);
        RadargramActivity radargram = openRadargram(intent).get();
        assertFalse(radargram.isFinishing());
        assertEquals(View.GONE, radargram.findViewById(R.id.new_map_display).getVisibility());
        assertEquals(View.VISIBLE, radargram.findViewById(R.id.radargram_display).getVisibility());
        // No button offers the map pane
        assertEquals(View.GONE, radargram.findViewById(R.id.map_swipe_bottom_imageButton).getVisibility());
        assertEquals(View.GONE, radargram.findViewById(R.id.map_swipe_right_imageButton).getVisibility());
        // The GPS status button still tells the position state
        radargram.findViewById(R.id.topToolbar_gps_imageButton).performClick();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    /**
     * Builds the Map activity without Play services and uses its own views, menu and dialogs,
     * which do not need the map to be ready.
     */
    @Test
    public void theMapScreensOwnPartsAreJoined() {
        // The map itself needs Play services; the screen around it is the app's own.
        MainActivityTest.start();
        Map map = Robolectric.buildActivity(Map.class).setup().get();
        assertNotNull(map.findViewById(R.id.map));
        android.widget.TextView init = map.findViewById(R.id.project_overview_init_text);
        assertEquals(View.VISIBLE, init.getVisibility());
        // Until a map is ready, the init text shows the string held in
        // MainActivity.googleMapIsReady.
        assertEquals(MainActivity.googleMapIsReady, init.getText().toString());

        // Map type menu: the saved type is checked, choosing another one is kept
        map.findViewById(R.id.map_settings_imageButton).performClick();
        android.view.Menu types = map.mapTypeSubMenu;
        assertEquals(5, types.size());
        // The menu item at the saved index has to be checked when the menu opens.
        assertTrue(types.getItem(MainActivity.prmView.selectedMapTypeIndex).isChecked());
        // Items are addressed by id here, and id 2 is also index 2, which the index assertion
        // below relies on.
        types.performIdentifierAction(2, 0); // "Satellite"
        assertEquals(2, MainActivity.prmView.selectedMapTypeIndex);
        assertTrue(types.getItem(2).isChecked());
        // Only one map type stays checked; choosing Satellite unchecks the others.
        assertFalse(types.getItem(3).isChecked());
        // Closes the popup so it does not stay open over the rest of the test.
        map.mapMenu.dismiss();

        // Centre on the device: no position known yet
        map.findViewById(R.id.map_center_imageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no position known yet, centring shows this toast and does not move the map.
        assertEquals(map.getString(R.string.map_current_position_not_initialized), ShadowToast.getTextOfLatestToast());

        // The project dialog of a project marker's info window
        map.showProejctMenu("Field", "Multi Line");
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.open_project_imgbtn));
        // Resuming needs the radar unit
        assertFalse(dialog.findViewById(R.id.resume_project_imgbtn).isEnabled());
        dialog.dismiss();
    }

    /**
     * Switches the unit to the time-pulse GPS mode through the antenna settings, records a
     * profile, and checks how the app rewrites the .cor at stop. The original rows are kept in a
     * .gps file, and the .cor gets the same positions under new trace numbers, each matched by
     * time from the .time file.
     */
    @Test
    public void withTheTimePulseTheTimeFileMergesIntoTheCorFileAtStop() throws Exception {
        MainActivity main = startConnectedToTheUnit();
        // Antenna settings: GPS "External GPS with time pulse" (the unit's GPS mode 3)
        while (shadowOf(main).getNextStartedActivity() != null) ;
        main.findViewById(R.id.antennaSettingsButton).performClick();
        Intent toSettings = shadowOf(main).getNextStartedActivity();
        assertNotNull(toSettings);
        org.robolectric.android.controller.ActivityController<AntennaSettingsActivity> settings =
                Robolectric.buildActivity(AntennaSettingsActivity.class, toSettings).setup();
        settings.get().findViewById(R.id.settings_select_gps_group).performClick();
        android.app.AlertDialog gpsChoice = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's item index equals the mode constant, so the constant selects the time-pulse
        // entry.
        shadowOf(gpsChoice).clickOnItem(ParametersInterface.EXTERNAL_GPS_TIME_PULSE);
        run(500);
        // The choice is sent to the unit: both the unit and the app's antenna parameters now
        // report mode 3.
        assertEquals(3, unit.gpsMode());
        assertEquals(3, MainActivity.prmAnt.gps_mode);
        settings.get().onBackPressed();
        // Takes the settings activity through its lifecycle to destroy, so it does not outlive the
        // test.
        settings.pause().stop().destroy();
        run(500);

        RadargramActivity radargram = openNewSingleLineProject(main, "TimePulse");
        radargram.findViewById(R.id.topToolbar_play_pause_imageButton).performClick();
        waitFor(() -> MainActivity.measureMode.get(), 10000, "measuring");
        run(4000);
        radargram.findViewById(R.id.topToolbar_stop_imageButton).performClick();
        waitFor(() -> !MainActivity.measureMode.get(), 10000, "stopped");
        String profile = MainActivity.currentProfileName;
        File dir = MainActivity.currentProjectDirectory;
        File kept = new File(dir, profile + ".gps");
        // The .gps copy appears once the merge has started; the run(1000) that follows gives the
        // rewrite time to finish.
        waitFor(kept::isFile, 10000, "the .cor kept as .gps and rewritten");
        run(1000);

        List<String> time = Files.readAllLines(new File(dir, profile + ".time").toPath(), StandardCharsets.UTF_8);
        List<String> before = Files.readAllLines(kept.toPath(), StandardCharsets.UTF_8);
        List<String> after = Files.readAllLines(new File(dir, profile + ".cor").toPath(), StandardCharsets.UTF_8);
        System.out.println("time rows " + time.size() + "\n" + String.join("\n", time.subList(0, Math.min(5, time.size())))
                + "\ngps rows\n" + String.join("\n", before) + "\ncor rows\n" + String.join("\n", after));
        assertTrue(time.size() > 20);
        assertTrue(before.size() >= 10);
        // Merging changes only trace numbers, so the .cor keeps exactly one row for each .gps row.
        assertEquals(before.size(), after.size());
        java.util.Map<Integer, Long> traceTime = new java.util.HashMap<>();
        for (String row : time) {
            String[] f = row.trim().split("\\s+");
            // Maps each trace number to its pulse time in ms of the day; if a trace number
            // appeared twice, the later row would win.
            traceTime.put(Integer.parseInt(f[0]), msOfDay(f[2]));
        }
        for (int i = 0; i < after.size(); i++) {
            String[] b = before.get(i).trim().split("\\s+"), a = after.get(i).trim().split("\\s+");
            // the positions stay; each row takes the trace whose time pulse is nearest its fix's time
            assertEquals(String.join(" ", java.util.Arrays.copyOfRange(b, 1, 10)), String.join(" ", java.util.Arrays.copyOfRange(a, 1, 10)));
            // The .time row of a trace: the time of its pulse as the app reads the unit's trace
            // header ((seconds of week - 1) % 86400, i.e. UTC like the GGA time)
            Long pulse = traceTime.get(Integer.parseInt(a[0]));
            // Every trace number written into the .cor has to be one that the .time file lists.
            assertNotNull(after.get(i), pulse);
            assertTrue("fix at " + a[2] + " got trace " + a[0] + " timed " + pulse + " ms of day",
                    Math.abs(pulse - msOfDay(a[2])) <= 100);
        }
    }

    /** "HH:mm:ss:SSS" as milliseconds of the day. */
    private static long msOfDay(String time) {
        String[] t = time.split(":");
        // "10:15:31:150" becomes ((10 × 60 + 15) × 60 + 31) × 1000 + 150 = 36931150.
        return ((Long.parseLong(t[0]) * 60 + Long.parseLong(t[1])) * 60 + Long.parseLong(t[2])) * 1000 + Long.parseLong(t[3]);
    }

    /**
     * Picks the receiver through the antenna settings' dialogs while connected to the unit, and
     * checks the saved choice, the connection, the parsed fix and the status dialog's title.
     */
    @Test
    public void aBluetoothGpsPickedInTheAntennaSettingsGivesTheFix() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(other).setName("Headset");
        BluetoothDevice receiver = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(receiver).setName("GNSS Pole");
        // A HashSet gives no order, so the device list's order is unknown and the receiver's entry
        // is found by name below.
        shadowOf(adapter).setBondedDevices(new HashSet<>(java.util.Arrays.asList(other, receiver)));

        MainActivity main = startConnectedToTheUnit();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        main.findViewById(R.id.antennaSettingsButton).performClick();
        Intent toSettings = shadowOf(main).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<AntennaSettingsActivity> settings =
                Robolectric.buildActivity(AntennaSettingsActivity.class, toSettings).setup();
        AntennaSettingsActivity screen = settings.get();
        screen.findViewById(R.id.settings_select_gps_group).performClick();
        // Choosing the Bluetooth mode opens a second dialog that lists the paired devices.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ParametersInterface.BLUETOOTH_GPS);
        run(300);
        // The paired devices to choose from
        android.app.AlertDialog devices = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.antenna_settings_bt_select_device), String.valueOf(shadowOf(devices).getTitle()));
        CharSequence[] names = shadowOf(devices).getItems();
        int pole = java.util.Arrays.asList(names).indexOf("GNSS Pole");
        assertTrue(pole >= 0);
        shadowOf(devices).clickOnItem(pole);
        run(300);
        // The choice is saved in the app's parameters under the device's name, not its address.
        assertEquals(ParametersInterface.BLUETOOTH_GPS, MainActivity.prmView.selectedGpsMode);
        assertEquals("GNSS Pole", MainActivity.prmView.bluetoothGpsName);

        waitFor(() -> MainActivity.tCon.bluetoothDeviceConnected, 10000, "the app connects to the Bluetooth GPS");
        BluetoothSocket socket = receiver.createRfcommSocketToServiceRecord(java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        OutputStream nmea = ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder();
        // A southern position: -33.91234 is written as "3354.74040,S", and the parse has to give
        // back a negative latitude.
        nmea.write(gga("120001.50", -33.91234, 18.42111, 1, 8, 30.5).getBytes(StandardCharsets.US_ASCII));
        nmea.flush();
        // Waiting on the info string means the fix fields are already set, because that text is
        // built last.
        waitFor(() -> MainActivity.Server.gps.gpsInfoString.contains("-33.9123400000"), 10000, "the fix");
        assertEquals(18.42111, GPS.gps_fix.lon, 1e-6);

        // The GPS status dialog of the antenna settings shows it, with the device's name
        screen.findViewById(R.id.settings_gps_status_image_button).performClick();
        android.app.AlertDialog status = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // This dialog's title ends with the chosen device's name in parentheses.
        assertTrue(String.valueOf(shadowOf(status).getTitle()).endsWith("(GNSS Pole)"));
        assertTrue(String.valueOf(shadowOf(status).getMessage()).contains("18.4211100000"));
        status.dismiss();
        // Leaves the settings screen and destroys it, then lets the app's threads run, so the
        // settings' effects finish before teardown.
        screen.onBackPressed();
        settings.pause().stop().destroy();
        run(300);
    }
}
