/*
 * Draws up to four Radargram panes on a SurfaceView, with a horizontal scale, two vertical scales,
 * a cross-hair and a red cursor; setChannel picks one of five layouts. surfaceCreated starts the
 * MainThread and builds four fresh radargrams. surfaceChanged sizes the off-screen bitmaps and
 * lays out the panes, and surfaceDestroyed joins the thread, recycles the bitmaps and sets the
 * radargram array to null. update() copies scroll positions from radargrams 0 and 1 to the scales,
 * cursors, hyperbolas and the second radargram pair. A separate UpdateThread ticks the scales,
 * cross-hair and marker layers about every 16 ms while holding a lock on this view. draw() paints
 * either the trace-mode view or the panes; when a manual or marker-triggered screenshot is
 * pending, it renders the scene into a bitmap and writes it as a JPEG on a background thread.
 */
package se.fenronia.vp.ViewPoint.newEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;

import se.fenronia.vp.ViewPoint.Constants;
import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.R;
import se.fenronia.vp.ViewPoint.TraceModeHandler;
import se.fenronia.vp.ViewPoint.UDP_Server;
import se.fenronia.vp.ViewPoint.UiTalkerInterface;

/**
 * Registers itself as the SurfaceHolder.Callback in the constructor, so the surface lifecycle
 * drives when the render thread starts and stops and when layout happens.
 */
public class GameView  extends SurfaceView implements SurfaceHolder.Callback{

    /**
     * Created in the constructor but started only in surfaceCreated. surfaceDestroyed joins it and
     * sets it to null, so surfaceCreated makes a new one when the surface comes back.
     */
    private MainThread thread;

    /**
     * Indices 0 and 1 are built for channels 0 and 1, and indices 2 and 3 are a second pair for
     * the same two channels, shown only in layouts 3 and 4. The array is replaced in
     * surfaceCreated and set to null in surfaceDestroyed.
     */
    public Radargram[] radargrams = new Radargram[4];
    /**
     * Left scales for the top and bottom pane. In the single-channel layouts only one of them is
     * visible, and both share the full-height bounds.
     */
    public VerticalScaleRadargram[] verticalScaleRadargrams = new VerticalScaleRadargram[2];
    public HorizontalScaleRadargram horizontalScaleRadargram;
    public CrossHair crossHair;
    public RedCursor redCursor;
    /**
     * Multiplier from trace or sample index to pixels: scroll offsets are index times scaleFactor,
     * and screen positions are divided by it to get indices back. zoom keeps it between
     * minScaleFactor and 9.
     */
    public float scaleFactor = 1f;
    /**
     * Layout index passed to setChannel, from 0 to 4. Layouts 0 and 1 show one channel, layout 2
     * stacks both channels, and layouts 3 and 4 stack a pair of radargrams for dual view.
     */
    public int currentChannel = 0;
    public float minScaleFactor = 1f;
    /**
     * Passed to every Radargram constructor in surfaceCreated, so setBufferSize must be called
     * before the surface is created or the radargrams get size 0.
     */
    public int bufferSize = 0;
    /**
     * setChannel sets x and y to the same measured label width. x is the width of the left scale
     * column and y the height of the top scale strip, and every pane is offset by them.
     */
    int x;
    int width;
    int height = 0;

    /**
     * screenShotFlag asks for a manual capture on the next draw. autoScreenShotFlag asks for a
     * capture once the marker with the stored id has been drawn. draw clears both after it saves.
     */
    boolean screenShotFlag = false;
    boolean autoScreenShotFlag = false;
    /**
     * When false, setChannel leaves radargrams 2 and 3 untouched, layouts 3 and 4 change nothing,
     * and zoom skips those two radargrams.
     */
    boolean dualViewModeIsEnabled = true;
    /**
     * Static, and recomputed in update from radargrams 0 and 1 whenever neither of them is in a
     * buffer jump.
     */
    public static boolean backScrolling;
    /**
     * backgroundBitmap is the off-screen target that captures are drawn into. screenShotBitmap
     * holds a copy only while it is handed to the saving thread, and is null again right after.
     */
    Bitmap backgroundBitmap;
    Bitmap screenShotBitmap;
    Canvas screenShotCanvas;
    Paint paint;
    Paint whitePaint;
    Paint hScaleUnitPaint;
    Paint vScaleUnitPaint;
    Paint textPaint;
    /**
     * Static, so each GameView constructor overwrites it for every instance, and setChannel
     * measures the gutter label with it.
     */
    public static int scaleTextSize;
    Paint scaleTextPaint;



    /**
     * Set true once surfaceChanged has laid out the panes for the current size.
     */
    boolean init = false;

    int y = 0;

    public static UiTalkerInterface uiTalkerInterface;

    /**
     * Top-left pixel offset of each radargram's pane, indexed like radargrams. setChannel writes
     * only the entries of the panes its layout shows, and the profile name labels are placed from
     * them.
     */
    public int[] xShift = new int[]{0,0,0,0};
    public int[] yShift = new int[]{0,0,0,0};

    /**
     * Radargram indices that feed the scroll of vertical scale 0 and vertical scale 1 in update.
     * Layout 3, for example, maps them to radargrams 0 and 2.
     */
    public int[] visibleChannels = new int[2];

    /**
     * These three are cached in update from radargrams 0 and 1, taking the larger of the two
     * values each time.
     */
    int lastTraceOnScreen = 0;
    int firsTraceOnScreen = 0;
    int lastCollectedTrace = 0;
    int prevTrace = 0;
    /**
     * When true, update and draw hand their work to traceModeHandler instead of the panes.
     */
    boolean traceViewMode = false;
    /**
     * Marker id that an automatic screenshot waits for. null marks a manual screenshot, which also
     * selects the save folder.
     */
    String id = null;

    Paint profileNameTextPaint;

