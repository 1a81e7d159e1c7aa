package se.fenronia.vp.ViewPoint.newEngine;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Log;

import java.text.DecimalFormat;

import se.fenronia.vp.ViewPoint.MainActivity;

/*

 The hyperbola is drawn
 */
public class Hyperbola {

    /**
     * Formats nothing in the shown code; it is never assigned here.
     */
    DecimalFormat formater;
    Paint scaleTextPaint;

    //*********** Parameters for the view port and game controls
    public int gameViewShiftX; // The position in the horizontal direction of the game view inside the view port, different from zero if the game view is not as wide/high as the image view
    public int gameViewShiftY = 0;// The position in the vertical direction of the game view inside the view port, different from zero if the game view is not as wide/high as the image view
    int vScaleWidth, vScaleHeight, xStart, yStart;

    int vScroll = 0, hScroll = 0;
    float scaleFactor = 1f;

    Paint backgroundPaint;
    Paint scalePaint;
    int scalePaintStrokeWidth = 3;
    public Rect textBounds = new Rect();
    int scaleTextHeight, scaleTextWidth;
    volatile Path hyperbolaPath;
    Paint hyperbolaPaint;

    public boolean isVisible = false;
    int trace;
    int sample;
    double depth;
    /**
     * Holds 2 * hyperbolaWidth sample offsets, one per trace column, centred on the trace at index
     * hyperbolaWidth. It is null until the first calculateHyperbola.
     */
    public int[] hyperbolaSamples;
    public Rect markerRect;
    int markerDiameter = 0;
    int markerRadius = 0;
    float hyperBolaY = 200;
    float hyperbolaX;
    int hyperbolaWidth = 200;
    boolean parametersIsChanged = false;
    int prevHscroll;
    int prevVscroll = 0;
    float prevX = 0;
    float prevScalefactor = 0;
    double prevDepth = 0;
    float prevSoilVelocity = 0;
    private int channel;
    float mSoilVelocity;

    public Hyperbola(int channel) {
        super();
        this.channel = channel;
        depth = 0;
        Log.d("hyperbola_debug", "c: " + channel);

        hyperbolaPath = new Path();
        hyperbolaPaint = new Paint();
        hyperbolaPaint.setColor(Color.RED);
        hyperbolaPaint.setDither(false);
        hyperbolaPaint.setStyle(Paint.Style.STROKE);
        hyperbolaPaint.setStrokeJoin(Paint.Join.ROUND);
        hyperbolaPaint.setStrokeWidth(10);
        hyperbolaPaint.setAntiAlias(true);

        scaleTextPaint = new Paint();
        scaleTextPaint.setColor(Color.BLACK);
        scaleTextPaint.setTextSize(GameView.scaleTextSize - 2);
        scaleTextPaint.setAntiAlias(true);
        scaleTextPaint.setTextAlign(Paint.Align.CENTER);
        // The measured label width and height are kept for layout; textBounds is reused below for
        // the marker size.
        scaleTextPaint.getTextBounds("99,99", 0, 5, textBounds);
        scaleTextPaint.setAntiAlias(true);

        scaleTextHeight = textBounds.height();
        scaleTextWidth = textBounds.width();
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);

        scaleTextPaint.getTextBounds("999:99", 0, 6, textBounds);
        // The marker is as wide as a sample label, so it scales with GameView.scaleTextSize.
        markerDiameter = textBounds.width();
        markerRadius = markerDiameter / 2;
        // Taken once from the global parameters; later changes must come through setmSoilVelocity.
        mSoilVelocity = MainActivity.prmView.soilVelocity;
        isVisible = false;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    /**
     * The sample is derived from depth for this channel. A new depth makes the next
     * updateHyperbola recalculate the samples.
     */
    public void setPosition(int trace, double depth, float positionX, float positionY) {
        this.trace = trace;
        this.sample = MainActivity.prmView.calculateSampleFromDepth(depth, channel);
        this.depth = depth;
        this.hyperbolaX = positionX;
        this.hyperBolaY = positionY;

    }

    public void setmSoilVelocity(float velocity) {
        this.mSoilVelocity = velocity;
    }


    public void draw(Canvas canvas) {
        if (isVisible) {
            if (hyperbolaSamples != null) {
                // A depth of zero or less draws nothing, even when samples exist.
                if (depth > 0) {
                    canvas.drawPath(hyperbolaPath, hyperbolaPaint);
                }
            }
        }
    }

    /*

     X, Y are coordinates of top left corner of the image view.
     gameViewShiftX/Y is the distance from the top left corner of the image view to the top left corner of the game view
     */
    public void setDimensionAndPosition(int width, int height, int x, int y, int gameViewShiftX, int gameViewShiftY) {
        vScaleWidth = width;
        vScaleHeight = height;
        xStart = 0;
        yStart = 0;
        this.gameViewShiftX = gameViewShiftX;
        this.gameViewShiftY = gameViewShiftY;

        markerRect = new Rect(x, y, x + width, y + height);
        // Half the hyperbola spans a quarter of the view width. The array is only resized on the
        // next calculateHyperbola, which runs only when depth or velocity changes.
        hyperbolaWidth = width / 4;
    }


    public void updateParameters(int scrollHorizontal, int scrollVertical, float scaleFactor) {
        hScroll = scrollHorizontal;
        vScroll = scrollVertical;
        this.scaleFactor = scaleFactor;
    }


