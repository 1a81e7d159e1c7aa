/*
 * Paints a horizontal ruler for a radargram into an off-screen bitmap. The ruler is labelled in
 * time or in distance, and an optional scroll-box strip sits beneath it. Setters store new view
 * values and raise parametersIsChanged only when a value differs from the cached previous one.
 * Either update() or the polling UpdateThread sees the flag and calls updateHscale(), which
 * repaints hScaleBitmap and copies it into bufferBitmap for draw() to blit.
 * setDimensionAndPosition must run first because it creates the bitmaps and the canvas that
 * painting needs, and destroy() recycles them.
 */
package se.fenronia.vp.ViewPoint.newEngine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.text.DecimalFormat;

import se.fenronia.vp.ViewPoint.Constants;
import se.fenronia.vp.ViewPoint.MainActivity;

public class HorizontalScaleRadargram {

    /**
     * hScaleWidth is the strip width in pixels and vScaleHeight the ruler height; the bitmap is
     * twice vScaleHeight tall, with the ruler in the upper half and the scroll box drawn in the
     * lower half.
     */
    int hScaleWidth;
    int vScaleHeight;

    /**
     * Top-left corner on the target canvas where draw() places the finished bitmap and where
     * hScaleRect starts.
     */
    int xStart;
    int yStart;

    public int gameViewShiftX;
    public int gameViewShiftY = 0;

    int currentChannel = 0;

    /**
     * Covers both halves of the bitmap, so its height is vScaleHeight * 2.
     */
    public Rect hScaleRect;

    /**
     * hScroll is a pixel offset subtracted from every tick position; scaleFactor is pixels per
     * trace in the pixel conversion methods.
     */
    int hScroll = 0;
    float scaleFactor = 1;

    Paint scalePaint;
    int scalePaintStrokeWidth = 3;
    Paint scaleTextPaint;

    public int scrollRectWidth;
    public int scrollRectHeight;

    /**
     * Left edge of the scroll box in pixels, kept within 0..maxScrollRectScroll by
     * setScrollBoxScroll and the auto-positioning code.
     */
    public int scrollBoxScroll = 0;
    public RectF scrollBoxRect = new RectF();

    /**
     * The scroll box is shown while this is true; the start time (ms) drives the timeout that
     * hides it again.
     */
    boolean scrollBoxMode = false;
    double scrollBoxModeStartTime = 0;

    /**
     * When false, setScrollBoxSize positions the box from firstTraceOnScreen; when true, the box
     * moves only through setScrollBoxScroll and its centre label is drawn.
     */
    boolean manualScrollMode = false;


    /**
     * Number of traces the scroll box width stands for, computed in setScrollBoxSize and also
     * checked by setScrollBoxMode.
     */
    float scrollBoxTraceWidth = 0;

    int lastCollectedTrace = 0;
    float scrollBoxFrameStroke = 6;
    String scrollBoxCenterText = "";

    int firstTraceOnScreen = 0;
    int lastTraceOnScreen = 0;


    float maxScrollRectScroll;

    /**
     * Measured from sample labels in the constructor: scaleTextWidth is the minimum pixel gap
     * between labelled ticks, and minScrollRectWidth lets the box hold a value with its unit.
     */
    int scaleTextWidth;
    int scaleTextHeight;
    int minScrollRectWidth;

    public Rect textBounds = new Rect();

    Paint scrollBoxPaintFrame;
    Paint scrollBoxPaint;
    Paint scrollBoxPaintBkg;

    Bitmap hScaleBitmap;

    public boolean isVisible = false;

    Bitmap.Config config = Bitmap.Config.ARGB_8888;


    private Canvas scaleCanvas;
    DecimalFormat formater;

    int hLineWidth;
    int smalHlineWidth;

    /**
     * Dirty flag polled by update() and UpdateThread; cleared just before each repaint.
     */
    boolean parametersIsChanged = false;

    /**
     * Cached previous inputs let setters ignore repeated identical values, which avoids needless
     * repaints.
     */
    float prevScaleFactor = 1;
    int prevHscroll = 0;
    int prevLastCollectedTrace = 0;
    int prevScrollRectWidth = 0;

    /**
     * Remembers whether the last paint showed the scroll box, so the paint after it hides can wipe
     * the strip once.
     */
    boolean prevScrollboxmode = false;

    int prevFirstTraceOnScreen ;
    int prevLastTraceOnScreen;

