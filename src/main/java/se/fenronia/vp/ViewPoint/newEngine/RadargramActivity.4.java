package se.fenronia.vp.ViewPoint.newEngine;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import se.fenronia.vp.ViewPoint.ConfigMLProjectActivity;
import se.fenronia.vp.ViewPoint.EditMarkerPopup;
import se.fenronia.vp.ViewPoint.GPS;
import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.Markers;
import se.fenronia.vp.ViewPoint.PopupWindowMessageInterface;
import se.fenronia.vp.ViewPoint.R;
import se.fenronia.vp.ViewPoint.UDP_Client;
import se.fenronia.vp.ViewPoint.UDP_Server;
import se.fenronia.vp.ViewPoint.UiTalkerInterface;

public class RadargramActivity extends AppCompatActivity implements UiTalkerInterface, PopupWindowMessageInterface,
        OnMapReadyCallback {

    public static GameView gameView;

    /**
     * Shared across instances. onStart sets it true before starting the background thread.
     */
    public static AtomicBoolean backgroundThreadIsRunning = new AtomicBoolean(true);
    public static boolean newProjectStart = false;
    private int trigSound;
    Ringtone alarm;

    Markers.MarkerType currentMarker;

    private SoundPool sound_pool;

    EditMarkerPopup editMarkerPopupWindow;
    MeasurementFunctions measurementFunctions;
    FilterPopUpWindowNew filterPopUpWindow;

    NewTraceSettingsPopUp traceSettingsPop;

    LinearLayout displayLayout;

    ImageButton topToolbarBatteryImgBtn;
    ImageButton topToolbarGpsStatusImgBtn;

    boolean quickMarkerMode;
    boolean fullscreenMode;
    boolean dualViewMode;
    boolean showMap;
    boolean showBottomToolbar;
    boolean showBattery;
    boolean allowMapView;
    boolean testFlag;

    TextView mapInitText;

    ProgressBar mapProgressBar;

    LinkedList<Integer> previousMeasurementDirections;

    private void moveCrossHairViaPopup(int x, int y) {
        //Top of the radargram area and the border between the two rows
        int[] yDimensions = new int[]{gameView.y, (gameView.height + gameView.y) / 2};
        int closestASample = 0;
        int closestATrace;
        // Starts as the stored sample, so a tap outside the radargram keeps the previous marker
        // sample instead of writing an off-screen one.
        int wantedMarkerPosition = MainActivity.prmView.crossHairPosition[3];

        if (x >= gameView.y || x <= gameView.width) {
            MainActivity.prmView.crossHairDisappearedInX = false;
        }

        //Get position in radargram
        closestATrace = (int) ((x - gameView.y) / (2 * MainActivity.prmView.zoomTotal)) + gameView.firsTraceOnScreen;

        if (MainActivity.prmView.channelMode == 0){
            closestASample = (int) ((y - yDimensions[0]) / (2 * MainActivity.prmView.zoomTotal)) + gameView.radargrams[0].firstSampleOnScreen;
            if (x < gameView.y || y < gameView.y) {
                gameView.crossHair.setVisible(false);
                MainActivity.prmView.userWantsCrossHair = false;
            } else {
                gameView.crossHair.setPosition(x, y);
                gameView.crossHair.setVisible(true);
                wantedMarkerPosition = closestASample;
            }
        }else if(MainActivity.prmView.channelMode == 1){
            closestASample = (int) ((y - yDimensions[0]) / (2 * MainActivity.prmView.zoomTotal)) + gameView.radargrams[1].firstSampleOnScreen;
            if (x < gameView.y || y < gameView.y) {
                gameView.crossHair.setVisible(false);
                MainActivity.prmView.userWantsCrossHair = false;
            } else {
                gameView.crossHair.setPosition(x, y);
                gameView.crossHair.setVisible(true);
                wantedMarkerPosition = closestASample;
            }
        }else if (MainActivity.prmView.channelMode == 2){
            if(y<yDimensions[1]){
                closestASample = (int) ((y - yDimensions[0]) / (2 * MainActivity.prmView.zoomTotal)) + gameView.radargrams[0].firstSampleOnScreen;
                if (x < gameView.y || y < gameView.y) {
                    gameView.crossHair.setVisible(false);
                    MainActivity.prmView.userWantsCrossHair = false;
                } else {
                    gameView.crossHair.setPosition(x, y);
                    gameView.crossHair.setVisible(true);
                    wantedMarkerPosition = closestASample;
                }
            } else {
                closestASample = (int) ((y - yDimensions[1]) / (2 * MainActivity.prmView.zoomTotal)) + gameView.radargrams[1].firstSampleOnScreen;
                if (x < gameView.y || y < gameView.y) {
                    gameView.crossHair.setVisible(false);
                    MainActivity.prmView.userWantsCrossHair = false;
                } else {
                    gameView.crossHair.setPosition(x, y);
                    gameView.crossHair.setVisible(true);
                    wantedMarkerPosition = closestASample;
                }
            }
        } else if(MainActivity.prmView.channelMode == 3){
          if (y < yDimensions[1]){
            closestASample = (int)((y-yDimensions[0])/(2*MainActivity.prmView.zoomTotal)) + gameView.radargrams[0].firstSampleOnScreen;
          }else{
            closestASample = (int)((y-yDimensions[1])/(2*MainActivity.prmView.zoomTotal)) + gameView.radargrams[0].firstSampleOnScreen;
          }
            if (x < gameView.y || y < gameView.y) {
                gameView.crossHair.setVisible(false);
                MainActivity.prmView.userWantsCrossHair = false;
            } else {
                gameView.crossHair.setPosition(x, y);
                gameView.crossHair.setVisible(true);
                wantedMarkerPosition = closestASample;
            }
        }else{
            if(y<yDimensions[1]){
                closestASample = (int) ((y - yDimensions[0]) / (2 * MainActivity.prmView.zoomTotal)) + gameView.radargrams[1].firstSampleOnScreen;
                if (x < gameView.y || y < gameView.y) {
                    gameView.crossHair.setVisible(false);
                    MainActivity.prmView.userWantsCrossHair = false;
                } else {
                    gameView.crossHair.setPosition(x, y);
                    gameView.crossHair.setVisible(true);
                    wantedMarkerPosition = closestASample;
                }
            } else {
                closestASample = (int)((y-yDimensions[1])/(2*MainActivity.prmView.zoomTotal)) + gameView.radargrams[1].firstSampleOnScreen;
                if(x < gameView.y || y <gameView.y) {
                    gameView.crossHair.setVisible(false);
                    MainActivity.prmView.userWantsCrossHair = false;
                }else {
                    gameView.crossHair.setPosition(x, y);
                    gameView.crossHair.setVisible(true);
                    wantedMarkerPosition = closestASample;
                }
            }
        }
        // The layout is [0] x pixel, [1] y pixel, [2] trace index, [3] sample index.
        // stopMeasurement reads [2] to rebuild [0] after redraws.
        MainActivity.prmView.crossHairPosition[0] = x;
        MainActivity.prmView.crossHairPosition[1] = y;
        MainActivity.prmView.crossHairPosition[2] = closestATrace;
        MainActivity.prmView.crossHairPosition[3] = wantedMarkerPosition;
        Log.d("crossHair", "prmView.crossHairPosition" + Arrays.toString(MainActivity.prmView.crossHairPosition) + ", screenOffset = " + gameView.y + "first trace on screen = " + gameView.firsTraceOnScreen);
    }

    private void undoMarker() {
        // Both session counters must be positive before undoing, and both are decremented
        // together. If the current profile has no marker data, nothing changes.
        if(MainActivity.mrk.markersInThisSession[0]> 0 && MainActivity.mrk.markersInThisSession[1] > 0) {
            Markers.ProfileMarkerData profileMarkerData = MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName);
            if (profileMarkerData != null) {
                String markerUniqueId = profileMarkerData.removeLastAddedMarker();
                sendDeleteMarkerBroadcast(markerUniqueId);
                MainActivity.mrk.markersInThisSession[0]--;
                MainActivity.mrk.markersInThisSession[1]--;
                //reload
                for (int i = 0; i < 2; i++) {
                    gameView.radargrams[i].markerLayer.reloadMarkers();
                }
                setUndoButton();
            }
        }
    }

    public void exit() {

        // Get the default SharedPreferences object
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Parameters are saved before finish() so the next start restores the same view settings.
        MainActivity.prmView.saveUserParametersToSharedPreferences(sharedPref);

        // The marker file is written and the session counters are reset only when no measurement
        // is running.
        if (!MainActivity.measureMode.get()){
            MainActivity.mrk.createMarkerfileAndWrite();

            MainActivity.mrk.markersInThisSession[0] = 0;
            MainActivity.mrk.markersInThisSession[1] = 0;
        }

        finish();
    }

    private boolean checkIfProfileExistsInProject(){
        File[] files = MainActivity.currentProjectDirectory.listFiles();
        for(File f : files){
            // A file counts as a profile if its name contains both the project name and ".iprb".
            // Matching is by substring, not exact name.
            if(f.getName().contains(MainActivity.currentProjectName) && f.getName().contains(".iprb")){
                return true;
            }
        }
        return false;

    }

    /**
     * The first project file with ".tsp" or ".cor" in its name decides the position system. In
     * non-save mode the loop breaks, so posSystemMode decides instead. Mode 2 means TSP, which
     * disables the map view.
     */
    private void setPosSystem(){

        File[] files = MainActivity.currentProjectDirectory.listFiles();
        for(File f: files){
            if(f.getName().contains(MainActivity.currentProjectName)){
                if (f.getName().contains(".tsp")){
                    GPS.isTspProject = true;
                    allowMapView = false;
                } else if (f.getName().contains(".cor")){
                    GPS.isTspProject = false;
                    allowMapView = true;
                } else {
                    continue;
                }
                //Non-save mode falls back to the position system setting
                if(MeasurementFunctions.projectType == MeasurementFunctions.ProjectType.NON_SAVE_MODE) break;
                return;
            }

        }
        if(MainActivity.prmView.posSystemMode == 2) {
            GPS.isTspProject = true;
            allowMapView = false;
        } else {
            GPS.isTspProject = false;
            allowMapView = true;
        }

    }
    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();
        allowMapView = true;

        Bundle extras = intent.getExtras();
        // Requires the launching intent to carry extras with PROJECT_TYPE_KEY. The type must be
        // set before setDataDirectoryAndPaths and setPosSystem, which read it.
        MeasurementFunctions.projectType = (MeasurementFunctions.ProjectType) (extras.get("PROJECT_TYPE_KEY"));
        MeasurementFunctions.continueOnOldProfile = false;

        synchronized(UDP_Server.PosLock){
            MainActivity.Server.halted = false;
        }

        measurementFunctions.setDataDirectoryAndPaths(newProjectStart);
        ConfigMLProjectActivity.ml_run_number =ConfigMLProjectActivity.updateMultilineFileNumber(ConfigMLProjectActivity.ml_proj_name);
        // Cor files and marker data from an earlier project are cleared before the current
        // project's files are read back in.
        if (GPS.loadedCorFiles != null) GPS.loadedCorFiles.clear();
        MainActivity.mrk.profileMarkerDataHashMap.clear();
        Log.d("ml_debug", "onStart: currentProjectName" +MainActivity.currentProjectName);

        // Must run before the cor and marker files are opened, because it sets GPS.isTspProject
        // and allowMapView for this project.
        setPosSystem();

        GPS.openAllCorFiles(MainActivity.currentProjectName,MainActivity.currentProjectDirectory);
        MainActivity.mrk.readAllMarkerFiles(MainActivity.currentProjectName,MainActivity.currentProjectDirectory);

        //Use the marker standard of the first profile that has markers, otherwise the user default
        boolean standardFound = false;
        for (Markers.ProfileMarkerData pmd : MainActivity.mrk.profileMarkerDataHashMap.values()) {
            if (pmd.markers[0].isEmpty()) {
                continue;
            }
            String standardName = pmd.markers[0].get(0).standard;

            // Throws if a stored marker's standard name is not in standardFileHashMap.
            int index = Objects.requireNonNull(MainActivity.mrk.standardFileHashMap.get(standardName)).index;
            setCurrentMarkerStandard(index);
            Log.d("standard_debug","standardName: " + standardName + " index: " + index);
            // In non-save mode standardFound stays false, so the user's default standard replaces
            // the one just applied.
            if(MeasurementFunctions.getProjectType() != MeasurementFunctions.ProjectType.NON_SAVE_MODE) standardFound = true;
            break;
        }

        if (!standardFound) setCurrentMarkerStandard(MainActivity.prmView.userDefaultMarkersStandardIndex);
        quickMarkerMode = false;

        setMarkerType(currentMarker);

        if(MainActivity.prmView.mapViewMode && allowMapView && MainActivity.prmView.mapIsReady){
            mapInitText.setText(R.string.map_init_text);
        } else if(MainActivity.prmView.mapViewMode && allowMapView){
            mapInitText.setText(MainActivity.googleMapIsReady);
            mapProgressBar.setVisibility(View.GONE);
        }

        setPlayBarButtons();

        if(MeasurementFunctions.getProjectType() == MeasurementFunctions.ProjectType.FILE_MODE) setCursorLockButton(false);

        //Make sure dual view mode is always off when starting
        dualViewMode = false;
        setChannelSegButton();
        setUndoButton();
        setTraceRadiogramSegControl();
        gameView.redCursor.setVisible(false);
        showPrecisionMarkerSymbol(false);
        // Integer.decode reads the hex firmware threshold as an int. The battery button appears
        // only at or above that version, and never in file mode.
        if(MainActivity.prmAnt.fw_version >= Integer.decode("0x49000109") &&
                MeasurementFunctions
                        .getProjectType() != MeasurementFunctions.ProjectType.FILE_MODE){
            showBattery = true;
            topToolbarBatteryImgBtn.setVisibility(View.VISIBLE);
        } else {
            showBattery = false;
            topToolbarBatteryImgBtn.setVisibility(View.GONE);
        }

        //Hide GPS Status button
        if(MainActivity.prmAnt.aID == 600 && MainActivity.prmAnt.gps_mode == 1){
            topToolbarGpsStatusImgBtn.setVisibility(View.INVISIBLE);
        }
        //Prepare for playing sound
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        sound_pool = new SoundPool.Builder()
                .setMaxStreams(10)
                .setAudioAttributes(audioAttributes)
                .build();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //Load sound
        trigSound = sound_pool.load(this, R.raw.sound1, 1);

        // The flag is raised before the background thread starts, so the thread does not see the
        // stale false value left from the last stop.
        backgroundThreadIsRunning.set(true);
        runBackgroundThread();
        if (testFlag) {
            startTestMode();
        }

        gameView.startAllObjectUpdatesThreads();
        MainActivity.Server.initBuffers();

        if(MeasurementFunctions.projectType != MeasurementFunctions.ProjectType.NON_SAVE_MODE) {
            // A saved project is reopened from the start. Non-save mode only sets up the channels.
            new startToOpenProject(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
            new setChannelsOnStart().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        showBottomToolbar = MainActivity.prmView.showBottomToolbar;
        showMap = MainActivity.prmView.showMap;
        if(!MainActivity.prmView.mapIsReady){
            showMap = false;
        }
        fullscreenMode = false;

        setDisplayOrientation(displayLayout.getResources().getConfiguration().orientation);
        // The command goes out only while connected. A send failure is logged and start-up
        // continues.
        if(MainActivity.tCon.isConnected()){
            try {
                MainActivity.Client.sendSafeCommand(3000, 13, 0);
            }catch(UDP_Client.EthException e){
                Log.d("RadargramActivity.onStart", "Connection problem when stopping the measurement.");
            }
        }
        MainActivity.tCon.setActive(true);
        // The direction resets to 1 and is copied in order: antenna, then view, then header.
        MainActivity.prmAnt.m_dir = 1;
        MainActivity.prmView.mea_dir = MainActivity.prmAnt.m_dir;
        MainActivity.hdr.mea_dir = MainActivity.prmView.mea_dir;

        GPS.savedGGAString = "";
    }

    public void stopMeasurement(boolean stopAfterScan){
        Log.d("traceViewBug", "begin alarm.stop(): " + System.currentTimeMillis());
        alarm.stop();
        Log.d("traceViewBug", "end alarm.stop(): " + System.currentTimeMillis());
        editMarkerPopupWindow.close();

        Log.d("traceViewBug", "end editMarkerPopupWindow.close(): " + System.currentTimeMillis());

        if(MainActivity.prmView.posSystemMode == 2) GPS.loadTspFile(MainActivity.currentProfileName);
        else GPS.loadCorFile(MainActivity.currentProfileName);

        Log.d("traceViewBug", "end GPS.loadTsp/CorFile(): " + System.currentTimeMillis());

        if(MainActivity.measureMode.get()){
            measurementFunctions.stopMeasurement(stopAfterScan);
            while(MainActivity.measureMode.get()) Log.d("stop_debug","wait");
            prepareGoogleMapToStopMeasurement();
        }
        Log.d("traceViewBug", "end block stopMeasurement: " + System.currentTimeMillis());
        //Make sure the radargram threads finish
        while(gameView.radargrams[0].threadIsRunning || gameView.radargrams[1].threadIsRunning || gameView.radargrams[2].threadIsRunning || gameView.radargrams[3].threadIsRunning){
            gameView.radargrams[0].running = false;
            gameView.radargrams[1].running = false;
            gameView.radargrams[2].running = false;
            gameView.radargrams[3].running = false;
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reopens the project after the threads stop, so the redraw includes the profile just
        // recorded.
        new startToOpenProject(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        gameView.redCursor.setVisible(false);
        gameView.crossHair.setCursorLock(false);
        setCursorLockButton(false);
        filterPopUpWindow.updateValues();
        setPlayBarButtons();

        if(gameView.traceViewMode) traceSettingsPop.setVisibleViews(true);
        if(MainActivity.prmView.userWantsCrossHair) {
            // This is the number of traces that fit across the radargram. With width 1000,
            // gameView.y 100 and zoomTotal 1.5, that gives 900 / 3 = 300.
            int crossHairThreshold = (int) (((gameView.width - gameView.y)) / (2 * MainActivity.prmView.zoomTotal));
            if (MainActivity.prmView.crossHairPosition[2] <= crossHairThreshold) {
                if (MainActivity.prmView.crossHairDisappearedInX){
                    Log.d("crossHair", "in stop measurement");
                    // Rebuilds the pixel x from the stored trace. Trace 100 at zoomTotal 1.5 with
                    // gameView.y 100 gives 2 * 100 * 1.5 + 100 = 400.
                    MainActivity.prmView.crossHairPosition[0] = (int) (2 * MainActivity.prmView.crossHairPosition[2] * MainActivity.prmView.zoomTotal) + gameView.y;
                    MainActivity.prmView.crossHairDisappearedInX = false;
                }

                gameView.crossHair.setPosition(MainActivity.prmView.crossHairPosition[0], MainActivity.prmView.crossHairPosition[1]);

            } else{
                // The crosshair trace lies past the visible width, so the flag stays set until the
                // trace is back in view.
                MainActivity.prmView.crossHairDisappearedInX = true;
            }
        }

        // Keeps a history with one direction per stopped measurement, oldest first.
        previousMeasurementDirections.addLast((int) MainActivity.prmView.mea_dir);
    }

}
