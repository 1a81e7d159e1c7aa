package se.fenronia.vp.ViewPoint.newEngine;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.Ringtone;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TooltipCompat;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import se.fenronia.vp.ViewPoint.ConfigMLProjectActivity;
import se.fenronia.vp.ViewPoint.GPS;
import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.PopupWindowMessageInterface;
import se.fenronia.vp.ViewPoint.R;
import se.fenronia.vp.ViewPoint.UDP_Client;
import se.fenronia.vp.ViewPoint.UiTalkerInterface;

/**
 * Radargram screen. It owns the periodic status loop for battery, GPS, map, Wi-Fi, storage, wheel
 * direction and the DAC/ADC readout.
 */
public class RadargramActivity extends AppCompatActivity implements UiTalkerInterface, PopupWindowMessageInterface, OnMapReadyCallback {
    AlertDialog alertGPS;

    long prevGpsCheck;
    boolean orientationIsChanging;
    public static GameView gameView;
    ProgressBarPop progressBarPop;
    public static AtomicBoolean backgroundThreadIsRunning = new AtomicBoolean(true);
    Ringtone alarm;
    WifiInfo info;
    MeasurementFunctions measurementFunctions;
    ImageButton topToolbarGpsStatusImgBtn;
    ImageButton topToolbarDirectionImgBtn;
    ImageButton topToolbarBatteryImgBtn;

    WifiManager wifiManager;
    int currentNetworkId;
    int prevNetworkId;

    boolean dualViewMode;
    boolean allowMapView;
    boolean onMapReadyIsDone;
    RelativeLayout mapLayout;
    ProgressBar mapProgressBar;
    TextView mapInitText;

    NewTraceSettingsPopUp traceSettingsPop;
    boolean showBattery;

    boolean referenceLineMarkerHasBeenSet;
    MultiLinePopup multiLinePopupWindow;