    /**
     * draw() blits this copy of the last finished paint rather than the bitmap being repainted.
     */
    Bitmap bufferBitmap;

    Paint backgroundPaint;

    boolean updateThreadIsRunning = false;



    /**
     * Polls every 16 ms while RadargramActivity.backgroundThreadIsRunning is true, hides the
     * scroll box 3000 ms after it was shown, and repaints when the dirty flag is set.
     */
    class UpdateThread implements Runnable {

        @Override
        public void run() {
            updateThreadIsRunning = true;
            while (RadargramActivity.backgroundThreadIsRunning.get()) {

                try {
                    Thread.sleep(16); //60 fps
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (scrollBoxMode) {
                    if (System.currentTimeMillis() >= (scrollBoxModeStartTime +3000) ) {
                        scrollBoxMode = false;
                        parametersIsChanged = true;
                    }
                }

                if (parametersIsChanged) {

                    // Clearing the flag before painting means a setter that fires during
                    // updateHscale() sets it again and causes a further pass instead of being
                    // lost.
                    parametersIsChanged = false;
                    updateHscale();
                }

            }
            updateThreadIsRunning = false;
        }
    }


    public HorizontalScaleRadargram(int currentChannel) {
        scalePaint = new Paint();
        scalePaint.setColor(Color.BLACK);
        scalePaint.setStyle(Paint.Style.STROKE);
        scalePaint.setStrokeWidth(scalePaintStrokeWidth);

        scrollBoxPaintFrame = new Paint();
        scrollBoxPaintFrame.setColor(Color.DKGRAY);
        scrollBoxPaintFrame.setStyle(Paint.Style.STROKE);
        scrollBoxPaintFrame.setStrokeWidth(scrollBoxFrameStroke);

        scrollBoxPaint = new Paint();
        scrollBoxPaint.setColor(Color.GRAY);

        scrollBoxPaintBkg = new Paint();
        scrollBoxPaintBkg.setColor(Color.LTGRAY);


        scaleTextPaint = new Paint();
        scaleTextPaint.setColor(Color.BLACK);
        scaleTextPaint.setTextSize(GameView.scaleTextSize);
        scaleTextPaint.setAntiAlias(true);
        scaleTextPaint.setTextAlign(Paint.Align.CENTER);
        // "999999.9" stands in for the widest expected label; its bounds set the text height used
        // for tick lengths and the width used as the minimum label spacing.
        scaleTextPaint.getTextBounds("999999.9", 0, 8, textBounds);
        scaleTextHeight = textBounds.height();
        scaleTextWidth = textBounds.width();
        Log.d("vscale_debug", "scaleTextHeight: " + scaleTextHeight);

        // Label plus unit suffix gives the smallest scroll box width that can still hold the
        // centre text.
        scaleTextPaint.getTextBounds("999999.9 [ft]", 0, 13, textBounds);
        minScrollRectWidth = textBounds.width();


        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);


        this.currentChannel = currentChannel;
        // Big ticks are half the text height and small ticks three quarters of that, e.g. text
        // height 20 gives 10 and 7 (7.5 truncated).
        hLineWidth = scaleTextHeight / 2;
        smalHlineWidth = (int)(hLineWidth * 0.75);



        // One decimal place, e.g. 12.34 prints as "12.3" and 5 as "5.0".
        formater = new DecimalFormat("##0.0");

    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }



    public void setCurrentChannel(int ch) {
        currentChannel = ch;
    }

    public android.graphics.Rect gethScaleRect() {
        return hScaleRect;
    }

    /**
     * Does nothing until setDimensionAndPosition has created the buffer and the strip is set
     * visible.
     */
    public void draw(Canvas canvas) {
        if (bufferBitmap!=null && isVisible) {
            canvas.drawBitmap(bufferBitmap, xStart, yStart, null);
        }

    }

    public void setScaleFactor(float scaleFactor_) {
        if (scaleFactor_ != prevScaleFactor) {
            scaleFactor = scaleFactor_;
            prevScaleFactor = scaleFactor;
            parametersIsChanged = true;
        }

    }

    public void setHscroll(int hscroll_) {
        if (hscroll_ != prevHscroll) {
            hScroll = hscroll_;
            prevHscroll = hScroll;
            parametersIsChanged = true;
        }
    }

