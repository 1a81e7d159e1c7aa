package se.fenronia.vp.ViewPoint.newEngine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.File;
import se.fenronia.vp.ViewPoint.ConfigMLProjectActivity;
import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.Markers;
import se.fenronia.vp.ViewPoint.PopupWindowMessageInterface;
import se.fenronia.vp.ViewPoint.R;
import se.fenronia.vp.ViewPoint.UiTalkerInterface;

public class RadargramActivity extends AppCompatActivity implements UiTalkerInterface, PopupWindowMessageInterface,
        OnMapReadyCallback {

    public static GameView gameView;

    MultiLinePopup multiLinePopupWindow;

    FilterPopUpWindowNew filterPopUpWindow;

    private int trig_ind;

    boolean referenceLineMarkerHasBeenSet;

    public Boolean mapHasBeenLoaded;

    boolean isScrolling;
    boolean isTriggering;

    private final class scrollToTraceAsync extends AsyncTask<Integer, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isScrolling = true;
        }

        @Override
        protected Void doInBackground(Integer... ints) {
            gameView.radargrams[0].scrollToTrace(ints[0]);
            gameView.radargrams[1].scrollToTrace(ints[0]);
            if (gameView.dualViewModeIsEnabled) {
                gameView.radargrams[2].scrollToTrace(ints[0]);
                gameView.radargrams[3].scrollToTrace(ints[0]);
            }

            if (!MainActivity.measureMode.get()) {
                double now = System.currentTimeMillis();
                while (gameView.radargrams[0].bufferJump ||
                        gameView.radargrams[1].bufferJump ||
                        gameView.radargrams[2].bufferJump ||
                        gameView.radargrams[3].bufferJump) {

                    if (System.currentTimeMillis() > now + 500) {
                        showProgressAlert(getString(R.string.radargram_loading_data), false);
                    }
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                closeProgressAlert();
            }

            gameView.horizontalScaleRadargram.setManualScrollMode(false);
            gameView.horizontalScaleRadargram.parametersIsChanged = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            isScrolling = false;
        }
    }

    private final class scrollHorizontalAsync extends AsyncTask<Integer, Void, Void> {
        @Override
        protected void onPreExecute() {
            isScrolling = true;
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Integer... ints) {
            if (gameView != null && gameView.radargrams != null) {
                gameView.radargrams[0].scrollHorizontal(ints[0]);
                gameView.radargrams[1].scrollHorizontal(ints[0]);
                if (!MainActivity.measureMode.get()) {
                    double now = System.currentTimeMillis();
                    while (gameView.radargrams[0].isShifting ||
                            gameView.radargrams[1].isShifting ||
                            gameView.radargrams[2].isShifting ||
                            gameView.radargrams[3].isShifting) {

                        if (System.currentTimeMillis() > now + 500) {
                            showProgressAlert(getString(R.string.radargram_loading_data), false);
                        }
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    closeProgressAlert();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            isScrolling = false;
        }
    }

    private final class trigManualAsync extends AsyncTask<Void, Void, Void> {

        int prevTrigId;
        boolean hasTriggered = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("Trig", "t 1");
            prevTrigId = trig_ind;
            isTriggering = true;
            hasTriggered = trigManual();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            long timeStart = System.currentTimeMillis();
            while (trig_ind == prevTrigId && hasTriggered
                    && System.currentTimeMillis() < timeStart + 10000) {
                Log.d("Trig", "t infinity");
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d("traceViewBug", "timeOut doInBackground");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.d("Trig", "t 3");
            isTriggering = false;
        }
    }

    private final class showPopAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            while (multiLinePopupWindow == null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (MeasurementFunctions.projectType == MeasurementFunctions.ProjectType.M_LINE) {
                if(MainActivity.measureMode.get()) {
                    if (ConfigMLProjectActivity.ml_project_type == ConfigMLProjectActivity.MLProjectType.REF_LINE && !referenceLineMarkerHasBeenSet) {
                        multiLinePopupWindow.showReferenceLineButtons(true);
                        multiLinePopupWindow.showBackAndForwardButtons(false);
                        if (!MainActivity.prmView.autoMeasurementDirection)
                            multiLinePopupWindow.show();
                    } else {
                        multiLinePopupWindow.close();
                    }
                } else {
                    if (!MainActivity.prmView.autoMeasurementDirection) {
                        multiLinePopupWindow.showReferenceLineButtons(false);
                        multiLinePopupWindow.showBackAndForwardButtons(true);
                        multiLinePopupWindow.show();
                    } else {
                        multiLinePopupWindow.close();
                    }
                }
            } else {
                multiLinePopupWindow.close();
            }
        }
    }

    private final class autoProjectMapCaptureAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            long now = System.currentTimeMillis();
            while (!mapHasBeenLoaded) {
                if (System.currentTimeMillis() < now + 6000) {
                    Log.d("map_load_debug", "waiting for map to load");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d("map_load_debug", "load map time out");
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            autoProjectMapCapture();
        }
    }

    private final class ReverseProfile extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            String text;

            if (gameView.radargrams[2].reverseProfile)
                text = String.format(getString(R.string.radargram_activity_reverse_profile_back), gameView.radargrams[2].profileNumberString);
            else
                text = String.format(getString(R.string.radargram_activity_reverse_profile), gameView.radargrams[2].profileNumberString);


            showProgressAlert(text, false);
            gameView.radargrams[2].setReverseProfile();
            gameView.radargrams[3].setReverseProfile();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            double now = System.currentTimeMillis();
            while (gameView.radargrams[0].reloading || gameView.radargrams[1].reloading ||
                    gameView.radargrams[2].reloading || gameView.radargrams[3].reloading) {

                if (System.currentTimeMillis() > now + 500) {
                    showProgressAlert(text, false);
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            closeProgressAlert();
            return null;
        }
    }

    private final class SetFilters extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {


            if (MainActivity.prmView.updateAllChannels) {
                gameView.radargrams[0].setFilters();
                gameView.radargrams[1].setFilters();
                if (gameView.dualViewModeIsEnabled && gameView.radargrams[2].fileIsLoaded)
                    gameView.radargrams[2].setFilters();
                if (gameView.dualViewModeIsEnabled && gameView.radargrams[3].fileIsLoaded)
                    gameView.radargrams[3].setFilters();
            } else {
                gameView.radargrams[filterPopUpWindow.channelToChange].setFilters();
                if (gameView.dualViewModeIsEnabled &&
                        gameView.radargrams[filterPopUpWindow.channelToChange + 2].fileIsLoaded) {
                    gameView.radargrams[filterPopUpWindow.channelToChange + 2].setFilters();
                }
            }

            double now = System.currentTimeMillis();
            while (gameView.radargrams[0].reloading || gameView.radargrams[1].reloading ||
                    gameView.radargrams[2].reloading || gameView.radargrams[3].reloading) {

                if (System.currentTimeMillis() > now + 500) {
                    showProgressAlert(getString(R.string.radargram_activity_applying_filters), false);
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            closeProgressAlert();
            return null;
        }
    }

    private final class SendMarkerBroadcast extends AsyncTask<Void, Void, Void> {
        Markers.MarkerEntry mark;
        String filePath;

        public SendMarkerBroadcast(Markers.MarkerEntry mrk) {
            this.mark = mrk;
            this.filePath = MainActivity.currentProjectDirectory.getAbsolutePath()
                    + "/Export/AutoScreenShots/"
                    + mrk.id + ".jpg";
        }

        @Override
        protected Void doInBackground(Void... voids) {
            long now = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("se.fenronia.vp.viewpoint.SEND_MARKER");

            broadcastIntent.putExtra("uuid", mark.uuid);
            broadcastIntent.putExtra("projectName", MainActivity.currentProjectName);

            broadcastIntent.putExtra("id", mark.id);

            broadcastIntent.putExtra("lat", MainActivity.prmView.getCoordinateFromString(mark.gpsLat));
            broadcastIntent.putExtra("lon", MainActivity.prmView.getCoordinateFromString(mark.gpsLon));
            broadcastIntent.putExtra("alt", MainActivity.prmView.getCoordinateFromString(mark.gpsAlt));

            double depth = MainActivity.prmView.calculateDepth(MainActivity.prmView.soilVelocity, MainActivity.prmView.crossHairPosition[3], MainActivity.prmView.channelMode);
            depth = depth * (MainActivity.prmView.imperial ? 3.280839895 : 1);
            depth = Math.round(depth * 100.) / 100.;

            broadcastIntent.putExtra("depth", depth);
            broadcastIntent.putExtra("standard", mark.standard);
            broadcastIntent.putExtra("type", mark.typeInfo.markerName);
            broadcastIntent.putExtra("typeInfo", mark.typeInfo.markerInfo);
            Log.d("broadcast_debug", "mark.typeInfo: " + mark.typeInfo.markerInfo);
            broadcastIntent.putExtra("trace", mark.tr_num);
            broadcastIntent.putExtra("sample", MainActivity.prmView.crossHairPosition[3]);

            // wait up to 5 seconds for a usable screenshot of the marker
            while (System.currentTimeMillis() < now + 5000) {
                File file = new File(filePath);
                if (file.exists()) {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        if (bitmap != null && !bitmap.isRecycled() && !isBitmapCompletelyBlack(bitmap)) {
                            // Convert Bitmap to byte array
                            broadcastIntent.putExtra("screenshot", convertBitmapToByteArray(bitmap));
                            break;
                        }
                    } catch (Exception e) {
                        Log.e("screenshot", "Error decoding bitmap: ", e);
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {

                }
            }

            Log.d("broadcast_debug", "send! ");
            sendBroadcast(broadcastIntent);

            return null;
        }
    }

}
