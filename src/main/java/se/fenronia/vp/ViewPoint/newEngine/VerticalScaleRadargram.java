/*
 * Renders a vertical scale for one radargram channel into an offscreen bitmap: ticks at depth or
 * time steps with every fifth one labelled, a rotated soil-velocity label and, in zero-level edit
 * mode, a red zero-level marker. Most inputs come from the static MainActivity.prmView.
 * setDimensionAndPosition must run first. Setters only mark the scale dirty, update() redraws it
 * through updateVScale, and draw() copies the last finished bitmap to the caller's canvas at
 * xStart, yStart while visible.
 */
package se.fenronia.vp.ViewPoint.newEngine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.text.DecimalFormat;

import se.fenronia.vp.ViewPoint.Constants;
import se.fenronia.vp.ViewPoint.MainActivity;

public class VerticalScaleRadargram {
    public int gameViewShiftX;
    public int gameViewShiftY = 0;
    int xStart;
    int vScaleWidth, vScaleHeight;
    int vScroll=0;
    float scaleFactor = 1.0f;
    Bitmap vScaleBitmap;
    Bitmap bufferBitmap;
    Bitmap rotateBitmap;

    private Canvas vScaleCanvas;
    private Canvas rotateCanvas;

    //Paints
    Paint scalePaint;
    Paint scaleTextPaint;
    Paint soilVelPaint;
    Paint firstArrivalPaint;
    Paint backgroundPaint;
    int hLineWidth, smallHLineWidth;

    int scalePaintStrokeWidth = 3;//pixels
    int scaleTextHeight, scaleTextWidth;

    //Vertical scaling
    int yStart = 0;
    public Rect vScaleRect;
    public Rect textBounds = new Rect();
    public Rect textBoundsSoil = new Rect();
    int currentChannel;

    public boolean isVisible = false;
    boolean changeZeroLevelMode = false;

    boolean initiated = false;
    boolean parametersIsChanged= false;

    Bitmap.Config bitmapConfig;

    DecimalFormat formatter;

    boolean hasBeenDrawn = false;
    /**
     * These start at 0, so the first non-zero scale factor counts as a change, while setting 0 at
     * first is ignored as unchanged.
     */
    float prevScaleFactor = 0.0f;
    int prevVScroll = 0;

    /**
     * Soil velocity the rotated label was last rendered for; the label is rebuilt only when
     * prmView.soilVelocity differs.
     */
    float mSoil = 0f;


    public VerticalScaleRadargram(int channel){
        //The paint for the scaling lines
        scalePaint = new Paint();
        scalePaint.setColor(Color.BLACK);
        scalePaint.setStyle(Paint.Style.STROKE);
        scalePaint.setStrokeWidth(scalePaintStrokeWidth);
        //The paint for the scale labels
        scaleTextPaint = new Paint();
        scaleTextPaint.setColor(Color.BLACK);
        scaleTextPaint.setTextSize(GameView.scaleTextSize);
        scaleTextPaint.setAntiAlias(true);
        scaleTextPaint.setTextAlign(Paint.Align.RIGHT);
        // This sample label fixes scaleTextHeight, which sets the label spacing and the tick
        // lengths; e.g. a 20 px text height gives 10 px long ticks and 7 px short ones.
        String maxlength = "99,99";
        scaleTextPaint.getTextBounds(maxlength, 0, 5, textBounds);
        scaleTextPaint.setAntiAlias(true);
        scaleTextHeight = textBounds.height();
        scaleTextWidth = textBounds.width();

        //The paint for the soil velocity
        soilVelPaint = new Paint();
        soilVelPaint.setColor(Color.RED);
        soilVelPaint.setAntiAlias(true);
        soilVelPaint.setTextSize(GameView.scaleTextSize-4);
        soilVelPaint.setTextAlign(Paint.Align.RIGHT);
        maxlength = "99999[m/mus]";
        soilVelPaint.getTextBounds(maxlength, 0, 12, textBoundsSoil);

        //The paint for zeroline
        firstArrivalPaint = new Paint();
        firstArrivalPaint.setColor(Color.RED);
        firstArrivalPaint.setStyle(Paint.Style.STROKE);
        firstArrivalPaint.setStrokeWidth(scalePaintStrokeWidth);
        hLineWidth = scaleTextHeight/2;
        smallHLineWidth = (int)(hLineWidth*0.75);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);

