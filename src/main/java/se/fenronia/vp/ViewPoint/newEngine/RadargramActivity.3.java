package se.fenronia.vp.ViewPoint.newEngine;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.PopupWindowMessageInterface;
import se.fenronia.vp.ViewPoint.UiTalkerInterface;

/**
 * Radargram screen. MainActivity.prmView.crossHairPosition holds {x pixel, y pixel, trace,
 * sample}; the methods here keep the pixel pair and the trace/sample pair in step.
 */
public class RadargramActivity extends AppCompatActivity implements UiTalkerInterface, PopupWindowMessageInterface, OnMapReadyCallback {

    public static GameView gameView;
    public static int gameViewShiftX;
    public static int gameViewShiftY;
    TextView delaySlopeText;
    Boolean wasLockedToRedCursor;
    int mDelaySlope;

    private void applySystemBars() {
        Window w = getWindow();
        // Lets the content draw behind the system bars, which are then painted black.
        WindowCompat.setDecorFitsSystemWindows(w, false);
        w.setStatusBarColor(0xFF000000);
        w.setNavigationBarColor(0xFF000000);
        View decorView = getWindow().getDecorView();

        WindowInsetsControllerCompat windowInsetsController =
                new WindowInsetsControllerCompat(w, decorView);
        // False keeps the status bar icons light so they stay readable on black.
        windowInsetsController.setAppearanceLightStatusBars(false);
    }

    private void updateDelaySlope() {
        // Nothing is sent while the local value already matches the stored one.
        if (this.mDelaySlope != MainActivity.prmView.delaySlope){
            byte[] valueBytes = ByteBuffer.allocate(4).putInt(this.mDelaySlope).array();
            byte[] cmd = new byte[]{0,0,1,0};
            valueBytes[0] = cmd[0]; valueBytes[1] = cmd[1];
            valueBytes[2] = cmd[2]; valueBytes[3] = cmd[3];
            int resultInt = ByteBuffer.wrap(MainActivity.newUDPClient.sendCommand((byte) 0x50, (byte) 0x09, valueBytes)).getInt(8);
            // The stored value only changes when the int at byte 8 of the reply equals the
            // requested slope, so the label keeps the old value on any other reply.
            if (resultInt == this.mDelaySlope){
                MainActivity.prmView.delaySlope = this.mDelaySlope;
            }
        }

        // The label is refreshed on every call, even when nothing was sent.
        this.delaySlopeText.setText(String.format(Locale.ENGLISH, "Delay Slope: " + MainActivity.prmView.delaySlope));
    }

    private void setCrossHairViaButton(){
        int ofsetX = gameView.y + 50;

        int zoomIn;
        // zoomIn is the pixels per trace and sample, never below 2. For zoomTotal 2.7 the cast
        // gives 5 (5.4 truncated).
        if (MainActivity.prmView.zoomTotal > 1.0f) {
            zoomIn = (int) (2 * MainActivity.prmView.zoomTotal);
        } else {
            zoomIn = 2;
        }

        // With zoomIn 5 this lands (5 + 50) / 5 = 11 samples below firstSampleOnScreen, and x
        // lands 50 / 5 = 10 traces after firsTraceOnScreen.
        int offsetY = gameView.y + zoomIn + 50;

        MainActivity.prmView.crossHairPosition[0] = ofsetX;
        MainActivity.prmView.crossHairPosition[1] = offsetY;
        MainActivity.prmView.crossHairPosition[2] = gameView.firsTraceOnScreen + (ofsetX - gameView.y) / zoomIn;
        // Channel modes other than 0, 1, 3 and 4 read the sample from radargram 0; the rest use
        // the crosshair's current channel.
        if (  (MainActivity.prmView.channelMode != 0) &&
                (MainActivity.prmView.channelMode != 1) &&
                (MainActivity.prmView.channelMode != 3) &&
                (MainActivity.prmView.channelMode != 4)){
            //top bottom
            MainActivity.prmView.crossHairPosition[3] = gameView.radargrams[0].firstSampleOnScreen + (offsetY - gameView.y) /zoomIn;
        } else {
            MainActivity.prmView.crossHairPosition[3] = gameView.radargrams[gameView.crossHair.currentChannel].firstSampleOnScreen + (offsetY - gameView.y) /zoomIn;
        }

        Log.d("crossHair", "x, y, trace, sample (button): "+ Arrays.toString (MainActivity.prmView.crossHairPosition) + ", totalZoom: "+MainActivity.prmView.zoomTotal);

        gameView.crossHair.setPosition(ofsetX, offsetY);
        if (gameView.crossHair.fingerX <  gameViewShiftY || gameView.crossHair.fingerY < gameViewShiftY ){
            gameView.crossHair.setPosition(ofsetX, offsetY);
        }
    }