    /**
     * Allocates new bitmaps and a new canvas on every call, so it must precede painting and should
     * be repeated on any size change.
     */
    public void setDimensionAndPosition(int width_,
                                        int height_,
                                        int x_,
                                        int y_,
                                        int gameViewShiftX,
                                        int gvShiftY) {
        hScaleWidth = width_;
        vScaleHeight = height_;
        xStart = x_;
        yStart = y_;
        this.gameViewShiftX = gameViewShiftX;
        gameViewShiftY = gvShiftY;

        hScaleRect = new Rect(xStart,
                yStart,
                hScaleWidth + xStart,
                yStart + vScaleHeight*2);


        hScaleBitmap = Bitmap.createBitmap(hScaleWidth,vScaleHeight*2, config);
        bufferBitmap = Bitmap.createBitmap(hScaleWidth,vScaleHeight*2, config);
        scaleCanvas = new Canvas(hScaleBitmap);

        parametersIsChanged = true;

    }

    /**
     * Shows the box only if it covers fewer traces than have been collected; scrollBoxTraceWidth
     * comes from the last setScrollBoxSize, e.g. 800 against 500 collected leaves it hidden and
     * resets manual mode.
     */
    public void setScrollBoxMode(boolean mode){
        if (mode && (scrollBoxTraceWidth < lastCollectedTrace )) {
            scrollBoxMode = mode;
            scrollBoxModeStartTime = System.currentTimeMillis();
            parametersIsChanged = true;
        }
        else {
            // if scrollbox is full or deleted, -> automanual scrollbox mode
            manualScrollMode = false;
        }

    }



    /**
     * Maps box position to a trace index as the fraction of travel times the traces beyond the box
     * width, e.g. scroll 150 of max 300, 2000 collected, box 400 traces gives 0.5 * 1600 = 800.
     */
    public int getCalculatedFirstTraceOnScreen() {

        return (int) (scrollBoxScroll / maxScrollRectScroll * (lastCollectedTrace - scrollBoxTraceWidth));
    }

    // main setter function
    public void setParameters(int firstTraceOnScreen_,
                              int lastTraceOnScreen_,
                              int lastCollectedTrace_) {

        // Flags a repaint only if at least one of the three values changed since the last call.
        if (prevFirstTraceOnScreen != firstTraceOnScreen_ ||
            prevLastTraceOnScreen != lastTraceOnScreen_ ||
            prevLastCollectedTrace != lastCollectedTrace_ )
        {

            firstTraceOnScreen = firstTraceOnScreen_;
            lastTraceOnScreen = lastTraceOnScreen_;
            lastCollectedTrace = lastCollectedTrace_;
            prevFirstTraceOnScreen = firstTraceOnScreen;
            prevLastTraceOnScreen = lastTraceOnScreen;
            prevLastCollectedTrace = lastCollectedTrace;
            parametersIsChanged = true;
        }

    }


