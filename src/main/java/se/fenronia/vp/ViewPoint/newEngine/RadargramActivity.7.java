package se.fenronia.vp.ViewPoint.newEngine;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.HashMap;
import se.fenronia.vp.ViewPoint.EditMarkerPopup;
import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.Markers;
import se.fenronia.vp.ViewPoint.ParametersInterface;
import se.fenronia.vp.ViewPoint.PopupWindowMessageInterface;
import se.fenronia.vp.ViewPoint.R;
import se.fenronia.vp.ViewPoint.Track;
import se.fenronia.vp.ViewPoint.TrigControlPopup;
import se.fenronia.vp.ViewPoint.UDP_Server;
import se.fenronia.vp.ViewPoint.UiTalkerInterface;

public class RadargramActivity extends AppCompatActivity implements UiTalkerInterface, PopupWindowMessageInterface, OnMapReadyCallback {

    public static HashMap<String, Track> tracks = new HashMap<String, Track>();

    // Graphics
    public static GameView gameView;
    LinearLayout displayLayout;
    boolean fullscreenMode;

    // Popup menus
    MultiFunctionPopupNew multiFunctionPopupWindow;
    ManualControlPopupNew manualControlPopupWindow;

    // Top toolbar
    LinearLayout topToolbarFrequencyControl;
    TextView topToolbarFreqTv;
    TextView topToolBarProjectNameTv;
    Button topToolbarHfLfBtn;
    Button topToolBarHfBtn, topToolBarLfBtn;
    Button topToolbarDualViewBtn;
    LinearLayout topToolbarDualViewSegControl;
    ImageButton topToolbarPlayImgBtn;
    ImageButton topToolbarStopImgBtn;
    ImageButton topToolbarGpsStatusImgBtn;
    ImageButton topToolbarMenuImgBtn;
    ImageButton topToolbarSwipeImgBtn;
    ImageButton topToolbarDirectionImgBtn;
    LinearLayout topToolbarTraceRadiogramSegControl;
    ImageButton topToolbarTraceViewImgBtn;
    ImageButton topToolbarRadiogramImgBtn;

    // Bottom toolbar
    ImageButton bottomToolbarSwipeImgBtn;
    ImageButton bottomToolbarUndoImgBtn;
    ImageButton bottomToolbarCursorLockImgBtn;
    ImageButton bottomToolbarQuickMarkerImgBtn;

    //  Popup sliders
    TrigControlPopup trigControlPopupWindow;

    // Menus
    NewTraceSettingsPopUp traceSettingsPop;
    MultiLinePopup multiLinePopupWindow;
    EditMarkerPopup editMarkerPopupWindow;

    // Alert dialogs
    AlertDialog.Builder builder;
    AlertDialog alertGPS;

    // Maps
    ImageButton mapSwipeImgBtn;
    ImageButton mapSwipeRightImgBtn;

    // Flags
    boolean simulationsMode;
    boolean allowMapView;
    boolean showTopToolbar; // top toolbar visible
    boolean showBottomToolbar;
    boolean showMap; // map visible
    boolean dualViewMode;
    boolean simulationEnabled;
    public static Boolean takeProjectScreenShot = false;
    boolean hideCurrentPosition;
    boolean referenceLineMarkerHasBeenSet;

    // Other
    private int trig_ind;
    Markers.MarkerType currentMarker;

    @Override
    public void takeProjectScreenShot() {
        // Only acts when map view is allowed. If the map is ready but hidden, it is shown just
        // long enough to fit the project, then hidden again; showMap is restored only when this
        // call was the one that turned it on.
        if (allowMapView) {

            boolean didSwitchToMapView = false;

            if (MainActivity.prmView.mapIsReady && !showMap) {
                showMap = true;
                didSwitchToMapView = true;
                setDisplayOrientation(displayLayout.getResources().getConfiguration().orientation);
            }

            // Info windows are hidden and track lines set to green so the captured map shows every
            // track in one colour without popups.
            for (Track track : tracks.values()) {
                if (track.invisibleMark != null) {
                    track.invisibleMark.hideInfoWindow();
                }
                if (track.polyTrack != null) {
                    track.polylineTrack.setColor(Color.GREEN);
                }
            }
            hideAllInfoWindowsForMapMarkers();

            // Both flags are raised before the project is fitted on the map. The static
            // takeProjectScreenShot field is shared by every instance of this activity.
            hideCurrentPosition = true;
            takeProjectScreenShot = true;

            fitCurrentProjectOnMap();

            if (didSwitchToMapView) {
                showMap = false;
            }
        }
    }