    /**
     * Sets up paints and scale objects only. Radargrams are created in surfaceCreated and
     * positioned in surfaceChanged, once the surface exists.
     */
    public GameView(Context context, AttributeSet attrs){
        super(context, attrs);
        // Nothing is laid out here: the surface size first arrives in surfaceChanged.
        GameView.this.getHolder().addCallback(this);
        thread = new MainThread(getHolder(), this);
        setFocusable(true);
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.colorPrimary, null));
        paint.setStrokeWidth(6);

        whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);

        // Static text size shared by the scale label measurement in setChannel and both unit
        // paints, whose size setChannel later overrides.
        scaleTextSize = getResources().getDimensionPixelSize(R.dimen.small_text);

        hScaleUnitPaint = new Paint();
        hScaleUnitPaint.setColor(Color.BLACK);
        hScaleUnitPaint.setTextSize(scaleTextSize);
        hScaleUnitPaint.setTextAlign(Paint.Align.RIGHT);
        hScaleUnitPaint.setStrokeWidth(3);

        vScaleUnitPaint = new Paint();
        vScaleUnitPaint.setColor(Color.BLACK);
        vScaleUnitPaint.setTextSize(scaleTextSize);
        vScaleUnitPaint.setTextAlign(Paint.Align.LEFT);

        textPaint = new Paint();
        textPaint.setColor(Color.RED);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.medium_text));
        textPaint.setTextAlign(Paint.Align.RIGHT);

        profileNameTextPaint = new Paint();
        profileNameTextPaint.setColor(Color.WHITE);
        profileNameTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.large_text));
        profileNameTextPaint.setTextAlign(Paint.Align.CENTER);
        profileNameTextPaint.setAntiAlias(true);

        verticalScaleRadargrams[0] = new VerticalScaleRadargram(0);
        verticalScaleRadargrams[1] = new VerticalScaleRadargram(1);
        horizontalScaleRadargram = new HorizontalScaleRadargram(0);
        crossHair = new CrossHair(0);
        redCursor = new RedCursor();

        // Created here and given the canvas size in surfaceChanged.
        traceModeHandler = new TraceModeHandler();
    }

    public Rect getPreviousProfileNameRect(){
        return previousProfileNameRect;
    }

    public void setBufferSize(int size){
        bufferSize = size;
    }

    /**
     * Takes effect on the next zoom, which clamps scaleFactor to it. setChannel triggers one
     * through zoom(1f, -1, -1).
     */
    public void setMinScaleFactor(float minScaleFactor){
        this.minScaleFactor = minScaleFactor;
    }

    /**
     * Writes a static field, so every GameView shares the last interface set.
     */
    public void setUiTalkerInterface(UiTalkerInterface theView){
        uiTalkerInterface = theView;
    }



    /**
     * Builds a new thread if needed, because a Thread cannot be started twice and surfaceDestroyed
     * sets it to null.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("new_radargram_debug","surfaceCreated ");
        if (thread == null) {
            thread = new MainThread(getHolder(), this);
        }
        thread.setRunning(true);
        thread.start();

        // surfaceDestroyed sets the array to null, so a new array is needed before the four
        // radargrams are rebuilt.
        if (radargrams == null) {
            radargrams = new Radargram[4];
        }
        // All four start hidden, and setChannel, called from surfaceChanged, decides which become
        // visible and where. Indices 2 and 3 reuse channels 0 and 1.
        radargrams[0] = new Radargram(bufferSize, 0);
        radargrams[0].isVisible = false;
        radargrams[1] = new Radargram(bufferSize, 1);
        radargrams[1].isVisible = false;
        radargrams[2] = new Radargram(bufferSize, 0);
        radargrams[2].isVisible = false;
        radargrams[3] = new Radargram(bufferSize, 1);
        radargrams[3].isVisible = false;
    }

    /**
     * Runs with the real surface size after surfaceCreated, and again on every size change.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.width = width;
        this.height = height;
        Log.d("new_radargram_debug","t: " + (RadargramActivity.displayHeight - height));
        Log.d("new_radargram_debug","height: " + height + ", width = " + width);
        // Both bitmaps are reallocated at full surface size in ARGB_8888, 4 bytes per pixel, so a
        // 1920×1080 surface takes about 8.3 MB for each.
        backgroundBitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        screenShotBitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        // This canvas draws into backgroundBitmap. screenShotBitmap is only filled by copying that
        // bitmap when a capture is saved.
        screenShotCanvas = new Canvas(backgroundBitmap);

        // Re-lays out the stored layout with the new width and height. It needs the radargrams
        // that surfaceCreated built.
        setChannel(currentChannel);
        init = true;
        // Trace mode gets the whole surface, not the area inside the scales.
        traceModeHandler.setCanvasDimensions(width, height);
    }

    public void startAllObjectUpdatesThreads(){
        runUpdateThread();
    }

    /**
     * Every call starts one more UpdateThread. Each one loops until
     * RadargramActivity.backgroundThreadIsRunning turns false.
     */
    public void runUpdateThread(){
        Thread UpdateThread = new Thread(new UpdateThread());
        UpdateThread.start();
    }
    /**
     * Background ticker for the scales, the cross-hair, the hyperbolas and the marker layers, kept
     * apart from the per-frame update().
     */
    class UpdateThread implements Runnable{

        @Override
        public void run() {
            while(RadargramActivity.backgroundThreadIsRunning.get()) {
                try {
                    // Sleeps about 16 ms per pass, close to 60 passes a second, before taking the
                    // lock. An interrupt is only printed and the loop goes on.
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Holds the same lock that surfaceDestroyed takes while it destroys the radargrams
                // and sets the array to null, so a pass sees either the full set or null.
                synchronized (GameView.this) {
                if (radargrams == null) {
                    continue;
                }
                horizontalScaleRadargram.update();
                verticalScaleRadargrams[0].update();
                verticalScaleRadargrams[1].update();
                crossHair.update();

                // Only radargrams 0 and 1 carry hyperbolas here, and their marker layers are
                // ticked only when a hyperbola exists.
                if (radargrams[0] != null) {
                    if (radargrams[0].hyperbola != null) {
                        radargrams[0].hyperbola.update();
                        radargrams[0].markerLayer.update();
                    }
                }

                if (radargrams[1] != null) {
                    if (radargrams[1].hyperbola != null) {
                        radargrams[1].hyperbola.update();
                        radargrams[1].markerLayer.update();
                    }
                }

                // Radargrams 2 and 3 get only their marker layers ticked.
                if (radargrams[2] != null) {
                    radargrams[2].markerLayer.update();
                }

                if (radargrams[3] != null) {
                    radargrams[3].markerLayer.update();
                }
                }

            }
        }
    }

    /**
     * Positions and shows the panes, scales, cross-hair and red cursor for one layout, then
     * re-applies the clamped zoom. It needs width, height and the four radargrams, as
     * surfaceChanged ensures. Any index outside 0 to 4 changes no layout but is still stored.
     */
    public void setChannel(int channelIndex){
        Log.d("set_channel_debug", "channel: " + channelIndex);


        Rect bounds = new Rect();
        scaleTextPaint = new Paint();
        scaleTextPaint.setTextSize(scaleTextSize);
        scaleTextPaint.setAntiAlias(true);
        scaleTextPaint.setTextAlign(Paint.Align.RIGHT);
        // The gutter size is the pixel width of a sample scale label, so the left column and the
        // top strip grow with scaleTextSize.
        scaleTextPaint.getTextBounds("__000,0", 0, "__000,0".length(), bounds);
        x = bounds.width();
        // y takes the same width as x, which makes the top-left corner square.
        y = bounds.width();

        // Unit text is 35% of the gutter size, so a 120 px gutter gives 42 px text.
        int textSize = (int)(y*0.35);
        vScaleUnitPaint.setTextSize(textSize);
        vScaleUnitPaint.setAntiAlias(true);
        hScaleUnitPaint.setTextSize((int)(y*0.35));
        hScaleUnitPaint.setAntiAlias(true);

        Log.d("set_channel_debug", "x: " + x);


        switch (channelIndex){
            // Layout 0: channel 0 alone fills the area to the right of the x column and below the
            // y strip. Radargram 1 gets the same bounds but stays hidden.
            case 0:
                radargrams[0].setScreenDimension(width,height, width-x,height-y,x,y);
                radargrams[1].setScreenDimension(width,height, width-x,height-y,x,y);
                radargrams[0].setVisible(true);
                radargrams[1].setVisible(false);
                if(dualViewModeIsEnabled) {
                    radargrams[2].setScreenDimension(width, height, width - x, height - y, x, y);
                    radargrams[3].setScreenDimension(width, height, width - x, height - y, x, y);
                    radargrams[2].setVisible(false);
                    radargrams[3].setVisible(false);
                }
                horizontalScaleRadargram.setVisible(true);
                // The top scale is width−x wide and y tall, at (x, 0). It is placed the same way
                // in every layout.
                horizontalScaleRadargram.setDimensionAndPosition(width-x, y, x,0, RadargramActivity.gameViewShiftX, RadargramActivity.gameViewShiftY);

                verticalScaleRadargrams[0].setVisible(true);
                verticalScaleRadargrams[1].setVisible(false);
                verticalScaleRadargrams[0].setDimensionAndPosition(x, height-y,0,y,RadargramActivity.gameViewShiftX,RadargramActivity.gameViewShiftY);
                verticalScaleRadargrams[1].setDimensionAndPosition(x, height-y,0,y,RadargramActivity.gameViewShiftX,RadargramActivity.gameViewShiftY);
                verticalScaleRadargrams[0].setCurrentChannel(0);
                verticalScaleRadargrams[1].setCurrentChannel(1);

                // In the single-channel layouts the cross-hair gets y as the second argument; the
                // split layouts pass 0.
                crossHair.setCurrentChannel(0, y);
                crossHair.setDimensionAndPosition(width,height,x,y,RadargramActivity.gameViewShiftX,RadargramActivity.gameViewShiftY);
                redCursor.setDimensionAndPosition(width,height,x,y,RadargramActivity.gameViewShiftX,RadargramActivity.gameViewShiftY);

                xShift[0] = x;
                yShift[0] = y;
                visibleChannels[0] = 0;
                visibleChannels[1] = 1;

                // Multiplies by 1, so the current scale factor is re-applied to the newly sized
                // radargrams and clamped. The -1 pivots are passed on as given.
                zoom(1f,-1,-1);
                break;
            // Layout 1 mirrors layout 0 for channel 1 and updates only xShift[1] and yShift[1].
            case 1:
                radargrams[0].setScreenDimension(width,height, width - x,height-y,x,y);
                radargrams[1].setScreenDimension(width,height, width - x,height-y,x,y);
                radargrams[0].setVisible(false);
                radargrams[1].setVisible(true);
                if(dualViewModeIsEnabled) {
                    radargrams[2].setScreenDimension(width, height, width - x, height - y, x, y);
                    radargrams[3].setScreenDimension(width, height, width - x, height - y, x, y);
                    radargrams[2].setVisible(false);
                    radargrams[3].setVisible(false);
                }
                horizontalScaleRadargram.setVisible(true);
                horizontalScaleRadargram.setDimensionAndPosition(width-x, y, x,0, RadargramActivity.gameViewShiftX, RadargramActivity.gameViewShiftY);

                verticalScaleRadargrams[0].setVisible(false);
                verticalScaleRadargrams[1].setVisible(true);
                verticalScaleRadargrams[0].setDimensionAndPosition(x, height-y,0,y,RadargramActivity.gameViewShiftX,RadargramActivity.gameViewShiftY);
                verticalScaleRadargrams[1].setDimensionAndPosition(x, height-y,0,y,RadargramActivity.gameViewShiftX,RadargramActivity.gameViewShiftY);
                verticalScaleRadargrams[0].setCurrentChannel(0);
                verticalScaleRadargrams[1].setCurrentChannel(1);

                crossHair.setDimensionAndPosition(width,height,x,y,RadargramActivity.gameViewShiftX,RadargramActivity.gameViewShiftY);
                crossHair.setCurrentChannel(1, y);
                redCursor.setDimensionAndPosition(width,height,x,y,RadargramActivity.gameViewShiftX,RadargramActivity.gameViewShiftY);

                xShift[1] = x;
                yShift[1] = y;
                visibleChannels[0] = 0;
                visibleChannels[1] = 1;

                zoom(1f,-1,-1);
                break;
            // Layout 2 stacks both channels, each pane half of height−y. With height 1000 and y
            // 100 each pane is 450 px tall, and the lower one starts at 550.
            case 2:
                radargrams[0].setScreenDimension(width,height, width - x,(height-y)/2,x,y);
                radargrams[1].setScreenDimension(width,height, width - x,(height-y)/2,x,y+((height-y)/2));
                radargrams[0].setVisible(true);
                radargrams[1].setVisible(true);
                if(dualViewModeIsEnabled){
                    radargrams[2].setScreenDimension(width,height, width - x,(height-y)/2,x,y);
                    radargrams[3].setScreenDimension(width,height, width - x,(height-y)/2,x,y+((height-y)/2));
                    radargrams[2].setVisible(false);
                    radargrams[3].setVisible(false);
                }

                horizontalScaleRadargram.setVisible(true);
                horizontalScaleRadargram.setDimensionAndPosition(width-x, y, x,0, RadargramActivity.gameViewShiftX, RadargramActivity.gameViewShiftY);
                verticalScaleRadargrams[0].setVisible(true);
                verticalScaleRadargrams[1].setVisible(true);
                verticalScaleRadargrams[0].setDimensionAndPosition(x, (height-y)/2,0,y,RadargramActivity.gameViewShiftX,RadargramActivity.gameViewShiftY);
                verticalScaleRadargrams[1].setDimensionAndPosition(x, (height-y)/2,0,y+((height-y)/2),RadargramActivity.gameViewShiftX,RadargramActivity.gameViewShiftY);

                verticalScaleRadargrams[0].setCurrentChannel(0);
                verticalScaleRadargrams[1].setCurrentChannel(1);

                crossHair.setDimensionAndPosition(width,height,x,y,RadargramActivity.gameViewShiftX,RadargramActivity.gameViewShiftY);
                crossHair.setCurrentChannel(0, 0);
                // The cross-hair is hidden in every split layout.
                crossHair.setVisible(false);
                redCursor.setDimensionAndPosition(width,height,x,y,RadargramActivity.gameViewShiftX,RadargramActivity.gameViewShiftY);

                xShift[0] = x;
                yShift[0] = y;
                xShift[1] = x;
                yShift[1] = y+((height-y)/2);
                visibleChannels[0] = 0;
                visibleChannels[1] = 1;

                zoom(1f,-1,-1);
                // Both ends share one y value at the seam between the halves, so the divider that
                // draw paints is horizontal.
                startY = stopY = y + (height - y) / 2;
                break;

            // Layout 3 shows radargram 2 on top and radargram 0 below, both channel 0, each half
            // height. It does nothing when dual view is off.
            case 3:
                if(dualViewModeIsEnabled) {
                    radargrams[0].setScreenDimension(width, height, width - x, (height - y) / 2, x, y + ((height - y) / 2));
                    radargrams[1].setScreenDimension(width, height, width - x, (height - y) / 2, x, y + ((height - y) / 2));
                    radargrams[2].setScreenDimension(width, height, width - x, (height - y) / 2, x, y);
                    radargrams[3].setScreenDimension(width, height, width - x, (height - y) / 2, x, y);

                    radargrams[0].setVisible(true);
                    radargrams[1].setVisible(false);
                    radargrams[2].setVisible(true);
                    radargrams[3].setVisible(false);

                    horizontalScaleRadargram.setVisible(true);
                    horizontalScaleRadargram.setDimensionAndPosition(width - x, y, x, 0, RadargramActivity.gameViewShiftX, RadargramActivity.gameViewShiftY);

                    verticalScaleRadargrams[0].setVisible(true);
                    verticalScaleRadargrams[1].setVisible(true);
                    verticalScaleRadargrams[0].setDimensionAndPosition(x, (height - y) / 2, 0, y, RadargramActivity.gameViewShiftX, RadargramActivity.gameViewShiftY);
                    verticalScaleRadargrams[1].setDimensionAndPosition(x, (height - y) / 2, 0, y + ((height - y) / 2), RadargramActivity.gameViewShiftX, RadargramActivity.gameViewShiftY);
                    verticalScaleRadargrams[0].setCurrentChannel(0);
                    // Both side scales follow channel 0 in this layout.
                    verticalScaleRadargrams[1].setCurrentChannel(0);

                    crossHair.setDimensionAndPosition(width, height, x, y, RadargramActivity.gameViewShiftX, RadargramActivity.gameViewShiftY);
                    crossHair.setCurrentChannel(0, 0);
                    crossHair.setVisible(false);
                    redCursor.setDimensionAndPosition(width, height, x, y, RadargramActivity.gameViewShiftX, RadargramActivity.gameViewShiftY);

                    xShift[2] = x;
                    yShift[2] = y;
                    xShift[0] = x;
                    yShift[0] = y + ((height - y) / 2);
                    currentProfileNameRect = new Rect();
                    previousProfileNameRect = new Rect();
                    // Measures a sample label to size both name boxes. Each box is centred on
                    // width/2, 10 px wider than the text on each side and 10 px taller, with its
                    // top at the pane's y offset. For width 1000 and text 180×40, a box spans 400
                    // to 600 and is 50 px tall.
                    profileNameTextPaint.getTextBounds("9999 (R)",0,8,currentProfileNameRect);
                    previousProfileNameRect = new Rect((width/2) - (currentProfileNameRect.width()/2) - 10, yShift[2], (width/2)+ (currentProfileNameRect.width()/2) + 10, yShift[2] + currentProfileNameRect.height() + 10);
                    currentProfileNameRect = new Rect((width/2) - (currentProfileNameRect.width()/2) - 10, yShift[0], (width/2)+ (currentProfileNameRect.width()/2) + 10, yShift[0] + currentProfileNameRect.height() + 10);
                    visibleChannels[0] = 0;
                    // Vertical scale 1 takes its scroll from radargram 2 in this layout.
                    visibleChannels[1] = 2;

                    zoom(1f, -1, -1);
                    startY = stopY = y + (height - y) / 2;
                }
                break;

            // Layout 4 matches layout 3 for channel 1: radargram 3 on top, radargram 1 below.
            case 4:
                if(dualViewModeIsEnabled) {
                    radargrams[0].setScreenDimension(width, height, width - x, (height - y) / 2, x, y);
                    radargrams[1].setScreenDimension(width, height, width - x, (height - y) / 2, x, y + ((height - y) / 2));
                    radargrams[2].setScreenDimension(width, height, width - x, (height - y) / 2, x, y + ((height - y) / 2));
                    radargrams[3].setScreenDimension(width, height, width - x, (height - y) / 2, x, y);

                    radargrams[0].setVisible(false);
                    radargrams[1].setVisible(true);
                    radargrams[2].setVisible(false);
                    radargrams[3].setVisible(true);

                    horizontalScaleRadargram.setVisible(true);
                    horizontalScaleRadargram.setDimensionAndPosition(width - x, y, x, 0, RadargramActivity.gameViewShiftX, RadargramActivity.gameViewShiftY);

                    verticalScaleRadargrams[0].setVisible(true);
                    verticalScaleRadargrams[1].setVisible(true);
                    verticalScaleRadargrams[0].setDimensionAndPosition(x, (height - y) / 2, 0, y, RadargramActivity.gameViewShiftX, RadargramActivity.gameViewShiftY);
                    verticalScaleRadargrams[1].setDimensionAndPosition(x, (height - y) / 2, 0, y + ((height - y) / 2), RadargramActivity.gameViewShiftX, RadargramActivity.gameViewShiftY);
                    verticalScaleRadargrams[0].setCurrentChannel(1);
                    verticalScaleRadargrams[1].setCurrentChannel(1);

                    crossHair.setDimensionAndPosition(width, height, x, y, RadargramActivity.gameViewShiftX, RadargramActivity.gameViewShiftY);
                    crossHair.setCurrentChannel(0, 0);
                    crossHair.setVisible(false);
                    redCursor.setDimensionAndPosition(width, height, x, y, RadargramActivity.gameViewShiftX, RadargramActivity.gameViewShiftY);

                    xShift[3] = x;
                    yShift[3] = y;
                    xShift[1] = x;
                    yShift[1] = y + ((height - y) / 2);
                    currentProfileNameRect = new Rect();
                    previousProfileNameRect = new Rect();
                    profileNameTextPaint.getTextBounds("9999 (R)",0,8,currentProfileNameRect);
                    previousProfileNameRect = new Rect((width/2) - (currentProfileNameRect.width()/2) - 10, yShift[3], (width/2)+ (currentProfileNameRect.width()/2) + 10, yShift[3] + currentProfileNameRect.height() + 10);
                    currentProfileNameRect = new Rect((width/2) - (currentProfileNameRect.width()/2) - 10, yShift[1], (width/2)+ (currentProfileNameRect.width()/2) + 10, yShift[1] + currentProfileNameRect.height() + 10);
                    visibleChannels[0] = 1;
                    visibleChannels[1] = 3;

                    zoom(1f, -1, -1);
                    startY = stopY = y + (height - y) / 2;
                }
                break;

        }

        // Stored even when the switch changed nothing, for example layout 3 or 4 with dual view
        // off.
        currentChannel = channelIndex;

        // Only the single-channel layouts re-aim a visible cross-hair. The scaleFactor check
        // guards the division below.
        if((currentChannel == 0 || currentChannel == 1) && crossHair.isVisible && scaleFactor > 0){
            // sätt crosshair på ny position
            crossHair.setRadargramIndex(channelIndex);
            crossHair.onPreviousProfile = false;
            // Turns the finger's screen y back into a sample index: fingerY 300, y 100,
            // scaleFactor 2 and first sample 50 give (300−100)/2+50 = 150.
            int crossHairSample = (int) ((crossHair.fingerY - y) / scaleFactor) + (radargrams[channelIndex].firstSampleOnScreen);
            MainActivity.prmView.crossHairPosition[3] = crossHairSample;
            crossHair.updateCrossHair();
        }

    }


    /**
     * Stops the render thread before releasing the bitmaps and objects it draws with.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

        try {
            thread.setRunning(false);
            // Waits for the render thread to end before the bitmaps are recycled. An interrupt
            // skips the wait and is only printed.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if(backgroundBitmap != null){
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }

        if(screenShotBitmap != null){
            screenShotBitmap.recycle();
            screenShotBitmap = null;
        }

        synchronized (this) {
        // Each radargram is destroyed while holding the lock that UpdateThread uses.
        for(Radargram r : radargrams){
            r.destroy();
        }

        // Nulling the array is what UpdateThread tests for to skip its radargram and scale work.
        radargrams = null;
        horizontalScaleRadargram.destroy();
        verticalScaleRadargrams[0].destroy();
        verticalScaleRadargrams[1].destroy();
        }
        // Cleared so that surfaceCreated makes a new MainThread next time.
        thread = null;

    }

    /**
     * Per-frame model step that syncs trace ranges, scrolls, cursors and hyperbolas from
     * radargrams 0 and 1. Trace mode is updated at the end either way.
     */
    public void update(){

        // The sync runs only while neither radargram 0 nor 1 is reloading or shifting.
        if(!(radargrams[0].reloading || radargrams[1].reloading) && (!(radargrams[0].isShifting || radargrams[1].isShifting))) {

            // The two channels can differ, and the larger values drive the shared scales and
            // cursors.
            firsTraceOnScreen = Math.max(radargrams[0].firstTraceOnScreen, radargrams[1].firstTraceOnScreen);
            lastTraceOnScreen = Math.max(radargrams[0].lastTraceOnScreen, radargrams[1].lastTraceOnScreen);
            lastCollectedTrace = Math.max(radargrams[0].lastTraceInFile, radargrams[1].lastTraceInFile);

            // With trace 0 at the left edge, the cross-hair is left as it is.
            if (firsTraceOnScreen > 0) {
                UpdateCrossHairOnHorizontalScroll(firsTraceOnScreen);
            }


            if (dualViewModeIsEnabled) {
                // Ge minst samma antal spår som channel 0
                if (MainActivity.measureMode.get()) {
                    // In measure mode a dual-view radargram's lastTraceInFile is overwritten only
                    // when the live value is past its real file end. Outside measure mode it is
                    // set outright, as long as its file is loaded.
                    if (lastCollectedTrace > radargrams[2].realLastTraceInFile && radargrams[2].fileIsLoaded) {
                        radargrams[2].lastTraceInFile = lastCollectedTrace;
                    }
                    if (lastCollectedTrace > radargrams[3].realLastTraceInFile && radargrams[3].fileIsLoaded) {
                        radargrams[3].lastTraceInFile = lastCollectedTrace;
                    }
                } else {
                    if (radargrams[2].fileIsLoaded) {
                        radargrams[2].lastTraceInFile = lastCollectedTrace;
                    }
                    if (radargrams[3].fileIsLoaded) {
                        radargrams[3].lastTraceInFile = lastCollectedTrace;
                    }
                }

                // The second pair follows the first visible trace only when no radargram of either
                // pair is shifting.
                if (!(radargrams[0].isShifting || radargrams[1].isShifting) && (!(radargrams[2].isShifting || radargrams[3].isShifting))) {
                    radargrams[2].setHorizontalScroll(firsTraceOnScreen);
                    radargrams[3].setHorizontalScroll(firsTraceOnScreen);
                }
            }

            // update the visible radargram objects
            for (Radargram r : radargrams) {
                // Only visible radargrams advance. Hidden ones keep their state until setChannel
                // shows them.
                if (r.isVisible) r.update();
            }

            // While radargram 0 or 1 is in a buffer jump, the scales, cursors and hyperbolas keep
            // their previous values for this frame.
            if (!(radargrams[0].bufferJump || radargrams[1].bufferJump)) {
                backScrolling = (radargrams[0].backScrolling || radargrams[1].backScrolling);

                // Scroll-box mode is only switched on here, and not while a screenshot is pending.
                // Nothing in this method switches it off.
                if (backScrolling && !autoScreenShotFlag && !screenShotFlag) {
                    horizontalScaleRadargram.setScrollBoxMode(backScrolling);
                }
                horizontalScaleRadargram.setScaleFactor(scaleFactor);

                horizontalScaleRadargram.setParameters(firsTraceOnScreen, lastTraceOnScreen, lastCollectedTrace);

                // Scroll values are indices times scaleFactor, so first trace 200 at scale 2.5
                // gives 500 px.
                horizontalScaleRadargram.setHscroll((int) (firsTraceOnScreen * scaleFactor));

                // Each side scale scrolls with the radargram that setChannel chose in
                // visibleChannels.
                verticalScaleRadargrams[0].setVScroll((int) (radargrams[visibleChannels[0]].firstSampleOnScreen * scaleFactor));
                verticalScaleRadargrams[1].setVScroll((int) (radargrams[visibleChannels[1]].firstSampleOnScreen * scaleFactor));
                verticalScaleRadargrams[0].setScaleFactor(scaleFactor);
                verticalScaleRadargrams[1].setScaleFactor(scaleFactor);

                redCursor.setScaleFactor(scaleFactor);
                redCursor.setHScroll((int) (firsTraceOnScreen * scaleFactor));
                redCursor.setLastTraceOnScreen(lastTraceOnScreen);
                // Updated before its cur_pos_X is copied to the cross-hair on the next line, so
                // the cross-hair gets this frame's cursor position.
                redCursor.update();
                crossHair.setRedCursorX(redCursor.cur_pos_X);
                crossHair.setScaleFactor(scaleFactor);
                // Cross-hair scroll comes from the radargram at the cross-hair's own
                // currentChannel, not from the maximum over both channels.
                crossHair.setHScroll((int) (radargrams[crossHair.currentChannel].firstTraceOnScreen * scaleFactor));
                crossHair.setVScroll((int) (radargrams[crossHair.currentChannel].firstSampleOnScreen * scaleFactor));

                if (crossHair.lockToRedCursor) {
                    // trace under the red cursor
                    int trace = (int)((crossHair.redCursorX - y) / (MainActivity.prmView.zoomTotal * 2f)) + firsTraceOnScreen;
                    // Both hyperbolas are aimed at the same trace and depth, whichever channel is
                    // shown.
                    radargrams[0].hyperbola.setPosition(trace, crossHair.aimedDepth, crossHair.redCursorX, crossHair.fingerY);
                    radargrams[1].hyperbola.setPosition(trace, crossHair.aimedDepth, crossHair.redCursorX, crossHair.fingerY);
                } else {
                    radargrams[0].hyperbola.setPosition(crossHair.aimedTrace, crossHair.aimedDepth, crossHair.fingerX, crossHair.fingerY);
                    radargrams[1].hyperbola.setPosition(crossHair.aimedTrace, crossHair.aimedDepth, crossHair.fingerX, crossHair.fingerY);
                }
            }
        }
        // Trace mode is updated on every call, even when the sync above was skipped.
        if(traceViewMode){
            if(traceModeHandler.traceIsLocked){
                // A locked trace follows the trace before lastTraceInBuffer, floored at 0 so an
                // empty buffer gives trace 0.
                traceModeHandler.setTrace(Math.max(radargrams[traceModeHandler.currentChannel].lastTraceInBuffer - 1, 0));
            }
            traceModeHandler.update();
        }


    }

    /**
     * Compares crossHairPosition[2] with the first visible trace. When it has scrolled past the
     * left edge, both hyperbolas are hidden and the cross-hair is flagged as gone. Otherwise the
     * cross-hair is placed back at crossHairPosition[0] and [1] and the flag is cleared.
     */
    private void UpdateCrossHairOnHorizontalScroll(int firstTraceOnScreen) {
        if (MainActivity.prmView.userWantsCrossHair) {

            if (MainActivity.prmView.crossHairPosition[2] < firstTraceOnScreen) {
                MainActivity.prmView.crossHairDisappearedInX = true;
                radargrams[0].hyperbola.setVisible(false);
                radargrams[1].hyperbola.setVisible(false);

            } else {
                crossHair.setPosition(MainActivity.prmView.crossHairPosition[0], MainActivity.prmView.crossHairPosition[1]);
                MainActivity.prmView.crossHairDisappearedInX = false;
            }
        }
    }

    /**
     * Ends of the divider line between stacked panes. setChannel sets both to the same value, so
     * the line is horizontal.
     */
    float startY;
    float stopY;


    /**
     * Name boxes for the two panes, built by setChannel in layouts 3 and 4. draw uses them only
     * when currentChannel is 3 or 4.
     */
    Rect currentProfileNameRect;
    Rect previousProfileNameRect;


    /**
     * Paints one frame on the given canvas. A null canvas draws nothing.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (canvas != null) {
            if(traceViewMode){
                // With persistenceAll set, the white clear is skipped before trace mode draws.
                if(traceModeHandler.persistenceAll) {
                    traceModeHandler.draw(canvas);
                } else {
                    canvas.drawPaint(whitePaint);
                    traceModeHandler.draw(canvas);
                }
            } else {
                // temp decides whether this frame is captured: either a manual request, or an
                // automatic one whose marker is already drawn.
                boolean temp = screenShotFlag;
                if (autoScreenShotFlag) {
                for(Radargram r: radargrams){
                    RadargramMarker l = r.markerLayer.getLastAddedMarker();
                    if (l != null) {
                        // The automatic capture waits until some radargram's last added marker has
                        // been drawn and carries the id given to takeAutoScreenShot.
                        if (l.hasBeenDrawn && l.id.equals(id)) {
                            temp = true;
                        }
                    }
                }
            }

            if (temp) {
                // A capture renders the full scene into backgroundBitmap on white, adds each
                // radargram's screenshot text, and then shows that bitmap on screen.
                screenShotCanvas = new Canvas(backgroundBitmap);
                screenShotCanvas.drawColor(Color.WHITE);
                for (Radargram r : radargrams) {
                    r.draw(screenShotCanvas);
                    r.drawScreenshotText(screenShotCanvas);
                }

                horizontalScaleRadargram.draw(screenShotCanvas);
                verticalScaleRadargrams[0].draw(screenShotCanvas);
                verticalScaleRadargrams[1].draw(screenShotCanvas);

                // Layouts 2 to 4 split the area, so they get the divider line.
                if (currentChannel > 1) {
                    screenShotCanvas.drawLine(0, startY, width, stopY, paint);
                }
                // Cornern mellan horizontal scale och vertical scale
                screenShotCanvas.drawRect(0, 0, x, y, whitePaint);
                // Units for radargram
                screenShotCanvas.drawText(MainActivity.prmView.getVerticalScaleUnit(), 5, y - 1, vScaleUnitPaint);
                // The horizontal unit is right-aligned at the top of the corner and the vertical
                // unit left-aligned at its bottom. The diagonal line next splits the corner
                // between them.
                screenShotCanvas.drawText(MainActivity.prmView.getHorizontalScaleUnit(), x - 1, hScaleUnitPaint.getTextSize() + 1, hScaleUnitPaint);
                screenShotCanvas.drawLine(0, 0, x, y, hScaleUnitPaint);
                if (!traceViewMode) {
                    if (currentChannel == 3) {
                        screenShotCanvas.drawRoundRect(new RectF(previousProfileNameRect),10,10,paint);
                        screenShotCanvas.drawRoundRect(new RectF(currentProfileNameRect),10,10,paint);
                        screenShotCanvas.drawText(radargrams[2].profileNumberString, width/2, yShift[2]+profileNameTextPaint.getTextSize() , profileNameTextPaint);
                        screenShotCanvas.drawText(radargrams[0].profileNumberString, width/2, yShift[0]+profileNameTextPaint.getTextSize() , profileNameTextPaint);
                    }
                    if (currentChannel == 4) {
                        screenShotCanvas.drawRoundRect(new RectF(previousProfileNameRect),10,10,paint);
                        screenShotCanvas.drawRoundRect(new RectF(currentProfileNameRect),10,10,paint);
                        screenShotCanvas.drawText(radargrams[3].profileNumberString, width/2, yShift[3]+profileNameTextPaint.getTextSize() , profileNameTextPaint);
                        screenShotCanvas.drawText(radargrams[1].profileNumberString, width/2, yShift[1]+profileNameTextPaint.getTextSize() , profileNameTextPaint);
                    }
                }
                // The captured bitmap is what the screen shows this frame.
                canvas.drawBitmap(backgroundBitmap, 0, 0, null);


            } else {
                canvas.drawColor(Color.WHITE);


                // The live path skips a null array and null entries.
                if (radargrams != null) {
                    for (Radargram r : radargrams) {
                        if (r != null) r.draw(canvas);
                    }
                }
                horizontalScaleRadargram.draw(canvas);
                verticalScaleRadargrams[0].draw(canvas);
                verticalScaleRadargrams[1].draw(canvas);

                if (currentChannel > 1) {
                    canvas.drawLine(0, startY, width, stopY, paint);
                }
                // Cornern mellan horizontal scale och vertical scale
                canvas.drawRect(0, 0, x, y, whitePaint);
                // Units for radargram
                canvas.drawText(MainActivity.prmView.getVerticalScaleUnit(), 5, y - 1, vScaleUnitPaint);
                canvas.drawText(MainActivity.prmView.getHorizontalScaleUnit(), x - 1, hScaleUnitPaint.getTextSize() + 1, hScaleUnitPaint);
                canvas.drawLine(0, 0, x, y, hScaleUnitPaint);
            }


            // After a capture both request flags are cleared, so one request makes one file.
            if (temp) {
                screenShotFlag = false;
                autoScreenShotFlag = false;



                // The copy must be set before saveScreenShot, because SaveScreenShotThread reads
                // screenShotBitmap in a field initializer at construction. Setting the field to
                // null afterwards does not affect the saving thread's reference, and
                // backgroundBitmap can be redrawn without changing the file.
                screenShotBitmap = backgroundBitmap.copy(backgroundBitmap.getConfig(), backgroundBitmap.isMutable());
                saveScreenShot();
                screenShotBitmap = null;
                // Undoes the marker restriction that takeAutoScreenShot set.
                radargrams[0].markerLayer.onlyDrawLastAddedMarker = false;
                radargrams[1].markerLayer.onlyDrawLastAddedMarker = false;
            }


                // The name boxes go on the screen canvas in both paths. In a capture frame they
                // are drawn over the copied bitmap.
                if (!traceViewMode) {
                    if (currentChannel == 3) {
                        canvas.drawRoundRect(new RectF(previousProfileNameRect),10,10,paint);
                        canvas.drawRoundRect(new RectF(currentProfileNameRect),10,10,paint);
                        canvas.drawText(radargrams[2].profileNumberString, width/2, yShift[2]+profileNameTextPaint.getTextSize() , profileNameTextPaint);
                        canvas.drawText(radargrams[0].profileNumberString, width/2, yShift[0]+profileNameTextPaint.getTextSize() , profileNameTextPaint);
                    }
                    if (currentChannel == 4) {
                        canvas.drawRoundRect(new RectF(previousProfileNameRect),10,10,paint);
                        canvas.drawRoundRect(new RectF(currentProfileNameRect),10,10,paint);
                        canvas.drawText(radargrams[3].profileNumberString, width/2, yShift[3]+profileNameTextPaint.getTextSize() , profileNameTextPaint);
                        canvas.drawText(radargrams[1].profileNumberString, width/2, yShift[1]+profileNameTextPaint.getTextSize() , profileNameTextPaint);
                    }
                }

                // Cross-hair and red cursor are drawn only on the screen canvas, after any
                // capture, so they are not part of a saved screenshot.
                crossHair.draw(canvas);
                redCursor.draw(canvas);

            }


            // Debug overlay: right-aligned lines stepping down from the top strip, plus a block
            // stacked upward from the bottom edge.
            if (MainActivity.prmView.developerMode) {
                // offset counts text lines below y, and a bare offset++ leaves a blank line.
                int offset = 1;

                // Live temperature readings are shown only outside file mode and for one
                // particular operator name.
                if (!(MeasurementFunctions.getProjectType() == MeasurementFunctions.ProjectType.FILE_MODE) && MainActivity.prmView.operator_name.equalsIgnoreCase("TestOperatorA")) {
                    canvas.drawText("Temperature [°C]: " + String.format("%.2f", MainActivity.Server.antennaTemperature), width, y + textPaint.getTextSize() * (offset++), textPaint);
                    offset++;
                    canvas.drawText("Max Temperature [°C]: " + String.format("%.2f", MainActivity.Server.maxAntennaTemperature), width, y + textPaint.getTextSize() * (offset++), textPaint);
                    canvas.drawText("Time: " + MainActivity.Server.maxTime, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    offset++;
                    canvas.drawText("Min Temperature [°C]: " + String.format("%.2f", MainActivity.Server.minAntennaTemperature), width, y + textPaint.getTextSize() * (offset++), textPaint);
                    canvas.drawText("Time: " + MainActivity.Server.minTime, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    offset++;
                }
                // Bottom block: line n sits n text heights above the bottom edge, so 40 px text
                // puts this line at height−120.
                canvas.drawText("Temperature (℃): " + MainActivity.Server.antennaTemperature, width - 100, height - (textPaint.getTextSize() * 3), textPaint);
                canvas.drawText("Calibration Temp: " + MainActivity.Server.calibrationTemperature, width - 100, height - (textPaint.getTextSize() * 4), textPaint);
                canvas.drawText("Delay Value: " + MainActivity.Server.delayValue, width - 100, height - (textPaint.getTextSize() * 5), textPaint);

                // These normalised values scale the raw reading by prmAnt.runs and a fixed
                // divisor.
                canvas.drawText("Delay Value norm: " + (MainActivity.Server.delayValue * MainActivity.prmAnt.runs / 131072f), width - 100, height - (textPaint.getTextSize() * 6), textPaint);
                canvas.drawText("Delay Temp Diff: " + MainActivity.Server.delayTemperatureDiff, width - 100, height - (textPaint.getTextSize() * 7), textPaint);
                canvas.drawText("Temp FPGA DL: " + MainActivity.Server.temperatureFpgaDl * 1024f, width - 100, height - (textPaint.getTextSize() * 8), textPaint);
                canvas.drawText("Temp FPGA DL norm: " + (MainActivity.Server.temperatureFpgaDl * MainActivity.prmAnt.runs / 128f), width - 100, height - (textPaint.getTextSize() * 9), textPaint);

                if (MainActivity.prmAnt.t_source == Constants.TRIG_WHEEL) {
                    canvas.drawText("Wheel Ticks: " + MainActivity.Server.curWheelPos, width - 100, height - (textPaint.getTextSize() * 2), textPaint);
                }
                canvas.drawText("FPS: " + thread.averageFPS, width - 100, height - textPaint.getTextSize(), textPaint);

                // This block goes on from whatever offset the first block left, starting at 1 when
                // that block was skipped.
                if(MainActivity.prmView.operator_name.equalsIgnoreCase("TestOperatorB")){
                    canvas.drawText("Halted: " + MainActivity.Server.halted, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    canvas.drawText("Trig source: " + (int) MainActivity.prmAnt.t_source, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    canvas.drawText("prmAnt.int_chn: " + (int) MainActivity.prmAnt.int_chn, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    canvas.drawText("Trace come 0: " + MainActivity.Server.tracesCome[0], width, y + textPaint.getTextSize() * (offset++), textPaint);
                    canvas.drawText("Trace come 1: " + MainActivity.Server.tracesCome[1], width, y + textPaint.getTextSize() * (offset++), textPaint);
                    offset++;
                    offset++;
                    offset++;
                    // The per-radargram values below come from the radargram the cross-hair is
                    // bound to.
                    canvas.drawText("lastCollectedTraces: " + radargrams[crossHair.radargramIndex].lastCollectedTrace, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    offset++;
                    canvas.drawText("simulationMode: " + radargrams[crossHair.radargramIndex].fileReadingMode, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    offset++;
                    canvas.drawText("backscrolling: " + backScrolling, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    canvas.drawText("backJump: " + radargrams[crossHair.radargramIndex].backJump, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    offset++;
                    canvas.drawText("firstTraceOnScreen: " + radargrams[crossHair.radargramIndex].firstTraceOnScreen, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    canvas.drawText("lastTraceOnScreen: " + radargrams[crossHair.radargramIndex].lastTraceOnScreen, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    canvas.drawText("firstSampleOnScreen: " + radargrams[crossHair.radargramIndex].firstSampleOnScreen, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    canvas.drawText("lastSampleOnScreen: " + radargrams[crossHair.radargramIndex].lastSampleOnScreen, width, y + textPaint.getTextSize() * (offset++), textPaint);

                    canvas.drawText("lastTraceInFile: " + radargrams[crossHair.radargramIndex].lastTraceInFile, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    canvas.drawText("isShifting : " + radargrams[crossHair.radargramIndex].isShifting, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    canvas.drawText("hScroll : " + radargrams[crossHair.radargramIndex].hScroll, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    canvas.drawText("maxHorizontalScroll : " + radargrams[crossHair.radargramIndex].maxHorizontalScroll, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    canvas.drawText("traceSpaceOnScreen : " + radargrams[crossHair.radargramIndex].traceSpaceOnScreen, width, y + textPaint.getTextSize() * (offset++), textPaint);

                    offset++;
                    canvas.drawText("Buffersize: " + bufferSize, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    // Buffer range is the last trace in the buffer minus the first.
                    canvas.drawText("bufferRange: " + (radargrams[crossHair.radargramIndex].lastTraceInBuffer - radargrams[crossHair.radargramIndex].firstTraceInBuffer), width, y + textPaint.getTextSize() * (offset++), textPaint);
                    canvas.drawText("bufferIndex: " + radargrams[crossHair.radargramIndex].bufferIndex, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    offset++;
                    canvas.drawText("crossHair.radargramIndex: " + crossHair.radargramIndex, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    canvas.drawText("firstTraceInBuffer: " + radargrams[crossHair.radargramIndex].firstTraceInBuffer, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    canvas.drawText("lastTraceInBuffer: " + radargrams[crossHair.radargramIndex].lastTraceInBuffer, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    canvas.drawText("bufferScroll: " + radargrams[crossHair.radargramIndex].bufferScroll, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    canvas.drawText("lastTraceInFile: " + radargrams[crossHair.radargramIndex].lastTraceInFile, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    offset++;
                    canvas.drawText("missed traces [0]: " + UDP_Server.mT_counter[0], width, y + textPaint.getTextSize() * (offset++), textPaint);
                    canvas.drawText("missed traces [1]: " + UDP_Server.mT_counter[1], width, y + textPaint.getTextSize() * (offset++), textPaint);
                    canvas.drawText("Restoring" + MainActivity.Server.restoring, width, y + textPaint.getTextSize() * (offset++), textPaint);
                    canvas.drawText("notRestored[0]: " + MeasurementFunctions.notRestored[0], width, y + textPaint.getTextSize() * (offset++), textPaint);
                    canvas.drawText("notRestored[1]: " + MeasurementFunctions.notRestored[1], width, y + textPaint.getTextSize() * (offset++), textPaint);
                }
            }

        }
    }


    /**
     * Multiplies the scale and clamps it: 4 × 3 = 12 becomes 9, and 4 × 0.1 = 0.4 becomes
     * minScaleFactor when that is 1. The upper limit is checked first.
     */
    public void zoom(float scale, float x_pivot, float y_pivot){
        scaleFactor *= scale;
        if(scaleFactor > 9f){
            scaleFactor = 9f;
        } else if(scaleFactor < minScaleFactor){
            scaleFactor = minScaleFactor;
        }

        // Radargrams 0 and 1 always get the new scale, and 2 and 3 only with dual view on.
        for(int i = 0; i < 4; i++){
            if(i < 2 || dualViewModeIsEnabled){
                radargrams[i].setScaleFactor(scaleFactor, x_pivot, y_pivot);
            }
        }
    }

    /**
     * Ignored while a manual capture is pending. It clears id so the file goes to the operator
     * folder with a timestamped name, and hides the horizontal scale slider before the next draw
     * captures.
     */
    public void takeScreenShot(){
        if(!screenShotFlag){
            id = null;
            horizontalScaleRadargram.hideSlider();
            screenShotFlag = true;
        }
    }

    /**
     * Ignored while an automatic capture is pending, so a second marker id in that time is
     * dropped. It limits marker layers 0 and 1 to their last added marker until draw saves the
     * image.
     */
    public void takeAutoScreenShot(String id){
        if(!autoScreenShotFlag){
            this.id = id;
            radargrams[0].markerLayer.onlyDrawLastAddedMarker = true;
            radargrams[1].markerLayer.onlyDrawLastAddedMarker = true;
            autoScreenShotFlag = true;
        }
    }

    /**
     * Each call saves on a new thread, so draw does not wait for JPEG encoding and file writing.
     */
    public void saveScreenShot(){
        Thread saveThread = new Thread(new SaveScreenShotThread());
        saveThread.start();
    }

    /**
     * Created in the constructor and sized in surfaceChanged. update and draw hand their work to
     * it in trace-view mode.
     */
    public TraceModeHandler traceModeHandler;


    /**
     * Writes one captured frame to a JPEG file on its own thread.
     */
    class SaveScreenShotThread implements Runnable{
        private final String shotId = id;
        private final Bitmap shotBitmap = screenShotBitmap;

        @Override
        public void run() {
            // Uses the id and bitmap captured when the thread was created, not the shared fields
            // at run time.
            takeScreenshot(shotId);
        }

        /**
         * A non-null id names the file after the marker under Export/AutoScreenShots, and a later
         * capture with the same id overwrites it. Otherwise the file goes to
         * Export/OperatorScreenShots, named from the current profile and the current time in
         * milliseconds.
         */
        public void takeScreenshot(String id){
            String image;
            if(id != null){
                image = MainActivity.currentProjectDirectory.getAbsolutePath() + "/Export/AutoScreenShots/"+id+".jpg";
            }
            else {
                image = MainActivity.currentProjectDirectory.getAbsolutePath() + "/Export/OperatorScreenShots/" + MainActivity.currentProfileName + "_screenshot_" + System.currentTimeMillis() + ".jpg";
            }

            // try-with-resources closes the stream on every path. If the folder is missing, the
            // FileOutputStream constructor throws FileNotFoundException, an IOException, which is
            // only printed.
            try (FileOutputStream out = new FileOutputStream(image)) {
                // Encodes at JPEG quality 30 on the 0 to 100 scale.
                shotBitmap.compress(Bitmap.CompressFormat.JPEG, 30, out);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    }
