/*
 * Collects the settings of a multi-line project (name, profile spacing, GPS or reference-line
 * type, optional date suffix) and launches RadargramActivity to record it. Most state is static,
 * so the header-file helpers, the SharedPreferences helpers and other screens read the values this
 * screen last set; the start button and onBackPressed copy the text fields into that state.
 * Starting checks whether the project directory exists: a new project starts at run 1, and an
 * existing one is resumed through MeasurementFunctions after the user agrees. writeMLPHeader and
 * readMLPHeader store and reload the profile list, type and spacing in a .mlproj text file.
 * updateMultilineFileNumber derives the next profile number from the files already in a project
 * directory.
 */
package se.fenronia.vp.ViewPoint;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import se.fenronia.vp.ViewPoint.newEngine.MeasurementFunctions;
import se.fenronia.vp.ViewPoint.newEngine.RadargramActivity;

public class ConfigMLProjectActivity extends AppCompatActivity {


    /**
     * On this screen only setType assigns DV_PROJECT, from mlp_type 1; the radio buttons and
     * onStart choose GPS or REF_LINE.
     */
    public enum MLProjectType {DV_PROJECT, REF_LINE, GPS};

    /**
     * SharedPreferences keys shared by saveToSharedPref and restoreFromSharedPref.
     */
    public static final String KEY_ml_proj_name = "key_ml_proj_name";
    public static final String KEY_ml_prof_dist = "key_ml_prof_dist";
    public static final String KEY_mlp_type = "key_mlp_type";

    /**
     * True while an existing project is being continued. It blocks the date suffix, so a resumed
     * project keeps its directory name; the dialog buttons set it, and a new project clears it.
     */
    private boolean start_ml = false;
    /**
     * Profile spacing in the unit shown beside the field; writeMLPHeader and readMLPHeader scale
     * it by Constants.FT_2_M when prmView.imperial is set.
     */
    public static float ml_prof_dist = 1.0f;
    public static int mlp_type = 1; //saved between the sessions (DV, REF_LINE or GPS)
    public static String ml_proj_name;

    /**
     * US symbols keep '.' as the decimal point whatever the device locale, so Float.parseFloat can
     * read the field back; 1.0 shows as "1.000" and 0.5 as "0.500".
     */
    private DecimalFormat myFormatter0;
    RadioGroup projectTypeGroup;
    /**
     * Static. It refers to the view from the latest onCreate; buttonOnClick reads the spacing from
     * it.
     */
    private static EditText ml_dist;
    private TextView ml_dist_units;
    private EditText ml_name;
    public static MLProjectType ml_project_type;
    public static int ml_run_number;
    /**
     * Profile file names in the order they are written to the <profiles> block of the .mlproj
     * file; a new project clears the list, and readMLPHeader refills it.
     */
    public static List<String> mlp_files = new ArrayList<String>();

    ProgressBarDialog progressBarDialog;

    CheckBox dateCheckboxML;

