/*
 * Shows and edits the user-level settings held in the shared static MainActivity.prmView object,
 * plus a few global network values on MainActivity. Each row opens a dialog, and each switch flips
 * a flag, that writes straight into prmView; every dialog write is followed by refresh(), which
 * reads the displayed values back from prmView into the views, so prmView is the source the screen
 * is drawn from. onStart runs refresh() each time the screen becomes visible, which also picks up
 * changes made in activities launched from here. onPause writes prmView to the default shared
 * preferences. The nested Sniff task probes the local /24 subnet and only logs which hosts answer.
 */
package se.fenronia.vp.ViewPoint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.text.DecimalFormat;

import se.fenronia.vp.ViewPoint.newEngine.CloseProjectDialogNew;

/**
 * Implements AsyncTaskListener so that a call to updateResult() redraws the settings from prmView;
 * takeProjectScreenShot() is left empty.
 */
public class UserSettingsActivity extends AppCompatActivity implements AsyncTaskListener {
    /**
     * 0 when prmView.imperial is false and 1 when it is true, set by refresh(). It is the index
     * into select_measurement_system_array and the preselected row in askMeasurementSystem(), so
     * refresh() must have run before that dialog opens for the right row to be marked.
     */
    int mSelectedMeasurementSystem = 0;
    /**
     * Copy of prmView.vertScaleType made by refresh(). It serves as the index into
     * select_vertical_scale_array and as the preselected row of askVerticalScale().
     */
    int mSelectedVerticalScale = 0;
    /**
     * Copy of prmView.markerOrder made by refresh(). It serves as the index into
     * marker_order_array and as the preselected row of askMarkerOrdering().
     */
    int mSelectedOrder = 0;
    LinearLayout selectNameLayout, selectMSystemLayout, selectScaleLayout, operatorNameGroup, companyNameGroup,
            selectMarkerOrderGroup, accessPointGroup, selectIpGroup, mapGroup, markerStandardGroup, colorRadargramGroup, mainLayout;
    Switch generatePdfSwitch, autoZoomSwitch, mapSwitch, mirrorSwitch, hotspotSwitch;
    TextView projectNameTv, ipTv, measurementSystemTv, verticalScaleTv, operatorNameTv, companyNameTv,
            markerOrderTv, markerStandardTv, colorRadargramTv, companyLogoNameTv, internalStorageTv, folderPathTv;
    ImageButton companyLogoImgBtn, clearDataFolderImgBtn, restoreUserPreferencesButton;
    /**
     * A new dialog is built on each clear-data click and kept here so it outlives the click
     * handler.
     */
    private CloseProjectDialogNew closeProjectPop;
    /**
     * Set in onCreateOptionsMenu; the antenna item's visibility is fixed from the connection state
     * at that moment.
     */
    Menu optionsMenu;
    ActionBar actionBar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // set FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Must come before every findViewById call below, which look up views in this layout.
        setContentView(R.layout.activity_user_settings);
        actionBar = getSupportActionBar();
        // The activity theme must supply an action bar, because getSupportActionBar() returns null
        // without one.
        actionBar.setTitle(R.string.user_settings_activity_title);

