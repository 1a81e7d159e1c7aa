/*
 * Drives FilesActivity under Robolectric as a user would: each test writes files under
 * MainActivity.dataFolderPath, opens the screen from the main screen's button or from a hand-made
 * intent with a mode_key, then reads the list adapter's rows, taps them or picks long-press menu
 * entries. The checks cover the intents the screen starts, the result it returns, files on disk
 * and static state in MainActivity. The row helpers rebuild every row from the adapter on each
 * call, so a read after a refresh sees the new contents. Each tap and menu pick idles the main
 * looper, so posted UI work has run before the asserts.
 */
package se.fenronia.vp.ViewPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.fenronia.vp.ViewPoint.MainActivityTest.closeRadargram;
import static se.fenronia.vp.ViewPoint.MainActivityTest.drawnTraceColumns;
import static se.fenronia.vp.ViewPoint.MainActivityTest.field;
import static se.fenronia.vp.ViewPoint.MainActivityTest.openRadargram;
import static se.fenronia.vp.ViewPoint.MainActivityTest.run;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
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
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import se.fenronia.vp.ViewPoint.newEngine.MeasurementFunctions;
import se.fenronia.vp.ViewPoint.newEngine.Radargram;
import se.fenronia.vp.ViewPoint.newEngine.RadargramActivity;