    @Override
    public void exitFromPop() {
        exit();
    }

    @Override
    public void setRightReferenceLine() {
        // The right reference line is the mirror of the left one: with a positive measurement
        // direction it gets 270, otherwise 90.
        if (MainActivity.prmView.mea_dir > 0)
            MainActivity.hdr.rel_dir = 270;
        else
            MainActivity.hdr.rel_dir = 90;

        // The wheel position is read under PosLock so it matches the UDP server's current value.
        // For example, 500 * 1 / 250 gives 2.0. With a negative direction the result is negative
        // and is clamped to 0, so rel_start is never below zero.
        synchronized (UDP_Server.PosLock) {
            MainActivity.hdr.rel_start = (float) (MainActivity.Server.curWheelPos * MainActivity.prmView.mea_dir / MainActivity.prmView.wheel_calibration);
            if (MainActivity.hdr.rel_start < 0) MainActivity.hdr.rel_start = 0;
        }

        multiLinePopupWindow.close();
        // The marker goes on both radargrams at the same trace position so both channels stay in
        // step.
        gameView.radargrams[0].markerLayer.addReferenceLineMarker(MainActivity.Server.curWheelTracePos, true);
        gameView.radargrams[1].markerLayer.addReferenceLineMarker(MainActivity.Server.curWheelTracePos, true);
        referenceLineMarkerHasBeenSet = true;
    }

    @Override
    public void setLeftReferenceLine() {
        // Left is the mirror of the right reference line: 90 for a positive direction, 270
        // otherwise.
        if (MainActivity.prmView.mea_dir > 0)
            MainActivity.hdr.rel_dir = 90;
        else
            MainActivity.hdr.rel_dir = 270;

        synchronized (UDP_Server.PosLock) {
            MainActivity.hdr.rel_start = (float) (MainActivity.Server.curWheelPos * MainActivity.prmView.mea_dir / MainActivity.prmView.wheel_calibration);
            if (MainActivity.hdr.rel_start < 0) MainActivity.hdr.rel_start = 0;
        }

        multiLinePopupWindow.close();
        gameView.radargrams[0].markerLayer.addReferenceLineMarker(MainActivity.Server.curWheelTracePos, true);
        gameView.radargrams[1].markerLayer.addReferenceLineMarker(MainActivity.Server.curWheelTracePos, true);
        referenceLineMarkerHasBeenSet = true;
    }

    @Override
    public void showMultiLinePopUp() {
        multiLinePopupWindow.show();
    }

    @Override
    public void deleteReferenceLineMarkerFromPop() {
        // Cleared on both radargrams. The multi-line popup is reopened so a new reference line can
        // be chosen.
        gameView.radargrams[0].markerLayer.referenceLineMarker = null;
        gameView.radargrams[1].markerLayer.referenceLineMarker = null;
        referenceLineMarkerHasBeenSet = false;
        editMarkerPopupWindow.close();
        multiLinePopupWindow.show();
    }

    @Override
    public void startMeasurementFromPop() {
        startMeasurement();
    }

    @Override
    public void moveTraceCursorUp() {
        // Moving up on screen means a smaller sample index.
        gameView.traceModeHandler.traceCursor[gameView.traceModeHandler.currentCursor].decreaseSample();
    }

    @Override
    public void moveTraceCursorDown() {
        gameView.traceModeHandler.traceCursor[gameView.traceModeHandler.currentCursor].increaseSample();
    }

