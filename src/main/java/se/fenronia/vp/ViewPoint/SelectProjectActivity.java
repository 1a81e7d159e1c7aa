/*
 * Start screen for choosing how to work on a project of the current type: start a new one through
 * a configuration activity, pick an old one in FilesActivity, reopen the most recently modified
 * one, or enter non save mode. onStart() maps the fallback values of
 * MeasurementFunctions.projectType to S_LINE, swaps the title and icons, and scans that type's
 * projects folder to enable or grey out the resume buttons and to record latestProjectName. The
 * click listeners read that state and set the static project fields in MainActivity that
 * RadargramActivity is launched with. They also show a progress dialog, which onResume() closes
 * when this screen returns.
 */
package se.fenronia.vp.ViewPoint;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import se.fenronia.vp.ViewPoint.newEngine.MeasurementFunctions;
import se.fenronia.vp.ViewPoint.newEngine.RadargramActivity;

public class SelectProjectActivity extends AppCompatActivity {

    //UI
    ImageButton newProjectButton;
    ImageButton resumeProjectButton;
    ImageButton noSaveModeImgBtn;
    ImageButton resumeLatestProjectButton; // resumes the most recently modified project directly, without going through the files screen
    LinearLayout buttonGroup;
    LinearLayout noSaveButtonGroup;
    TextView title;

    //Control Variables
    String latestProjectName;

    //Objects
    ProgressBarDialog progressBarDialog; // a class to display a progress bar dialog

    //--------------------------------------------------------------------------------

