/*
 * Drives the app's main screen under Robolectric against a RadarUnit, then opens the user settings
 * screen and the help window by pressing their buttons, and checks what they show and what the app
 * keeps in MainActivity's static fields (prmView, mrk, tCon, prmAnt). Before each test the unit is
 * started, permissions are granted, media info for the notification sound is registered and the
 * main screen is built on a new ParametersInterface. The helpers tap a row, fill in or pick from
 * the AlertDialog it opens, and read the row's text back. restartApp tears every screen down and
 * rebuilds the main screen on a new ParametersInterface, so any value asserted after it has to
 * come back from storage rather than from memory.
 */
package se.fenronia.vp.ViewPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.fenronia.vp.ViewPoint.MainActivityTest.idle;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.text.InputType;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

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
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;

import standin.RadarUnit;

/**
 * The user settings screen and the help window as a user reaches and uses them from the main
 * screen, with the radar unit stand-in as the device at 127.0.0.2.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {

    /**
     * Address the RadarUnit is created at and that prmView.accessPointIp is set to, so the app and
     * the unit meet at the same place.
     */
    private static final String RADAR = "127.0.0.2";
    private RadarUnit radar;
    /**
     * Kept so restartApp can destroy the main screen before a new one is built.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void startApp() throws Exception {
        // The unit is started before the main screen is built, so it is already running when the
        // activity comes up.
        radar = new RadarUnit(InetAddress.getByName(RADAR));
        radar.start();
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, so the app's permission checks pass without any request being shown.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.BLUETOOTH_CONNECT);
        // the phone's notification sound, which the app plays after some actions
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        // The reset must come before the activity is built, because prmView is static and would
        // otherwise still hold values from an earlier test.
        freshProcess();
        startMainScreen();
    }

    @After
    public void stopRadar() {
        // Stops the app first and then the unit, the reverse of the order in which @Before started
        // them.
        MainActivityTest.stop();
        radar.stop();
    }

    // ---- helpers ----

    /** What a new process of the app starts with: the settings only in the stored preferences. */
    private void freshProcess() {
        // A new object drops every value held in memory; only the address is set again, because
        // the unit was created at RADAR and the app must still reach it.
        MainActivity.prmView = new ParametersInterface();
        MainActivity.prmView.accessPointIp = RADAR;
    }

    private void startMainScreen() {
        // setup() takes the activity through create, start and resume and makes it visible, as a
        // launch from the home screen would.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        MainActivityTest.started.add(main);
        idle();
    }

    /** Closes the app (every screen) and starts it again as a new process would. */
    private void restartApp(ActivityController<?>... screens) {
        // Each screen runs pause, stop and destroy in that order, as Android does when an app
        // closes; the extra screens go first and the main screen last.
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        mainController.pause().stop().destroy();
        freshProcess();
        startMainScreen();
    }

    /** Presses the main screen's user-settings button and starts the screen it asks for. */
    private ActivityController<UserSettingsActivity> openUserSettings() {
        main.findViewById(R.id.user_settings_button).performClick();
        // getNextStartedActivity takes the intent off the queue, so a later call sees only
        // activities started after this one.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(UserSettingsActivity.class.getName(), started.getComponent().getClassName());
        // Building from the recorded intent hands the settings screen whatever extras the main
        // screen put in it.
        ActivityController<UserSettingsActivity> c = Robolectric.buildActivity(UserSettingsActivity.class, started).setup();
        idle();
        return c;
    }

    /** Taps a row and returns the dialog it opens. */
    private static AlertDialog tapRow(UserSettingsActivity us, int rowId) {
        us.findViewById(rowId).performClick();
        // The latest dialog could be a leftover from an earlier tap; the isShowing check makes
        // sure this tap really opened one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Taps a row, types into the dialog's field and presses OK. */
    private static EditText typeInDialog(UserSettingsActivity us, int rowId, int fieldId, String text) {
        AlertDialog dialog = tapRow(us, rowId);
        // The field ids are shared between dialogs: operator and company both use
        // developersmode_password_input, while project name and radar address use
        // ask_project_name_dialog_tv.
        EditText field = dialog.findViewById(fieldId);
        field.setText(text);
        // Pressing the positive button runs the dialog's OK handler. The field is returned so that
        // callers can check its input type.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return field;
    }

    /** Taps a row and picks an item of its single-choice list. */
    private static void chooseInDialog(UserSettingsActivity us, int rowId, int item) {
        AlertDialog dialog = tapRow(us, rowId);
        // Items are picked by position, so item 1 is the second entry of the row's array. The
        // dialog then closing without an OK press shows that the pick was accepted.
        shadowOf(dialog).clickOnItem(item);
        idle();
        assertFalse(dialog.isShowing());
    }

    private static String text(UserSettingsActivity us, int id) {
        // Every value row the tests read is a TextView, which the cast relies on.
        return ((TextView) us.findViewById(id)).getText().toString();
    }

    /** Operator "Jane Field", imperial units and markers grouped by type, chosen through the screen. */
    private void changeThreeSettings(UserSettingsActivity us) {
        typeInDialog(us, R.id.user_settings_operator_name_group, R.id.developersmode_password_input, "Jane Field");
        // Item 1 of the measurement list is the one that the restart test later reads back as
        // imperial == true, and item 1 of the marker order list as markerOrder == 1.
        chooseInDialog(us, R.id.user_settings_select_msystem_group, 1);
        chooseInDialog(us, R.id.user_settings_select_marker_order_group, 1);
        assertEquals("Jane Field", text(us, R.id.user_settings_operator_name_tv));
        assertEquals(us.getResources().getStringArray(R.array.select_measurement_system_array)[1], text(us, R.id.user_settings_msystem_tv));
        assertEquals(us.getResources().getStringArray(R.array.marker_order_array)[1], text(us, R.id.user_settings_ordering_tv));
    }

    // ---- tests ----

    @Test
    public void screenShowsTheStoredSettings() {
        UserSettingsActivity us = openUserSettings().get();
        assertEquals(us.getString(R.string.user_settings_activity_title), us.getSupportActionBar().getTitle().toString());
        // On a new ParametersInterface the name row shows sl_project_name as it stands, whatever
        // default that is.
        assertEquals(MainActivity.prmView.sl_project_name, text(us, R.id.user_settings_selected_name_tv));
        assertEquals(us.getResources().getStringArray(R.array.select_measurement_system_array)[0], text(us, R.id.user_settings_msystem_tv));
        assertEquals(us.getResources().getStringArray(R.array.select_vertical_scale_array)[0], text(us, R.id.user_settings_vscaletv));
        // The marker standard row shows the name found in mrk.standardFiles at the index
        // userDefaultMarkersStandardIndex.
        assertEquals(MainActivity.mrk.standardFiles.get(MainActivity.prmView.userDefaultMarkersStandardIndex).standardName,
                text(us, R.id.user_settings_selected_markers_standard_tv));
        // Only the unit's last letter is checked, so any size, such as 0 B or 12 KB, passes.
        assertTrue(text(us, R.id.user_settings_internal_storage_tv).endsWith("B"));
        // contains rather than equals, because the shown path may carry more text around the
        // folder name.
        assertTrue(text(us, R.id.user_settings_folder_path_tv).contains(MainActivity.dataFolderPathUserEdition));
        assertEquals(MainActivity.prmView.generatePdf, ((Switch) us.findViewById(R.id.user_settings_zip_switch)).isChecked());
        assertEquals(MainActivity.prmView.autoZoom, ((Switch) us.findViewById(R.id.user_settings_autozoom_switch)).isChecked());
    }

    @Test
    public void operatorUnitsAndMarkerOrderSurviveARestart() {
        ActivityController<UserSettingsActivity> usc = openUserSettings();
        changeThreeSettings(usc.get());

        // After this, prmView is a new object, so the three values below can only come from what
        // the settings screen stored.
        restartApp(usc);

        assertEquals("Jane Field", MainActivity.prmView.operator_name);
        assertTrue(MainActivity.prmView.imperial);
        assertEquals(1, MainActivity.prmView.markerOrder);
        // and the screen shows them again
        UserSettingsActivity us = openUserSettings().get();
        assertEquals("Jane Field", text(us, R.id.user_settings_operator_name_tv));
        assertEquals(us.getResources().getStringArray(R.array.select_measurement_system_array)[1], text(us, R.id.user_settings_msystem_tv));
        assertEquals(us.getResources().getStringArray(R.array.marker_order_array)[1], text(us, R.id.user_settings_ordering_tv));
    }

    @Test
    public void projectNameCompanyScaleAndColourSurviveARestart() {
        ActivityController<UserSettingsActivity> usc = openUserSettings();
        UserSettingsActivity us = usc.get();
        // The project name dialog uses a different field id than the operator and company dialogs.
        typeInDialog(us, R.id.user_settings_select_name_group, R.id.ask_project_name_dialog_tv, "Bridge");
        typeInDialog(us, R.id.user_settings_company_name_group, R.id.developersmode_password_input, "Acme Survey");
        chooseInDialog(us, R.id.user_settings_select_vscale_group, 1);
        // Position 2 of the colour list is the entry the screen shows as user_activity_rainbow;
        // the stored selectedRadargramColor is that same position, 2.
        chooseInDialog(us, R.id.user_settings_select_color_radargram_group, 2);
        assertEquals("Bridge", text(us, R.id.user_settings_selected_name_tv));
        assertEquals("Acme Survey", text(us, R.id.user_settings_company_name_tv));
        assertEquals(us.getString(R.string.user_activity_rainbow), text(us, R.id.user_settings_selected_radargram_color_tv));

        restartApp(usc);

        assertEquals("Bridge", MainActivity.prmView.sl_project_name);
        assertEquals("Acme Survey", MainActivity.prmView.company_name);
        // vertScaleType stores the picked position as it is: item 1 gives 1.
        assertEquals(1, MainActivity.prmView.vertScaleType);
        assertEquals(2, MainActivity.prmView.selectedRadargramColor);
    }

    @Test
    public void switchesSurviveARestart() {
        ActivityController<UserSettingsActivity> usc = openUserSettings();
        UserSettingsActivity us = usc.get();
        Switch pdf = us.findViewById(R.id.user_settings_zip_switch);
        Switch zoom = us.findViewById(R.id.user_settings_autozoom_switch);
        Switch mirror = us.findViewById(R.id.user_settings_mirror_switch);
        // The mirror switch has to match the stored flag before anything is clicked, or the later
        // comparison would prove nothing.
        assertEquals(MainActivity.prmView.mirrorMarkers, mirror.isChecked());
        // The starting states are recorded rather than assumed, because each click flips its
        // switch; after the restart, each stored flag must be the opposite of its starting value.
        boolean pdfBefore = pdf.isChecked(), zoomBefore = zoom.isChecked(), mirrorBefore = mirror.isChecked();
        pdf.performClick();
        zoom.performClick();
        mirror.performClick();

        restartApp(usc);

        assertEquals(!pdfBefore, MainActivity.prmView.generatePdf);
        assertEquals(!zoomBefore, MainActivity.prmView.autoZoom);
        assertEquals(!mirrorBefore, MainActivity.prmView.mirrorMarkers);
        // opening the screen again keeps the stored mirror setting and shows it
        us = openUserSettings().get();
        // Checked again after opening the screen, so that building the screen cannot overwrite the
        // stored mirror setting with a value of its own.
        assertEquals(!mirrorBefore, MainActivity.prmView.mirrorMarkers);
        assertEquals(!mirrorBefore, ((Switch) us.findViewById(R.id.user_settings_mirror_switch)).isChecked());
        assertEquals(!pdfBefore, ((Switch) us.findViewById(R.id.user_settings_zip_switch)).isChecked());
    }

    @Test
    public void mapSwitchStaysOffWithoutPlayServices() {
        UserSettingsActivity us = openUserSettings().get();
        Switch map = us.findViewById(R.id.user_settings_map_switch);
        // Robolectric has no Play Services; the assertion states the precondition that the rest of
        // the test relies on.
        assertFalse(MainActivity.isGooglePlayServicesEnabled);
        map.performClick();
        idle();
        // The click must leave both the switch and prmView.mapViewMode off.
        assertFalse(map.isChecked());
        assertFalse(MainActivity.prmView.mapViewMode);
    }

    @Test
    public void restoreDefaultsBringsThemBack() {
        ActivityController<UserSettingsActivity> usc = openUserSettings();
        UserSettingsActivity us = usc.get();
        changeThreeSettings(us);
        // The company name is changed too, so the restore step has four changed values to undo.
        typeInDialog(us, R.id.user_settings_company_name_group, R.id.developersmode_password_input, "Acme Survey");

        us.findViewById(R.id.settings_restoreUserPreferences_imgbtn).performClick();
        idle();

        String defaultName = us.getString(R.string.user_activity_default_name);
        assertEquals(defaultName, MainActivity.prmView.operator_name);
        assertFalse(MainActivity.prmView.imperial);
        assertEquals(us.getString(R.string.user_activity_default_company), MainActivity.prmView.company_name);
        // The default project name is the antenna's serial number from prmAnt, as decimal text.
        assertEquals(Integer.toString(MainActivity.prmAnt.serial), MainActivity.prmView.sl_project_name);
        assertEquals(defaultName, text(us, R.id.user_settings_operator_name_tv));
        assertEquals(us.getResources().getStringArray(R.array.select_measurement_system_array)[0], text(us, R.id.user_settings_msystem_tv));
        // restoreUserPreferences keeps the marker order, as its documentation says
        assertEquals(1, MainActivity.prmView.markerOrder);

        // The restart shows that the restored defaults were stored as well, not only set in
        // memory.
        restartApp(usc);

        assertEquals(defaultName, MainActivity.prmView.operator_name);
        assertFalse(MainActivity.prmView.imperial);
    }

    @Test
    public void clearDataFolderEmptiesItAfterConfirmation() throws Exception {
        // A project folder with three files of 64 zero bytes each, so the clear step has real
        // content to remove.
        File project = new File(MainActivity.dataFolderPath, "Single Line Projects/Bridge");
        // mkdirs returns false when the folder already exists, so isDirectory covers a folder left
        // behind by an earlier run.
        assertTrue(project.mkdirs() || project.isDirectory());
        for (String name : new String[]{"Bridge_001_1.iprb", "Bridge_001_1.iprh", "Bridge_001.cor"}) {
            try (FileOutputStream out = new FileOutputStream(new File(project, name))) {
                out.write(new byte[64]);
            }
        }
        UserSettingsActivity us = openUserSettings().get();

        us.findViewById(R.id.user_settings_clear_internal_storage_imgbtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // "No" keeps everything
        dialog.findViewById(R.id.closeProjectNo).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(new File(project, "Bridge_001.cor").isFile());

        us.findViewById(R.id.user_settings_clear_internal_storage_imgbtn).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The confirmation text must contain "3", the number of files created above.
        assertTrue(((TextView) dialog.findViewById(R.id.alert_tv0)).getText().toString().contains("3"));
        dialog.findViewById(R.id.closeProjectYes).performClick();
        // The deletion may finish on another thread, so the loop waits up to 15000 ms, sleeping
        // 100 ms and idling the main looper each round so the dialog's dismissal can run.
        long end = System.currentTimeMillis() + 15000;
        while (dialog.isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            idle();
        }
        assertFalse(dialog.isShowing());
        File dataFolder = new File(MainActivity.dataFolderPath);
        assertTrue(dataFolder.isDirectory());
        // The data folder itself stays in place; only its contents are removed.
        assertEquals(0, dataFolder.list().length);
    }

    @Test
    public void defaultMarkerStandardIsChosenFromTheLoadedStandards() {
        UserSettingsActivity us = openUserSettings().get();
        // The last position of the list: with four loaded standards, for example, this is item 3,
        // and the stored index must equal that position.
        int last = MainActivity.mrk.standardFiles.size() - 1;
        chooseInDialog(us, R.id.user_settings_select_marker_standard_group, last);
        assertEquals(last, MainActivity.prmView.userDefaultMarkersStandardIndex);
        assertEquals(MainActivity.mrk.standardFiles.get(last).standardName, text(us, R.id.user_settings_selected_markers_standard_tv));
    }

    @Test
    public void menuOffersAntennaSettingsOnly() {
        UserSettingsActivity us = openUserSettings().get();
        Menu menu = shadowOf(us).getOptionsMenu();
        assertNotNull(menu);
        assertFalse(menu.findItem(R.id.action_user_preferences).isVisible());
        assertFalse(menu.findItem(R.id.action_extra_settings).isVisible());
        // The antenna settings item is shown exactly when tCon reports a connection, while the
        // other two items stay hidden on this screen.
        assertEquals(MainActivity.tCon.isConnected(), menu.findItem(R.id.action_antenna_settings).isVisible());
        shadowOf(us).clickMenuItem(R.id.action_antenna_settings);
        Intent started = shadowOf(us).getNextStartedActivity();
        assertEquals(AntennaSettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void radarAddressIsSetThroughTheScreen() throws Exception {
        ActivityController<UserSettingsActivity> usc = openUserSettings();
        UserSettingsActivity us = usc.get();
        // The radar address dialog reuses the project name dialog's field id.
        EditText field = typeInDialog(us, R.id.user_settings_select_ip_group, R.id.ask_project_name_dialog_tv, "127.0.0.3");
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so variation flags don't matter;
        // the class must be plain text, not a number class.
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
        assertEquals("127.0.0.3", MainActivity.prmView.accessPointIp);

        restartApp(usc);

        assertEquals("127.0.0.3", MainActivity.prmView.accessPointIp);
        // After the restart, defaultGateWay is the stored address parsed into an InetAddress.
        assertEquals(InetAddress.getByName("127.0.0.3"), MainActivity.defaultGateWay);
    }

    @Test
    public void helpWindowShowsVersionAndItsButtonsOpenTheirAddresses() {
        main.findViewById(R.id.appInformationButton).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(HelpWindow.class.getName(), started.getComponent().getClassName());
        HelpWindow help = Robolectric.buildActivity(HelpWindow.class, started).setup().get();
        idle();

        // The version line is the app name, a space and the version text.
        assertEquals(help.getString(R.string.app_name) + " 1.4.21",
                ((TextView) help.findViewById(R.id.info_app_version_tv)).getText().toString());
        assertFalse(((TextView) help.findViewById(R.id.info_app_release_tv)).getText().toString().isEmpty());
        assertEquals(help.getString(R.string.help_window_contact),
                ((TextView) help.findViewById(R.id.help_window_contact)).getText().toString());

        // buttons and addresses are parallel arrays: the button at index i must open the address
        // at the same index.
        int[] buttons = {R.id.info_www_imgbtn, R.id.info_instagram_imgbtn, R.id.info_linkedin_imgbtn,
                R.id.info_youtube_imgbtn, R.id.info_upgrade_imgbtn};
        String[] addresses = {"https://gpr-vendor.example/", "https://www.instagram.com/gprvendor/",
                "https://www.linkedin.com/company/gprvendor", "https://www.youtube.com/channel/UC0000000000000000000000",
                "https://gpr-vendor.example/resources/#software"};
        for (int i = 0; i < buttons.length; i++) {
            help.findViewById(buttons[i]).performClick();
            // Each click's intent is taken off the queue here, so every round of the loop sees
            // only the intent from its own button.
            Intent view = shadowOf(help).getNextStartedActivity();
            assertNotNull(view);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(addresses[i], view.getData().toString());
        }
    }
}
