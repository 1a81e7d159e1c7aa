/*
 * Draws a blue crosshair with a circular aim marker and a depth or time label over a radargram
 * canvas. It keeps the aimed trace, sample and label text in step with a shared crosshair position
 * held in MainActivity.prmView. The setters for scroll, scale, channel, cursor lock and canvas
 * geometry store their values and raise a change flag. update() consumes that flag by recomputing
 * through updateCrossHair(), and draw() renders from the stored finger coordinates. When the
 * crosshair is locked to the red cursor, its horizontal position follows redCursorX instead of the
 * finger.
 */
package se.fenronia.vp.ViewPoint.newEngine;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import se.fenronia.vp.ViewPoint.MainActivity;

public class CrossHair {

    public int gameViewShiftX;
    public int gameViewShiftY = 0;
    int canvasWidth;
    int canvasHeight;
    int xStart;
    int yStart = 0;
    int hScroll = 0;
    int vScroll = 0;
    float scaleFactor = 1.0f;
    float fingerX = 0;
    float fingerY = 0;
    /**
     * Width of the sample text "999:99" in the bold scale font; half of it is both the aim circle
     * radius and the half-size of crossHairRect.
     */
    int markerDiameter;
    int markerRadius;
    int scalePaintStrokeWidth = 3;
    int yShift = 0;
    int scaleTextHeight;
    int scaleTextWidth;
    public Rect textBounds = new Rect();
    public boolean isVisible = false;
    boolean lockToRedCursor = false;
    int currentChannel = 0;

    Paint scalePaint;
    Paint scaleTextPaint;
    Paint crossHairPaint;
    Paint aimPaintCircle;
    Paint aimPaintCross;
    Paint backgroundPaint;
    int redCursorX = 0;
    public int aimedSample = 0;
    int aimedTrace = 0;
    double aimedDepth = 0;
    String aimedDepthString = "";
    Rect crossHairRect;
    /**
     * Dirty flag raised by the setters and cleared by update(); nothing derived is recomputed
     * until update() runs.
     */
    boolean parametersIsChanged = false;
    int radargramIndex = 0;
    boolean onPreviousProfile = false;
    /**
     * Last values accepted by the change-detecting setters, so passing an unchanged value again
     * leaves parametersIsChanged untouched.
     */
    int prevRedCursorX = 0;
    int prevHScroll = 0;
    int prevVScroll = 0;
    float prevScaleFactor = 1.0f;

    public CrossHair(int currentChannel) {
        scalePaint = new Paint();
        scalePaint.setColor(Color.BLACK);
        scalePaint.setStyle(Paint.Style.STROKE);
        scalePaint.setStrokeWidth(scalePaintStrokeWidth);

        scaleTextPaint = new Paint();
        scaleTextPaint.setColor(Color.BLACK);
        scaleTextPaint.setTextSize(GameView.scaleTextSize);
        scaleTextPaint.setTextAlign(Paint.Align.RIGHT);
        // Measured with the default typeface, because bold is applied only on the next line, so
        // scaleTextHeight and scaleTextWidth come from an unbolded "999".
        scaleTextPaint.getTextBounds("999", 0, 3, textBounds);
        scaleTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        scaleTextHeight = textBounds.height();
        scaleTextWidth = textBounds.width();

        crossHairPaint = new Paint();
        crossHairPaint.setColor(Color.BLUE);
        crossHairPaint.setStrokeWidth(5);

        aimPaintCircle = new Paint();
        aimPaintCircle.setStyle(Paint.Style.STROKE);
        aimPaintCircle.setColor(Color.BLUE);
        aimPaintCircle.setStrokeWidth(5);

        aimPaintCross = new Paint();
        aimPaintCross.setStyle(Paint.Style.STROKE);
        aimPaintCross.setColor(Color.BLUE);
        aimPaintCross.setStrokeWidth(1);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);

        this.currentChannel = currentChannel;

