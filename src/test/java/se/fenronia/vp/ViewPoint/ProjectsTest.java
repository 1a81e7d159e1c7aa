/*
 * Drives the app through Robolectric the way a user would from the main screen, against a
 * RadarUnit listening on the radar address, and checks the files each project and profile leaves
 * in the data folder. Each test starts connected through ConnectionTest and moves from activity to
 * activity with next or nextIntent. It waits on static state in MainActivity, such as measureMode,
 * currentProjectDirectory and currentProfileName, while run, idle and waitFor advance the looper.
 * Setup resets the settings and starts a unit before each test, and teardown stops the app and the
 * unit. Helpers build touch gestures, read trace and header files, and relay the unit's datagrams
 * through LossyLink to lose chosen traces on their first send.
 */
package se.fenronia.vp.ViewPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.fenronia.vp.ViewPoint.MainActivityTest.closeRadargram;
import static se.fenronia.vp.ViewPoint.MainActivityTest.drawnTraceColumns;
import static se.fenronia.vp.ViewPoint.MainActivityTest.idle;
import static se.fenronia.vp.ViewPoint.MainActivityTest.next;
import static se.fenronia.vp.ViewPoint.MainActivityTest.nextIntent;
import static se.fenronia.vp.ViewPoint.MainActivityTest.openNewSingleLineProject;
import static se.fenronia.vp.ViewPoint.MainActivityTest.radargramScreen;
import static se.fenronia.vp.ViewPoint.MainActivityTest.run;
import static se.fenronia.vp.ViewPoint.MainActivityTest.waitFor;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;

import se.fenronia.vp.ViewPoint.newEngine.GameView;
import se.fenronia.vp.ViewPoint.newEngine.MeasurementFunctions;
import se.fenronia.vp.ViewPoint.newEngine.RadargramActivity;
import standin.RadarUnit;

