package se.fenronia.vp.ViewPoint.newEngine;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Objects;
import se.fenronia.vp.ViewPoint.CommandsActivity;
import se.fenronia.vp.ViewPoint.EditMarkerPopup;
import se.fenronia.vp.ViewPoint.GPS;
import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.Markers;
import se.fenronia.vp.ViewPoint.ParametersInterface;
import se.fenronia.vp.ViewPoint.PopupWindowMessageInterface;
import se.fenronia.vp.ViewPoint.R;
import se.fenronia.vp.ViewPoint.UiTalkerInterface;

public class RadargramActivity extends AppCompatActivity implements
        UiTalkerInterface, PopupWindowMessageInterface,
        OnMapReadyCallback {

    MeasurementFunctions measurementFunctions;

    public static GameView gameView;
    public static int gameViewShiftY;
    public static int markerStandardFileIndex;
    Markers.MarkerType currentMarker;
    boolean isTriggering;

    /* External Resources */
    WifiInfo info;
    /* Popup Windows */
    MultiFunctionPopupNew multiFunctionPopupWindow;
    ManualControlPopupNew manualControlPopupWindow;
    ProgressBarPop progressBarPop;
    FilterPopUpWindowNew filterPopUpWindow;
    CustomColorPopup customColorPopup;
    EditMarkerPopup editMarkerPopupWindow;
    /* Buttons */
    ImageButton bottomToolbarQuickMarkerImgBtn, bottomToolbarManualControlImgBtn, topToolbarPrecisionMarkerImgBtn;

    /* Functional Controls */
    int functionMode;
    boolean quickMarkerMode;
    boolean allowMapView;

    Boolean wasLockedToRedCursor;

    /**
     * Marks are rejected when the cross-hair sample (crossHairPosition[3]) lies above the zero
     * level of the channel it is on. Modes 0, 3 and 4 use one fixed channel. Mode 2 shows both
     * channels split at mChannelHeight, and the screen row (crossHairPosition[1]) picks which zero
     * level applies.
     */
    public void putMark(int x, int y, double aimedDepth, int currentChannel, boolean onPreviousProfile) {
        int mChannelHeight = (gameView.height + gameView.y) / 2;
        if (MainActivity.prmView.channelMode == 0 && MainActivity.prmView.crossHairPosition[3] < MainActivity.prmView.channel[0].zero_lev) {
            return;
        }
        if (MainActivity.prmView.channelMode == 1 && MainActivity.prmView.crossHairPosition[3] < MainActivity.prmView.channel[1].zero_lev) {
            return;
        }
        if (MainActivity.prmView.channelMode == 2) {
            if (MainActivity.prmView.crossHairPosition[1] < mChannelHeight && MainActivity.prmView.crossHairPosition[3] < MainActivity.prmView.channel[0].zero_lev) {
                return;
            }
            if (MainActivity.prmView.crossHairPosition[1] >= mChannelHeight && MainActivity.prmView.crossHairPosition[3] < MainActivity.prmView.channel[1].zero_lev) {
                return;
            }
        } else if (MainActivity.prmView.channelMode == 3) {
            if (MainActivity.prmView.crossHairPosition[3] < MainActivity.prmView.channel[0].zero_lev) {
                return;
            }
        } else if (MainActivity.prmView.channelMode == 4) {
            if (MainActivity.prmView.crossHairPosition[3] < MainActivity.prmView.channel[1].zero_lev) {
                return;
            }
        }

        // "Y" when the marker got a fresh GPS fix, otherwise "N"
        String precisionMarker = "N";
        // Marker fields
        String gLatitude = "";
        String gLongitude = "";
        String gAltitud = "";
        String gStatus = "";

        long markerTime = System.currentTimeMillis();
        // A mark is only stored when the cross-hair is not on a previous profile, or when the
        // caller passes onPreviousProfile. Calls from the popup pass false, so they never mark on
        // a previous profile.
        if (!gameView.crossHair.onPreviousProfile || onPreviousProfile) {
            Log.d("marker_debug", "Marked: " + x + ":" + y + ", channel: " + currentChannel + ", aimed depth: " + aimedDepth + ", yShift: " + gameView.crossHair.yShift);
            GPS.GPS_Info currentGpsInfo = null;
            if (MainActivity.measureMode.get()) {
                boolean isPrecisionFixSet = false;
                if (isPrecisionMarkerAvailable()) {
                    final long startTime = System.currentTimeMillis();
                    // Waits up to one second for a GPS fix that arrived after the marker was requested
                    while (System.currentTimeMillis() < startTime + 1000L) {
                        synchronized (GPS.GPSLock) {
                            GPS.GPS_fix recordedGPS_fix = GPS.gps_fix;
                            if (recordedGPS_fix.arriveTimeMs >= markerTime) { // if it's fresh data
                                currentGpsInfo = GPS.convertGfixToGInfo(recordedGPS_fix);
                                precisionMarker = "Y";
                                isPrecisionFixSet = true;
                                break;
                            }
                        }
                    }
                }
                if (isPrecisionFixSet) {
                    Toast.makeText(this, getString(R.string.radargram_activity_precision_marker_set), Toast.LENGTH_LONG).show();
                } else {  // if can't be precision marker
                    int gpsTraceIndex = GPS.getNearestGpsTraceIndexForTrace(x);
                    // -1 means no GPS trace matches, so the coordinate fields stay empty strings
                    // and the map step is skipped.
                    if (gpsTraceIndex != -1) {
                        currentGpsInfo = GPS.gpsInfoArrayList.get(gpsTraceIndex);
                    }
                }
            } else { // if measureMode is disabled
                if (GPS.loadedCorFiles.get(MainActivity.currentProfileName) != null) {
                    // When not measuring, the trace number x is used directly as the row key into
                    // the loaded cor file of the current profile.
                    int sequentialNumber = x;
                    // marker location
                    Log.d("tsp_debug", "get cor from cor file: " + sequentialNumber);
                    currentGpsInfo = GPS.getStoredGpsInfo(sequentialNumber,
                            Objects.requireNonNull(GPS.loadedCorFiles.get(MainActivity.currentProfileName)).loadedRows);
                }
            }
            if (currentGpsInfo != null) {
                gLatitude = currentGpsInfo.currGLat;
                gLongitude = currentGpsInfo.currGLon;
                gAltitud = currentGpsInfo.currGAlt;
                if (MainActivity.prmView.selectedGpsMode == ParametersInterface.BLUETOOTH_GPS) {
                    // Bluetooth altitude drops its last two characters, is parsed as a float and
                    // is rewritten with two decimals. For example, "123.4 M" becomes "123.40\tM".
                    // Locale.US keeps the decimal point as '.'. A value shorter than two
                    // characters, or with a non-numeric remainder, throws.
                    gAltitud = String.format(
                            Locale.US,
                            "%.2f" + "\t" + "M",
                            Float.parseFloat(currentGpsInfo.currGAlt.substring(0, currentGpsInfo.currGAlt.length() - 2))
                    );
                }
                gStatus = currentGpsInfo.currGStatus;
            }

            Markers.MarkerEntry markerEntry = MainActivity.mrk.m_write(x, y, aimedDepth, currentMarker.standard, currentMarker.rgbColor, currentMarker.type, "", currentChannel, gLatitude, gLongitude, gAltitud, gStatus, currentMarker, precisionMarker);
            String fileName = markerEntry.id;

            // Both coordinates must be non-empty, so markers without a GPS position never reach
            // the map.
            if (MainActivity.prmView.mapViewMode && allowMapView && MainActivity.prmView.mapIsReady && (!gLatitude.equals("")) && (!gLongitude.equals(""))) {
                // The map works only when there is a known coordinate!
                int channel = gameView.crossHair.currentChannel;
                // The last entry of the current channel's marker list for the current profile is
                // the one placed on the map.
                setUtilityMarkerOnMap(MainActivity.prmView.getCoordinateFromString(gLatitude), MainActivity.prmView.getCoordinateFromString(gLongitude), Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)).markers[channel].get(Objects.requireNonNull(MainActivity.mrk.profileMarkerDataHashMap.get(MainActivity.currentProfileName)).markers[channel].size() - 1), channel);
            }

            // increases markers in session counter
            MainActivity.mrk.markersInThisSession[0]++;
            MainActivity.mrk.markersInThisSession[1]++;

            setUndoButton();

            // Flags both marker layers so the new marker is drawn on the next pass.
            gameView.radargrams[0].markerLayer.parametersIsChanged = true;
            gameView.radargrams[1].markerLayer.parametersIsChanged = true;

            // The screenshot is named after the marker id, the same id carried by the broadcast.
            gameView.takeAutoScreenShot(fileName);
            // Sending broadcast intent
            SendMarkerBroadcast smb = new SendMarkerBroadcast(markerEntry);

            // Runs on the thread pool so the broadcast work stays off the calling thread.
            smb.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Checks every pixel with getPixel, so the cost grows with width times height. Color.BLACK is
     * opaque black, so a transparent pixel does not count. A bitmap with zero width or height
     * returns true.
     */
    boolean isBitmapCompletelyBlack(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) != Color.BLACK) return false;
            }
        }
        return true;
    }

    /**
     * JPEG at quality 30. The return value of compress is ignored, so a failed compression yields
     * whatever bytes were written, possibly none.
     */
    byte[] convertBitmapToByteArray(Bitmap bitmap) {
        byte[] markerImageByteArray;
        ByteArrayOutputStream stream = null;
        try {
            stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
            markerImageByteArray = stream.toByteArray();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return markerImageByteArray;
    }

    /**
     * Receivers get the project name and the marker id under the keys "projectName" and "id".
     */
    private void sendDeleteMarkerBroadcast(String id) {
        Intent toExternalApp = new Intent();
        toExternalApp.setAction("se.fenronia.vp.viewpoint.DELETE_MARKER");
        toExternalApp.putExtra("projectName", MainActivity.currentProjectName);
        toExternalApp.putExtra("id", id);
        sendBroadcast(toExternalApp);
    }

    /**
     * Posted to the UI thread so it can be called from any thread. GONE also frees the button's
     * layout space.
     */
    private void showPrecisionMarkerSymbol(boolean show) {
        runOnUiThread(() -> {
            if (show) {
                topToolbarPrecisionMarkerImgBtn.setVisibility(View.VISIBLE);
            } else {
                topToolbarPrecisionMarkerImgBtn.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Every condition must hold. GPS signal present, not file mode, t_source equal to 87,
     * cross-hair locked to the red cursor, and either gps_mode 2 or 3 or forced time sync.
     */
    public boolean isPrecisionMarkerAvailable() {
        return MainActivity.Server.gps.hasGpsSignal && MeasurementFunctions.getProjectType() != MeasurementFunctions.ProjectType.FILE_MODE &&
                MainActivity.prmAnt.t_source == 87 &&
                gameView.crossHair.lockToRedCursor &&
                (MainActivity.prmAnt.gps_mode == 2 ||
                        MainActivity.prmAnt.gps_mode == 3 ||
                        measurementFunctions.forceTimeSync);
    }

    /**
     * rgbColor must be a string Color.parseColor accepts, otherwise it throws
     * IllegalArgumentException. In quick marker mode the toolbar shows the active variant of the
     * drawable.
     */
    void setMarkerType(Markers.MarkerType marker) {
        currentMarker = marker;
        manualControlPopupWindow.setMarkerDrawable(marker.drawable);
        if (quickMarkerMode) {
            bottomToolbarQuickMarkerImgBtn.setImageDrawable(currentMarker.drawableToolbarActive);
        } else {
            bottomToolbarQuickMarkerImgBtn.setImageDrawable(currentMarker.drawable);
        }
        bottomToolbarManualControlImgBtn.setColorFilter(Color.parseColor(currentMarker.rgbColor));
    }

    /* Implementation of UiTalkerInterface Methods START */

    @Override
    public void showProgressAlert() {
        showProgressBar();
    }

    @Override
    public void showProgressAlert(final String message, boolean isUnlimited) {
        showProgressBar(message, isUnlimited);
    }

    @Override
    public void setProgressAlertMessage(String message) {
        // Popup calls are posted to the UI thread because callers may be background tasks.
        runOnUiThread(() -> progressBarPop.setMessage(message));
    }

    @Override
    public void closeProgressAlert() {
        closeProgressBar();
    }

    @Override
    public void setFilters() {
        SetFilters sf = new SetFilters();
        sf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void enableFilterPop(boolean isEnable) {
        runOnUiThread(() -> filterPopUpWindow.enableUi(isEnable));
    }

    /* Implementation of UiTalkerInterface Methods END */

    public void showProgressBar() {
        runOnUiThread(() -> progressBarPop.show());
    }

    public void showProgressBar(final String message, boolean isUnlimited) {

        runOnUiThread(() -> progressBarPop.show(message, isUnlimited));
    }

    public void closeProgressBar() {

        runOnUiThread(() -> progressBarPop.hide());
    }

    /* Implementation of PopupWindowMessageInterface Methods START */

    /* Popup trig manual */
    @Override
    public void trigFromPop() {
        Log.d("Trig", "isTriggering: " + isTriggering);
        // Guards against starting a second manual trigger while one is running. The flag is not
        // set here.
        if (!isTriggering) {
            new trigManualAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void setCursorFromPop(int progress) {
        setTraceCursor(progress);
    }

    @Override
    public void startCommandActivityFromPop() {
        startActivity(new Intent(getApplicationContext(), CommandsActivity.class));
    }

    @Override
    public void setMarkerFromPop() {

        // wasLockedToRedCursor is a Boolean, so it must be assigned before this runs; null throws
        // on unboxing.
        if (wasLockedToRedCursor) {
            // Converts the red cursor's pixel offset into a trace number. zoomTotal * 2 is pixels
            // per trace. For example, 400 px at zoomTotal 2 gives 400 / 4 = 100, plus
            // firsTraceOnScreen 250 gives trace 350. The int cast truncates.
            float mRedCurX = gameView.crossHair.redCursorX - gameView.y;
            putMark((int) (mRedCurX / (MainActivity.prmView.zoomTotal * 2)) + gameView.firsTraceOnScreen, MainActivity.prmView.crossHairPosition[3], gameView.crossHair.aimedDepth, gameView.crossHair.currentChannel, false);
        } else {
            putMark(MainActivity.prmView.crossHairPosition[2], MainActivity.prmView.crossHairPosition[3], gameView.crossHair.aimedDepth, gameView.crossHair.currentChannel, false);
        }
    }

    @Override
    public void zoomInFromPop() {
        // zoomTotal is taken from the scale factor before this zoom step, and each call changes
        // the scale by 1%.
        MainActivity.prmView.zoomTotal = (gameView.scaleFactor / 2);
        float finger_x;
        float finger_y;
        if (!gameView.crossHair.isVisible) {
            finger_x = gameView.crossHair.fingerX;
            // Converts the finger's screen y into the current channel's own coordinates by
            // removing the view shift and the channel's yShift.
            finger_y = gameView.crossHair.fingerY - gameViewShiftY - gameView.yShift[gameView.crossHair.currentChannel];

            gameView.zoom(1.01f, finger_x, finger_y);
        } else {
            // CrossHair is in use
            float[] newFingerXY = calculateZoomFocusWithCrossHair();
            finger_x = newFingerXY[0];
            finger_y = newFingerXY[1];

            gameView.zoom(1.01f, finger_x, finger_y);
        }
        calculateZoomFocusWithCrossHair();
    }

    @Override
    public void zoomOutFromPop() {
        MainActivity.prmView.zoomTotal = (gameView.scaleFactor / 2);
        float finger_x;
        float finger_y;
        if (!gameView.crossHair.isVisible) {
            finger_x = gameView.crossHair.fingerX;
            finger_y = gameView.crossHair.fingerY - gameViewShiftY - gameView.yShift[gameView.crossHair.currentChannel];

            gameView.zoom(0.99f, finger_x, finger_y);
        } else {
            // CrossHair is in use
            float[] newFingerXY = calculateZoomFocusWithCrossHair();
            finger_x = newFingerXY[0];
            finger_y = newFingerXY[1];

            gameView.zoom(0.99f, finger_x, finger_y);
        }
        calculateZoomFocusWithCrossHair();
    }

    @Override
    public void setMarkerTypeFromPop(int markerType) {
        // markerType indexes the marker types of the selected standard file. An out-of-range index
        // throws.
        setMarkerType(MainActivity.mrk.standardFiles.get(markerStandardFileIndex).markerTypes.get(markerType));
    }

    @Override
    public void setQuickMarkerModeFromPop(boolean state) {
        quickMarkerMode = state;
        setQuickMarkerButton(quickMarkerMode);
    }

    @Override
    public void deleteSelectedMarkerFromPop(int index) {
        // Uses the profile of the radargram the cross-hair is on, which may be a previous profile.
        Markers.ProfileMarkerData profileMarkerData = MainActivity.mrk.profileMarkerDataHashMap.get(gameView.radargrams[gameView.crossHair.radargramIndex].profileName);
        if (profileMarkerData != null) {
            String idOfDeletedMarker = profileMarkerData.removeSpecificMarker(index);
            sendDeleteMarkerBroadcast(idOfDeletedMarker);
            MainActivity.mrk.markersInThisSession[0]--;
            MainActivity.mrk.markersInThisSession[1]--;

            // Update
            for (int i = 0; i < 4; i++) {
                if (gameView.radargrams[i].running) {
                    if (!gameView.dualViewModeIsEnabled) {
                        if (i < 2) {
                            gameView.radargrams[i].markerLayer.reloadMarkers();
                        }
                    } else {
                        gameView.radargrams[i].markerLayer.reloadMarkers();
                    }
                }
            }

            editMarkerPopupWindow.close();
        }
        setUndoButton();
    }

    @Override
    public void showAddCustomMarkerMenuFromPop() {
        customColorPopup.show();
    }

    @Override
    public void setHyperbolaSoilVelocityFromPop(float v) {
        // Only previews the velocity on the hyperbolas. Nothing is stored until
        // saveSoilVelocityFromPop.
        for (Radargram radargram : gameView.radargrams) {
            radargram.hyperbola.setmSoilVelocity(v);
        }
    }

    @Override
    public void saveSoilVelocityFromPop(float v) {
        // We save the soil velocity from the popup in prmView
        MainActivity.prmView.soilVelocity = multiFunctionPopupWindow.mSoilVelocityInput;
        // We hide the hyperbola
        for (Radargram radargram : gameView.radargrams) {
            radargram.hyperbola.setVisible(false);
        }
        // We close the popup window
        multiFunctionPopupWindow.close();
        // Time for a parameters change
        gameView.verticalScaleRadargrams[0].parametersIsChanged = true;
        gameView.verticalScaleRadargrams[1].parametersIsChanged = true;
        gameView.crossHair.parametersIsChanged = true;
        // We confirm that the soil velocity has been applied
        Toast.makeText(this, getText(R.string.confirm_soil_velocity_text) + " " + MainActivity.prmView.formatSoilVelocity(MainActivity.prmView.soilVelocity) + " " + MainActivity.prmView.getSpeedUnit(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void moveCrossHair(int x, int y) {
        // The requested move is a delta added to the current screen position.
        int x_f = MainActivity.prmView.crossHairPosition[0] + x;
        int y_f = MainActivity.prmView.crossHairPosition[1] + y;
        int mChannelHeight = (gameView.height + gameView.y) / 2;
        moveCrossHairViaPopup(x_f, y_f);

        // Scrolling starts one trace or sample before the visible edge.
        int TRASHOLD = 1; // For visible edge of screen.
        if (MainActivity.prmView.crossHairFutureXIsAllowed) gameView.crossHair.setVisible(true); // Shows cross hair


        // The horizontal movement
        gameView.horizontalScaleRadargram.setScrollBoxMode(true);
        // Horizontal scrolling happens only outside measure mode. The scroll distance is the delta
        // times scaleFactor, and its sign follows the delta.
        if (MainActivity.prmView.crossHairPosition[2] >= gameView.radargrams[gameView.crossHair.currentChannel].lastTraceOnScreen - TRASHOLD) {
            for (Radargram radargram : gameView.radargrams) {
                if (!MainActivity.measureMode.get()) radargram.scrollHorizontal(x * gameView.scaleFactor);
            }
        }
        if (MainActivity.prmView.crossHairPosition[2] <= gameView.radargrams[gameView.crossHair.currentChannel].firstTraceOnScreen + TRASHOLD) {
            for (Radargram radargram : gameView.radargrams) {
                if (!MainActivity.measureMode.get()) radargram.scrollHorizontal(x * gameView.scaleFactor);
            }
        }

        // The vertical movement
        // We scroll down due to y
        if (MainActivity.prmView.crossHairPosition[3] >= gameView.radargrams[gameView.crossHair.currentChannel].lastSampleOnScreen - TRASHOLD) {
            for (Radargram radargram : gameView.radargrams) radargram.scrollVertical(y * gameView.scaleFactor);
        }
        // If both channels are shown it's not possible move down at the half point
        if (MainActivity.prmView.channelMode == 2 && MainActivity.prmView.crossHairPosition[1] == mChannelHeight && gameView.radargrams[gameView.crossHair.currentChannel].lastSampleOnScreen != MainActivity.prmAnt.eth_smp) {
            MainActivity.prmView.crossHairPosition[1] -= 1;
            MainActivity.prmView.crossHairPosition[3] += 1;
            gameView.radargrams[gameView.crossHair.currentChannel].scrollVertical(y * gameView.scaleFactor);
            return;
        } else if (MainActivity.prmView.channelMode == 3 || MainActivity.prmView.channelMode == 4) {
            if (gameView.radargrams[gameView.crossHair.currentChannel].isVisible && gameView.radargrams[gameView.crossHair.currentChannel].getRadargramRect().contains((int) (gameView.crossHair.fingerX), (int) (gameView.crossHair.fingerY))) {
                if (MainActivity.prmView.crossHairPosition[1] == mChannelHeight && gameView.radargrams[gameView.crossHair.currentChannel].lastSampleOnScreen != MainActivity.prmAnt.eth_smp) {
                    MainActivity.prmView.crossHairPosition[1] -= 1;
                    MainActivity.prmView.crossHairPosition[3] += 1;
                    gameView.radargrams[gameView.crossHair.currentChannel].scrollVertical(y * gameView.scaleFactor);
                }
            }
        }

        // We scroll up due to y
        if (MainActivity.prmView.crossHairPosition[3] <= gameView.radargrams[gameView.crossHair.currentChannel].firstSampleOnScreen + TRASHOLD) {
            for (Radargram radargram : gameView.radargrams) radargram.scrollVertical(y * gameView.scaleFactor);
        }


        // Channels above 1 are radargrams 2 and 3, the previous dataset. The cross-hair is
        // re-bound to whichever visible radargram contains the finger. Dual-view profiles use
        // index channel + 2 for both yShift and radargramIndex.
        if (gameView.currentChannel > 1) {
            // We are on a profile in previous dataset
            for (Radargram radargram : gameView.radargrams) {
                // We set cross hair position and scroll position in previous profile
                if (radargram.isVisible && radargram.getRadargramRect().contains((int) (gameView.crossHair.fingerX), (int) (gameView.crossHair.fingerY))) {
                    if (gameView.dualViewModeIsEnabled && radargram.isDualViewProfile) {
                        gameView.crossHair.setCurrentChannel(radargram.channel, gameView.yShift[radargram.channel + 2]);
                        gameView.crossHair.setRadargramIndex(radargram.channel + 2);
                        gameView.crossHair.onPreviousProfile = true;
                        break;
                    } else {
                        gameView.crossHair.setCurrentChannel(radargram.channel, gameView.yShift[radargram.channel]);
                        gameView.crossHair.setRadargramIndex(radargram.channel);
                        gameView.crossHair.onPreviousProfile = false;
                        break;
                    }
                }

            }

        }

    }

    @Override
    public void setFunctionMode(int function) {
        functionMode = function;
        manualControlPopupWindow.setMode(function);
        // Any mode other than 0 hides all hyperbolas. Switching back to 0 does not show them
        // again.
        if (functionMode != 0) {
            for (Radargram radargram : gameView.radargrams) {
                radargram.hyperbola.setVisible(false);
            }
        }
    }

    @Override
    public void stopRestoringMissedTraces() {
        // Sets the shared stop flag and returns at once.
        MeasurementFunctions.stopRestoring.set(true);
    }

    /* Implementation of PopupWindowMessageInterface Methods END */

    @Override
    public void stopMeasurementFromPop(boolean saveUnsavedXmlData) {
        stopMeasurement(saveUnsavedXmlData);
    }

    @Override
    public void addCustomMarkerFromPop(String newCustomMarkerName, String markerTypeColorSet) {
        addCustomMarker(newCustomMarkerName, markerTypeColorSet);
    }

}
