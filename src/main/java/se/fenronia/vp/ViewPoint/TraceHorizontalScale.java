/*
 * Renders the horizontal value ruler into a bitmap as wide as the canvas and 60 pixels high.
 * update stores the view state, paints the background, baseline, ticks and integer labels into a
 * fresh bitmap, then makes that bitmap the buffer. draw only copies the buffer to the top-left
 * corner of the canvas. Tick spacing is kept across calls in valueBetweenLines and prevZoom, so it
 * adapts one step at a time as the zoom changes.
 */
package se.fenronia.vp.ViewPoint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.text.DecimalFormat;

public class TraceHorizontalScale {
    int currentTrace = 0;
    int canvasWidth;
    int canvasHeight;
    int hScroll = 0;
    int vScroll = 0;
    int currentChannel = 0;
    Bitmap scaleBitmap;
    Bitmap bufferBitmap;
    float zoomH = 1.0f;
    float zoomV = 1.0f;
    float prevZoom = 1.0f;

    /**
     * Value distance between neighbouring ticks. It starts at 16384 and is halved or doubled at
     * most once per update when the horizontal zoom changes.
     */
    double valueBetweenLines = Math.pow(2,14);
    double maxValueBetweenLines = Math.pow(2,15);

    private Canvas scalecanvas;

    Paint scalePaint;
    Paint scaleTextPaint;
    Paint backgroundPaint;

    DecimalFormat formater;

    public TraceHorizontalScale() {
        scalePaint = new Paint();
        scalePaint.setColor(Color.BLACK		);
        scalePaint.setStyle(Paint.Style.STROKE);
        scalePaint.setStrokeWidth(3);

        scaleTextPaint = new Paint();
        scaleTextPaint.setColor(Color.BLACK);
        scaleTextPaint.setTextSize(30);
        scaleTextPaint.setAntiAlias(true);
        scaleTextPaint.setTextAlign(Paint.Align.CENTER);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);

        formater = new DecimalFormat("##0");
    }

    /**
     * Nothing is drawn until update has run at least once.
     */
    public void draw (Canvas canvas) {
            if(scaleBitmap != null) {
                canvas.drawBitmap(bufferBitmap, 0, 0, null);
            }
    }

    public void update(int currentTrace, float zoomH, float zoomV, int hScroll, int vScroll, int canvasWidth, int canvasHeight, int currentChannel) {
        this.currentTrace = currentTrace;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.hScroll = hScroll;
        this.vScroll = vScroll;
        this.zoomH = zoomH;
        this.zoomV = zoomV;
        this.currentChannel = currentChannel;

        scaleBitmap = Bitmap.createBitmap(this.canvasWidth, 60, Bitmap.Config.ARGB_8888);
        if(bufferBitmap == null) bufferBitmap = Bitmap.createBitmap(this.canvasWidth, 60, Bitmap.Config.ARGB_8888);
        scalecanvas = new Canvas(scaleBitmap);


        // The baseline sits at y 45. Ticks run from y 30 to the bottom edge at 60, and labels are
        // centred on their tick with their baseline at y 30.
        scalecanvas.drawRect(0, 0, canvasWidth, 60,backgroundPaint);
        scalecanvas.drawLine(0, 45, canvasWidth, 45, scalePaint);

        // Spreads the full 2^17 value span over the width, divided by the zoom; width 1024 at zoom
        // 1 gives 128. scaleRange / valuePrPixel is always half the width, so value 0 lands at the
        // centre plus hScroll.
        double valuePrPixel = (Math.pow(2,17) / (double)canvasWidth) / zoomH;
        double range = Math.pow(2,16);

        double scaleRange = range/zoomH;

        double startValue = (canvasWidth/2 + hScroll) * valuePrPixel;
        double stopValue = (canvasWidth/2 - hScroll) * valuePrPixel;

        // Half of the visible value span, which is 2^16 / zoomH: 65536 at zoom 1 and 16384 at zoom
        // 4.
        double closestDivisibleNum = (double)(canvasWidth * valuePrPixel) / 2;

        // Halve or double the line spacing when the zoom level changes
        if(prevZoom != zoomH) {
            // Zooming in halves the spacing once it reaches half the visible span. Zooming out
            // doubles it once it is at most a quarter of that span. At zoom 4 the spacing of 16384
            // equals closestDivisibleNum and drops to 8192.
            if (zoomH > prevZoom) {
                if (valueBetweenLines >= closestDivisibleNum) valueBetweenLines /= 2;
            } else {
                if (valueBetweenLines <= closestDivisibleNum / 2) valueBetweenLines *= 2;
            }
        }

        // At zoom 1 the spacing snaps back to 16384, whatever its history.
        if(zoomH == 1.0f)
            valueBetweenLines = Math.pow(2,14);

        prevZoom = zoomH;

        // Rounds the range to multiples of the spacing. With width 1024, zoom 1 and hScroll 0,
        // both values are 65536, so i runs from -65536 to 65536 in steps of 16384.
        int start = -(int)(startValue - (startValue % valueBetweenLines));
        int end = (int)(stopValue - (stopValue % valueBetweenLines));

        // Because i is an int, the compound += truncates the spacing to an int on each step.
        for(int i = start; i <= end; i += valueBetweenLines) {
            // Only values within ±32768 are drawn. In the example these are -32768 to 32768, at
            // pixels 256, 384, 512, 640 and 768.
            if(i >= -32768 && i <= 32768) {
                float dim = (int) ((scaleRange + i) / valuePrPixel) + hScroll;

                scalecanvas.drawLine(dim, 30, dim, 60, scalePaint);

                scalecanvas.drawText("" + i, dim, 30, scaleTextPaint);
            }
        }

        // From here on, draw shows the bitmap just rendered.
        bufferBitmap = scaleBitmap;
    }
}
