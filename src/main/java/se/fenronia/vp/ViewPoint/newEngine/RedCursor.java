/*
 * Draws a red vertical cursor that marks the current measurement position on the radargram. Owners
 * pass in the canvas size, offsets, scroll and scale, update() turns the current trace into an x
 * position according to the trace source in MainActivity.prmView, and draw() paints the line over
 * the canvas height.
 */
package se.fenronia.vp.ViewPoint.newEngine;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import se.fenronia.vp.ViewPoint.MainActivity;

public class RedCursor {
    public int gameViewShiftX;
    public int gameViewShiftY = 0;
    Paint crossHairPaint;
    /**
     * Scroll offsets in screen pixels, subtracted after the trace number is scaled.
     */
    int hScroll = 0;
    int vScroll = 0;
    int cur_pos_X;
    int cur_pos;
    int lastTraceOnScreen = 0;
    int canvasWidth;
    int canvasHeight;
    float scaleFactor = 1;
    int xStart;
    int yStart = 0;
    public boolean isVisible = false;
    boolean cursorIsMovedBack = false;

    //region constructor
    public RedCursor(){
        crossHairPaint = new Paint();
        crossHairPaint.setColor(Color.RED);
        crossHairPaint.setStrokeWidth(5);
        setVisible(true);
    }
    //endregion

    public void setVisible(boolean isVisible){
        this.isVisible = isVisible;
    }

    public void setHScroll(int scroll){
        hScroll = scroll;
    }

    public void setVscroll(int scroll){
        vScroll = scroll;
    }

    public void setLastTraceOnScreen(int trace){
        lastTraceOnScreen = trace;
    }

    public void draw(Canvas canvas){
        if (isVisible) {
            canvas.drawLine(cur_pos_X, yStart, cur_pos_X, yStart + canvasHeight, crossHairPaint);
        }
    }

    public void setDimensionAndPosition(int canvasWidth, int canvasHeight, int xStart, int yStart, int GameView_shiftX, int GameView_shiftY){
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.xStart = xStart;
        this.yStart = yStart;
        gameViewShiftX = GameView_shiftX;
        gameViewShiftY = GameView_shiftY;
    }

    public void setScaleFactor(float scaleFactor){
        this.scaleFactor = scaleFactor;
    }

    public void update(){
        switch (MainActivity.prmView.t_source) {
            case 'W':
                // A zero interval would divide by zero, so the method returns and the x position
                // stays as it was.
                if (MainActivity.prmAnt.t_int_wheel == 0) return;

                // In wheel mode the trace is the wheel position times direction divided by the
                // wheel trace interval, using integer division and capped at the last trace on
                // screen; position 1000, direction 1 and interval 4 give 250, and with scale 2,
                // hScroll 100 and xStart 20 the x position is 20 + 400 - 100 = 320.
                cur_pos = Math.min(MainActivity.Server.curWheelPos * MainActivity.prmAnt.m_dir / MainActivity.prmAnt.t_int_wheel, lastTraceOnScreen);
                cur_pos_X = xStart + (int) (cur_pos * scaleFactor - hScroll);
                int currentTrace = MainActivity.prmView.channel[0].lastTrace;
                break;
            case 'M':
            case 'T':
                cur_pos = lastTraceOnScreen;
                cur_pos_X = xStart + (int)(cur_pos * scaleFactor - hScroll);
                break;
        }

        // Keeps the line between the canvas start and its width; a trace source other than 'W',
        // 'M' or 'T' leaves cur_pos_X unchanged but still clamps it.
        cur_pos_X = Math.max(xStart, cur_pos_X);
        cur_pos_X = Math.min(canvasWidth, cur_pos_X);
    }
}
