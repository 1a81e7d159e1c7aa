package se.fenronia.vp.ViewPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void freshInstall() {
        // The app's process-wide state outlives an activity; a new test is a new install.
        MainActivity.prmView = new ParametersInterface();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    /** Starts MainActivity and answers its permission request as the user who grants them. */
    static MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String[] asked = shadowOf(activity).getLastRequestedPermission() == null ? null
                : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (asked != null && asked.length > 0) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            int[] granted = new int[asked.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(101, asked, granted);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startShowsMainScreenAndMakesTheFolders() {
        MainActivity activity = start();
        for (int id : new int[]{R.id.singleLineProjectButton, R.id.multiLineProjectButton, R.id.antennaSettingsButton,
                R.id.fileExplorerButton, R.id.projectOverViewImgBtn, R.id.user_settings_button, R.id.appInformationButton}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals("Version 1.4.21", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        assertTrue(new File(activity.getExternalFilesDir(null), "ViewPoint Data").isDirectory());
        assertTrue(new File(activity.getExternalFilesDir(null), "Custom Markers/CUSTOM").isFile());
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
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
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
