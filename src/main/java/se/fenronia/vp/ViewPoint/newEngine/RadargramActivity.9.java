package se.fenronia.vp.ViewPoint.newEngine;

import android.graphics.Bitmap;
import android.media.SoundPool;
import android.net.wifi.WifiInfo;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import se.fenronia.vp.ViewPoint.GPS;
import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.Markers;
import se.fenronia.vp.ViewPoint.PopupWindowMessageInterface;
import se.fenronia.vp.ViewPoint.R;
import se.fenronia.vp.ViewPoint.Track;
import se.fenronia.vp.ViewPoint.UDP_Client;
import se.fenronia.vp.ViewPoint.UDP_Server;
import se.fenronia.vp.ViewPoint.UiTalkerInterface;

public class RadargramActivity extends AppCompatActivity implements
        UiTalkerInterface,
        OnMapReadyCallback, // Google map connections
        PopupWindowMessageInterface
{

    //-----------------------------------------------------Google map feature--------------------------------------------

    public static HashMap<String, Track> tracks = new HashMap<>();
    private GoogleMap mMap;
    private Marker currentPositionMarker;
    Track realTimeTrack;
    boolean showRealTimeTrack;
    boolean showMarkersForCurrentProfile;
    RelativeLayout mapLayout;
    ImageButton mapCenterPosImgBtn;
    WifiInfo info;
    int compressFactor;

    boolean allowMapView;

    private void prepareGoogleMapForNewMeasurement(){
        if(allowMapView && MainActivity.prmView.mapViewMode && MainActivity.prmView.mapIsReady) {
            // Continuing an old profile reuses the stored track, so new points extend its existing
            // polyline.
            if (MeasurementFunctions.continueOnOldProfile){
                realTimeTrack =  tracks.get(MainActivity.currentProfileName);
            } else{
                realTimeTrack = new Track();
                realTimeTrack.initLiveTrack(MainActivity.currentProfileName);
                realTimeTrack.polylineTrack = mMap.addPolyline(realTimeTrack.polyTrack);
            }


            if(currentPositionMarker != null) currentPositionMarker.setVisible(true);
            // A position with latitude 0 or longitude 0 is treated as having no fix. In that case
            // the camera only zooms in instead of jumping to that point.
            if(currentPositionMarker != null && currentPositionMarker.getPosition()!= null
                    && currentPositionMarker.getPosition().latitude != 0
                    && currentPositionMarker.getPosition().longitude != 0){
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPositionMarker.getPosition(), 20));
                Log.d("DeviceLocationDebug", "currentPositionMarker.getPosition(): "+ currentPositionMarker.getPosition());
            }  else
                mMap.animateCamera(CameraUpdateFactory.zoomIn());
            setColorOnTracks();
        }


    }



    String prevLat, prevLong;
    private int prevGpsTrace;

    Boolean centerCurrentPosInMap;
    boolean hideCurrentPosition;



    boolean testFlag;

    private void prepareGoogleMapToStopMeasurement(){
        if(allowMapView && MainActivity.prmView.mapViewMode&& MainActivity.prmView.mapIsReady) {
            if(realTimeTrack != null)
                realTimeTrack.stopLiveTrack(mMap);

            // The stored value may be null. Every loop over tracks therefore skips null entries.
            tracks.put(MainActivity.currentProfileName, realTimeTrack);
        }
    }
    public static int markerStandardFileIndex;
    public void updateMap(){
        if(backgroundThreadIsRunning.get() && MainActivity.prmView.mapViewMode &&
                allowMapView && MainActivity.prmView.mapIsReady && mMap != null  ) {

            if(mapLayout.getVisibility() == View.VISIBLE ) {

                if (currentPositionMarker != null && MainActivity.Server.gps.hasGpsSignal
                        && !hideCurrentPosition) {
                    currentPositionMarker.setVisible(true);

                    if(!MainActivity.measureMode.get()) { // walking mode
                        currentPositionMarker.setPosition(new LatLng(GPS.gps_fix.lat, GPS.gps_fix.lon));
                    } else if (GameView.backScrolling){ // measurement mode, if user scrolled back in window, change position of curr Pos Marker
                        currentPositionMarker.setPosition(new LatLng(GPS.gps_fix.lat, GPS.gps_fix.lon));
                    }
                } else {
                    if (currentPositionMarker != null) {
                        currentPositionMarker.setVisible(false);
                    }
                }


                if (currentPositionMarker == null && MainActivity.Server.gps.hasGpsSignal) {

                    // The marker is created lazily on the first fix. Latitude and longitude are
                    // read under GPSLock so both come from the same fix.
                    synchronized (GPS.GPSLock) {
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(new LatLng(GPS.gps_fix.lat, GPS.gps_fix.lon))
                                .title("Current Position")
                                .icon(getMarkerIconFromDrawable(Objects.requireNonNull(ContextCompat.getDrawable(this, R.drawable.wheel_second_icon)).getConstantState().newDrawable().mutate(), 50, ""))
                                .anchor(.5f, .5f);
                        currentPositionMarker = mMap.addMarker(markerOptions);
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPositionMarker.getPosition(),
                                mMap.getMaxZoomLevel()));
                    }
                }
            }


                // This runs whether or not the map layout is visible, so the live track keeps
                // growing while the map is hidden.
                int m = GPS.getNearestGpsTraceIndexForTrace(gameView.lastCollectedTrace);
                if (m != -1) {
                    GPS.GPS_Info gpsFixTest = GPS.gpsInfoArrayList.get(m);

                    // A point is added on a latitude change, or on a longitude change only when
                    // the nearest trace index also changed. prevLat and prevLong must be non-null
                    // before the first call, since equals is called on them.
                    if(MainActivity.measureMode.get() && (!prevLat.equals(gpsFixTest.currGLat)
                            || (!prevLong.equals(gpsFixTest.currGLon) && prevGpsTrace != m)))
                        addCoordinateToCurrentTrack(new LatLng(MainActivity.prmView.getCoordinateFromString(gpsFixTest.currGLat), MainActivity.prmView.getCoordinateFromString(gpsFixTest.currGLon)));

                    // These are updated on every call, even outside measurement mode. A point is
                    // therefore added only when the fix differs from the last one seen, not from
                    // the last one drawn.
                    prevLat = gpsFixTest.currGLat;
                    prevLong = gpsFixTest.currGLon;
                    prevGpsTrace = m;
                }

            }
    }

    /**
     * Requires realTimeTrack and its polylineTrack to be set, as prepareGoogleMapForNewMeasurement
     * does.
     */
    public void addCoordinateToCurrentTrack(LatLng latLng){
        Log.d("gMap_debug", "addCoordinateToCurrentTrack: ");
        realTimeTrack.polyTrack.add(latLng);
        // Changing the options does not change a polyline already on the map. The old one is
        // removed and a new one is added, otherwise both would stay drawn.
        realTimeTrack.polylineTrack.remove();
        realTimeTrack.polylineTrack =  mMap.addPolyline(realTimeTrack.polyTrack);
        // A freshly added polyline is visible by default, so the current track filter must be
        // applied again after every redraw.
        realTimeTrack.polylineTrack.setVisible(showRealTimeTrack);

        if(currentPositionMarker != null) {
            currentPositionMarker.setPosition(latLng);

            if(centerCurrentPosInMap)
                mMap.moveCamera(CameraUpdateFactory.newLatLng(currentPositionMarker.getPosition()));
        }
    }

    private void setMapCenterPosImgBtn(boolean activateCheckBox){
        if(activateCheckBox){
            mapCenterPosImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.gps_center_acive_icon));
        } else mapCenterPosImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.gps_center_inactive_icon));
    }

    /**
     * Index 0 shows all tracks, 1 shows only the current profile's track, and 2 hides all tracks.
     * Any other index leaves the current state unchanged. showRealTimeTrack is read again each
     * time the live polyline is redrawn.
     */
    private void setTrackFilter(int index){
        switch (index){
            // Show all tracks
            case 0:
                showAllTracks();
                showRealTimeTrack = true; // Live track stays visible
                break;

            case 1:
                // Only show current track
                onlyShowSpecifiedTrack(MainActivity.currentProfileName);
                showRealTimeTrack = true;
                break;

            // None
            case 2:
                hideAllTracks();
                showRealTimeTrack = false;
                break;

            default:
                break;
        }

    }

    public void showAllTracks(){
        for(Track track: tracks.values()){
            if(track!= null)
                track.setVisiblityOnMap(true);
        }
    }

    public void onlyShowSpecifiedTrack(String profileName){
        for(Track track: tracks.values()){
            if(track == null) continue;
            track.setVisiblityOnMap(false);
            // Info windows belong to the invisible marks, not to the polyline, so they are closed
            // explicitly to avoid leaving one open over a hidden track.
            if(track.invisibleMark != null) track.invisibleMark.hideInfoWindow();
        }
        if(tracks.containsKey(profileName)) Objects.requireNonNull(tracks.get(profileName)).setVisiblityOnMap(true);
    }

    public void hideAllTracks(){
        for(Track track: tracks.values()){
            if(track == null) continue;
            track.setVisiblityOnMap(false);
            if(track.invisibleMark != null) track.invisibleMark.hideInfoWindow();
        }
    }


    /**
     * Index 0 shows all markers, 1 shows only the current profile's markers, and 2 hides all
     * markers. Any other index leaves the current state unchanged.
     */
    private void setMarkerFilter(int index){
        switch (index){
            // Show all markers
            case 0:
                showAllMarkers();
                showMarkersForCurrentProfile = true;
                break;

            case 1:
                // Only show markers which are on current track
                onlyShowMarkersForSpecifiedTrack(MainActivity.currentProfileName);
                showMarkersForCurrentProfile = true;
                break;

            // None
            case 2:
                hideAllMarkers();
                showMarkersForCurrentProfile = false;
                break;

            default:
                break;
        }
    }

    public void onlyShowMarkersForSpecifiedTrack(String profileName) {
        // Hides markers of every profile first, then shows only those of the given profile; if the
        // profile has no entry, nothing stays visible.
        setMarkerVisibilityOnMap(0, false); // 0 --> fixed markers
        setMarkerVisibilityOnMap(1, false); // 1 --> cursor surveys

        if(MainActivity.mrk.profileMarkerDataHashMap.containsKey(profileName)){
            Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(profileName)).setVisibilityOnMap(true, 0);
            Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(profileName)).setVisibilityOnMap(true, 1);
        }
    }

    public void showAllMarkers(){
        setMarkerVisibilityOnMap(0, true);
        setMarkerVisibilityOnMap(1, true);
    }

    public void hideAllMarkers(){
        setMarkerVisibilityOnMap(0, false);
        setMarkerVisibilityOnMap(1, false);
    }

    // Mode: 0 --> fixed markers, 1 --> cursur surveys
    public void setMarkerVisibilityOnMap(int mode, boolean showMark){
        for (Markers.ProfileMarkerData profileMarkerData: MainActivity.mrk.profileMarkerDataHashMap.values()) {
            profileMarkerData.setVisibilityOnMap(showMark, mode);
        }
    }

    // Hide all opened info windows
    public void hideAllInfoWindowsForMapMarkers(){
        for (Markers.ProfileMarkerData profileMarkerData: MainActivity.mrk.profileMarkerDataHashMap.values()) {
            // Mode: 0 --> fixed markers, 1 --> cursur surveys
            profileMarkerData.hideAllInfoWindows(0);
            profileMarkerData.hideAllInfoWindows(1);
        }
    }


    private void userMapShot(){

        // The snapshot arrives asynchronously. The file name uses the time at which the callback
        // runs, for example "<project>/Export/OperatorScreenShots/P1_mapcapture_123.jpg".
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                String fullPath = String.format(Locale.ENGLISH, "%1$s/Export/OperatorScreenShots/%2$s_mapcapture_%3$d.jpg",
                        MainActivity.currentProjectDirectory.getAbsolutePath(), MainActivity.currentProfileName, System.currentTimeMillis());
                try (FileOutputStream out = new FileOutputStream(fullPath)) {
                    // compressFactor is passed as the JPEG quality, which Bitmap.compress expects
                    // in the range 0 to 100.
                    snapshot.compress(Bitmap.CompressFormat.JPEG, compressFactor, out);
                } catch (IOException e) {
                    // Write failures, including a missing target directory, are only printed; the
                    // snapshot is then lost.
                    e.printStackTrace();
                }
            }
        };
        mMap.snapshot(callback);
    }

    //---------------------------------------------------------trace view feature-------------------------------------------------------------------------------------
    LinearLayout traceViewerBottomToolbar;
    TextView cursorOneValueTv, cursorTwoValueTv, cursorOneSampleTv, cursorTwoSampleTv;
    TextView traceCursorTraceTv, traceCursorVppTv, traceCursorDtTv, traceCursorStandardDeviationTv,traceCursor1divDtTv;
    ManualControlPopupNew manualControlPopupWindow;
    TraceArrowsPopupNew traceArrowsPopup;
    NewTraceSettingsPopUp traceSettingsPop;
    RadioButton cursorOneRadioBtn, cursorTwoRadioBtn;
    DecimalFormat lowBitFormatter, highBitFormatter, frequencyFormatter, timeFormatter;

    public void updateTraceViewToolBarText(){
        // Text is refreshed only while the toolbar is visible, so values shown after it reopens
        // come from the next call.
        if(traceViewerBottomToolbar.getVisibility() == View.VISIBLE){
            cursorOneSampleTv.setText("Sample: " + gameView.traceModeHandler.traceCursor[0].currentSample);
            cursorTwoSampleTv.setText("Sample: " + gameView.traceModeHandler.traceCursor[1].currentSample);
            // Cursor values use lowBitFormatter for mea_mode 16 and highBitFormatter for every
            // other mode.
            if(MainActivity.prmView.mea_mode == 16){
                cursorOneValueTv.setText("V1: " + lowBitFormatter.format(gameView.traceModeHandler.traceCursor[0].currentValue));
                cursorTwoValueTv.setText("V2: " + lowBitFormatter.format(gameView.traceModeHandler.traceCursor[1].currentValue));
            } else {
                cursorOneValueTv.setText("V1: " + highBitFormatter.format(gameView.traceModeHandler.traceCursor[0].currentValue));
                cursorTwoValueTv.setText("V2: " + highBitFormatter.format(gameView.traceModeHandler.traceCursor[1].currentValue));
            }
            traceCursorTraceTv.setText("Trace: " + gameView.traceModeHandler.currentTrace);
            traceCursorVppTv.setText( gameView.traceModeHandler.vppMax + "");

            traceCursorDtTv.setText(timeFormatter.format(gameView.traceModeHandler.deltaT)+ " [ns]");
            traceCursor1divDtTv.setText(frequencyFormatter.format(gameView.traceModeHandler.frequency)+ " [MHz]");
            traceCursorStandardDeviationTv.setText(gameView.traceModeHandler.standardDeviation + "");
        }
    }
    //----------------------------------TRACE VIEW---------------------------------------------

    public void setTraceCursor(int index) {
        // Index 0 selects cursor one and any other value selects cursor two. The popup and the
        // toolbar radio buttons are both updated so they agree.
        gameView.traceModeHandler.setCurrentCursor(index);
        traceArrowsPopup.initRadioButtons(index);
        if (index == 0) {
            cursorOneRadioBtn.setChecked(true);
            cursorTwoRadioBtn.setChecked(false);
        } else {
            cursorOneRadioBtn.setChecked(false);
            cursorTwoRadioBtn.setChecked(true);
        }
    }
    //----------------------------MANUAL/AUTO TRIG---------------------------------------

    private int trig_ind;

    public boolean trigManual(){
        if(gameView.traceViewMode)
            if(traceSettingsPop.saveSettings()) {
                Toast toast = new Toast(this);
                View v = LayoutInflater.from(this).inflate(R.layout.custom_toast_message, null);
                toast.setView(v);
                // Re-shows the toast every 100 ms and cancels it after 500 ms, so it stays up for
                // roughly half a second.
                CountDownTimer countDownTimer = new CountDownTimer(500, 100) {
                    @Override
                    public void onTick(long l) {
                        toast.show();
                    }

                    @Override
                    public void onFinish() {
                        toast.cancel();
                    }
                };
                // Centred horizontally and shifted 600 px below the centre.
                toast.setGravity(Gravity.CENTER, 0, 600);
                toast.show();
                countDownTimer.start();
            }
        boolean flag = false;
        // Cleared before sending so a true value left over from an earlier trigger cannot be taken
        // as confirmation of this one.
        MeasurementFunctions.missedTraceIsOk.set(false);
        try {
            MainActivity.Client.sendSafeCommand(2000, 15, 0, MainActivity.prmAnt.int_chn - 1, trig_ind, MainActivity.prmAnt.stacks);
        } catch (UDP_Client.EthException e){
            Log.d("Trig", "Ethernet Error: " + e.err_code);
            // On a send error, trig_ind is left unchanged and nothing is undone, because no
            // command reached the device.
            return false;
        }
        int i = 0;
        // Polls in 1 ms sleeps for at least about 2000 ms (2000 sleeps of 1 ms each) and blocks
        // the calling thread for that whole time.
        while (!MeasurementFunctions.missedTraceIsOk.get()) {
            SystemClock.sleep(1);
            if (i++ >= 2000) {
                Log.d("traceViewBug", "timeOut");
                break;
            }
        }
        if (MeasurementFunctions.missedTraceIsOk.get()) {
            sound_pool.play(trigSound, 1, 1, 2, 0, 1);
            // trig_ind only advances on a confirmed trigger, so a failed attempt reuses the same
            // index for the next try.
            trig_ind += 1;

            setMyTitle();
            flag = true;
        } else {
            // Immediately undo all the traces that have been collected meanwhile
            synchronized (UDP_Server.TracesLock) {
                // If no trace was confirmed in time, roll back whatever arrived for this trigger
                // under the traces lock. For each channel, cbuf2 is reset to cbuf1_f's position
                // and the traces tagged with the current trig_ind are undone, so a late partial
                // trigger leaves no data behind.
                int[] c1 = new int[2];
                    c1[0] = MainActivity.Server.cbuf1_f[0];
                    c1[1] = MainActivity.Server.cbuf1_f[1];
                int[] c2 = new int[2];
                    c2[0] = MainActivity.Server.cbuf2[0];
                    c2[1] = MainActivity.Server.cbuf2[1];
                if (c2[0] != c1[0]) {
                    MainActivity.Server.cbuf2[0] = c1[0];
                    MainActivity.Server.undoTraces(0, trig_ind);
                }
                if (c2[1] != c1[1]) {
                    MainActivity.Server.cbuf2[1] = c1[1];
                    MainActivity.Server.undoTraces(1, trig_ind);
                }
            }
        }
        return flag;
    }



    //---------------------------------------------------------Game feature-------------------------------------------------------------------------------------
    public static GameView gameView;
    /**
     * Shared by the test-mode thread and updateMap. Setting it to false ends the test loop and
     * stops map updates.
     */
    public static AtomicBoolean backgroundThreadIsRunning = new AtomicBoolean(true);
    private int trigSound;
    private SoundPool sound_pool;
    ImageButton topToolbarPlayImgBtn;
    ImageButton topToolbarStopImgBtn;
    public static int gameViewShiftY;

    public void startTestMode() {

        new Thread(()-> {

            while (backgroundThreadIsRunning.get()) {
                if (MeasurementFunctions.getProjectType() == MeasurementFunctions.ProjectType.FILE_MODE) continue;
                if (testFlag && MainActivity.tCon.isConnected()) {
                    try {
                        // Waits 5 s between automated actions while test mode is on and the device
                        // is connected.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // to start measurement
                    if (!MainActivity.measureMode.get() && !MainActivity.Server.restoring) {
                        Log.d("testMode_debug", "start measurement: ");

                        // Clicks and view changes are posted to the UI thread because this loop
                        // runs on a background thread.
                        runOnUiThread(() -> {

                            setMarkerType(MainActivity.mrk.standardFiles.get(markerStandardFileIndex).markerTypes.get(new Random().nextInt(MainActivity.mrk.standardFiles.get(markerStandardFileIndex).markerTypes.size()-1)));
                            // Initialize it to be manipulated in the test mode
                            if (!manualControlPopupWindow.pop.isShowing()) manualControlPopupWindow.show();
                            topToolbarPlayImgBtn.performClick();
                        });

                    } else if (MainActivity.measureMode.get() && !MainActivity.Server.restoring) {
                        int i = new Random().nextInt(4);

                        switch (i) {
                            case 0:
                                runOnUiThread(() -> {
                                    gameView.crossHair.setPosition((new Random()).nextInt(1000), (new Random()).nextInt(500));
                                    manualControlPopupWindow.enterButton.performClick();
                                });
                                break;
                            case 1:
                                runOnUiThread(() -> {
                                    manualControlPopupWindow.zoomInImgBtn.performClick();
                                    gameView.zoom(2.0f, gameView.crossHair.fingerX, gameView.crossHair.fingerY - gameViewShiftY - gameView.yShift[gameView.crossHair.currentChannel]);
                                });
                                break;
                            case 2:
                                runOnUiThread(() -> gameView.zoom(0.5f, gameView.crossHair.fingerX, gameView.crossHair.fingerY - gameViewShiftY - gameView.yShift[gameView.crossHair.currentChannel]));
                                break;
                            case 3:
                                runOnUiThread(() -> {
                                    gameView.setChannel(new Random().nextInt(5));
                                    setChannelSegButton();
                                });
                                break;
                            case 4:
                                runOnUiThread(this::undoMarker);
                                break;
                        }


                        // Test mode stops the measurement by itself once more than 100000 traces
                        // have arrived on channel 0.
                        if (MainActivity.Server.tracesCome[0] > 100000) {
                            Log.d("testMode_debug", "stop: ");
                            runOnUiThread(() -> topToolbarStopImgBtn.performClick());
                        }
                    }
                }

            }

        }).start();
    }
}