        // Measured after the bold typeface is set, so the marker size matches the label font; the
        // shared textBounds object is overwritten by this measurement.
        scaleTextPaint.getTextBounds("999:99", 0, 6, textBounds);
        markerDiameter = textBounds.width();
        markerRadius = markerDiameter / 2;
    }

    public void setRadargramIndex(int radargramIndex) {
        this.radargramIndex = radargramIndex;
    }

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public void setCurrentChannel(int currentChannel, int yShift) {
        this.currentChannel = currentChannel;
        this.yShift = yShift;
        parametersIsChanged = true;
    }

    public void setCursorLock(boolean lockToRedCursor) {
        this.lockToRedCursor = lockToRedCursor;
        parametersIsChanged = true;
    }

    public void setRedCursorX(int redCursorX) {
        // Ignored unless the crosshair is locked to the red cursor, so a value passed while
        // unlocked is not stored and prevRedCursorX keeps its older value.
        if (lockToRedCursor && prevRedCursorX != redCursorX) {
            this.redCursorX = redCursorX;
            prevRedCursorX = redCursorX;
            parametersIsChanged = true;
        }
    }

    /**
     * The finger delta is scaled by scaleFactor and each axis is clamped to [xStart, canvasWidth]
     * and [yStart, canvasHeight]; e.g. fingerX 100, dx 10 and scaleFactor 2 give 120, while dx -80
     * gives 100-160 = -60, which is clamped up to xStart.
     */
    public void move(int dx, int dy) {
        setPosition(Math.min(Math.max((int) (fingerX + dx*scaleFactor), xStart), canvasWidth), Math.min(Math.max((int) (fingerY + dy*scaleFactor), yStart), canvasHeight));
        parametersIsChanged = true;
    }

    public void setPosition(int x, int y) {
        // Visibility depends only on the lower bounds: a point left of xStart or above yStart
        // hides the crosshair, while larger values are clamped to the canvas size below instead of
        // hiding it.
        setVisible(x >= xStart && y >= yStart);
        fingerX = Math.min(x, canvasWidth);
        fingerY = Math.min(y, canvasHeight);
        if (lockToRedCursor) {
            fingerX = redCursorX;
        }
        // Recomputes at once and also raises the flag, so the next update() repeats the
        // calculation.
        updateCrossHair();
        parametersIsChanged = true;
    }

    public void setHScroll(int hScroll) {
        if (hScroll != prevHScroll) {
            this.hScroll = hScroll;
            prevHScroll = hScroll;
            parametersIsChanged = true;
        }
    }

    public void setVScroll(int vScroll) {
            if (prevVScroll != vScroll) {
                this.vScroll = vScroll;
                prevVScroll = vScroll;
                parametersIsChanged = true;
            }
    }

    public void draw(Canvas canvas) {
        int scaleFactorMidDrawInt = (int) scaleFactor/2;

        if (isVisible) {
            // With crossHairDisappearedInX set, only the horizontal line is drawn: no vertical
            // line, marker circle or label.
            if (MainActivity.prmView.crossHairDisappearedInX) {
                canvas.drawLine(xStart, fingerY, xStart+canvasWidth, fingerY, crossHairPaint);
            } else {
                canvas.drawLine(xStart, fingerY, xStart+canvasWidth, fingerY, crossHairPaint);
                canvas.drawLine(fingerX, yStart, fingerX, yStart+canvasHeight, crossHairPaint);
                canvas.drawCircle(fingerX, fingerY, markerRadius, aimPaintCircle);
                // Label box in the left margin before xStart, inset by half the scale stroke width
                // and reaching one text size above and below fingerY; it is filled white first so
                // the blue outline drawn next sits on a plain background.
                canvas.drawRect(scalePaint.getStrokeWidth()/2, fingerY-scaleTextPaint.getTextSize(), xStart-scalePaint.getStrokeWidth()/2, fingerY+scaleTextPaint.getTextSize(), backgroundPaint);
                canvas.drawRect(scalePaint.getStrokeWidth()/2, fingerY-scaleTextPaint.getTextSize(), xStart-scalePaint.getStrokeWidth()/2, fingerY+scaleTextPaint.getTextSize(), aimPaintCircle);
                // The text is right-aligned, so it ends just left of xStart; adding half the text
                // size to fingerY lowers the baseline to centre the label on the line.
                canvas.drawText(aimedDepthString, xStart-scalePaint.getStrokeWidth()-1, fingerY+scaleTextPaint.getTextSize()/2, scaleTextPaint);
            }
        } else if (MainActivity.prmView.userWantsCrossHair && !MainActivity.prmView.crossHairDisappearedInX) {
            canvas.drawLine(fingerX, yStart, fingerX, yStart+canvasHeight, crossHairPaint);
        }
    }

    public void setDimensionAndPosition(int canvasWidth, int canvasHeight, int xStart, int yStart, int gameViewShiftX, int gameViewShiftY) {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.xStart = xStart;
        this.yStart = yStart;
        this.gameViewShiftX = gameViewShiftX;
        this.gameViewShiftY = gameViewShiftY;
        parametersIsChanged = true;
    }

    public void setScaleFactor(float scaleFactor) {
        if (prevScaleFactor != scaleFactor) {
            this.scaleFactor = scaleFactor;
            parametersIsChanged = true;
            prevScaleFactor = scaleFactor;
        }
    }

    /**
     * Reads the aimed trace and sample from crossHairPosition slots 2 and 3. For scale type 0 it
     * builds the label as a formatted depth, and for type 1 as a formatted time; any other type
     * leaves the previous aimedDepth and string unchanged.
     */
    public void updateCrossHair() {
        aimedTrace = MainActivity.prmView.crossHairPosition[2];
        aimedSample = MainActivity.prmView.crossHairPosition[3];
        switch (MainActivity.prmView.vertScaleType) {
            case 0:
                aimedDepth = MainActivity.prmView.calculateDepth(MainActivity.prmView.soilVelocity, aimedSample, currentChannel);
                aimedDepthString = MainActivity.prmView.formatDepth(aimedDepth);
                break;
            case 1:
                aimedDepth = MainActivity.prmView.calculateDepth(MainActivity.prmView.soilVelocity, aimedSample, currentChannel);
                aimedDepthString = MainActivity.prmView.formatTime(MainActivity.prmView.calculateTime(MainActivity.prmView.soilVelocity, aimedSample, currentChannel));
                break;

        }
        // Writes the red cursor X back into shared slot 0, so other readers of crossHairPosition
        // see the locked position.
        if (lockToRedCursor) {
            fingerX = redCursorX;
            MainActivity.prmView.crossHairPosition[0] = redCursorX;
        }
        // Square box of side markerDiameter, centred on shared slots 0 and 1 rather than on
        // fingerX and fingerY.
        crossHairRect = new Rect(MainActivity.prmView.crossHairPosition[0]-markerRadius, MainActivity.prmView.crossHairPosition[1]-markerRadius, MainActivity.prmView.crossHairPosition[0]+markerRadius, MainActivity.prmView.crossHairPosition[1]+markerRadius);
    }

    public void update() {
        if (parametersIsChanged) {
            // Clear the flag first, then recalculate, so a change made during the pass triggers
            // another pass.
            parametersIsChanged = false;
            updateCrossHair();
        }
    }
}
