package se.fenronia.vp.ViewPoint.newEngine;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import se.fenronia.vp.ViewPoint.GPS;
import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.Markers;
import se.fenronia.vp.ViewPoint.PopupWindowMessageInterface;
import se.fenronia.vp.ViewPoint.QuickMarkerPopup;
import se.fenronia.vp.ViewPoint.R;
import se.fenronia.vp.ViewPoint.Track;
import se.fenronia.vp.ViewPoint.UiTalkerInterface;

public class RadargramActivity extends AppCompatActivity
                                    implements
                                    UiTalkerInterface,
                                    PopupWindowMessageInterface,
        OnMapReadyCallback
{

    public static GameView gameView;
    public static int markerStandardFileIndex;
    public static Boolean takeProjectScreenShot = false;
    Markers.MarkerType currentMarker;
    QuickMarkerPopup quickMarkerPopupWindow;
    WifiInfo info;

//////////////////Map Support/////////////////////////
    private GoogleMap mMap;
    LatLng startPosition;
    public Boolean mapHasBeenLoaded;

    static public HashMap<String, Track> tracks = new HashMap<>();
    boolean showMarkersForCurrentProfile;
    boolean allowMapView;
    boolean onMapReadyIsDone;
    LatLngBounds pBounds;
    LatLngBounds.Builder bBuilder;
    LatLng lastTrackCoordinate;
    private void setCurrentMarkerStandard(int i)
    {
        markerStandardFileIndex = i;

        // Without at least one marker type the get(0) below would throw, so an empty standard
        // first gets a default custom type.
        if (MainActivity.mrk.standardFiles.get(markerStandardFileIndex).markerTypes.isEmpty())
            addCustomMarker(getString(R.string.radargram_activity_custom_marker_default), "#DC5395");
        currentMarker = MainActivity.mrk.standardFiles.get(markerStandardFileIndex).markerTypes.get(0);
        // quickMarkerPopupWindow must already be set here; unlike addCustomMarker there is no null
        // check.
        quickMarkerPopupWindow.setStandard(i);

    }

    public Markers.MarkerType addCustomMarker(String name, String color){
        Markers.MarkerType customMarker = new Markers.MarkerType();
        customMarker.standard = getString(R.string.radargram_activity_custom_marker_standard);
        customMarker.markerInfo = getString(R.string.radargram_activity_custom_marker_info);
        customMarker.markerName = name;
        // The new type's number is the index it will take once appended. With 3 existing types it
        // becomes type 3.
        customMarker.type = MainActivity.mrk.standardFiles.get(markerStandardFileIndex).markerTypes.size();
        customMarker.rgbColor = color;
        // mutate() gives this copy its own state, so the colour filter does not tint other
        // drawables loaded from the same resource.
        Drawable drawable = Objects.requireNonNull(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_action_marker_white)).mutate();
        // Color.parseColor throws IllegalArgumentException for an unparseable colour string,
        // before anything is added to the list. SRC_IN keeps the icon's alpha and replaces its
        // colour.
        drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN));
        customMarker.drawable = drawable;
        Drawable drawableToolbar = Objects.requireNonNull(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_action_markwithfinger_white)).mutate();
        drawableToolbar.setColorFilter(new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN));
        customMarker.drawableToolbarActive = drawableToolbar;
        MainActivity.mrk.standardFiles.get(markerStandardFileIndex).markerTypes.add(customMarker);

        // Written after the add so the saved file includes the new type.
        MainActivity.mrk.writeMarkerCustomFiles(markerStandardFileIndex);

        currentMarker = customMarker;

        if (quickMarkerPopupWindow != null){
            quickMarkerPopupWindow.refresh();
        }

        return customMarker;
    }

    private void autoProjectMapCapture(){

        Log.d("close_debug", "snapshot");

        GoogleMap.SnapshotReadyCallback callback = bitmap -> {

            final String filename = String.format(Locale.ENGLISH,"%1$s/Export/AutoScreenShots/%2$s_auto_project_mapcapture.jpg", MainActivity.currentProjectDirectory.getAbsolutePath(), MainActivity.currentProjectName);

            Log.d("pdf_debug", "filename = "+filename);

            // The Export/AutoScreenShots folder is not created here; if it is absent, the stream
            // fails and the IOException branch runs.
            try (FileOutputStream out = new FileOutputStream(filename))
            {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                // Cleared only after a successful write. On IOException the flag stays true, so
                // the next camera-idle event starts another capture.
                takeProjectScreenShot = false;
                Log.d("pdf_debug", "autoProjectMapCapture sets takeProjectScreenShot = false");
            } catch (IOException e) {
                e.printStackTrace();
            }
        };

        mMap.snapshot(callback);
    }

    public void setColorOnTracks(){
     // Keys are compared case-insensitively. The current-profile test runs first, so a name
     // matching both current and previous is shown green.
     for(Map.Entry<String, Track> trackEntry : tracks.entrySet()) {
            if (trackEntry.getValue() == null)
                continue;
            // current profile green, previous profile yellow, all others red
            if (trackEntry.getKey().equalsIgnoreCase(MainActivity.currentProfileName)) {
                trackEntry.getValue().polylineTrack.setColor(Color.GREEN);
            } else if (trackEntry.getKey().equalsIgnoreCase(MainActivity.previousProfileName)) {
                trackEntry.getValue().polylineTrack.setColor(Color.YELLOW);
            } else {
                trackEntry.getValue().polylineTrack.setColor(Color.RED);
            }

        }
    }

    private final class autoProjectMapCaptureAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            final long oneSecond = 1000;
            final long timeOutTime = 6000;
            final long startTime = System.currentTimeMillis();
            // Polls once a second and gives up after 6 s. The map is captured either way, possibly
            // before its tiles have finished loading.
            while(!mapHasBeenLoaded)
            {
                // The time is checked before sleeping, so the loop can run up to about 7 s in
                // total.
                if (System.currentTimeMillis() < startTime + timeOutTime){
                    Log.d("map_load_debug", "waiting for map to load");
                    try {
                        Thread.sleep(oneSecond);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else {
                    Log.d("map_load_debug", "load map time out");

                    break; // if map has not loaded after timeOutTime time then break and continue
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            // onPostExecute runs on the UI thread, where the map's snapshot call is made.
            autoProjectMapCapture();

        }


    }

    public void loadStoredTracksToMap(){
        for (Map.Entry<String, GPS.LoadedCorFile> coordinate : GPS.loadedCorFiles.entrySet()) {
            Log.d("cor_file_debug", "loadStoredTracksToMap: ");
            Track t = new Track();
            t.createTrackFromCorFile(coordinate.getKey());

            // Tracks whose cor file produced no polyline options are neither stored nor drawn.
            if (t.polyTrack != null){
                // HashMap order is undefined, so this ends up holding the last coordinate of
                // whichever track happened to be iterated last.
                lastTrackCoordinate = t.lastCoordinate;
                tracks.put(coordinate.getKey(), t);

                // Uses contains, so any key containing the current profile name is also drawn
                // green. The colour is set on the options before the polyline is added.
                if(coordinate.getKey().contains(MainActivity.currentProfileName))
                    t.polyTrack.color(Color.GREEN);

                // an invisible marker at the track's position carries the info window for the polyline

                t.polylineTrack = mMap.addPolyline(t.polyTrack);
                // The polyline click listener looks the track up by this tag, so it only finds the
                // track when the tag equals the cor file key used in tracks.
                t.polylineTrack.setTag(t.tag);
                // Polylines have no info window of their own. This marker's info window is shown
                // instead when the line is clicked.
                t.invisibleMark = mMap.addMarker(t.invisibleMarkerOption);
                // set the data to the according profile name
                t.invisibleMark.setTag(t.profileName);

            }

        }

    }

    public void loadStoredMarkersToMap(int i){

        for (Markers.ProfileMarkerData data :  MainActivity.mrk.profileMarkerDataHashMap.values())
        {
            // i selects the radargram, 0 or 1. The same index picks the entry's list and its
            // mapMarker slot.
            for (Markers.MarkerEntry mem : data.markers[i])
            {
                // Entries without a position or a marker type cannot be placed or labelled, so
                // they are skipped.
                if (mem.gpsLat == null || mem.gpsLon == null || mem.typeInfo == null)
                    continue;

                double converted = MainActivity.prmView.calculateDepth(MainActivity.prmView.soilVelocity, mem.sample, i);
                if(MainActivity.prmView.imperial)
                {
                    double convertFactorFeet = 3.280839895;
                    converted *= convertFactorFeet;
                }
                // Rounds to two decimals. 1.2345 m gives 1.23; in imperial mode 1.2345 × 3.2808 =
                // 4.050 gives 4.05.
                double floatConverted = Math.round(converted * 100) / 100d;

                LatLng markerPos = new LatLng(MainActivity.prmView.getCoordinateFromString(mem.gpsLat), MainActivity.prmView.getCoordinateFromString(mem.gpsLon));
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(markerPos)
                        .title("Mark: "+mem.id)
                        .snippet("Type: " + mem.typeInfo.markerName + "\nStandard: " + mem.typeInfo.standard + "\nDepth: " + floatConverted)
                        .icon(getMarkerIconFromDrawable(mem.typeInfo.drawable, 36, ""+mem.id))
                        .anchor(0.5f, 0.5f)
                        .alpha(1.0f)
                        ;

                mem.mapMarker[i] = mMap.addMarker(markerOptions);
                // The profile-name tag tells the info-window click handler which profile the
                // marker belongs to.
                mem.mapMarker[i].setTag(data.profileName);

            }
        }
    }

    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable, int size, String number) {

        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        // A new instance is drawn, so setBounds does not change the bounds of the drawable kept in
        // the marker type.
        drawable = drawable.getConstantState().newDrawable().mutate();
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 2.5f);
        // Centres the text vertically, because ascent is negative. At size 36 the text is 14.4 px,
        // drawn around x = 18.
        canvas.drawText(number, canvas.getWidth() / 2, (int) (canvas.getHeight() / 2 - ((paint.descent() + paint.ascent()) / 2)), paint);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public boolean fitCurrentProjectOnMap()
    {
        Log.d("PDF_Debug", "fitCurrentProjectOnMap: ");


        bBuilder = new LatLngBounds.Builder();


        // Builder.build() throws when nothing was included, so build is only called once at least
        // one row has been added.
        boolean bBuilderCreated = false;

        for (Map.Entry<String, GPS.LoadedCorFile> coordinate : GPS.loadedCorFiles.entrySet()){
            for (GPS.GPS_Info gpsInfo : coordinate.getValue().loadedRows){
                // for each gps info add to the LatLng bounds
                Log.d("pdf_debug", "fitCurrentProjectOnMap: gpsInfo = "+ gpsInfo.toString());

                LatLng c = new LatLng(MainActivity.prmView.getCoordinateFromString(gpsInfo.currGLat), MainActivity.prmView.getCoordinateFromString(gpsInfo.currGLon));
                bBuilder.include(c);
                bBuilderCreated = true;
            }

        }

        // With no GPS rows no capture can be framed, so the screenshot request is dropped. pBounds
        // keeps any earlier value.
        if (!bBuilderCreated){
            Log.d("pdf_debug", "fitCurrentProjectOnMap sets takeProjectScreenShot = false");
            takeProjectScreenShot = false;
            return false;
        } else {
            pBounds = bBuilder.build();

            // The width/height overload (500 × 500 px, 40 px padding) does not need the map view
            // to be laid out yet.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(pBounds,500,500 , 40));
            Log.d("close_debug", "move camera: ");

            return true;
        }


    }

    public void setUtilityMarkerOnMap(double lat, double lon, Markers.MarkerEntry mem, int i)
    {
        LatLng markerPos = new LatLng(lat, lon);

        double converted = MainActivity.prmView.calculateDepth(MainActivity.prmView.soilVelocity, mem.sample, i);
        if(MainActivity.prmView.imperial)
        {
            double convertFactorFeet = 3.280839895;
            converted *= convertFactorFeet;
        }
        double floatConverted = Math.round(converted * 100) / 100d;

        MarkerOptions markerOptions = new MarkerOptions()
                .position(markerPos)
                .title("Mark: "+mem.id)
                .snippet("Type: " + mem.typeInfo.markerName + "\nStandard: " + mem.typeInfo.standard + "\nDepth: " + floatConverted)
                .icon(getMarkerIconFromDrawable(mem.typeInfo.drawable, 36, ""+mem.id))
                .anchor(0.5f, 0.5f)
                .alpha(1.0f)
                .visible(showMarkersForCurrentProfile)
        ;
        // each marker has two markers associated with itself in the hashmap each referencing to a separate radargram
        if (!Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)).markers[0].isEmpty() && !Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)).markers[1].isEmpty()) {
            // The newest entry, assumed to be the marker just created, is the last one in each
            // list.
            int index0 = Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)).markers[0].size() - 1;
            int index1 = Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)).markers[1].size() - 1;

            // One MarkerOptions added twice yields two independent map markers, one per radargram,
            // with the same position and icon.
            Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)).markers[0].get(index0).mapMarker[0] = mMap.addMarker(markerOptions);
            Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)).markers[1].get(index1).mapMarker[1] = mMap.addMarker(markerOptions);

            Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)).markers[0].get(index0).mapMarker[0].setTag(MainActivity.currentProfileName);
            Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)).markers[1].get(index1).mapMarker[1].setTag(MainActivity.currentProfileName);
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d("map_debug", "onMapReady from radargram");

        // When the map is not allowed, mMap stays unset and onMapReadyIsDone stays false.
        if(allowMapView && MainActivity.prmView.mapViewMode)
        {
            mMap = googleMap;

            if (MainActivity.tCon.isConnected())
                MainActivity.bindToMobileNetwork();
            mMap.setOnMapLoadedCallback(() -> {
                Log.d("map_debug", "map has been loaded in radargram");
                mapHasBeenLoaded = true;

            });

        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default window frame and fills it from getInfoContents.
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

                if(!MainActivity.measureMode.get())
                {
                    TextView clickText = new TextView(getApplicationContext());
                    clickText.setTextColor(Color.BLACK);
                    // Titles containing "Mark" belong to depth markers; other titles belong to
                    // track markers, which open a profile.
                    if (marker.getTitle().contains("Mark"))
                        clickText.setText(getString(R.string.radargram_activity_map_display_radargram));
                    else
                        clickText.setText(getString(R.string.radargram_activity_map_open_profile));
                    clickText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    info.addView(clickText);
                }

                return info;
            }

        });

        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);


        loadStoredTracksToMap();
        loadStoredMarkersToMap(0);
        loadStoredMarkersToMap(1);

        mMap.setMapType(MainActivity.prmView.selectedMapTypeIndex);

            // Start position order: antenna fix, then the current profile's track, then the last
            // loaded track, then the last user position. At each step (0, 0) counts as unset.
            if (MainActivity.Server.gps.hasGpsSignal)
            {
                startPosition = new LatLng(GPS.gps_fix.lat, GPS.gps_fix.lon);
                Log.d("DeviceLocationDebug", "startPosition antenna GPS: "+startPosition.latitude+" "+startPosition.longitude);
            }
            else
            {
                Track tr = tracks.get(MainActivity.currentProfileName);
                if(tr != null && tr.lastCoordinate != null) {
                    if (startPosition == null || (startPosition.latitude == 0 && startPosition.longitude == 0)) {
                        startPosition = tr.lastCoordinate;
                        Log.d("DeviceLocationDebug", "startPosition currentTrack: "+startPosition.latitude+" "+startPosition.longitude);
                    }
                }

                if (lastTrackCoordinate != null) {
                    if (startPosition == null || (startPosition.latitude == 0 && startPosition.longitude == 0)) {
                        startPosition = lastTrackCoordinate;
                        Log.d("DeviceLocationDebug", "startPosition last track: "+startPosition.latitude+" "+startPosition.longitude);
                    }
                }

                if (startPosition == null || (startPosition.latitude == 0 && startPosition.longitude == 0)){
                    startPosition = new LatLng(MainActivity.prmView.lastUserLat, MainActivity.prmView.lastUserLon);
                    Log.d("DeviceLocationDebug", "startPosition user position: "+startPosition.latitude+" "+startPosition.longitude);
                }
            }

        googleMap.setOnPolylineClickListener(polyline -> {

            String profileName = (String)polyline.getTag();

            Track t = tracks.get(profileName);
            Log.d("poly_debug", "profileName: "+profileName);

            if(t == null)
                Log.d("poly_debug", "track is null: "+profileName);
            else if (t.invisibleMark == null)
                Log.d("poly_debug", "invisibleMark is null: "+profileName);

            // get the corresponding marker and attach the infoWindow to it
            if (t != null && t.invisibleMark != null){

                t.invisibleMark.showInfoWindow();

                mMap.animateCamera(CameraUpdateFactory.newLatLng(t.invisibleMark.getPosition()));
            }
        });

            googleMap.setOnInfoWindowClickListener(clicked ->
        {
            if (!MainActivity.measureMode.get() && clicked.getTitle().contains("Profile:"))
            {
                // Track markers carry the profile name as their tag, and the profile is opened at
                // trace 0.
                switchProfile(clicked.getTag().toString(), 0);
            }
            if (!MainActivity.measureMode.get() && clicked.getTitle().contains("Mark:"))
            {
                // check if we should open another profile
                if (clicked.getTag().equals(MainActivity.currentProfileName)){
                    // open the marker in the current radargram instead
                    int dot = clicked.getTitle().indexOf(".");
                    String markID = clicked.getTitle().substring(dot +1);
                    int index = Integer.parseInt(markID)-1;
                    // Subtracting half the on-screen trace width centres the marker. tr_num 1000
                    // with 400 traces on screen scrolls to 800. Only radargram 0's list is used.
                    int tracePos = MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)
                            .markers[0]
                            .get(index)
                            .tr_num
                            - gameView.radargrams[0].traceSpaceOnScreen/2;
                    startScrollToTrace(tracePos);

                }else {

                    // this is the correct profile though it's not currently open, so open it and select the correct marker
                    // index = Id-1
                    int dot = clicked.getTitle().indexOf(".");
                    String markID = clicked.getTitle().substring(dot +1);
                    int index = Integer.parseInt(markID)-1;

                    int tracePos = MainActivity.mrk.profileMarkerDataHashMap.get(clicked.getTag().toString())
                            .markers[0]
                            .get(index)
                            .tr_num
                            - gameView.radargrams[0].traceSpaceOnScreen/2;

                    Log.d("switch_debug", "onInfoWindowClick: hej");
                    switchProfile(clicked.getTag().toString(), tracePos);
                }
            }

        });

        mMap.setMaxZoomPreference(29.0f);

        mMap.setOnCameraIdleListener(() -> {
            Log.d("map_load_debug", "mMap: idleListener ");
            // Each camera-idle event while the flag is set starts another wait-and-capture. The
            // flag is cleared only by a successful write.
            if (takeProjectScreenShot)
            {
                new autoProjectMapCaptureAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Moves the camera at once and sets pBounds. The animate call below then frames the same
        // bounds again.
        fitCurrentProjectOnMap();

        if (pBounds != null){
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(pBounds,500,500 , 40));

        }else if(startPosition != null)
        {
                Log.d("DeviceLocationDebug", "startPosition final: "+startPosition.latitude+" "+startPosition.longitude);
                // Two levels below the maximum zoom, so the start position is shown close up.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(startPosition, mMap.getMaxZoomLevel()-2.0f));
        }

            // Set last, after every listener and overlay is in place.
            onMapReadyIsDone = true;
        }
    }
};