    public void updateHyperbola() {
        // Recalculating samples is only needed for depth or velocity changes. Scroll, zoom and
        // position changes only rebuild the path below.
        if (prevDepth != depth || prevSoilVelocity != mSoilVelocity) {
            calculateHyperbola();
        }
        // The path is rebuilt only when a tracked value differs from the one stored at the end of
        // the previous call.
        if (hyperbolaSamples != null) if (prevDepth != depth || prevVscroll != vScroll || prevHscroll != hScroll || prevScalefactor != scaleFactor || prevSoilVelocity != mSoilVelocity || prevX != hyperbolaX) {
            Log.d("update_debug", "update hyperbola");
            // Index i maps to column trace - halfWidth + i, so i == halfWidth lands on the trace
            // itself. For example, with width 50 and trace 100, i = 50 is column 100.
            int halfWidth = hyperbolaSamples.length / 2;

            Path hyperbolaPath = new Path();
            // These locals shadow the prevX field only inside this block; the assignment at the
            // end of the method sets the field.
            int prevX = 0, prevY = 0;
            int x, y;
            //Start the path for the left half of the hyperbola
            for (int i = hyperbolaSamples.length / 2; i > 0; i--) {
                x = (xStart - hScroll) + (int) ((trace - halfWidth + i) * scaleFactor);
                y = (yStart - vScroll) + (int) (hyperbolaSamples[i] * scaleFactor);
                if (i == hyperbolaSamples.length / 2) {
                    hyperbolaPath.moveTo(x, y);
                } else if (prevX != x && prevY != y) {
                    hyperbolaPath.lineTo(x, y);

                }
                prevX = x;
                prevY = y;
            }
            //Add the right half to the path
            for (int i = hyperbolaSamples.length / 2; i < hyperbolaSamples.length; i++) {
                x = (xStart - hScroll) + (int) ((trace - halfWidth + i) * scaleFactor);
                y = (yStart - vScroll) + (int) (hyperbolaSamples[i] * scaleFactor);
                if (i == hyperbolaSamples.length / 2) {
                    // The right half restarts at the apex, so both halves are separate subpaths
                    // drawn outwards from the same point.
                    hyperbolaPath.moveTo(x, y);
                } else if (prevX != x && prevY != y) {
                    hyperbolaPath.lineTo(x, y);
                }
                prevX = x;
                prevY = y;
            }

            Log.d("hyperbola_debug", "making path");
            this.hyperbolaPath = hyperbolaPath;

        }
        // Stored on every call, even when no samples exist yet, so a change seen here is not seen
        // again next call.
        prevHscroll = hScroll;
        prevVscroll = vScroll;
        prevScalefactor = scaleFactor;
        prevDepth = depth;
        prevSoilVelocity = mSoilVelocity;
        prevX = hyperbolaX;
    }

    /*
     Calculate the sample distance samples for half the hyperbola. The latter half is a mirror of the first half.
     */
    public void calculateHyperbola() {
        Log.d("update_debug", "calculate hyperbola");
        hyperbolaSamples = new int[hyperbolaWidth * 2];
        // a is the direct travel time between the transmitting and receiving antennas.
        double a = MainActivity.prmView.channel[channel].ant_sep / mSoilVelocity;
        double albe = a + ((1.0 / MainActivity.prmView.channel[channel].smpFrequency) * sample);   //Måste ha albe i decimaltal alltså double
        // b is the reflector depth from Pythagoras: half the travel path is the hypotenuse, half
        // the antenna separation is one leg. For sample >= 0, albe >= a, so the root's argument is
        // never negative.
        double bTimesh = Math.sqrt((((mSoilVelocity * albe) / 2) * ((mSoilVelocity * albe) / 2)) - ((MainActivity.prmView.channel[channel].ant_sep / 2) * (MainActivity.prmView.channel[channel].ant_sep / 2)));
        int tempSample;
        for (int z = 0; z <= hyperbolaWidth && z < hyperbolaSamples.length; z++) {
            //The position along the x axis corresponding to index z
            double x = (hyperbolaWidth - z) * MainActivity.prmView.userDInt;
            // Two-leg travel time minus the direct time, converted to samples and truncated. At x
            // = 0 this reduces exactly to sample, so the curve meets the picked point.
            tempSample = (int) ((((1 / mSoilVelocity) *
                    (Math.sqrt(((x + (MainActivity.prmView.channel[channel].ant_sep / 2)) * (x + (MainActivity.prmView.channel[channel].ant_sep / 2))) + (bTimesh * bTimesh)) + Math.sqrt((bTimesh * bTimesh) + ((x - (MainActivity.prmView.channel[channel].ant_sep / 2)) * (x - (MainActivity.prmView.channel[channel].ant_sep / 2)))))) - a) * MainActivity.prmView.channel[channel].smpFrequency + 0);
            hyperbolaSamples[z] = tempSample;
        }
        //Make the right half of the hyperbola and only have the first half as the calculated part
        for (int j = 0; j < hyperbolaWidth; j++) {
            // Entry hyperbolaWidth + j copies hyperbolaWidth - j, so the centre entry holds the
            // zero-offset value.
            hyperbolaSamples[j + hyperbolaWidth] = hyperbolaSamples[hyperbolaWidth - j];
        }
    }


    public void runUpdateThread() {
        new Thread(new HyperbolaUpdater()).start();
    }

    /**
     * Same work as the background updater, for callers that drive updates from their own loop.
     */
    public void update() {
        if (isVisible) {
            updateHyperbola();
        }

    }

    class HyperbolaUpdater implements Runnable {

        @Override
        public void run() {
            // Only the shared flag ends the loop; an interrupt is printed and the loop continues.
            while (RadargramActivity.backgroundThreadIsRunning.get()) {
                try {
                    // Sixteen milliseconds is roughly one frame at 60 frames per second.
                    Thread.sleep(16);//about one frame
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isVisible) {
                    updateHyperbola();
                }
            }
        }
    }
}