    /**
     * Recomputes box size, travel range, centre label and, in auto mode, position; called from
     * updateHscale while the box is shown.
     */
    public void setScrollBoxSize() {
        scrollRectHeight = scaleTextHeight + (hLineWidth * 2);

        // Visible traces divided by scaleFactor, capped at the collected count, then raised to at
        // least the screen width in traces, e.g. width 1000, scaleFactor 2, traces 0..1000, 5000
        // collected gives min(500, 5000) = 500, max(500, 500) = 500.
        scrollBoxTraceWidth = Math.min((int)((lastTraceOnScreen - firstTraceOnScreen)/scaleFactor), lastCollectedTrace);
        scrollBoxTraceWidth = Math.max((int)(hScaleWidth / scaleFactor), scrollBoxTraceWidth);

        Log.d("scrollbox_debug", "setScrollBoxSize: " +
                                "\nscrollBoxTraceWidth: " + scrollBoxTraceWidth +
                                "\nlastCollectedTraces: " + lastCollectedTrace);

        // Float division because scrollBoxTraceWidth is a float: 500 / 5000 * 1000 gives 100 px,
        // then raised to minScrollRectWidth (say 180), leaving 820 px of travel.
        scrollRectWidth = (int) (scrollBoxTraceWidth / lastCollectedTrace * hScaleWidth);

        scrollRectWidth =  Math.max(minScrollRectWidth, scrollRectWidth);
        //append max delta scroll of scrollBox

        maxScrollRectScroll = hScaleWidth - scrollRectWidth;

        // setScrollBoxScroll(0) adds nothing, so a width change only re-clamps the position to the
        // new travel range and flags a repaint.
        if ( prevScrollRectWidth != scrollRectWidth) {
            prevScrollRectWidth = scrollRectWidth;
            setScrollBoxScroll(0);
        }

        //update scrollbox text
        double scaleUnit = 1;
        if(MainActivity.prmView.imperial) { scaleUnit = Constants.M_2_FT; }

        int firstTraceOnScolling;
        // Same mapping as getCalculatedFirstTraceOnScreen; the label then adds half a screen of
        // traces to get the value under the box centre.
        firstTraceOnScolling = (int) (scrollBoxScroll/ maxScrollRectScroll * (lastCollectedTrace - scrollBoxTraceWidth));
        // Sources other than wheel and time leave the previous label text unchanged.
        switch(MainActivity.prmView.t_source) {
            case Constants.TRIG_WHEEL:  //[DISTANCE]:
                scrollBoxCenterText = formater.format((firstTraceOnScolling + (hScaleWidth / 2 / scaleFactor)) * MainActivity.prmView.realDInt * scaleUnit) + MainActivity.prmView.getHorizontalScaleUnit();
                break;
            case Constants.TRIG_TIME: //[TIME]:
                scrollBoxCenterText = formater.format((firstTraceOnScolling + (hScaleWidth / 2 / scaleFactor)) * MainActivity.prmView.userTInt * scaleUnit) + MainActivity.prmView.getHorizontalScaleUnit();
                break;
        }
        // autocentering scrollbox if mode is auto ( != manual)

        if (!manualScrollMode) {
            prevScrollRectWidth = scrollRectWidth;

            // Auto mode places the box in proportion to the first visible trace, e.g. trace 2250
            // with 5000 collected and box width 500 gives 2250 / 4500 * 820 = 410, clamped to
            // 0..820.
            float scrollPoition_ = Math.max(0, ((float)firstTraceOnScreen /
                    (lastCollectedTrace - scrollBoxTraceWidth)
                    * maxScrollRectScroll));
            scrollBoxScroll = Math.min((int) maxScrollRectScroll, (int) scrollPoition_);
        }
    }




    /**
     * A red frame marks manual mode; dark gray marks auto mode.
     */
    public void setManualScrollMode(boolean newScrollboxmode) {
        if (newScrollboxmode) {
            scrollBoxPaintFrame.setColor(Color.RED);
        }
        else {
            scrollBoxPaintFrame.setColor(Color.DKGRAY);
        }


        manualScrollMode = newScrollboxmode;
        parametersIsChanged = true;
    }

    /**
     * Adds a relative delta rather than setting an absolute position, then clamps, e.g. at 800
     * with max 820, +50 ends at 820.
     */
    public void setScrollBoxScroll(int newScroll) {
           scrollBoxScroll = scrollBoxScroll + newScroll;
           scrollBoxScroll = Math.max(0, scrollBoxScroll);
           scrollBoxScroll = Math.min((int)maxScrollRectScroll, scrollBoxScroll);
           parametersIsChanged = true;
    }


