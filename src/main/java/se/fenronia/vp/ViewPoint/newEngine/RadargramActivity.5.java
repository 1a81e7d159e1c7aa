package se.fenronia.vp.ViewPoint.newEngine;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.Ringtone;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.view.GestureDetectorCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import se.fenronia.vp.ViewPoint.EditMarkerPopup;
import se.fenronia.vp.ViewPoint.GPS;
import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.PopupWindowMessageInterface;
import se.fenronia.vp.ViewPoint.R;
import se.fenronia.vp.ViewPoint.Track;
import se.fenronia.vp.ViewPoint.UiTalkerInterface;

public class RadargramActivity extends AppCompatActivity implements UiTalkerInterface, PopupWindowMessageInterface,
        OnMapReadyCallback {
    public static GameView gameView; // view for all profile and stacking diagram
    public static int gameViewShiftX;
    public static int gameViewShiftY;
    LinearLayout displayLayout;
    LinearLayout topToolbar;
    LinearLayout radargramBottomToolbar;
    LinearLayout traceViewerBottomToolbar;
    RelativeLayout radargramLayout;
    RelativeLayout mapLayout;
    boolean simulationsMode;
    boolean fullscreenMode;
    boolean showMap;
    boolean showBottomToolbar;
    boolean showTopToolbar;
    boolean referenceLineMarkerHasBeenSet;
    boolean allowMapView;
    ImageButton mapSwipeRightImgBtn;
    ImageButton bottomToolbarSwipeImgBtn;
    ImageButton mapSwipeImgBtn;
    int prevOrientation;
    private ScaleGestureDetector mScaleDetector;
    ImageButton topToolbarDirectionImgBtn;
    ImageButton topToolbarNextImgBtn;
    ImageButton topToolbarPreviousImgBtn;
    public static AtomicBoolean backgroundThreadIsRunning = new AtomicBoolean(true);
    MeasurementFunctions measurementFunctions;
    Ringtone alarm;
    private GestureDetectorCompat mDetector;
    EditMarkerPopup editMarkerPopupWindow;
    public static HashMap<String, Track> tracks = new HashMap<>(); // map tracks by profile name
    private GoogleMap mMap;

    public void startMeasurement() {
        Log.d("Hej", "hoho");
        editMarkerPopupWindow.close();

        if (MainActivity.prmView.developerMode) {
            MainActivity.Server.missedTraceArrayList[0].clear();
            MainActivity.Server.missedTraceArrayList[1].clear();
        }

        // For any source other than 87 the direction counts as already set. For 87 it is set up
        // front only when automatic direction is off.
        if (MainActivity.prmAnt.t_source != 87) {
            MainActivity.Server.measurementDirectionHasBeenSet = true;

        } else {
            MainActivity.Server.measurementDirectionHasBeenSet = !MainActivity.prmView.autoMeasurementDirection;

            // Show the current measurement direction (forward/backward)
            if (MainActivity.prmAnt.m_dir == -1) {
                topToolbarDirectionImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.reverse_symbol));
                runOnUiThread(() -> TooltipCompat.setTooltipText(topToolbarDirectionImgBtn, getString(R.string.radargram_activity_measurement_direction_backward)));

            } else if (MainActivity.prmAnt.m_dir == 1) {
                topToolbarDirectionImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.forward_symbol));
                runOnUiThread(() -> TooltipCompat.setTooltipText(topToolbarDirectionImgBtn, getString(R.string.radargram_activity_measurement_direction_forward)));
            }
        }
        // If storage is short, nothing starts, but the crosshair is still hidden below.
        if (checkAvailableStorage(512)) {
            /* Checks all conditions needed before a measurement starts. Nothing is started when a
             * measurement is already running.*/

            referenceLineMarkerHasBeenSet = false;

         // This return and the one below skip the crosshair reset at the end of the method.
         if ((MainActivity.prmAnt.t_source == 87 && MainActivity.prmAnt.wheel[MainActivity.prmAnt.cur_wheel].calibration == 0)) {
                askIncorrectWheel();
                return;
            } /* The selected position system doesn't match the project. */
            else if ((GPS.isTspProject && !(MainActivity.prmView.posSystemMode == 2))
                    || (!GPS.isTspProject && MainActivity.prmView.posSystemMode == 2
                    && !(MeasurementFunctions.projectType == MeasurementFunctions.ProjectType.NON_SAVE_MODE))) {
                askIncorrectPosSystem();
                return;
            } else {
                // If a measurement is already running, nothing is started here.
                if (!(MainActivity.measureMode.get())) {
                    // Start new measurement/profile

                    if(MeasurementFunctions.projectType == MeasurementFunctions.ProjectType.NON_SAVE_MODE && MainActivity.prmView.mapViewMode && allowMapView && MainActivity.prmView.mapIsReady){
                        // In NON_SAVE_MODE with the map in use, markers and track stored under the
                        // current profile name are removed before the new measurement starts.
                        if(MainActivity.mrk.profileMarkerDataHashMap.containsKey(MainActivity.currentProfileName)){
                            Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)).deleteAllMarkers();
                        }

                        if(tracks.containsKey(MainActivity.currentProfileName))
                        Objects.requireNonNull(tracks.get(MainActivity.currentProfileName)).removeTrack();
                    }
                    setUndoButton();
                    // This runs on the thread pool, so the method returns before the project is
                    // opened.
                    new startProjectAndOpenPrevious(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        MainActivity.prmView.crossHairDisappearedInX = false;
        MainActivity.prmView.userWantsCrossHair = false;
        gameView.crossHair.setVisible(false);
    }

    /* Takes the user to the profile before the one they're currently viewing. */
    public void openPreviousProfile() {
        Log.d("switch_debug", "openPreviousProfile: ");
        Set<String> profileNames = new HashSet<>();

        // The project directory must exist and be readable, since listFiles returns null otherwise
        // and the loop would throw.
        for (File file : MainActivity.currentProjectDirectory.listFiles()) {
            // Any file with "raw" anywhere in its name is skipped, even when it also matches the
            // project name.
            if(file.getName().contains("raw"))continue;

            // Only names holding the project name and ".iprh" count, and the last seven characters
            // are cut off, so files whose names differ only in those characters collapse into one
            // entry in the set.
            if (file.getName().contains(MainActivity.currentProjectName) && file.getName().contains(".iprh"))
                profileNames.add(file.getName().substring(0, file.getName().length() - 7));
        }

        List<String>profileNamesList = new ArrayList<>(profileNames);
        // Profiles are ordered as plain strings, so "p10" comes before "p2".
        Collections.sort(profileNamesList);

        int currentProfileIndex = profileNamesList.indexOf(MainActivity.currentProfileName);

        String lastProfileName = null;
        // If the current profile is not in the list, indexOf gives -1 and this is -2, so nothing
        // is opened.
        int lastProfileIndex = currentProfileIndex - 1;
        if(lastProfileIndex >= 0 ){
            lastProfileName = profileNamesList.get(lastProfileIndex);
        }
        if(lastProfileName != null) switchProfile(lastProfileName,0);
    }

    /* Takes the user to the next profile after the one they're currently viewing. */
    public void openNextProfile() {
        Set<String> profileNames = new HashSet<>();

        for (File file : MainActivity.currentProjectDirectory.listFiles()) {
            if(file.getName().contains("raw"))continue;

            if (file.getName().contains(MainActivity.currentProjectName) && file.getName().contains(".iprh"))
                profileNames.add(file.getName().substring(0, file.getName().length() - 7));
        }

        List<String>profileNamesList = new ArrayList<>(profileNames);
        Collections.sort(profileNamesList);

        int currentProfileIndex = profileNamesList.indexOf(MainActivity.currentProfileName);

        String nextProfileName = null;
        // If the current profile is not in the list, indexOf gives -1 and this is 0, so the first
        // profile is opened.
        int nextProfileIndex =  currentProfileIndex + 1;
        if(nextProfileIndex < profileNames.size() ){
            nextProfileName = profileNamesList.get(nextProfileIndex);
        }
        if(nextProfileName != null) switchProfile(nextProfileName,0);
    }

    public void setPrevAndNextButtons(){

        // Visibility and enabled state are set separately, so the enabled state below is still
        // updated while the buttons are hidden.
        if(MainActivity.measureMode.get() || MeasurementFunctions.projectType == MeasurementFunctions.ProjectType.NON_SAVE_MODE) {
            topToolbarPreviousImgBtn.setVisibility(View.GONE);
            topToolbarNextImgBtn.setVisibility(View.GONE);

        }else{
            topToolbarPreviousImgBtn.setVisibility(View.VISIBLE);
            topToolbarNextImgBtn.setVisibility(View.VISIBLE);
        }

        Set<String> profileNames = new HashSet<>();
        for (File file : MainActivity.currentProjectDirectory.listFiles()) {
            if(file.getName().contains("raw"))continue;

            if (file.getName().contains(MainActivity.currentProjectName) && file.getName().contains(".iprh"))
                profileNames.add(file.getName().substring(0, file.getName().length() - 7));
        }

        List<String>profileNamesList = new ArrayList<>(profileNames);
        Collections.sort(profileNamesList);

        int currentProfileIndex = profileNamesList.indexOf(MainActivity.currentProfileName);

        // Rare case
        if(currentProfileIndex == -1){
            // A current profile missing from the list is treated as the last one: Next is
            // disabled, and Previous is enabled when there are at least two profiles.
            currentProfileIndex = profileNamesList.size() - 1;
        }

        Log.d("profile_index_debug", "currentProfileIndex: "+currentProfileIndex);

        // With three profiles the last index is 2, and 2 < 2 is false, so Next is disabled there.
        if(currentProfileIndex<(profileNames.size()-1)){
            enableImgButton(topToolbarNextImgBtn);
        }else{
            disableImgButton(topToolbarNextImgBtn);
        }

        if(currentProfileIndex > 0){
            enableImgButton(topToolbarPreviousImgBtn);

        }else{
            disableImgButton(topToolbarPreviousImgBtn);
            Log.d("profile_index_debug", "disable: "+currentProfileIndex);
        }
    }

    public boolean isAllChannelsAllowedAndActive(){
        boolean b = (MainActivity.prmView.chnActive[0] && MainActivity.prmView.chnActive[1] && MainActivity.prmView.chnAllowed[0] && MainActivity.prmView.chnAllowed[1]);
        Log.d("channel_debug", "b: "+b);
        return b;
    }

    /* Saves the markers of the current profile and opens the given one, starting at the given trace. */
    public void switchProfile(String profileName, final int startTrace) {
        Log.d("switch_debug", "prmView.chnAllowed[1]: " + MainActivity.prmView.chnAllowed[1] + "\n" +
                "prmView.chnActive[1]" + MainActivity.prmView.chnActive[1]);
        Log.d("which method?", "RadargramActivity.switchProfile has been called.");

        // Are the radargrams of each allowed channel loaded?
        if ((!gameView.radargrams[0].radargramIsLoaded || !gameView.radargrams[2].radargramIsLoaded) && MainActivity.prmView.chnAllowed[0]) {
            return;
        }

        if ((!gameView.radargrams[1].radargramIsLoaded || !gameView.radargrams[3].radargramIsLoaded) && MainActivity.prmView.chnAllowed[1]) {
            return;
        }

        // This runs while currentProfileName still names the profile being left.
        MainActivity.mrk.createMarkerfileAndWrite();

        // The old profile's track is recoloured red before the name changes, while it can still be
        // found by the old name.
        if (tracks.get(MainActivity.currentProfileName) != null)
            Objects.requireNonNull(tracks.get(MainActivity.currentProfileName)).polylineTrack.setColor(Color.RED);

        MainActivity.currentProfileName = profileName;
        measurementFunctions.setPreviousProfileName();
        setMyTitle();

        // The camera moves only when the new profile has a track with an invisibleMark.
        if (tracks.get(profileName) != null && tracks.get(profileName).invisibleMark != null)
            mMap.animateCamera(CameraUpdateFactory.newLatLng(tracks.get(profileName).invisibleMark.getPosition()));

        // The session marker counts of both channels restart at zero for the new profile.
        MainActivity.mrk.markersInThisSession[0] = 0;
        MainActivity.mrk.markersInThisSession[1] = 0;

        setUndoButton();

        //Show track and marker depending on setting
        setTrackFilter(MainActivity.prmView.selctedTrackFilterIndex);
        setMarkerFilter(MainActivity.prmView.selectedMarkerFilterIndex);

        editMarkerPopupWindow.close();
        Log.d("switch_debug", "time to call async");
        new startToOpenProject(startTrace).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPause() { //called when user leaves the screen
        //called when home button is pressed or some other app is opened
        super.onPause();
        // Leaving the screen always ends the session: any running measurement is stopped and the
        // activity finishes instead of staying paused.
        alarm.stop();

        if (MainActivity.measureMode.get()) {
            measurementFunctions.stopMeasurement(false);
        }
        stopRestoringMissedTraces();

        backgroundThreadIsRunning.set(false);
        MainActivity.Server.initBuffers();

        // Toolbar and map visibility are copied into prmView before exit() and finish().
        MainActivity.prmView.showBottomToolbar = showBottomToolbar;
        MainActivity.prmView.showMap = showMap;
        exit();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainActivity.unbindNetwork();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();

        // Touches are passed straight through until the view and its radargrams exist.
        if (gameView == null || gameView.radargrams == null) return super.onTouchEvent(event);

        // One finger goes to the gesture detector and two to the scale detector; three or more
        // reach neither.
        if (pointerCount == 1) {
            mDetector.onTouchEvent(event);

        } else if (pointerCount == 2) {
            //multiple fingers on screen
            mScaleDetector.onTouchEvent(event);
        }

        // Screen coordinates are shifted by the view's screen position so the hit test uses the
        // view's own coordinates.
        if (gameView.horizontalScaleRadargram.gethScaleRect().contains((int) event.getX() - gameViewShiftX, (int) event.getY() - gameViewShiftY)) {
            gameView.horizontalScaleRadargram.setScrollBoxMode(true);
            Log.d("scrollBox_debug", "on touch: ");
        }

        // When the finger lifts after a manual scroll, the radargram jumps to the computed first
        // trace, except while measuring or simulating.
        if ((event.getAction() == (MotionEvent.ACTION_UP)) && gameView.horizontalScaleRadargram.manualScrollMode && !MainActivity.measureMode.get() && !simulationsMode) {
            int firstTrace = gameView.horizontalScaleRadargram.getCalculatedFirstTraceOnScreen();
            startScrollToTrace(firstTrace);
        }

        return super.onTouchEvent(event);
    }

    boolean isScrolling;

    public void startScrollToTrace(int destTrace) {
        // Negative traces are ignored, and a new scroll is not started while one is in progress.
        if (destTrace >= 0 && !isScrolling) {
            new scrollToTraceAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, destTrace);
        }
    }

    public void startScrollHorizontalAll(int destTrace) {
        // Unlike startScrollToTrace, this has no negative-trace check but is blocked during a
        // measurement.
        if (!isScrolling && !MainActivity.measureMode.get())
            new scrollHorizontalAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, destTrace);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int[] gameView_location = new int[2];
        // The shift is read before setDisplayOrientation changes the layout below.
        gameView.getLocationOnScreen(gameView_location);

        gameViewShiftX = gameView_location[0];
        gameViewShiftY = gameView_location[1];

        setDisplayOrientation(newConfig.orientation);

        Log.d("onConfigC_debug", "profileViewStartX: "+gameViewShiftX);
        Log.d("onConfigC_debug", "profileViewStartY: "+gameViewShiftY);
    }

    boolean orientationIsChanging;

    private void setDisplayOrientation(int orientation) {
        /* Lays out the radargram and the map side by side (landscape) or above each other (portrait),
         * and shows or hides the toolbars and swipe buttons.*/

        orientationIsChanging = true;

        // The map is shown only when all five conditions hold.
        boolean mapViewVisible = (MainActivity.prmView.mapViewMode && allowMapView && !gameView.traceViewMode && !fullscreenMode && showMap);

        if (mapViewVisible) {
            mapLayout.setVisibility(View.VISIBLE); //showing the map view
        } else {
            mapLayout.setVisibility(View.GONE);
        }

        if (!fullscreenMode && !gameView.traceViewMode && showBottomToolbar) {
            radargramBottomToolbar.setVisibility(View.VISIBLE);
        }else{
            radargramBottomToolbar.setVisibility(View.GONE);
        }

        if(gameView.traceViewMode){
            traceViewerBottomToolbar.setVisibility(View.VISIBLE);
            bottomToolbarSwipeImgBtn.setVisibility(View.GONE);
            mapSwipeRightImgBtn.setVisibility(View.GONE);
            mapSwipeImgBtn.setVisibility(View.GONE);

        } else{
            traceViewerBottomToolbar.setVisibility(View.GONE);
            bottomToolbarSwipeImgBtn.setVisibility(View.VISIBLE);
            mapSwipeRightImgBtn.setVisibility(View.VISIBLE);
            mapSwipeImgBtn.setVisibility(View.VISIBLE);
        }

        // Check if top toolbar should be shown
        if(!fullscreenMode && showTopToolbar){
            topToolbar.setVisibility(View.VISIBLE);
        } else {
            topToolbar.setVisibility(View.GONE);
        }

        ViewGroup.LayoutParams paramsDisplay = radargramLayout.getLayoutParams();

        ViewGroup.LayoutParams paramsMap = mapLayout.getLayoutParams();

        // For any other orientation, only the visibility settings above change.
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE -> {
                //landscape (wide) mode: radargram and map side by side
                displayLayout.setOrientation(LinearLayout.HORIZONTAL);

                paramsDisplay.height = ViewGroup.LayoutParams.MATCH_PARENT;

                if (mapViewVisible) {
                    // With a zero width, the space along the row comes only from layout weight.
                    paramsDisplay.width = 0;

                } else {
                    paramsDisplay.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }

                radargramLayout.setLayoutParams(paramsDisplay);

                if (mapViewVisible) {
                    mapLayout.setPadding(10, 0, 0, 0);
                    paramsMap.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    paramsMap.width = 0;

                    mapLayout.setLayoutParams(paramsMap);
                }

                // In landscape the map is swiped with the right-hand button
                mapSwipeRightImgBtn.setVisibility(View.VISIBLE);
                mapSwipeImgBtn.setVisibility(View.GONE);
            }
            case Configuration.ORIENTATION_PORTRAIT -> {
                displayLayout.setOrientation(LinearLayout.VERTICAL);

                // Same routine as above, but with width and height switched:
                if (mapViewVisible) {
                    paramsDisplay.height = 0;

                } else {
                    paramsDisplay.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }

                paramsDisplay.width = ViewGroup.LayoutParams.MATCH_PARENT;
                radargramLayout.setLayoutParams(paramsDisplay);

                if (mapViewVisible) {
                    mapLayout.setPadding(0, 10, 0, 0);

                    paramsMap.height = 0;
                    paramsMap.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    mapLayout.setLayoutParams(paramsMap);

                }

                mapSwipeRightImgBtn.setVisibility(View.GONE);
                mapSwipeImgBtn.setVisibility(View.VISIBLE);
            }
        }

        this.prevOrientation = orientation;
        orientationIsChanging = false;


        // Swipe buttons are set last, after orientationIsChanging has been cleared.
        setSwipeButtons();

    }

}