    public void setCrossHairViaFinger(MotionEvent event){

        // Refreshes the static shift fields on every touch so they follow the view's current place
        // on screen.
        int[] loc = new int[2];
        gameView.getLocationOnScreen(loc);
        gameViewShiftX = loc[0];
        gameViewShiftY = loc[1];

        int fX = (int) event.getX() - gameViewShiftX;
        int fY = (int) event.getY() - gameViewShiftY;

        // Split line between top and bottom radargrams in the two-radargram layouts.
        int partYSegmentY = (gameView.height + gameView.y)/2;

        if ((fX >= gameView.y) || (fX <= gameView.width)) {
            MainActivity.prmView.crossHairDisappearedInX = false;
        }
        // Each trace spans 2 * zoomTotal pixels. With zoomTotal 1.5 and fX 30 pixels past
        // gameView.y, trace = firsTraceOnScreen + 10. The trace is stored even when the crosshair
        // gets hidden.
        int trace = gameView.firsTraceOnScreen + (int) ((fX - gameView.y)/(2.0f*MainActivity.prmView.zoomTotal));
        // The stored sample only follows the finger while it is inside the radargram area.
        int sample = MainActivity.prmView.crossHairPosition[3];
        int fingerSample;
        if (MainActivity.prmView.channelMode == 0){
            fingerSample =  gameView.radargrams[0].firstSampleOnScreen + (int) ((fY - gameView.y)/(2.0f*MainActivity.prmView.zoomTotal));
            // if - inside gameView update crossHair cursor position.
            if ((fX < gameView.y) || (fY < gameView.y)){
                // if - outside gameView off crossHair cursor.
                gameView.crossHair.setVisible(false);
                // Clearing this stops calculateZoomFocusWithCrossHair from showing the crosshair
                // again.
                MainActivity.prmView.userWantsCrossHair = false;
            } else {
                gameView.crossHair.setPosition(fX, fY);
                gameView.crossHair.setVisible(true);
                sample = fingerSample;
            }
        } else if (MainActivity.prmView.channelMode == 1){
            fingerSample = gameView.radargrams[1].firstSampleOnScreen + (int) ((fY - gameView.y)/(2.0f*MainActivity.prmView.zoomTotal));
            // if - inside gameView update crossHair cursor position.
            if ((fX < gameView.y) || (fY < gameView.y)) {
                // if - outside gameView off crossHair cursor.
                gameView.crossHair.setVisible(false);
                MainActivity.prmView.userWantsCrossHair = false;
            } else {
                gameView.crossHair.setPosition(fX, fY);
                gameView.crossHair.setVisible(true);
                sample = fingerSample;
            }
        } else if (MainActivity.prmView.channelMode == 2){
            if (fY < partYSegmentY) {
                fingerSample = gameView.radargrams[0].firstSampleOnScreen + (int) ((fY - gameView.y)/(2.0f*MainActivity.prmView.zoomTotal));
                // if - inside gameView update crossHair cursor position.
                if ((fX < gameView.y) || (fY < gameView.y)) {
                    // if - outside gameView off crossHair cursor.
                    gameView.crossHair.setVisible(false);
                    MainActivity.prmView.userWantsCrossHair = false;
                } else {
                    gameView.crossHair.setPosition(fX, fY);
                    gameView.crossHair.setVisible(true);
                    sample = fingerSample;
                }
            } else {
                // In the bottom half, samples are counted from the split line instead of from
                // gameView.y.
                fingerSample = gameView.radargrams[1].firstSampleOnScreen + (int) ((fY - partYSegmentY)/(2.0f*MainActivity.prmView.zoomTotal));
                // if - inside gameView update crossHair cursor position.
                if ((fX < gameView.y) || (fY < gameView.y)) {
                    // if - outside gameView off crossHair cursor.
                    gameView.crossHair.setVisible(false);
                    MainActivity.prmView.userWantsCrossHair = false;
                } else {
                    gameView.crossHair.setPosition(fX, fY);
                    gameView.crossHair.setVisible(true);
                    sample = fingerSample;
                }
            }
        } else if (MainActivity.prmView.channelMode == 3){
            // Mode 3 maps both halves to radargram 0, and the last branch maps both to radargram
            // 1.
            if (fY < partYSegmentY){
                fingerSample = gameView.radargrams[0].firstSampleOnScreen + (int) ((fY - gameView.y)/(2.0f*MainActivity.prmView.zoomTotal));
            } else {
                fingerSample = gameView.radargrams[0].firstSampleOnScreen + (int) ((fY - partYSegmentY)/(2.0f*MainActivity.prmView.zoomTotal));
            }
            // if - inside gameView update crossHair cursor position.
            if ((fX < gameView.y) || (fY < gameView.y)) {
                // if - outside gameView off crossHair cursor.
                gameView.crossHair.setVisible(false);
                MainActivity.prmView.userWantsCrossHair = false;
            } else {
                gameView.crossHair.setPosition(fX, fY);
                gameView.crossHair.setVisible(true);
                sample = fingerSample;
            }
        } else {
            if (fY < partYSegmentY){
                fingerSample = gameView.radargrams[1].firstSampleOnScreen + (int) ((fY - gameView.y)/(2.0f*MainActivity.prmView.zoomTotal));
            } else {
                fingerSample = gameView.radargrams[1].firstSampleOnScreen + (int) ((fY - partYSegmentY)/(2.0f*MainActivity.prmView.zoomTotal));
            }
            // if - inside gameView update crossHair cursor position.
            if ((fX < gameView.y) || (fY < gameView.y)) {
                // if - outside gameView off crossHair cursor.
                gameView.crossHair.setVisible(false);
                MainActivity.prmView.userWantsCrossHair = false;
            } else {
                gameView.crossHair.setPosition(fX, fY);
                gameView.crossHair.setVisible(true);
                sample = fingerSample;
            }
        }
        // Pixel position and trace are always stored; the sample keeps its old value when the
        // touch was outside.
        MainActivity.prmView.crossHairPosition[0] = fX;
        MainActivity.prmView.crossHairPosition[1] = fY;
        MainActivity.prmView.crossHairPosition[2] = trace;
        MainActivity.prmView.crossHairPosition[3] = sample;
        Log.d("crossHair", "set crossHair via finger");
    }