    public void updateHscale() {

        if (scaleCanvas != null) {
            // Clears only the ruler half; the scroll strip below is wiped by eraseColor only on
            // the first paint after the box hides.
            scaleCanvas.drawRect(0,0,hScaleWidth,vScaleHeight,backgroundPaint);
            int height = vScaleHeight;


            if (scrollBoxMode) {
                setScrollBoxSize();

                    // The box is inset vertically by half the frame stroke so the stroke stays
                    // inside the strip, and offset by height into the lower half.
                    scrollBoxRect = new RectF(scrollBoxScroll,
                            (int)(scrollBoxFrameStroke/2) + height,
                            scrollBoxScroll + scrollRectWidth,
                            scrollRectHeight - (int)(scrollBoxFrameStroke/2) + height);


                scaleCanvas.drawRect(0,
                        height,
                        hScaleWidth,
                        scrollRectHeight + height,
                        scrollBoxPaintBkg);

                scaleCanvas.drawRoundRect(scrollBoxRect,0, 0, scrollBoxPaintFrame);


                // The fill covers the inner half of the frame stroke just drawn; manual mode draws
                // the frame again on top after the text.
                scaleCanvas.drawRoundRect(scrollBoxRect,0, 0, scrollBoxPaint);

                if (manualScrollMode) { // draw text if manual mode
                    scaleCanvas.drawText(scrollBoxCenterText,
                            scrollBoxScroll + scrollRectWidth / 2,
                            scrollRectHeight / 2 + scaleTextHeight / 2 + height,
                            scaleTextPaint);

                    //Draw line centered upper scrollbox border
                    scaleCanvas.drawRoundRect(scrollBoxRect,0, 0, scrollBoxPaintFrame);

                    // Notches at the top and bottom of the box centre mark the point the centre
                    // label refers to.
                    scaleCanvas.drawLine(
                            scrollBoxScroll + (scrollRectWidth / 2),
                            height,
                            scrollBoxScroll + (scrollRectWidth / 2),
                            height + hLineWidth,
                            scrollBoxPaintFrame);

                    scaleCanvas.drawLine(
                            scrollBoxScroll + scrollRectWidth / 2,
                            scrollRectHeight - hLineWidth + height,
                            scrollBoxScroll + scrollRectWidth / 2,
                            scrollRectHeight + height,
                            scrollBoxPaintFrame);
                }

            }
            else {
                if (prevScrollboxmode) { // erase scrollbox if 1-st rendering cycle
                    hScaleBitmap.eraseColor(0);
                    scaleCanvas.drawRect(0,0,hScaleWidth,vScaleHeight,backgroundPaint);
                }
            }

            prevScrollboxmode = scrollBoxMode;


            // Raised by half the stroke width so the full baseline stroke stays inside the bitmap.
            scaleCanvas.drawLine(0, vScaleHeight - scalePaintStrokeWidth / 2, hScaleWidth, vScaleHeight - scalePaintStrokeWidth / 2, scalePaint);

            formater = new DecimalFormat("##0.0");

            int scale;
            scale = hScroll;

            int nextHline = 0;
            double hLineValue = 0;
            double scaleUnit = 1;
            double microUnit = 0.1;

            // In imperial mode, label values are converted with FT_2_M before conversion to
            // pixels.
            if(MainActivity.prmView.imperial) { scaleUnit = Constants.FT_2_M; }

            switch (MainActivity.prmView.t_source) {

                // draw horizontal scale if data in time mode
                case Constants.TRIG_TIME: { //[TIME]:
                    hLineValue = 0.5;

                    microUnit = 0.1;
                    // Multiplies the label step by 10 until adjacent labels are at least
                    // scaleTextWidth apart, e.g. userTInt 1, scaleFactor 2: step 0.5 gives 2-1 = 1
                    // px, step 5 gives 10 px, step 50 gives 100 px, which stops at text width 80.
                    while (true) {
                        if ((calculateHorzontalPixelsFromTime(2 * hLineValue) - calculateHorzontalPixelsFromTime(1.0 * hLineValue)) < scaleTextWidth) {
                            hLineValue = hLineValue * 10;
                            microUnit = microUnit * 10;
                        } else break;
                    }

                    // First label at or after the left edge: hScroll / scaleFactor * userTInt - 1,
                    // rounded up to a step multiple, e.g. 300 / 2 * 1 - 1 = 149 becomes 50 * (1 +
                    // 2) = 150.
                    nextHline = Math.max(0, (int) (scale / scaleFactor * MainActivity.prmView.userTInt) - 1);
                    if (nextHline % hLineValue != 0) {
                        nextHline = (int) (hLineValue * (1 + (int) (nextHline / hLineValue)));
                    }

                    double indexH = 0;
                    double hValue = Math.max(nextHline, 0);

                    // biglines
                    while (indexH - scale < hScaleWidth) {
                        indexH = calculateHorzontalPixelsFromTime(hValue);
                        String text = formater.format(hValue);
                        // The centred text is placed 8 px above the top of its big tick.
                        scaleCanvas.drawText(text,
                                (float) (indexH - scale),
                                vScaleHeight - hLineWidth - 8,
                                scaleTextPaint);

                        //Draw line for big interval
                        scaleCanvas.drawLine(
                                (float) indexH - scale,
                                vScaleHeight - hLineWidth,
                                (float) indexH - scale,
                                vScaleHeight,
                                scalePaint);

                        hValue = hValue + hLineValue;
                    }

                    indexH = 0;
                    hValue = Math.max(nextHline, 0);

                    // smalllines
                    while (indexH - scale < hScaleWidth) {
                        indexH = calculateHorzontalPixelsFromTime(hValue);

                        scaleCanvas.drawLine((float) indexH - scale,
                                vScaleHeight - smalHlineWidth,
                                (float) indexH - scale,
                                vScaleHeight,
                                scalePaint);

                        hValue = hValue + microUnit;
                    }
                    break;

                }


                // draw horizontal scale if data in distance mode

                case Constants.TRIG_MANUAL:
                case Constants.TRIG_WHEEL: { //[DISTANCE]:
                    hLineValue = 0.5;

                    microUnit = 0.1;
                    while (true) {
                        // Same step search as the time case, with label values passed through
                        // scaleUnit before pixel conversion.
                        if ((calculateHorzontalPixelsFromDistance(hLineValue * scaleUnit * 2) - calculateHorzontalPixelsFromDistance(hLineValue * scaleUnit * 1.0)) < scaleTextWidth) {
                            hLineValue = hLineValue * 10;
                            microUnit = microUnit * 10;
                        } else break;
                    }

                    nextHline = Math.max(0, (int) (scale / scaleFactor * MainActivity.prmView.realDInt) - 1);
                    if (nextHline % hLineValue != 0) {
                        nextHline = (int) (hLineValue * (1 + (int) (nextHline / hLineValue)));
                    }

                    double indexH = 0;
                    double hValue = Math.max(nextHline, 0);

                    // biglines
                    while (indexH - scale < hScaleWidth) {

                        indexH = calculateHorzontalPixelsFromDistance(hValue * scaleUnit);
                        String text = formater.format(hValue);
                        scaleCanvas.drawText(text,
                                (float) (indexH - scale),
                                vScaleHeight - hLineWidth  - 8,
                                scaleTextPaint);

                        //Draw line for big interval
                        scaleCanvas.drawLine(
                                (float) indexH - scale,
                                vScaleHeight - hLineWidth,
                                (float) indexH - scale,
                                vScaleHeight,
                                scalePaint);

                        hValue = hValue + hLineValue;
                    }

                    indexH = 0;
                    hValue = Math.max(nextHline, 0);

                    // smalllines
                    while (indexH - scale < hScaleWidth) {
                        indexH = calculateHorzontalPixelsFromDistance(hValue * scaleUnit);

                        scaleCanvas.drawLine((float) indexH - scale,
                                vScaleHeight - smalHlineWidth,
                                (float) indexH - scale,
                                vScaleHeight,
                                scalePaint);

                        hValue = hValue + microUnit;
                    }

                    break;
                }
            }

            // Takes a mutable copy only after painting has finished, so draw() switches to the new
            // frame in one reference change.
            bufferBitmap = hScaleBitmap.copy(hScaleBitmap.getConfig(), true);

        }


    }