    @Override
    public void hideCursorFromPop() {
        // The cross-hair is only hidden while the multi-function popup is in mode -1. The choice
        // is also stored as the user's preference.
        if (multiFunctionPopupWindow.mode == -1) {
            gameView.crossHair.setVisible(false);
            MainActivity.prmView.userWantsCrossHair = false;
        }
    }

    private void setTraceRadiogramSegControl() {
        // The trace/radiogram switch is only shown in developer mode. The active segment gets the
        // outlined background and blue icon; the inactive one gets the blue fill and white icon.
        if (!MainActivity.prmView.developerMode) {
            topToolbarTraceRadiogramSegControl.setVisibility(View.GONE);
        } else {

            topToolbarTraceRadiogramSegControl.setVisibility(View.VISIBLE);

            if (gameView.traceViewMode) {
                topToolbarTraceViewImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.trace_blue_icon));
                topToolbarTraceViewImgBtn.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_segmented_button));

                topToolbarRadiogramImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.radiogram_white_icon));
                topToolbarRadiogramImgBtn.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_segmented_color_blue));
            } else {
                topToolbarTraceViewImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.trace_white_icon));
                topToolbarTraceViewImgBtn.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_segmented_color_blue));

                topToolbarRadiogramImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.radiogram_blue_icon));
                topToolbarRadiogramImgBtn.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_segmented_button));
            }
        }
    }

    public void setChannelSegButton() {

        // display dual-view or not
        if (dualViewMode) {
            setSegmentedButtonActive(topToolbarDualViewBtn);
        } else {
            setSegmentedButtonInactive(topToolbarDualViewBtn);
        }

        // Dual view is not offered in trace view, when the game view has it disabled, or in
        // non-save projects.
        if ((gameView.traceViewMode || !gameView.dualViewModeIsEnabled || MeasurementFunctions.getProjectType() == MeasurementFunctions.ProjectType.NON_SAVE_MODE)) {
            topToolbarDualViewBtn.setVisibility(View.GONE);
            topToolbarDualViewSegControl.setVisibility(View.GONE);
        } else {
            topToolbarDualViewBtn.setVisibility(View.VISIBLE);
            topToolbarDualViewSegControl.setVisibility(View.VISIBLE);
        }

        // is the view in 2-chanel view or single channel e.g. high f
        if (MeasurementFunctions.getProjectType() == MeasurementFunctions.ProjectType.FILE_MODE
                || isAllChannelsAllowedAndActive()) {

            if(gameView.traceViewMode || dualViewMode){
                topToolbarHfLfBtn.setVisibility(View.GONE);
            }else{
                topToolbarHfLfBtn.setVisibility(View.VISIBLE);
            }

            // Channel 0 or 3 marks the Hf button, 1 or 4 the Lf button, and 2 the combined
            // channel. Dual view cannot be chosen while the combined channel is shown.
            switch (gameView.currentChannel) {
                case 2:
                    // combined channel
                    setSegmentedButtonInactive(topToolBarHfBtn);
                    setSegmentedButtonInactive(topToolBarLfBtn);
                    setSegmentedButtonActive(topToolbarHfLfBtn);
                    topToolbarDualViewBtn.setEnabled(false);
                    break;
                case 0:
                case 3:
                    setSegmentedButtonActive(topToolBarHfBtn);
                    setSegmentedButtonInactive(topToolBarLfBtn);
                    setSegmentedButtonInactive(topToolbarHfLfBtn);
                    topToolbarDualViewBtn.setEnabled(true);
                    break;

                case 1:
                case 4:
                    setSegmentedButtonInactive(topToolBarHfBtn);
                    setSegmentedButtonActive(topToolBarLfBtn);
                    setSegmentedButtonInactive(topToolbarHfLfBtn);
                    topToolbarDualViewBtn.setEnabled(true);
                    break;

            }
        } else {
            topToolbarFrequencyControl.setVisibility(View.VISIBLE);
        }

        // This check runs last, so it decides the frequency control's visibility. The control
        // shows only when both antenna channels are allowed, whatever the branches above set.
        if ((MainActivity.prmAnt.chnAllowed[0] && MainActivity.prmAnt.chnAllowed[1])) {
            topToolbarFrequencyControl.setVisibility(View.VISIBLE);
        } else {
            topToolbarFrequencyControl.setVisibility(View.GONE);
        }

        setMyTitle();
    }

    private void setSwipeButtons() {

        if (showBottomToolbar) {
            bottomToolbarSwipeImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.swipe_bottom_hide));
        } else {
            bottomToolbarSwipeImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.swipe_bottom_expand));
        }

        if (showMap) {
            mapSwipeImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.swipe_bottom_hide_grey));
            mapSwipeRightImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.swipe_right_hide_grey));
        } else {
            mapSwipeImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.swipe_bottom_expand_grey));
            mapSwipeRightImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.swipe_right_expand_grey));
        }

        if (showTopToolbar) {
            topToolbarSwipeImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.swipe_top_hide));
        } else {
            topToolbarSwipeImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.swipe_top_expand));
        }

        // This only hides the map swipe buttons. Nothing here makes them visible again.
        if (gameView.traceViewMode || !MainActivity.prmView.mapViewMode || !allowMapView) {
            mapSwipeImgBtn.setVisibility(View.GONE);
            mapSwipeRightImgBtn.setVisibility(View.GONE);
        }
    }

    private void setSegmentedButtonActive(Button button) {
        button.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_segmented_button));
        button.setTextColor(getResources().getColor(R.color.colorPrimary, null));
    }

    private void setSegmentedButtonInactive(Button button) {
        button.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_segmented_color_blue));
        button.setTextColor(getResources().getColor(R.color.white, null));
    }

    private void setUndoButton() {
        // Undo is enabled only when both channels have at least one marker from this session.
        if (MainActivity.mrk.markersInThisSession[0] > 0
                && MainActivity.mrk.markersInThisSession[1] > 0) {
            bottomToolbarUndoImgBtn.setImageResource(R.drawable.ic_action_undo_white);
            bottomToolbarUndoImgBtn.setEnabled(true);
        } else {
            bottomToolbarUndoImgBtn.setImageResource(R.drawable.ic_action_undo_icon_inactive);
            bottomToolbarUndoImgBtn.setEnabled(false);
        }
    }

    private void setQuickMarkerButton(boolean useDrawableToolbarActive) {
        if (!useDrawableToolbarActive) {
            bottomToolbarQuickMarkerImgBtn.setImageDrawable(currentMarker.drawable);
        } else {
            bottomToolbarQuickMarkerImgBtn.setImageDrawable(currentMarker.drawableToolbarActive);
        }
    }

    private void setCursorLockButton(boolean cursorIsLocked) {

        // When unlocked, the icon is white while measuring or simulating and dark otherwise. The
        // locked icon is always white.
        if (!cursorIsLocked) {
            if (!MainActivity.measureMode.get() && !simulationsMode) {
                bottomToolbarCursorLockImgBtn.setImageResource(R.drawable.ic_action_cursor_unlocked);
            } else {
                bottomToolbarCursorLockImgBtn.setImageResource(R.drawable.ic_action_cursor_unlocked_white);
            }
        } else {
            bottomToolbarCursorLockImgBtn.setImageResource(R.drawable.ic_action_cursor_locked_white);
        }
    }

    private void setPlayBarButtons() {

        // Both buttons are enabled first; the status switch then greys out the one that does not
        // apply.
        topToolbarPlayImgBtn.setEnabled(true);
        topToolbarStopImgBtn.setEnabled(true);
        setPrevAndNextButtons();

        switch (getAntennaStatus()) {
            case 0:
                // RECORDING
                topToolbarPlayImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.pause_icon_yellow));
                enableImgButton(topToolbarStopImgBtn);
                disableImgButton(topToolbarMenuImgBtn);
                // t_source 87 shows the direction button while recording. t_source 77 opens the
                // trigger popup and restarts trig_ind at 1, so the title counter reads "(0)".
                if (MainActivity.prmAnt.t_source == 87) {
                    topToolbarDirectionImgBtn.setVisibility(View.VISIBLE);
                } else {
                    topToolbarDirectionImgBtn.setVisibility(View.GONE);
                }
                if (MainActivity.prmAnt.t_source == 77) {
                    trigControlPopupWindow.show();
                    trig_ind = 1;
                    setMyTitle();
                }
                break;
            case 1:
                // PAUSED
                topToolbarPlayImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.pause_play_icon_green));
                enableImgButton(topToolbarStopImgBtn);
                disableImgButton(topToolbarMenuImgBtn);
                break;
            case 2:
                // STOPPED
                topToolbarPlayImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.play_icon_green));
                disableImgButton(topToolbarStopImgBtn);
                enableImgButton(topToolbarMenuImgBtn);
                topToolbarDirectionImgBtn.setVisibility(View.GONE);
                if (MainActivity.prmAnt.t_source == 77) {
                    trigControlPopupWindow.close();
                }
                break;
        }
        // This runs after the status switch, so in file mode the play bar is hidden whatever the
        // antenna status is.
        switch (MeasurementFunctions.projectType) {
            case FILE_MODE:
                topToolbarPlayImgBtn.setVisibility(View.GONE);
                topToolbarStopImgBtn.setVisibility(View.GONE);
                topToolbarGpsStatusImgBtn.setVisibility(View.GONE);
                topToolbarDirectionImgBtn.setVisibility(View.GONE);
                break;
            case M_LINE:
                // Unless t_source is 84 or auto direction is on, play is hidden once stopped and
                // only stop stays visible.
                if (MainActivity.prmAnt.t_source == 84 || MainActivity.prmView.autoMeasurementDirection) {
                    topToolbarPlayImgBtn.setVisibility(View.VISIBLE);
                    topToolbarStopImgBtn.setVisibility(View.VISIBLE);
                } else {
                    if (getAntennaStatus() == 2) {
                        topToolbarPlayImgBtn.setVisibility(View.GONE);
                    } else {
                        topToolbarPlayImgBtn.setVisibility(View.VISIBLE);
                    }
                    topToolbarStopImgBtn.setVisibility(View.VISIBLE);
                }
                // For a new profile the popup is shown from a pool thread via AsyncTask, not
                // inline here.
                if (!MeasurementFunctions.continueOnOldProfile) {
                    showPopAsync showPop = new showPopAsync();
                    showPop.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
        }
        setMyTitle();
    }

    private void disableImgButton(ImageButton imageButton) {
        // mutate() keeps the grey filter off other views that share this drawable's state.
        // MULTIPLY by 128 roughly halves each colour channel, for example white 255 becomes 128.
        imageButton.getDrawable().mutate().setColorFilter(Color.argb(255, 128, 128, 128), PorterDuff.Mode.MULTIPLY);
        imageButton.setEnabled(false);
    }

    private void enableImgButton(ImageButton imageButton) {
        // Undoes disableImgButton by removing the grey filter from the same drawable.
        imageButton.getDrawable().clearColorFilter();
        imageButton.setEnabled(true);
    }

    private void setMyTitle() {
        String aName;
        // The channel codes follow setChannelSegButton. An unknown code gives an empty label.
        switch (gameView.currentChannel) {
            case 0:
            case 3:
                aName = MainActivity.prmView.channel[0].aName;
                Log.d("load_data_debug", "set my title aName" + MainActivity.prmView.channel[0].aName);
                break;
            case 1:
            case 4:
                aName = MainActivity.prmView.channel[1].aName;
                break;
            case 2:
                // combined channel
                aName = ((int) MainActivity.prmView.channel[0].ant_freq + "/" + (int) MainActivity.prmView.channel[1].ant_freq + " MHz");
                break;
            default:
                aName = "";
                break;
        }

        String title;
        // While measuring with t_source 77, the title carries trig_ind - 1, so the first count
        // shown is 0.
        if (MainActivity.measureMode.get() && MainActivity.prmAnt.t_source == 77) {
            title = MainActivity.currentProfileName + " (" + (trig_ind - 1) + ")";
        } else if (MeasurementFunctions.projectType == MeasurementFunctions.ProjectType.NON_SAVE_MODE) {
            title = getString(R.string.measurement_functions_non_save_mode);
        } else {
            title = MainActivity.currentProfileName;
        }
        topToolbarFreqTv.setText(aName);
        topToolBarProjectNameTv.setText(title);
    }

    // Returns the current status of the antenna
    // 0 -> recording
    // 1 -> paused
    // 2 -> stopped
    private int getAntennaStatus() {
        int antennaStatus;

        // With a connected antenna, or when simulation is disabled, the status comes from the real
        // measurement. halted is read under PosLock and means paused. Otherwise simulationsMode
        // alone decides between recording and stopped.
        if (MainActivity.tCon.isConnected() || !simulationEnabled) {
            if (MainActivity.measureMode.get()) {
                synchronized (UDP_Server.PosLock) {
                    if (MainActivity.Server.halted) {
                        antennaStatus = 1;
                    } else antennaStatus = 0;
                }
            } else {
                antennaStatus = 2;
            }
        } else {
            if (simulationsMode) {
                antennaStatus = 0;
            } else {
                antennaStatus = 2;
            }
        }
        return antennaStatus;
    }

    private void showGpsStatusDialog() {
        builder = new AlertDialog.Builder(this);

        String tilteString;

        // selectedGpsMode indexes select_gps_array, so it must be a valid index into that array.
        // Bluetooth GPS also shows the device name.
        if(MainActivity.prmView.selectedGpsMode == ParametersInterface.BLUETOOTH_GPS){
            tilteString = getResources().getStringArray(R.array.select_gps_array)[MainActivity.prmView.selectedGpsMode] + " (" + MainActivity.prmView.bluetoothGpsName + ")";
        } else {
            tilteString = getResources().getStringArray(R.array.select_gps_array)[MainActivity.prmView.selectedGpsMode];
        }
        builder.setTitle(tilteString);
        builder.setMessage(MainActivity.Server.gps.gpsInfoString);
        builder.setPositiveButton(getString(R.string.dialog_close_button), (dialogInterface, i) -> dialogInterface.dismiss());
        alertGPS = builder.create();
        alertGPS.show();
    }

    private void setTraceViewMode(boolean setTraceMode) {

        // Nothing changes in fullscreen mode.
        if (!fullscreenMode) {
            if (setTraceMode) {
                // combined channel is not shown in trace mode
                if (gameView.currentChannel == 2) {
                    gameView.setChannel(0);
                    gameView.traceModeHandler.setChannel(0);
                    setChannelSegButton();
                }
                manualControlPopupWindow.close();
                multiFunctionPopupWindow.close();
                editMarkerPopupWindow.close();

                gameView.traceViewMode = true;
            } else {
                gameView.traceViewMode = false;

                // traceSettingsPop may not have been created yet, hence the null check.
                if (traceSettingsPop != null) {
                    traceSettingsPop.close();
                }

            }

            // Every switch, either way, turns off persistence and resets the user zero levels of
            // both channels to the antenna's zero levels.
            gameView.traceModeHandler.persistenceAll = false;
            setDisplayOrientation(displayLayout.getResources().getConfiguration().orientation);
            setTraceRadiogramSegControl();
            setChannelSegButton();
            MainActivity.prmView.userZeroLevel[0] = MainActivity.prmAnt.channel[0].zero_lev;
            MainActivity.prmView.userZeroLevel[1] = MainActivity.prmAnt.channel[1].zero_lev;
        }
    }
}