    /**
     * Loads the layout, hides the action bar and sets up the project buttons and their listeners.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        final String logMessage = "SelectProjectActivity.onCreate has been called.";
        Log.d("which method?", logMessage);

        // Make the status bar translucent
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_select_project);

        getSupportActionBar().hide();

        // ********** UI ****************************************************************************
        title = (TextView) findViewById(R.id.start_project_title_tv);
        // *********** Objects **********************************************************************
        progressBarDialog = new ProgressBarDialog(this);
        // *********** Views ************************************************************************
        newProjectButton = (ImageButton) findViewById(R.id.new_single_line_project_button);
        resumeProjectButton = (ImageButton) findViewById(R.id.resume_old_single_line_project_button);
        resumeLatestProjectButton =  (ImageButton) findViewById(R.id.resume_latest_project_button);
        noSaveModeImgBtn = (ImageButton) findViewById(R.id.no_save_mode_button);
        buttonGroup = (LinearLayout) findViewById(R.id.select_project_buttons_ll);
        noSaveButtonGroup = (LinearLayout) findViewById(R.id.no_save_mode_button_group_ll);
        // ****************************** LISTENERS *************************************************
        //NEW PROJECT BUTTON
        newProjectButton.setOnClickListener(newProjectButtonView -> {
            // projectType is read when the button is tapped, after onStart() has mapped the
            // fallback types to S_LINE; any other value starts nothing.
            switch(MeasurementFunctions.projectType) {
                case S_LINE: {
                    //Start the single line project configuration
                    startActivity(new Intent(getApplicationContext(), ConfigSLProjectActivity.class));
                    break;
                }
                case M_LINE: {
                    //Start the multi line project configuration
                    startActivity(new Intent(getApplicationContext(), ConfigMLProjectActivity.class));
                    break;
                }
                default:
                    break;
            }
            // The flag is raised on every tap, also in the default branch where no activity is
            // started.
            RadargramActivity.newProjectStart = true;
        });
        noSaveModeImgBtn.setOnClickListener(noSaveModeImgBtnView -> {
            Log.d("blueScreen", "non save");
            progressBarDialog.show(getString(R.string.select_project_activity_loading_non_save_mode));
            Intent launchResumeProjectActivityIntent = new Intent(getApplicationContext(), RadargramActivity.class);
            // Non save mode is signalled twice: by the mode_key extra and by the NON_SAVE_MODE
            // project type extra.
            launchResumeProjectActivityIntent.putExtra("mode_key", "no_save_mode");
            launchResumeProjectActivityIntent.putExtra("PROJECT_TYPE_KEY", MeasurementFunctions.ProjectType.NON_SAVE_MODE);
            // The global directory, project name and profile name are set before startActivity so
            // the launched activity finds them; the profile name becomes "Non Save Mode_0001".
            MainActivity.currentProjectDirectory = new File(MainActivity.dataFolderPath + "/Non Save Mode/");
            MainActivity.currentProjectName = "Non Save Mode";
            MainActivity.currentProfileName = MainActivity.currentProjectName + "_0001";
            startActivity(launchResumeProjectActivityIntent);
        });
        //Resume PROJECT BUTTON
        resumeProjectButton.setOnClickListener(resumeProjectButtonView -> {
            //Start FilesActivity to pick a project to resume
            Intent resumeProjectIntent = new Intent(getApplicationContext(), FilesActivity.class);
            // mode_key tells FilesActivity which kind of project to list; for any other type the
            // extra is left out.
            switch(MeasurementFunctions.projectType){
                case S_LINE:{
                    resumeProjectIntent.putExtra("mode_key", "sl_resume_mode");
                    break;
                }
                case M_LINE:{
                    resumeProjectIntent.putExtra("mode_key", "ml_resume_mode");
                    break;
                }
                default:
                    break;
            }
            startActivity(resumeProjectIntent);
        });
        //Resume latest PROJECT BUTTON
        resumeLatestProjectButton.setOnClickListener(resumeLatestProjectButtonView -> {
            Log.d("blueScreen", "resume");
            // latestProjectName is filled by onStart() only when at least one project folder
            // exists, and otherwise this button is disabled, so a tap here resumes the newest
            // folder found at the last onStart().
            switch(MeasurementFunctions.getProjectType()){
                case S_LINE:{
                    // The name saved in onStart() becomes the current project before the loading
                    // message is formatted with it.
                    MainActivity.currentProjectName = latestProjectName;
                    progressBarDialog.show(String.format(getString(R.string.select_project_activity_loading), MainActivity.currentProjectName)); // show the progress bar dialog
                    Intent launchResumeProjectActivityIntent = new Intent(getApplicationContext(), RadargramActivity.class);
                    launchResumeProjectActivityIntent.putExtra("PROJECT_TYPE_KEY", MeasurementFunctions.ProjectType.S_LINE);
                    // Single line projects launch without a check; the directory is built from the
                    // data folder, the type folder and the project name.
                    MainActivity.currentProjectDirectory = new File(MainActivity.dataFolderPath + "/Single Line Projects/" + MainActivity.currentProjectName);
                    startActivity(launchResumeProjectActivityIntent);
                    break;
                }
                case M_LINE:{
                    MainActivity.currentProjectName = latestProjectName;
                    progressBarDialog.show(String.format(getString(R.string.select_project_activity_loading), MainActivity.currentProjectName)); // show the progress bar dialog
                    Intent launchResumeProjectActivityIntent = new Intent(getApplicationContext(), RadargramActivity.class);
                    // A multi line project is opened only when resumeMultiLineProject reports
                    // success; on failure the dialog is closed and the user stays on this screen.
                    if (MeasurementFunctions.resumeMultiLineProject(getApplicationContext(), latestProjectName)) {
                        launchResumeProjectActivityIntent.putExtra("PROJECT_TYPE_KEY", MeasurementFunctions.ProjectType.M_LINE);
                        MainActivity.currentProjectDirectory = new File(MainActivity.dataFolderPath + "/Multi Line Projects/" + MainActivity.currentProjectName);
                        startActivity(launchResumeProjectActivityIntent);
                    } else {
                        progressBarDialog.close();
                    }
                    break;
                }
                default:
                    break;
            }
        });
    }

    /**
     * Closes the progress bar dialog when the activity comes back to the foreground.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        final String message = "SelectProjectActivity.onResume() has been called.";
        Log.d("which method?", message);

        if(progressBarDialog != null)
        {
            progressBarDialog.close();
        }

    }

    /**
     * Finishes the activity if the Wi-Fi connection changed, sets up the buttons for the current
     * project type and enables the resume buttons only when project folders exist.
     */