    /**
     * Distance divided by realDInt, times scaleFactor, truncated, e.g. 10 / 0.05 * 2 = 400 px.
     */
    public int calculateHorzontalPixelsFromDistance(double distance_in_meters) {

        return (int) (distance_in_meters / MainActivity.prmView.realDInt * scaleFactor);
    }

    /**
     * Time divided by userTInt, times scaleFactor, truncated, e.g. 100 / 1 * 2 = 200 px.
     */
    public int calculateHorzontalPixelsFromTime(double time_in_microseconds) {

        return (int) (time_in_microseconds / MainActivity.prmView.userTInt * scaleFactor);
    }


    /**
     * Paints at once on the calling thread, then flags another pass for the poller.
     */
    public void hideSlider() {
        scrollBoxMode = false;
        updateHscale();
        parametersIsChanged = true;
    }


    /**
     * Frame-driven version of the UpdateThread loop with a shorter 1500 ms scroll box timeout.
     */
    public void update() {
        if (scrollBoxMode) {
            if (System.currentTimeMillis() >= (scrollBoxModeStartTime + 1500) ) {
                scrollBoxMode = false;
                parametersIsChanged = true;
            }
        }
        if (parametersIsChanged) {

            parametersIsChanged = false;
            updateHscale();

        }
    }

    /**
     * Starts a new thread on every call.
     */
    public void runUpdateThread() {
        Thread updateThread = new Thread(new UpdateThread());
        updateThread.start();
    }

    /**
     * After this, draw() skips painting because bufferBitmap is null.
     */
    public void destroy(){
        if (hScaleBitmap != null) {
            hScaleBitmap.recycle();
            hScaleBitmap = null;
        }
        if (bufferBitmap != null) {
            bufferBitmap.recycle();
            bufferBitmap = null;
        }
    }


}