    /**
     * Date-suffix choice kept per instance, so every new instance of the screen starts with the
     * box checked.
     */
    boolean mDateCheckML = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);   //for setting up the color of status bar
        setContentView(R.layout.activity_config_ml_project);
        getSupportActionBar().hide();  //for hiding action bar

        progressBarDialog = new ProgressBarDialog(this);
        DecimalFormatSymbols symbols0 = new DecimalFormatSymbols(Locale.US);
        myFormatter0 = new DecimalFormat("##0.000",symbols0);//custom formatter
        ml_name = (EditText) findViewById(R.id.editTexttMLPName);
        ml_dist = (EditText) findViewById(R.id.editTextDist);
        ml_dist_units = (TextView) findViewById(R.id.editText6);
        projectTypeGroup = (RadioGroup) findViewById((R.id.MLProjectType));

        // The spacing field shows the static value from the last session or edit, but the name
        // field always starts from the string resource, which replaces any name
        // restoreFromSharedPref loaded.
        ml_dist.setText(myFormatter0.format(ml_prof_dist));
        ml_proj_name = getString(R.string.ml_project);
        ml_name.setText(ml_proj_name);
        ml_dist_units.setText(MainActivity.prmView.getDepthUnit());
        dateCheckboxML = (CheckBox) findViewById(R.id.config_ml_project_date_cb);
        dateCheckboxML.setChecked(mDateCheckML);
        dateCheckboxML.setOnCheckedChangeListener((buttonView, isChecked) -> mDateCheckML = isChecked);
        // Maps the stored mlp_type onto the radio group; onStart runs right after this and selects
        // REF_LINE again.
        setType();
        showType();
    }


    //maps the stored mlp_type (1 = DV, 2 = REF_LINE, 3 = GPS) to the MLP type
    public static void  setType(){
        // Values other than 1, 2 or 3 leave ml_project_type as it was.
        switch(mlp_type)
        {
            case 1:
                ml_project_type = MLProjectType.DV_PROJECT;
                break;
            case 2:
                ml_project_type = MLProjectType.REF_LINE;
                break;
            case 3:
                ml_project_type = MLProjectType.GPS;
                break;
        }

    }

    //shows the current MLP type in the layout
    //There are two possible radio button that you can select
    private void  showType(){
        // DV_PROJECT matches neither branch, so the radio group and the spacing field stay as they
        // are.
        if (ml_project_type == MLProjectType.GPS){
            projectTypeGroup.check(R.id.radioBTS_GPS);
            ml_dist.setEnabled(false);
            ml_dist_units.setEnabled(false);
        } else if (ml_project_type == MLProjectType.REF_LINE){
            projectTypeGroup.check(R.id.radioBTS_RefLine);
            ml_dist.setEnabled(true);
            ml_dist_units.setEnabled(true);
        }
    }

    @Override
    protected void  onResume(){
        super.onResume();
        // Runs on every resume, including the return from the activity that startThisProject
        // launched, so the progress dialog shown there is closed.
        if(progressBarDialog != null){
            progressBarDialog.close();
        }

    }

    @Override
    protected void onStart() {
        // Runs each time the screen becomes visible, after onCreate and before onResume, so the
        // type always starts as REF_LINE with the spacing field enabled. mlp_type is reset to 2 to
        // match, which also changes what saveToSharedPref later stores.
        super.onStart();
        //restore the ML_Project type to REF_LINE
        ml_project_type = MLProjectType.REF_LINE;
        mlp_type = 2;
        ml_dist.setEnabled(true);
        ml_dist_units.setEnabled(true);
        projectTypeGroup.check(R.id.radioBTS_RefLine);
    }

    /**
     * Wired from the layout for both radio buttons, and an event from an unchecked button changes
     * nothing. GPS disables the spacing field and its unit label, and REF_LINE enables them again.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
            // Check which radio button was clicked
        int viewId = view.getId();
        if (viewId == R.id.radioBTS_GPS) {
            if (checked){
                ml_project_type = MLProjectType.GPS;
                mlp_type = 3;
                ml_dist.setEnabled(false);
                ml_dist_units.setEnabled(false);
            }
        } else if (viewId == R.id.radioBTS_RefLine) {
            if (checked){
                ml_project_type = MLProjectType.REF_LINE;
                mlp_type = 2;
                ml_dist.setEnabled(true);
                ml_dist_units.setEnabled(true);
            }
        }
    }




    /**
     * Resets the header values, builds an intent for RadargramActivity with project type M_LINE,
     * and sets MainActivity's current project name and directory to <dataFolderPath>/Multi Line
     * Projects/<name>. The two cases differ only in their log line; the chosen type stays in
     * ml_project_type for writeMLPHeader.
     */
    private void startThisProject(){

        MainActivity.hdr.initHeader_MLPars(); //initialize global variables

        Intent intent = new Intent();
        switch (ml_project_type) {
            case REF_LINE:
                Log.d("ml_debug", "REF_LINE: ");
                intent = new Intent(getApplicationContext(), RadargramActivity.class);
                intent.putExtra("PROJECT_TYPE_KEY", MeasurementFunctions.ProjectType.M_LINE);
                // The date suffix goes into the static ml_proj_name itself, so the header file
                // name and the project directory both use the suffixed name. A continued project
                // keeps its name.
                if (mDateCheckML && !start_ml) {
                    ml_proj_name = ml_proj_name + "_" + MainActivity.prmView.getCurrentDate();
                }
                MainActivity.currentProjectName = ml_proj_name;
                MainActivity.currentProjectDirectory = new File(String.format("%1$s/Multi Line Projects/%2$s", MainActivity.dataFolderPath, MainActivity.currentProjectName));
                break;
            case GPS:
                Log.d("ml_debug", "GPS");
                intent = new Intent(getApplicationContext(), RadargramActivity.class);
                intent.putExtra("PROJECT_TYPE_KEY", MeasurementFunctions.ProjectType.M_LINE);
                if (mDateCheckML && !start_ml) {
                    ml_proj_name = ml_proj_name + "_" + MainActivity.prmView.getCurrentDate();
                }
                MainActivity.currentProjectName = ml_proj_name;
                MainActivity.currentProjectDirectory = new File(String.format("%1$s/Multi Line Projects/%2$s", MainActivity.dataFolderPath, MainActivity.currentProjectName));
                break;
        }

        // The dialog stays up until onResume closes it.
        progressBarDialog.show(String.format(getString(R.string.ml_project_starting), MainActivity.currentProjectName));

        startActivity(intent);
    }


    /**
     * Collects files whose names contain ".iprh" but not "_raw", sorts them by name and reads the
     * three characters that end seven before the end of the last name. For "Prof005_A.iprh" (14
     * characters) that is indices 4 to 6, "005", giving 5; the result is then 6 unless
     * MeasurementFunctions.continueOnOldProfile is set. A missing or empty directory returns 1,
     * and a matching name without digits at that place throws out of this method.
     */
    public static int updateMultilineFileNumber(String proj_name){
        int number = 1;
        File current_dir;
        current_dir = new File(MainActivity.dataFolderPath + "/Multi Line Projects/" + proj_name);

        File[] files = current_dir.listFiles();
        List<String> storage = new ArrayList<String>();

        if(files != null) {
            for (File file : files) {
                if(file.isFile()) {
                    String file_name = file.getName();
                    if (file_name.contains(".iprh") && !file_name.contains("_raw")) {
                        storage.add(file_name);
                    }
                }
            }
        }

        if (!storage.isEmpty()){
            // The sort is by string, so the last entry is the last name in character order, not
            // necessarily the largest number.
            Collections.sort(storage);
            String lastFile = storage.get(storage.size()-1);

            number = Integer.parseInt(lastFile.substring(lastFile.length() - 10, lastFile.length() - 7));
            if (!MeasurementFunctions.continueOnOldProfile)
                number += 1;
        }
        Log.d("ml_debug", "updateMultilineFileNumber: " + number);
        return number;
    }

    /**
     * Start button: checks the trigger source, copies the name and spacing fields into the static
     * state, then either starts a new project or asks whether to continue the existing one.
     */
    public void buttonOnClick(View view) {
        int view_id = view.getId();
        if (view_id == R.id.button_start) {


            if (MainActivity.prmView.t_source != Constants.TRIG_WHEEL && (ml_project_type != MLProjectType.GPS)) {
                    //only the wheel trigger source is allowed unless in GPS mode
                Toast.makeText(getApplicationContext(), R.string.trig_source_is_not_wheel_text, Toast.LENGTH_LONG).show();
            }else {
                ml_proj_name =  ml_name.getText().toString();
                // Text that is not a float keeps the previous spacing and shows it in the field.
                try {
                    ml_prof_dist = Float.parseFloat(ml_dist.getText().toString());
                } catch (NumberFormatException e) {
                    Log.d("MLP buttonOnClick()", "Error in the spacing!");
                    ml_dist.setText(myFormatter0.format(ml_prof_dist));
                }
                // The existence check uses the typed name as it stands, while the date suffix is
                // added later in startThisProject, so a project started with the suffix lives in a
                // different directory from the one checked here.
                File current_dir = new File(String.format("%1$s/Multi Line Projects/%2$s", MainActivity.dataFolderPath, ml_proj_name));
                if ((!current_dir.exists()) || (!current_dir.isDirectory())) {
                    start_ml = false;
                    // A new project starts at run 1 with an empty profile list, and start_ml false
                    // lets startThisProject add the date suffix.
                    ml_run_number = 1;
                    mlp_files.clear();  //just in case
                    startThisProject();
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(ConfigMLProjectActivity.this);
                    builder.setTitle(R.string.continue_ml_project_dialog_title);
                    builder.setMessage(R.string.continue_ml_project_dialog_message);
                    builder.setPositiveButton(R.string.yes_button_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            start_ml = true;
                            // start_ml is set before the resume call so the name gets no date
                            // suffix; the project starts only when resumeMultiLineProject returns
                            // true.
                            if (MeasurementFunctions.resumeMultiLineProject(getApplicationContext(), ml_proj_name))
                                startThisProject();

                            dialog.dismiss();
                        }
                    });

                    builder.setNegativeButton(R.string.no_button_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            start_ml = false;
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();

                }
            }
        }
    }


    /**
     * Writes <ml_proj_name>.mlproj in projectsDir, replacing any earlier content. The file holds
     * an ML_PROJECT_TYPE line (GPS, otherwise REF_LINE), the mlp_files names between <profiles>
     * and </profiles>, then TYPE and SEPARATION, each line ending in CRLF. Returns 0, or -1 after
     * an IOException.
     */
    public static int writeMLPHeader(File projectsDir){
        int ret = 0;
        String filePath = "";
        filePath = projectsDir.getAbsolutePath() +  "/" + ml_proj_name + ".mlproj";
        OutputStreamWriter outputStreamWriter;
        try {
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(filePath), "utf-8");
            if (ml_project_type == MLProjectType.GPS) {
                outputStreamWriter.write("ML_PROJECT_TYPE: GPS" + "\r\n");
            } else {
                outputStreamWriter.write("ML_PROJECT_TYPE: REF_LINE" + "\r\n");
            }
            outputStreamWriter.write("<profiles>" + "\r\n");
            for (int i = 0; i < mlp_files.size(); i++) {
                outputStreamWriter.write(mlp_files.get(i) + "\r\n");
            }
            outputStreamWriter.write("</profiles>" + "\r\n");
            outputStreamWriter.write("TYPE: " + mlp_type + "\r\n");
            if(MainActivity.prmView.imperial) {
                // In imperial mode the spacing is multiplied by Constants.FT_2_M before writing,
                // and readMLPHeader divides by it, so a value written and read back in the same
                // unit mode returns unchanged up to float rounding.
                outputStreamWriter.write("SEPARATION: " + (float) (ml_prof_dist * Constants.FT_2_M) + "\r\n");
            } else {
                outputStreamWriter.write("SEPARATION: " + ml_prof_dist + "\r\n");
            }
            outputStreamWriter.close();
        } catch (IOException e) {
            //notificate error
            Log.d("writeMLPHeader()", "file exception (.mlproj file)");
            ret = -1;
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reloads mlp_files, mlp_type and ml_prof_dist from <ml_proj_name>.mlproj in projectsDir. It
     * updates mlp_type but not ml_project_type, and it ignores the ML_PROJECT_TYPE line and any
     * other key. Returns 0, or -1 when the file cannot be opened or read; values parsed before a
     * read error stay set.
     */
    public static int readMLPHeader(File projectsDir){
        mlp_files.clear();  //just in case
        int ret = 0;
        String filePath = "";
        filePath = projectsDir.getAbsolutePath() +  "/" + ml_proj_name + ".mlproj";
        BufferedReader inputStreamReader = null;
        try {
            inputStreamReader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "utf-8"));
            String line = "";
            boolean isProfile = false;
            while((line = inputStreamReader.readLine()) != null) {
                // Inside the block every line is kept verbatim as a file name until a line equal
                // to "</profiles>".
                if(isProfile) {
                    if (line.equals("</profiles>")) {
                        isProfile = false;
                    } else {
                        mlp_files.add(line);
                    }
                } else {
                    try {
                        // A line without ':' makes indexOf return -1, so substring throws, and the
                        // line is logged and skipped. "<profiles>" takes that path before the
                        // check below switches into the block, so the marker itself is never
                        // added.
                        String key = line.substring(0, line.indexOf(':'));
                        // For "SEPARATION: 1.5" the key is "SEPARATION" and the trimmed value
                        // "1.5"; the key is not trimmed, so "TYPE : 2" yields "TYPE " and matches
                        // no case.
                        String value = line.substring(line.indexOf(':') + 1, line.length()).trim();
                        try {
                            switch (key) {
                                case "TYPE": {mlp_type = Integer.valueOf(value); break;}
                                case "SEPARATION": {
                                    ml_prof_dist = Float.valueOf(value);
                                    if(MainActivity.prmView.imperial) {
                                            ml_prof_dist /= Constants.FT_2_M;
                                    } //convert meters to feet
                                    break;
                                }
                            }
                        }catch (NumberFormatException e) {
                            e.printStackTrace();
                            Log.d("Number Foprmat Error", line);
                        }
                    } catch (StringIndexOutOfBoundsException e) {
                        Log.d("String Foprmat Error", line);
                    }


                }
                if(line.equals("<profiles>")) {
                    isProfile = true;
                }
            }
        } catch (IOException e) {
            //notificate error
            Log.d("readMLPHeader()", "file exception (.mlproj file)");
            ret = -1;
            e.printStackTrace();
        } finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }


    @Override
    public void onBackPressed() {
        // Keeps the typed name and spacing in the static state on the way out, so saveToSharedPref
        // stores them and the next onCreate shows the spacing; spacing that is not a float leaves
        // the previous value.
        ml_proj_name = ml_name.getText().toString();
        try {
            ml_prof_dist = Float.parseFloat(ml_dist.getText().toString());
        }catch (NumberFormatException e){
            Log.d("MLP onBackPressed()","Error in the spacing!");
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Missing keys fall back to "ML_Project", 1.0 and 1, which setType maps to DV_PROJECT.
     */
    public static void restoreFromSharedPref(SharedPreferences mSharedPref){
        ml_proj_name = mSharedPref.getString(KEY_ml_proj_name, "ML_Project");
        ml_prof_dist = mSharedPref.getFloat(KEY_ml_prof_dist, 1.0f);
        mlp_type = mSharedPref.getInt(KEY_mlp_type, 1);
        setType();
    }

    public static void saveToSharedPref(SharedPreferences mSharedPref){
        SharedPreferences.Editor mSharedPrefEditor = mSharedPref.edit();
        mSharedPrefEditor.putString(KEY_ml_proj_name, ml_proj_name);
        mSharedPrefEditor.putFloat(KEY_ml_prof_dist, ml_prof_dist);
        mSharedPrefEditor.putInt(KEY_mlp_type, mlp_type);
        // commit writes synchronously and returns whether it succeeded; the result is not used
        // here.
        mSharedPrefEditor.commit();
    }
}