        // views
        mainLayout = findViewById(R.id.user_settings_main_layout);
        selectNameLayout = findViewById(R.id.user_settings_select_name_group);
        selectMSystemLayout = findViewById(R.id.user_settings_select_msystem_group);
        selectScaleLayout = findViewById(R.id.user_settings_select_vscale_group);
        operatorNameGroup = findViewById(R.id.user_settings_operator_name_group);
        companyNameGroup = findViewById(R.id.user_settings_company_name_group);
        selectMarkerOrderGroup = findViewById(R.id.user_settings_select_marker_order_group);
        markerStandardGroup = findViewById(R.id.user_settings_select_marker_standard_group);
        colorRadargramGroup = findViewById(R.id.user_settings_select_color_radargram_group);
        mapGroup = findViewById(R.id.user_settings_map_group);
        accessPointGroup = findViewById(R.id.user_settings_access_point_group_ll);
        selectIpGroup = findViewById(R.id.user_settings_select_ip_group);
        ipTv = findViewById(R.id.user_settings_selected_ip_tv);
        // The IP row is only visible while a mobile hotspot is active; refresh() sets its
        // visibility.
        selectIpGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askIpNumber();
            }
        });
        // text views
        projectNameTv = findViewById(R.id.user_settings_selected_name_tv);
        measurementSystemTv = findViewById(R.id.user_settings_msystem_tv);
        verticalScaleTv = findViewById(R.id.user_settings_vscaletv);
        operatorNameTv = findViewById(R.id.user_settings_operator_name_tv);
        companyNameTv = findViewById(R.id.user_settings_company_name_tv);
        companyLogoNameTv = findViewById(R.id.user_settings_company_logo_name_tv);
        markerOrderTv = findViewById(R.id.user_settings_ordering_tv);
        markerStandardTv = findViewById(R.id.user_settings_selected_markers_standard_tv);
        colorRadargramTv = findViewById(R.id.user_settings_selected_radargram_color_tv);
        internalStorageTv = findViewById(R.id.user_settings_internal_storage_tv);
        folderPathTv = findViewById(R.id.user_settings_folder_path_tv);
        // The colour label is set only here and in askColorRadargram(), because refresh() never
        // touches it. Values 0 to 3 map to grey, temperature, rainbow and seafloor, the same order
        // as the dialog's list. Any other value leaves the layout's default text.
        if (MainActivity.prmView.selectedRadargramColor == 0) {
            colorRadargramTv.setText(getString(R.string.user_activity_grey));
        } else if (MainActivity.prmView.selectedRadargramColor == 1) {
            colorRadargramTv.setText(getString(R.string.user_activity_temperature));
        } else if (MainActivity.prmView.selectedRadargramColor == 2) {
            colorRadargramTv.setText(getString(R.string.user_activity_rainbow));
        } else if (MainActivity.prmView.selectedRadargramColor == 3) {
            colorRadargramTv.setText(getString(R.string.user_activity_seafloor));
        }
        // switches
        generatePdfSwitch = (Switch) findViewById(R.id.user_settings_zip_switch);
        autoZoomSwitch = (Switch) findViewById(R.id.user_settings_autozoom_switch);
        mapSwitch = (Switch) findViewById(R.id.user_settings_map_switch);
        mirrorSwitch = (Switch) findViewById(R.id.user_settings_mirror_switch);
        hotspotSwitch = (Switch) findViewById(R.id.user_settings_hotspot_switch);
        // image buttons
        companyLogoImgBtn = (ImageButton) findViewById(R.id.user_settings_company_logo_imgbtn);
        clearDataFolderImgBtn = (ImageButton) findViewById(R.id.user_settings_clear_internal_storage_imgbtn);
        restoreUserPreferencesButton = (ImageButton) findViewById(R.id.settings_restoreUserPreferences_imgbtn);
        // click listeners onCreate
        selectNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askProjectName();
            }
        });

        selectMSystemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askMeasurementSystem();
            }
        });

        selectScaleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askVerticalScale();
            }
        });

        operatorNameGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askoperatorName();
            }
        });

        companyNameGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askCompanyName();
            }
        });

        selectMarkerOrderGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askMarkerOrdering();
            }
        });

        markerStandardGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askMarkerStandard();
            }
        });

        colorRadargramGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askColorRadargram();
            }
        });

        // switches
        generatePdfSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainActivity.prmView.generatePdf = isChecked;
            }
        });

        autoZoomSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainActivity.prmView.autoZoom = isChecked;
            }
        });

        mapSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the map on requires Google Play services. If they are unavailable, the
                // switch is forced back off, and that setChecked(false) fires this listener again
                // with false, which stores false. Example: services off and the user flips on, so
                // a toast appears, the switch returns to off and mapViewMode ends up false.
                if (isChecked) {
                    if (!MainActivity.isGooglePlayServicesEnabled) {
                        Toast.makeText(UserSettingsActivity.this, getString(R.string.user_activity_play_Service_off), Toast.LENGTH_SHORT).show();
                        mapSwitch.setChecked(false);
                    } else {
                        MainActivity.prmView.mapViewMode = isChecked;
                    }
                } else {
                    MainActivity.prmView.mapViewMode = isChecked;
                }
            }
        });

        mirrorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainActivity.prmView.mirrorMarkers = isChecked;
            }
        });

        hotspotSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Disabling hotspot mode points both antennaIp and myGateWay back at
                // defaultGateWay, so neither keeps a hotspot-specific address.
                MainActivity.prmView.isHotSpotModeAllowed = isChecked;
                if (!isChecked) {
                    MainActivity.antennaIp = MainActivity.defaultGateWay;
                    MainActivity.myGateWay = MainActivity.defaultGateWay;
                }
                // refresh to show the access point state
                refresh();
            }
        });

        // image buttons
        restoreUserPreferencesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets a subset of prmView fields and redraws, including the switches. The
                // notification sound gives audible confirmation alongside the toast.
                restoreUserPreferences();
                refresh();
                Toast.makeText(UserSettingsActivity.this, R.string.user_preferences_restore_confirm_text, Toast.LENGTH_SHORT).show();
                playSound();
            }
        });

        companyLogoImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mkdirs() returns false both when creation fails and when the folder already
                // exists, so the debug log alone does not signal an error. When the user comes
                // back from FilesActivity, onStart's refresh() shows whatever logo file name
                // prmView then holds.
                File checkFile = null;
                String checkLogoFolderName = MainActivity.parentToDataFolderPath + "/Corporate Logo/";
                checkFile = new File(checkLogoFolderName);
                boolean success = checkFile.mkdirs();
                if (!success) Log.d("logo_debug", "folder not created");
                Intent filesActivity = new Intent(getApplicationContext(), FilesActivity.class);
                filesActivity.putExtra("mode_key", "corporate_logo_mode");
                startActivity(filesActivity);
            }
        });

        clearDataFolderImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the data folder path and the delete-folder text to CloseProjectDialogNew;
                // the boolean flags choose what that dialog does.
                closeProjectPop = new CloseProjectDialogNew((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE), UserSettingsActivity.this, null);
                closeProjectPop.createAdditionalFiles(MainActivity.dataFolderPath, getString(R.string.user_activity_delete_data_folder),false,false,false,true,false,false,false,null);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The weight sum is 1 in portrait and 3 in landscape; any other orientation value leaves
        // the sum as it was.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait
            mainLayout.setWeightSum((float) 1.0);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mainLayout.setWeightSum((float) 3.0);
        }

        // The folder path label is set only here, not in refresh(), so dialog actions never change
        // it.
        folderPathTv.setText(String.format(getString(R.string.user_activity_folder_path), MainActivity.dataFolderPathUserEdition));
        // Runs on every start, so values changed in FilesActivity or AntennaSettingsActivity
        // appear when the user returns.
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_settings, menu);
        this.optionsMenu = menu;
        // Hides the user preferences and extra settings entries of the shared menu resource on
        // this screen.
        optionsMenu.findItem(R.id.action_user_preferences).setVisible(false);
        optionsMenu.findItem(R.id.action_extra_settings).setVisible(false);
        // only show antenna settings when connected to an antenna
        optionsMenu.findItem(R.id.action_antenna_settings).setVisible(MainActivity.tCon.isConnected());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every other item, including the back arrow, falls through to the default handling.
        if (item.getItemId() == R.id.action_antenna_settings) {
            Intent antennaActivity = new Intent(this, AntennaSettingsActivity.class);
            startActivity(antennaActivity);
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // persist the user settings
        MainActivity.prmView.saveToSharedPref(PreferenceManager.getDefaultSharedPreferences(this));
    }

    /**
     * Reads prmView into every view except the colour and folder labels. vertScaleType,
     * markerOrder and userDefaultMarkersStandardIndex are used directly as indices, so each must
     * lie inside its array or list, or the lookup throws.
     */
    private void refresh() {
        //refresh the project name
        projectNameTv.setText(MainActivity.prmView.sl_project_name);
        //refresh measurement system setting
        if (!MainActivity.prmView.imperial) mSelectedMeasurementSystem = 0;
        else mSelectedMeasurementSystem = 1;
        measurementSystemTv.setText(getResources().getStringArray(R.array.select_measurement_system_array)[mSelectedMeasurementSystem]);
        // refresh vertical scale settings
        mSelectedVerticalScale = MainActivity.prmView.vertScaleType;
        verticalScaleTv.setText(getResources().getStringArray(R.array.select_vertical_scale_array)[mSelectedVerticalScale]);
        // refresh operator name
        operatorNameTv.setText(MainActivity.prmView.operator_name);
        // refresh company logo
        String logoPath = null;
        // A null file name is concatenated as the text "null", so the path then names a file
        // called null in the logo folder.
        logoPath = MainActivity.parentToDataFolderPath + "/Corporate Logo/" + MainActivity.prmView.corporateLogoFileName;
        File logoFile = new File(logoPath);
        // When the file is missing, the name is cleared so the label goes empty and the default
        // folder icon shows. The cleared name is also saved at the next onPause.
        if (logoFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
            BitmapDrawable ob = new BitmapDrawable(getResources(), myBitmap);
            companyLogoImgBtn.setImageDrawable(ob);
        } else { // use default icon
            MainActivity.prmView.corporateLogoFileName = null;
            companyLogoImgBtn.setImageDrawable(getResources().getDrawable(R.drawable.open_folder_icon, null));
        }
        // refresh filename
        companyLogoNameTv.setText(MainActivity.prmView.corporateLogoFileName);
        // refresh company name
        companyNameTv.setText(MainActivity.prmView.company_name);
        // refresh order
        mSelectedOrder = MainActivity.prmView.markerOrder;
        markerOrderTv.setText(getResources().getStringArray(R.array.marker_order_array)[mSelectedOrder]);
        // refresh generate pdf switch
        generatePdfSwitch.setChecked(MainActivity.prmView.generatePdf);
        // refresh autozoom switch
        autoZoomSwitch.setChecked(MainActivity.prmView.autoZoom);
        // refresh map switch
        mapSwitch.setChecked(MainActivity.prmView.mapViewMode);
        // refresh mirror markers switch
        mirrorSwitch.setChecked(MainActivity.prmView.mirrorMarkers);
        // refresh hotspot switch
        hotspotSwitch.setChecked(MainActivity.prmView.isHotSpotModeAllowed);
        // refresh default marker standard
        markerStandardTv.setText(MainActivity.mrk.standardFiles.get(MainActivity.prmView.userDefaultMarkersStandardIndex).standardName);
        // refresh hotspot group
        if (MainActivity.isMobileHotspotIsActivated()) {
            accessPointGroup.setVisibility(View.VISIBLE);
            if (MainActivity.prmView.isHotSpotModeAllowed) {
                ipTv.setText(getString(R.string.user_activity_ip_hotspot_on));
            } else {
                ipTv.setText(getString(R.string.user_activity_ip_hotspot_off));
            }
        } else {
            accessPointGroup.setVisibility(View.GONE);
        }
        // display available storage left
        internalStorageTv.setText(String.format(getString(R.string.user_activity_available_storage), getAvailableInternalStorage()));
    }

    /**
     * Reads the free space of the file system holding the app's external files directory and
     * divides by 1024 up to three times. Examples: 512 gives "512 byte"; 1536 gives 1.5, shown as
     * "1.5 kB"; 5,368,709,120 becomes 5,242,880 kB, then 5,120 MB, then "5 GB". Values stay in GB
     * even above 1024 GB.
     */
    public String getAvailableInternalStorage() {
        // "#" prints whole bytes. Once a value is scaled, "#.##" allows up to two decimals, with
        // the default locale's decimal separator.
        DecimalFormat df = new DecimalFormat("#");
        String formatExtension = " byte";

        double availableStorage = new File(
                getExternalFilesDir(null).toString()
        ).getFreeSpace();

        // Each later test only succeeds if the previous division left at least 1024, so these
        // separate ifs act as a chain of steps.
        if (availableStorage >= 1024) {
            availableStorage = availableStorage / 1024;
            df = new DecimalFormat("#.##");
            formatExtension = " kB";
        }

        if (availableStorage >= 1024) {
            availableStorage = availableStorage / 1024;
            df = new DecimalFormat("#.##");
            formatExtension = " MB";
        }


        if (availableStorage >= 1024) {
            availableStorage = availableStorage / 1024;
            df = new DecimalFormat("#.##");
            formatExtension = " GB";
        }
        return df.format(availableStorage) + formatExtension;
    }

    public void askMeasurementSystem() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_measurement_system_dialog_title);
        // The preselected row comes from mSelectedMeasurementSystem. Tapping a row applies it and
        // closes the dialog with no OK button.
        builder.setSingleChoiceItems(R.array.select_measurement_system_array, mSelectedMeasurementSystem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only rows 0 and 1 map to a value; any other index leaves imperial unchanged,
                // though refresh() still runs.
                switch (which) {
                    case 0:
                        MainActivity.prmView.imperial = false;
                        break;
                    case 1:
                        MainActivity.prmView.imperial = true;
                        break;
                    default:
                }
                refresh();
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void askVerticalScale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_vertical_scale_dialog_title);
        builder.setSingleChoiceItems(R.array.select_vertical_scale_array, mSelectedVerticalScale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only rows 0 and 1 are mapped; any further row would leave vertScaleType as it
                // is.
                switch (which) {
                    case 0:
                        MainActivity.prmView.vertScaleType = 0;
                        break;
                    case 1:
                        MainActivity.prmView.vertScaleType = 1;
                        break;
                    default:
                }
                refresh();
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void askMarkerOrdering() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.user_activity_select_marker_order));
        builder.setSingleChoiceItems(R.array.marker_order_array, mSelectedOrder, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only rows 0 and 1 are mapped; any other index keeps the current markerOrder.
                switch (which) {
                    case 0:
                        MainActivity.prmView.markerOrder = 0;
                        break;
                    case 1:
                        MainActivity.prmView.markerOrder = 1;
                        break;
                    default:
                }

                refresh();
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void askMarkerStandard() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_marker_standard_dialog_title);
        // Names are listed in standardFiles order, so the tapped row index is stored directly as
        // the standard index.
        int n = MainActivity.mrk.standardFiles.size();
        String[] array = new String[n];
        for (int i = 0; i < n; i++) array[i] = MainActivity.mrk.standardFiles.get(i).standardName;
        builder.setSingleChoiceItems(array, MainActivity.prmView.userDefaultMarkersStandardIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.prmView.userDefaultMarkersStandardIndex = which;
                refresh();
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void askColorRadargram() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_radargram_color_title);
        // The entry order must match the stored selectedRadargramColor values and the mapping in
        // onCreate, because the row index is saved as the colour value.
        String[] array = new String[]{getString(R.string.user_activity_grey), getString(R.string.user_activity_temperature), getString(R.string.user_activity_rainbow), getString(R.string.user_activity_seafloor)};
        builder.setSingleChoiceItems(array, MainActivity.prmView.selectedRadargramColor, (dialog, which) -> {
            // The label is set here because refresh() does not update the colour label.
            colorRadargramTv.setText(array[which]);
            MainActivity.prmView.selectedRadargramColor = which;
            refresh();
            dialog.dismiss();
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Saves preferences at once instead of waiting for onPause, because it starts MainActivity
     * right away. restartDialogIsShowing is set before the save so the stored copy includes it.
     */
    public void askLanguage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getText(R.string.select_language_title));

        builder.setSingleChoiceItems(getResources().getStringArray(R.array.language_name_array), MainActivity.prmView.userLanguageIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.prmView.userLanguageIndex = which;
                MainActivity.prmView.restartDialogIsShowing = true;
                MainActivity.prmView.saveToSharedPref(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
                dialog.dismiss();
                Intent restartIntent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(restartIntent);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void askIpNumber() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // With cancel disabled, back and outside taps do nothing; only OK or Cancel closes the
        // dialog.
        builder.setCancelable(false);
        builder.setTitle("Set IP Address");
        // Reuses the project name dialog layout and its text field for the address input.
        View ipFileDialogView = getLayoutInflater().inflate(R.layout.dialog_project_name, null);
        builder.setView(ipFileDialogView);
        final TextView name = (TextView) ipFileDialogView.findViewById(R.id.ask_project_name_dialog_tv);
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // add a clickable Positive button to the alert message dialog
        builder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is stored as typed, with no format check; an empty field stores an
                // empty string.
                MainActivity.prmView.accessPointIp = name.getText().toString();
                // refresh
                refresh();
            }
        });

        // add a clickable Cancel button to the alert message dialog and acts in case it is clicked
        builder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // show the message dialog
        builder.show();
    }

    public void askProjectName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.select_sl_project_name_dialog_title);
        View projectNameDialogView = getLayoutInflater().inflate(R.layout.dialog_project_name, null);
        builder.setView(projectNameDialogView);
        final TextView name = (TextView) projectNameDialogView.findViewById(R.id.ask_project_name_dialog_tv);

        // add a clickable Positive button to the alert message dialog
        builder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The name is stored as typed; pressing OK on an empty field stores an empty
                // string as the project name.
                MainActivity.prmView.sl_project_name = name.getText().toString();
                // refresh
                refresh();
            }
        });

        // add a clickable Cancel button to the alert message dialog and acts in case it is clicked
        builder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // show the message dialog
        builder.show();
    }

    public void askoperatorName() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.set_operator_name_dialog_title);
        // Takes its input field from the password dialog layout and uses it for a plain name.
        View personNameDialogView = getLayoutInflater().inflate(R.layout.dialog_password, null);
        builder.setView(personNameDialogView);
        final TextView name = (TextView) personNameDialogView.findViewById(R.id.developersmode_password_input);

        // add a clickable Positive button to the alert message dialog
        builder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The operator name is stored as typed, including an empty string.
                MainActivity.prmView.operator_name = name.getText().toString();
                // refresh
                refresh();
            }
        });

        // add a clickable Cancel button to the alert message dialog and acts in case it is clicked
        builder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // show the message dialog
        builder.show();
    }

    public void askCompanyName() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.set_company_name_dialog_title);
        View personNameDialogView = getLayoutInflater().inflate(R.layout.dialog_password, null);
        builder.setView(personNameDialogView);
        final TextView name = (TextView) personNameDialogView.findViewById(R.id.developersmode_password_input);

        // add a clickable Positive button to the alert message dialog
        builder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The company name is stored as typed, including an empty string.
                MainActivity.prmView.company_name = name.getText().toString();
                // refresh
                refresh();
            }
        });

        // add a clickable Cancel button to the alert message dialog and acts in case it is clicked
        builder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // show the message dialog
        builder.show();
    }

    /**
     * Plays the device's default notification sound once.
     */
    private void playSound() {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
        r.play();
    }

    /**
     * Static, so it needs no activity instance, and its strings come from
     * MainActivity.MainContext. The project name becomes the antenna serial in decimal, for
     * example serial 1234 gives "1234". Map mode follows Play services availability. Marker order,
     * mirroring, hotspot mode, radargram colour, marker standard and language keep their current
     * values.
     */
    public static void restoreUserPreferences() {
        //restore user settings
        MainActivity.prmView.sl_project_name = Integer.toString(MainActivity.prmAnt.serial);
        MainActivity.prmView.imperial = false;
        MainActivity.prmView.vertScaleType = 0;
        MainActivity.prmView.generatePdf = true;
        MainActivity.prmView.autoZoom = true;
        MainActivity.prmView.operator_name = MainActivity.MainContext.getString(R.string.user_activity_default_name);
        MainActivity.prmView.company_name = MainActivity.MainContext.getString(R.string.user_activity_default_company);
        MainActivity.prmView.mapViewMode = MainActivity.isGooglePlayServicesEnabled;
        MainActivity.prmView.corporateLogoFileName = null;
    }

    /**
     * Nothing to capture on this screen, so the interface method does nothing.
     */
    @Override
    public void takeProjectScreenShot() {

    }

    @Override
    public void updateResult(String result) {
        // refresh the view activity
        refresh();
    }

    /**
     * Holds the passed context only through a weak reference, so the scan stops early when that
     * context has been collected. As an inner class it also calls the enclosing activity's
     * getApplicationContext() for the Wi-Fi service.
     */
    private final class Sniff extends AsyncTask<Void, Void, Void> {
        private final String TAG = "IP_DEBUG";
        private WeakReference<Context> mContextRef;

        public Sniff(Context context) {
            mContextRef = new WeakReference<Context>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Log.d(TAG, "Let's sniff the network");


            try {
                Context context = mContextRef.get();


                // If the context has been collected, the scan is skipped and the task returns at
                // once.
                if (context != null) {

                    ConnectivityManager cm = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

                    // The active network info is only logged; it does not steer the scan.
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    // Converts the Wi-Fi address, which is held as an int, to dotted form.
                    String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
                    Log.d(TAG, "activeNetwork: " + activeNetwork);
                    Log.d(TAG, "ipString: " + ip);


                    String prefix = ip.substring(0, ip.lastIndexOf(".") + 1);
                    Log.d(TAG, "prefix: " + prefix);

                    // Probes host numbers 0 to 254 one after another, each with a timeout of up to
                    // 1000 ms, so a silent subnet takes about 255 seconds in total.
                    for (int i = 0; i < 255; i++) {
                        String testIp = prefix + String.valueOf(i);

                        InetAddress address = InetAddress.getByName(testIp);
                        boolean reachable = address.isReachable(1000);
                        // The host name is resolved for every address, but it is only logged for
                        // reachable ones.
                        String hostName = address.getCanonicalHostName();

                        if (reachable)
                            Log.d(TAG, "Host: " + hostName + "(" + testIp + ") is reachable!");
                    }
                }

            } catch (Throwable t) {
                // Any exception, such as a failed lookup, ends the whole scan at that address; it
                // is only logged.
                Log.e(TAG, "Well that's not good.", t);
            }

            // The task hands no result on, and onPostExecute only calls the superclass.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }
}
