package se.fenronia.vp.ViewPoint;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import se.fenronia.vp.ViewPoint.newEngine.MeasurementFunctions;

/**
 * Main activity containing the main page. This page is the initial startup page
 * and navigator to other activities
 */
public class MainActivity extends AppCompatActivity implements DefaultLifecycleObserver {

    /**
     * Antenna parameters shared by every screen. Because the field is static it outlives this
     * activity; this class reads the antenna ID, name, channels and firmware versions from it.
     */
    public static ParametersAntenna prmAnt = new ParametersAntenna();
    /**
     * Interface and user settings. They are restored from the default shared preferences in
     * onCreate and written back with saveToSharedPref after each dialog that changes them.
     */
    public static ParametersInterface prmView = new ParametersInterface();
    public static Header hdr = new Header();
    public static TemperatureLogger temperatureLogger = new TemperatureLogger();
    public static Markers mrk = new Markers();
    public static CEthernet eth = new CEthernet();
    /**
     * Set to the current MainActivity instance in onCreate and again in onStart. It stays null
     * until the first onCreate gets past its permission and exit checks.
     */
    public static Context MainContext = null;
    public static InetAddress antennaIp = null;
    public static UDP_Client Client = new UDP_Client();
    public static AtomicBoolean measureMode = new AtomicBoolean(false);
    /**
     * Created in onCreate from bufferSize. The process lifecycle callbacks at the end of the class
     * start and stop it.
     */
    public static UDP_Server Server;
    public static NewUDPServer newUDPServer;
    /**
     * Created once per process in onCreate. Its connectionStatus is read as 0 for not connected, 1
     * for connecting and 2 for connected, and its active flag is switched off and on as other
     * screens open and close.
     */
    public static TestConnection tCon = null;
    public static InetAddress defaultGateWay,myGateWay;
    /**
     * Gates the helpers that post work from the background thread: they show dialogs or status
     * updates only while this is true. It is set true in onStart and onResume and false in onStop
     * and onDestroy; onPause clears it only after the first antenna connection.
     */
    public static boolean mainIsActive = true;
    public static int minScaleFactor = 1;
    /**
     * These start at 1 and are overwritten from the real display metrics in onCreate, where
     * minScaleFactor becomes 2.
     */
    public static int displayWidth = 1,displayHeight = 1, displayMaxWidth=1;

    /**
     * Latest fix from the GPS provider listener of startLocationUpdates. It is null until the
     * first update arrives.
     */
    public static Location mCurrentLocation;
    /**
     * Text describing the map state. onCreate sets it to the not-initialised text, and it is
     * replaced with the initiated text once the test marker and the zoom level are verified.
     */
    public static String googleMapIsReady;

    public static NewUDPClient newUDPClient;
    public static final int NEW_SERVER_PORT = 1364;
    public static final int SERVER_PORT = 1365;
    public static final String DATA_FOLDER_NAME = "ViewPoint Data";
    /**
     * The old name is used only to find a data folder left under it and rename it to
     * DATA_FOLDER_NAME; see createAndSetDataStorageFolder.
     */
    public static final String OLD_DATA_FOLDER_NAME = "XOver Data";
    /**
     * Set in onCreate to 1.5 times the longer screen side divided by minScaleFactor. For a 2400 px
     * long side that is 1.5 * 2400 / 2 = 1800.
     */
    public static int bufferSize;

    public static String currentProjectName;
    public static String currentProfileName;
    public static String previousProfileName;
    public static File currentProjectDirectory;

    public static ConnectivityManager connectivityManager;
    public static WifiManager wifiManager;
    /**
     * Last Wi-Fi/Ethernet network and last cellular network reported by the callbacks below. Each
     * is cleared to null only when that same network is lost.
     */
    public static Network network;
    public static Network mobileNetwork;

    /**
     * Updated as a side effect of getWiFiAPName.
     */
    public static int connectedNetworkId = 0;
    public static boolean traceArrowPopUpClickedClose = false;
    public static boolean traceSettingsPopUpClickedClose = false;


    public static boolean askToContinue = false;

    /**
     * All five paths are filled by createAndSetDataStorageFolder, which onCreate calls before any
     * asset copy or marker file setup uses them.
     */
    public static String dataFolderPath = "";
    public static String oldDataFolderPath = "";
    public static String customMarkerFilesFolderPath = "";
    /**
     * A path written for the user to read in dialogs; the code never opens it.
     */
    public static String dataFolderPathUserEdition = "";
    public static String parentToDataFolderPath = "";

    public static InetAddress androidDeviceIp;

    /**
     * Refreshed in every onStart from GoogleApiAvailability. Location updates, the location
     * settings check, the map warm-up and the map overview button all depend on it.
     */
    public static boolean isGooglePlayServicesEnabled = false;

    private ImageButton startProjectOverviewButton;

    private TextView mVersionText, mConnectionText, mFwStatusText, closeBanner;
    private LinearLayout banner;
    private Button bannerButton;
    private ImageView batteryView;

    private ImageButton startSingleLineButton,startMultiLineButton,startAntennaSettingsButton,startFilesButton;
    private ImageButton startUserPreferencesButton, startAppInformationButton;
    private String[] permissions;
    /**
     * Keeps askFactoryDefaults from being queued twice. It is set after that dialog is shown and
     * cleared in the dialog's OK handler.
     */
    boolean restoreDialogIsOpen = false;
    private ImageView logo;

    /**
     * Counts taps on the logo. At 10 it resets and toggles developer mode, and every onStart sets
     * it back to zero.
     */
    private int devModeCounter = 0;
    /**
     * Last status passed to updateConnectionInfo; it is -1 until the first call.
     */
    int connectedStatusUi = -1;
    /**
     * Both are fixed in onCreate. onStart compares versionCode with prmView.previousVersionCode to
     * detect a new install or an upgrade.
     */
    private int versionCode;
    private String versionName;
    /**
     * An instance field, so a closed banner shows again whenever a new instance of the activity is
     * created.
     */
    private boolean betaBannerHasbeenClosed = false;

    /**
     * Becomes true only when the FPGA asset copy succeeds, so a failed copy is tried again on the
     * next connected status update.
     */
    private boolean bundledFpgaCopied = false;
    /**
     * Set while a connection dialog is open so the per-second thread does not stack another one.
     * Only the dialog buttons clear it.
     */
    boolean connectDialogIsShowing = false;
    ImageButton connectImgBtn;
    ProgressBar connectProgress;

    /**
     * Text for the battery tooltip, rebuilt on every call of showBatteryLevelNew.
     */
    String batteryPercentageString = "0";
    String voltage = "0";
    String batteryMessage = "";

    /**
     * Kept so that onDestroy can unregister both callbacks.
     */
    private ConnectivityManager.NetworkCallback wifiOrEthernetNetworkCallback, mobileNetworkCallback;