    @Override
    protected void onStart(){
        super.onStart();

        final String logMessage = "SelectProjectActivity.onStart() has been called.";
        Log.d("which method?", logMessage);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null)
        {
            WifiInfo wi = wifiManager.getConnectionInfo();
            // The screen stays only while the device is on the network that MainActivity recorded
            // as connected; missing connection info counts as a change.
            if(wi == null || wi.getNetworkId() != MainActivity.connectedNetworkId)
            {
                // finish() does not return from onStart(), so the setup below still runs before
                // the activity closes.
                finish();
            }
        }
        // Non save mode, file mode and no selection fall back to single line projects
        if (MeasurementFunctions.projectType == MeasurementFunctions.ProjectType.NON_SAVE_MODE){
            MeasurementFunctions.projectType = MeasurementFunctions.ProjectType.S_LINE;
        }
        else if (MeasurementFunctions.projectType == null || MeasurementFunctions.projectType == MeasurementFunctions.ProjectType.FILE_MODE){
            // A missing type is treated like file mode, so the rest of onStart() and the listeners
            // see S_LINE.
            MeasurementFunctions.projectType = MeasurementFunctions.ProjectType.S_LINE;
        }
        Log.d("crashdebug", "projectType: " + MeasurementFunctions.projectType);
        File projectsFileDirectory = null;
        //********** Loading ******************************************************************

        switch(MeasurementFunctions.projectType) {
            case S_LINE: {
                // The weight sum is 4 here and 3 for M_LINE, where the no save group is hidden.
                buttonGroup.setWeightSum(4);
                noSaveButtonGroup.setVisibility(View.VISIBLE);
                // **** SLBA ****
                projectsFileDirectory = new File(MainActivity.dataFolderPath + "/Single Line Projects/");
                title.setText(getString(R.string.select_project_activity_sl));
                newProjectButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.new_single_line_project_icon));
                resumeLatestProjectButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.resume_latest_single_line_project_icon));
                resumeProjectButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.resume_old_single_line_project_icon));
                break;
            }
            case M_LINE: {
                // **** MLBA ****
                buttonGroup.setWeightSum(3);
                noSaveButtonGroup.setVisibility(View.GONE);
                projectsFileDirectory = new File(MainActivity.dataFolderPath + "/Multi Line Projects/");
                title.setText(getString(R.string.select_project_activity_ml));
                newProjectButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.new_multi_line_project_icon));
                resumeLatestProjectButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.resume_latest_multi_line_project_icon));
                resumeProjectButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.resume_old_multi_line_project_icon));
                break;
            }
            default:
                break;
        }
        // listFiles() returns null when the folder does not exist or cannot be read, which leaves
        // both resume buttons disabled below.
        File[] projectsFolders = projectsFileDirectory.listFiles();
        ArrayList<File> existingProjectFolders = new ArrayList<File>();
        if(projectsFolders != null) {
            // we sort the directories by their last modification time
            Arrays.sort(projectsFolders, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // Sorting is ascending by modification time, so the newest folder ends up
                    // last: times 100, 300 and 200 sort to 100, 200, 300.
                    return Long.compare(f1.lastModified(), f2.lastModified());
                }
            });
            for (File curProjectFolder : projectsFolders) {
                // Plain files in the projects folder are skipped, so only directories count as
                // projects.
                if (curProjectFolder.isDirectory()) {
                    existingProjectFolders.add(curProjectFolder);
                }
            }
        }
        if(existingProjectFolders.isEmpty()) {
            // Multiplying by grey 128 roughly halves each colour channel, e.g. white 255 becomes
            // 128, which shows the button as unavailable.
            resumeProjectButton.getDrawable().mutate().setColorFilter(Color.argb(255, 128, 128, 128), PorterDuff.Mode.MULTIPLY);//mutate() creates a drawable that will no longer share the properties of drawable derived from same source resource ie. drawable from same image.
            resumeLatestProjectButton.getDrawable().mutate().setColorFilter(Color.argb(255, 128, 128, 128), PorterDuff.Mode.MULTIPLY);
            resumeProjectButton.setEnabled(false);
            resumeLatestProjectButton.setEnabled(false); // no existing projects to resume
        } else {
            // The filter is cleared each time because an earlier onStart() may have greyed the
            // buttons before any project existed.
            resumeProjectButton.getDrawable().clearColorFilter();
            resumeLatestProjectButton.getDrawable().clearColorFilter();
            resumeProjectButton.setEnabled(true);
            resumeLatestProjectButton.setEnabled(true);
            File latestProjectFile = existingProjectFolders.get(existingProjectFolders.size() - 1); // the most recently modified project folder
            latestProjectName = latestProjectFile.getName(); // used if the "Resume Latest Project" button is pressed
        }
    }
}
