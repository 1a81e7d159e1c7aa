package se.fenronia.vp.ViewPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.fenronia.vp.ViewPoint.MainActivityTest.field;
import static se.fenronia.vp.ViewPoint.MainActivityTest.frame;
import static se.fenronia.vp.ViewPoint.MainActivityTest.idle;
import static se.fenronia.vp.ViewPoint.MainActivityTest.next;
import static se.fenronia.vp.ViewPoint.MainActivityTest.openNewSingleLineProject;
import static se.fenronia.vp.ViewPoint.MainActivityTest.run;
import static se.fenronia.vp.ViewPoint.MainActivityTest.showFramesUntil;
import static se.fenronia.vp.ViewPoint.MainActivityTest.tapRadargram;
import static se.fenronia.vp.ViewPoint.MainActivityTest.waitFor;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import se.fenronia.vp.ViewPoint.newEngine.GameView;
import se.fenronia.vp.ViewPoint.newEngine.MultiFunctionPopupNew;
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
        radar = new RadarUnit(InetAddress.getByName(RADAR));
        radar.start();
        MainActivity.prmView = new ParametersInterface();
        MainActivity.prmView.accessPointIp = RADAR;
        MainActivity.prmView.eulaHasBeenAccepted = true;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        main = ConnectionTest.startConnected();
    }

    @After
    public void stopApp() {
        // The user leaves the radargram screen (which ends a running profile) and the window
        // system takes its drawing surface away; then the app's process ends.
        MainActivityTest.stop();
        radar.stop();
    }

    // ---- the user's way to the radargram's tools ----

    /** Play: a new profile is recorded until the unit has sent the given number of traces. */
    private void startProfile(RadargramActivity ra, int traces) {
        ra.findViewById(R.id.topToolbar_play_pause_imageButton).performClick();
        waitFor(() -> MainActivity.measureMode.get() && radar.tracesSent() > traces, 15000);
        run(500);
    }

    /** A press and release, as a finger gives it (RepeatListener buttons act on the press). */
    private static void press(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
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

    @Test
    public void aQuickMarkerLandsInTheMarkerFileWithItsScreenshotAndUndoRemovesIt() throws Exception {
        RadargramActivity ra = openNewSingleLineProject(main, "Markers");
        startProfile(ra, 60);
        File project = MainActivity.currentProjectDirectory;
        String profile = MainActivity.currentProfileName;

        // The quick-marker button opens the list of the standard's marker types.
        ra.findViewById(R.id.bottom_toolbar_quickMarker_imageButton).performClick();
        assertTrue(showing(ra, "quickMarkerPopupWindow"));
        View qm = popup(ra, "quickMarkerPopupWindow");
        assertEquals("APWA", ((TextView) qm.findViewById(R.id.quickmarker_popup_marker_standard_text)).getText().toString());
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
        assertEquals(MainActivity.prmView.calculateDepth(MainActivity.prmView.soilVelocity, mark.sample, 0), mark.depthInMeters, 0.0051);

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

        // A deeper tap: that marker has the depth of its own sample, not that of the tap before.
        tapRadargram(ra, 0.5f, 0.8f);
        Markers.MarkerEntry deeper = data.markers[0].get(0);
        assertTrue(deeper.sample > mark.sample);
        assertEquals(MainActivity.prmView.calculateDepth(MainActivity.prmView.soilVelocity, deeper.sample, 0), deeper.depthInMeters, 0.0051);
    }

    @Test
    public void theHyperbolaFitAndTheTargetDepthSaveTheSoilVelocity() {
        RadargramActivity ra = openNewSingleLineProject(main, "Velocity");
        startProfile(ra, 60);
        MultiFunctionPopupNew fit = (MultiFunctionPopupNew) field(ra, "multiFunctionPopupWindow");
        float v0 = MainActivity.prmView.soilVelocity;

        // Hyperbola button: the fit popup with the current velocity; + three times previews 3 m/us more.
        ra.findViewById(R.id.bottom_toolbar_hyperbola_imageButton).performClick();
        assertTrue(fit.pop.isShowing());
        View content = fit.pop.getContentView();
        TextView shown = content.findViewById(R.id.multifunction_popup_input_display_tv);
        assertEquals(MainActivity.prmView.formatSoilVelocity(v0), shown.getText().toString());
        tapRadargram(ra, 0.5f, 0.6f);                                  // the hyperbola is put there
        for (int i = 0; i < 3; i++) press(content.findViewById(R.id.multifunction_popup_plus_imgbtn));
        assertEquals(MainActivity.prmView.formatSoilVelocity(v0 + 3), shown.getText().toString());
        assertEquals(v0 + 3, (float) field(field(RadargramActivity.gameView.radargrams[0], "hyperbola"), "mSoilVelocity"), 1e-4);
        assertEquals(v0, MainActivity.prmView.soilVelocity, 1e-4);       // nothing saved before accept

        // Accept saves it and closes the popup.
        content.findViewById(R.id.multifunction_popup_accept_imgbtn).performClick();
        idle();
        assertEquals(v0 + 3, MainActivity.prmView.soilVelocity, 1e-4);
        assertFalse(fit.pop.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(ra.getString(R.string.confirm_soil_velocity_text)));

        // Target depth: aim at a reflection, give its known depth, accept: the velocity that puts
        // that sample at that depth is saved.
        ra.findViewById(R.id.bottom_toolbar_targetDepth_imageButton).performClick();
        assertTrue(fit.pop.isShowing());
        tapRadargram(ra, 0.5f, 0.7f);
        int sample = (int) field(fit, "aimedSample");
        int channel = (int) field(fit, "aimedChannel");
        assertTrue(sample > MainActivity.prmView.channel[channel].zero_lev);
        double depth = fit.mDepthToTargetInput;
        for (int i = 0; i < 10; i++) press(content.findViewById(R.id.multifunction_popup_plus_imgbtn));
        assertEquals(depth + 0.10, fit.mDepthToTargetInput, 1e-6);
        float expected = MainActivity.prmView.calculateSoilVelocity((float) fit.mDepthToTargetInput, sample, channel);
        assertEquals(expected, fit.mSoilVelocityInput, 1e-4);
        content.findViewById(R.id.multifunction_popup_accept_imgbtn).performClick();
        idle();
        assertEquals(expected, MainActivity.prmView.soilVelocity, 1e-4);
        assertTrue(Math.abs(expected - (v0 + 3)) > 1e-3);
    }

    @Test
    public void aFilterChangesTheDisplayedTraces() {
        RadargramActivity ra = openNewSingleLineProject(main, "Filters");
        startProfile(ra, 120);
        // Stop: the profile is closed and opened again for viewing.
        ra.findViewById(R.id.topToolbar_stop_imageButton).performClick();
        run(3000);
        assertFalse(MainActivity.measureMode.get());
        int[] display = (int[]) field(RadargramActivity.gameView.radargrams[0], "display");
        showFramesUntil(() -> !(boolean) field(RadargramActivity.gameView.radargrams[0], "reloading"), 10000);
        frame();
        int[] before = display.clone();
        assertFalse(MainActivity.prmView.newBkgFilterEnabled[0]);

        // The filter button opens the filter popup; background removal on reprocesses the radargram.
        ra.findViewById(R.id.toolbar_button_filter).performClick();
        assertTrue(showing(ra, "filterPopUpWindow"));
        View filters = popup(ra, "filterPopUpWindow");
        filters.findViewById(R.id.filter_popupwindow_bkg_switch).performClick();
        assertTrue(MainActivity.prmView.newBkgFilterEnabled[0]);
        assertEquals(View.VISIBLE, filters.findViewById(R.id.filter_popupwindow_bkg_seekbar_ll).getVisibility());
        showFramesUntil(() -> !java.util.Arrays.equals(before, display), 10000);

        // Gain type "new dynamic" hides the manual gain sliders and reprocesses again.
        int[] withBackgroundRemoval = display.clone();
        filters.findViewById(R.id.popupwindow_new_dynamic_radiobtn).performClick();
        assertTrue(MainActivity.prmView.newDynamicGainEnabled);
        assertEquals(View.GONE, filters.findViewById(R.id.filter_popupwindow_manual_gain_control_group).getVisibility());
        showFramesUntil(() -> !java.util.Arrays.equals(withBackgroundRemoval, display), 10000);

        filters.findViewById(R.id.filter_popupwindow_close_button).performClick();
        assertFalse(showing(ra, "filterPopUpWindow"));
    }

    /** One row of CommandsActivity's reply table, as the screen formats it. */
    private static String replyRow(int row, int value, int shown) {
        return String.format(java.util.Locale.ENGLISH, "%1d%9d%8s%14s", row, value,
                Integer.toHexString(shown), Integer.toBinaryString(shown));
    }

    @Test
    public void traceSettingsAndRawCommandsReachTheUnit() {
        // A developer (developer mode unlocked) whose operator name shows the extra parameters.
        MainActivity.prmView.developerMode = true;
        MainActivity.prmView.operator_name = "Leif";
        RadargramActivity ra = openNewSingleLineProject(main, "Settings");
        int samples = radar.samples();
        assertEquals(samples, MainActivity.prmAnt.eth_smp);

        // The delay slope buttons of the screen: + sends one step and shows what the unit took.
        int slope = MainActivity.prmView.delaySlope;
        ra.findViewById(R.id.delay_slope_plus_button).performClick();
        assertEquals(slope + 0x3FFF, MainActivity.prmView.delaySlope);
        assertEquals("Delay Slope: " + (slope + 0x3FFF), ((TextView) ra.findViewById(R.id.delay_slope_display_tv)).getText().toString());

        // Trace view, then the parameters button: the trace settings popup.
        ra.findViewById(R.id.topToolbar_traceview_imageButton).performClick();
        assertTrue((boolean) field(RadargramActivity.gameView, "traceViewMode"));
        ra.findViewById(R.id.traceParameters).performClick();
        idle();
        assertTrue(showing(ra, "traceSettingsPop"));
        View settings = popup(ra, "traceSettingsPop");
        TextView samplesTv = settings.findViewById(R.id.trace_eth_smp_display_tv);
        assertEquals("Samples: " + samples, samplesTv.getText().toString());
        for (int i = 0; i < 8; i++) press(settings.findViewById(R.id.trace_eth_smp_plus_imgbtn));
        assertEquals("Samples: " + (samples + 8), samplesTv.getText().toString());
        settings.findViewById(R.id.trace_settings_filter_raw_radio).performClick();
        // The popup's own delay slope: two steps up.
        settings.findViewById(R.id.trace_delay_slope_plus_button).performClick();
        settings.findViewById(R.id.trace_delay_slope_plus_button).performClick();
        assertEquals("Delay Slope: " + (slope + 2 * 0x3FFF), ((TextView) settings.findViewById(R.id.trace_delay_slope_display_tv)).getText().toString());

        // The HV channel shows the unit's 165 V; 45 steps down to 120 V.
        TextView volts = settings.findViewById(R.id.dac_adc_setter_voltage_text);
        assertEquals("165.00 V", volts.getText().toString());
        for (int i = 0; i < 45; i++) settings.findViewById(R.id.dac_adc_setter_voltage_minus_button).performClick();
        assertEquals("120.00 V", volts.getText().toString());

        // Save: the unit takes the new sample count, slope and voltage; the settings are stored.
        settings.findViewById(R.id.save_settings_button).performClick();
        run(500);
        assertEquals(samples + 8, radar.samples());
        assertEquals(samples + 8, MainActivity.prmAnt.eth_smp);
        assertEquals(slope + 2 * 0x3FFF, MainActivity.prmView.delaySlope);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(ra)
                .getInt(ParametersInterface.KEY_gausFilter, -1));
        // Bias 1 and back to HV: the voltage read back from the unit is the 120 V entered.
        settings.findViewById(R.id.dac_adc_channel_settings_radio_group_bias1).performClick();
        settings.findViewById(R.id.dac_adc_channel_settings_radio_group_hv).performClick();
        assertEquals("120.00 V", volts.getText().toString());

        // "Enter command": the commands screen. Old protocol in binary: 61 (identity).
        settings.findViewById(R.id.trace_enter_command_button).performClick();
        CommandsActivity commands = next(ra, CommandsActivity.class);
        commands.findViewById(R.id.commands_binary_radio_button).performClick();
        ((EditText) commands.findViewById(R.id.old_protocol_command_id_input)).setText("111101");
        ((EditText) commands.findViewById(R.id.old_protocol_command_modifier_input)).setText("0");
        commands.findViewById(R.id.commands_send_command_old_protocol_btn).performClick();
        idle();
        String out = ((TextView) commands.findViewById(R.id.commands_output_tv)).getText().toString();
        int fw = radar.firmwareVersion();
        assertTrue(out, out.contains(replyRow(0, fw, fw)));
        assertTrue(out, out.contains(replyRow(1, 24017, 24017)));

        // New protocol in hex: group 10, command 2 reads the samples; the reply frame is listed byte by byte.
        commands.findViewById(R.id.commands_hex_radio_button).performClick();
        ((EditText) commands.findViewById(R.id.new_protocol_group_id_input)).setText("10");
        ((EditText) commands.findViewById(R.id.new_protocol_command_id_input)).setText("2");
        commands.findViewById(R.id.commands_send_command_new_protocol_btn).performClick();
        idle();
        out = ((TextView) commands.findViewById(R.id.commands_output_tv)).getText().toString();
        int n = samples + 8;
        assertTrue(out, out.contains(replyRow(0, 0xA1, 0xA1)));
        assertTrue(out, out.contains(replyRow(4, 0x10, 0x10)));
        assertTrue(out, out.contains(replyRow(5, 2, 2)));
        assertTrue(out, out.contains(replyRow(10, (n >> 8) & 0xFF, (n >> 8) & 0xFF)));
        assertTrue(out, out.contains(replyRow(11, n & 0xFF, n & 0xFF)));
    }

    @Test
    public void aManualTriggerRecordsOneTraceAndASoundEachPress() {
        // Trigger source M, as the antenna settings leave it.
        MainActivity.prmAnt.t_source = 77;
        MainActivity.prmView.t_source = 77;
        RadargramActivity ra = openNewSingleLineProject(main, "Manual");
        File project = MainActivity.currentProjectDirectory;
        ra.findViewById(R.id.topToolbar_play_pause_imageButton).performClick();
        waitFor(() -> MainActivity.measureMode.get(), 10000);
        run(500);
        assertEquals(77, radar.triggerSource());
        assertEquals(0, radar.tracesSent());

        // Recording in manual mode shows the trigger popup; each press is one trace per channel.
        TrigControlPopup trig = (TrigControlPopup) field(ra, "trigControlPopupWindow");
        assertTrue(trig.pop.isShowing());
        boolean[] recorded = new boolean[2];
        for (int ch = 0; ch < 2; ch++) recorded[ch] = MainActivity.prmView.chnAllowed[ch] && MainActivity.prmView.chnActive[ch];
        int channels = (recorded[0] ? 1 : 0) + (recorded[1] ? 1 : 0);
        assertEquals(MainActivity.prmAnt.int_chn, (recorded[0] ? 1 : 0) + (recorded[1] ? 2 : 0));
        int samples = radar.samples();
        String profile = MainActivity.currentProfileName;
        android.media.SoundPool sounds = (android.media.SoundPool) field(ra, "sound_pool");
        for (int k = 1; k <= 3; k++) {
            trig.enterButton.performClick();
            run(300);
            waitFor(() -> !(boolean) field(ra, "isTriggering"), 5000);
            assertEquals(k * channels, radar.tracesSent());
            // The app waits about 2 s for the trace; on a heavily loaded test machine that can lapse.
            assertEquals("cbuf1_f " + java.util.Arrays.toString(MainActivity.Server.cbuf1_f) + " cbuf2 " + java.util.Arrays.toString(MainActivity.Server.cbuf2)
                    + " trig_ind " + field(ra, "trig_ind") + " backScrolling " + GameView.backScrolling + " dirSet " + MainActivity.Server.measurementDirectionHasBeenSet
                    + " t_source " + MainActivity.prmAnt.t_source,
                    k, shadowOf(sounds).getResourcePlaybacks(R.raw.sound1).size());
            for (int ch = 0; ch < 2; ch++) {
                if (!recorded[ch]) continue;
                File iprb = new File(project, profile + "_" + ch + ".iprb");
                final long size = (long) k * samples * 2;
                waitFor(() -> iprb.length() == size, 5000);
            }
        }
        // The title counts the triggers.
        assertEquals(profile + " (3)", ((TextView) ra.findViewById(R.id.topToolbar_title_tv)).getText().toString());
    }

    @Test
    public void customMarkersAreAddedBroadcastEditedAndDeleted() throws Exception {
        // The user's marker standard: CUSTOM (after the shipped standards).
        int custom = MainActivity.mrk.standardFiles.size() - 1;
        assertEquals("CUSTOM", MainActivity.mrk.standardFiles.get(custom).standardName);
        MainActivity.prmView.userDefaultMarkersStandardIndex = custom;
        RadargramActivity ra = openNewSingleLineProject(main, "Custom");
        startProfile(ra, 60);
        File project = MainActivity.currentProjectDirectory;
        String profile = MainActivity.currentProfileName;

        // An empty custom standard starts with one default type; its add button opens the colour popup.
        ra.findViewById(R.id.bottom_toolbar_quickMarker_imageButton).performClick();
        View qm = popup(ra, "quickMarkerPopupWindow");
        assertEquals("CUSTOM", ((TextView) qm.findViewById(R.id.quickmarker_popup_marker_standard_text)).getText().toString());
        assertEquals(1, ((ListView) qm.findViewById(R.id.simpleListView)).getAdapter().getCount());
        assertEquals(View.VISIBLE, qm.findViewById(R.id.quickmarker_popup_add_imgbtn).getVisibility());
        qm.findViewById(R.id.quickmarker_popup_add_imgbtn).performClick();
        assertTrue(showing(ra, "customColorPopup"));
        View colour = popup(ra, "customColorPopup");
        ((EditText) colour.findViewById(R.id.textedit_color2)).setText("Pipe");
        ((android.widget.SeekBar) colour.findViewById(R.id.seekbar_color1)).setProgress(0);
        ((android.widget.SeekBar) colour.findViewById(R.id.seekbar_color2)).setProgress(128);
        ((android.widget.SeekBar) colour.findViewById(R.id.seekbar_color3)).setProgress(255);
        colour.findViewById(R.id.button_accept_color1).performClick();
        idle();
        assertFalse(showing(ra, "customColorPopup"));
        List<String> customFile = Files.readAllLines(new File(MainActivity.customMarkerFilesFolderPath, "CUSTOM").toPath());
        assertEquals("Pipe  #0080ff  " + ra.getString(R.string.custom_color_custom_marker), customFile.get(customFile.size() - 1));
        assertEquals(2, ((ListView) qm.findViewById(R.id.simpleListView)).getAdapter().getCount());

        // On the LF radargram of the dual view, a tap places a "Pipe" marker; the marker
        // broadcast carries its id, type, sample and depth.
        ra.findViewById(R.id.topToolbar_lf_imageButton).performClick();
        if (MainActivity.prmView.channelMode == 1) ra.findViewById(R.id.topToolbar_dual_view_imageButton).performClick();
        assertEquals(4, MainActivity.prmView.channelMode);
        ra.findViewById(R.id.bottom_toolbar_quickMarker_imageButton).performClick();
        ra.findViewById(R.id.bottom_toolbar_quickMarker_imageButton).performClick();
        tapRadargram(ra, 0.5f, 0.8f);
        Markers.ProfileMarkerData data = MainActivity.mrk.profileMarkerDataHashMap.get(profile);
        assertEquals(1, data.markers[1].size());
        Markers.MarkerEntry mark = data.markers[1].get(0);
        assertEquals("Pipe", mark.typeInfo.markerName);
        File shot = new File(project, "Export/AutoScreenShots/" + mark.id + ".jpg");
        showFramesUntil(() -> sent("se.fenronia.vp.viewpoint.SEND_MARKER") != null, 10000);
        Intent sent = sent("se.fenronia.vp.viewpoint.SEND_MARKER");
        assertEquals(mark.id, sent.getStringExtra("id"));
        assertEquals("Pipe", sent.getStringExtra("type"));
        assertEquals("CUSTOM", sent.getStringExtra("standard"));
        assertEquals(MainActivity.prmView.crossHairPosition[3], sent.getIntExtra("sample", -1));
        assertEquals(Math.round(mark.depthInMeters * 100) / 100.0, sent.getDoubleExtra("depth", -1), 1e-9);
        assertTrue(shot.isFile());
        File mrk = new File(project, profile + "_1.mrk");
        waitFor(() -> { try { return mrk.isFile() && rows(mrk).size() == 1; } catch (Exception e) { return false; } }, 5000);

        // A tap on the marker shows what it is; delete removes it and says so to other apps.
        ra.findViewById(R.id.bottom_toolbar_quickMarker_imageButton).performClick();    // quick marking off
        ra.findViewById(R.id.topToolbar_play_pause_imageButton).performClick();         // halt: the radargram holds still
        run(1000);
        for (int i = 0; i < 5; i++) frame();
        tapMarker(ra, 1, mark.id);
        assertTrue(showing(ra, "editMarkerPopupWindow"));
        View edit = popup(ra, "editMarkerPopupWindow");
        assertEquals(String.format(ra.getString(R.string.marker_popup_id), mark.id),
                ((TextView) edit.findViewById(R.id.edit_marker_popup_id_tv)).getText().toString());
        assertEquals(String.format(ra.getString(R.string.marker_popup_standard), "CUSTOM", "Pipe"),
                ((TextView) edit.findViewById(R.id.edit_marker_popup_type_tv)).getText().toString());
        String uuid = mark.uuid.toString();
        edit.findViewById(R.id.edit_marker_popup_delete_imgbtn).performClick();
        idle();
        assertFalse(showing(ra, "editMarkerPopupWindow"));
        assertEquals(uuid, sent("se.fenronia.vp.viewpoint.DELETE_MARKER").getStringExtra("id"));
        assertFalse(shot.exists());
        // The deleted marker keeps its place in the file as a blank row.
        waitFor(() -> { try { return rows(mrk).get(0).startsWith("0\t0\t"); } catch (Exception e) { return false; } }, 5000);

        // The operator's screenshot of the screen.
        ra.findViewById(R.id.bottom_toolbar_qscreenshot_imgbtn).performClick();
        assertEquals(ra.getString(R.string.radargram_activity_screenshot_saved), ShadowToast.getTextOfLatestToast());
        File operatorShots = new File(project, "Export/OperatorScreenShots");
        showFramesUntil(() -> {
            File[] f = operatorShots.listFiles();
            return f != null && f.length == 1 && f[0].length() > 0;
        }, 10000);
        assertTrue(operatorShots.listFiles()[0].getName().matches(java.util.regex.Pattern.quote(profile) + "_screenshot_\\d+\\.jpg"));
    }

    @Test
    public void crosshairManualControlCursorLockAndTraceView() {
        // A developer: the trace view is offered.
        MainActivity.prmView.developerMode = true;
        RadargramActivity ra = openNewSingleLineProject(main, "Cursor");
        startProfile(ra, 100);
        GameView gv = RadargramActivity.gameView;

        // Cursor lock while measuring: on and off again.
        ra.findViewById(R.id.toolbar_button_cursoLock).performClick();
        assertTrue((boolean) field(gv.crossHair, "lockToRedCursor"));
        ra.findViewById(R.id.toolbar_button_cursoLock).performClick();
        assertFalse((boolean) field(gv.crossHair, "lockToRedCursor"));

        // The manual control popup brings the crosshair; its arrows move it one pixel, zoom zooms.
        ra.findViewById(R.id.bottom_toolbar_manual_control_imageButton).performClick();
        assertTrue(showing(ra, "manualControlPopupWindow"));
        assertTrue(gv.crossHair.isVisible);
        View manual = popup(ra, "manualControlPopupWindow");
        int[] at = MainActivity.prmView.crossHairPosition.clone();
        press(manual.findViewById(R.id.manual_control_right_image_button));
        press(manual.findViewById(R.id.manual_control_down_image_button));
        assertEquals(at[0] + 1, MainActivity.prmView.crossHairPosition[0]);
        assertEquals(at[1] + 1, MainActivity.prmView.crossHairPosition[1]);
        float scale = gv.scaleFactor;
        press(manual.findViewById(R.id.manual_control_zoom_in_image_button));
        assertEquals(scale * 1.01f, gv.scaleFactor, 1e-4);
        manual.findViewById(R.id.manual_control_popup_close_image_button).performClick();
        assertFalse(showing(ra, "manualControlPopupWindow"));

        // Stop; a tap picks the trace under the finger; then the trace view.
        ra.findViewById(R.id.topToolbar_stop_imageButton).performClick();
        run(3000);
        showFramesUntil(() -> !(boolean) field(gv.radargrams[0], "reloading"), 10000);
        ra.findViewById(R.id.bottom_toolbar_manual_control_imageButton).performClick();
        assertTrue(gv.crossHair.isVisible);
        for (int i = 0; i < 5; i++) frame();
        tapRadargram(ra, 0.5f, 0.5f);
        assertFalse(gv.traceModeHandler.traceIsLocked);
        ra.findViewById(R.id.topToolbar_traceview_imageButton).performClick();
        assertTrue((boolean) field(gv, "traceViewMode"));
        assertEquals(View.VISIBLE, ra.findViewById(R.id.traceviewer_toolbar_ll).getVisibility());
        int trace = gv.traceModeHandler.currentTrace;
        assertTrue(trace > 0);
        press(ra.findViewById(R.id.traceview_toolbar_cursor_left_imgbtn));
        press(ra.findViewById(R.id.traceview_toolbar_cursor_left_imgbtn));
        assertEquals(trace - 2, gv.traceModeHandler.currentTrace);
        press(ra.findViewById(R.id.traceview_toolbar_cursor_right_imgbtn));
        assertEquals(trace - 1, gv.traceModeHandler.currentTrace);

        // The values under the cursors are shown.
        showFramesUntil(() -> ((TextView) ra.findViewById(R.id.traceview_toolbar_trace_tv)).getText().toString()
                .equals("Trace: " + (trace - 1)), 5000);
        assertTrue(((TextView) ra.findViewById(R.id.traceview_toolbar_dt_tv)).getText().toString().endsWith("[ns]"));
        assertTrue(((TextView) ra.findViewById(R.id.traceview_toolbar_1divdt_tv)).getText().toString().endsWith("[MHz]"));
        assertTrue(((TextView) ra.findViewById(R.id.traceview_toolbar_c1_smp_tv)).getText().toString().startsWith("Sample: "));

        // The trace arrows popup: cursor 2, one sample up.
        ra.findViewById(R.id.toolbar_button_arrows).performClick();
        assertTrue(showing(ra, "traceArrowsPopup"));
        View arrows = popup(ra, "traceArrowsPopup");
        arrows.findViewById(R.id.traceview_cursorPopup_cursor_c2_radiobutton).performClick();
        assertEquals(1, gv.traceModeHandler.currentCursor);
        assertTrue(((android.widget.RadioButton) ra.findViewById(R.id.traceview_toolbar_c2_radiobutton)).isChecked());
        int sample = gv.traceModeHandler.traceCursor[1].currentSample;
        press(arrows.findViewById(R.id.trace_down_button));
        press(arrows.findViewById(R.id.trace_down_button));
        press(arrows.findViewById(R.id.trace_up_button));
        assertEquals(sample + 1, gv.traceModeHandler.traceCursor[1].currentSample);

        // Zoom reset, then back to the radargram.
        ra.traceZoomH = 3f;
        ra.findViewById(R.id.toolbar_button_zoom_reset).performClick();
        assertEquals(1f, ra.traceZoomH, 0f);
        ra.findViewById(R.id.topToolbar_radiogramView_imageButton).performClick();
        assertFalse((boolean) field(gv, "traceViewMode"));
    }

    @Test
    public void multiLineRunsStartInTheDirectionChosen() throws Exception {
        // Automatic measurement direction off, as the antenna settings' switch leaves it.
        MainActivity.prmView.autoMeasurementDirection = false;
        // Main screen: multi-line project, GPS lines (the unit triggers on time).
        main.findViewById(R.id.multiLineProjectButton).performClick();
        SelectProjectActivity select = next(main, SelectProjectActivity.class);
        select.findViewById(R.id.new_single_line_project_button).performClick();
        ConfigMLProjectActivity config = next(select, ConfigMLProjectActivity.class);
        ((EditText) config.findViewById(R.id.editTexttMLPName)).setText("Lines");
        ((CheckBox) config.findViewById(R.id.config_ml_project_date_cb)).setChecked(false);
        config.findViewById(R.id.radioBTS_GPS).performClick();
        config.findViewById(R.id.button_start).performClick();
        RadargramActivity ra = next(config, RadargramActivity.class);
        File project = MainActivity.currentProjectDirectory;

        // Not measuring: the multi-line popup offers the next run's direction; down is backwards.
        waitFor(() -> showing(ra, "multiLinePopupWindow"), 5000);
        View lines = popup(ra, "multiLinePopupWindow");
        assertEquals(View.VISIBLE, lines.findViewById(R.id.manual_control_down_image_button).getVisibility());
        lines.findViewById(R.id.manual_control_down_image_button).performClick();
        waitFor(() -> MainActivity.measureMode.get() && radar.tracesSent() > 40, 15000);
        assertEquals(-1, MainActivity.prmView.mea_dir);
        assertEquals(-1, MainActivity.prmAnt.m_dir);
        String first = MainActivity.currentProfileName;
        ra.findViewById(R.id.topToolbar_stop_imageButton).performClick();
        run(3000);
        assertEquals("-1", header(new File(project, first + "_0.iprh")).get("MEASUREMENT DIRECTION"));

        // The next run forwards.
        waitFor(() -> showing(ra, "multiLinePopupWindow"), 5000);
        long sent = radar.tracesSent();
        lines.findViewById(R.id.manual_control_up_image_button).performClick();
        waitFor(() -> MainActivity.measureMode.get() && radar.tracesSent() > sent + 40, 15000);
        assertEquals(1, MainActivity.prmAnt.m_dir);
        String second = MainActivity.currentProfileName;
        assertFalse(first.equals(second));
        ra.findViewById(R.id.topToolbar_stop_imageButton).performClick();
        run(3000);
        assertEquals("1", header(new File(project, second + "_0.iprh")).get("MEASUREMENT DIRECTION"));
    }

    private static java.util.Map<String, String> header(File iprh) throws Exception {
        java.util.Map<String, String> map = new java.util.HashMap<>();
        for (String line : Files.readAllLines(iprh.toPath())) {
            int c = line.indexOf(':');
            if (c > 0) map.put(line.substring(0, c).trim(), line.substring(c + 1).trim());
        }
        return map;
    }

    /** A finger tap on the marker with this id where radargram index shows it. */
    private static void tapMarker(RadargramActivity ra, int index, String id) {
        GameView gv = RadargramActivity.gameView;
        Object layer = field(gv.radargrams[index], "markerLayer");
        for (Object m : (List<?>) field(layer, "radargramMarkers")) {
            if (!id.equals(field(m, "id"))) continue;
            assertTrue((boolean) field(m, "isWithinBounds"));
            android.graphics.Rect r;
            try {
                r = (android.graphics.Rect) m.getClass().getMethod("getMarkerRect").invoke(m);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            int[] at = new int[2];
            gv.getLocationOnScreen(at);
            float x = at[0] + gv.xShift[index] + r.centerX(), y = at[1] + gv.yShift[index] + r.centerY();
            long t = SystemClock.uptimeMillis();
            ra.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            ra.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
            idle();
            return;
        }
        throw new AssertionError("no marker " + id + " on radargram " + index);
    }

    /** The last broadcast the app sent with this action, or null. */
    private static Intent sent(String action) {
        List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (action.equals(all.get(i).getAction())) return all.get(i);
        }
        return null;
    }
}