    /**
     * Asks the system for a network with Wi-Fi or Ethernet transport. Transport types in one
     * request are alternatives, so either kind satisfies it. The callback stores the network in
     * the static network field, which isDeviceOnline reads.
     */
    public void requestWifiOrEthernetNetwork() {

        NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
        networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI); // For Wi-Fi connectivity
        networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET); // For Ethernet connectivity

        NetworkRequest networkRequest = networkRequestBuilder.build();

        connectivityManager.requestNetwork(networkRequest, wifiOrEthernetNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network availableNetwork) {
                super.onAvailable(availableNetwork);
                // Overwrites any network stored earlier, so the most recently available one wins.
                network = availableNetwork;
                Log.d("Network", "Wi-Fi or Ethernet network available");
            }

            @Override
            public void onLost(Network lostNetwork) {
                super.onLost(lostNetwork);

                // The lost network is compared with the stored one first, so losing some other
                // network does not drop the one still stored.
                if(lostNetwork.equals(network)){
                    network = null;
                }

                Log.d("Network", "Wi-Fi or Ethernet  network lost");
            }
        });
    }

    /**
     * Same pattern as requestWifiOrEthernetNetwork, for cellular transport. It fills
     * mobileNetwork, which isMobileNetworkOnline and bindToMobileNetwork read.
     */
    private void requestMobileNetwork() {

        NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
        networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR); // For Mobile connectivity
        NetworkRequest networkRequest = networkRequestBuilder.build();

        connectivityManager.requestNetwork(networkRequest, mobileNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network availableNetwork) {
                super.onAvailable(availableNetwork);
                mobileNetwork = availableNetwork;
                Log.d("Network", "Mobile network available");
            }

            @Override
            public void onLost(Network lostNetwork) {
                super.onLost(lostNetwork);

                // Clears the field only when the lost network is the one stored.
                if(lostNetwork.equals(mobileNetwork)){
                    mobileNetwork = null;
                }

                Log.d("Network", "Mobile network lost");
            }
        });
    }

    /**
     * Routes the process's traffic through the cellular network when one is known, and does
     * nothing while mobileNetwork is null. The bind runs on a new thread, so the caller returns at
     * once. The map warm-up calls it once the map is ready.
     */
    public static void bindToMobileNetwork() {
        if(mobileNetwork != null) {
            new Thread(()-> {
                connectivityManager.bindProcessToNetwork(mobileNetwork);
            }).start();
        }
    }

    /**
     * Passing null to bindProcessToNetwork removes the binding made by bindToMobileNetwork, so
     * traffic follows the system default network again. This also runs on its own thread.
     */
    public static void unbindNetwork() {
        new Thread(()-> {
            connectivityManager.bindProcessToNetwork(null);
        }).start();
    }

    LocationListener locationListenerGPS;
    LocationManager locationManager;
    /**
     * Needs Google Play services and fine or coarse location permission; otherwise it returns
     * without registering. Each call replaces the listener of the previous call.
     */
    private void startLocationUpdates() {

        // onResume calls this every time, so the steps below must cope with a listener left from
        // an earlier call.
        Log.d("which method?", "MainActivity.startLocationUpdates, isGooglePlayServicesEnabled = " + isGooglePlayServicesEnabled);

        if(isGooglePlayServicesEnabled) {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // The previous listener is removed before a new one is built; without this, each
            // resume would add one more registered listener.
            if (locationManager != null && locationListenerGPS != null) {
                locationManager.removeUpdates(locationListenerGPS);
            }
            locationListenerGPS = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {

                    // Every fix is stored, whether it is mocked or not.
                    mCurrentLocation = location;
                    Log.d("mock_debug", "new last known location: " + location.getLatitude() + ", " + location.getLongitude());

                    // Only mock fixes are passed on to the GPS parser, and only when the user
                    // chose the Android mock GPS mode; other fixes only update mCurrentLocation.
                    if (location.isFromMockProvider()) {
                        Log.d("mock_debug", "from mock");
                        if (prmView.selectedGpsMode == ParametersInterface.ANDROID_MOCK_GPS) {
                            Server.gps.ggaParseAndroidGPS(location, GPS.gps_fix); // only when GPS mode is android mock
                        }
                    }
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };


            // The manager is fetched after the removal check above, so that check uses the manager
            // from the previous call. On the first call it is null and removal is skipped.
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            // An exception from the request is printed and swallowed, and mCurrentLocation is left
            // unchanged.
            try {

                // A minimum time of 0 ms and a minimum distance of 0 m ask for every update the
                // GPS provider produces.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, locationListenerGPS);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks through Google Play services whether the device location settings can satisfy a
     * high-accuracy request with a 1 ms interval. A successful check does nothing. A resolvable
     * failure can show a dialog whose OK button starts the system resolution screen under request
     * code 66, and the result of that screen returns in onActivityResult.
     */
    protected void enableLocationSettings() {
        if(isGooglePlayServicesEnabled) {
            // Reassigns the locationRequest field that is declared next to the map code.
            locationRequest = com.google.android.gms.location.LocationRequest.create()
                    .setInterval(1).setFastestInterval(1)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            SettingsClient client = LocationServices.getSettingsClient(this);
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

            task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

                }
            });

            task.addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception ex) {
                    // Only a ResolvableApiException can be shown to the user; other failures are
                    // ignored.
                    if (ex instanceof ResolvableApiException) {
                        // The dialog appears only when the mock GPS mode is not selected and
                        // posSystemMode is not 1; otherwise the failure is dropped silently.
                        if ((prmView.selectedGpsMode != ParametersInterface.ANDROID_MOCK_GPS) // GPS location is not needed
                                && (prmView.posSystemMode != 1)) {

                            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();

                            alertDialog.setTitle(getString(R.string.main_activity_location_off));

                            alertDialog.setMessage(getString(R.string.main_activity_need_location_enabled));

                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok_button_text),
                                    new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                ResolvableApiException resolvable = (ResolvableApiException) ex;
                                                // Request code 66 must match the case in
                                                // onActivityResult.
                                                resolvable.startResolutionForResult(MainActivity.this, 66);
                                            } catch (IntentSender.SendIntentException sendEx) {
                                                // Ignore the error
                                            }
                                        }
                                    });

                            alertDialog.show();
                        }
                    }
                }
            });
        }
    }

    /**
     * For request 66, any result other than RESULT_OK, such as the user backing out, runs the
     * settings check again, which can show the dialog once more. The loop ends when the user
     * accepts or the dialog conditions in enableLocationSettings stop holding.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Check for the integer request code originally supplied to startResolutionForResult().
        switch (requestCode) {
            case 66:
                if (Activity.RESULT_OK != resultCode) {
                    enableLocationSettings();
                }
                break;
        }
    }

    /**
     * Returns true only when every entry of the permissions array, which onCreate chooses by SDK
     * level, is granted. It must not run before onCreate fills that array.
     */
    private boolean arePermissionsEnabled(){

        for(String permission : permissions){
            if(checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    /**
     * Requests only the permissions that are still missing, under request code 101, which
     * onRequestPermissionsResult handles.
     */
    private void requestMultiplePermissions(){

        List<String> remainingPermissions = new ArrayList<>();

        for(String permission : permissions){
            if(checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
                remainingPermissions.add(permission);
            }
        }

        requestPermissions(remainingPermissions.toArray(new String[remainingPermissions.size()]),101);

    }

    /**
     * At the first denied permission it shows one dialog and returns. The marker setup and
     * first-install steps further down therefore run only when every permission in this request
     * came back granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == 101){

            for(int i=0;i<grantResults.length;i++){
                if(grantResults[i]!= PackageManager.PERMISSION_GRANTED){

                    // A rationale being available means the user can still be asked, so OK simply
                    // requests the missing permissions again.
                    if(shouldShowRequestPermissionRationale(permissions[i])){

                        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle(R.string.permission_dialog_title);
                        alertDialog.setMessage(getResources().getString(R.string.permission_dialog_message));

                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text),
                                (dialog, which) -> requestMultiplePermissions());

                        alertDialog.show();
                    }

                    // Without a rationale the system will not ask again. OK then restarts this
                    // activity with CLEAR_TOP and the EXIT extra, which onCreate treats as a
                    // request to finish.
                    if(!shouldShowRequestPermissionRationale(permissions[i])){

                        Log.d("SdkUpgrade","The missing permissions are: "+permissions[i]);

                        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle(R.string.permission_dialog_title);
                        alertDialog.setMessage(getResources().getString(R.string.permission_dialog_message)+"\n"+
                        getResources().getString(R.string.permission_dialog_not_accepted_message));

                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                                getResources().getString(R.string.ok_button_text),
                                (dialog, which) -> {
                                dialog.dismiss();
                                Intent restartIntent = new Intent(getApplicationContext(), MainActivity.class);
                                restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                restartIntent.putExtra("EXIT", true);
                                startActivity(restartIntent);
                                });

                        alertDialog.show();
                    }

                    return;
                }
            }

            // Marker files need storage access, so when permissions were missing at start they are
            // set up here instead of in onCreate.
            createCustomMarkerFiles();

            // Shown on a first install without Play services; prmView.installed is still false at
            // this point.
            if(!prmView.installed){
                if(!MainActivity.isGooglePlayServicesEnabled) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setTitle(getString(R.string.main_activity_android_location));
                    alertDialogBuilder.setMessage(getString(R.string.main_activity_please_allow_location));
                    alertDialogBuilder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.cancel();
                        }
                    });

                    alertDialogBuilder.show();
                }
            }

            Log.d("remnant_debug", "prmView.installed = " + prmView.installed);

            // First-install copy of the bundled example data and firmware. installed is then
            // saved, so the copy happens only once.
            if(!prmView.installed) {

                //create example folder
                copyAssetFolder(getAssets(), "example_data", dataFolderPath + "/Example Data");
                //create firmware folder
                copyAssetFolder(getAssets(), "Firmware", parentToDataFolderPath + "/Firmware");

                prmView.installed = true;
                SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                prmView.saveToSharedPref(sPref);
            }
        }
    }

    /**
     * Rebuilds the marker lists. It clears the standard list, makes sure the custom markers folder
     * exists, asks mrk to create an empty custom marker file when no entry named CUSTOM is found
     * there, and then loads the standard and custom files. It relies on
     * customMarkerFilesFolderPath having been set by createAndSetDataStorageFolder.
     */
    private void createCustomMarkerFiles() {

        Log.d("createCustomMarkerFiles", "createCustomMarkerFiles: ");
        // Cleared before loadMarkerStandardFiles below fills it again.
        mrk.standardFiles.clear();

        File markerFilesDirectory = new File(customMarkerFilesFolderPath);
        if (!markerFilesDirectory.exists()) {
            try {
                // This uses mkdir, not mkdirs, so the parent folder must already exist.
                if (markerFilesDirectory.mkdir()) {
                    Log.d("writeMarkerCustomFiles", "Directory created");
                } else {
                    Log.d("writeMarkerCustomFiles", "Directory creating error");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        boolean customMarkerFileFound = false;
        File[] files = markerFilesDirectory.listFiles();
        for (File tmpf : files) {
            // The match is on the exact name CUSTOM, without an extension.
            if (tmpf.getName().equals("CUSTOM")) {
                customMarkerFileFound = true;
                break;
            }
        }

        if (!customMarkerFileFound) {
            mrk.createEmptyMarkerCustomFile();
        }

        mrk.loadMarkerStandardFiles(getApplicationContext());
        mrk.loadMarkerCustomFiles(getApplicationContext());
    }

    /**
     * Chooses the data, marker and parent folders by Android version: from Android 11 the
     * app-specific external files folder, and on earlier versions the root of external storage. A
     * folder under the old name is renamed to the new name when only the old one exists, and
     * afterwards the data folder is created if it is still missing.
     */
    private void createAndSetDataStorageFolder(){

        // If Android 11 or later
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            parentToDataFolderPath = ""+getExternalFilesDir(null).getAbsolutePath();
            dataFolderPath = getExternalFilesDir(null).getAbsolutePath() + "/" + DATA_FOLDER_NAME;
            customMarkerFilesFolderPath = getExternalFilesDir(null).getAbsolutePath() + "/" + "Custom Markers";
            dataFolderPathUserEdition = "Internal Storage/Android/data/se.fenronia.viewpoint/files/" + DATA_FOLDER_NAME;
        // If Android 10 or earlier
        }else{
            parentToDataFolderPath = ""+Environment.getExternalStorageDirectory();
            dataFolderPath = Environment.getExternalStorageDirectory() + "/" + DATA_FOLDER_NAME;
            customMarkerFilesFolderPath = Environment.getExternalStorageDirectory() + "/" + "Custom Markers";
            dataFolderPathUserEdition = "Internal Storage/" + DATA_FOLDER_NAME;
        }

        Log.d("data_folder_debug", "dataFolderPath: " + dataFolderPath);

        // The old folder is always looked for at the root of external storage, whatever the
        // Android version.
        oldDataFolderPath = Environment.getExternalStorageDirectory() + "/" + OLD_DATA_FOLDER_NAME;

        Log.d("data_folder_debug", "oldDataFolderPath: " + oldDataFolderPath);

        File oldDataFolder = new File(oldDataFolderPath);
        File dataFolder = new File(dataFolderPath);

        // Check if XOver Data exists, and then rename it.
        if(oldDataFolder.isDirectory() && oldDataFolder.exists() && !dataFolder.isDirectory() && !dataFolder.exists()) {
            // Renaming keeps the user's existing data under the new name. askRenameFolder tells
            // the user only when the rename succeeds.
            boolean rename = oldDataFolder.renameTo(dataFolder);
            if(rename) {
                Log.d("data_folder_debug", "XOver Data has been renamed to: ViewPoint Data");

                askRenameFolder();
            } else {
                Log.d("data_folder_debug", "renaming failed");
            }
        }

        if(dataFolder.isDirectory() && dataFolder.exists()) {
            Log.d("data_folder_debug", DATA_FOLDER_NAME + " already exist.");
        } else {
            // mkdirs also creates any missing parents; a failure is only logged.
            boolean result = dataFolder.mkdirs();
            if(result) {
                Log.d("data_folder_debug", DATA_FOLDER_NAME + " have been created.");
            } else {
                Log.d("data_folder_debug", DATA_FOLDER_NAME + " is not created");
            }
        }
    }

    /**
     * Opens a PDF stored in the parent of the data folder in another app, through the app's
     * FileProvider authority, and grants that app read access to the content URI. startActivity
     * throws ActivityNotFoundException when no installed app handles PDF viewing.
     */
    void openPdf(String pdfName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(parentToDataFolderPath + "/" + pdfName);
        Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), "se.fenronia.viewpoint.provider", file);
        intent.setDataAndType(fileUri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Only forwards to the superclass. The platform calls it only for configuration changes that
     * the manifest declares as handled, and those changes do not recreate the activity.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Which method", "MainActivity.onCreate has been called.");
        // The status bar is made translucent before the layout is set. The unnumbered line that
        // follows registers this activity with the lifecycle of the whole app, so
        // onStart(LifecycleOwner) and onStop(LifecycleOwner) at the end of the class fire on
        // foreground and background, separately from this activity's own onStart and onStop.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // --- get the lifecycle of the app
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // From Android 12 (S) the Bluetooth connect permission is requested and external storage
        // write is not; older versions request write access instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.BLUETOOTH_CONNECT};
        }
        else {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_WIFI_STATE};
        }
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Preferences are restored before anything reads prmView, such as the access point address
        // and developer mode used below.
        prmView.restoreFromSharedPref(sPref);
        ConfigMLProjectActivity.restoreFromSharedPref(sPref);

        newUDPClient = new NewUDPClient(getApplicationContext());

        Log.d("restart_debug", "onCreate: ");
        // ---screen
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes the system bars, so these are the full panel size in pixels.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;
        minScaleFactor = 2;
        // Example: a 1080 x 2400 panel gives displayMaxWidth = 2400 / 2 = 1200 and bufferSize =
        // (int)(1.5 * 2400 / 2) = 1800.
        displayMaxWidth = (Math.max(metrics.widthPixels, metrics.heightPixels)/minScaleFactor);
        bufferSize = (int)(1.5f*Math.max(metrics.widthPixels, metrics.heightPixels)/minScaleFactor);
        Log.d("setup_game_view_debug", "displayWidth: " + displayWidth);
        Log.d("setup_game_view_debug", "displayHeight: " + displayHeight);
        Log.d("setup_game_view_debug", "bufferSize: " + bufferSize);
        Log.d("setup_game_view_debug", "minScaleFactor: " + minScaleFactor);
        Log.d("setup_game_view_debug", "displayMaxWidth: " + displayMaxWidth);

        // Server takes bufferSize, so it must be built after the metrics above.
        Server = new UDP_Server(bufferSize, getApplicationContext());
        newUDPServer = new NewUDPServer();
        // Paths are set here, before the permission branch below uses parentToDataFolderPath and
        // customMarkerFilesFolderPath.
        createAndSetDataStorageFolder();

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // finish() does not end this method, so onCreate returns right after it.
        if (getIntent().getExtras() != null) {
            // The EXIT extra is set by the restart intent of the denied-permission dialog.
            if (getIntent().getExtras().getBoolean("EXIT", false)) {
                finish();
                return;
            }
        }
        setContentView(R.layout.activity_main);

        getSupportActionBar().hide();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // With permissions already granted the setup runs now; otherwise it waits for
        // onRequestPermissionsResult.
        if(arePermissionsEnabled()){
            createCustomMarkerFiles();
            // note: This does not verify if this is the first launch!
            copyAssetFolder(getAssets(), "Firmware", parentToDataFolderPath + "/Firmware");
        }
        else{
            requestMultiplePermissions();
        }

        // Both gateways start as the radar address of the user settings (accessPointIp). onStart
        // copies defaultGateWay into myGateWay while an upgrade confirmation is pending.
        try {
            // getByName throws for an address it cannot resolve. The exception is printed and the
            // gateway keeps its earlier value, which is null on the first run of the process.
            defaultGateWay = InetAddress.getByName(prmView.accessPointIp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            myGateWay = InetAddress.getByName(prmView.accessPointIp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MainContext = this;

        // Set by hand here. onStart compares versionCode with the previous version saved in the
        // preferences.
        versionName = "1.4.21";
        versionCode = 23464;
        mVersionText = findViewById(R.id.version);
        mVersionText.setVisibility(View.VISIBLE);

        banner = findViewById(R.id.banner);
        banner.setVisibility(View.GONE);
        // The banner is hidden first and shown again only if it has not been closed in this
        // instance and the first locale's language is not Chinese.
        if(!betaBannerHasbeenClosed && !"zh".equals(getResources().getConfiguration().getLocales().get(0).getLanguage())) {
            banner.setVisibility(View.VISIBLE);
        }

        bannerButton = findViewById(R.id.bannerButton);
        bannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a store page in whichever app handles the view intent; if none does, a
                // toast is shown instead.
                Intent intent  = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.example.viewpoint2&hl=en-US"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "Unable to open Google Play.", Toast.LENGTH_LONG).show();
                }
            }
        });

        TextView infoButton = findViewById(R.id.bannerMoreInfo);
        infoButton.setPaintFlags(infoButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        infoButton.setOnClickListener(view -> {
            Intent intent  = new Intent(Intent.ACTION_VIEW,Uri.parse("https://vendor.example/viewpoint-2/"));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(MainActivity.this, "Unable to open website.", Toast.LENGTH_LONG).show();
            }
        });

        closeBanner = findViewById(R.id.closeButton);
        closeBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                banner.setVisibility(View.GONE);
                betaBannerHasbeenClosed = true;
            }
        });
        mConnectionText = findViewById(R.id.connection_text);
        mFwStatusText = findViewById(R.id.fw_status_text);

        startSingleLineButton = findViewById(R.id.singleLineProjectButton);
        startSingleLineButton.setOnClickListener(view -> {
            // The project buttons act only while connected (status 2). updateConnectionInfo also
            // greys them out in the other states.
            if (tCon.connectionStatus == 2) {
                // projectType is static and is read by the screens that follow, so it is set
                // before the activity starts.
                MeasurementFunctions.projectType = MeasurementFunctions.ProjectType.S_LINE;
                Intent selectProjectIntent = new Intent(getApplicationContext(), SelectProjectActivity.class);
                startActivity(selectProjectIntent);
            }
        });

        startMultiLineButton = findViewById(R.id.multiLineProjectButton);
        startMultiLineButton.setOnClickListener(view -> {
            if (tCon.connectionStatus == 2) {
                MeasurementFunctions.projectType = MeasurementFunctions.ProjectType.M_LINE;
                Intent selectProjectIntent = new Intent(this, SelectProjectActivity.class);
                startActivity(selectProjectIntent);
            }
        });

        startAntennaSettingsButton = findViewById(R.id.antennaSettingsButton);
        startAntennaSettingsButton.setOnClickListener(view -> {
            if (tCon.connectionStatus == 2) {
                Intent antennaSettingsintent = new Intent(this, AntennaSettingsActivity.class);
                startActivity(antennaSettingsintent);
            }
        });

        startFilesButton = findViewById(R.id.fileExplorerButton);
        startFilesButton.setOnClickListener(view -> {
            // The file browser works without an antenna, so it always opens; connection polling is
            // paused first.
            tCon.setActive(false);
            MeasurementFunctions.projectType = MeasurementFunctions.ProjectType.FILE_MODE;
            Intent filesActivityIntent = new Intent(this, FilesActivity.class);
            startActivity(filesActivityIntent);
        });

        googleMapIsReady = getString(R.string.main_activity_map_not_initialized);
        startProjectOverviewButton = findViewById(R.id.projectOverViewImgBtn);
        // Disabled and greyed until updateConnectionInfo finds that Play services are available.
        startProjectOverviewButton.setEnabled(false);
        // MULTIPLY with an opaque colour of 128 per channel roughly halves every colour channel,
        // giving the dimmed look used for all disabled buttons here.
        startProjectOverviewButton.getDrawable().setColorFilter(Color.argb(255,128,128,128), PorterDuff.Mode.MULTIPLY);

        startProjectOverviewButton.setOnClickListener(view -> {
            if (MainActivity.isGooglePlayServicesEnabled){
                tCon.setActive(false);
                Intent android_map_intent = new Intent(this, Map.class);
                startActivity(android_map_intent);
            } else {
                Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.main_activity_play_service_not_installed), Toast.LENGTH_SHORT).show();
            }
        });

        startUserPreferencesButton = findViewById(R.id.user_settings_button);
        startUserPreferencesButton.setOnClickListener(view -> {
            Intent userPreferencesActivityIntent = new Intent(this, UserSettingsActivity.class);
            startActivity(userPreferencesActivityIntent);
        });

        startAppInformationButton = findViewById(R.id.appInformationButton);
        startAppInformationButton.setOnClickListener(view -> {
            Intent launchAboutActivityIntent = new Intent(this, HelpWindow.class);
            startActivity(launchAboutActivityIntent);
        });


        connectImgBtn = findViewById(R.id.main_connect_imgbtn);
        connectImgBtn.setOnClickListener(view->{
            // Manual connect: marks the tCon timer as not started and sets tCon active, so a fresh
            // connection attempt begins.
            tCon.connectTimerHasNotStarted=true;
            tCon.active = true;
        });

        connectProgress = findViewById(R.id.main_connect_progressbar);
        batteryView = (ImageView) findViewById(R.id.imageBattery);

        // ---developers mode
        logo = findViewById(R.id.logo);
        logo.setOnClickListener(view ->{
            devModeCounter++;
            // Ten taps either ask for the password to turn developer mode on, or turn it off at
            // once and save the change.
            if(devModeCounter==10){
                devModeCounter = 0;
                if(!prmView.developerMode){
                    askActivateDevelopersMode();
                }else{
                    prmView.developerMode = false;
                    Toast.makeText(this, this.getResources().getString(R.string.developers_mode_inactivated_text), Toast.LENGTH_SHORT).show();
                    prmView.saveToSharedPref(sPref);
                    devModeCounter = 0;
                }
            }
        });

        // tCon is static, so a recreated activity reuses the thread already running; only the
        // first creation starts one.
        if (tCon == null){
            tCon = new TestConnection(this);
            tCon.setRunning(true);
            tCon.start();
        }

        // connectivityManager must be set before the two network requests that follow.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        requestWifiOrEthernetNetwork();
        requestMobileNetwork();
    }

    /**
     * Builds the status text and button states for a tCon status. Status 0 shows the connect
     * button and disables the project and antenna buttons. Status 1 shows the progress bar. Status
     * 2 enables the buttons only for supported antennas and lists the active channels. The map
     * line and the overview button depend on Play services. Any other status leaves the text empty
     * apart from the map line. It must run on the UI thread; the background thread reaches it
     * through updateConnectionInfoFromUiThread.
     */
    public void updateConnectionInfo(int connectStatus) {
        Log.d("which method?", "MainActivity.updateConnectionInfo has been called");
        String statusText = "";
        switch (connectStatus){
            case 0: // not connected
                connectImgBtn.setVisibility(View.VISIBLE);
                connectProgress.setVisibility(View.GONE);
                if(prmView.developerMode) {
                    // Developer mode adds the SSID and network ID that the platform currently
                    // reports.
                    statusText = this.getResources().getString(R.string.not_connected_text) + "\nssid: "+ wifiManager.getConnectionInfo().getSSID() + "\n network id: " + wifiManager.getConnectionInfo().getNetworkId();
                }else {
                    statusText = this.getResources().getString(R.string.not_connected_text);
                }
                startSingleLineButton.setEnabled(false);
                startSingleLineButton.getDrawable().setColorFilter(Color.argb(255,128,128,128), PorterDuff.Mode.MULTIPLY);
                startMultiLineButton.setEnabled(false);
                startMultiLineButton.getDrawable().setColorFilter(Color.argb(255,128,128,128), PorterDuff.Mode.MULTIPLY);
                startAntennaSettingsButton.setEnabled(false);
                startAntennaSettingsButton.getDrawable().setColorFilter(Color.argb(255,128,128,128), PorterDuff.Mode.MULTIPLY);
                break;
            case 1: // connecting
                connectImgBtn.setVisibility(View.GONE);
                connectProgress.setVisibility(View.VISIBLE);
                if(prmView.developerMode){
                    statusText = "Connecting to: " + "\nssid: " + wifiManager.getConnectionInfo().getSSID() + "\n network id: " + wifiManager.getConnectionInfo().getNetworkId();
                }else {
                    statusText = getString(R.string.main_activity_connecting);
                }
                startSingleLineButton.setEnabled(false);
                startSingleLineButton.getDrawable().setColorFilter(Color.argb(255,128,128,128), PorterDuff.Mode.MULTIPLY);
                startMultiLineButton.setEnabled(false);
                startMultiLineButton.getDrawable().setColorFilter(Color.argb(255,128,128,128), PorterDuff.Mode.MULTIPLY);
                startAntennaSettingsButton.setEnabled(false);
                startAntennaSettingsButton.getDrawable().setColorFilter(Color.argb(255,128,128,128), PorterDuff.Mode.MULTIPLY);
                break;
            case 2: // connected
                // For antenna ID 730, the bundled FPGA folder is copied once per activity instance
                // when permissions allow; a failed copy is tried again on the next call.
                if(prmAnt.aID == 730 && !bundledFpgaCopied && arePermissionsEnabled()) {
                    bundledFpgaCopied = copyAssetFolder(getAssets(), "FPGA", parentToDataFolderPath + "/FPGA");
                }
                connectImgBtn.setVisibility(View.GONE);
                connectProgress.setVisibility(View.GONE);
                // IDs 45 and 46 count as unsupported: the antenna is connected, but the project
                // and settings buttons stay greyed.
                boolean isAntennaSupported = prmAnt.aID != 45 && prmAnt.aID != 46;
                startSingleLineButton.setEnabled(isAntennaSupported);
                startMultiLineButton.setEnabled(isAntennaSupported);
                startAntennaSettingsButton.setEnabled(isAntennaSupported);
                if (isAntennaSupported) {
                    startSingleLineButton.getDrawable().clearColorFilter();
                    startMultiLineButton.getDrawable().clearColorFilter();
                    startAntennaSettingsButton.getDrawable().clearColorFilter();
                } else {
                    startSingleLineButton.getDrawable().setColorFilter(Color.argb(255,128,128,128), PorterDuff.Mode.MULTIPLY);
                    startMultiLineButton.getDrawable().setColorFilter(Color.argb(255,128,128,128), PorterDuff.Mode.MULTIPLY);
                    startAntennaSettingsButton.getDrawable().setColorFilter(Color.argb(255,128,128,128), PorterDuff.Mode.MULTIPLY);
                }
                String chTmp = "";
                // Channel lines are skipped for IDs 800 and 600. For other IDs, channel 1 is
                // listed before channel 0, and each appears only when the antenna allows it and
                // the user settings have it active.
                if(prmAnt.aID != 800 && prmAnt.aID != 600) {
                    if (prmAnt.chnAllowed[1] && prmView.chnActive[1]) {
                        // The cast to int truncates the frequency, so 399.9 shows as 399.
                        chTmp += (int) prmAnt.channel[1].ant_freq + " " + getString(R.string.MHz_text) + " " + getString(R.string.activated_text) + "\n";
                    }
                    if (prmAnt.chnAllowed[0] && prmView.chnActive[0]) {
                        chTmp += (int) prmAnt.channel[0].ant_freq + " " + getString(R.string.MHz_text) + " " + getString(R.string.activated_text) + "\n";
                    }
                }
                if(prmView.developerMode){
                    String gpsText;
                    // gpsMode 0 overrides the selected mode. The Bluetooth device name is appended
                    // only while tCon reports a Bluetooth device connected.
                    if (prmView.gpsMode == 0){
                        gpsText = "GPS Disabled (0)";
                    } else if ((prmView.selectedGpsMode == ParametersInterface.BLUETOOTH_GPS) && tCon.bluetoothDeviceConnected) {
                        // selectedGpsMode is used as an index into the select_gps_array resource,
                        // so the order of that array must match the mode constants.
                        gpsText = getResources().getStringArray(R.array.select_gps_array)[prmView.selectedGpsMode] + " (" + prmView.bluetoothGpsName + ")";
                    } else {
                        gpsText = getResources().getStringArray(R.array.select_gps_array)[prmView.selectedGpsMode];
                    }
                    statusText = getText(R.string.connected_to_text) + " " +prmAnt.antennaName +"\n" + chTmp + getString(R.string.wifi_text) + hdr.sSerial + "\nssid: " +  wifiManager.getConnectionInfo().getSSID() + "\nnetwork id: " + wifiManager.getConnectionInfo().getNetworkId() + "\nGPS: " + gpsText;
                }else {
                    statusText = getText(R.string.connected_to_text) + " " +prmAnt.antennaName +"\n" + chTmp;
                }
                break;
        }

        // The unsupported-antenna note is appended after the switch, so it comes after the
        // developer details as well.
        if (connectStatus == 2) {
            boolean isAntennaSupported = prmAnt.aID != 45 && prmAnt.aID != 46;
            if(!isAntennaSupported){
                statusText += "\n"+getString(R.string.unsupported_antenna_message);
            }
        }

        // network message
        if(isGooglePlayServicesEnabled){
            // The map line reads not initiated until mapIsReady is true; after that it reads
            // online if either the Wi-Fi/Ethernet network or the mobile network has validated
            // internet, and offline otherwise.
            if(!prmView.mapIsReady) {
                statusText += "\n" + getText(R.string.google_not_initiated);
            } else if (isDeviceOnline() || isMobileNetworkOnline()) {
                statusText += "\n" + getText(R.string.google_online);
            } else {
                statusText += "\n" + getText(R.string.google_offline);
            }
            // The overview button is enabled as soon as Play services exist, even before the map
            // is ready, and this method never disables it again.
            startProjectOverviewButton.setEnabled(true);
            startProjectOverviewButton.getDrawable().clearColorFilter();
        }

        mConnectionText.setText(statusText);
        connectedStatusUi = connectStatus;
        setFwStatusText(connectStatus);
    }

    /**
     * Clears the firmware line. In developer mode while connected, it fills the line for the beta,
     * old and issue results of prmAnt.isMcuFirmwareLatest; any other result leaves the line empty
     * but still turns its colour red.
     */
    public void setFwStatusText(int connectStatus) {
        mFwStatusText.setText("");
        if (prmView.developerMode && connectStatus == 2) {
            ParametersAntenna.mcuFwStatus status = prmAnt.isMcuFirmwareLatest(this);
            Log.d("fw_file_status", status.name());
            switch (status) {
                case beta:
                    // Integer.toHexString gives lowercase hex without leading zeros, so 0x0102
                    // prints as 102.
                    mFwStatusText.setText("BEWARE, BETA" + " FIRMWARE " + Integer.toHexString(prmAnt.fw_version));
                    break;
                case old:
                    mFwStatusText.setText("BEWARE, OLD" + " FIRMWARE (" + Integer.toHexString(prmAnt.fw_version) + "), NEWER VERSION AVAILABLE");
                    break;
                case issue:
                    mFwStatusText.setText("ISSUE CHECKING FIRMWARE STATUS");
                    break;
            }
            mFwStatusText.setTextColor(Color.RED);
        }
    }
    /**
     * Maps the language of the system locale to the index stored in prmView: 3 for Chinese, 2 for
     * French and 0 for any other language. Index 3 is the value interceptWheelTranslation checks.
     */
    private void setLanguageIndex(){
        if(Resources.getSystem().getConfiguration().locale.getLanguage().equals("zh")){
            prmView.userLanguageIndex = 3;
        }else if(Resources.getSystem().getConfiguration().locale.getLanguage().equals("fr")){
            prmView.userLanguageIndex = 2;
        }else{
            prmView.userLanguageIndex = 0;
        }
    }

    /**
     * Runs every time the screen becomes visible. It refreshes the language and Play services
     * state, starts the map warm-up while the map is not ready, shows any pending EULA, restart
     * and version dialogs, checks the location settings again, records the current version,
     * reactivates tCon and starts the status thread unless it is already running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        setLanguageIndex();
        isGooglePlayServicesEnabled = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
        if(!isGooglePlayServicesEnabled){
            // Without Play services, map view mode is forced off.
            prmView.mapViewMode = false;
        }

        if (!(prmView.mapIsReady) && isGooglePlayServicesEnabled) {
            initGoogleMapFrameworkToMakeItUsableOfflineLaterOnMainThread();
        }

        // A newer build forces the EULA to be accepted again. This check must come before
        // previousVersionCode is updated further down.
        if (versionCode > prmView.previousVersionCode) {
            prmView.eulaHasBeenAccepted = false;
        }
        if(!prmView.eulaHasBeenAccepted) {
            askEula();
        }

        if (prmView.confirmFirmwareUpgrade || prmView.confirmFPGAUpgrade) {
            // While an upgrade confirmation is pending, myGateWay is reset to the default gateway.
            myGateWay = defaultGateWay;
        }

        // if the restart dialog was showing when the app was stopped, show it again.
        if (prmView.restartDialogIsShowing ){
            askRestart();
        }
        // Hotspot mode is withdrawn whenever the access point is off; nothing here turns it back
        // on.
        if(!isMobileHotspotIsActivated()){
            prmView.isHotSpotModeAllowed = false;
        }

        MainContext = this;
        mainIsActive = true;

        devModeCounter = 0;

        enableLocationSettings();

        // When a separate, older app package is installed, a conflict notice is shown on every
        // start.
        if (MainActivity.isAppInstalled(getApplicationContext(),"se.imemo.mrestyler.gpradar")) {
            showEarlierVersionOfAppInstalledInfo();
        }

        // On a version change the first-connection flag is cleared, so the next connection asks
        // about factory defaults again. Users upgrading from a saved version between 1 and 2219 on
        // Android 11 or later are shown where the data folder now lives. Example: a previous
        // version of 2100 on Android 12 shows the notice; a previous version of 0, a fresh
        // install, does not.
        if (versionCode > prmView.previousVersionCode){
            prmView.firstAntennaConnectionAfterInstallation = false;
            if(prmView.previousVersionCode != 0 && prmView.previousVersionCode < 2220){
                // only on Android 11 or later
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    showStorageFolderInfo();
                }
            }
            // previousVersionCode is updated in memory only. It reaches storage with the next
            // saveToSharedPref.
            prmView.previousVersionCode = versionCode;
        }
        mVersionText.setText(getText(R.string.version) + " " +versionName);

        // -1 marks the battery level as unknown until tCon reports again, so showBatteryLevelNew
        // draws only the grey outline.
        tCon.batteryLevel = -1;
        tCon.setActive(true);
        mainIsActive = true;

        // The thread keeps running through onStop, and this flag stops onStart from starting a
        // second one. Only onDestroy ends it.
        if(!updateConnectionInfoThreadIsRunning) {
            startConnectionInfoUpdateThread();
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, and
     * that is turned into false. From Android 11, package visibility rules can hide installed apps
     * that the manifest does not declare, and this then also returns false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Deletes a file, or a folder tree depth first, stopping at the first failure; anything
     * deleted before that stays deleted. It returns false for null and for a path that is neither
     * a file nor a folder.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();

            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }


    /**
     * The menu is inflated even though onCreate hides the support action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Use the current menu with the action bars items
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * mainIsActive is cleared on pause only once firstAntennaConnectionAfterInstallation is true;
     * before that, background dialogs can still be posted while the screen is paused. tCon polling
     * is paused in both cases.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("which method?", "MainActivity.onPause has been called.");

        if(prmView.firstAntennaConnectionAfterInstallation){
            mainIsActive = false;
        }
        if (tCon != null){
            tCon.setActive(false);
        }
    }

    /**
     * Refreshes the status from the current tCon state straight away instead of waiting for the
     * next thread tick. It also registers the GPS listener again, resumes polling and lets the
     * Bluetooth GPS connect thread continue.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("which method?", "MainActivity.onResume has been called.");
        mainIsActive = true;
        updateConnectionInfo(tCon.connectionStatus);
        startLocationUpdates();
        tCon.setActive(true);
        Server.gps.bluetoothGps.connectBluetoothThreadIsPaused = false;
    }
    @Override
    protected void onStop() {
        super.onStop();
        Log.d("which method?", "MainActivity.onStop has been called.");
        // Only clears the active flag. Polling and the status thread keep running; the thread
        // simply skips its work while the flag is false.
        mainIsActive = false;
    }

    /**
     * Ends the status thread at its next check, removes the GPS listener and unregisters both
     * network callbacks. The static network fields keep their last values.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("which method?", "MainActivity.onDestroy has been called.");
        mainIsActive = false;
        updateConnectionInfoThreadIsRunning = false;
        if (locationManager != null && locationListenerGPS != null) {
            locationManager.removeUpdates(locationListenerGPS);
        }
        // The instance that replaces this one observes the app's foreground instead.
        if (isChangingConfigurations()) ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        if (wifiOrEthernetNetworkCallback != null) {
            connectivityManager.unregisterNetworkCallback(wifiOrEthernetNetworkCallback);
        }
        if (mobileNetworkCallback != null) {
            connectivityManager.unregisterNetworkCallback(mobileNetworkCallback);
        }
    }

    /**
     * Only logs; the bundle holds nothing beyond what the superclass saves.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
            Log.w(getClass().getName(), "Saving to RAM");

        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * The settings item is consumed without doing anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the SSID of the current Wi-Fi connection, or Unknown Wi-Fi when wifiManager or its
     * connection info is null, and records the network ID in connectedNetworkId. The platform
     * reports the SSID wrapped in double quotes and can hide it without location permission.
     */
    private String getWiFiAPName() {
        final Context context = this.getApplicationContext();
        String newSsid = "Unknown Wi-Fi";

        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                connectedNetworkId = info.getNetworkId();
                newSsid = info.getSSID();
                Log.d("wifi_debug", "connectedId: " + connectedNetworkId + " ssid:" + newSsid);
            }
        }
        return newSsid;
    }

    /**
     * Called from other threads. The dialog is posted only while this screen is active and no
     * connection dialog is already open.
     */
    public void showOngoingMeasurementAlert() {
        if (mainIsActive && !connectDialogIsShowing) {
            runOnUiThread(() -> {
                showAreCollectingDialog();
            });
        }
    }

    /**
     * Posts the upgrade dialog to the UI thread while the screen is active. The flags that make
     * the status thread call this are cleared as the dialog is built, which stops the requests.
     */
    public void showConfirmUpgradeDialogFromUiThread() {
        if (mainIsActive) {
            runOnUiThread(() -> {
                showConfirmUpgradeDialog();
            });
        }
    }

    public void showConfirmUpgradeDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder
                .setCancelable(false)
                .setTitle(getString(R.string.main_activity_upgrade_complete));

        // When both upgrade flags are set, the FPGA text follows the firmware text. The flags are
        // cleared in memory at once and persisted only on OK.
        String upgradeMessage = "";
        if (prmView.confirmFirmwareUpgrade) {
            // %08x pads the firmware version to eight lowercase hex digits, so 0x1A2B becomes
            // 00001a2b.
            upgradeMessage = getString(R.string.main_activity_firmware_upgraded) + String.format("%08x", prmAnt.fw_version) +  "\n\n" + getString(R.string.main_activity_restart_gpr_unit);
            prmView.confirmFirmwareUpgrade = false;
        }

        if (prmView.confirmFPGAUpgrade) {
            // %04X gives at least four uppercase digits, so 0xAB becomes 00AB. The blank line is
            // inserted only when firmware text comes before it.
            upgradeMessage += (upgradeMessage.isEmpty() ? "" : "\n\n") + getString(R.string.main_activity_fpga_upgraded)  + String.format("%04X", prmAnt.fpga_version);
            prmView.confirmFPGAUpgrade = false;
        }
        alertDialogBuilder.setMessage(upgradeMessage);

        // The sound plays while the dialog is being prepared, before it is shown.
        this.playSound();
        alertDialogBuilder.setPositiveButton(getResources().getText(R.string.ok_button_text),new DialogInterface.OnClickListener() {
            public void onClick(@NonNull DialogInterface dialog,int id) {
                SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Saving here stores the flags already cleared above, so the confirmation does not
                // come back after a restart.
                prmView.saveToSharedPref(sPref);
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Same guard as showOngoingMeasurementAlert, for the dialog that offers to take over an
     * antenna used by another device.
     */
    public void showForceConnectionAlert() {
        if (mainIsActive && !connectDialogIsShowing) {
            runOnUiThread(() -> {
                showForceConnectionDialog();
            });
        }
    }

    /**
     * tCon.connectionStatus is read when the posted runnable runs, not when it is posted.
     */
    public void updateConnectionInfoFromUiThread() {
        if (mainIsActive) {
            runOnUiThread(() -> {
                updateConnectionInfo(tCon.connectionStatus);
            });
        }
    }

    /**
     * The no-answer dialog appears only if the current SSID contains one of the listed prefixes,
     * or if hotspot mode is on and allowed, so failures on unrelated Wi-Fi networks stay silent.
     */
    public void showNoAnswerFromAntenna(){
        String antennaName = wifiManager.getConnectionInfo().getSSID();
        if (mainIsActive && !connectDialogIsShowing && (antennaName.contains("CO_") || antennaName.contains("PLT_") ||
                antennaName.contains("PPR_") || antennaName.contains("RQT_") || antennaName.contains("GPR_") ||
                (prmView.hotSpotMode && prmView.isHotSpotModeAllowed))) {
            runOnUiThread(() -> {
                showNoAnswer(antennaName);
            });
        }

    }

    /**
     * connectDialogIsShowing is set before the dialog is shown. The dialog cannot be cancelled, so
     * only its OK button clears the flag.
     */
    public void showNoAnswer(String apName) {
        connectDialogIsShowing = true;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setCancelable(false)
                .setTitle(getString(R.string.main_activity_connection_failed))
                .setMessage(getString(R.string.main_activity_no_answer) + apName);

        alertDialogBuilder
                .setPositiveButton(getResources().getText(R.string.ok_button_text),new DialogInterface.OnClickListener() {
                    public void onClick(@NonNull DialogInterface dialog, int id) {
                        connectDialogIsShowing = false;
                    }
                });
        alertDialogBuilder.show();
    }

    /**
     * The title starts with the SSID returned by getWiFiAPName, including any quotes the platform
     * adds.
     */
    public void showAreCollectingDialog() {
        connectDialogIsShowing = true;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setCancelable(false)
                .setTitle(getWiFiAPName() + getString(R.string.main_activity_connected_other_device))
                .setMessage(getString(R.string.can_not_connect_text));

        alertDialogBuilder
                .setPositiveButton(getResources().getText(R.string.ok_button_text), new DialogInterface.OnClickListener() {
                    public void onClick(@NonNull DialogInterface dialog, int id) {
                        connectDialogIsShowing = false;
                    }
                });
        alertDialogBuilder.show();
    }

    /**
     * Pauses polling while the user decides. Yes turns tCon back on and sends a command through
     * Client; if that throws EthException, polling is switched off again. No leaves polling off
     * until something such as the connect button or onResume turns it on.
     */
    public void showForceConnectionDialog() {
        tCon.active = false;
        connectDialogIsShowing = true;
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);

        alertDialogBuilder
                .setCancelable(false)
                .setTitle(getWiFiAPName() + getString(R.string.main_activity_connected_other_device))
                .setMessage(getResources().getString(R.string.connected_to_other_device_text));

        alertDialogBuilder.setPositiveButton(getResources().getText(R.string.yes_button_text),new DialogInterface.OnClickListener() {
            public void onClick(@NonNull DialogInterface dialog, int id) {
                try {
                    tCon.active=true;
                    Client.sendSafeCommand(300, -2, 0, 111, 0);

                } catch (UDP_Client.EthException e) {
                    tCon.active = false;
                }
                connectDialogIsShowing = false;
            }
        });

        alertDialogBuilder.setNegativeButton(getResources().getText(R.string.no_button_text),new DialogInterface.OnClickListener() {
            public void onClick(@NonNull DialogInterface dialog, int id) {
                tCon.active = false;
                connectDialogIsShowing = false;
            }
        });

        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Draws a battery icon into a new bitmap sized to the view: a grey body, a small terminal on
     * the right and a coloured fill whose width follows the clamped voltage. It does nothing until
     * the view has been laid out with a nonzero size. It can be called from the status thread;
     * only the view update is posted to the UI thread.
     */
    public void showBatteryLevelNew(int batteryVoltage, ImageView imageView) {
        // wait until the view is initialized.
        if (imageView != null) {
            if (imageView.getWidth() > 0 && imageView.getHeight() > 0) {
                // The terminal is 1/14 of the width and the middle third of the height. A 140 x 60
                // view gives a 10 x 20 terminal and a body 130 wide.
                int pluseWidth = imageView.getWidth() / 14;
                int pluseHeight = imageView.getHeight() / 3;
                int bodyWidth = imageView.getWidth()-pluseWidth;
                int bodyHeight = imageView.getHeight();

                Bitmap bitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.GRAY);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setStrokeWidth(4);
                canvas.drawRect(0, 0, bodyWidth, imageView.getHeight(), paint);
                canvas.drawRect(bodyWidth, pluseHeight, imageView.getWidth(), pluseHeight*2, paint);

                // The voltage text is the raw value divided by 1760 with one decimal, computed
                // before clamping; 15840 gives 9.0.
                float voltage = batteryVoltage / 1760f;
                DecimalFormat df = new DecimalFormat("#0.0");
                this.voltage = df.format(voltage);
                if (batteryVoltage > 0) {
                    // Clamped to 13220..18500, so the fill stays between 0 and 100 percent.
                    batteryVoltage = Math.min(Math.max(batteryVoltage, 13220), 18500);
                    // Below 14100 the fill is red, below 15860 yellow, and green otherwise.
                    if (batteryVoltage < 14100) {
                        paint.setColor(Color.RED);
                    } else if (batteryVoltage < 15860) {
                        paint.setColor(Color.YELLOW);
                    } else {
                        paint.setColor(Color.GREEN);
                    }
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    // 18500 - 13220 = 5280, so the fraction runs from 0 to 1. For example, 15860
                    // gives 2640 / 5280 = 0.5, shown as 50.
                    float batteryPercentage = (batteryVoltage - 13220) / 5280f;
                    DecimalFormat percentageDF = new DecimalFormat("###");
                    this.batteryPercentageString = percentageDF.format(batteryPercentage*100);
                    Log.d("battery_debug", "batteryLevel: " + batteryVoltage);
                    Log.d("battery_debug", "batteryPercentage: " + batteryPercentage);
                    // The fill is inset by 4 px. At 0 percent its right edge is 0, which lies left
                    // of the 4 px start, so nothing visible is drawn.
                    canvas.drawRect(4, 4, (bodyWidth-4) * batteryPercentage, bodyHeight-4, paint);
                } else {
                    // Zero or a negative value, such as the -1 set in onStart, leaves only the
                    // grey outline and sets both texts to 0.
                    this.batteryPercentageString = "0";
                    this.voltage = "0";
                }
                // The message gets the clamped value when the input was positive, and the raw
                // value otherwise.
                batteryMessage = String.format(getString(R.string.radargram_activity_battery_message), batteryVoltage);
                runOnUiThread(() -> {
                    batteryView.setImageBitmap(bitmap);
                    if (prmView.developerMode) {
                        TooltipCompat.setTooltipText(batteryView,
                                "Battery: " + this.batteryPercentageString + "% (" + this.voltage + " V)" + batteryMessage);
                    } else {
                        TooltipCompat.setTooltipText(batteryView,
                                String.format(getString(R.string.radargram_activity_battery_percentage), this.batteryPercentageString) + "%");
                    }
                });
            }
        }
    }

    /**
     * Draws into this activity's own battery view.
     */
    public void showBatteryLevel(int batteryVoltage){
        showBatteryLevelNew(batteryVoltage, batteryView);
    }


    /**
     * Shows dialog enabling the user to enable developers mode.
     * This function will also toggle developers mode if the correct password is given.
     */
    public void askActivateDevelopersMode(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(this.getResources().getString(R.string.activate_developers_mode_dialog_title));
        alertDialogBuilder.setMessage(this.getResources().getString(R.string.enter_password_text));

        View text_layout = getLayoutInflater().inflate(R.layout.dialog_password, null);
        alertDialogBuilder.setView(text_layout);

        final TextView password = (TextView) text_layout.findViewById(R.id.developersmode_password_input);
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());

        alertDialogBuilder.setPositiveButton(getResources().getText(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            public void onClick(@NonNull DialogInterface dialog, int id) {
                String pass = password.getText().toString();
                // The comparison ignores surrounding whitespace and letter case. Only a match
                // turns developer mode on and saves it; a wrong entry only shows a toast.
                if(pass.trim().equalsIgnoreCase("<developer-mode-password>")) {
                    prmView.developerMode = true;
                    SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    prmView.saveToSharedPref(sPref);
                    Toast.makeText(MainActivity.this,
                            MainActivity.this.getResources().getString(R.string.developers_mode_activated_text),
                            Toast.LENGTH_LONG).show();
                }
                else{
                    Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.incorrect_password_text) , Toast.LENGTH_LONG).show();
                }
            }
        });

        alertDialogBuilder.setNegativeButton(getText(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
            public void onClick(@NonNull DialogInterface dialog, int id) {
                dialog.cancel();
                // Cancel also resets the tap count, which the logo handler already set to 0 before
                // opening this dialog.
                devModeCounter = 0;
            }
        });

        // create alert dialog
        alertDialogBuilder.show();
    }

    /**
     * Informational only; OK just closes the dialog.
     */
    public void showEarlierVersionOfAppInstalledInfo(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setCancelable(false)
                .setTitle(getString(R.string.main_activity_version_conflict))
                .setMessage(getString(R.string.main_activity_version_conflict_message1) + "\n" + getString(R.string.main_activity_version_conflict_message2));

        alertDialogBuilder
                .setPositiveButton(getResources().getText(R.string.ok_button_text),new DialogInterface.OnClickListener() {
                    public void onClick(@NonNull DialogInterface dialog, int id) {

                    }
                });
        alertDialogBuilder.show();
    }

    /**
     * Shows the user-facing path from dataFolderPathUserEdition between the two message parts.
     */
    public void showStorageFolderInfo(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setCancelable(false)
                .setTitle(getString(R.string.main_activity_vp_data_folder))
                .setMessage(getString(R.string.main_activity_data_moved_info1) + "\n" + dataFolderPathUserEdition+ "\n" + getString(R.string.main_activity_data_moved_info2));

        alertDialogBuilder
                .setPositiveButton(getResources().getText(R.string.ok_button_text),
                        (dialog, id) -> {

                        });
        alertDialogBuilder.show();
    }
    /**
     * Displays a dialog enabling the user to choose which antenna that is used.
     */
    public void askAntennaModel() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Select your antenna model.");

        // The labels must stay in the same order as the if chain below, because index i selects
        // the i-th model.
        String[] items = {"PinPointR", "CrossOver4080", "CrossOver1760", "CrossOver730", "RQT", "PLT", "PLT-GPS", "HF-PLT"};

        // The default matches the preselected item 0, so pressing OK without a tap picks the first
        // model. AtomicReference lets the click lambda change the value.
        AtomicReference<ParametersAntenna.AntennaModel> selectMenuOption = new AtomicReference<>(ParametersAntenna.AntennaModel.PinPointR);

        builder.setSingleChoiceItems(items, 0, (dialogInterface, item) -> {
            if(item == 0) {
                selectMenuOption.set(ParametersAntenna.AntennaModel.PinPointR);
            } else if(item == 1) {
                selectMenuOption.set(ParametersAntenna.AntennaModel.CrossOver4080);
            } else if(item == 2) {
                selectMenuOption.set(ParametersAntenna.AntennaModel.CrossOver1760);
            } else if(item == 3) {
                selectMenuOption.set(ParametersAntenna.AntennaModel.CrossOver730);
            } else if(item == 4) {
                selectMenuOption.set(ParametersAntenna.AntennaModel.RQT);
            } else if(item == 5) {
                selectMenuOption.set(ParametersAntenna.AntennaModel.PLT);
            } else if(item == 6) {
                selectMenuOption.set(ParametersAntenna.AntennaModel.PLT_GPS);
            } else if(item == 7) {
                selectMenuOption.set(ParametersAntenna.AntennaModel.HF_PLT);
            }

        });

        builder.setPositiveButton(getResources().getText(R.string.ok_button_text),(dialogInterface,i)->{

            // After the chosen model is applied, the default wheel is asked for next.
            AntennaSettingsActivity.setAntenna(getApplicationContext(), selectMenuOption.get());
            askDefaultWheel();
        });

        builder.show();
    }

    /**
     * restoreDialogIsOpen is checked here, but it is only set after the dialog is shown on the UI
     * thread.
     */
    public void askFactoryDefaultsOnUiThread(){
        if (mainIsActive && !restoreDialogIsOpen) {
            runOnUiThread(() -> {
                askFactoryDefaults();
            });
        }
    }
    /**
     * Displays a dialog enabling the user to reset and restore the antenna device and the app
     * to factory defaults.
     */

    public void askFactoryDefaults() {
        // On OK it restores the antenna defaults and the user preferences, then asks for the
        // default wheel when the antenna ID was valid, or for the antenna model first otherwise;
        // the model dialog itself ends in the wheel question.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder
                .setTitle(getResources().getString(R.string.antenna_setup_title))
                .setMessage(prmAnt.antennaName + " " + getResources().getString(R.string.antenna_setup_message));
        alertDialogBuilder
                .setPositiveButton(getResources().getText(R.string.ok_button_text),
                        (dialog,id)->{
                            // Polling is paused while the antenna factory settings are restored
                            // and resumed right after.
                            tCon.setActive(false);
                            boolean antennaIdValid = AntennaSettingsActivity.restoreAntennaFactorySettings(getApplicationContext(),AntennaSettingsActivity.DEFAULT_SETTINGS);
                            tCon.setActive(true);
                            UserSettingsActivity.restoreUserPreferences();
                            Toast.makeText(this,prmAnt.antennaName + " " + getResources().getString(R.string.restore_complete_text), Toast.LENGTH_SHORT).show();
                            playSound();
                            restoreDialogIsOpen = false;
                            if (antennaIdValid) {
                                askDefaultWheel();
                            } else {
                                askAntennaModel();
                            }
                        });
        alertDialogBuilder.show();
        // Set after show; the OK handler clears it.
        restoreDialogIsOpen = true;
    }

    // Translates the default wheel names to Chinese when that language is selected.
    private String interceptWheelTranslation(String wheelFromCoSettings, int languageIndex) {
        // Only the four exact English names are replaced. Other names, and every language index
        // other than 3, pass through unchanged.
        if (languageIndex == 3) {
            if (Objects.equals(wheelFromCoSettings, "Wheel 250mm")) {
                wheelFromCoSettings = "测距轮250mm";
            } else if (Objects.equals(wheelFromCoSettings, "Belt Drive Cart")) {
                wheelFromCoSettings = "绳拖推车";
            } else if (Objects.equals(wheelFromCoSettings, "Direct Drive Cart")) {
                wheelFromCoSettings = "直推推车";
            } else if (Objects.equals(wheelFromCoSettings, "Wheel 150mm")) {
                wheelFromCoSettings = "测距轮150mm";
            }
            return wheelFromCoSettings;
        }
        return wheelFromCoSettings;
    }

    /**
     * Translates wheelsName in place, then preselects wheel 1 for two specific antenna IDs and
     * wheel 0 otherwise, writing that choice to prmAnt and prmView at once. OK sends the wheel to
     * the antenna and saves the preferences whatever the outcome; a failed send shows a toast,
     * with error code 600 getting its own no-answer message.
     */
    public void askDefaultWheel(){

        Log.d("cnTR", "wheelsName = " + Arrays.toString(AntennaSettingsActivity.wheelsName));
        for (int i = 0; i < AntennaSettingsActivity.wheelsName.length; i++) {
            // The shared wheelsName array is changed in place, so later readers see the translated
            // names too.
            AntennaSettingsActivity.wheelsName[i] = interceptWheelTranslation(AntennaSettingsActivity.wheelsName[i], prmView.userLanguageIndex);
        }
        int selectedItem = 0;
        MainActivity.prmAnt.cur_wheel = 0;
        MainActivity.prmView.userDefaultWheel = 0;
        // The defaults are set before the dialog, so they stay in effect if the user confirms
        // without tapping a wheel.
        if (MainActivity.prmAnt.aID == 505052 || MainActivity.prmAnt.aID == 50505243) {
            selectedItem = 1;
            MainActivity.prmAnt.cur_wheel = 1;
            MainActivity.prmView.userDefaultWheel = 1;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.select_default_wheel_dialog_title));
        builder.setSingleChoiceItems(AntennaSettingsActivity.wheelsName, selectedItem, (dialog, item) -> {
            // The item index is stored as a byte in cur_wheel and used again below to index
            // wheelsName.
            MainActivity.prmAnt.cur_wheel = (byte) item;
            MainActivity.prmView.userDefaultWheel = item;
        });
        builder.setPositiveButton(getResources().getText(R.string.ok_button_text), (dialog, which) -> {
            try {
                Client.sendSafeCommand(200, 93, 0, MainActivity.prmAnt.cur_wheel);
            } catch (UDP_Client.EthException ex) {
                // Both failure paths still save prmView, so the chosen default wheel is kept
                // locally even when the antenna did not accept it.
                if (ex.err_code == 600) {
                    android.widget.Toast.makeText(getApplicationContext(), String.format(getString(R.string.antenna_settings_command_no_answer), ex.cmd, ex.par0), Toast.LENGTH_LONG).show();
                    SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    prmView.saveToSharedPref(sPref);
                    dialog.dismiss();
                    return;
                } else {
                    android.widget.Toast.makeText(getApplicationContext(), String.format(getString(R.string.antenna_settings_command_error), ex.cmd, ex.par0, ex.err_code), Toast.LENGTH_LONG).show();
                    SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    prmView.saveToSharedPref(sPref);
                    dialog.dismiss();
                    return;
                }
            }
            android.widget.Toast.makeText(getApplicationContext(),
                    AntennaSettingsActivity.wheelsName[MainActivity.prmAnt.cur_wheel] + " " + getResources().getString(R.string.select_default_wheel_dialog_confirm_message),
                    Toast.LENGTH_LONG).show();
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prmView.saveToSharedPref(sPref);
            dialog.dismiss();
        });
        builder.create();
        builder.show();
    }

    /**
     * Displays the EULA, which has to be accepted before the app can be used
     */
    private void askEula() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(getString(R.string.main_activity_eula_title));
        alertDialogBuilder.setMessage( getString(R.string.main_activity_eula_message1) + "\n\n"
                + getString(R.string.main_activity_eula_message2) + "\n\n"
                + getString(R.string.main_activity_eula_message3));

        // Accept is the only button and the dialog cannot be cancelled, so accepting is the only
        // way to close it; the flag is saved at once.
        alertDialogBuilder.setPositiveButton(getString(R.string.main_activity_eula_accept),
                new DialogInterface.OnClickListener() {
            public void onClick(@NonNull DialogInterface dialog,int id) {
                prmView.eulaHasBeenAccepted = true;
                SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                prmView.saveToSharedPref(sPref);
                dialog.dismiss();
            }
        });

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * Plays the default alert sound used during various user dialogs
     */
    private void playSound(){
        // Uses the device's default notification sound.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
        r.play();
    }

    /**
     * Online means the stored Wi-Fi/Ethernet network reports the internet, validated and
     * not-suspended capabilities all together. When no capabilities come back, as for an unknown
     * or lost network, it returns false.
     */
    public static boolean isDeviceOnline() {
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        if (capabilities == null) {
            Log.d("Network", "Device Offline");
            return false;
        } else {
            Log.d("Network", "(device) Device Online");
            boolean isCapabilitiesHaveInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            boolean isCapabilitiesValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            boolean isCapabilitiesNotSuspended = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
            Log.d("Network", "NET_CAPABILITY_INTERNET = " + isCapabilitiesHaveInternet);
            Log.d("Network", "NET_CAPABILITY_VALIDATED = " + isCapabilitiesValidated);
            Log.d("Network", "NET_CAPABILITY_NOT_SUSPENDED = " + isCapabilitiesNotSuspended);

            if (isCapabilitiesHaveInternet && isCapabilitiesValidated && isCapabilitiesNotSuspended) {
                Log.d("Network", "(device) Connected to Internet");

                return true;
            } else {
                Log.d("Network", "(device) Not connected to Internet");
                return false;
            }
        }
    }

    /**
     * Same test as isDeviceOnline, applied to the stored cellular network.
     */
    public static boolean isMobileNetworkOnline() {

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(mobileNetwork);
        if (capabilities == null) {
            Log.d("Network", "Device Offline");
            return false;
        } else {
            Log.d("Network", "(mobile) Device Online");
            boolean isCapabilitiesHaveInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            boolean isCapabilitiesValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            boolean isCapabilitiesNotSuspended = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);

            if (isCapabilitiesHaveInternet && isCapabilitiesValidated && isCapabilitiesNotSuspended) {
                Log.d("Network", "(mobile) Connected to Internet");
                return true;
            } else {
                Log.d("Network", "(mobile) Not connected to Internet");
                return false;
            }
        }
    }

    /**
     * Hidden map view used only by the warm-up. It is non-null after the first call, which blocks
     * a second warm-up in this instance.
     */
    MapView dummy;
    private LocationRequest locationRequest;
    /**
     * Creates a MapView in the map container and drives its lifecycle by hand through onCreate,
     * onStart and onResume so the map loads. Once tiles load, it adds a test marker and animates
     * to zoom 15 over it. When the camera settles it checks the marker position and that the zoom
     * reached 14, and only then sets mapIsReady, saves it and removes the view.
     */
    public void initGoogleMapFrameworkToMakeItUsableOfflineLaterOnMainThread() {

        Log.d("map_debug", "call: initGoogleMapFrameworkToMakeItUsableOfflineLater");

        if(dummy == null) {

            FrameLayout parentLayout = findViewById(R.id.map_container);
            dummy = new MapView(getApplicationContext());
            Bundle bundle = new Bundle();
            dummy.onCreate(bundle);
            parentLayout.addView(dummy);

            dummy.onStart();
            dummy.onResume();

            dummy.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap map) {

                    // From here on, the process's traffic, including tile loading, goes over
                    // cellular whenever a mobile network is known.
                    bindToMobileNetwork();

                    map.setOnMapLoadedCallback(() -> {
                        Log.d("map_debug", "map loaded callback: google map tiles has been loaded from internet, and we now know for sure that the Google Map has been initiated.");
                        LatLng testPosition = new LatLng(59.3293, 18.0686);
                        Marker testMarker = map.addMarker(new MarkerOptions().position(testPosition).title("Google Map init test marker"));
                        // addMarker returns null when the marker could not be added; the check
                        // then stops and mapIsReady stays false.
                        if (testMarker == null) {
                            Log.e("map_debug", "Google Map test marker could not be added");
                            return;
                        }
                        Log.d("map_debug", "Google Map test marker added");

                        // once the camera has stopped moving, verify the test marker and the zoom level
                        map.setOnCameraIdleListener(() -> {
                            // Any zoom of 14 or more passes, so the animation to 15 does not have
                            // to land exactly.
                            CameraPosition cameraPosition = map.getCameraPosition();
                            boolean markerAdded = testMarker.getPosition() != null && testMarker.getPosition().equals(testPosition);
                            boolean zoomReached = cameraPosition != null && cameraPosition.zoom >= 14.0f;
                            Log.d("map_debug", "Google Map test camera idle");
                            Log.d("map_debug", "Marker was added: " + markerAdded);
                            Log.d("map_debug", "Current zoom: " + cameraPosition.zoom);
                            // The listener removes itself after one idle event, so a failed check
                            // is not repeated on later camera moves.
                            map.setOnCameraIdleListener(null);
                            if (markerAdded && zoomReached) {
                                Log.d("map_debug", "Google Map marker and zoom verified");
                                // Guarded so that only the first success saves the flag and
                                // removes the view.
                                if (!(prmView.mapIsReady)) {
                                    prmView.mapIsReady = true;
                                    Log.d("map_debug", "GoogleMap framework initialized and ready to use offline later");
                                    googleMapIsReady = "\n\n" + getString(R.string.main_activity_google_api_initiated);
                                    SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    prmView.saveToSharedPref(sPref);
                                    parentLayout.removeView(dummy);
                                }
                                return;
                            }
                            Log.e("map_debug", "Google Map marker or zoom verification failed");
                        });
                        // The animation starts after the idle listener is set, so that listener
                        // receives the idle event that ends this move.
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(testPosition, 15.0f));
                    });
                }
            });
        }
    }

    /**
     * Variant that sets mapIsReady as soon as tiles load, without the marker and zoom check. It
     * shares the dummy field, so only one of the two warm-ups can run per instance.
     */
    public void initGoogleMapFrameworkToMakeItUsableOfflineLaterOnMainThreadOld() {

        Log.d("map_debug", "call: initGoogleMapFrameworkToMakeItUsableOfflineLater");

        if(dummy == null) {

            FrameLayout parentLayout = findViewById(R.id.map_container);
            dummy = new MapView(getApplicationContext());
            Bundle bundle = new Bundle();
            dummy.onCreate(bundle);
            parentLayout.addView(dummy);

            dummy.onStart();
            dummy.onResume();

            dummy.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    bindToMobileNetwork();

                    map.setOnMapLoadedCallback(() -> {
                        Log.d("map_debug", "map loaded callback: google map tiles has been loaded from internet, and we now now for sure that the Google Map has been initiated.");
                        if (!(prmView.mapIsReady)) {
                            prmView.mapIsReady = true;
                            Log.d("map_debug", "GoogleMap framework initialized and ready to use offline later");
                            googleMapIsReady = "\n\n" + getString(R.string.main_activity_google_api_initiated);
                            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            prmView.saveToSharedPref(sPref);
                            parentLayout.removeView(dummy);
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows the restart layout in a dialog that cannot be cancelled and has no buttons added here.
     * onStart calls it while prmView.restartDialogIsShowing is set.
     */
    public void askRestart(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);

        LayoutInflater inflater = getLayoutInflater();
        alertDialogBuilder.setView(inflater.inflate(R.layout.dilog_restart, null));

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The message is formatted with the old and the new folder names.
     */
    public void askRenameFolder() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setCancelable(false)
                .setTitle(getString(R.string.main_activity_vp_data_folder))
                .setMessage(String.format(getString(R.string.main_activity_storage_folder_renamed), OLD_DATA_FOLDER_NAME, DATA_FOLDER_NAME));

        alertDialogBuilder
                .setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.cancel();
                    }
                });
        alertDialogBuilder.show();
    }

    /**
     * Copies an asset folder to a file-system path, recursively. Names containing a dot are copied
     * as files and names without one are treated as subfolders, so asset files need an extension
     * to be copied as files. It returns true only if every copy succeeded, and it keeps copying
     * after a failure because &= does not short-circuit.
     */
    private static boolean copyAssetFolder(AssetManager assetManager, String fromAssetPath, String toPath) {
        try {
            Log.d("remnant_debug", "trying to copyAssetFolder");
            String[] files = assetManager.list(fromAssetPath);
            boolean res = true;

            // The target folder is created first, with its parents; an asset path that lists
            // nothing still leaves an empty folder and returns true.
            new File(toPath).mkdirs();

            for (String file : files)
                if (file.contains("."))
                    res &= copyAsset(assetManager,
                            fromAssetPath + "/" + file,
                            toPath + "/" + file);
                else
                    res &= copyAssetFolder(assetManager,
                            fromAssetPath + "/" + file,
                            toPath + "/" + file);

            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the asset, creates or truncates the target and streams the content across.
     * try-with-resources closes both streams, and any failure is printed and returns false.
     */
    private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
        try (InputStream in = assetManager.open(fromAssetPath)) {
            new File(toPath).createNewFile();
            try (OutputStream out = new FileOutputStream(toPath)) {
                copyFile(in, out);
                out.flush();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1; neither stream is closed here.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Finds the isWifiApEnabled method declared on WifiManager's runtime class by reflection and
     * calls it. If no such method is declared there or the call throws, the result stays false.
     */
    public static boolean isMobileHotspotIsActivated() {

        boolean apRun = false;

        Method[] wmMethods = wifiManager.getClass().getDeclaredMethods();
        for (Method method: wmMethods){
            if (method.getName().equals("isWifiApEnabled")) {
                try {
                    apRun = (boolean) method.invoke(wifiManager);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        if (apRun){
            Log.d("Hotspot_Debug", "AP enabled");
        }else {
            Log.d("Hotspot_Debug", "AP disabled");
        }
        return apRun;
    }

    /**
     * volatile so the loop on the worker thread sees the false that onDestroy writes.
     */
    volatile boolean updateConnectionInfoThreadIsRunning = false;
    /**
     * Polls once per second until the flag is cleared. While this screen is active and tCon
     * exists, a connected status refreshes the serial from the SSID, triggers the factory-defaults
     * prompt once after installation for supported antennas, and requests the upgrade dialog while
     * its flags are set. In every status it also posts a status refresh and redraws the battery.
     */
    public void startConnectionInfoUpdateThread(){
        updateConnectionInfoThreadIsRunning = true;
        Thread updateConnectionInfoThread = new Thread (()->{
            while(updateConnectionInfoThreadIsRunning) {
                if (tCon != null && mainIsActive) {
                    if (tCon.connectionStatus == 2) {

                        hdr.sSerial = this.getWiFiAPName();
                        prmAnt.getAntennaName();
                        // The flag is set before the prompt is queued, so a reconnect does not ask
                        // again; onStart clears it only on a version change.
                        if (!prmView.firstAntennaConnectionAfterInstallation) {
                            prmView.firstAntennaConnectionAfterInstallation = true;
                            if (!restoreDialogIsOpen && prmAnt.aID != 45 && prmAnt.aID != 46) {
                                askFactoryDefaultsOnUiThread();
                            }
                        }
                        if (prmView.confirmFirmwareUpgrade || prmView.confirmFPGAUpgrade) {
                            // the dialog has to be shown from the UI thread
                            showConfirmUpgradeDialogFromUiThread();
                        }
                    } else {
                        Log.d("Connect_debug_2", "Hi from updateConnectionInfoThread: isNotConnected");
                    }
                    updateConnectionInfoFromUiThread();
                    showBatteryLevel(tCon.batteryLevel);
                }
                try {
                    // An interrupt is printed and the loop carries on; only the flag ends it.
                    Thread.sleep(1000);
                } catch(InterruptedException e){
                    e.printStackTrace();
                }
            }
        });

        updateConnectionInfoThread.start();
    }

    /**
     * Process lifecycle, not this activity's: it runs when the app comes to the foreground and
     * starts both UDP servers.
     */
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {

        Log.d("life_debug","APP -> FOREGROUND (ProcessLifecycle)");
        Server.startServer();
        newUDPServer.startServer();
    }


    /**
     * Runs when the app goes to the background and stops both servers, so they do not keep running
     * there.
     */
    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        Log.d("life_debug","APP -> BACKGROUND (ProcessLifecycle)");
        Server.stopServer();
        newUDPServer.stopServer();
    }
}