    public void runBackgroundThread() {

        // The Handler binds to the calling thread's Looper, so this method must be called from a
        // thread that has one. All posted work then runs on that thread.
        Handler handler = new Handler();
        Runnable runnable = () -> {
            // An array is used so the lambda can update the last storage-check time. Index 0 is
            // the only slot read.
            long[] prevCheckTime = {0, 0};
            // A task is posted about every 10 ms whether or not the previous one has finished. The
            // loop ends only when the static flag, shared by every instance, is cleared.
            while (backgroundThreadIsRunning.get()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(() -> {
                    if (MainActivity.prmView.mapViewMode && allowMapView) {
                        // The map's progress indicator is hidden only once both this activity's
                        // callback and prmView report the map ready.
                        if (onMapReadyIsDone && MainActivity.prmView.mapIsReady) {
                            mapProgressBar.setVisibility(View.GONE);
                            mapInitText.setVisibility(View.GONE);
                            mapLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary, null));
                        }

                    }
                    // Battery and GPS updates are throttled to at most one every 100 ms.
                    if (System.currentTimeMillis() > prevGpsCheck + 100) {
                        if (showBattery) {
                            // In measure mode, unless t_source is 77, the level is read from
                            // Server; otherwise it is read from tCon.
                            if (MainActivity.measureMode.get() && MainActivity.prmView.t_source != 77) {
                                showBatteryLevelNew(MainActivity.Server.battery, topToolbarBatteryImgBtn);
                                Log.d("battery_debug","server: ");
                            } else {
                                showBatteryLevelNew(MainActivity.tCon.batteryLevel, topToolbarBatteryImgBtn);
                                Log.d("battery_debug","tCon");
                            }

                        }

                        if (MeasurementFunctions.getProjectType() != MeasurementFunctions.ProjectType.FILE_MODE) {
                            showPrecisionMarkerSymbol(isPrecisionMarkerAvailable());
                            runOnUiThread(() -> {
                                MainActivity.Server.gps.updateGpsStatus();
                                MainActivity.Server.gps.generateGPSMessage();
                                topToolbarGpsStatusImgBtn.setImageDrawable(MainActivity.Server.gps.gpsSymbolDrawable);
                                if (alertGPS != null) {
                                    alertGPS.setMessage(MainActivity.Server.gps.gpsInfoString);
                                }
                            });
                        }


                        prevGpsCheck = System.currentTimeMillis();
                    }
                    // In dual view, radargram 2 keeps no markers while profile 1 is current.
                    if (dualViewMode) {
                        if (measurementFunctions.getCurrentProfileNumber() == 1) {
                            gameView.radargrams[2].markerLayer.radargramMarkers.clear();
                        }
                    }

                    if (!orientationIsChanging) {
                        if(MeasurementFunctions.getProjectType()!= MeasurementFunctions.ProjectType.FILE_MODE){
                            updateMap();
                        }
                    }
                    if (gameView.traceViewMode) {
                        if (!orientationIsChanging) {
                            updateTraceViewToolBarText();
                        }
                    }
                    if (MainActivity.measureMode.get()) {
                        // The reference-line popup opens only after the measurement direction is
                        // known, while no reference marker is set and the popup is not already
                        // showing. It never opens when continuing an old profile.
                        if (MeasurementFunctions.getProjectType() == MeasurementFunctions.ProjectType.M_LINE &&
                                ConfigMLProjectActivity.ml_project_type == ConfigMLProjectActivity.MLProjectType.REF_LINE &&
                                MainActivity.prmView.autoMeasurementDirection &&
                                MainActivity.Server.measurementDirectionHasBeenSet &&
                                !referenceLineMarkerHasBeenSet && !multiLinePopupWindow.pop.isShowing() &&
                                !MeasurementFunctions.continueOnOldProfile
                        ) {
                            multiLinePopupWindow.show();
                        }
                        // The wheel has moved back past the tolerance: reverse the measurement direction and restart
                        if (MainActivity.prmAnt.t_source == 87 &&
                                !MainActivity.Server.measurementDirectionHasBeenSet &&
                                MainActivity.Server.curWheelPos * MainActivity.prmAnt.m_dir < MainActivity.Server.wheelMaxPos - (int) (MainActivity.prmAnt.wheel[MainActivity.prmAnt.cur_wheel].calibration * .01) &&
                                !MainActivity.Server.halted) {
                            // Set halted first so the next tick, about 10 ms later, cannot enter
                            // this branch again while the reversal is in progress.
                            MainActivity.Server.halted = true;
                            Log.d("auto_debug_change", "direction has changed: ");
                            // The flipped direction is copied into prmView and hdr before command
                            // 8, which carries the new m_dir.
                            MainActivity.prmAnt.m_dir = (byte) -MainActivity.prmAnt.m_dir;
                            MainActivity.prmView.mea_dir = MainActivity.prmAnt.m_dir;
                            MainActivity.hdr.mea_dir = MainActivity.prmView.mea_dir;
                            try {
                                // A failure of this first command is ignored and later failures
                                // are only logged, so the reversal sequence always runs to the
                                // end.
                                MainActivity.Client.sendSafeCommand(3000, 13, 0);
                            } catch (UDP_Client.EthException ignored) {
                            }
                            try {
                                MainActivity.Client.sendSafeCommand(200, 8, 0, MainActivity.prmAnt.m_dir);
                            } catch (UDP_Client.EthException e) {
                                e.printStackTrace();
                            }
                            MainActivity.prmView.channel[0].lastTrace = 0;
                            MainActivity.prmView.channel[1].lastTrace = 0;
                            try {
                                MainActivity.Client.sendSafeCommand(600, 12, 0);
                            } catch (UDP_Client.EthException e) {
                                e.printStackTrace();
                            }
                            if (MainActivity.prmAnt.m_dir == -1) {
                                topToolbarDirectionImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.reverse_symbol));
                                runOnUiThread(() -> {
                                    TooltipCompat.setTooltipText(topToolbarDirectionImgBtn, this.getString(R.string.radargram_activity_measurement_direction_backward));
                                });
                            } else if (MainActivity.prmAnt.m_dir == 1) {
                                topToolbarDirectionImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.forward_symbol));
                                runOnUiThread(() -> {
                                    TooltipCompat.setTooltipText(topToolbarDirectionImgBtn, this.getString(R.string.radargram_activity_measurement_direction_forward));
                                });
                            }
                            if (MainActivity.prmAnt.m_dir == -1) {
                                topToolbarDirectionImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.reverse_symbol));
                            } else if (MainActivity.prmAnt.m_dir == 1) {
                                topToolbarDirectionImgBtn.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.forward_symbol));
                            }
                            // Buffers are reset only after the trace counters are zeroed and the
                            // new direction is sent. halted is cleared last, which allows the
                            // reversal to trigger again.
                            MainActivity.Server.initBuffers();
                            MainActivity.Server.halted = false;
                        }
                        if (!MainActivity.prmView.hotSpotMode) {
                            checkWifi();
                        }
                        // Storage is checked every 10 s while measuring. Measurement stops, after
                        // a one-second pause, when 512 MB or less is free.
                        if (System.currentTimeMillis() > prevCheckTime[0] + 10000) {
                            boolean hasEnoughSpace = checkAvailableStorageDuringMeasurement(512);
                            if (!hasEnoughSpace) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                stopMeasurement(true);
                            }

                            prevCheckTime[0] = System.currentTimeMillis();
                        }
                    }
                    if (MainActivity.prmView.dacAdcUserWantsToListen && MainActivity.prmView.dacAdcThreadIsReady) {
                        listenOnAdc();
                    }
                });
            }
        };
        new Thread(runnable).start();


    }

    public void checkWifi() {
        if (wifiManager != null) {
            info = wifiManager.getConnectionInfo();
            if (info != null) {
                currentNetworkId = info.getNetworkId();
                // Only a change of network id does anything, so each loss or switch alerts once.
                // Every change is logged with a timestamp and SSID.
                if (prevNetworkId != currentNetworkId) {
                    Date date = Calendar.getInstance().getTime();
                    String ssidName;
                    // An id of -1 means no network. Only this case starts the alarm.
                    if (currentNetworkId == -1) {
                        ssidName = this.getString(R.string.radargram_activity_no_wifi_ssid);
                        String message = this.getString(R.string.radargram_activity_no_wifi_ssid) + "\n\n" + String.format(this.getString(R.string.radargram_activity_no_wifi_time), date) + "\n\n" + this.getString(R.string.radargram_activity_no_wifi_title1) + "\n" + this.getString(R.string.radargram_activity_no_wifi_title2);
                        progressBarPop.show(message, false);
                        progressBarPop.showStopBtn(true);
                        alarm.play();
                    } else {
                        ssidName = info.getSSID();
                        // A network other than the one recorded in MainActivity warns without the
                        // alarm. Only reconnecting to the recorded network hides the popup and
                        // stops the alarm.
                        if (currentNetworkId != MainActivity.connectedNetworkId) {
                            String message = String.format(this.getString(R.string.radargram_activity_unknown_wifi_title), ssidName) + "\n\n" + String.format(this.getString(R.string.radargram_activity_no_wifi_time), date);
                            progressBarPop.show(message, false);
                            progressBarPop.showStopBtn(true);
                        } else {
                            progressBarPop.hide();
                            progressBarPop.showStopBtn(false);
                            alarm.stop();
                        }
                    }
                    prevNetworkId = currentNetworkId;

                    MainActivity.temperatureLogger.wifiRows.add(MainActivity.Server.timeStampFormater.format(date) + "\t" + ssidName + "\r\n");
                }

            }
        }
    }

    private boolean checkAvailableStorage(double requestedMegaBytes) {
        double availableStorage = new File(this.getExternalFilesDir(null).toString()).getFreeSpace();
        Log.d("available_storage_debug", "availableStorage: " + availableStorage);
        // Converts bytes to MiB. For example, 1073741824 bytes gives 1024. A value equal to the
        // request counts as too little.
        availableStorage = availableStorage / 1024 / 1024;
        if (availableStorage > requestedMegaBytes) {
            return true;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(this.getString(R.string.radargram_activity_not_enough_space_title));
            builder.setMessage(this.getString(R.string.radargram_activity_not_enough_space_message));
            builder.setPositiveButton(R.string.ok_button_text, (dialog, which) -> {
                dialog.cancel();

            });

            builder.show();
            return false;

        }
    }

    /**
     * Same test as checkAvailableStorage; only the dialog message differs.
     */
    private boolean checkAvailableStorageDuringMeasurement(double requestedMegaBytes) {
        double availableStorage = new File(this.getExternalFilesDir(null).toString()).getFreeSpace();
        Log.d("available_storage_debug", "availableStorage: " + availableStorage);
        availableStorage = availableStorage / 1024 / 1024;
        if (availableStorage > requestedMegaBytes) {
            return true;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(this.getString(R.string.radargram_activity_not_enough_space_title));
            builder.setMessage(this.getString(R.string.radargram_activity_not_enough_space_message_measurement));
            builder.setPositiveButton(R.string.ok_button_text, (dialog, which) -> {
                dialog.cancel();

            });

            builder.show();
            return false;

        }
    }


    public void askIncorrectPosSystem() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        if (GPS.isTspProject) {
            builder.setTitle(this.getString(R.string.radargram_activity_incorrect_gps_title));
            builder.setMessage(this.getString(R.string.radargram_activity_incorrect_gps_message1) + "\n\n" + this.getString(R.string.radargram_activity_incorrect_gps_message2));
        } else {
            builder.setTitle(this.getString(R.string.radargram_activity_incorrect_station_title));
            builder.setMessage(this.getString(R.string.radargram_activity_incorrect_station_message1) + "\n\n" + this.getString(R.string.radargram_activity_incorrect_station_message2));
        }


        builder.setPositiveButton(this.getResources().getText(R.string.ok_button_text),
                (dialog, which) -> dialog.dismiss());

        builder.show();

    }

    public void askIncorrectWheel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(this.getString(R.string.radargram_activity_incorrect_wheel_title));
        builder.setMessage(this.getString(R.string.radargram_activity_incorrect_wheel_message1) + "\n" + this.getString(R.string.radargram_activity_incorrect_wheel_message2));

        // The dialog cannot be cancelled, so OK is the only way out, and it returns to
        // MainActivity.
        builder.setPositiveButton(this.getResources().getText(R.string.ok_button_text),
                (dialog, which) -> {
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    dialog.dismiss();
                });

        builder.show();

    }

    public void askContinueOnProfile() {
        String s_value;
        // When hdr.t_source is 84 the dialog shows the time interval; otherwise it shows the
        // distance interval.
        if (MainActivity.hdr.t_source == 84) {
            s_value = String.format(this.getString(R.string.radargram_activity_time_interval), MainActivity.hdr.tInterval);
        } else {
            s_value = String.format(this.getString(R.string.radargram_activity_distance_interval),
                    MainActivity.prmView.formatDistanceInterval(MainActivity.hdr.userDInt));
        }
        String dataModeString =
                String.format(this.getString(R.string.radargram_activity_continue_profile_data_mode), MainActivity.hdr.mea_mode);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(this.getString(R.string.radargram_activity_continue_profile_title));
        String message = String.format(this.getString(R.string.radargram_activity_continue_profile_name), MainActivity.currentProfileName) + "\n\n" +
                this.getString(R.string.radargram_activity_continue_profile_parameters) + "\n\n" +
                String.format(this.getString(R.string.radargram_activity_continue_profile_trig_source), MainActivity.hdr.tSource) + "\n" + s_value + "\n" +
                String.format(this.getString(R.string.radargram_activity_continue_profile_samples), MainActivity.hdr.samples) + "\n" + dataModeString + "\n\n" +
                this.getString(R.string.radargram_activity_continue_profile_message1) + "\n" +
                this.getString(R.string.radargram_activity_continue_profile_message2);
        builder.setMessage(message);

        builder.setPositiveButton(this.getResources().getText(R.string.ok_button_text),
                (dialog, which) -> {
                    // The old profile's last traces, relative start, direction, date and time are
                    // stored before the parameter check. Measurement starts only if the check
                    // passes.
                    MeasurementFunctions.continueOnOldProfile = true;
                    MeasurementFunctions.extraTraces[0] = gameView.radargrams[0].lastTraceInFile;
                    MeasurementFunctions.extraTraces[1] = gameView.radargrams[1].lastTraceInFile;
                    MeasurementFunctions.previousRelativeStart = MainActivity.hdr.rel_start;
                    MeasurementFunctions.previousRelativeDirection = MainActivity.hdr.rel_dir;
                    MeasurementFunctions.previousStartDate = MainActivity.hdr.hDate;
                    MeasurementFunctions.previousStartTime = MainActivity.hdr.startTime;
                    int posSystemMode = MainActivity.prmView.posSystemMode;
                    Log.d("create_debug", "measurementFunctions.extraTraces[0]: " + MeasurementFunctions.extraTraces[0]);
                    if (measurementFunctions.checkParametersBeforeContinue()) {
                        startMeasurement();
                    }
                    dialog.dismiss();
                });
        builder.setNegativeButton(this.getResources().getText(R.string.cancel_button_text),
                (dialog, which) -> {
                    dialog.dismiss();
                });


        builder.show();

    }

    String batteryPercentageString;
    String voltage;
    String batteryMessage;
    public void showBatteryLevelNew(int batteryLevel, ImageButton imageButton) {
        if (imageButton == null) {
            return;
        }
        // Before layout the button has zero size, and createBitmap would reject a zero width or
        // height, so nothing is drawn until it is measured.
        if (imageButton.getWidth() > 0 && imageButton.getHeight() > 0) {
            if (!MainActivity.tCon.isConnected()) {
                batteryLevel = 0;
            }
            // The nub is one twelfth of the button width and the middle third of the bitmap
            // height. For example, a 120 px wide button gives a 12 px nub and a 108 px body.
            int factor = 12;
            int battery_nipple_width = imageButton.getWidth() / factor;
            int bm_rect_width = imageButton.getWidth() - battery_nipple_width;
            int bm_rect_height = imageButton.getHeight() / 2;
            int bm_nipple_height = bm_rect_height / 3;
            int battery_nipple_x_pos = imageButton.getWidth() - battery_nipple_width;
            Bitmap bitmap = Bitmap.createBitmap(imageButton.getWidth(), bm_rect_height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            int rectDraw = 4;


            paint.setColor(Color.GRAY);

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(4);

            canvas.drawRect(0, 0, bm_rect_width, bm_rect_height, paint);
            canvas.drawRect(battery_nipple_x_pos, bm_nipple_height, imageButton.getWidth(), bm_nipple_height * 2, paint); //draw nipple
            // A level of 17600 gives 10.0 here. This shows only in the developer tooltip.
            float voltage = ((float) batteryLevel / 1760);
            DecimalFormat df = new DecimalFormat("##.#");
            this.voltage = df.format(voltage);
            // A level of 0, which is forced whenever tCon is not connected, draws only the grey
            // outline. batteryPercentageString then keeps the value from the previous call.
            if (batteryLevel > 0) {
                int yellow = 15860;
                int green = 14100;
                int max = 18500;
                int min = 13220;
                // The colour is chosen before clamping. Below 14100 is red, below 15860 is yellow,
                // and anything higher is green.
                if (batteryLevel < green) {
                    paint.setColor(Color.RED);
                } else if (batteryLevel < yellow) {
                    paint.setColor(Color.YELLOW);
                } else {
                    paint.setColor(Color.GREEN);
                }
                batteryLevel = Math.max(batteryLevel, min);
                batteryLevel = Math.min(batteryLevel, max);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                // 5280 is max minus min (18500 - 13220), so the clamped level maps to 0..1. For
                // example, 15860 gives 2640 / 5280 = 0.5, which shows as "50".
                float batteryPercentage = ((float) (batteryLevel - min) / (5280));
                DecimalFormat batDf = new DecimalFormat("###");
                batteryPercentageString = batDf.format(batteryPercentage * 100);
                Log.d("battery_debug", "batteryLevel: "+batteryLevel);
                Log.d("battery_debug", "batteryPercentage: "+batteryPercentage);
                canvas.drawRect(rectDraw, rectDraw, (bm_rect_width - rectDraw) * batteryPercentage, bm_rect_height - rectDraw, paint);
            }
            batteryMessage = "\n" + String.format(this.getString(R.string.radargram_activity_battery_message), batteryLevel);
            runOnUiThread(() -> {
                imageButton.setImageBitmap(bitmap);
                if (MainActivity.prmView.developerMode) {
                    TooltipCompat.setTooltipText(imageButton,"Battery: "+batteryPercentageString+"% " +
                            "("+this.voltage +" V) "+batteryMessage);
                }else{

                    TooltipCompat.setTooltipText(imageButton, String.format(
                            this.getString(R.string.radargram_activity_battery_percentage),
                            batteryPercentageString)+" %");
                }

            });
        }

    }

    public void listenOnAdc() {

        Runnable runnable = () -> {
            while (MainActivity.prmView.dacAdcUserWantsToListen) {
                // The flag is cleared while a request is in flight and set again after the 500 ms
                // pause. The periodic tick calls listenOnAdc only while it is set.
                MainActivity.prmView.dacAdcThreadIsReady = false;
                try {
                    byte[] payload = MainActivity.prmView.convertPayloadForAdcDacCommands((byte) 65, getChannelToSend(), (byte) 0, (byte) 0);
                    byte[] result = MainActivity.newUDPClient.sendCommand(
                            (byte) 0xAA,
                            (byte) 65,
                            payload);

                    // Bytes 15 and 19 of the reply are used. A shorter or failed reply throws, is
                    // caught below, and the loop carries on.
                    double adcVoltage = MainActivity.prmView.convertBytesToVoltageForAdcCommand(getChannelToSend(), result[15], result[19]);
                    Log.d("dac_adc", "answer = " + Arrays.toString(result));
                    Log.d("dac_adc", "adcVoltage = " + adcVoltage);
                    runOnUiThread(() -> {
                        traceSettingsPop.dacAdcListenerVoltageText.setText(String.format(Locale.ENGLISH, "%.2f V", adcVoltage));
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }


                try {
                    Thread.sleep(500);
                    MainActivity.prmView.dacAdcThreadIsReady = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            // Runs once listening is switched off and clears the voltage readout.
            runOnUiThread(() -> {
                traceSettingsPop.dacAdcListenerVoltageText.setText("");
            });
        };
        new Thread(runnable).start();


    }

    /**
     * Maps channel 1 to 0 and channel 2 to 1. Any other value, including 0, maps to 2.
     */
    byte getChannelToSend() {
        byte channelToSend = 1;
        if (MainActivity.prmView.dacAdcCurrentChannel == 1) {
            channelToSend = 0;
        } else if (MainActivity.prmView.dacAdcCurrentChannel == 2) {
            channelToSend = 1;
        } else {
            channelToSend = 2;
        }
        return channelToSend;
    }

    @Override
    public void test() {

    }

    @Override
    public void updateRadiogramToolbarFromPop() {

    }


}
