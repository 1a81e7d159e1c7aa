/*
 * Draws a black horizontal line across the canvas at the y position of one sample. The position is
 * recomputed from the vertical zoom and scroll each time update is called.
 */
package se.fenronia.vp.ViewPoint;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class CalibrationLine {

    Paint calibrationLinePaint;
    int canvasWidth;
    int canvasHeight;
    float calibrationLineY = 500;
    int currentSample = 0;
    int currentChannel = 0;
    int hScroll = 0;
    int vScroll = 0;
    float zoomH = 1;
    float zoomV = 1;

    public CalibrationLine(int currentSample) {
        calibrationLinePaint = new Paint();
        calibrationLinePaint.setColor(Color.BLACK);
        calibrationLinePaint.setStyle(Paint.Style.STROKE);
        calibrationLinePaint.setStrokeWidth(3);
        this.currentSample = currentSample;
        // Before the first update, zoomV is 1 and vScroll is 0, so y equals the sample number.
        calibrationLineY = convertSampleToYcoord(currentSample);
    }

    public void draw(Canvas canvas) {
        canvas.drawLine(0, calibrationLineY, canvasWidth, calibrationLineY, calibrationLinePaint);
    }

    public void update(float zoomH, float zoomV, int hScroll, int vScroll, int canvasWidth, int canvasHeight, int channel) {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.hScroll = hScroll;
        // 60 is added to the stored scroll, so sample 200 at zoomV 2 with vScroll 40 lands at y =
        // 200*2 + 100 = 500.
        this.vScroll = vScroll + 60;
        this.zoomH = zoomH;
        this.zoomV = zoomV;
        this.currentChannel = channel;

        calibrationLineY = convertSampleToYcoord(currentSample);
    }

    private int convertSampleToYcoord(int sampleToConvert) {
        // The int cast drops the fractional part of the result.
        return (int) (sampleToConvert * zoomV + vScroll);
    }
}
