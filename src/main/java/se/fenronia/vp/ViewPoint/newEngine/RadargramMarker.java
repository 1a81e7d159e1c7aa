/*
 * Draws one numbered marker on the radargram as a round bitmap placed at a trace and sample
 * position. The constructor paints the bitmap once: a translucent filled circle in the given
 * colour, a thin black border and the id centred on it. update() turns the data position into
 * screen coordinates from the view's shift and scale and checks whether the marker falls in the
 * visible area, and draw() paints the bitmap at the last computed point.
 */
package se.fenronia.vp.ViewPoint.newEngine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class RadargramMarker {
    int trace;
    int sample;
    Bitmap markerBitmap;
    int markX;
    int markY;

    Rect markerRect;
    String id;
    /**
     * Set by draw(), so it shows whether the marker has been painted at least once.
     */
    Boolean hasBeenDrawn = false;

    int markerDiameter;
    int index;
    /**
     * Kept up to date by update(), so it is false until update runs with a non-null canvas rect.
     */
    boolean isWithinBounds = false;

    boolean isFromCurrentSession;

    public RadargramMarker(int trace, int sample, int markDiameter, String id, String colour, int index, boolean isFromCurrentSession){
        this.trace = trace;
        this.sample = sample;
        this.id = id;
        this.markerDiameter = markDiameter;
        this.index = index;
        this.isFromCurrentSession = isFromCurrentSession;

        Paint fillPaint = new Paint();
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
        // colour must be a form such as "#ff0000".
        fillPaint.setColor(Color.parseColor(colour));
        // An alpha of 190 out of 255 keeps the radargram partly visible through the filled circle.
        fillPaint.setAlpha(190);

        Paint borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStrokeWidth(1.0f);
        borderPaint.setAntiAlias(true);

        Paint idPaint = new Paint();
        idPaint.setColor(Color.BLACK);
        idPaint.setTextSize(GameView.scaleTextSize);
        idPaint.setAntiAlias(true);
        idPaint.setTextAlign(Paint.Align.CENTER);
        markerBitmap = Bitmap.createBitmap(markDiameter, markDiameter, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(markerBitmap);
        c.drawCircle(markDiameter / 2, markDiameter / 2, markDiameter / 2, fillPaint);
        c.drawCircle(markDiameter / 2, markDiameter / 2, markDiameter / 2, borderPaint);

        drawTextCentred(c, idPaint, id, markDiameter / 2, markDiameter / 2);
    }

    public void draw(Canvas canvas){
        canvas.drawBitmap(markerBitmap, markX, markY, null);
        hasBeenDrawn = true;
    }

    public void update(int gameViewShiftX, int gameViewShiftY, float scaleFactor, Rect canvasRect){
        // Without a canvas rect, position, marker rect and visibility keep their earlier values.
        if (canvasRect == null) return;
        // Trace and sample are scaled into screen pixels and shifted by the view offset; shift 50,
        // trace 100 and scale 1.5 give markX 50 + 150 = 200.
        markX = gameViewShiftX + (int)(trace * scaleFactor);
        markY = gameViewShiftY + (int)(sample * scaleFactor);
        markerRect = new Rect(markX, markY, markX + markerDiameter, markY + markerDiameter);

        //check if visible within the current radargram
        if (canvasRect.contains(markX + markerDiameter, markY + markerDiameter) || canvasRect.contains(markX - markerDiameter, markY - markerDiameter)){
            isWithinBounds = true;
        }
        else{
            isWithinBounds = false;
        }
    }

    public void drawTextCentred(Canvas canvas, Paint paint, String text, float cx, float cy) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // exactCenterY is negative for text above the baseline, so subtracting it moves the
        // baseline down by half the text height and centres the text vertically on cy.
        canvas.drawText(text, cx, cy - bounds.exactCenterY(), paint);
    }

    public Rect getMarkerRect(){
        // Null until update() has run once with a non-null canvas rect.
        return markerRect;
    }
}
