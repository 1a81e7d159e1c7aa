/*
 * Shows saved projects as markers on a Google map and lets the user open or resume one. onCreate
 * builds the buttons and map-type menu and asks for the map. onMapReady then scans the Multi Line
 * and Single Line project folders, reads the first coordinate of each project's .cor file, adds
 * markers keyed in projectHashMap, and places the camera. A loop started in onResume and stopped
 * in onPause moves the device marker every 5 seconds from MainActivity.mCurrentLocation. Map type
 * and last camera target live in MainActivity.prmView and are saved to the default shared
 * preferences.
 */
package se.fenronia.vp.ViewPoint;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import se.fenronia.vp.ViewPoint.newEngine.MeasurementFunctions;
import se.fenronia.vp.ViewPoint.newEngine.RadargramActivity;

/*
* Thread handling:
*
* The Map activity is separated by two different threads.
*   1- On create, a callback is made to receive the map service.
*       This callback is the most important thread in this activity
*       and because of that, we should not do any other specific operations
*       after the map is received, other than updating the GUI.
*
*   2- The second thread, controlled by 'backgroundThreadIsRunning', is
*       running simultaneously with the map initialization and
*       checks the initialization completion status every 5 seconds.
*       This is also responsible to keep track of the current
*       phone's position.
*
* Map activity parts and its components:
*
*   -top layout:
*      - header bar:
*           -initializing textField (Initialized)
*      - top bar:
*         -Map settings bt and its menu
*         -Map center position bt
*
*   -map position:
*      - Map itself and its options
* */
public class Map extends AppCompatActivity implements
        OnMapReadyCallback,
        GoogleMap.OnCameraMoveStartedListener {

    /**
     * Null until onMapReady runs. Callbacks that can fire earlier (the loop, onResume, the menu)
     * check it first. The center button relies on the device marker instead, which only exists
     * once the map is set.
     */
    private GoogleMap mMap;
    // Flag used to start/stop the background thread.
    private static AtomicBoolean backgroundThreadIsRunning = new AtomicBoolean(false);
    /**
     * Created in onMapReady only if a location is known at that moment, so it stays null
     * otherwise; the loop and the center button then leave it alone and never create it.
     */
    private Marker currentPositionMarker;
    /**
     * Keyed by project type and folder name, joined by "/", so a Single Line folder and a Multi
     * Line folder with the same name keep separate entries.
     */
    HashMap<String, ProjectInfo> projectHashMap = new HashMap<>();
    /**
     * Collects each project coordinate added in loadAllProjects so onMapReady can fit the camera
     * around all markers when no camera position is saved.
     */
    LatLngBounds.Builder boundBuilder;
    LatLngBounds projectBounds;
    LatLng lastAddedCoordinate = null;
    /**
     * Set false in onCreate and true in onStart; onMapReady only moves the camera to a saved or
     * fitted position while it is true.
     */
    boolean mapLayoutIsReady = false;

    ProgressBarDialog progressBarDialog;

    //Map header layout
    TextView initTv;

    //Map top layout
    ImageButton mapSettingsImgBtn;
    ImageButton mapCenterImgBtn;
    PopupMenu mapMenu;
    SubMenu mapTypeSubMenu;
    /**
     * Follow mode: while true, each loop tick animates the camera to the device position; a user
     * gesture on the map or a second button tap turns it off.
     */
    private boolean centerToCurrentLocation = false;
    /**
     * Holds the reader for the .cor file being scanned; it is reassigned per file and closed in
     * the finally block of getFirstCoordinateFromCorFile.
     */
    public BufferedReader bufferedReader;
    private PopupWindow projectOptionsPopupWindow;

    // Start the background thread that tracks the current position and the map init status
    public void runBackgroundThread(){
        // The loop captures the flag instance that is current when it starts. onPause sets that
        // instance false, and onResume installs a fresh instance before starting a new loop, so a
        // loop still asleep from an earlier resume keeps seeing its own false flag and ends
        // instead of being revived.
        final AtomicBoolean running = backgroundThreadIsRunning;
        Runnable myRunnable = () -> {
            while (running.get()) {
                Log.d("map_debug","while map");
                // Read once per tick into a local so the null check and the coordinate reads see
                // the same Location, even if MainActivity replaces it meanwhile.
                final Location mCurrentLocation = MainActivity.mCurrentLocation;
                if (mCurrentLocation != null) {
                    final LatLng position = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                    // Marker, camera and view changes must run on the UI thread, so the work is
                    // posted there; the init text is only refreshed on ticks where a location
                    // exists.
                    runOnUiThread(() -> {
                        if (currentPositionMarker != null && mMap != null) {
                            currentPositionMarker.setPosition(position);
                            if (centerToCurrentLocation) {
                                mMap.animateCamera(CameraUpdateFactory.newLatLng(position));
                            }
                        }
                        /*If google map is ready*/
                        if (initTv != null) {
                            if (!MainActivity.prmView.mapIsReady) {
                                initTv.setVisibility(View.VISIBLE);
                                initTv.setText(MainActivity.googleMapIsReady);
                            } else {
                                initTv.setVisibility(View.GONE);
                            }
                        }
                    });
                }
                try {
                    // One tick every 5 seconds; after the flag is cleared, the loop ends once its
                    // current iteration and sleep finish.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        // A new plain thread on each onResume; no reference is kept, so stopping relies only on
        // the flag.
        new Thread(myRunnable).start();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMap != null) {
            // The camera centre is stored as floats so the next onMapReady can restore the view.
            // It is only saved once the map exists, so a pause before that keeps the previous
            // values.
            MainActivity.prmView.lastUserLat = (float) mMap.getCameraPosition().target.latitude;
            MainActivity.prmView.lastUserLon = (float) mMap.getCameraPosition().target.longitude;
            MainActivity.prmView.saveMapSettingstoSharedPreferences(PreferenceManager.getDefaultSharedPreferences(this));
            Log.d("map_debug", "on stop coord:" + MainActivity.prmView.lastUserLat + ": " + MainActivity.prmView.lastUserLon);
        }
        // stop background thread
        backgroundThreadIsRunning.set(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mapLayoutIsReady = false;
        // Adjust the layout flags of the status and navigation bar
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, true);
        View v = window.getDecorView();
        // Evaluates as (flags without fullscreen and hide-navigation) OR stable, so content lays
        // out below the status bar rather than behind it.
        v.setSystemUiVisibility(v.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN & ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        //Content View
        setContentView(R.layout.activity_map);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.map_project_overview));
        }
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if(mapFragment != null) {
            // The map is delivered to onMapReady on this activity once it loads; if the fragment
            // is missing from the layout, no map is requested and mMap stays null.
            mapFragment.getMapAsync(this);
        }


        mapSettingsImgBtn = (ImageButton) findViewById(R.id.map_settings_imageButton);
        // mapMenu is only assigned further down in onCreate, which works because clicks can arrive
        // only after onCreate returns.
        mapSettingsImgBtn.setOnClickListener(view -> mapMenu.show());

        mapCenterImgBtn = (ImageButton) findViewById(R.id.map_center_imageButton);
        mapCenterImgBtn.setOnClickListener(view -> {
            // Each tap toggles follow mode. Turning it on jumps the camera to the device marker at
            // once instead of waiting up to 5 seconds for the loop. Without a marker, either
            // direction shows a not-initialized toast.
            centerToCurrentLocation = !centerToCurrentLocation;
            setMapCenterPosImgBtn(centerToCurrentLocation);
            if(centerToCurrentLocation) {
                if(currentPositionMarker != null){
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(currentPositionMarker.getPosition()));
                } else {
                    runOnUiThread(() -> Toast.makeText(Map.this, getString(R.string.map_current_position_not_initialized), Toast.LENGTH_SHORT).show());
                }
            } else {
                if(currentPositionMarker == null)
                    runOnUiThread(() -> Toast.makeText(Map.this, getString(R.string.map_current_position_not_initialized), Toast.LENGTH_SHORT).show());
            }
        });

        initTv = (TextView) findViewById(R.id.project_overview_init_text);
        progressBarDialog = new ProgressBarDialog(this);

        //map type popup menu
        mapMenu = new PopupMenu(Map.this, mapSettingsImgBtn);
        // The sub menu is id 0 in group 0; its items go into group 1, which the click listener
        // uses to tell map-type picks from anything else.
        mapTypeSubMenu = mapMenu.getMenu().addSubMenu(0, 0, 0, getString(R.string.map_submenu_map_type));
        int counter = 0;
        for (String mapType : getResources().getStringArray(R.array.map_types_array)) {
            // Item id and order equal the array position, and that position is later passed
            // straight to GoogleMap.setMapType. The array order must therefore follow GoogleMap's
            // map type constants, e.g. position 1 gives MAP_TYPE_NORMAL and 2 MAP_TYPE_SATELLITE.
            mapTypeSubMenu.add(1, counter, counter, mapType).setCheckable(true);
            counter++;
        }
        //Load the checked value for map type
        mapTypeSubMenu.getItem(MainActivity.prmView.selectedMapTypeIndex).setChecked(true);

        // Only group 1 items act. All checks are cleared so just one type shows as selected, the
        // id is stored as the map type index, applied if the map exists, and saved so onResume and
        // the next onMapReady restore it.
        mapMenu.setOnMenuItemClickListener(menuItem -> {
            // group 1 = map type
            if(menuItem.getGroupId() == 1) {
                //Clear all checked options
                int itemCounter = 0;
                for (String mapType : getResources().getStringArray(R.array.map_types_array)) {
                    mapTypeSubMenu.getItem(itemCounter).setChecked(false);
                    itemCounter++;
                }
                menuItem.setChecked(true);
                MainActivity.prmView.selectedMapTypeIndex = menuItem.getItemId();
                if (mMap != null) {
                    mMap.setMapType(menuItem.getItemId());
                }
                MainActivity.prmView.saveMapSettingstoSharedPreferences(PreferenceManager.getDefaultSharedPreferences(this));
            }
            return true;
        });
    }

    /**
     * Swaps the button icon to show whether follow mode is on.
     */
    private void setMapCenterPosImgBtn(boolean centerOn) {
        if(centerOn) {
            mapCenterImgBtn.setImageDrawable(getDrawable(R.drawable.gps_center_acive_icon));
        } else {
            mapCenterImgBtn.setImageDrawable(getDrawable(R.drawable.gps_center_inactive_icon));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        /*If google map is ready*/
        if (!MainActivity.prmView.mapIsReady) {
            // Shows MainActivity's readiness text until prmView reports the map ready; the loop
            // repeats this check on later ticks.
            initTv.setVisibility(View.VISIBLE);
            initTv.setText(MainActivity.googleMapIsReady);
        } else {
            initTv.setVisibility(View.GONE);
        }

        if(mMap != null) {
            // Reapplies prmView's map type only when it differs from what the map shows, then
            // resyncs the menu so exactly that item is checked.
            if (mMap.getMapType() != MainActivity.prmView.selectedMapTypeIndex) {
                mMap.setMapType(MainActivity.prmView.selectedMapTypeIndex);

                //Check the loaded map type
                int counter = 0;
                for (String mapType : getResources().getStringArray(R.array.map_types_array)) {
                    mapTypeSubMenu.getItem(counter).setChecked(false);
                    counter++;
                }
                mapTypeSubMenu.getItem(MainActivity.prmView.selectedMapTypeIndex).setChecked(true);
            }
        }

        // start the background thread
        backgroundThreadIsRunning = new AtomicBoolean(true);
        // Restarts the position loop each time the activity returns to the foreground, pairing
        // with the stop in onPause.
        runBackgroundThread();

        /* close any project opening progress bar*/
        if(progressBarDialog != null) {
            // Closes the loading dialog shown by openProject or resumeProject when the user comes
            // back from the radargram screen.
            progressBarDialog.close();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the layout ready; onMapReady checks this before moving the camera.
        mapLayoutIsReady = true;
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user gestures end follow mode. Camera moves made by this class through
        // animateCamera or moveCamera report a developer-animation reason and keep it on.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            centerToCurrentLocation = false;
            setMapCenterPosImgBtn(false);
        }
    }


    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * This is where we can add markers or lines, add listeners or move the camera.
     * If Google Play services is not installed on the device, the user will be prompted to install
     * it inside the SupportMapFragment. This method will only be triggered once the user has
     * installed Google Play services and returned to the app.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // if we have activated data, connect to mobile network
        if (MainActivity.tCon != null && MainActivity.mobileNetwork != null) {
            // Binds to the mobile network only when both connection objects exist and tCon reports
            // connected; onDestroy unbinds it again.
            if (MainActivity.tCon.isConnected()) {
                MainActivity.bindToMobileNetwork();
            }
        }

        // Applies the stored map type index before any markers are added.
        mMap.setMapType(MainActivity.prmView.selectedMapTypeIndex);

        // disable the google Map toolbar (MapToolbar)
        mMap.getUiSettings().setMapToolbarEnabled(false);

        //Enable the zoom btn
        mMap.getUiSettings().setZoomControlsEnabled(true);
        //Enable the compass button
        mMap.getUiSettings().setCompassEnabled(true);

        //Set the camera movements callback
        mMap.setOnCameraMoveStartedListener(this);



        // Returning null from getInfoWindow keeps the default bubble frame and replaces only its
        // contents: a title, a snippet and, for project markers, a click hint.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {

                LinearLayout info = new LinearLayout(getApplicationContext());
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(getApplicationContext());
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

                TextView snippet = new TextView(getApplicationContext());
                snippet.setTextColor(Color.GRAY);
                snippet.setText(marker.getSnippet());
                snippet.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                info.addView(title);
                info.addView(snippet);
                //Only display click for options on other markers than android_location
                if(!marker.getTitle().equals(getString(R.string.main_activity_android_location))) {
                    TextView clickText = new TextView(getApplicationContext());

                    clickText.setTextColor(getResources().getColor(R.color.colorPrimary, null));
                    clickText.setText(getString(R.string.map_click_for_options));
                    clickText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    clickText.setGravity(Gravity.CENTER);
                    clickText.setTypeface(null, Typeface.BOLD);
                    info.addView(clickText);
                }

                return info;
            }

        });

        // The tag holds the type and project name, which is the projectHashMap key. The device
        // marker has no tag and is excluded by its title.
        mMap.setOnInfoWindowClickListener(currentMarker -> {
            // The title check must run first, because getTag() is null for the device marker.
            if(!currentMarker.getTitle().equals(getString(R.string.main_activity_android_location))) {
                showProejctMenu(currentMarker.getTag().toString(), projectHashMap.get(currentMarker.getTag().toString()).projectType);
            }
        });

        // A fresh builder on each map load, filled by the two loadAllProjects calls below.
        boundBuilder = new LatLngBounds.Builder();
        // Multi Line projects load first and Single Line second.
        loadAllProjects("Multi Line");
        loadAllProjects("Single Line");

        // load the last user location
        if(mapLayoutIsReady) {
            // A saved camera target wins, zoomed to two levels below the map's maximum; a latitude
            // or longitude of exactly zero counts as nothing saved. Otherwise the view fits all
            // project markers.
            if(MainActivity.prmView.lastUserLat != 0 && MainActivity.prmView.lastUserLon != 0) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(MainActivity.prmView.lastUserLat, MainActivity.prmView.lastUserLon), mMap.getMaxZoomLevel()-2));

            }else if (!projectHashMap.isEmpty()) {
                // build() needs at least one included point; a non-empty projectHashMap guarantees
                // that, since each entry is added right after boundBuilder.include.
                projectBounds = boundBuilder.build();

                // Set the map to pan and zoom so that it contains all markers on the screen
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(projectBounds, 100));
            }
        }

        /* add the current user location marker on the map */
        if(MainActivity.mCurrentLocation != null) {
            // The device marker is drawn 100 by 125 pixels and centred on the position by the
            // 0.5/0.5 anchor. The camera then animates to it, which overrides the saved or fitted
            // view chosen above.
            MarkerOptions markerOptions = new MarkerOptions()
                    .position( new LatLng(MainActivity.mCurrentLocation.getLatitude(), MainActivity.mCurrentLocation.getLongitude()))
                    .title(getString(R.string.main_activity_android_location))
                    .icon(getMarkerIconFromDrawable(ContextCompat.getDrawable(this, R.drawable.tablet_jg).getConstantState().newDrawable().mutate(), 100, 125))
                    .anchor((float)0.5, (float)0.5);
            currentPositionMarker = mMap.addMarker(markerOptions);
            mMap.animateCamera(CameraUpdateFactory.newLatLng(currentPositionMarker.getPosition()));

        }
    }

    /**
     * Takes an asynchronous map snapshot and writes it as a PNG named MapShot plus the current
     * milliseconds to the root of external storage; write failures are only printed.
     */
    private void captureMapScreen()
    {
        Toast.makeText(this, getString(R.string.map_screenshot), Toast.LENGTH_SHORT).show();
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            Bitmap bitmap;

            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                bitmap = snapshot;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);

                String mPath = Environment.getExternalStorageDirectory() + "/MapShot" + System.currentTimeMillis() + ".png";

                try (FileOutputStream fOut = new FileOutputStream(mPath)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        mMap.snapshot(callback);
    }

    /**
     * Adds one marker per project folder under MainActivity.dataFolderPath for the given type,
     * which must be "Multi Line" or "Single Line"; any other value leaves projectDirectory null.
     */
    private void loadAllProjects(String type){
        File projectDirectory = null;
        switch(type){
            case "Multi Line":
                projectDirectory  = new File(MainActivity.dataFolderPath + "/Multi Line Projects/");
                break;
            case "Single Line":
                projectDirectory  = new File(MainActivity.dataFolderPath + "/Single Line Projects/");
                break;
        }
        // listFiles() returns null when the folder is missing or unreadable, and then nothing is
        // loaded for this type.
        if(projectDirectory.listFiles() != null) {
            for (File currentProjectDir : projectDirectory.listFiles()) {
                if (currentProjectDir.isDirectory()) {
                    File[] movFiles = currentProjectDir.listFiles();
                    // Files are tried in listFiles order. The first name containing ".cor" that
                    // yields a coordinate becomes the project marker and the loop breaks, so a
                    // later .cor file is used only when earlier ones have no parsable line.
                    for (File file : movFiles) {
                        if (file.getName().contains(".cor")) {
                            String projectName = currentProjectDir.getName();
                            LatLng latLng = getFirstCoordinateFromCorFile(file);
                            if(latLng != null) {
                                lastAddedCoordinate = latLng;
                                boundBuilder.include(latLng);

                                ProjectInfo pInfo = new ProjectInfo();
                                MarkerOptions marker = new MarkerOptions();
                                marker.icon(getMarkerIconFromDrawable(ContextCompat.getDrawable(this, R.drawable.project_marker_icon).getConstantState().newDrawable().mutate(), 125, 125));
                                marker.position(latLng);
                                marker.title("Project: " + projectName);
                                marker.snippet("Type: " + type + "\n" + "Date: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(file.lastModified())));
                                pInfo.marker = mMap.addMarker(marker);
                                // The same type/name string serves as the marker tag and the map
                                // key, which lets the info-window click find this entry.
                                pInfo.marker.setTag(type + "/" + projectName);
                                pInfo.path = currentProjectDir.getPath();
                                pInfo.projectType = type;
                                pInfo.projectName = projectName;
                                // The profile name is the file name up to its first dot, e.g.
                                // "line2.cor" gives "line2" and "a.b.cor" gives "a".
                                pInfo.profileName = file.getName().split("\\.")[0];
                                projectHashMap.put(type + "/" + projectName, pInfo);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first coordinate found in a .cor file, or null when no line parses or the file
     * can't be read.
     */
    private LatLng getFirstCoordinateFromCorFile(File projectFile) {
        String line = "";
        LatLng latLng = null;
        try {
            bufferedReader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(projectFile.getPath()), "utf-8"));
            while ((line = bufferedReader.readLine()) != null) {
                try {
                    line = line.trim();
                    // Lines are split on whitespace. Tokens 3 and 4 form the latitude and tokens 5
                    // and 6 the longitude, each pair joined by a space, so tokens t0..t6 give lat
                    // "t3 t4" and lon "t5 t6"; prmView converts each to decimal degrees.
                    String[] tempString = line.split("\\s+");
                    String lat = tempString[3] + " " + tempString[4];
                    String lon = tempString[5] + " " + tempString[6];
                    double dblLatInDecDegree = MainActivity.prmView.getCoordinateFromString(lat);
                    double dblLonInDecDegree = MainActivity.prmView.getCoordinateFromString(lon);
                    latLng = new LatLng(dblLatInDecDegree, dblLonInDecDegree);
                    // Stops at the first parsed line. Lines with fewer than seven tokens, or that
                    // raise NumberFormatException, are skipped and the next line is tried.
                    break;
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                    // skip lines whose coordinates can't be parsed
                    nfe.printStackTrace();
                }
            }
        } catch (IOException e) {
        } finally {
            // Closes the reader whether parsing succeeded, stopped early or failed.
            if (bufferedReader != null)
                try {
                    bufferedReader.close();
                } catch (IOException ignored) {
                }
        }

        return latLng;
    }

    /**
     * Renders a fresh mutated copy of the drawable into a width by height ARGB bitmap, so the
     * setBounds here leaves the passed drawable untouched. Projects use 125 by 125 and the device
     * marker 100 by 125.
     */
    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable, int width, int height) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        Drawable drawable1 = drawable.getConstantState().newDrawable().mutate();
        drawable1.setBounds(0, 0, width, height);
        drawable1.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Shows the open/resume dialog for one project. pName is the projectHashMap key ("type/name"),
     * not the bare project name, and projectType picks the resume icon.
     */
    public void showProejctMenu(String pName, String projectType){
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setCancelable(true);
        View psEnterLayoutView = getLayoutInflater().inflate(R.layout.map_project_dialog, null);
        mBuilder.setView(psEnterLayoutView);
        final AlertDialog projectConfigDialog = mBuilder.create();
        projectConfigDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        /*===========Dialog layout field init============*/
        /*Button*/
        ImageButton openExistingProjectBtn = (ImageButton) psEnterLayoutView.findViewById(R.id.open_project_imgbtn);
        ImageButton resumeProjectBtn = (ImageButton) psEnterLayoutView.findViewById(R.id.resume_project_imgbtn);

        openExistingProjectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looked up at click time; opening uses the stored folder path, project name and
                // profile name.
                ProjectInfo pInfo = projectHashMap.get(pName);
                Log.d("overview_debug","pInfo.path: "+pInfo.path + "\npInfo.profileName: "+pInfo.profileName);
                openProject(pInfo.path, pInfo.projectName, pInfo.profileName);
                projectConfigDialog.dismiss();
            }
        });

        switch(projectType){
            case "Multi Line":
                resumeProjectBtn.setImageDrawable(getResources().getDrawable(R.drawable.resume_old_multi_line_project_icon, null));
                break;
            case "Single Line":
                resumeProjectBtn.setImageDrawable(getResources().getDrawable(R.drawable.resume_old_single_line_project_icon, null));
                break;
        }

        resumeProjectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProjectInfo pInfo = projectHashMap.get(pName);
                resumeProject(pInfo.projectName, pInfo.projectType);
                projectConfigDialog.dismiss();
            }
        });

        //Set the status of the btns from mobile network connection status
        resumeProjectBtn.setEnabled(MainActivity.tCon.isConnected());
        // Resume needs a connection, so without one the button is disabled and its icon darkened
        // by multiplying with mid grey (128, 128, 128).
        if(!MainActivity.tCon.isConnected()){
            resumeProjectBtn.getDrawable().setColorFilter(Color.argb(255, 128, 128, 128), PorterDuff.Mode.MULTIPLY);
        }
        projectConfigDialog.show();
    }

    /**
     * Per-project data behind each marker: folder path, type string, folder name, and the .cor
     * file's base name used as the profile.
     */
    private class ProjectInfo {
        Marker marker = null;
        String path = null;
        String projectType = null;
        String profileName = null;
        String projectName = null;
    }

    /**
     * Stores the project folder, name and profile in MainActivity's static fields, shows the
     * loading dialog and launches the radargram screen in file mode; onResume closes the dialog on
     * return.
     */
    private void openProject(String path, String projectName, String profileName){
        Intent radargramIntent = new Intent(getApplicationContext(), RadargramActivity.class);
        radargramIntent.putExtra("PROJECT_TYPE_KEY", MeasurementFunctions.ProjectType.FILE_MODE);
        MainActivity.currentProjectDirectory = new File(path);
        MainActivity.currentProjectName = projectName;
        MainActivity.currentProfileName = profileName;

        progressBarDialog.show(String.format(getString(R.string.map_loading_project), MainActivity.currentProjectName));
        startActivity(radargramIntent);

    }

    /**
     * Single Line launches directly with S_LINE. Multi Line launches with M_LINE only if
     * MeasurementFunctions.resumeMultiLineProject returns true; otherwise it just leaves
     * currentProjectName set and askToContinue false. Any other type does nothing.
     */
    private void resumeProject(String projectName, String projectType){
        Intent radargramIntent;
        switch (projectType) {
            case "Single Line":
                MainActivity.askToContinue = false;

                radargramIntent = new Intent(getApplicationContext(), RadargramActivity.class);
                radargramIntent.putExtra("PROJECT_TYPE_KEY", MeasurementFunctions.ProjectType.S_LINE);
                // The folder comes from projectHashMap under the rebuilt type/name key, so the
                // pair must match a loaded project.
                MainActivity.currentProjectDirectory = new File(projectHashMap.get(projectType + "/" + projectName).path);
                MainActivity.currentProjectName = projectName;

                progressBarDialog.show(String.format(getString(R.string.map_loading_project), MainActivity.currentProjectName));
                startActivity(radargramIntent);
                break;
            case "Multi Line":
                MainActivity.askToContinue = false;
                MainActivity.currentProjectName = projectName;
                radargramIntent = new Intent(getApplicationContext(), RadargramActivity.class);
                if(MeasurementFunctions.resumeMultiLineProject(getApplicationContext(), projectName)){
                    radargramIntent.putExtra("PROJECT_TYPE_KEY", MeasurementFunctions.ProjectType.M_LINE);
                    MainActivity.currentProjectDirectory = new File(projectHashMap.get(projectType + "/" + projectName).path);

                    progressBarDialog.show(String.format(getString(R.string.map_loading_project), MainActivity.currentProjectName));
                    startActivity(radargramIntent);

                }
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the network binding made in onMapReady.
        MainActivity.unbindNetwork();
    }

}