    /**
     * Inverse of the finger mapping: turns the stored trace and sample back into pixels after a
     * zoom. x = gameView.y + (trace - firsTraceOnScreen) * 2 * zoomTotal, so trace 110 with first
     * trace 100 at zoom 1.5 gives gameView.y + 30.
     */
    private float [] calculateZoomFocusWithCrossHair() {
        float xSum = 0;
        float ySum = 0;
        float [] zoomFocus = new float[]{xSum, ySum};

        float zoomValue = MainActivity.prmView.zoomTotal;

        int partYSegmentY = (gameView.height + gameView.y)/2;
        // Find new trace position relative to zoom.
        zoomFocus[0] = (gameView.y + ((MainActivity.prmView.crossHairPosition[2])*2*zoomValue) - (gameView.firsTraceOnScreen * 2 * zoomValue));
        // Recomputed on every call, so the flag clears once the trace is back inside the width.
        MainActivity.prmView.crossHairDisappearedInX = (zoomFocus[0] < gameView.y) || (zoomFocus[0] >= gameView.width);
        if ((MainActivity.prmView.channelMode == 0) || (MainActivity.prmView.channelMode == 1)){
            //Select channel to apply sample formula.
            zoomFocus[1] = (gameView.y + ((MainActivity.prmView.crossHairPosition[3])*2*zoomValue) - (gameView.radargrams[gameView.crossHair.currentChannel].firstSampleOnScreen * 2 * zoomValue) );
            gameView.crossHair.setPosition((int) zoomFocus[0], (int) zoomFocus[1]);
            // Shows the crosshair again only if the user did not turn it off and it is below
            // gameView.y.
            if ((gameView.crossHair.isVisible == false) && (MainActivity.prmView.userWantsCrossHair == true) && (zoomFocus[1] > gameView.y) ){
                // Check if crossHair cursor should again be visible.
                gameView.crossHair.setVisible(true);
            }
        } else if (MainActivity.prmView.channelMode == 2){
            // The half is chosen from the stored y pixel, so the crosshair stays on the radargram
            // it was placed on.
            if (MainActivity.prmView.crossHairPosition[1]<partYSegmentY) {
                // Top radargram in top-bottom layout.
                zoomFocus[1] = (gameView.y + ((MainActivity.prmView.crossHairPosition[3]) * 2 * zoomValue) - (gameView.radargrams[0].firstSampleOnScreen * 2 * zoomValue));
                gameView.crossHair.setPosition((int) zoomFocus[0], (int) zoomFocus[1]);
                // Once the point crosses into the other half it is hidden and the method returns
                // early, leaving the stored pixel x and y at their last values.
                if (zoomFocus[1] > partYSegmentY){
                    gameView.crossHair.setVisible(false);
                    return zoomFocus;
                }
            } else {
                // Bottom radargram in top-bottom layout.
                zoomFocus[1] = ((MainActivity.prmView.crossHairPosition[3]) * 2 * zoomValue) - (gameView.radargrams[1].firstSampleOnScreen * 2 * zoomValue) + partYSegmentY;
                gameView.crossHair.setPosition((int) zoomFocus[0], (int) zoomFocus[1]);
                if (zoomFocus[1] < partYSegmentY){
                    gameView.crossHair.setVisible(false);
                    return zoomFocus;
                }
            }
        } else if (MainActivity.prmView.channelMode == 3){
            if (MainActivity.prmView.crossHairPosition[1]<partYSegmentY) {
                // Top radargram in top-bottom layout.
                zoomFocus[1] = (gameView.y + ((MainActivity.prmView.crossHairPosition[3]) * 2 * zoomValue) - (gameView.radargrams[0].firstSampleOnScreen * 2 * zoomValue));
                gameView.crossHair.setPosition((int) zoomFocus[0], (int) zoomFocus[1]);
                if (zoomFocus[1] > partYSegmentY){
                    gameView.crossHair.setVisible(false);
                    return zoomFocus;
                }
            } else {
                // Bottom radargram in top-bottom layout.
                zoomFocus[1] = ((MainActivity.prmView.crossHairPosition[3]) * 2 * zoomValue) - (gameView.radargrams[0].firstSampleOnScreen * 2 * zoomValue) + partYSegmentY;
                gameView.crossHair.setPosition((int) zoomFocus[0], (int) zoomFocus[1]);
                if (zoomFocus[1] < partYSegmentY){
                    gameView.crossHair.setVisible(false);
                    return zoomFocus;
                }
            }
        } else {
            if (MainActivity.prmView.crossHairPosition[1]<partYSegmentY) {
                // Top radargram in top-bottom layout.
                zoomFocus[1] = (gameView.y + ((MainActivity.prmView.crossHairPosition[3]) * 2 * zoomValue) - (gameView.radargrams[1].firstSampleOnScreen * 2 * zoomValue));
                gameView.crossHair.setPosition((int) zoomFocus[0], (int) zoomFocus[1]);
                if (zoomFocus[1] > partYSegmentY){
                    gameView.crossHair.setVisible(false);
                    return zoomFocus;
                }
            } else {
                // Bottom radargram in top-bottom layout.
                zoomFocus[1] = ((MainActivity.prmView.crossHairPosition[3]) * 2 * zoomValue) - (gameView.radargrams[1].firstSampleOnScreen * 2 * zoomValue) + partYSegmentY;
                gameView.crossHair.setPosition((int) zoomFocus[0], (int) zoomFocus[1]);
                if (zoomFocus[1] < partYSegmentY){
                    gameView.crossHair.setVisible(false);
                    return zoomFocus;
                }
            }
        }
        // Only the pixel pair is written back; trace and sample are kept so zooming does not move
        // the crosshair's target.
        MainActivity.prmView.crossHairPosition[0] = (int) zoomFocus[0];
        MainActivity.prmView.crossHairPosition[1] = (int) zoomFocus[1];
        Log.d("CrossHairScroll", "on calculateZoomFocusWithCrossHair, (x, y, trace, sample) = (" + MainActivity.prmView.crossHairPosition[0] + ", " + MainActivity.prmView.crossHairPosition[1] + ", " + MainActivity.prmView.crossHairPosition[2] + ", " + MainActivity.prmView.crossHairPosition[3] + ")");
        return zoomFocus;
    }