        currentChannel = channel;
        bitmapConfig = Bitmap.Config.ARGB_8888;



    }

    public void setVisible(boolean visible){
        this.isVisible = visible;
    }

    public void setCurrentChannel(int channel){
        this.currentChannel = channel;
    }

    public void draw(Canvas c){
        if (bufferBitmap != null && isVisible)  {
            c.drawBitmap(bufferBitmap, xStart, yStart, null);
        }
    }

    public void setScaleFactor(float sf){
        // Compares against the last value set rather than the current one, so repeating a value
        // does not force a redraw.
        if (prevScaleFactor != sf) {
            scaleFactor = sf;
            prevScaleFactor = sf;
            parametersIsChanged = true;
        }
    }

    public void setVScroll(int vs){
        if (prevVScroll != vs) {
            vScroll = vs;
            prevVScroll = vs;
            parametersIsChanged = true;
        }
    }

    public Rect getVScaleRect() {
        return vScaleRect;
    }

    /**
     * Each call toggles edit mode; the green background shows it on screen, and setZeroLevel acts
     * only while it is on.
     */
    public void enableChangeZeroLevelChangeMode(){
        if(changeZeroLevelMode == false){
            backgroundPaint.setColor(Color.GREEN);
            changeZeroLevelMode = true;
        }
        else{
            backgroundPaint.setColor(Color.WHITE);
            changeZeroLevelMode = false;
        }
        parametersIsChanged = true;
    }

    /**
     * z is a vertical move in scale pixels; dividing by scaleFactor turns it into samples because
     * marks sit at sample * scaleFactor. The result is clamped to [0, eth_smp / 2] and truncated
     * to short; e.g. zero_lev 100, z = 30 and scale factor 2 give 115.
     */
    public void setZeroLevel(float z) {
        if (changeZeroLevelMode) {
            float mZeroLevel = MainActivity.prmView.channel[currentChannel].zero_lev;
            mZeroLevel = Math.max(0,mZeroLevel+z/scaleFactor);
            float max = MainActivity.prmView.eth_smp/2f;
            mZeroLevel = Math.min(mZeroLevel, max);
            short zeroLevel = (short)mZeroLevel;
            MainActivity.prmView.channel[currentChannel].zero_lev = zeroLevel;
            if (MeasurementFunctions.projectType != MeasurementFunctions.ProjectType.FILE_MODE) {
                MainActivity.prmView.userZeroLevel[currentChannel] = zeroLevel;
            }
            parametersIsChanged = true;
        }

    }

    /**
     * Until this runs, initiated is false and update() draws nothing; each call also replaces the
     * drawing bitmap.
     */
    public void setDimensionAndPosition(int width, int height, int xPos, int yPos, int gameShX, int gameShY){
        vScaleWidth = width;
        vScaleHeight = height;
        xStart = xPos;
        yStart = yPos;
        gameViewShiftX = gameShX;
        gameViewShiftY = gameShY;
        vScaleRect = new Rect(xStart,yStart,xStart+vScaleWidth,yStart+vScaleHeight);
        initiated = true;
        parametersIsChanged = true;
        vScaleBitmap = Bitmap.createBitmap(width, height, bitmapConfig);
        vScaleCanvas = new Canvas(vScaleBitmap);

    }

    public void updateVScale(){

        // A zero sample frequency skips drawing, and hasBeenDrawn = false makes update() retry on
        // its next call.
        if (MainActivity.prmView.channel[currentChannel].smpFrequency == 0){
            hasBeenDrawn = false;
            return;
        }

        // Each pass draws into a new bitmap that becomes bufferBitmap only at the end, so
        // bufferBitmap always holds the last complete scale.
        vScaleBitmap = Bitmap.createBitmap(vScaleWidth, vScaleHeight, bitmapConfig);
        vScaleCanvas = new Canvas(vScaleBitmap);
        vScaleCanvas.drawRect(0,0,vScaleWidth, vScaleHeight, backgroundPaint);
        //Draw outer vertical line
        vScaleCanvas.drawLine(vScaleWidth-scalePaintStrokeWidth/2f,0,vScaleWidth-scalePaintStrokeWidth/2f,vScaleHeight,scalePaint);

        if(bufferBitmap == null) bufferBitmap = Bitmap.createBitmap(vScaleWidth, vScaleHeight, bitmapConfig);

        // The soil-velocity label is re-rendered only when the velocity changes. rotateBitmap is
        // sized from the label's bounds and reused while that size still matches.
        if (mSoil != MainActivity.prmView.soilVelocity) {
            String soil;
            soil = MainActivity.prmView.formatSoilVelocity(MainActivity.prmView.soilVelocity) + MainActivity.prmView.getSpeedUnit();
            soil += "  " + MainActivity.prmView.getDiElectricConstant(MainActivity.prmView.soilVelocity);
            soilVelPaint.getTextBounds(soil, 0, soil.length(), textBoundsSoil);
            if (rotateBitmap == null || rotateBitmap.getWidth() != textBoundsSoil.height() || rotateBitmap.getHeight() != textBoundsSoil.width()) {
                rotateBitmap = Bitmap.createBitmap(textBoundsSoil.height(), (int)(textBoundsSoil.width()*1.0), bitmapConfig);
                rotateCanvas = new Canvas(rotateBitmap);
            }
            rotateBitmap.eraseColor(Color.WHITE);

            rotateCanvas.save();
            // Right alignment ends the text at the origin, so after the -90 degree turn it runs
            // from the bottom of rotateBitmap to the top. That is why the bitmap is the label's
            // height wide and its width tall.
            rotateCanvas.rotate(-90);
            rotateCanvas.drawText(soil,0,textBoundsSoil.height()-5,soilVelPaint);
            rotateCanvas.restore();

            mSoil = MainActivity.prmView.soilVelocity;
        }

        //Parameters for the scale
        float startDepth = 0f;
        float deltaDepth = 0.01f;
        double scalePixPos;
        int scalePixMarkSpacing=0;
        int scalePixSubMarkSpacing=0;
        // Unlabelled ticks are a fifth of the labelled step (0.002 against 0.01, both scaled by 10
        // together), so every fifth tick lands on a labelled value.
        float deltaSubDepth = 0.002f;
        float currentDepth;
        double a = 1.0;//used for imperial units

        //Change depth between marks, until they are not too dense
        for(int i=0; i < 10; i++){
            switch(MainActivity.prmView.vertScaleType){
                case 0:
                    // In imperial mode the depth is multiplied by Constants.FT_2_M before
                    // conversion to samples, while the labels show the unmultiplied value.
                    if(MainActivity.prmView.imperial){
                        a = Constants.FT_2_M;
                    }
                    scalePixMarkSpacing = (int) (MainActivity.prmView.calculateSampleFromDepth(deltaDepth*a*1,currentChannel)*scaleFactor);
                    scalePixSubMarkSpacing = (int) (MainActivity.prmView.calculateSampleFromDepth(deltaDepth*a*2,currentChannel)*scaleFactor);
                    break;
                case 1:
                    scalePixMarkSpacing = (int) (MainActivity.prmView.calculateSampleFromTimeTwo(deltaDepth*1,currentChannel)*scaleFactor);
                    scalePixSubMarkSpacing = (int) (MainActivity.prmView.calculateSampleFromTimeTwo(deltaDepth*2,currentChannel)*scaleFactor);
                    break;
            }

            // s is the pixel gap between two consecutive labelled marks. It must exceed two text
            // heights and be at least ten stroke widths (30 px); e.g. if 0.01 gives 5 px and 0.1
            // gives 50 px, a 20 px text height accepts 0.1.
            double s = scalePixSubMarkSpacing - scalePixMarkSpacing;
            if ((s > (2.0 * scaleTextHeight)) && (s >= (10 * scalePaintStrokeWidth))) {
                break;
            }else{
                deltaDepth = deltaDepth *10f;
                deltaSubDepth = deltaSubDepth *10f;
            }

        }

        // Steps of 1 or more get whole-number labels, steps of 0.1 get one decimal, and finer
        // steps get two decimals.
        if (Math.round(deltaDepth) >= 1){
            formatter = new DecimalFormat("##0");
        }
        else if (Math.round(deltaDepth*10f) >= 1){
            formatter = new DecimalFormat("##0.0");
        }
        else{
            formatter = new DecimalFormat("##0.00");
        }

        int i = 0;

        currentDepth = startDepth;
        scalePixPos = 0;
        // Walks ticks down from depth 0. Ticks scrolled above the top land at negative y and are
        // clipped. The test uses the previous tick's position, so one tick past the bottom edge
        // may also be drawn.
        while(scalePixPos-vScroll < vScaleHeight) {
            switch(MainActivity.prmView.vertScaleType) {
                case 0:
                    scalePixPos = MainActivity.prmView.calculateSampleFromDepth(currentDepth*a, currentChannel)*scaleFactor;
                    break;
                case 1:
                    scalePixPos = MainActivity.prmView.calculateSampleFromTimeTwo(currentDepth,currentChannel)*scaleFactor;
                    break;
            }

            //Every fifth mark is a long, labelled one
            if (i % 5 == 0) {
                String scaleText = formatter.format(currentDepth);

                // Labels are right-aligned just left of the long tick and centred vertically on
                // it.
                drawTextCentred(vScaleCanvas,scaleTextPaint,scaleText,vScaleWidth-hLineWidth,(float)(scalePixPos-vScroll));
                vScaleCanvas.drawLine(vScaleWidth-hLineWidth,(float)scalePixPos-vScroll,vScaleWidth,(float)scalePixPos-vScroll,scalePaint);


            } else {
                vScaleCanvas.drawLine(vScaleWidth-smallHLineWidth,(float)scalePixPos-vScroll,vScaleWidth,(float)scalePixPos-vScroll,scalePaint);
            }
            currentDepth += deltaSubDepth;
            i++;
        }

        if (changeZeroLevelMode){
            // zero_lev is in samples, so multiplying by scaleFactor and subtracting vScroll places
            // it on the same pixel rows as the ticks.
            double zeroLevelY = MainActivity.prmView.channel[currentChannel].zero_lev*scaleFactor;
            vScaleCanvas.drawLine(vScaleWidth-hLineWidth,(float)zeroLevelY-vScroll,vScaleWidth,(float)zeroLevelY-vScroll,firstArrivalPaint);
        }
        vScaleCanvas.drawBitmap(rotateBitmap, 0, vScaleHeight/2f - rotateBitmap.getHeight()/2f, null);
        bufferBitmap = vScaleBitmap;
        prevScaleFactor = scaleFactor;
        hasBeenDrawn = true;
    }

    /**
     * exactCenterY is measured from the baseline and is negative for text above it, so subtracting
     * it puts the text's visual centre at cy. This overwrites the shared textBounds field.
     */
    public void drawTextCentred(Canvas canvas, Paint paint, String text, float cx, float cy) {
        paint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText(text, cx, cy - textBounds.exactCenterY(), paint);
    }

    public void update(){
        // Redraws only when dirty and positioned. The flag is cleared before the pass, so a change
        // made during it triggers another pass, and set again when the draw was skipped, so a
        // skipped draw is retried on the next call.
        if (parametersIsChanged && initiated) {
            parametersIsChanged = false;
            updateVScale();
            if (!hasBeenDrawn){
                parametersIsChanged = true;
            }
        }
    }

    /**
     * Once these are recycled, draw() shows nothing until updateVScale builds a new buffer.
     */
    public void destroy(){
        if (vScaleBitmap != null) {
            vScaleBitmap.recycle();
            vScaleBitmap = null;
        }
        if (bufferBitmap != null){
            bufferBitmap.recycle();
            bufferBitmap = null;
        }

    }
}
