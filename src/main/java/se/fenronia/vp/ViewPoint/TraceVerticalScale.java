/*
 * Renders the vertical time ruler into a bitmap 100 pixels wide, which draw places at the right
 * edge of the canvas. update works out nanoseconds per sample from the ADC settings, with the same
 * run-count rule as the cursor statistics. It then picks a tick step from the vertical zoom and
 * paints ticks and labels downward from the channel's zero level. Finally it makes the new bitmap
 * the buffer that draw copies.
 */
package se.fenronia.vp.ViewPoint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.text.DecimalFormat;

public class TraceVerticalScale {
    int currentTrace = 0;
    int currentChannel = 0;
    int canvasWidth;
    int canvasHeight;
    int hScroll = 0;
    int vScroll = 0;
    Bitmap scaleBitmap;
    Bitmap bufferBitmap;
    float zoomH = 1.0f;
    float zoomV = 1.0f;

    Paint scalePaint;
    Paint scaleTextPaint;
    Paint backgroundPaint;

    DecimalFormat formatter;

    public TraceVerticalScale() {
        scalePaint = new Paint();
        scalePaint.setColor(Color.BLACK		);
        scalePaint.setStyle(Paint.Style.STROKE);
        scalePaint.setStrokeWidth(3);

        scaleTextPaint = new Paint();
        scaleTextPaint.setColor(Color.BLACK		);
        scaleTextPaint.setTextSize(30);
        scaleTextPaint.setAntiAlias(true);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
    }

    public void draw (Canvas canvas) {
            if(scaleBitmap != null) {
                // Places the 100-pixel strip flush with the right edge.
                canvas.drawBitmap(bufferBitmap, canvasWidth - 100, 0, null);
            }
    }

    public void update(int currentTrace, float zoomH, float zoomV, int hScroll, int vScroll, int canvasWidth, int canvasHeight, int currentChannel) {
        this.currentTrace = currentTrace;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.hScroll = hScroll;
        // Offsets the ruler origin by the 60-pixel top band, the scroll and the channel zero level
        // scaled by zoomV, so that label 0 lines up with the zero level.
        this.vScroll = 60+vScroll + (int)(MainActivity.prmAnt.channel[currentChannel].zero_lev * zoomV);
        this.zoomH =zoomH;
        this.zoomV = zoomV;
        this.currentChannel = currentChannel;

        scaleBitmap = Bitmap.createBitmap(100, this.canvasHeight, Bitmap.Config.ARGB_8888);
        if(bufferBitmap == null) bufferBitmap = Bitmap.createBitmap(this.canvasWidth, 60, Bitmap.Config.ARGB_8888);
        Canvas scaleCanvas = new Canvas(scaleBitmap);

        scaleCanvas.drawRect(0, 0, 100, this.canvasHeight,backgroundPaint);
        scaleCanvas.drawLine(15, 0, 15, this.canvasHeight, scalePaint);

        int runs = MainActivity.prmAnt.runs;

        int calcRuns = runs;

        // Channel 1 divides the runs by 2, or by 4 when mode_4x is 1.
        if(currentChannel == 1){
            calcRuns = MainActivity.prmAnt.runs /  (2 + (MainActivity.prmAnt.mode_4x * 2));
        }

        int smpFreq = (int) (MainActivity.prmAnt.adc_frequency * calcRuns);

        // Nanoseconds per sample, matching the "[nS]" unit label.
        double pss = 1000.0/smpFreq;

        formatter = new DecimalFormat("##0");
        double linePrPixel;

        // Chooses the tick step in nanoseconds from the vertical zoom, with one decimal place for
        // the finer steps. Below zoom 2 the step is 10 and the "##0" format set above is kept.
        if(zoomV >= 100) {
            linePrPixel = 0.1;
            formatter = new DecimalFormat("##0.0");
        } else if(zoomV >= 50) {
            linePrPixel = 0.2;
            formatter = new DecimalFormat("##0.0");
        } else if(zoomV >= 25) {
            linePrPixel = 0.5;
            formatter = new DecimalFormat("##0.0");
        } else if(zoomV >= 10) {
            linePrPixel = 1.0;
            formatter = new DecimalFormat("##0");
        } else if(zoomV >= 5) {
            linePrPixel = 2;
            formatter = new DecimalFormat("##0");
        } else if(zoomV >= 2) {
            linePrPixel = 5;
            formatter = new DecimalFormat("##0");
        } else {
            linePrPixel = 10;
        }

        // Pixel distance between two scale lines
        double lineDistance = linePrPixel / (pss / zoomV);
        double y = this.vScroll;

        // Runs canvasHeight iterations and adds a tick only above canvasHeight - 50, which leaves
        // room for the unit label. Each label is the time at that y, measured from the origin.
        for(int line = 0; line < canvasHeight; line++) {
            int range = canvasHeight - 50;
            if(y < range) {
                scaleCanvas.drawLine(0, (float) y, 30, (float) y, scalePaint);
                scaleCanvas.drawText(formatter.format((y - this.vScroll) * pss / zoomV), 30, (float) y, scaleTextPaint);
            }
            y += lineDistance;
        }
        // Unit label at the bottom of the strip.
        scaleCanvas.drawText("[nS]", 30, canvasHeight - 5, scaleTextPaint);

        bufferBitmap = scaleBitmap;
    }
}