/**
 * Projects and measuring a profile, as a user does it from the main screen, with the radar unit
 * stand-in as the device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectsTest {

    /**
     * The RadarUnit the app talks to. lossyLinkLosing replaces it with one on another address, so
     * endProcess stops whichever one is current.
     */
    private RadarUnit unit;

    /**
     * Runs before every test. A fresh ParametersInterface replaces the static one a previous test
     * left behind, the default preferences are cleared and filled again so no earlier choice
     * survives, and a new unit starts. commit, rather than apply, writes the values synchronously,
     * so they are stored before any test code runs.
     */
    @Before
    public void freshInstallAndUnit() throws Exception {
        MainActivity.prmView = new ParametersInterface();
        // The user's settings: the radar address, and no filter on the recorded traces.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear()
                .putString(ParametersInterface.KEY_accessPointIp, "127.0.0.2")
                .putInt(ParametersInterface.KEY_gausFilter, 0).putInt(ParametersInterface.KEY_dcFilter, 0).commit();
        // The unit is bound to the same address that is written as the radar address above, so the
        // app reaches it with no relay in between.
        unit = new RadarUnit(InetAddress.getByName("127.0.0.2"));
        unit.start();
    }

    /**
     * Runs after every test, including a failed one. The null check covers a setup that threw
     * before the unit was created.
     */
    @After
    public void endProcess() {
        // The app goes to the background and its process ends: a next test starts a new one.
        MainActivityTest.stop();
        if (unit != null) unit.stop();
    }

    /**
     * Walks the whole single-line flow: main screen, project choice, a new project named Road
     * without a date, then play, halt, resume and stop on the radargram. The project folder and
     * the profile name Road_0001 exist before anything is recorded. After stop, the test checks
     * that channels 0 and 1 each left data, header and marker files, plus one shared .cor file.
     * Each header must agree with the unit and with the size of its data file.
     */
    @Test
    public void singleLineProfileIsRecorded() throws Exception {
        MainActivity main = ConnectionTest.startConnected();
        main.findViewById(R.id.singleLineProjectButton).performClick();
        SelectProjectActivity select = next(main, SelectProjectActivity.class);
        assertEquals(main.getString(R.string.select_project_activity_sl),
                ((TextView) select.findViewById(R.id.start_project_title_tv)).getText().toString());
        select.findViewById(R.id.new_single_line_project_button).performClick();
        ConfigSLProjectActivity config = next(select, ConfigSLProjectActivity.class);
        ((EditText) config.findViewById(R.id.projectNameInput)).setText("Road");
        ((CheckBox) config.findViewById(R.id.config_sl_project_date_cb)).setChecked(false);
        // With the date unticked, the folder and profile names are exactly Road, which the paths
        // below rely on.
        config.findViewById(R.id.accept_project_name_button).performClick();
        // Accepting the name finishes the configuration screen before the radargram opens.
        assertTrue(config.isFinishing());
        RadargramActivity ra = next(config, RadargramActivity.class);
        File project = new File(MainActivity.dataFolderPath, "Single Line Projects/Road");
        assertEquals(project.getAbsolutePath(), MainActivity.currentProjectDirectory.getAbsolutePath());
        assertTrue(project.isDirectory());
        assertEquals("Road_0001", ((TextView) ra.findViewById(R.id.topToolbar_title_tv)).getText().toString());

        // play: a new profile
        ImageButton play = ra.findViewById(R.id.topToolbar_play_pause_imageButton);
        play.performClick();
        waitFor(() -> MainActivity.measureMode.get() && unit.tracesSent() > 40, 10000);
        assertEquals("Road_0001", MainActivity.currentProfileName);
        waitFor(() -> drawnTraceColumns() >= 5, 10000);

        // play again: halt; the unit stops sending and what it sent last is the file's last trace
        play.performClick();
        // The second press halts. The first wait lets traces in flight reach the file before the
        // counter and the last trace are read. The second wait proves the count no longer grows.
        run(1500);
        long sentAtHalt = unit.tracesSent();
        int[] lastSent = unit.lastTraceSamples();
        run(1500);
        assertEquals(sentAtHalt, unit.tracesSent());
        int samples = unit.samples();
        // The last block of samples 16-bit values in the channel 1 file must equal, sample for
        // sample, the last trace the unit sent before the halt.
        short[] lastInFile = lastTrace(new File(project, "Road_0001_1.iprb"), samples);
        for (int i = 0; i < samples; i++) assertEquals("sample " + i, lastSent[i], lastInFile[i]);

        // play again: resume on the same profile
        play.performClick();
        // Resuming continues the same profile. No new name is expected, only more than 20 further
        // traces.
        waitFor(() -> unit.tracesSent() > sentAtHalt + 20, 10000);

        // stop: the profile is closed and opened again for viewing
        ra.findViewById(R.id.topToolbar_stop_imageButton).performClick();
        // Stop closes the profile. The 3000 ms wait lets the files be finished before they are
        // listed.
        run(3000);
        assertTrue(!MainActivity.measureMode.get());
        for (String name : new String[]{"Road_0001_0.iprb", "Road_0001_1.iprb", "Road_0001_0.iprh", "Road_0001_1.iprh",
                "Road_0001_0.mrk", "Road_0001_1.mrk", "Road_0001.cor"}) {
            assertTrue(name, new File(project, name).isFile());
        }
        for (int ch = 0; ch < 2; ch++) {
            File iprb = new File(project, "Road_0001_" + ch + ".iprb");
            // A data file holds only whole traces of samples 16-bit values, so its length is a
            // multiple of samples * 2. For example, with 512 samples every trace takes 1024 bytes.
            assertEquals(0, iprb.length() % (samples * 2));
            java.util.Map<String, String> h = header(new File(project, "Road_0001_" + ch + ".iprh"));
            assertEquals(String.valueOf(samples), h.get("SAMPLES"));
            assertEquals("16", h.get("DATA VERSION"));
            assertEquals("time", h.get("TRIG SOURCE"));
            assertEquals(unit.timeInterval() / 1000.0, Double.parseDouble(h.get("TIME INTERVAL")), 1e-9);
            // LAST TRACE must equal the trace count derived from the file size. For example,
            // 102400 bytes at 512 samples gives 100.
            assertEquals(String.valueOf(iprb.length() / (samples * 2)), h.get("LAST TRACE"));
        }
    }

    /**
     * Checks the multi-line flow. Reference lines are refused while the unit triggers on time, and
     * GPS lines start. The .mlproj file lists the profiles of both channels, with type and
     * separation. Choosing the same name again continues the project in its folder instead of
     * creating a second one.
     */
    @Test
    public void multiLineProjectWritesItsMlprojAndContinues() throws Exception {
        MainActivity main = ConnectionTest.startConnected();
        main.findViewById(R.id.multiLineProjectButton).performClick();
        SelectProjectActivity select = next(main, SelectProjectActivity.class);
        assertEquals(main.getString(R.string.select_project_activity_ml),
                ((TextView) select.findViewById(R.id.start_project_title_tv)).getText().toString());
        // The no-save button group is hidden for multi-line projects. The button clicked next has
        // the same id as the new-project button on the single-line screen.
        assertEquals(View.GONE, select.findViewById(R.id.no_save_mode_button_group_ll).getVisibility());
        select.findViewById(R.id.new_single_line_project_button).performClick();
        ConfigMLProjectActivity config = next(select, ConfigMLProjectActivity.class);
        ((EditText) config.findViewById(R.id.editTexttMLPName)).setText("Field");
        ((EditText) config.findViewById(R.id.editTextDist)).setText("0.500");
        // The date stays ticked here, so the project name gets the current date appended, as the
        // name built below expects.
        assertTrue(((CheckBox) config.findViewById(R.id.config_ml_project_date_cb)).isChecked());

        // reference lines need the wheel; the unit triggers on time
        assertTrue(((RadioButton) config.findViewById(R.id.radioBTS_RefLine)).isChecked());
        config.findViewById(R.id.button_start).performClick();
        // The refusal is only a toast. The loop drains every started intent and requires each one
        // to have no component, so no activity was launched.
        assertEquals(config.getString(R.string.trig_source_is_not_wheel_text), ShadowToast.getTextOfLatestToast());
        Intent started;
        while ((started = shadowOf(config).getNextStartedActivity()) != null) assertNull(started.getComponent());

        // GPS lines do not
        config.findViewById(R.id.radioBTS_GPS).performClick();
        // Choosing GPS disables the spacing field, yet its 0.500 still ends up as SEPARATION: 0.5
        // in the .mlproj file.
        assertTrue(!config.findViewById(R.id.editTextDist).isEnabled());
        config.findViewById(R.id.button_start).performClick();
        String name = "Field_" + MainActivity.prmView.getCurrentDate();
        File project = new File(MainActivity.dataFolderPath, "Multi Line Projects/" + name);
        RadargramActivity ra = next(config, RadargramActivity.class);
        assertEquals(project.getAbsolutePath(), new File(MainActivity.currentProjectDirectory.getAbsolutePath()).getAbsolutePath());
        recordProfile(ra);
        // After one profile, the .mlproj file must hold exactly these lines in this order: the
        // type line, the channel 0 and 1 profile names between the profiles tags, then TYPE and
        // SEPARATION.
        java.util.List<String> mlproj = java.nio.file.Files.readAllLines(new File(project, name + ".mlproj").toPath());
        assertEquals(java.util.Arrays.asList("ML_PROJECT_TYPE: GPS", "<profiles>", name + "_001_0", name + "_001_1",
                "</profiles>", "TYPE: 3", "SEPARATION: 0.5"), mlproj);
        assertTrue(new File(project, name + "_001_0.iprb").length() > 0);
        leaveRadargram();

        // back on the configuration: the spacing emptied on reference lines and GPS lines picked again keeps
        // the previous spacing; the same name again asks to continue that project
        config.findViewById(R.id.radioBTS_RefLine).performClick();
        ((EditText) config.findViewById(R.id.editTextDist)).setText("");
        // The field was emptied while reference lines were chosen. Switching back to GPS must
        // restore the previous 0.500, which is checked after start.
        config.findViewById(R.id.radioBTS_GPS).performClick();
        ((EditText) config.findViewById(R.id.editTexttMLPName)).setText(name);
        config.findViewById(R.id.button_start).performClick();
        assertEquals("0.500", ((EditText) config.findViewById(R.id.editTextDist)).getText().toString());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(config.getString(R.string.continue_ml_project_dialog_title), shadowOf(ask).getTitle().toString());
        // Presses yes on the continue dialog. idle runs the posted work, so the radargram intent
        // has been started before next looks for it.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ra = next(config, RadargramActivity.class);
        assertEquals(project.getAbsolutePath(), new File(MainActivity.currentProjectDirectory.getAbsolutePath()).getAbsolutePath());
        recordProfile(ra);
        assertTrue(new File(project, name + "_002_1.iprb").length() > 0);
        // A single folder under Multi Line Projects shows that starting with the same name
        // continued the project instead of making a new one.
        assertEquals(1, project.getParentFile().list().length);
        mlproj = java.nio.file.Files.readAllLines(new File(project, name + ".mlproj").toPath());
        // containsAll is used rather than an exact list, because the file now names profiles 001
        // and 002 and the order is not fixed here.
        assertTrue(mlproj.toString(), mlproj.containsAll(java.util.Arrays.asList(name + "_001_0", name + "_002_0", name + "_002_1",
                "SEPARATION: 0.5")));
    }

    /**
     * Selects the fourth wheel (index 3), whose calibration is 0, and sets wheel triggering on
     * both the antenna and the view parameters. Play must then show the incorrect-wheel dialog,
     * leave measureMode off, and the unit must send no trace.
     */
    @Test
    public void anUncalibratedWheelIsRefused() {
        MainActivity main = ConnectionTest.startConnected();
        // the user's antenna settings: wheel trigger with the fourth wheel, which was never calibrated
        assertEquals(0f, MainActivity.prmAnt.wheel[3].calibration, 0f);
        MainActivity.prmAnt.t_source = MainActivity.prmView.t_source = 'W';
        MainActivity.prmAnt.cur_wheel = 3;
        RadargramActivity ra = openNewSingleLineProject(main, "Wheel");
        ra.findViewById(R.id.topToolbar_play_pause_imageButton).performClick();
        run(1000);
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(refusal);
        assertEquals(ra.getString(R.string.radargram_activity_incorrect_wheel_title), shadowOf(refusal).getTitle().toString());
        assertTrue(!MainActivity.measureMode.get());
        assertEquals(0, unit.tracesSent());
    }

    /**
     * Covers four ways back into recording: resuming the latest project, and picking an older
     * project from the file list, where the previous and next buttons step through its profiles.
     * It also checks the project type is reset after a file view, and that non-save mode keeps
     * replacing profile 1.
     */
    @Test
    public void resumingProjectsAndNonSaveMode() throws Exception {
        MainActivity main = ConnectionTest.startConnected();
        RadargramActivity ra = openNewSingleLineProject(main, "Road");
        recordProfile(ra);
        leaveRadargram();
        File road = new File(MainActivity.dataFolderPath, "Single Line Projects/Road");

        // resume the latest project: the next profile goes into the same folder
        main.findViewById(R.id.singleLineProjectButton).performClick();
        // Built through an ActivityController rather than next, so the same SelectProjectActivity
        // can be paused and stopped, then later restarted and resumed, as when the user comes back
        // to it from the radargram.
        ActivityController<SelectProjectActivity> selectController = Robolectric.buildActivity(SelectProjectActivity.class,
                nextIntent(main, SelectProjectActivity.class)).setup();
        SelectProjectActivity select = selectController.get();
        assertTrue(select.findViewById(R.id.resume_latest_project_button).isEnabled());
        assertTrue(select.findViewById(R.id.resume_old_single_line_project_button).isEnabled());
        select.findViewById(R.id.resume_latest_project_button).performClick();
        // Pausing and stopping the selection screen matches it going to the background while the
        // radargram is in front.
        selectController.pause().stop();
        ra = next(select, RadargramActivity.class);
        assertEquals(road.getAbsolutePath(), MainActivity.currentProjectDirectory.getAbsolutePath());
        recordProfile(ra);
        // The resumed project's next profile is Road_0002, in the same folder.
        assertTrue(new File(road, "Road_0002_0.iprb").length() > 0);
        leaveRadargram();

        // resume through the file list; previous and next step through the recorded profiles
        selectController.restart().resume();
        select.findViewById(R.id.resume_old_single_line_project_button).performClick();
        selectController.pause().stop();
        FilesActivity files = next(select, FilesActivity.class);
        android.widget.ListView list = files.getListView();
        // Finds the row whose item is named Road. If several rows match, the last one wins. If
        // none match, row stays -1 and the next assert fails.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Road".equals(((FilesActivity.Item) list.getAdapter().getItem(i)).getName())) row = i;
        }
        assertTrue(row >= 0);
        shadowOf(list).performItemClick(row);
        ra = next(files, RadargramActivity.class);
        assertEquals(road.getAbsolutePath(), MainActivity.currentProjectDirectory.getAbsolutePath());
        // Opening a project from the list shows its latest profile, Road_0002. Previous steps to
        // Road_0001 and next steps back, with 2000 ms allowed for each load.
        assertEquals("Road_0002", MainActivity.currentProfileName);
        ra.findViewById(R.id.topToolbar_previous_profile_imageButton).performClick();
        run(2000);
        assertEquals("Road_0001", MainActivity.currentProfileName);
        ra.findViewById(R.id.topToolbar_next_profile_imageButton).performClick();
        run(2000);
        assertEquals("Road_0002", MainActivity.currentProfileName);
        leaveRadargram();

        // back on the project screen after viewing a recorded file
        MeasurementFunctions.projectType = MeasurementFunctions.ProjectType.FILE_MODE;
        selectController.restart().resume();
        assertEquals(MeasurementFunctions.ProjectType.S_LINE, MeasurementFunctions.projectType);

        // non-save mode: always profile 1 in its own folder, replaced by the next recording
        select.findViewById(R.id.no_save_mode_button).performClick();
        ra = next(select, RadargramActivity.class);
        File nonSave = new File(MainActivity.dataFolderPath, "Non Save Mode");
        recordProfile(ra);
        assertEquals("Non Save Mode_0001", MainActivity.currentProfileName);
        assertTrue(new File(nonSave, "Non Save Mode_0001_0.iprb").length() > 0);
        recordProfile(ra);
        assertEquals("Non Save Mode_0001", MainActivity.currentProfileName);
        for (String name : nonSave.list()) assertTrue(name, name.startsWith("Non Save Mode_0001") || name.equals("Export"));
    }

    /**
     * Loses traces 10 through 70 on their first send. After stop, the test waits for the restore
     * to finish and checks that the progress popup has closed. For each channel, traces 10, 11, 40
     * and 70 in the file must equal the samples the link captured when it dropped them. Trace t
     * starts at byte (t - 1) * samples * 2, so with 512 samples trace 10 starts at byte 9216.
     */
    @Test
    public void missedTracesAreRestoredAfterStop() throws Exception {
        LossyLink link = lossyLinkLosing(10, 70);
        try {
            RadargramActivity ra = recordOverLossyLink(link, "Lossy");
            AlertDialog progress = waitForRestoringProgress(ra);
            // restoring is polled for up to 30000 ms, since 61 traces per channel have to be
            // fetched again.
            waitFor(() -> !MainActivity.Server.restoring, 30000);
            run(1000);
            assertTrue(!progress.isShowing());

            File project = new File(MainActivity.dataFolderPath, "Single Line Projects/Lossy");
            int samples = unit.samples();
            for (int ch = 0; ch < 2; ch++) {
                byte[] file = java.nio.file.Files.readAllBytes(new File(project, "Lossy_0001_" + ch + ".iprb").toPath());
                for (int trace : new int[]{10, 11, 40, 70}) {
                    int[] sent = link.lostSamples(ch, trace, samples);
                    java.nio.ShortBuffer b = java.nio.ByteBuffer.wrap(file, (trace - 1) * samples * 2, samples * 2)
                            .order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                    // The file holds little-endian signed 16-bit samples, while lostSamples
                    // converts from the offset binary in the frames. Equality therefore checks
                    // both the data and the conversion.
                    for (int i = 0; i < samples; i++) assertEquals("channel " + ch + " trace " + trace + " sample " + i, sent[i], b.get(i));
                }
            }
        } finally {
            // close ends the relay and frees its port even when an assertion has failed.
            link.close();
        }
    }

    /**
     * Loses traces 10 through 300, so the restore runs long enough to be cancelled from its popup.
     * After the cancel, the notRestored counts of the two channels must add up to more than zero.
     * Trace 300 of channel 1, which spans bytes 299 * samples * 2 up to 300 * samples * 2, must be
     * all zero bytes.
     */
    @Test
    public void restoringCanBeCancelled() throws Exception {
        LossyLink link = lossyLinkLosing(10, 300);
        try {
            RadargramActivity ra = recordOverLossyLink(link, "Cancelled");
            AlertDialog progress = waitForRestoringProgress(ra);
            progress.findViewById(R.id.dialog_general_cancel_btn).performClick();
            waitFor(() -> !MainActivity.Server.restoring, 10000);
            run(1000);
            assertTrue(MeasurementFunctions.notRestored[0] + MeasurementFunctions.notRestored[1] > 0);
            // the last lost trace was not fetched: its place in the file holds zeros
            int samples = unit.samples();
            byte[] file = java.nio.file.Files.readAllBytes(new File(MainActivity.dataFolderPath,
                    "Single Line Projects/Cancelled/Cancelled_0001_1.iprb").toPath());
            for (int i = 299 * samples * 2; i < 300 * samples * 2; i++) assertEquals(0, file[i]);
        } finally {
            link.close();
        }
    }

    /**
     * Mounts a 64 MB tmpfs over the app's external files directory, so play meets a file system
     * with only that much room. Play must be refused with the not-enough-space dialog, measureMode
     * must stay off and the unit must send no trace.
     */
    @Test
    public void tooLittleStorageIsRefused() throws Exception {
        // A phone whose storage has 64 MB free: a small file system of its own is the storage.
        File storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        assertTrue(storage.isDirectory() || storage.mkdirs());
        Process mount = new ProcessBuilder("mount", "-t", "tmpfs", "-o", "size=64m", "tmpfs", storage.getPath())
                .redirectErrorStream(true).start();
        // assumeTrue skips the test, rather than failing it, where mount is not allowed. waitFor
        // returns the exit code of mount.
        org.junit.Assume.assumeTrue("a small file system can be mounted here", mount.waitFor() == 0);
        try {
            MainActivity main = ConnectionTest.startConnected();
            // The data folder must lie inside the mounted directory, or the space check would not
            // see the small file system.
            assertTrue(MainActivity.dataFolderPath, MainActivity.dataFolderPath.startsWith(storage.getPath()));
            RadargramActivity ra = openNewSingleLineProject(main, "Full");
            // Dialogs from opening the project are forgotten, so getLatestDialog can only return a
            // dialog shown after play.
            ShadowDialog.reset();
            ra.findViewById(R.id.topToolbar_play_pause_imageButton).performClick();
            run(1000);
            AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull(refusal);
            assertEquals(ra.getString(R.string.radargram_activity_not_enough_space_title), shadowOf(refusal).getTitle().toString());
            assertTrue(!MainActivity.measureMode.get());
            assertEquals(0, unit.tracesSent());
            closeRadargram();
        } finally {
            // umount -l detaches lazily, so the mount is removed even if files in it are still
            // open.
            new ProcessBuilder("umount", "-l", storage.getPath()).start().waitFor();
        }
    }

    /**
     * Checks the channel buttons and continuing a recorded profile. currentChannel follows the
     * buttons: LF gives 1, HF and LF gives 2, HF gives 0 and dual view gives 3. Dual view is
     * hidden while both channels show. Pressing LF in dual view sets channelMode 4, and leaving
     * dual view after that shows channel 1.
     */
    @Test
    public void channelButtonsAndContinuingAProfile() throws Exception {
        MainActivity main = ConnectionTest.startConnected();
        RadargramActivity ra = openNewSingleLineProject(main, "Lines");
        recordProfile(ra);
        File project = new File(MainActivity.dataFolderPath, "Single Line Projects/Lines");
        long recorded = new File(project, "Lines_0001_0.iprb").length();

        // HF, LF, both, and the dual view of this and the previous profile
        View dv = ra.findViewById(R.id.topToolbar_dual_view_imageButton);
        ra.findViewById(R.id.topToolbar_lf_imageButton).performClick();
        assertEquals(1, RadargramActivity.gameView.currentChannel);
        assertEquals(1, MainActivity.prmView.channelMode);
        ra.findViewById(R.id.topToolbar_hf_and_lf_imageButton).performClick();
        assertEquals(2, RadargramActivity.gameView.currentChannel);
        assertEquals(View.GONE, dv.getVisibility());
        ra.findViewById(R.id.topToolbar_hf_imageButton).performClick();
        assertEquals(0, RadargramActivity.gameView.currentChannel);
        assertEquals(View.VISIBLE, dv.getVisibility());
        dv.performClick();
        assertEquals(3, RadargramActivity.gameView.currentChannel);
        ra.findViewById(R.id.topToolbar_lf_imageButton).performClick();
        assertEquals(4, MainActivity.prmView.channelMode);
        dv.performClick();
        assertEquals(1, RadargramActivity.gameView.currentChannel);
        ra.findViewById(R.id.topToolbar_hf_imageButton).performClick();
        run(500);

        // long press on play: continue the old profile after the app shows its settings
        ShadowDialog.reset();
        // A long press on play asks whether to continue the old profile. Yes measures on into
        // Lines_0001 instead of a new profile. So after stop its data file has grown, its header's
        // LAST TRACE matches the new length, and no Lines_0002 exists.
        ra.findViewById(R.id.topToolbar_play_pause_imageButton).performLongClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ra.getString(R.string.radargram_activity_continue_profile_title), shadowOf(ask).getTitle().toString());
        long before = unit.tracesSent();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> MainActivity.measureMode.get() && unit.tracesSent() > before + 30, 10000);
        assertEquals("Lines_0001", MainActivity.currentProfileName);
        // A marker set and deleted in the continued session stays a blank row (trace 0) in the
        // marker file, which is rewritten every second while measuring.
        Markers.MarkerType water = MainActivity.mrk.standardFileHashMap.get("APWA").markerTypes.get(4);
        // Index 4 of the APWA marker types is used as it stands. The marker is written at trace 10
        // and then removed as marker 1 through the profile's marker data.
        MainActivity.mrk.m_write(10, 100, 0.5, water.standard, water.rgbColor, water.type, "", 0, null, null, null, null, water, "N");
        MainActivity.mrk.profileMarkerDataHashMap.get("Lines_0001").removeSpecificMarker(1);
        File mrk = new File(project, "Lines_0001_0.mrk");
        // 2500 ms covers at least two of the once-a-second rewrites. The file must then have
        // exactly two rows, and the second must start with trace 0.
        run(2500);
        java.util.List<String> rows = java.nio.file.Files.readAllLines(mrk.toPath());
        assertTrue(rows.toString(), rows.size() == 2 && rows.get(1).startsWith("0\t0\t"));
        ra.findViewById(R.id.topToolbar_stop_imageButton).performClick();
        run(2000);
        int samples = unit.samples();
        File iprb = new File(project, "Lines_0001_0.iprb");
        assertTrue(iprb.length() > recorded);
        assertEquals(String.valueOf(iprb.length() / (samples * 2)), header(new File(project, "Lines_0001_0.iprh")).get("LAST TRACE"));
        assertTrue(!new File(project, "Lines_0002_0.iprb").exists());
    }

    /**
     * Records more than 600 traces and stops, then drives the radargram by touch alone. A
     * horizontal drag scrolls to later traces, and a drag along the top strip moves the scroll box
     * back near the start. A pinch raises scaleFactor. A long press and then a drag on the left
     * depth scale raise channel 0's zero level, which is also copied into userZeroLevel. In trace
     * view, a pinch widens zoomH and the reset button returns it to exactly 1.
     */
    @Test
    public void zoomScrollAndZeroLevelByTouch() {
        MainActivity main = ConnectionTest.startConnected();
        RadargramActivity ra = openNewSingleLineProject(main, "Touch");
        ra.findViewById(R.id.topToolbar_play_pause_imageButton).performClick();
        waitFor(() -> MainActivity.measureMode.get() && unit.tracesSent() > 600, 30000);
        ra.findViewById(R.id.topToolbar_stop_imageButton).performClick();
        run(3000);
        GameView gv = RadargramActivity.gameView;
        int[] at = new int[2];
        gv.getLocationOnScreen(at);
        // Screen position and size of the view. Every gesture below is placed relative to left and
        // top, so it lands on the intended part of the radargram.
        int left = at[0], top = at[1], w = gv.getWidth(), h = gv.getHeight();

        // drag to the left over the radargram: later traces come into view
        int first = se.fenronia.vp.ViewPoint.newEngine.RadargramProbe.firstTraceOnScreen();
        drag(ra, left + w - 40, top + h / 2, left + 80, top + h / 2);
        run(1500);
        assertTrue(se.fenronia.vp.ViewPoint.newEngine.RadargramProbe.firstTraceOnScreen() > first);

        // the scroll box on the distance scale: drag it back to the start
        drag(ra, left + w * 3 / 4, top + 10, left + 45, top + 10);
        run(2000);
        // Back near the start is taken to mean fewer than first + 5.
        assertTrue(se.fenronia.vp.ViewPoint.newEngine.RadargramProbe.firstTraceOnScreen() < first + 5);

        // pinch out: zoom in
        float scale = gv.scaleFactor;
        pinch(ra, left + w / 2f, top + h / 2f, 180, 300);
        run(500);
        assertTrue(gv.scaleFactor > scale);

        // long press on the depth scale, then drag: the zero level follows
        int zero = MainActivity.prmView.channel[0].zero_lev;
        long t = SystemClock.uptimeMillis();
        // A long press done by hand: down, then 800 ms of main looper time with no move, then up
        // at the same point.
        ra.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left + 15, top + h / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        ra.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, left + 15, top + h / 2f, 0));
        assertTrue(se.fenronia.vp.ViewPoint.newEngine.RadargramProbe.zeroLevelMode(0));
        drag(ra, left + 15, top + h / 2, left + 15, top + h / 2 + 100);
        assertTrue(MainActivity.prmView.channel[0].zero_lev > zero);
        assertEquals(MainActivity.prmView.channel[0].zero_lev, MainActivity.prmView.userZeroLevel[0]);

        // trace view: a sideways pinch widens the trace, the reset button undoes it, and the
        // next pinch starts again from there
        ra.findViewById(R.id.topToolbar_traceview_imageButton).performClick();
        run(500);
        pinch(ra, left + w / 2f, top + h / 2f, 180, 300);
        float widened = gv.traceModeHandler.zoomH;
        assertTrue(widened > 1.3f);
        ra.findViewById(R.id.toolbar_button_zoom_reset).performClick();
        assertEquals(1f, gv.traceModeHandler.zoomH, 0f);
        // After the reset, a smaller pinch from 180 to 240 must give a zoom above 1 but below the
        // first result, so it builds on 1 rather than on the earlier zoom.
        pinch(ra, left + w / 2f, top + h / 2f, 180, 240);
        assertTrue(gv.traceModeHandler.zoomH > 1f);
        assertTrue(gv.traceModeHandler.zoomH < widened);
    }

    // ---- helpers ----

    /** One finger from (x0, y0) to (x1, y1) in ten steps. */
    private static void drag(android.app.Activity a, int x0, int y0, int x1, int y1) {
        // All events share the down time t. Step i puts the finger at the i/10 point of the line;
        // for example, from x 1000 to x 80, step 5 is at 540. 16 ms of main looper time passes
        // before each move, so every move carries a later event time.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            a.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10f, y0 + (y1 - y0) * i / 10f, 0));
        }
        a.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
        // idle runs whatever the gesture posted before the caller checks the results.
        idle();
    }

    /** Two fingers around (cx, cy), from d0 to d1 apart horizontally. */
    private static void pinch(android.app.Activity a, float cx, float cy, float d0, float d1) {
        long t = SystemClock.uptimeMillis();
        // Two finger pointers with ids 0 and 1, used by every two-pointer event of the pinch.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // The first finger goes down alone at the left end of the starting spread. The second
        // finger joins at loop step 0.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - d0 / 2, cy, 0));
        for (int i = 0; i <= 10; i++) {
            // The spread at step i. For example, 180 to 300 at step 5 gives 240, so the fingers
            // sit at cx - 120 and cx + 120, both at height cy.
            float d = d0 + (d1 - d0) * i / 10f;
            MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[2];
            for (int k = 0; k < 2; k++) {
                c[k] = new MotionEvent.PointerCoords();
                c[k].x = cx + (k == 0 ? -d / 2 : d / 2);
                c[k].y = cy;
                c[k].pressure = 1;
                c[k].size = 1;
            }
            // At step 0, pointer index 1 goes down, encoded in the pointer index bits of the
            // action. Every later step moves both pointers.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            a.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, 2, props, c, 0, 0, 1, 1, 0, 0, 0, 0));
            // After the last move, pointer 1 lifts first. Pointer 0 then ends the gesture with a
            // single-pointer up at its last x.
            if (i == 10) {
                a.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, c, 0, 0, 1, 1, 0, 0, 0, 0));
                a.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, c[0].x, cy, 0));
            }
        }
        idle();
    }

    /** Unit at 127.0.0.3 behind a link on the radar address that loses traces first..last once. */
    private LossyLink lossyLinkLosing(int first, int last) throws Exception {
        // The current unit is stopped and a new one started on another address, which frees the
        // radar address for the link to bind.
        unit.stop();
        unit = new RadarUnit(InetAddress.getByName("127.0.0.3"));
        unit.start();
        // Traces first through last are lost, both ends included; for example, 10 and 70 give 61
        // trace numbers.
        return new LossyLink(InetAddress.getByName("127.0.0.2"), InetAddress.getByName("127.0.0.3"),
                java.util.stream.IntStream.rangeClosed(first, last).toArray());
    }

    /**
     * Records a new single-line profile over the link and presses stop, leaving the restore of
     * lost traces to the caller. It waits, for up to 60000 ms, until the unit has sent more than 2
     * * last + 40 traces; for a last lost trace of 70 that is 180.
     */
    private RadargramActivity recordOverLossyLink(LossyLink link, String name) {
        MainActivity main = ConnectionTest.startConnected();
        RadargramActivity ra = openNewSingleLineProject(main, name);
        // Earlier dialogs are dropped, so the search for the restoring popup sees only dialogs
        // shown after play.
        ShadowDialog.reset();
        ra.findViewById(R.id.topToolbar_play_pause_imageButton).performClick();
        int last = link.lastLostTrace();
        waitFor(() -> MainActivity.measureMode.get() && unit.tracesSent() > 2 * last + 40, 60000);
        ra.findViewById(R.id.topToolbar_stop_imageButton).performClick();
        return ra;
    }

    /** The progress popup that the radargram screen shows while it fetches the missed traces. */
    private static AlertDialog waitForRestoringProgress(RadargramActivity ra) {
        // A dialog counts when it is showing and its general message text starts with the
        // restoring text, which may be followed by more. The last match in the shown list is kept.
        String text = ra.getString(R.string.radargram_activity_restoring_missed_traces);
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                TextView message = d.findViewById(R.id.dialog_general_message_tv);
                if (d.isShowing() && message != null && message.getText().toString().startsWith(text)) found[0] = (AlertDialog) d;
            }
            return found[0] != null;
        }, 15000);
        // The popup must offer its cancel button, which restoringCanBeCancelled presses.
        assertEquals(View.VISIBLE, found[0].findViewById(R.id.dialog_general_cancel_btn).getVisibility());
        return found[0];
    }

    /**
     * The Wi-Fi link: a relay on the radar address that passes everything between the phone and
     * the unit, except that the first time a chosen trace is sent, all its frames are lost.
     */
    static final class LossyLink {
        /**
         * A single socket bound to the radar address on the app's port. setReuseAddress has to be
         * called before bind, which is why the unbound constructor is used.
         */
        private final java.net.DatagramSocket sock;
        private final InetAddress unitAddress;
        private final java.util.Set<Integer> lose = new java.util.HashSet<>();
        /**
         * Dropped frames, keyed by channel/trace/frame and kept whole, so lostSamples can rebuild
         * their samples. The map is concurrent because the relay thread writes to it while the
         * test thread reads it.
         */
        private final java.util.Map<String, byte[]> lost = new java.util.concurrent.ConcurrentHashMap<>();
        /**
         * Keys whose second send has gone through. From then on, that frame always passes.
         */
        private final java.util.Set<String> passedOnce = java.util.concurrent.ConcurrentHashMap.newKeySet();
        /**
         * volatile, so the relay thread sees close set it to false.
         */
        private volatile boolean open = true;

        LossyLink(InetAddress radarAddress, InetAddress unitAddress, int... traces) throws Exception {
            this.unitAddress = unitAddress;
            for (int t : traces) lose.add(t);
            sock = new java.net.DatagramSocket(null);
            sock.setReuseAddress(true);
            sock.bind(new java.net.InetSocketAddress(radarAddress, 1365));
            // A daemon thread, so a relay still blocked in receive does not keep the test JVM
            // alive.
            Thread t = new Thread(this::relay, "LossyLink");
            t.setDaemon(true);
            t.start();
        }

        private void relay() {
            // One receive buffer is reused for every packet. Each payload is copied out with
            // Arrays.copyOf before it is forwarded or stored.
            byte[] buf = new byte[4096];
            // The phone's address is learned from the first packet that does not come from the
            // unit. Unit packets that arrive before then have nowhere to go and are discarded.
            InetAddress phone = null;
            while (open) {
                java.net.DatagramPacket p = new java.net.DatagramPacket(buf, buf.length);
                try {
                    sock.receive(p);
                    byte[] d = Arrays.copyOf(p.getData(), p.getLength());
                    if (p.getAddress().equals(unitAddress)) {
                        if (phone == null || dropped(d)) continue;
                        sock.send(new java.net.DatagramPacket(d, d.length, phone, 1365));
                    } else {
                        phone = p.getAddress();
                        sock.send(new java.net.DatagramPacket(d, d.length, unitAddress, 1365));
                    }
                } catch (java.io.IOException e) {
                    // Once close has set open to false, the receive on the closed socket fails and
                    // the error is ignored, which ends the loop. Any I/O error while still open
                    // ends the thread with a RuntimeException.
                    if (open) throw new RuntimeException(e);
                }
            }
        }

        /** A trace frame of a chosen trace, sent for the first time, is lost; the frames are kept. */
        private boolean dropped(byte[] d) {
            // Only datagrams that are long enough and hold the value 2 at both checked bytes are
            // treated as trace frames. Every other datagram passes.
            if (d.length < 532 || d[16] != 2 || d[523] != 2) return false;
            // The channel is one byte, the trace a big-endian int and the frame a big-endian
            // short, each at a fixed offset; ByteBuffer.wrap reads big-endian by default.
            int channel = d[522], trace = java.nio.ByteBuffer.wrap(d).getInt(524), frame = java.nio.ByteBuffer.wrap(d).getShort(530);
            if (!lose.contains(trace)) return false;
            String key = channel + "/" + trace + "/" + frame;
            if (passedOnce.contains(key)) return false;
            // On the first send of a frame, putIfAbsent stores it and the frame is dropped. A
            // later send finds it already stored, is recorded in passedOnce and passes, as does
            // every send after that.
            if (lost.putIfAbsent(key, d) == null) return true;
            passedOnce.add(key);          // the resend after the stop goes through
            return false;
        }

        int lastLostTrace() {
            // Collections.max throws on an empty set, so the link must be given at least one
            // trace.
            return java.util.Collections.max(lose);
        }

        /** The samples of a lost trace, from its frames: 24 header bytes, then 16-bit offset binary. */
        int[] lostSamples(int channel, int trace, int samples) {
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            for (int frame = 1; lost.containsKey(channel + "/" + trace + "/" + frame); frame++) {
                body.write(lost.get(channel + "/" + trace + "/" + frame), 22, 496);
            }
            java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(body.toByteArray());
            assertTrue(b.capacity() >= 24 + samples * 2);
            int[] out = new int[samples];
            for (int i = 0; i < samples; i++) out[i] = (b.getShort(24 + 2 * i) & 0xFFFF) - 32768;
            return out;
        }

        void close() {
            // open goes false before the socket closes, so the relay treats the receive error that
            // follows as its end.
            open = false;
            sock.close();
        }
    }

    /** Play, let traces come, stop. */
    private void recordProfile(RadargramActivity ra) {
        // The count is taken before play, so the wait needs more than 30 new traces from the unit.
        // The 2000 ms after stop lets the profile close before measureMode is checked.
        long before = unit.tracesSent();
        ra.findViewById(R.id.topToolbar_play_pause_imageButton).performClick();
        waitFor(() -> MainActivity.measureMode.get() && unit.tracesSent() > before + 30, 10000);
        ra.findViewById(R.id.topToolbar_stop_imageButton).performClick();
        run(2000);
        assertTrue(!MainActivity.measureMode.get());
    }

    /**
     * Reads the last samples * 2 bytes of a data file as little-endian shorts. For example, 512
     * samples from a 10240-byte file are read from bytes 9216 to 10239. The assert fails on a file
     * shorter than one trace.
     */
    private static short[] lastTrace(File iprb, int samples) throws java.io.IOException {
        byte[] all = java.nio.file.Files.readAllBytes(iprb.toPath());
        assertTrue(all.length >= samples * 2);
        java.nio.ShortBuffer b = java.nio.ByteBuffer.wrap(all, all.length - samples * 2, samples * 2)
                .order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] out = new short[samples];
        b.get(out);
        return out;
    }

    /**
     * Parses name: value lines by splitting at the first colon and trimming both parts. Lines
     * without a colon, or starting with one, are skipped, and a repeated name keeps its last
     * value.
     */
    private static java.util.Map<String, String> header(File iprh) throws java.io.IOException {
        java.util.Map<String, String> map = new java.util.HashMap<>();
        for (String line : java.nio.file.Files.readAllLines(iprh.toPath())) {
            int c = line.indexOf(':');
            if (c > 0) map.put(line.substring(0, c).trim(), line.substring(c + 1).trim());
        }
        return map;
    }

    /** The user leaves with back: the close-project dialog (no reports) and its yes. */
    private static void leaveRadargram() {
        // Presses back on the radargram held by radargramScreen. If the screen has not finished at
        // once, the close-project dialog must be the latest dialog; its yes is pressed and
        // finishing gets up to 15000 ms. closeRadargram runs in both cases.
        RadargramActivity ra = radargramScreen.get();
        ShadowDialog.reset();
        ra.getOnBackPressedDispatcher().onBackPressed();
        idle();
        if (!ra.isFinishing()) {
            android.app.Dialog close = ShadowDialog.getLatestDialog();
            assertNotNull(close);
            close.findViewById(R.id.closeProjectYes).performClick();
            waitFor(ra::isFinishing, 15000);
        }
        closeRadargram();
    }
}
