package se.fenronia.vp.ViewPoint.newEngine;
import android.os.AsyncTask;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TooltipCompat;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.File;
import java.io.FilenameFilter;
import java.util.LinkedList;
import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.PopupWindowMessageInterface;
import se.fenronia.vp.ViewPoint.R;
import se.fenronia.vp.ViewPoint.UDP_Server;
import se.fenronia.vp.ViewPoint.UiTalkerInterface;

/**
 * Radargram screen. gameView and the view shift are static, so any class that reads them sees the
 * values of the last created instance.
 */
public class RadargramActivity extends AppCompatActivity implements UiTalkerInterface,
                                                                    PopupWindowMessageInterface,
                                                                    OnMapReadyCallback {


    // #############  VARIABLES START  ####################

    public static GameView gameView;

    /**
     * Direction history for auto antenna orientation. Only the last two entries are read: if they
     * sum to zero, the direction has alternated.
     */
    LinkedList<Integer> previousMeasurementDirections;

    // Sub managers
    MeasurementFunctions measurementFunctions;

    NewTraceSettingsPopUp traceSettingsPop;
    FilterPopUpWindowNew filterPopUpWindow;
    MultiFunctionPopupNew multiFunctionPopupWindow;

    boolean[] channelIsLoaded; // indicate if any project is loaded

    /**
     * Screen offset of gameView, recomputed before each pinch and long press. Subtracting it turns
     * raw touch coordinates into view coordinates.
     */
    public static int gameViewShiftX; // compensate game view's shift from origin of system's axis
    public static int gameViewShiftY;

    // Button menu image buttons in the top toolbar
    ImageButton topToolbarDirectionImgBtn, topToolbarMenuImgBtn, topToolbarPlayImgBtn, topToolbarStopImgBtn,
            topToolbarPreviousImgBtn, topToolbarNextImgBtn;

    Boolean wasLockedToRedCursor;


    /**
     * Zoom factors for the horizontal and vertical axes in trace view. They are multiplied by each
     * pinch step and never go below 1.0.
     */
    float zHTest, zVText;



    // #############  VARIABLES END  ####################



    private final class startToOpenProject extends AsyncTask<Integer, Void, Void> {

        public int startTrace;

        public startToOpenProject(int startTrace) {
            this.startTrace = startTrace;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            topToolbarPreviousImgBtn.setEnabled(false);
            topToolbarNextImgBtn.setEnabled(false);
            topToolbarPlayImgBtn.setEnabled(false);
            topToolbarStopImgBtn.setEnabled(false);

            // Clears every radargram's run flag so their threads stop before the files are reset
            // and reopened.
            for (Radargram r : gameView.radargrams) if (r != null) r.running = false;
        }


        @Override
        protected Void doInBackground(Integer... ints) {

            // Wait restoration for complete
            while (MainActivity.Server.restoring) {
                try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
                // Runs on the worker thread and keeps refreshing the progress text with the two
                // notRestored counters while restoring is true.
                GameView.uiTalkerInterface.showProgressAlert(getString(R.string.radargram_activity_restoring_missed_traces) +
                        String.format(getString(R.string.radargram_activity_restoring_missed_traces_values), MeasurementFunctions.notRestored[0], MeasurementFunctions.notRestored[1]), true);
            }

            try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }


            // Null checks are needed because the radargrams may not exist yet. The wait loop below
            // handles the case where they are still missing.
            if (gameView.radargrams[0] != null) gameView.radargrams[0].reset();
            if (gameView.radargrams[1] != null) gameView.radargrams[1].reset();
            if (gameView.radargrams[2] != null) gameView.radargrams[2].reset();
            if (gameView.radargrams[3] != null) gameView.radargrams[3].reset();

            // Wait radar grams initialization
            while (gameView == null || gameView.radargrams[0] == null || gameView.radargrams[1] == null
                    || gameView.radargrams[2] == null || gameView.radargrams[3] == null
                    || !gameView.radargrams[0].init || !gameView.radargrams[1].init) {
                try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
            }

            // Both flags are cleared before scanning, so a channel whose file is absent stays
            // marked as not loaded.
            channelIsLoaded[0] = false; // indicate if any project is loaded now
            channelIsLoaded[1] = false; // indicate if any project is loaded now

            // Load current project
            FilenameFilter fileFilterextension = (dir, name1) -> name1.contains(".iprb");
            File[] contents = MainActivity.currentProjectDirectory.listFiles(fileFilterextension);

            // chnAllowed is reset only when the folder holds at least one .iprb file. Otherwise
            // the previous values are kept.
            if (contents.length > 0) {
                MainActivity.prmView.chnAllowed[0] = false;
                MainActivity.prmView.chnAllowed[1] = false;
                for (int i = 0; i < 2; i++) {
                    // Channel files need an exact name match. For profile "P3" these are
                    // "P3_0.iprb" and "P3_1.iprb". The contains filter above only narrows the
                    // list.
                    String file = MainActivity.currentProfileName + "_" + i + ".iprb";
                    for (File test : contents) {
                        // if any channel file exist in the project's folder
                        if (test.getName().equals(file)) {
                            Log.d("switch_debug", "time to call openLatest project: ");
                            gameView.radargrams[i].openLatestProject(startTrace, MainActivity.currentProfileName);
                            channelIsLoaded[i] = true;
                            MainActivity.prmView.chnAllowed[i] = true;
                            Log.d("seg_debug", "load: " + file);
                            break;
                        }
                    }
                }
            }

            // load previous profile in case of dual view mode
            if (gameView.dualViewModeIsEnabled) {
                // Profile number 1 has no predecessor, so the dual-view panes are cleared and
                // labelled "-".
                if (measurementFunctions.getCurrentProfileNumber() > 1) {
                    gameView.radargrams[2].openPreviousProfile(startTrace, MainActivity.previousProfileName);
                    gameView.radargrams[3].openPreviousProfile(startTrace, MainActivity.previousProfileName);
                } else {

                    gameView.radargrams[2].reset();
                    gameView.radargrams[3].reset();
                    gameView.radargrams[2].profileNumberString = "-";
                    gameView.radargrams[3].profileNumberString = "-";

                    gameView.radargrams[2].fileIsLoaded = false;
                    gameView.radargrams[3].fileIsLoaded = false;
                }
            }


            // wait until the radargrams have finished loading their files
            while (gameView.radargrams[0].filesAreLoading || gameView.radargrams[1].filesAreLoading) {
                try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            gameView.radargrams[0].filesAreLoading = false;
            gameView.radargrams[1].filesAreLoading = false;

            setPrevAndNextButtons();

            setColorOnTracks();

            setChannelSegButton();
            setPlayBarButtons();

            for (int i = 0; i < 2; i++) gameView.verticalScaleRadargrams[i].parametersIsChanged = true;

            // Uses the thread pool executor so this task does not queue behind other AsyncTasks on
            // the default serial executor.
            new setChannelsOnStart().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            super.onPostExecute(result);
        }
    }

    private final class setChannelsOnStart extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... ints) {

            // Wait restoration for complete
            while (MainActivity.Server.restoring) {
                try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
                GameView.uiTalkerInterface.showProgressAlert(getString(R.string.radargram_activity_restoring_missed_traces) +
                        String.format(getString(R.string.radargram_activity_restoring_missed_traces_values), MeasurementFunctions.notRestored[0], MeasurementFunctions.notRestored[1]), true);
            }

            // Wait radar grams initialization
            while (gameView == null || gameView.radargrams == null
                    || gameView.radargrams[0] == null || gameView.radargrams[1] == null
                    || gameView.radargrams[2] == null || gameView.radargrams[3] == null
                    || !gameView.radargrams[0].init || !gameView.radargrams[1].init) {
                try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // if not both channels are usable, switch to the one that is
            if (!(MainActivity.prmView.chnActive[0] && MainActivity.prmView.chnAllowed[0] && MainActivity.prmView.chnActive[1] && MainActivity.prmView.chnAllowed[1])) {

                if (MainActivity.prmView.chnActive[0] && MainActivity.prmView.chnAllowed[0]) {
                    gameView.setChannel(0);
                    filterPopUpWindow.setChannel(0);
                    gameView.traceModeHandler.setChannel(0);
                } else if (MainActivity.prmView.chnActive[1] && MainActivity.prmView.chnAllowed[1]) {
                    gameView.setChannel(1);
                    filterPopUpWindow.setChannel(1);
                    gameView.traceModeHandler.setChannel(1);
                }
            }

            setChannelSegButton();

            setMyTitle();

        }
    }

    // We use this task to start a measurement
    private final class startProjectAndOpenPrevious extends AsyncTask<Integer, Void, Void> {

        public int startTrace;

        public startProjectAndOpenPrevious(int startTrace) {
            this.startTrace = startTrace;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            topToolbarPlayImgBtn.setEnabled(false);

            // AUTO ANTENNA ORIENTATION detection START
            if (previousMeasurementDirections.size() > 1 && MainActivity.prmView.autoMeasurementDirection && (previousMeasurementDirections.getLast() + previousMeasurementDirections.get(previousMeasurementDirections.size() - 2) == 0)) {


                Log.d("auto_debug_assume", "assume change");

                // The byte cast is needed because unary minus promotes m_dir to int. The new
                // direction is copied into both view and header parameters.
                MainActivity.prmAnt.m_dir = (byte)-MainActivity.prmAnt.m_dir;
                MainActivity.prmView.mea_dir = MainActivity.prmAnt.m_dir;
                MainActivity.hdr.mea_dir = MainActivity.prmView.mea_dir;

                // Only 1 and -1 change the icon. Any other value leaves it as it was.
                switch (MainActivity.prmAnt.m_dir) {
                    case -1:
                        topToolbarDirectionImgBtn.setImageDrawable(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.reverse_symbol));
                        runOnUiThread(() -> TooltipCompat.setTooltipText(topToolbarDirectionImgBtn, getString(R.string.radargram_activity_measurement_direction_backward)));

                        break;
                    case 1:
                        topToolbarDirectionImgBtn.setImageDrawable(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.forward_symbol));
                        runOnUiThread(() -> TooltipCompat.setTooltipText(topToolbarDirectionImgBtn, getString(R.string.radargram_activity_measurement_direction_forward)));
                        break;
                }
            }
            // AUTO ANTENNA ORIENTATION detection END

            synchronized (UDP_Server.PosLock) {
                MainActivity.Server.halted = false;
            }

            // Stops any trace restoration before the new measurement resets counters and
            // radargrams.
            MeasurementFunctions.stopRestoring.set(true);

            // Change play button it will become pause button
            topToolbarPlayImgBtn.setImageDrawable(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.pause_icon_yellow));
            enableImgButton(topToolbarStopImgBtn);
            disableImgButton(topToolbarMenuImgBtn);

            topToolbarPreviousImgBtn.setVisibility(View.GONE);
            topToolbarNextImgBtn.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Integer... ints) {

            // Make sure all radargram threads have stopped
            while (gameView.radargrams[0].threadIsRunning
                    || gameView.radargrams[1].threadIsRunning
                    || gameView.radargrams[2].threadIsRunning
                    || gameView.radargrams[3].threadIsRunning) {
                gameView.radargrams[0].running = false; // stop thread
                gameView.radargrams[1].running = false; // stop thread
                gameView.radargrams[2].running = false;
                gameView.radargrams[3].running = false;
            }

            try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }


            gameView.radargrams[0].reset();
            gameView.radargrams[1].reset();
            gameView.radargrams[2].reset();
            gameView.radargrams[3].reset();

            // Per-channel trace counters start from zero for the new measurement.
            MainActivity.Server.tracesCome[0] = 0;
            MainActivity.Server.tracesCome[1] = 0;

            // Wait radar grams initialization
            while (gameView == null || gameView.radargrams[0] == null
                    || gameView.radargrams[1] == null
                    || gameView.radargrams[2] == null
                    || gameView.radargrams[3] == null) {

                try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

            // === Create new measurement ===
            if (measurementFunctions.startMeasurement()) {
                MainActivity.Server.startAntennaTemperature = 0f;

                if (gameView.dualViewModeIsEnabled) {
                    if (measurementFunctions.getCurrentProfileNumber() > 1) {
                        gameView.radargrams[2].openPreviousProfile(0, MainActivity.previousProfileName);
                        gameView.radargrams[3].openPreviousProfile(0, MainActivity.previousProfileName);
                    } else {
                        gameView.radargrams[2].reset();
                        gameView.radargrams[3].reset();
                        gameView.radargrams[2].profileNumberString = "-";
                        gameView.radargrams[3].profileNumberString = "-";

                        gameView.radargrams[2].fileIsLoaded = false;
                        gameView.radargrams[3].fileIsLoaded = false;

                        // Without a previous profile, the dual-view threads must stay stopped as
                        // well as empty.
                        gameView.radargrams[2].running = false;
                        gameView.radargrams[3].running = false;
                    }
                }


                // Start new threads
                gameView.radargrams[0].startMeasurement(MainActivity.currentProfileName);
                gameView.radargrams[1].startMeasurement(MainActivity.currentProfileName);

                setPrevAndNextButtons();

                // Maps here
                prepareGoogleMapForNewMeasurement();

                // set next marker path
                if (!MeasurementFunctions.continueOnOldProfile) { MainActivity.mrk.createNewMarkerContainer(); }

                if (gameView.traceViewMode) {
                    traceSettingsPop.setVisibleViews(false);
                }
                setPlayBarButtons();
                setMyTitle();
                gameView.redCursor.setVisible(true);

                // After measurement started restore the crossHair lock status
                gameView.crossHair.setCursorLock(wasLockedToRedCursor);
                setCursorLockButton(wasLockedToRedCursor);

                gameView.crossHair.setPosition(-1, -1);

                filterPopUpWindow.updateValues();

            } else stopMeasurement(false);

            // Clear progressAlert
            closeProgressAlert();

            // The play button is re-enabled whether or not the measurement started.
            topToolbarPlayImgBtn.setEnabled(true);
            setPlayBarButtons();

            // Forces both vertical scales to recompute after parameters changed.
            for (int i = 0; i < 2; i++) gameView.verticalScaleRadargrams[i].parametersIsChanged = true;
            super.onPostExecute(v);
        }


    }


    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            Log.d("which method?", "RadargramActivity.ScaleListener.onScale has been called.");

            // If rgm mode or has no fill scroll when zoom out
            if (!gameView.traceViewMode && MainActivity.prmView.zoomTotal == 1f && detector.getScaleFactor() < 1f) {
                return true; // implicitly mean that ignore event
            }

            // Re calculate game view shift every change: the game view may not be
            // located in the screen's top left corner
            int[] loc = new int[2];
            gameView.getLocationOnScreen(loc);
            gameViewShiftX = loc[0]; // x axis
            gameViewShiftY = loc[1]; // y axis


            // New way to calculate zoom factor
            MainActivity.prmView.zoomTotal = (gameView.scaleFactor / 2.0f);

            float focusX, focusY;

            if (!gameView.crossHair.isVisible) {

                // The subtract operations is important to apply center scaling on pixel-perfect precision
                focusX = detector.getFocusX()-gameViewShiftX;
                focusY = detector.getFocusY()-gameViewShiftY - gameView.yShift[gameView.crossHair.currentChannel];


                // while scrolling back through data, zoom around the red cursor on the x-axis
                if (gameView.radargrams[0].backScrolling || gameView.radargrams[1].backScrolling) {

                    // Keeps the red cursor fixed horizontally during back scrolling, instead of
                    // the finger position.
                    focusX = gameView.redCursor.cur_pos_X;
                }

            } else {

                float[] point = calculateZoomFocusWithCrossHair();
                focusX = point[0]; // x
                focusY = point[1]; // y

            }

            // ZOOM
            gameView.zoom(detector.getScaleFactor(), focusX, focusY);

            if (MainActivity.prmView.userWantsCrossHair) {
                // The return value is unused. The call is made only to update the aimed depth and
                // sample after the zoom.
                calculateZoomFocusWithCrossHair(); // re-calculate based on aimed pixel
            }

            if (gameView.traceViewMode && !gameView.traceModeHandler.persistenceAll) {

                // The wider span axis picks which factor changes. Each gesture step scales only
                // one axis.
                if (detector.getCurrentSpanX() > detector.getCurrentSpanY()) { // horizontal begin to move!
                    zHTest *= detector.getScaleFactor();
                    zHTest = Math.max(zHTest, 1.0f);
                }
                else { // vertical begin to move!
                    zVText *= detector.getScaleFactor();
                    zVText = Math.max(zVText, 1.0f);
                }


                // ZOOM during user gesturing
                gameView.traceModeHandler.zoom(zHTest, zVText, detector.getFocusX(), detector.getFocusY()-gameViewShiftY);

            } else {

                if (multiFunctionPopupWindow.mode == 1) { // update focus position if window is open
                    multiFunctionPopupWindow.setAimPosition(gameView.crossHair.aimedDepth, gameView.crossHair.aimedSample, gameView.crossHair.currentChannel);
                }


            }

            return true;
        }

    }


    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);

            // Re calculate game view shift every change: the game view may not be
            // located in the screen's top left corner
            int[] loc = new int[2];
            gameView.getLocationOnScreen(loc);
            gameViewShiftX = loc[0]; // x axis
            gameViewShiftY = loc[1]; // y axis


            // Applies only in radargram mode. Every visible vertical scale that contains the press
            // point switches into zero-level change mode.
            if (!gameView.traceViewMode) {
                for (VerticalScaleRadargram verticalScaleRadargram : gameView.verticalScaleRadargrams) {
                    if (verticalScaleRadargram.isVisible && verticalScaleRadargram.getVScaleRect().contains((int) e.getX()-gameViewShiftX, (int) e.getY()-gameViewShiftY)) {
                        verticalScaleRadargram.enableChangeZeroLevelChangeMode();
                    }
                }
            }
       }

    }


}
