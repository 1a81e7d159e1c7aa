package se.fenronia.vp.ViewPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageButton;

import com.google.android.gms.maps.model.LatLng;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;

import se.fenronia.vp.ViewPoint.newEngine.GameView;
import se.fenronia.vp.ViewPoint.newEngine.RadargramActivity;
import standin.RadarUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class GpsTest {

    private RadarUnit unit;

    @After
    public void stopAppAndUnit() {
        if (radargramController != null) leaveRadargram();
        MainActivityTest.stop();
        if (unit != null) unit.stop();
    }

    @Before
    public void freshInstall() {
        MainActivity.prmView = new ParametersInterface();
        // The radar address: the stand-in's, never the broadcast default
        MainActivity.prmView.accessPointIp = "127.0.0.2";
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        GPS.gps_fix.reset();
        GPS.gps_valid.set(false);
        // The phone's shared storage is mounted
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // and its alarm sound is there (the radargram screen keeps it ready for a lost Wi-Fi)
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_ALARM)),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** A GGA sentence as a receiver sends it, with its checksum. */
    static String gga(String time, double lat, double lon, int quality, int sats, double alt) {
        double la = Math.abs(lat), lo = Math.abs(lon);
        String body = String.format(Locale.ROOT, "GPGGA,%s,%02d%08.5f,%c,%03d%08.5f,%c,%d,%02d,0.9,%.1f,M,41.3,M,,",
                time, (int) la, (la - (int) la) * 60, lat < 0 ? 'S' : 'N', (int) lo, (lo - (int) lo) * 60,
                lon < 0 ? 'W' : 'E', quality, sats, alt);
        int cs = 0;
        for (int i = 0; i < body.length(); i++) cs ^= body.charAt(i);
        return "$" + body + String.format(Locale.ROOT, "*%02X\r\n", cs);
    }

    @Test
    public void ggaLinesFromABluetoothGpsGiveAFix() throws Exception {
        // The phone: Bluetooth on, a GPS receiver paired; the app may use Bluetooth.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice receiver = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(receiver).setName("GNSS Pole");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(receiver)));
        // The user picked it in the antenna settings earlier: the choice is in the settings.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(ParametersInterface.KEY_selectedGpsMode, ParametersInterface.BLUETOOTH_GPS)
                .putString(ParametersInterface.KEY_bluetoothGpsName, "GNSS Pole").commit();

        MainActivityTest.start();
        assertEquals(ParametersInterface.BLUETOOTH_GPS, MainActivity.prmView.selectedGpsMode);
        assertEquals("GNSS Pole", MainActivity.Server.gps.bluetoothGps.mBluetoothDevice.getName());

        // The app opens the receiver's serial port (SPP); the receiver then talks NMEA over it.
        long until = System.currentTimeMillis() + 10000;
        while (!MainActivity.tCon.bluetoothDeviceConnected && System.currentTimeMillis() < until) Thread.sleep(50);
        assertTrue("the app connects to the Bluetooth GPS", MainActivity.tCon.bluetoothDeviceConnected);
        BluetoothSocket socket = receiver.createRfcommSocketToServiceRecord(java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        assertTrue(socket.isConnected());
        OutputStream nmea = ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder();
        nmea.write("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39\r\n".getBytes(StandardCharsets.US_ASCII));
        nmea.write(gga("101530.00", 57.70887, 11.97456, 1, 9, 12.4).getBytes(StandardCharsets.US_ASCII));
        nmea.write(gga("101531.00", 57.70890, -11.97470, 4, 12, 12.6).getBytes(StandardCharsets.US_ASCII));
        nmea.flush();

        until = System.currentTimeMillis() + 10000;
        // The status dialog's text is made last, once a line has been parsed.
        while (!MainActivity.Server.gps.gpsInfoString.contains("-11.9747") && System.currentTimeMillis() < until) Thread.sleep(50);
        assertEquals(4, GPS.gps_fix.status);
        assertEquals(57.70890, GPS.gps_fix.lat, 1e-6);
        assertEquals(-11.97470, GPS.gps_fix.lon, 1e-6);
        assertEquals(12.6, GPS.gps_fix.alt, 1e-9);
        assertEquals(12, GPS.gps_fix.satellites);
        assertTrue(GPS.gps_valid.get());
        assertTrue(MainActivity.Server.gps.hasGpsSignal);
        // What the GPS status dialog shows
        String info = MainActivity.Server.gps.gpsInfoString;
        assertTrue(info, info.contains("57.7089000000"));
        assertTrue(info, info.contains("-11.9747000000"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.gps_status_text_fix), MainActivity.Server.gps.gpsStatusText);
    }

    @Test
    public void aCorFileLoadsIntoATrackWithItsPoints() throws Exception {
        File project = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "ViewPoint Data/Single Line Projects/Field");
        assertTrue(project.mkdirs() || project.isDirectory());
        // Rows as GPS.gpsFileWriting writes them: trace, date, time, lat N/S, lon E/W, alt M, quality
        try (OutputStream out = new FileOutputStream(new File(project, "Field_001.cor"))) {
            out.write(("1\t2026-12-16\t10:15:30:000\t57.7088700000\tN\t11.9745600000\tE\t12.40\tM\t1\r\n"
                    + "5\t2026-12-16\t10:15:31:000\t57.7088800000\tN\t11.9747000000\tE\t12.45\tM\t1\r\n"
                    + "9\t2026-12-16\t10:15:32:000\t33.5000000000\tS\t70.2500000000\tW\t520.00\tM\t4\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        MainActivity.currentProjectDirectory = project;
        GPS.isTspProject = false;
        GPS.loadedCorFiles.clear();

        // As the radargram does when it opens the project
        GPS.openAllCorFiles("Field", project);
        assertEquals(3, GPS.loadedCorFiles.get("Field_001").loadedRows.size());

        Track track = new Track();
        track.createTrackFromCorFile("Field_001");
        assertEquals("Field_001", track.profileName);
        List<LatLng> points = track.polyTrack.getPoints();
        assertEquals(3, points.size());
        assertEquals(57.70887, points.get(0).latitude, 1e-9);
        assertEquals(11.97456, points.get(0).longitude, 1e-9);
        assertEquals(11.97470, points.get(1).longitude, 1e-9);
        assertEquals(-33.5, points.get(2).latitude, 1e-9);
        assertEquals(-70.25, points.get(2).longitude, 1e-9);
        // The nearest stored position of a trace, as markers and the reports look it up
        assertEquals("57.7088800000\tN", GPS.getLatLon(6, "Field_001", false).currGLat);

        // A profile without positions gives no track
        new File(project, "Field_002.cor").createNewFile();
        GPS.loadCorFile("Field_002");
        Track empty = new Track();
        empty.createTrackFromCorFile("Field_002");
        assertNull(empty.polyTrack);
    }

    @Test
    public void withoutPlayServicesTheMapButtonIsOff() {
        MainActivity activity = MainActivityTest.start();
        assertFalse(MainActivity.isGooglePlayServicesEnabled);
        assertFalse(MainActivity.prmView.mapViewMode);
        ImageButton mapButton = activity.findViewById(R.id.projectOverViewImgBtn);
        assertFalse(mapButton.isEnabled());
        while (shadowOf(activity).getNextStartedActivity() != null) ; // the permission request at start
        mapButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.main_activity_play_service_not_installed), ShadowToast.getTextOfLatestToast());
    }

    /** Lets the app's threads run for ms while the main thread handles what they post. */
    private static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition, long ms, String what) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            run(50);
        }
    }

    /** The phone on the unit's Wi-Fi, the app started and connected to the stand-in. */
    private MainActivity startConnectedToTheUnit() throws Exception {
        unit = new RadarUnit(InetAddress.getByName("127.0.0.2"));
        unit.start();
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(7);
        shadowOf(info).setSSID("\"ViewPoint-24017\"");
        shadowOf(wm).setConnectionInfo(info);
        MainActivity main = MainActivityTest.start();
        waitFor(() -> MainActivity.tCon.connectionStatus == 2
                && main.findViewById(R.id.singleLineProjectButton).isEnabled(), 20000, "connection");
        return main;
    }

    /** Main screen -> single line -> project name -> the radargram screen. */
    private RadargramActivity openNewSingleLineProject(MainActivity main, String name) {
        while (shadowOf(main).getNextStartedActivity() != null) ;
        main.findViewById(R.id.singleLineProjectButton).performClick();
        Intent toSelect = shadowOf(main).getNextStartedActivity();
        assertNotNull(toSelect);
        SelectProjectActivity select = Robolectric.buildActivity(SelectProjectActivity.class, toSelect).setup().get();
        select.findViewById(R.id.new_single_line_project_button).performClick();
        Intent toConfig = shadowOf(select).getNextStartedActivity();
        assertNotNull(toConfig);
        ConfigSLProjectActivity config = Robolectric.buildActivity(ConfigSLProjectActivity.class, toConfig).setup().get();
        ((EditText) config.findViewById(R.id.projectNameInput)).setText(name);
        ((CheckBox) config.findViewById(R.id.config_sl_project_date_cb)).setChecked(false);
        config.findViewById(R.id.accept_project_name_button).performClick();
        Intent toRadargram = shadowOf(config).getNextStartedActivity();
        assertNotNull(toRadargram);
        return openRadargram(toRadargram);
    }

    private org.robolectric.android.controller.ActivityController<RadargramActivity> radargramController;

    /** Starts the radargram screen; the phone's window system makes its drawing surface. */
    private RadargramActivity openRadargram(Intent intent) {
        radargramController = Robolectric.buildActivity(RadargramActivity.class, intent).setup();
        RadargramActivity radargram = radargramController.get();
        run(200);
        GameView view = radargram.findViewById(R.id.radarGramView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        run(2000); // the screen opens the project in the background first
        return radargram;
    }

    /** The user leaves the radargram screen; the window's surface goes with it. */
    private void leaveRadargram() {
        GameView view = radargramController.get().findViewById(R.id.radarGramView);
        radargramController.pause();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) cb.surfaceDestroyed(holder);
        radargramController.stop().destroy();
        run(500);
        radargramController = null;
    }

    @Test
    public void aProfileRecordedWithTheUnitsGpsHasItsPositionsInTheCorFile() throws Exception {
        MainActivity main = startConnectedToTheUnit();
        // The unit's GPS is on (mode 1, GGA in frames 0x84): its fixes reach the app before measuring.
        assertEquals(1, unit.gpsMode());
        assertEquals(1, MainActivity.prmAnt.gps_mode);
        waitFor(() -> GPS.gps_fix.status > 0, 10000, "a fix from the unit");
        assertEquals(57.70887, GPS.gps_fix.lat, 1e-6);

        RadargramActivity radargram = openNewSingleLineProject(main, "GpsWalk");
        // No Play services on this phone: the radargram runs without its map pane.
        assertEquals(View.GONE, radargram.findViewById(R.id.new_map_display).getVisibility());

        radargram.findViewById(R.id.topToolbar_play_pause_imageButton).performClick();
        waitFor(() -> MainActivity.measureMode.get(), 10000, "measuring");
        long tracesBefore = unit.tracesSent();
        run(4000);
        radargram.findViewById(R.id.topToolbar_stop_imageButton).performClick();
        waitFor(() -> !MainActivity.measureMode.get(), 10000, "stopped");
        run(1000);
        assertTrue(unit.tracesSent() - tracesBefore > 20);

        String profile = MainActivity.currentProfileName;
        File cor = new File(MainActivity.currentProjectDirectory, profile + ".cor");
        assertTrue(cor.getPath(), cor.isFile());
        List<String> rows = Files.readAllLines(cor.toPath(), StandardCharsets.UTF_8);
        System.out.println("cor rows: " + rows.size() + "\n" + String.join("\n", rows));
        assertTrue("rows: " + rows.size(), rows.size() >= 10);
        int previousTrace = 0;
        double previousLon = 0;
        for (String row : rows) {
            String[] f = row.trim().split("\\s+");
            assertEquals(row, 10, f.length);
            int trace = Integer.parseInt(f[0]);
            assertTrue(row, trace > previousTrace);
            previousTrace = trace;
            assertEquals(row, "57.7088700000", f[3]);
            assertEquals(row, "N", f[4]);
            double lon = Double.parseDouble(f[5]);
            assertEquals(row, "E", f[6]);
            assertTrue(row, lon >= 11.97456 - 1e-7 && lon < 11.98);
            assertTrue(row, lon >= previousLon);
            previousLon = lon;
            assertEquals(row, 12.4, Double.parseDouble(f[7]), 0.06);
            assertEquals(row, "1", f[9]);
        }
    }

    @Test
    public void withoutPlayServicesTheRadargramRunsWithoutTheMapPane() {
        MainActivityTest.start();
        assertFalse(MainActivity.isGooglePlayServicesEnabled);
        // An existing single-line project resumed, as the map screen and the file list do it
        MainActivity.currentProjectName = "NoMap";
        MainActivity.currentProjectDirectory = new File(MainActivity.dataFolderPath + "/Single Line Projects/NoMap");
        assertTrue(MainActivity.currentProjectDirectory.mkdirs());
        MainActivity.askToContinue = false;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadargramActivity.class);
        intent.putExtra("PROJECT_TYPE_KEY", se.fenronia.vp.ViewPoint.newEngine.MeasurementFunctions.ProjectType.S_LINE);
        RadargramActivity radargram = openRadargram(intent);
        assertFalse(radargram.isFinishing());
        assertEquals(View.GONE, radargram.findViewById(R.id.new_map_display).getVisibility());
        assertEquals(View.VISIBLE, radargram.findViewById(R.id.radargram_display).getVisibility());
        // Asking for the map pane leaves it off
        radargram.findViewById(R.id.map_swipe_bottom_imageButton).performClick();
        run(200);
        assertEquals(View.GONE, radargram.findViewById(R.id.new_map_display).getVisibility());
        // The GPS status button still tells the position state
        radargram.findViewById(R.id.topToolbar_gps_imageButton).performClick();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void theMapScreensOwnPartsAreJoined() {
        // The map itself needs Play services; the screen around it is the app's own.
        MainActivityTest.start();
        Map map = Robolectric.buildActivity(Map.class).setup().get();
        assertNotNull(map.findViewById(R.id.map));
        android.widget.TextView init = map.findViewById(R.id.project_overview_init_text);
        assertEquals(View.VISIBLE, init.getVisibility());
        assertEquals(MainActivity.googleMapIsReady, init.getText().toString());

        // Map type menu: the saved type is checked, choosing another one is kept
        map.findViewById(R.id.map_settings_imageButton).performClick();
        android.view.Menu types = map.mapTypeSubMenu;
        assertEquals(5, types.size());
        assertTrue(types.getItem(MainActivity.prmView.selectedMapTypeIndex).isChecked());
        types.performIdentifierAction(2, 0); // "Satellite"
        assertEquals(2, MainActivity.prmView.selectedMapTypeIndex);
        assertTrue(types.getItem(2).isChecked());
        assertFalse(types.getItem(3).isChecked());
        map.mapMenu.dismiss();

        // Centre on the device: no position known yet
        map.findViewById(R.id.map_center_imageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
}