    private void calculateCrossHairPositionOnDrag(int x_mov, int y_mov){
        int partYSegmentY = (gameView.height + gameView.y)/2;

        //Find trace position.
        if (((MainActivity.prmView.crossHairPosition[0] + x_mov ) < gameView.y) || (MainActivity.prmView.crossHairPosition[1] < gameView.y)){
            //Outside waterfall area. Can not update trace number.
            gameView.crossHair.setVisible(false);
        } else {
            // Inside waterfall area. Allowed to update trace number.
            MainActivity.prmView.crossHairPosition[0] = MainActivity.prmView.crossHairPosition[0] + x_mov;
            // When the move is refused, pixel x, y and trace stay unchanged, but the sample below
            // is still recomputed from the stored y.
            MainActivity.prmView.crossHairPosition[1] = MainActivity.prmView.crossHairPosition[1] + y_mov;
            MainActivity.prmView.crossHairPosition[2] = gameView.firsTraceOnScreen + (int) ((MainActivity.prmView.crossHairPosition[0] - gameView.y) / (2.0f * MainActivity.prmView.zoomTotal));
        }
        // Same channel and half choice as setCrossHairViaFinger, so drag and touch give the same
        // sample for a given pixel.
        if (MainActivity.prmView.channelMode == 0){
            MainActivity.prmView.crossHairPosition[3] = gameView.radargrams[0].firstSampleOnScreen + (int) ((MainActivity.prmView.crossHairPosition[1] - gameView.y) /(2.0f*MainActivity.prmView.zoomTotal));
        } else if (MainActivity.prmView.channelMode == 1){
            MainActivity.prmView.crossHairPosition[3] = gameView.radargrams[1].firstSampleOnScreen + (int) ((MainActivity.prmView.crossHairPosition[1] - gameView.y) /(2.0f*MainActivity.prmView.zoomTotal));
        } else if (MainActivity.prmView.channelMode == 2){
            if (MainActivity.prmView.crossHairPosition[1] < partYSegmentY) {
                //Update for top radargram.
                MainActivity.prmView.crossHairPosition[3] = gameView.radargrams[0].firstSampleOnScreen + (int) ((MainActivity.prmView.crossHairPosition[1] - gameView.y) /(2.0f*MainActivity.prmView.zoomTotal));
            } else {
                //Update for bottom radargram.
                MainActivity.prmView.crossHairPosition[3] = gameView.radargrams[1].firstSampleOnScreen + (int) ((MainActivity.prmView.crossHairPosition[1] - partYSegmentY) /(2.0f*MainActivity.prmView.zoomTotal));
            }
        } else if (MainActivity.prmView.channelMode == 3){
            if (MainActivity.prmView.crossHairPosition[1] < partYSegmentY) {
                //Update for top radargram.
                MainActivity.prmView.crossHairPosition[3] = gameView.radargrams[0].firstSampleOnScreen + (int) ((MainActivity.prmView.crossHairPosition[1] - gameView.y) /(2.0f*MainActivity.prmView.zoomTotal));
            } else {
                //Update for bottom radargram.
                MainActivity.prmView.crossHairPosition[3] = gameView.radargrams[0].firstSampleOnScreen + (int) ((MainActivity.prmView.crossHairPosition[1] - partYSegmentY) /(2.0f*MainActivity.prmView.zoomTotal));
            }
        } else {
            if (MainActivity.prmView.crossHairPosition[1] < partYSegmentY) {
                //Update for top radargram.
                MainActivity.prmView.crossHairPosition[3] = gameView.radargrams[1].firstSampleOnScreen + (int) ((MainActivity.prmView.crossHairPosition[1] - gameView.y) /(2.0f*MainActivity.prmView.zoomTotal));
            } else {
                //Update for bottom radargram.
                MainActivity.prmView.crossHairPosition[3] = gameView.radargrams[1].firstSampleOnScreen + (int) ((MainActivity.prmView.crossHairPosition[1] - partYSegmentY) /(2.0f*MainActivity.prmView.zoomTotal));
            }
        }
    }

    private void calculateCrossHairPositionOnCursorLock (){
        // Polls every 200 ms on a background thread until wasLockedToRedCursor turns false.
        Runnable myRunnable = () -> {
            while (wasLockedToRedCursor) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // An interrupt only logs the trace and the loop goes on; the flag alone ends
                    // it.
                    e.printStackTrace();
                }
                // All four radargrams must exist before the crosshair is updated; otherwise this
                // round is skipped.
                if (gameView != null){
                    if (gameView.radargrams != null){
                        if (gameView.radargrams[0] != null){
                            if (gameView.radargrams[1] != null){
                                if (gameView.radargrams[2] != null){
                                    if (gameView.radargrams[3] != null){
                                        // Only x and trace follow the red cursor; y and sample
                                        // keep their values.
                                        MainActivity.prmView.crossHairPosition[0] = gameView.crossHair.redCursorX;
                                        // The trace is the last trace on screen of radargram 0,
                                        // whatever the channel mode.
                                        MainActivity.prmView.crossHairPosition[2] = gameView.radargrams[0].lastTraceOnScreen;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        Thread newThread = new Thread(myRunnable);
        newThread.start();
    }
}