/**
 * The files screen (FilesActivity) as a user reaches and uses it: the main screen's files button,
 * rows with icon, name, date and size, taps, the long-press menu, and the other callers' modes.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesActivityTest {

    private MainActivity main;

    @Before
    public void startMainScreen() {
        // A new test is a new install, pointed at the stand-in's address (MainActivityTest).
        MainActivity.prmView = new ParametersInterface();
        // The same address ConnectionTest gives its RadarUnit.
        MainActivity.prmView.accessPointIp = "127.0.0.2";
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        // FileProvider keeps its roots in a static cache; each test has a new storage folder.
        ((java.util.Map<?, ?>) getStatic(androidx.core.content.FileProvider.class, "sCache")).clear();
        main = MainActivityTest.start();
        // start() sets up the data folder, and every test writes its files below it.
        assertFalse(MainActivity.dataFolderPath.isEmpty());
    }

    @After
    public void stopApp() {
        MainActivityTest.stop();
    }

    // ---- helpers ----

    /** Presses the main screen's files button and starts the screen it asks for. */
    private FilesActivity openFilesFromMainScreen() {
        main.findViewById(R.id.fileExplorerButton).performClick();
        // Robolectric records startActivity instead of launching anything; getNextStartedActivity
        // takes that intent, and the test then builds the screen itself from it, extras included.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(FilesActivity.class.getName(), started.getComponent().getClassName());
        return startFiles(started);
    }

    private FilesActivity startFiles(Intent intent) {
        // setup() runs create, start and resume; the idle that follows lets work posted during
        // creation, such as filling the list, finish before rows are read.
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return files;
    }

    /** One shown row: the texts of its four text views and its icon's resource. */
    private static final class Row {
        /**
         * data is the row's second line: a project type, an item count such as "1 items", or a
         * file kind such as "PDF" or "GPS".
         */
        String name, data, date, size;
        int icon;
    }

    private List<Row> rows(FilesActivity files) {
        ListView list = files.getListView();
        ListAdapter adapter = files.getListAdapter();
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as convertView inflates a new row view, so each read does not depend on
            // recycled views.
            View v = adapter.getView(i, null, list);
            Row r = new Row();
            r.name = ((TextView) v.findViewById(R.id.TextView01)).getText().toString();
            r.data = ((TextView) v.findViewById(R.id.TextView02)).getText().toString();
            r.date = ((TextView) v.findViewById(R.id.TextViewDate)).getText().toString();
            r.size = ((TextView) v.findViewById(R.id.TextViewSize)).getText().toString();
            ImageView icon = v.findViewById(R.id.fd_Icon1);
            assertNotNull("row " + r.name + " has an icon", icon.getDrawable());
            // getCreatedFromResId gives the drawable's resource id, which the tests compare with
            // R.drawable values.
            r.icon = shadowOf(icon.getDrawable()).getCreatedFromResId();
            rows.add(r);
        }
        return rows;
    }

    private Row row(FilesActivity files, String name) {
        // Returns the first row with that name, or null, which tests use to check that a row is
        // gone.
        for (Row r : rows(files)) if (r.name.equals(name)) return r;
        return null;
    }

    private int position(FilesActivity files, String name) {
        List<Row> rs = rows(files);
        for (int i = 0; i < rs.size(); i++) if (rs.get(i).name.equals(name)) return i;
        // Failing with the shown names makes a missing row easy to diagnose.
        throw new AssertionError("no row " + name + " in " + names(files));
    }

    private List<String> names(FilesActivity files) {
        List<String> n = new ArrayList<>();
        for (Row r : rows(files)) n.add(r.name);
        return n;
    }

    private void tap(FilesActivity files, String name) {
        int pos = position(files, name);
        ListView list = files.getListView();
        View v = files.getListAdapter().getView(pos, null, list);
        // performItemClick calls the list's OnItemClickListener with the row's position, the same
        // path a real tap takes.
        list.performItemClick(v, pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row and picks the menu entry with the given title. */
    private void longPressAndPick(FilesActivity files, String name, String entry) {
        int pos = position(files, name);
        ListView list = files.getListView();
        View v = files.getListAdapter().getView(pos, null, list);
        // The listener is called directly, and it must return true to say it handled the long
        // press.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, v, pos, pos));
        // The popup that the long press built is the latest one Robolectric has seen; the menu is
        // used without being drawn.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        Menu menu = popup.getMenu();
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their visible title, so tests pass string resources; if two
            // entries shared a title, the last would be picked.
            if (menu.getItem(i).getTitle().toString().equals(entry)) picked = menu.getItem(i);
        }
        assertNotNull("menu entry " + entry, picked);
        // The popup's click listener is called directly with the chosen item, as a tap on that
        // entry would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(picked);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File write(File f, int bytes) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            byte[] b = new byte[bytes];
            // The tests check only lengths, so the content is any fixed pattern of the requested
            // size.
            for (int i = 0; i < bytes; i++) b[i] = (byte) (i * 7);
            out.write(b);
        }
        return f;
    }

    /** A project folder as the app leaves it: a profile's header, data and GPS file, a report, Export. */
    private File makeProjectFolder(String project) throws IOException {
        File dir = new File(MainActivity.dataFolderPath, project);
        write(new File(dir, project + "_0001_0.iprh"), 300);
        write(new File(dir, project + "_0001_0.iprb"), 4096);
        write(new File(dir, project + "_0001.cor"), 112); // 6 kB in all
        write(new File(dir, project + ".pdf"), 1536);
        write(new File(dir, "Export/OperatorScreenShots/shot.jpg"), 100);
        return dir;
    }

    // ---- tests ----

    @Test
    public void listOfAFolderShowsProfilePdfAndSubfolderWithSizes() throws IOException {
        makeProjectFolder("Site A");
        FilesActivity files = openFilesFromMainScreen();
        // Opened from the main screen's button, the screen runs in the default mode, the empty
        // string.
        assertEquals("", files.mode);

        // The data folder: ".." first, then the project folder with its size.
        assertEquals("..", rows(files).get(0).name);
        Row project = row(files, "Site A");
        assertNotNull(names(files).toString(), project);
        assertEquals(R.drawable.directory_icon, project.icon);
        assertEquals(main.getString(R.string.select_project_single_line_project), project.data);
        // The folder's size counts everything inside it, subfolders included: 300 + 4096 + 112 +
        // 1536 + 100 = 6144 bytes, which is 6 × 1024 and is shown as "6 kB".
        assertEquals("Size: 6 kB", project.size);
        assertFalse(project.date.isEmpty());

        tap(files, "Site A");
        List<String> shown = names(files);
        // Four rows: "..", Export, Site A.pdf and one row for the profile, so its three files are
        // combined into one.
        assertEquals(shown.toString(), 4, shown.size());
        Row up = rows(files).get(0);
        assertEquals("..", up.name);
        assertEquals(R.drawable.directory_up, up.icon);

        Row export = row(files, "Export");
        assertEquals(R.drawable.directory_icon, export.icon);
        // Export holds one entry, the OperatorScreenShots folder, while its size of 100 bytes
        // comes from the picture one level further down.
        assertEquals("1 items", export.data);
        assertEquals("Size: 100 byte", export.size);

        Row pdf = row(files, "Site A.pdf");
        assertEquals(R.drawable.pdf_icon, pdf.icon);
        assertEquals("PDF", pdf.data);
        // 1536 / 1024 = 1.5, so sizes below whole kilobytes are shown with one decimal.
        assertEquals("Size: 1.5 kB", pdf.size);

        // The profile's files make one row named after the profile, marked by its .cor file.
        Row profile = row(files, "Site A_0001");
        assertNotNull(shown.toString(), profile);
        assertEquals(R.drawable.file_icon, profile.icon);
        assertEquals("GPS", profile.data);
        assertFalse(profile.date.isEmpty());

        // Up again: back in the data folder.
        tap(files, "..");
        // Tapping ".." goes back to the parent, where the project folder is listed again.
        assertNotNull(row(files, "Site A"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the radargram screen sizes its drawing surface
    public void tappingTheExampleProfileOpensItInFileMode() throws Exception {
        // The example profile was copied from the app's assets on the first start.
        File example = new File(MainActivity.dataFolderPath, "Example Data");
        // MainActivityTest.start() ran the first start, which put the example profile's files into
        // the data folder.
        assertTrue(new File(example, "Example Data_0001_0.iprb").isFile());
        // Its headers edited by hand: an empty line, and the antennas without " MHz".
        for (int ch = 0; ch < 2; ch++) {
            java.nio.file.Path h = new File(example, "Example Data_0001_" + ch + ".iprh").toPath();
            String text = new String(java.nio.file.Files.readAllBytes(h), "UTF-8");
            // The replacements add a blank line before each ANTENNA line and drop " MHz"; the
            // frequencies must still be parsed as 800 and 400 further down.
            java.nio.file.Files.write(h, text.replace("\r\nANTENNA: ", "\r\n\r\nANTENNA: ").replace(" MHz\r\n", "\r\n").getBytes("UTF-8"));
        }
        // The LF marker file in the older version 100 form: trace and sample only.
        File lfMarkers = new File(example, "Example Data_0001_1.mrk");
        // In this version-100 line, 60 is the trace and 51 the sample; after the radargram closes,
        // the file must hold the same marker in the version-300 form.
        java.nio.file.Files.write(lfMarkers.toPath(), "HEADER VERSION:100\r\n60 51\r\n".getBytes("UTF-8"));
        FilesActivity files = openFilesFromMainScreen();
        assertEquals(main.getString(R.string.select_project_single_line_project), row(files, "Example Data").data);
        tap(files, "Example Data");
        Row profile = row(files, "Example Data_0001");
        assertNotNull(names(files).toString(), profile);
        assertEquals(R.drawable.file_icon, profile.icon);
        assertEquals("GPS", profile.data);
        tap(files, "Example Data_0001");

        Intent open = shadowOf(files).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(RadargramActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(MeasurementFunctions.ProjectType.FILE_MODE, open.getSerializableExtra("PROJECT_TYPE_KEY"));
        assertEquals("Example Data_0001", open.getStringExtra("GetFileName"));
        assertEquals("Example Data", MainActivity.currentProjectName);
        assertEquals("Example Data_0001", MainActivity.currentProfileName);
        // The tap also sets MainActivity's current project, profile and directory before the
        // radargram screen starts.
        assertEquals(example.getPath(), MainActivity.currentProjectDirectory.getPath());

        // openRadargram, from MainActivityTest, builds and starts the radargram screen from the
        // recorded intent.
        RadargramActivity ra = openRadargram(open).get();
        assertEquals(View.GONE, ra.findViewById(R.id.topToolbar_play_pause_imageButton).getVisibility());
        assertEquals("Example Data_0001", ((TextView) ra.findViewById(R.id.topToolbar_title_tv)).getText().toString());
        // Both channels' traces are read from the .iprb files, as many as the .iprh says.
        for (int ch = 0; ch < 2; ch++) {
            Radargram radargram = RadargramActivity.gameView.radargrams[ch];
            long end = System.currentTimeMillis() + 20000;
            // Each channel loads on its own, so the loop runs the main looper through run(50)
            // until both flags hold, for up to 20 s; the assert after it turns a timeout into a
            // failure.
            while (!((Boolean) field(radargram, "fileIsLoaded") && radargram.radargramIsLoaded)
                    && System.currentTimeMillis() < end) {
                run(50);
            }
            assertTrue("channel " + ch + " loaded", (Boolean) field(radargram, "fileIsLoaded"));
            assertEquals(81, field(radargram, "lastTraceInFile"));
            assertEquals(512, field(radargram, "traceSize"));
            assertEquals(ch == 0 ? 800 : 400, MainActivity.hdr.channel[ch].ant_freq);
            // The open data file must be the whole .iprb of that channel, shown by equal lengths.
            assertEquals(new File(example, "Example Data_0001_" + ch + ".iprb").length(),
                    ((java.io.RandomAccessFile) field(radargram, "data_file")).length());
        }
        // The radargram view draws them: columns of many shades.
        int traceColumns = drawnTraceColumns();
        assertTrue("drawn trace columns: " + traceColumns, traceColumns >= 20);
        // its track from the .cor file
        assertEquals(20, GPS.loadedCorFiles.get("Example Data_0001").loadedRows.size());
        // and its marker from the .mrk files, on the radargram
        Markers.ProfileMarkerData marks = MainActivity.mrk.profileMarkerDataHashMap.get("Example Data_0001");
        assertEquals(1, marks.markers[0].size());
        assertEquals(60, marks.markers[0].get(0).tr_num);
        // field reads private members by reflection: first the radargram's markerLayer, then its
        // radargramMarkers collection, which is what is drawn.
        java.util.Collection<?> shown = (java.util.Collection<?>) field(field(RadargramActivity.gameView.radargrams[0],
                "markerLayer"), "radargramMarkers");
        assertEquals(1, shown.size());
        for (Object m : shown) assertEquals(60, field(m, "trace"));
        // Back to the list: the screen's threads end, and the markers are saved in the current form.
        closeRadargram();
        // After closeRadargram no background thread of the radargram screen may still be running.
        assertFalse(RadargramActivity.backgroundThreadIsRunning.get());
        List<String> saved = java.nio.file.Files.readAllLines(lfMarkers.toPath());
        assertEquals("HEADER VERSION:300", saved.get(0));
        // The rewritten file has the version-300 header and one marker line that is tab-separated
        // and starts with trace 60 and sample 51, followed by more fields.
        assertTrue(saved.toString(), saved.size() == 2 && saved.get(1).startsWith("60\t51\t"));
    }

    @Test
    public void iconsTellTheKindsApart() throws IOException {
        File dir = new File(MainActivity.dataFolderPath, "Kinds");
        // Each name's extension, or the _LOG suffix, is what must pick its icon.
        for (String n : new String[]{"a.zip", "b.png", "c.jpg", "d.kmz", "e_LOG.txt", "f.elf", "g.bin", "h.pdf"}) {
            write(new File(dir, n), 10);
        }
        // Developer mode is switched on before the screen opens; the .elf and .bin rows are
        // checked with it on.
        MainActivity.prmView.developerMode = true;
        FilesActivity files = openFilesFromMainScreen();
        tap(files, "Kinds");
        assertEquals(R.drawable.zip, row(files, "a.zip").icon);
        assertEquals(R.drawable.png_icon, row(files, "b.png").icon);
        assertEquals(R.drawable.jpg_icon, row(files, "c.jpg").icon);
        assertEquals(R.drawable.kmz_icon, row(files, "d.kmz").icon);
        assertEquals(R.drawable.log_icon, row(files, "e_LOG.txt").icon);
        assertEquals(R.drawable.firmware_icon, row(files, "f.elf").icon);
        assertEquals(R.drawable.fpga_icon, row(files, "g.bin").icon);
        assertEquals(R.drawable.pdf_icon, row(files, "h.pdf").icon);
    }

    @Test
    public void tappingAPdfKmzOrPictureOpensItThroughTheFileProvider() throws IOException {
        File dir = makeProjectFolder("Site B");
        FilesActivity files = openFilesFromMainScreen();
        tap(files, "Site B");
        tap(files, "Site B.pdf");

        Intent view = shadowOf(files).getNextStartedActivity();
        assertNotNull(view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        // The content URI must use this authority and carry read permission, so the viewer app can
        // open a file it cannot reach directly.
        assertEquals("se.fenronia.viewpoint.provider", uri.getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The provider resolves the address to the file: its name and size.
        try (Cursor c = files.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Site B.pdf", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(new File(dir, "Site B.pdf").length(), c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }

        // Pictures and KMZ files open the same way, with their own types.
        write(new File(dir, "Export/OperatorScreenShots/Site B_screenshot_1.jpg"), 50);
        write(new File(dir, "Site B.kmz"), 50);
        // Files written after the list was built show up only once refresh() reads the folder
        // again.
        files.refresh();
        tap(files, "Site B.kmz");
        view = shadowOf(files).getNextStartedActivity();
        assertEquals("application/vnd.google-earth.kmz", view.getType());
        // The URI path keeps the folder structure under the provider's root, so it ends with the
        // project folder and file name.
        assertTrue(view.getData().getPath(), view.getData().getPath().endsWith("/Site B/Site B.kmz"));
        tap(files, "Export");
        tap(files, "OperatorScreenShots");
        tap(files, "Site B_screenshot_1.jpg");
        view = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertTrue(view.getData().getPath(), view.getData().getPath().endsWith("/OperatorScreenShots/Site B_screenshot_1.jpg"));
    }

    @Test
    public void zipWritesAZipHoldingTheFolderFiles() throws Exception {
        File dir = makeProjectFolder("Site C");
        FilesActivity files = openFilesFromMainScreen();

        longPressAndPick(files, "Site C", main.getString(R.string.file_activity_zip));
        confirmAndWait();
        // The zip is written next to the folder, in the data folder, and named after it.
        File zip = new File(MainActivity.dataFolderPath, "Site C.zip");
        assertTrue(zip.isFile());

        Set<String> entries = new HashSet<>();
        try (ZipFile z = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> e = z.entries();
            while (e.hasMoreElements()) {
                ZipEntry ze = e.nextElement();
                entries.add(ze.getName());
                // Entry names are relative to the project folder, so files in subfolders keep
                // their paths; each entry's size must equal its source file's length.
                assertEquals(new File(dir, ze.getName()).length(), ze.getSize());
            }
        }
        Set<String> expected = new HashSet<>();
        expected.add("Site C_0001_0.iprh");
        expected.add("Site C_0001_0.iprb");
        expected.add("Site C_0001.cor");
        expected.add("Site C.pdf");
        expected.add("Export/OperatorScreenShots/shot.jpg");
        // Comparing whole sets means no file may be missing and no extra entry, such as one for a
        // folder, may be present.
        assertEquals(expected, entries);

        // The list is refreshed and shows the new zip.
        Row zipRow = row(files, "Site C.zip");
        assertNotNull(names(files).toString(), zipRow);
        assertEquals(R.drawable.zip, zipRow.icon);
    }

    /** Presses Yes in the shown confirmation dialog and waits until its task has closed it. */
    private static void confirmAndWait() throws InterruptedException {
        Dialog dialog = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The dialog to use is the last one still showing that has the closeProjectYes button.
            if (d.isShowing() && d.findViewById(R.id.closeProjectYes) != null) dialog = d;
        }
        assertNotNull(dialog);
        dialog.findViewById(R.id.closeProjectYes).performClick();
        long end = System.currentTimeMillis() + 20000;
        // The task runs off the main thread and closes the dialog when it is done, so the loop
        // sleeps and idles the looper until the dialog is gone, for up to 20 s.
        while (dialog.isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("the dialog closes when its task is done", dialog.isShowing());
    }

    @Test
    public void deleteProfileRemovesOnlyThatProfilesFiles() throws Exception {
        File dir = makeProjectFolder("Site D");
        write(new File(dir, "Site D_0002_0.iprh"), 10);
        write(new File(dir, "Site D_0002_0.iprb"), 10);
        // Profiles whose names hold the deleted one's: a longer number, and another project's copy.
        write(new File(dir, "Site D_00012_0.iprb"), 10);
        write(new File(dir, "Old Site D_0001_0.iprb"), 10);
        FilesActivity files = openFilesFromMainScreen();
        tap(files, "Site D");
        longPressAndPick(files, "Site D_0001", main.getString(R.string.file_activity_delete_profile));
        confirmAndWait();

        assertFalse(new File(dir, "Site D_0001_0.iprh").exists());
        assertFalse(new File(dir, "Site D_0001_0.iprb").exists());
        assertFalse(new File(dir, "Site D_0001.cor").exists());
        assertTrue(new File(dir, "Site D_0002_0.iprb").exists());
        assertTrue(new File(dir, "Site D_00012_0.iprb").exists());
        assertTrue(new File(dir, "Old Site D_0001_0.iprb").exists());
        assertTrue(new File(dir, "Site D.pdf").exists());
        // The list is reloaded after deleting: the removed profile's row is gone, and the other
        // profile's row stays.
        assertNull(row(files, "Site D_0001"));
        assertNotNull(row(files, "Site D_0002"));
    }

    @Test
    public void deleteRemovesAFolder() throws Exception {
        File dir = makeProjectFolder("Site E");
        FilesActivity files = openFilesFromMainScreen();
        longPressAndPick(files, "Site E", main.getString(R.string.file_activity_delete));
        confirmAndWait();
        // The folder is removed together with its contents, including the Export subfolder.
        assertFalse(dir.exists());
        assertNull(row(files, "Site E"));
    }

    @Test
    public void sendOffersTheFileAndAFolderAsksToBeZipped() throws IOException {
        makeProjectFolder("Site F");
        FilesActivity files = openFilesFromMainScreen();
        tap(files, "Site F");
        longPressAndPick(files, "Site F.pdf", main.getString(R.string.file_activity_send));
        Intent chooser = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose EXTRA_STREAM is a content URI from the
        // same provider.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("se.fenronia.viewpoint.provider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith("/Site F/Site F.pdf"));

        longPressAndPick(files, "Export", main.getString(R.string.file_activity_send));
        // Every recorded intent is drained; none may be a chooser, because a folder is not sent
        // directly.
        for (Intent i; (i = shadowOf(files).getNextStartedActivity()) != null; ) {
            assertFalse(Intent.ACTION_CHOOSER.equals(i.getAction()));
        }
        // Instead, a "Send Folder" dialog is shown.
        assertNotNull("the folder asks to be zipped first", MainActivityTest.shownDialog("Send Folder"));
    }

    @Test
    public void corporateLogoPickCopiesTheFileAndSetsThePreference() throws IOException {
        File picture = write(new File(MainActivity.dataFolderPath, "Pictures/acme.png"), 200);
        // User settings, then its logo button.
        main.findViewById(R.id.user_settings_button).performClick();
        ActivityController<UserSettingsActivity> settingsController =
                Robolectric.buildActivity(UserSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        UserSettingsActivity settings = settingsController.get();
        settings.findViewById(R.id.user_settings_company_logo_imgbtn).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals("corporate_logo_mode", pick.getStringExtra("mode_key"));
        // Pausing and stopping the settings screen stands in the lifecycle it goes through while
        // the files screen covers it; it is resumed later to show the picked name.
        settingsController.pause().stop();

        FilesActivity files = startFiles(pick);
        // This mode opens in the Corporate Logo folder under parentToDataFolderPath, not in the
        // data folder.
        assertEquals(new File(MainActivity.parentToDataFolderPath, "Corporate Logo").getPath(),
                ((File) field(files, "currentDir")).getPath());
        tap(files, "..");
        // From the parent folder, ViewPoint Data is the folder whose Pictures subfolder holds the
        // picture written above.
        tap(files, "ViewPoint Data");
        tap(files, "Pictures");
        tap(files, "acme.png");

        // Picking the picture copies it into Corporate Logo, sets the name in prmView and closes
        // the files screen.
        File copied = new File(MainActivity.parentToDataFolderPath + "/Corporate Logo/acme.png");
        assertTrue(copied.isFile());
        assertEquals(picture.length(), copied.length());
        assertEquals("acme.png", MainActivity.prmView.corporateLogoFileName);
        assertTrue(files.isFinishing());

        // Back in user settings: the name is shown and, on leaving, stored.
        settingsController.restart().start().resume();
        assertEquals("acme.png", ((TextView) settings.findViewById(R.id.user_settings_company_logo_name_tv)).getText().toString());
        settingsController.pause();
        // The name is written to the default shared preferences when the settings screen pauses.
        assertEquals("acme.png", PreferenceManager.getDefaultSharedPreferences(settings)
                .getString(ParametersInterface.KEY_corporateLogoName, null));
    }

    @Test
    public void missingModeKeyIsTheDefaultMode() {
        Intent intent = new Intent(main, FilesActivity.class);
        // With PROJECT_TYPE_KEY but no mode_key, the screen must behave as if opened from the main
        // screen's button.
        intent.putExtra("PROJECT_TYPE_KEY", MeasurementFunctions.ProjectType.FILE_MODE);
        FilesActivity files = startFiles(intent);
        assertEquals("", files.mode);
        assertFalse(files.resumeMode);
        assertEquals(MainActivity.dataFolderPath, ((File) field(files, "currentDir")).getPath());
        assertEquals("..", rows(files).get(0).name);
    }

    @Test
    public void upgradePickReturnsPathAndName() throws IOException {
        write(new File(MainActivity.parentToDataFolderPath, "Firmware/vp_4_2.elf"), 64);
        Intent intent = new Intent(main, FilesActivity.class);
        // Firmware is written under parentToDataFolderPath and tapped from the first list, so this
        // mode starts in that folder.
        intent.putExtra("mode_key", "upgrade_fw_fpga_mode");
        FilesActivity files = startFiles(intent);
        tap(files, "Firmware");
        tap(files, "vp_4_2.elf");
        assertTrue(files.isFinishing());
        // Picking a file ends the screen with RESULT_OK, the folder in GetPath and the file's name
        // in GetFileName.
        assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
        Intent result = shadowOf(files).getResultIntent();
        assertEquals(new File(MainActivity.parentToDataFolderPath, "Firmware").getPath(), result.getStringExtra("GetPath"));
        assertEquals("vp_4_2.elf", result.getStringExtra("GetFileName"));
    }

    @Test
    public void resumeModeListsOnlyProjectFolders() throws IOException {
        File sl = new File(MainActivity.dataFolderPath, "Single Line Projects");
        write(new File(sl, "Road/Road_0001_0.iprh"), 10);
        // Only folders are listed in this mode: stray.pdf must not appear, and there is no ".."
        // row.
        write(new File(sl, "stray.pdf"), 10);
        Intent intent = new Intent(main, FilesActivity.class);
        intent.putExtra("mode_key", "sl_resume_mode");
        FilesActivity files = startFiles(intent);
        assertTrue(files.resumeMode);
        assertEquals(1, rows(files).size());
        assertEquals("Road", rows(files).get(0).name);
        assertNull(row(files, ".."));

        // A tap resumes the project on the radargram screen.
        tap(files, "Road");
        Intent resume = shadowOf(files).getNextStartedActivity();
        assertEquals(RadargramActivity.class.getName(), resume.getComponent().getClassName());
        // The sl_resume_mode screen resumes with project type S_LINE, and it sets the current
        // project name and directory before it finishes.
        assertEquals(MeasurementFunctions.ProjectType.S_LINE, resume.getSerializableExtra("PROJECT_TYPE_KEY"));
        assertEquals("Road", MainActivity.currentProjectName);
        assertEquals(new File(sl, "Road").getPath(), MainActivity.currentProjectDirectory.getPath());
        assertTrue(files.isFinishing());
    }

    /**
     * Reads a static field, private ones included, by reflection; a missing field or denied access
     * becomes an AssertionError, so the test fails.
     */
    private static Object getStatic(Class<?> c, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
