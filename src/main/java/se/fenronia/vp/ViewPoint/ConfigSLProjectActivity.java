/*
 * Lets the user name a new single-line project, prefilled from
 * `MainActivity.prmView.sl_project_name`, then starts it. The accept button and the keyboard's
 * Done action both hide the keyboard and call `startProject`. `startProject` builds the name,
 * adding a date suffix while the checkbox is ticked. It stores the name and project folder in
 * `MainActivity` statics, then opens `RadargramActivity` in single-line mode and closes this
 * screen. `onStart` closes the screen when the Wi-Fi network id no longer matches
 * `MainActivity.connectedNetworkId`.
 */
package se.fenronia.vp.ViewPoint;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import se.fenronia.vp.ViewPoint.newEngine.MeasurementFunctions;
import se.fenronia.vp.ViewPoint.newEngine.RadargramActivity;

public class ConfigSLProjectActivity extends AppCompatActivity {

    ProgressBarDialog progressBarDialog;
    LinearLayout llMain;
    EditText projectNameInput;
    ImageButton acceptButton;
    CheckBox dateCheckbox;

    /**
     * Mirrors the date checkbox and decides in `startProject` whether the current date is
     * appended. It starts true, so the date is added unless the user unticks the box.
     */
    boolean mDateCheck = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make the status bar translucent
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Set the content view
        setContentView(R.layout.activity_config_sl_project);
        getSupportActionBar().hide();

        // Initialise the progress dialog
        progressBarDialog = new ProgressBarDialog(this);
        llMain = (LinearLayout) findViewById(R.id.new_project_LL_main);
        projectNameInput = (EditText) findViewById(R.id.projectNameInput);
        acceptButton = (ImageButton) findViewById(R.id.accept_project_name_button);
        dateCheckbox = (CheckBox) findViewById(R.id.config_sl_project_date_cb);
        // Runs before the change listener is attached, so this initial set fires no callback;
        // `mDateCheck` already holds the same value.
        dateCheckbox.setChecked(mDateCheck);
        projectNameInput.setText(MainActivity.prmView.sl_project_name);

        acceptButton.setOnClickListener (view -> {
            InputMethodManager imm = (InputMethodManager) projectNameInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(projectNameInput.getWindowToken(), 0);
            startProject();
        });

        dateCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mDateCheck = isChecked;
            }
        });

        // Sets the input to plain single-line text so the keyboard offers an action key, which the
        // listener below handles.
        projectNameInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
        projectNameInput.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                startProject();
                handled = true;
            }
            // Only Done is consumed; returning false for other actions leaves them to the default
            // editor handling.
            return handled;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Close the progress dialog if it is still shown
        if(progressBarDialog != null) {
            progressBarDialog.close();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Check if we are still connected to the correct wifi network, otherwise exit the activity
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null) {
            WifiInfo wInfo = wifiManager.getConnectionInfo();

            // A null connection info or a different network id counts as lost connection. If the
            // Wi-Fi service itself is null, no check is made.
            if((wInfo == null) || (wInfo.getNetworkId() != MainActivity.connectedNetworkId)) {
                // `finish` does not end this method, so the layout weights below are still
                // applied.
                finish();
            }
        }

        // Set portrait layout
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait uses a weight sum of 1.5 and landscape uses 2; any other orientation keeps
            // the value from the layout file.
            llMain.setWeightSum(1.5f);
        }
        // Set landscape layout
        else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            llMain.setWeightSum(2);
        }
    }

    private void startProject() {

        if(mDateCheck){
            // For example, input "Road" gives "Road_" followed by the text `getCurrentDate`
            // returns. With the box unticked, the raw text is used, and it may be empty.
            MainActivity.currentProjectName = projectNameInput.getText().toString() +'_' + MainActivity.prmView.getCurrentDate();
        }else{
            MainActivity.currentProjectName = projectNameInput.getText().toString();
        }

        progressBarDialog.show(String.format(getString(R.string.sl_project_starting), MainActivity.currentProjectName));
        Intent intent = new Intent(getApplicationContext(), RadargramActivity.class);
        intent.putExtra("PROJECT_TYPE_KEY", MeasurementFunctions.ProjectType.S_LINE);
        // The folder is the project name under "Single Line Projects" in `dataFolderPath`. It is
        // assigned before `startActivity`, so both statics are set when the next screen starts.
        MainActivity.currentProjectDirectory = new File(MainActivity.dataFolderPath + "/Single Line Projects/" + MainActivity.currentProjectName);
        startActivity(intent);
        // Removes this screen from the back stack, so Back from the radargram does not return
        // here.
        finish();
    }
}
