/*
 * Turns one channel's radar traces into a scrollable, zoomable colour image, reading them either
 * from a profile's binary file or from the shared live collection buffer. openLatestProject,
 * openPreviousProfile and startMeasurement each start a background task that reads the header or
 * the live parameters, sizes the buffers in prepareRadargram and then runs
 * loadDataFromServerCollectingBufferOrFromFile. That loop maps each trace through gain, an
 * optional dynamic gain and a moving background filter to a colour, and writes it as one pixel
 * column of `display`. update() copies the visible window of `display` into a bitmap, and draw()
 * paints it together with the marker and hyperbola layers. The UI thread talks to the loop only
 * through shared fields: scroll offsets, buffer bounds and the flags running, reloading,
 * isShifting, bufferJump and loopId.
 */
package se.fenronia.vp.ViewPoint.newEngine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.fenronia.vp.ViewPoint.Constants;
import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.Markers;
import se.fenronia.vp.ViewPoint.R;

import static se.fenronia.vp.ViewPoint.MainActivity.currentProjectDirectory;
import static se.fenronia.vp.ViewPoint.MainActivity.displayMaxWidth;
import static se.fenronia.vp.ViewPoint.MainActivity.prmAnt;
import static se.fenronia.vp.ViewPoint.MainActivity.prmView;

/**
 * This class is responsible for drawing of radargram.It collects data directly from antenna and
 * from binary files.A lot of enhancements for radargram interpretations has benen added:
 * *time and dynamic gain
 * *Moving backgroundFilterWindow filter
 * *Hyperbola "graph"
 *
 * @see MarkerLayer
 */
public class Radargram {

    /**
     * Flag that shows that the profile files are loaded
     */
    boolean fileIsLoaded;
    /**
     * Gates update(): the collecting loop clears it while it writes pixel columns and sets it
     * again when each drawing pass ends, so the bitmap is never filled from a half-written buffer.
     */
    public boolean radargramIsLoaded = false;
    /**
     * Variable which show number of traces in full traceBuffer
     */
    int numberOfTracesInBuffer = 0;
    /**
     * Number of radargram traces
     */
    int numberOfTraces = 0;
    /**
     * Number of samples per radargram trace
     */
    int traceSize = 0;
    /**
     * VieW visible area for traves (x scale)
     */
    int traceSpaceOnScreen = 0;
    /**
     * VieW visible area for Trance samples (y scale)
     */
    int sampleSpaceOnScreen = 0;
    /**
     * Amount of Vertical scoll of Radargram
     */
    int vScroll = 0;
    /**
     * Amount of Horizontal scoll of Radargram
     */
    int hScroll = 0;
    /**
     * Real visible screen size in px
     */
    int realScreenWidth = 0;
    /**
     * Real visible screen size in px
     */
    int realScreenHeight = 0;
    /**
     * Number of bytes per single sample- depends on application mode
     */
    int bytesPerSample = 2;
    /**
     * Maximum up-scroll size- depends on the size of data and screen size(y scale)
     */
    int maxVerticalScroll = 0;
    /**
     * Maximum left-scroll size- depends on the size of data and screen size(x scale)
     */
    int maxHorizontalScroll = 0;
    /**
     * Current amount of x-scaling in this radiogram
     */
    float scaleFactor = 1.0f;
    /**
     * Number of Trace loaded into bufer  now, There is offset from first trace in to traceBuffer if
     * it is shifted
     */
    int firstTraceInBuffer = 0;
    /**
     * Remember the last trace that are loaded into bufer,it works in opposite direction
     */
    int lastTraceInBuffer = 0;
    /**
     * This shows current position of x Left side of screen in traces
     */
    int firstTraceOnScreen = 0;
    /**
     * This shows current position of x Right side of screen in traces
     */
    int lastTraceOnScreen = 0;
    /**
     * This is a first sampleInTrace on screen
     */
    int firstSampleOnScreen = 0;
    /**
     * This is a last sampleInTrace on screen sampInTrace
     */
    int lastSampleOnScreen = 0;
    /**
     * The last trace that will be collected.
     * In measureMode it will be incremented every time
     */
    int lastTraceInFile = 0;
    /**
     * Buffer Size of loaded radargram, is size of trace queue
     */
    int bufferSize = 0;
    /**
     * Amount of Horizontal scroll of Radargram buffer, when shifting is working
     */
    int bufferScroll = 0;
    /**
     * Set false by the antenna task; nothing else in this class reads it.
     */
    boolean measuringMode = false;
    /**
     * When true, traces are read from data_file; when false, they come from the shared cData ring.
     * In measure mode the loop also turns it on while the wheel is back-scrolled.
     */
    boolean fileReadingMode = false;
    /**
     * Width and height of canvas for drawing
     */
    int canvasWidth = 0;
    int canvasHeight = 0;
    /**
     * id  of channel
     */
    int channel = 0;
    /**
     * This is top-left coordinates of  radargram drawing on screen
     */
    private int x;
    private int y;
    /**
     * Scaled canvas for drawing the radargram bitmap
     */
    Canvas scaledCanvas;
    /**
     * Canvas for drawing markers and hyperbola
     */
    Canvas objectLayerCanvas;
    /**
     * RadioGram Bitmap
     */
    private Bitmap radioGramBitmap = Bitmap.createBitmap(MainActivity.displayMaxWidth, MainActivity.displayMaxWidth, Bitmap.Config.ARGB_8888);
    /**
     * Bitmap that is drawn on screen
     */
    private Bitmap backgroundBitmap = Bitmap.createBitmap(MainActivity.displayMaxWidth, MainActivity.displayMaxWidth, Bitmap.Config.ARGB_8888);
    /**
     * This buffer use for screen pixels.
     */
    int[] display = new int[MainActivity.bufferSize * 1984];
    /**
     * This buffer is used for rotating the display buffer, as some of traces should be
     * shifted while collecting without clearing tne entire traceBuffer
     */
    int[] tempBuffer = new int[MainActivity.bufferSize * 1984];
    /**
     * Number Of Data Lines That located on big traceBuffer now
     *
     */
    int numberOfLoadedTracesInBuffer = 0;
    boolean clear = true;
    /**
     * Opened read-only by both load tasks; closeDataFile() runs before each reopen so only one
     * handle is held at a time.
     */
    RandomAccessFile data_file;
    /**
     * Byte length of the binary file, used to mirror read positions when a dual-view profile is
     * drawn reversed.
     */
    long fileLength = 0;
    /**
     * Last Loaded Trace Index
     */
    int realLastTraceInFile = 0;
    /**
     * Taken from the header's "DATA VERSION" or from prmView.mea_mode; prepareRadargram maps 16 to
     * 2 bytes and 32 to 4, and any other value leaves bytesPerSample as it was.
     */
    byte bitMode = 16; //16 bits == 2 bytes, 32 bits == 4 bytes
    /**
     * Header "RELATIVE DIRECTION"; when positive, loadDataFromFile places a reference line marker.
     */
    short rel_dir;
    /**
     * Header "RELATIVE START", divided by dInterval to give the trace index of the reference line.
     */
    float rel_start;
    /**
     * Header "DISTANCE INTERVAL", the divisor that turns rel_start into a trace index.
     */
    double dInterval;
    /**
     * Per-sample multipliers, allocated as [2][traceSize] and indexed by channel, so only channels
     * 0 and 1 fit.
     */
    double[][] gainArray;
    /**
     * Buffer for reading Bytes from file
     */

    byte[] byteTrace;
    /**
     * Re-wrapped over byteTrace for every trace read from file and read sequentially as
     * little-endian values.
     */
    ByteBuffer byteBuffer;
    /**
     * Colors Table
     */
    long[] greyScale;
    /**
     * Each scale holds 256 colours indexed by the clamped value 0..255; a zero sample with no
     * background lands on index 128.
     */
    long[] temperatureScale;
    long[] rainbowScale;
    long[] seafloorScale;
    MarkerLayer markerLayer;
    Hyperbola hyperbola;
    /**
     * Boolean for handling image rotate
     */
    boolean reverseProfile = true;
    /**
     * Set true by the antenna task and false by the file task.
     */
    boolean readingFromAntenna = false;
    /**
     * Set by openPreviousProfile: the buffer spans bufferSize * 2 traces, traces past
     * realLastTraceInFile are filled with colour 196, and reverseProfile mirrors the file
     * positions.
     */
    boolean isDualViewProfile = false;
    /**
     * Name that indicates profile for project files
     */
    String profileName;
    /**
     * Name that indicates profile for view
     */
    String profileNumberString;
    /**
     * Holds copies of the most recent processed traces for the moving background average;
     * bkgTraceSum is their running per-sample sum and bkgTraceAvg the mean.
     */
    LinkedList<float[]> bkgLinkedList;
    float[] bkgTraceAvg;
    float[] bkgTraceSum;
    /**
     * Running mean of every trace drawn since the loop started; prepareDynamicGain searches it for
     * peaks to find agcStartSample.
     */
    float[] dynamicGainTraceAvg;
    float[] dynamicGainTraceSum;
    /**
     * Flag that shows that Radiogram working in back-scroll (replay) mode
     * Enable set/reset if scrolling below last trace
     * Disable set/reset by wheel change detection
     */
    boolean backScrolling = false;
    /**
     * Variables used for drawing of Back Scroll
     */
    boolean backJump = false;
    boolean uncorruptedTracesHaveStartedComing;
    /**
     * Target trace index for the drawing loop, which writes columns until lastTraceInBuffer
     * reaches it.
     */
    int lastCollectedTrace = 0;
    /**
     * Variable used to store data from measuring till shifting of the data is required
     * When bufferIndex reach bufferSize value-then shifting will be initiated
     *
     * @see #bufferSize
     */
    int bufferIndex = 0;
    /**
     * Flag used to prevent starting shifting if shifting now works
     */
    boolean isShifting = false;
    /**
     * Samples of the trace that is processed now
     */
    float[] currentTrace;
    /**
     * Shows how many traces were already collected.
     */
    float dynamicGainTraceCount = 0;
    /**
     * Indicates that number of traces in buffer,cData should be refreshed without sifting data and
     * symply reload the visible traces again
     */
    boolean reloading = false;

    /**
     * Incremented every time the collecting loop is started
     */

    int loopId = 0;
    /**
     * Posted by scrollToTrace and consumed by the collecting loop, which either refills the buffer
     * around jumpTrace or only scrolls to it.
     */
    boolean bufferJump = false;
    int jumpTrace = 0;
    /**
     * This one indicates that the loadDataFromSerer thread is alive
     */
    volatile boolean running = false;
    boolean threadIsRunning = false;
    /**
     * In measure mode these traces are added to the number of traces that came from antenna
     */
    int extraTraces = 0;
    /**
     * This is important variable, which allows detect init finish or not and invoke draw immediately after gui thread is ready
     */
    boolean init;
    /**
     * Flag that indicates that files are loading( Of some channel only)
     */
    public boolean filesAreLoading = false;
    /**
     * Variable that famiares the implementation of 1d dynamic dain,
     * normalnised value remains constant amd data is amplifieed to this value
     */
    float agcNormalizationValue = 2000;
    /**
     * Parameters of implementation of 1d dynamic gain,
     * beware as average filter window is prepared before filling the traces
     * we should calculate period length as for average filter
     */
    int periodLength = 41;
    /**
     * Half of periodLength, rounded down: (periodLength - 1) / 2.
     */
    int agcHeadTailLength = 20;
    /**
     * First sample that dynamic gain amplifies; earlier samples pass through unchanged.
     */
    int agcStartSample = 0;
    /**
     * Parameters of implementation of dynamic gain
     */
    float dynamicNormalisationValue = 2000;


    /**
     * init stays false until setScreenDimension has sized the bitmaps, and the file loader waits
     * on it.
     */
    public Radargram(int bufferSize, int channelNumber) {
        this.bufferSize = bufferSize;
        this.channel = channelNumber;
        markerLayer = new MarkerLayer(channelNumber);
        hyperbola = new Hyperbola(channelNumber);
        init = false;
    }


    public void setVisible(boolean visible) {
        isVisible = visible;
    }


    /**
     * Variable which show that radargram canvas should be drawn or not
     * depends on application mode
     */
    boolean isVisible = false;
    /**
     * Rectangle of radiogram part of screen
     */
    Rect radargramRect = new Rect();

    public Rect getRadargramRect() {
        return radargramRect;
    }

    /**
     * Rewinds buffer bounds, scroll state and markers, but it leaves the display arrays and gain
     * tables alone; prepareRadargram rebuilds those. It also sets radargramIsLoaded to true.
     */
    public void reset() {
        fileReadingMode = false;
        radargramIsLoaded = true;
        numberOfTracesInBuffer = 0;
        numberOfTraces = 0;
        traceSize = 0;
        traceSpaceOnScreen = 0;
        hScroll = 0;
        bytesPerSample = 2;
        byteBuffer = null;
        byteTrace = null;
        maxVerticalScroll = 0;
        maxHorizontalScroll = 0;
        firstTraceInBuffer = 0;
        lastTraceInBuffer = 0;
        firstTraceOnScreen = 0;
        lastTraceOnScreen = 0;
        lastTraceInFile = 0;
        bufferScroll = 0;
        bufferIndex = 0;
        isShifting = false;
        reloading = false;

        markerLayer.radargramMarkers.clear();
        markerLayer.referenceLineMarker = null;
        fileLength = 0;

    }

    /**
     * Loads a profile from files in background
     */
    private final class StartToLoadDataFromFile extends AsyncTask<Void, Void, Void> {
        int startTrace = 0;

        public StartToLoadDataFromFile(int startTrace) {
            this.startTrace = startTrace;
            readingFromAntenna = false;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // reset() rewrites the buffer bounds that a shift or reload is using, so it waits,
            // polling every 100 ms, until neither is running.
            while (isShifting || reloading) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            reset();


            // Polls once a second until setScreenDimension has finished (init) and the bitmaps
            // exist, because prepareRadargram sizes everything from the screen dimensions.
            while (radioGramBitmap == null || backgroundBitmap == null || !init) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


            if (!MainActivity.measureMode.get())
                GameView.uiTalkerInterface.showProgressAlert(RadargramActivity.gameView.getContext().getString(R.string.radargram_loading_data), false);


            loadDataFromFile(profileName);
            // scrollToTrace blocks for up to a second while it waits for the new loop to set
            // running, which is acceptable here because this is a background thread.
            if (startTrace > 0) {
                Log.d("switch_debug", "time to call scroll to trace: ");
                scrollToTrace(startTrace);
            }


            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            filesAreLoading = true;
            radargramIsLoaded = false;
            if (!MainActivity.measureMode.get())
                GameView.uiTalkerInterface.showProgressAlert(RadargramActivity.gameView.getContext().getString(R.string.radargram_loading_data), false);

            // Runs on the UI thread before doInBackground; clearing running makes any collecting
            // loop still active leave its while condition.
            running = false;

        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            radargramIsLoaded = true;
            GameView.uiTalkerInterface.closeProgressAlert();
            if (!MainActivity.measureMode.get())
                Log.d("Radiogram_debug", "data is loaded: ");
            filesAreLoading = false;

        }

        /**
         * Looks for "<profile>_<channel>.iprb" in the project directory by exact name and does
         * nothing if it is missing. Otherwise it reads the matching ".iprh" header, opens the
         * binary file, prepares buffers, starts the drawing thread and loads the saved markers.
         */
        public void loadDataFromFile(String profile) {
            fileIsLoaded = false;


            String binaryFileName = profile + "_" + channel + ".iprb";
            String headerFileName = profile + "_" + channel + ".iprh";
            boolean found = false;


            File[] files = currentProjectDirectory.listFiles();
            for (File file : files) {
                if (file.getName().equals(binaryFileName)) {
                    found = true;
                }
            }

            if (found) {


                // Fills lastTraceInFile, realLastTraceInFile, traceSize, bitMode and the
                // reference-line values before prepareRadargram uses them.
                read_header_file(currentProjectDirectory.getAbsolutePath() + "/" + headerFileName, channel);

                if (isDualViewProfile) {
                    // Overrides the header's trace count so the buffer spans twice bufferSize
                    // traces; columns past realLastTraceInFile are drawn as filler.
                    lastTraceInFile = bufferSize * 2;
                } else {
                    // When hdr.h_read does not return -1, the view parameters are reloaded from
                    // the header.
                    int temp = MainActivity.hdr.h_read(channel, profile);
                    if (temp != -1) {
                        prmView.loadFromHeader();
                    }
                }


                try {
                    closeDataFile();
                    data_file = new RandomAccessFile(currentProjectDirectory.getAbsolutePath() + "/" + binaryFileName, "r");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Log.d("load_data_debug", "file not fond");
                }

                try {
                    fileLength = data_file.length();
                } catch (IOException e) {
                    e.printStackTrace();
                    e.printStackTrace();
                }

                // Set before prepareRadargram so the header's traceSize and bitMode are kept
                // instead of being replaced by prmView's live values.
                fileReadingMode = true;

                prepareRadargram();
                Log.d("load_data_debug", "parameters: 2traceSize: " + traceSize + "traceSize: " + bitMode + "bytesPerSample: " + bytesPerSample);

                // The loop runs on its own thread; fileIsLoaded, set below, lets scrollToTrace
                // post a jump once the loop has set running.
                Thread dataReader = new Thread(new startToDraw());
                dataReader.start();


                // The layer's lock keeps its update pass from appending the same markers meanwhile.
                synchronized (markerLayer) {
                markerLayer.profileName = profile;
                markerLayer.radargramMarkers.clear();
                markerLayer.prevNumbersOfMarkers = 0;
                markerLayer.realLastTraceInFile = realLastTraceInFile;

                // Profiles whose name contains "_raw" get no saved markers.
                if (!profile.contains("_raw")) {
                    if (MainActivity.mrk.profileMarkerDataHashMap.containsKey(profile)) {
                        CopyOnWriteArrayList<Markers.MarkerEntry>[] markersList = MainActivity.mrk.profileMarkerDataHashMap.get(profile).markers;
                        for (Markers.MarkerEntry markersData : markersList[channel]) {
                            markerLayer.addMarkerToRadargram(markersData.tr_num, markersData.sample, markersData.id, markersData.argbColor, markersData.index, markersData.isFromCurrentSession);
                        }
                        // Counted as added, so updateMarkers does not append them again.
                        markerLayer.prevNumbersOfMarkers = markersList[channel].size();
                    }
                }
                }


                // scrollToTrace does nothing until this is set.
                fileIsLoaded = true;

                // The marker's trace is rel_start / dInterval truncated; for example, 3.0 / 0.5
                // places it at trace 6.
                if (rel_dir > 0) {
                    //rel_start is the relative start coordinate in meters until the calibration mark
                    markerLayer.addReferenceLineMarker((int) (rel_start / dInterval), false);
                }


            }

        }


    }

    /**
     * The label is the last four characters of the name, or the last three if those four contain
     * "_": "Profile_0012" gives "0012" and "Profile_012" gives "012". Names need at least four
     * characters.
     */
    public void openLatestProject(int startTrace, String profile) {
        profileName = profile;
        profileNumberString = profileName.substring(profileName.length() - 4);
        if (profileNumberString.contains("_"))
            profileNumberString = profileName.substring(profileName.length() - 3);


        isDualViewProfile = false;
        markerLayer.dualViewProfile = false;

        StartToLoadDataFromFile startToLoadDataFromFile = new StartToLoadDataFromFile(startTrace);

        startToLoadDataFromFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens a profile in dual view and always sets reverseProfile to true, so the traces are read
     * from the end of the file backwards and the label gets " (R)".
     */
    public void openPreviousProfile(int startTrace, String profile) {
        profileName = profile;
        reverseProfile = true;                                 //This should be set every time
        markerLayer.reverseProfile = true;

        profileNumberString = profileName.substring(profileName.length() - 4);
        if (profileNumberString.contains("_"))
            profileNumberString = profileName.substring(profileName.length() - 3);

        if (reverseProfile) {
            profileNumberString += " (R)";
        }
        isDualViewProfile = true;
        markerLayer.dualViewProfile = true;

        StartToLoadDataFromFile startToLoadDataFromFile = new StartToLoadDataFromFile(startTrace);
        startToLoadDataFromFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Inner class used to draw radiogram in background
     */
    private final class startToCollectFromAntenna extends AsyncTask<Integer, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            measuringMode = false; //todo:check if it is useful
            backScrolling = false;
            running = false;
            readingFromAntenna = true;
        }

        @Override
        protected Void doInBackground(Integer... painterPass) {
            // The file is opened even when drawing live, because a wheel back-scroll switches the
            // loop to reading traces from it.
            String binaryFileName = profileName + "_" + channel + ".iprb";
            try {
                closeDataFile();
                data_file = new RandomAccessFile(currentProjectDirectory.getAbsolutePath() + "/" + binaryFileName, "r");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.d("load_data_debug", "file not fond");
            }
            Log.d("restart_debug", "binaryFileName: " + binaryFileName);


            //restart other loadDataFromFileThread if it is
            running = false;
            // Gives a loop that saw running go false time to notice; loopId also stops an older
            // loop once the new one starts.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // fileReadingMode is false here (set in startMeasurement), so traceSize and bitMode
            // come from prmView.eth_smp and prmView.mea_mode.
            prepareRadargram();
            radargramIsLoaded = true;
            // Clears this channel's entries under the "Non Save Mode_0001" key, when that key
            // exists.
            Markers.ProfileMarkerData data = MainActivity.mrk.profileMarkerDataHashMap.get("Non Save Mode_0001");
            if (data != null) {
                CopyOnWriteArrayList<Markers.MarkerEntry>[] markerEntry = data.markers;
                markerEntry[channel].clear();
            }
            markerLayer.profileName = profileName;
            markerLayer.radargramMarkers.clear();
            markerLayer.prevNumbersOfMarkers = 0;

            loadDataFromServerCollectingBufferOrFromFile();

            return null;
        }

        @Override
        protected void onPostExecute(Void itemAdded) {
            super.onPostExecute(itemAdded);
        }

    }

    public void startMeasurement(String profile) {
        fileReadingMode = false;
        running = false;//todo:set this in collecting thread
        profileName = profile;
        isDualViewProfile = false;
        markerLayer.dualViewProfile = false;
        profileNumberString = profileName.substring(profileName.length() - 4);
        if (profileNumberString.contains("_"))
            profileNumberString = profileName.substring(profileName.length() - 3);

        startToCollectFromAntenna buffer = new startToCollectFromAntenna();
        buffer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Toggles the read direction. setFilters then marks the buffer for reloading if the loop is
     * running, so existing columns are redrawn from mirrored file positions.
     */
    public void setReverseProfile() {
        reverseProfile = !reverseProfile;
        markerLayer.reverseProfile = reverseProfile;
        setFilters();
        profileNumberString = profileName.substring(profileName.length() - 4);

        if (profileNumberString.contains("_"))
            profileNumberString = profileName.substring(profileName.length() - 3);
        if (reverseProfile) {
            profileNumberString += " (R)";
        }
        markerLayer.reloadMarkers();

    }

    /**
     * Paints the frame composed on the previous call, then erases it and composes the next one
     * from the scaled radargram plus the marker and hyperbola layers; what shows is therefore one
     * call behind.
     */
    public void draw(Canvas canvas) {
        if (isVisible) {
            canvas.drawBitmap(backgroundBitmap, x, y, null);
            backgroundBitmap.eraseColor(0);
            scaledCanvas.drawBitmap(radioGramBitmap, 0, 0, null);   //Todo:Flickering
            //Draw markers layer

            markerLayer.draw(objectLayerCanvas);
            hyperbola.draw(objectLayerCanvas);

        }
    }

    /**
     * This function is responsible for drawing a creates a text-label that contains information about antenna's frequency.
     * This text  is the last one when the screenshot is made.
     *
     * @param canvas canvas of the screenshot
     */

    public void drawScreenshotText(Canvas canvas) {

        if (isVisible) {
            Paint frequencyTextPaint = new Paint();
            frequencyTextPaint.setColor(Color.RED);
            frequencyTextPaint.setTextAlign(Paint.Align.CENTER);
            frequencyTextPaint.setTextSize(GameView.scaleTextSize);

            // Draws the channel's antenna frequency, truncated to whole MHz, centred horizontally
            // and one text height above the bottom of this view.
            canvas.drawText(((int) prmView.channel[channel].ant_freq) + "MHz", x + (realScreenWidth / 2f), y + realScreenHeight - frequencyTextPaint.getTextSize(), frequencyTextPaint);
        }


    }


    /**
     * Moves the left edge to trace `center`. The trace difference is turned into screen pixels,
     * which scrollHorizontal divides back: center 500, first trace 300, scale 2 gives dx 400 and a
     * shift of 200 traces.
     */
    public void setHorizontalScroll(float center) {
        float dx = (center - firstTraceOnScreen) * scaleFactor;
        scrollHorizontal(dx);

    }

    /**
     * Skipped during a shift because `display` is being replaced.
     */
    public void update() {
        if (radargramIsLoaded && isVisible && !isShifting) {
            radioGramBitmap.eraseColor(0);
            // `display` rows are samples and its stride is numberOfTracesInBuffer. vScroll is in
            // zoomed pixels, so it is divided by scaleFactor to get a sample row: hScroll 10,
            // vScroll 60, scale 2 and a stride of 1000 start the copy at 10 + 30 * 1000 = 30010.
            radioGramBitmap.setPixels(display, hScroll + (int) ((vScroll / scaleFactor)) * numberOfTracesInBuffer, numberOfTracesInBuffer, 0, 0, traceSpaceOnScreen, sampleSpaceOnScreen);

            markerLayer.update((int) (firstTraceOnScreen * scaleFactor), (int) (firstSampleOnScreen * scaleFactor), scaleFactor);
            hyperbola.updateParameters((int) (firstTraceOnScreen * scaleFactor), (int) (firstSampleOnScreen * scaleFactor), scaleFactor);
        }
    }


    /**
     * Use it to change zoom factor
     *
     * @param scale - specifies the scaling factor
     */
    public void setScaleFactor(float scale, float mouseX, float mouseY) {


        //scale limit
        if (scale >= 1 && scale <= 10) {
            //traces


            traceSpaceOnScreen = (int) (realScreenWidth / scale);
            // The limit is in traces: 800 loaded traces on a 1080 px view at scale 2 (540 visible)
            // give 260.
            if (numberOfLoadedTracesInBuffer >= traceSpaceOnScreen) {
                maxHorizontalScroll = numberOfLoadedTracesInBuffer - traceSpaceOnScreen;
            } else {
                maxHorizontalScroll = 0;
            }

            traceSpaceOnScreen = (int) (realScreenWidth / scale);
            // Live measuring keeps the right edge pinned to the newest trace, so only the left
            // edge moves.
            if (MainActivity.measureMode.get() && !backScrolling) {
                firstTraceOnScreen = (int) Math.max(0, (lastTraceOnScreen - (realScreenWidth / scale)));
                hScroll = firstTraceOnScreen - firstTraceInBuffer;
            } else {
                hScroll = Math.min(Math.max(0, hScroll), maxHorizontalScroll);
                firstTraceOnScreen = hScroll + firstTraceInBuffer;
                lastTraceOnScreen = Math.min(lastTraceInBuffer, firstTraceOnScreen + traceSpaceOnScreen);

                // Keeps the trace under mouseX fixed. diff reduces to mouseX/new - mouseX/old: x
                // 400 from scale 1 to 2 gives -200, so hScroll grows by 200 and trace first+400
                // stays under the pointer. prepareRadargram passes the current factor, which makes
                // diff zero.
                int trace = (int) (mouseX / scaleFactor);
                int diff = (int) (mouseX / scale) + firstTraceOnScreen - (trace + firstTraceOnScreen);
                hScroll -= diff;
                hScroll = Math.min(Math.max(0, hScroll), maxHorizontalScroll);
                firstTraceOnScreen = hScroll + firstTraceInBuffer;
                lastTraceOnScreen = Math.min(lastTraceInBuffer, firstTraceOnScreen + traceSpaceOnScreen);
            }


            //samples
            sampleSpaceOnScreen = (int) (realScreenHeight / scale);

            // If the trace has fewer samples than the view has rows, the visible height shrinks to
            // traceSize and vertical scroll is disabled.
            if (traceSize >= sampleSpaceOnScreen) {
                maxVerticalScroll = traceSize - sampleSpaceOnScreen;
            } else {
                maxVerticalScroll = 0;
                sampleSpaceOnScreen = traceSize;
            }


            // vScroll is kept in zoomed pixels, so the sample limit is multiplied by scale: 512
            // samples on 600 px at scale 2 leave 212 samples, which is 424 px.
            maxVerticalScroll = (int) (maxVerticalScroll * scale);
            if (vScroll > maxVerticalScroll) {
                vScroll = maxVerticalScroll;
            }

            // Still divides by the old scaleFactor; the focus calculation below needs the pre-zoom
            // position.
            firstSampleOnScreen = (int) (vScroll / scaleFactor);
            lastSampleOnScreen = firstSampleOnScreen + (int) (realScreenHeight / scale);

            // Keeps the sample under mouseY fixed. vScroll 100 and mouseY 200 from scale 1 to 2
            // give focus 300 before and 150 after, so vScroll moves by 300 to 400; the first
            // sample becomes 200 and 200 + 200/2 = 300 stays under the pointer.
            int prevFocus = (int) ((vScroll + mouseY) / scaleFactor);
            Log.d("focus_debug", "prevSampleInFocus: " + prevFocus + " channel:" + channel);
            int newFocus = (int) ((vScroll + mouseY) / scale);

            Log.d("focus_debug", "newSampleFocus: " + newFocus);
            int diffY = newFocus - prevFocus;


            Log.d("diffY", "diffY: " + diffY);

            vScroll -= (int) (diffY * scale);
            vScroll = Math.min(Math.max(0, vScroll), maxVerticalScroll);

            // Recomputed with the new scale, since scaleFactor is only updated at the end.
            firstSampleOnScreen = (int) (vScroll / scale);

            lastSampleOnScreen = firstSampleOnScreen + (int) (realScreenHeight / scale);


            //scaledCanvas
            scaledCanvas = new Canvas(backgroundBitmap);
            scaledCanvas.scale(scale, scale);
            //todo scale points as well
            objectLayerCanvas = new Canvas(backgroundBitmap);


            // Assigned last because every step above depends on the previous factor; a scale
            // outside 1..10 leaves all state unchanged.
            scaleFactor = scale;
            clear = true; //clear lines
        }


    }

    /**
     * yShift is in zoomed screen pixels and is clamped to 0..maxVerticalScroll before the visible
     * sample range is recomputed.
     */
    public void scrollVertical(double yShift) {
        int y = vScroll + (int) yShift;
        if (y > maxVerticalScroll)
            y = maxVerticalScroll;
        else if (y < 0)
            y = 0;

        vScroll = y;
        firstSampleOnScreen = (int) (vScroll / scaleFactor);
        lastSampleOnScreen = firstSampleOnScreen + sampleSpaceOnScreen;
        radargramIsLoaded = true;
    }

    /**
     * Depth of the sample at the vertical middle of the view: first sample 100, height 600 and
     * scale 2 give sample 100 + 300 / 2 = 250.
     */
    public double getCenterDepth() {
        //consider ratio
        return prmView.calculateDepth(prmView.soilVelocity, firstSampleOnScreen + (int) (((realScreenHeight / 2) / scaleFactor)), channel);
    }

    public double getRatioDepth() {
        return prmView.calculateYRatio(prmView.soilVelocity, firstSampleOnScreen + (int) ((realScreenHeight / 2) / scaleFactor));
    }

    /**
     * Scrolls the radargram horizontally
     *
     * @param xShift - scroll amount in screen pixels
     */
    public void scrollHorizontal(float xShift) {

        // While a file buffer is being shifted, hScroll is being rebased by the loop, so scroll
        // requests are dropped.
        if (fileReadingMode && isShifting)
            return;

        if (numberOfLoadedTracesInBuffer >= traceSpaceOnScreen) {
            maxHorizontalScroll = numberOfLoadedTracesInBuffer - traceSpaceOnScreen;
        } else {
            maxHorizontalScroll = 0;
        }
        // When everything loaded fits on screen, hScroll stays where it is.
        if (maxHorizontalScroll != 0) {
            // Pixels become traces: a 100 px drag at scale 2 moves 50 traces.
            float x = hScroll + (xShift / scaleFactor);
            if (x > maxHorizontalScroll)
                x = maxHorizontalScroll;
            else if (x < 0)
                x = 0;
            hScroll = (int) x;

            firstTraceOnScreen = hScroll + firstTraceInBuffer;
            lastTraceOnScreen = Math.min(lastTraceInBuffer, firstTraceOnScreen + traceSpaceOnScreen);
        }

    }

    /**
     * Read Header File in "<Name>:<value>" format.
     *
     * @param fileName - File name.
     * @return 0 when the file was read, -1 on read error
     */
    public int read_header_file(String fileName, int channelNumber) {
        String line;
        String str = "";
        String content = "";
        try (BufferedReader buffer = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {

            while ((line = buffer.readLine()) != null) {

                // Lines without ':' are skipped. The key is the text before the first colon and
                // the value is the trimmed rest, so "SAMPLES: 512" sets traceSize to 512; unknown
                // keys are ignored.
                if (line.indexOf(':') < 0) continue;
                content = line.substring(0, line.indexOf(':'));
                str = line.substring(line.indexOf(':') + 1, line.length());
                str = str.trim();

                // A value that fails to parse is logged and skipped, and values from earlier lines
                // are kept.
                try {
                    switch (content) {
                        case "LAST TRACE":
                            // Both counts start equal; for dual view, loadDataFromFile later
                            // widens lastTraceInFile while realLastTraceInFile keeps the file's
                            // true end.
                            lastTraceInFile = Integer.parseInt(str);
                            realLastTraceInFile = Integer.parseInt(str);
                            Log.d("Header_debug", "pathToFile: " + fileName + " lastTraceInFile: " + lastTraceInFile);
                            break;
                        case "SAMPLES":
                            // Parsed as a short, so a sample count above 32767 fails to parse and
                            // is skipped.
                            traceSize = Short.parseShort(str);
                            break;
                        case "DATA VERSION":
                            bitMode = Byte.parseByte(str);
                            break;
                        case "RELATIVE DIRECTION":
                            rel_dir = Short.parseShort(str);
                            break;
                        case "RELATIVE START":
                            rel_start = Float.parseFloat(str);
                            break;
                        case "DISTANCE INTERVAL":
                            dInterval = Double.parseDouble(str);
                            break;
                        case "ANTENNA":
                            // The text before the first space, or the whole text, is the antenna
                            // frequency. It is only logged.
                            String channelFrequency = str.indexOf(' ') < 0 ? str : str.substring(0, str.indexOf(' '));
                            try {
                                Log.d("channel_debug", "file  loaded: antenna f:" + Short.parseShort(channelFrequency));
                            } catch (NumberFormatException e) {
                                //the frequency is only logged
                            }


                            break;

                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Log.d("Number Format Error", line);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    /**
     * Acts only after a file profile has loaded. It blocks the caller, polling every 100 ms for up
     * to one second, until the collecting loop sets running, and then posts the jump; if the loop
     * has not started by then, the request is dropped.
     */
    public void scrollToTrace(int trace) {
        Log.d("switch_debug", "scroll to trace call");
        Log.d("switch_debug", "fileIsLoaded:" + profileName + "  " + fileIsLoaded);
        Log.d("switch_debug", "running:" + profileName + "  " + running);

        if (fileIsLoaded) {


            //waiting 1 sec while loading started and only than goto trace
            double timeStart = System.currentTimeMillis();
            double timeEnd = timeStart + 1000;

            while (!running && System.currentTimeMillis() < timeEnd) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (running) {
                Log.d("switch_debug", "true");
                jumpTrace = trace;
                bufferJump = true;
            }
        }


    }

    /**
     * Fills gainArray for this channel with either the flat dynamic-gain factor or the time-gain
     * curve.
     */
    public void prepareContrastAndGain() {
        if (MainActivity.prmView.newDynamicGainEnabled) {
            prepareDynamicGain(channel);
        } else {
            prepareTimeGain(channel);
        }
    }

    /**
     * Reads "color_scales/<fileName>.csv" through CsvReader and turns each row's first three
     * columns into an opaque ARGB colour. A row that does not parse leaves its entry 0, and a
     * failed read leaves all 256 entries 0. Colours are stored as long and cast back to int when
     * written.
     */
    public long[] prepareColorScale(String fileName) {
        long[] prepareList = new long[256];
        List<String[]> list = new ArrayList<>();
        CsvReader csvReader = new CsvReader(MainActivity.MainContext, "color_scales/" + fileName + ".csv");
        try {
            list = csvReader.readCSV();
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < list.size(); i++) {
            try {
                prepareList[i] = Color.argb(255, Integer.parseInt(list.get(i)[0]), Integer.parseInt(list.get(i)[1]), Integer.parseInt(list.get(i)[2]));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return prepareList;
    }

    /**
     * The order matters: the sizes decide the byte and pixel buffers, gainArray must exist before
     * the gain is prepared, and the scroll limits and bitmaps need the sizes before setScaleFactor
     * recomputes the visible ranges.
     */
    public void prepareRadargram() {


        greyScale = prepareColorScale("CET-L01");
        temperatureScale = prepareColorScale("CET-D01A");
        rainbowScale = prepareColorScale("CET-R1");
        seafloorScale = prepareColorScale("CET-L20");
        radargramIsLoaded = false;

        // Only live drawing takes the sample count and bit depth from prmView; file mode keeps
        // what the header set.
        if (!fileReadingMode) {
            traceSize = prmView.eth_smp;
            bitMode = prmView.mea_mode;
        }

        if (bitMode == 16) { //short type;

            bytesPerSample = 2;

        } else if (bitMode == 32) { //int type;

            bytesPerSample = 4;

        }


        Log.d("load_data_debug", "parameters: 3traceSize: " + traceSize + "traceSize: " + bitMode + "bytesPerSample: " + bytesPerSample);
        Log.d("load_data_debug", "lastTraceInFile: " + lastTraceInFile);


        // One trace of raw bytes, for example 512 samples × 2 bytes = 1024.
        byteTrace = new byte[traceSize * bytesPerSample];

        gainArray = new double[2][traceSize];


        // The row stride of `display`; every row holds one sample of all bufferSize columns.
        numberOfTracesInBuffer = bufferSize;

        firstTraceInBuffer = 0;
        lastTraceInBuffer = 0;

        // On the first preparation dynamicGainTraceAvg is still null, so prepareDynamicGain falls
        // back to the channel's zero level; on later ones it uses the average left from the
        // previous load.
        prepareContrastAndGain();

        traceSpaceOnScreen = (int) (realScreenWidth / scaleFactor);
        sampleSpaceOnScreen = realScreenHeight;

        firstTraceOnScreen = 0;
        lastTraceOnScreen = 0;


        maxVerticalScroll = traceSize - sampleSpaceOnScreen;
        if (maxVerticalScroll < 0) {
            maxVerticalScroll = 0;
        }

        maxHorizontalScroll = numberOfTracesInBuffer - traceSpaceOnScreen;
        if (maxHorizontalScroll < 0) {
            maxHorizontalScroll = 0;
        }
        Log.d("load_data_debug", "realScreenWidth: " + realScreenWidth);


        //assign buffer array

        display = new int[numberOfTracesInBuffer * traceSize];
        // Sample j of buffer column i sits at i + bufferSize * j; with 2000 columns and 512
        // samples each array holds 1,024,000 ints.
        tempBuffer = new int[numberOfTracesInBuffer * traceSize];
        bkgTraceSum = new float[traceSize];
        bkgTraceAvg = new float[traceSize];
        dynamicGainTraceAvg = new float[traceSize];
        dynamicGainTraceSum = new float[traceSize];
        dynamicGainTraceCount = 0f;

        // Bitmaps are rebuilt after sampleSpaceOnScreen is set back to the full screen height.
        resetBitmaps();


        this.setScaleFactor(scaleFactor, -1, -1);

    }

    public void resetBitmaps() {
        // Does nothing until setScreenDimension has given a width and height; until then the
        // bitmaps created at construction remain.
        if (realScreenWidth > 0 && sampleSpaceOnScreen > 0) {
            //Bitmaps initialization
            radioGramBitmap = Bitmap.createBitmap(realScreenWidth, sampleSpaceOnScreen, Bitmap.Config.ARGB_8888);
            radioGramBitmap.eraseColor(Color.WHITE);

            backgroundBitmap = Bitmap.createBitmap(realScreenWidth, sampleSpaceOnScreen, Bitmap.Config.ARGB_8888);
            backgroundBitmap.eraseColor(Color.WHITE);
        }
    }

    /**
     * Rewinds state, frees both bitmaps and closes the file; the bitmaps are null afterwards.
     */
    public void destroy() {

        reset();


        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }


        if (radioGramBitmap != null) {
            radioGramBitmap.recycle();
            radioGramBitmap = null;
        }

        closeDataFile();
    }

    private void closeDataFile() {
        if (data_file != null) {
            try {
                data_file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * init is false while the sizes change and true once the bitmaps and both overlay layers have
     * been resized, which releases the file loader waiting on it.
     */
    public void setScreenDimension(int width, int height, int realWidth, int realHeight, int paramX, int paramY) {
        init = false;
        canvasWidth = width;
        canvasHeight = height;
        realScreenWidth = realWidth;
        realScreenHeight = realHeight;
        x = paramX;
        y = paramY;
        traceSpaceOnScreen = (int) (realScreenWidth / scaleFactor);
        sampleSpaceOnScreen = realScreenHeight;
        radargramRect = new Rect(paramX, paramY, realScreenWidth + paramX, realScreenHeight + paramY);

        resetBitmaps();
        markerLayer.setDimensionAndPosition(realWidth, realHeight, 0, 0, RadargramActivity.gameViewShiftX, RadargramActivity.gameViewShiftY);
        hyperbola.setDimensionAndPosition(realWidth, realHeight, 0, 0, RadargramActivity.gameViewShiftX, RadargramActivity.gameViewShiftY);
        init = true;
    }

    /**
     * This is rotating function
     */
    private int[] transposeBuffer(int[] originalBuffer, int originalWidth, int originalHeight) {
        tempBuffer = new int[originalBuffer.length];


        for (int x = 0; x < originalWidth; x++) {
            for (int y = 0; y < originalHeight; y++) {
                tempBuffer[y * originalWidth + x] = originalBuffer[x * originalHeight + y];
            }
        }
        return tempBuffer;


    }


    /**
     * Runs the collecting loop on its own thread
     */
    class startToDraw implements Runnable {


        @Override
        public void run() {
            loadDataFromServerCollectingBufferOrFromFile();
        }

    }


    /**
     * Prepare time gain values
     */
    void prepareTimeGain(int channel) {
        // The time step comes from this channel's sampling frequency.
        double dT = 1 / (double) prmView.channel[channel].smpFrequency;   //time step
        // Samples before zero_lev get gain 1. From there the time t = (j - zero_lev) * dT gives (t
        // * linear * 100 + e^min(10, t * exp))²; with both strengths 0 this is 1 everywhere, and
        // the capped exponent keeps the e term at or below e^10.
        short zero_lev = prmView.channel[channel].zero_lev;  //zero_lev in samples;
        short samplesPerTrace = (short) traceSize;
        double timeGainLinear = prmView.linearGainStrength[channel] / 10.0;
        double timeGainExp = prmView.exponentialGainStrength[channel];
        double tmp;


        for (short j = 0; j < samplesPerTrace; j++) {
            //for non very important samples near zero_lev
            if (j < zero_lev)
                gainArray[channel][j] = 1;
            else {
                tmp = ((j - zero_lev) * dT);

                tmp = tmp * timeGainLinear * 100 + Math.exp(Math.min(10, tmp * timeGainExp));

                gainArray[channel][j] = tmp * tmp;

            }

        }
    }

    /**
     * Takes the three largest peak values and returns the earliest sample among them. Samples [10,
     * 40, 70, 90] with values [5, 50, 30, 60] pick 90, 40 and 70 and return 40. indexOf maps equal
     * values to their first sample, and fewer than three peaks fall back to the channel's zero
     * level.
     */
    public int findZeroLevel(ArrayList<Integer> peaks, ArrayList<Float> peakValues) {
        int peaksToCount = 3;
        ArrayList<Float> peaksList = new ArrayList<>();
        peaksList.addAll(peakValues);

        ArrayList<Integer> topThreePeaks = new ArrayList<>();
        int zeroLevelSample = 0;
        if (peaksList.size() >= peaksToCount) {
            for (int i = 0; i < peaksToCount; i++) {
                Float maxPeak = Collections.max(peaksList);
                int index = peakValues.indexOf(maxPeak);
                topThreePeaks.add(peaks.get(index));
                peaksList.remove(maxPeak);
            }
            zeroLevelSample = Collections.min(topThreePeaks);
            Log.d("zero_debug", "zeroLevelSample: " + zeroLevelSample);
        } else {
            return prmView.channel[channel].zero_lev;        //todo:take it from function that look for first maxima
        }

        return zeroLevelSample;
    }

    /**
     * Slides an odd-length window along the trace and reports sample i when it is the window's
     * strict maximum while positive, or its strict minimum otherwise. The window is half the
     * samples in 1/ant_freq: smpFrequency 64 and ant_freq 4 give 16 samples, then 8, rounded up to
     * odd 9, padding 4.
     */
    public ArrayList<Integer> calculatePeaks(int channel, float[] trace) {
        ArrayList<Integer> peakListForTrace = new ArrayList<>();

        int runsAvg = prmAnt.runs;
        if (channel == 1) {
            runsAvg = prmAnt.runs / ((prmAnt.mode_4x * 2) + 2);
        }


        int sampling_freq = MainActivity.prmView.channel[channel].smpFrequency;
        double timeInterval = 1d / ((double) sampling_freq);

        float frequency = MainActivity.prmView.channel[channel].ant_freq;
        float halfPeriod = 1f / frequency;
        int numberOfSamplesInOnePeriod = (int) (halfPeriod / timeInterval);
        int peakMinimumLength = numberOfSamplesInOnePeriod / 2;

        if (peakMinimumLength % 2 == 0)
            peakMinimumLength += 1;

        int padding = (peakMinimumLength - 1) / 2;
        Log.d("peak_debug", "peakMinimumLength: " + peakMinimumLength + "\nnumberOfSamplesInOnePeriod: " + numberOfSamplesInOnePeriod + "\nperiodT = " + halfPeriod + "\ntrace length = " + trace.length + "\nchannel = " + channel + "\nprmView.chnAllowed = " + Arrays.toString(MainActivity.prmView.chnAllowed));
        // The window starts on samples 0..peakMinimumLength-1, so its centre (index padding) is
        // trace[i] for i = padding; the trace must be at least that long.
        LinkedList<Float> subList = new LinkedList<>();
        for (int i = 0; i < peakMinimumLength; i++) {

            subList.addLast(trace[i]);
        }

        boolean isPeaceOfTrace = false;
        // Any neighbour equal to the centre disqualifies it, and a window of length 1 has no
        // neighbours, so nothing is reported.
        for (int i = padding; i < traceSize - padding - 1; i++) {

            //check for positive max
            if (subList.get(padding) > 0) {
                isPeaceOfTrace = false;
                for (int j = 0; j < peakMinimumLength; j++) {
                    if (j != padding) {
                        if (subList.get(j) < subList.get(padding)) {
                            isPeaceOfTrace = true;
                        } else {
                            isPeaceOfTrace = false;
                            break;
                        }
                    }
                }
            } else {
                //check for negative max
                isPeaceOfTrace = false;
                for (int j = 0; j < peakMinimumLength; j++) {

                    if (j != padding) {
                        if (subList.get(padding) < subList.get(j)) {
                            isPeaceOfTrace = true;
                        } else {
                            isPeaceOfTrace = false;
                            break;
                        }
                    }
                }
            }


            if (isPeaceOfTrace) {
                peakListForTrace.add(i);

            }

            // Shifts the window one sample so that its centre follows i.
            subList.removeFirst();
            subList.addLast(trace[i + padding + 1]);

        }


        return peakListForTrace;

    }


    /**
     * periodLength is the number of samples in 1/ant_freq, made odd: 64 / 4 = 16 becomes 17, with
     * a head and tail of 8. A channel not in chnAllowed returns before gainArray is touched. Every
     * sample gets the same factor, (32768 / norm)^(s² / 10000): with norm 2000, a strength of 100
     * gives 16.384, 50 gives about 2.01 and 0 gives 1.
     */
    public void prepareDynamicGain(int channel) {
        float halfPeriod = 1f / MainActivity.prmView.channel[channel].ant_freq;
        int sampling_freq = MainActivity.prmView.channel[channel].smpFrequency;
        double timeInterval = 1d / ((double) sampling_freq);
        int samplesPerOnePeriod = (int) (halfPeriod / timeInterval);
        periodLength = samplesPerOnePeriod;

        if (periodLength % 2 == 0)
            periodLength += 1;

        agcHeadTailLength = (periodLength - 1) / 2;


        if (dynamicGainTraceAvg != null) {
            if (MainActivity.prmView.chnAllowed[channel]) {
                ArrayList<Integer> allPeaks = calculatePeaks(channel, dynamicGainTraceAvg);
                ArrayList<Float> allPeaksValues = new ArrayList<>();
                for (int i : allPeaks) {
                    allPeaksValues.add(Math.abs(dynamicGainTraceAvg[i]));
                }
                agcStartSample = findZeroLevel(allPeaks, allPeaksValues);
            } else {
                return;
            }
        } else {
            Log.d("gain_debug", "avg trace do not exists yet");
            agcStartSample = MainActivity.prmView.channel[channel].zero_lev;
        }

        //Count the amplification of filter
        for (int i = 0; i < gainArray[channel].length; i++) {
            gainArray[channel][i] = Math.exp(Math.log(32768f / dynamicNormalisationValue) / 100 * (prmView.dynamicContrastStrength[channel] * prmView.dynamicContrastStrength[channel] / 100.0));
        }

        Log.d("gain_debug", "prmView.channel[channel].ant_freq: " + (int)prmView.channel[channel].ant_freq);
        Log.d("gain_debug", "prmView.channel[channel].smpFrequency: " + prmView.channel[channel].smpFrequency);
        Log.d("gain_debug", "agcStartSample: " + agcStartSample);
        Log.d("gain_debug", "agcNormalizationValue: " + agcNormalizationValue);
        Log.d("gain_debug", "agcMaskLength: " + periodLength);
        Log.d("gain_debug", "agcHeadTailLength: " + agcHeadTailLength);

        Log.d("set_filters_debug", "agcStartSample: " + agcStartSample);

    }

    /**
     * Use this function to change the contrast and dynamic contrastStrength of filters(Gain, Level) in recorded mode
     */

    public void setFilters() {
        // Only a running loop is asked to redraw, and only if its buffer already holds traces; the
        // loop rebuilds the buffer from firstTraceInBuffer with the new gains.
        if (running) {
            prepareContrastAndGain();
            reloading = lastTraceInBuffer > 0;        //so, we want to reassign the trace buffer to options that were chosen by user


        }


    }


    /**
     * The most powerful method that collects trace buffer from ether comes from Antenna or from file and may use one of enhancements(moving average,dynamic gain,..)
     */
    private void loadDataFromServerCollectingBufferOrFromFile() {

        // Starts with an empty background window, so the first traces of each run are filtered
        // against fewer neighbours.
        bkgLinkedList = new LinkedList<>();
        bkgTraceSum = new float[traceSize];
        bkgTraceAvg = new float[traceSize];

        firstTraceInBuffer = 0;
        lastTraceInBuffer = 0;
        isShifting = false;
        bufferIndex = 0;

        // Each start bumps loopId; an older loop sees the mismatch and leaves, and only the newest
        // one clears running at the end.
        loopId += 1;
        final int myLoopId = loopId;

        float tmp;

        // number of traces that may be drawn in this pass; after a left shift only the shifted-in traces
        int bufferSize = this.bufferSize;
        int wheelPos = 0;
        int prevWheelPos = 0;
        bufferJump = false;
        jumpTrace = 0;
        boolean firstLoading = true;
        // scrollToTrace and setFilters both wait on or check this flag.
        running = true;
        lastCollectedTrace = 0;
        reloading = false;


        dynamicGainTraceAvg = new float[traceSize];
        dynamicGainTraceSum = new float[traceSize];
        dynamicGainTraceCount = 0;
        currentTrace = new float[traceSize];


        while ((fileReadingMode || MainActivity.measureMode.get()) && running && myLoopId == loopId) {


            try {
                // Paces the loop to roughly 30 passes per second.
                Thread.sleep(33);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            // The first file pass asks for one buffer, or the whole file if it is shorter:
            // bufferSize 2000 with 1500 traces gives 1500.
            if (firstLoading && fileReadingMode && lastCollectedTrace == 0) {
                lastCollectedTrace = Math.min(this.bufferSize, lastTraceInFile);    //now we want get only one buffer from file
            } else if (MainActivity.measureMode.get() && MainActivity.Server.measurementDirectionHasBeenSet) {

                if (MainActivity.prmAnt.chnAllowed[0] && MainActivity.prmAnt.chnAllowed[1] && prmView.chnActive[0] && prmView.chnActive[1]) {
                    // With both channels collecting, the smaller count is used so the two views
                    // advance together: 120 and 118 give 118 + extraTraces.
                    lastCollectedTrace = Math.min(MainActivity.Server.tracesCome[0], MainActivity.Server.tracesCome[1]) + extraTraces;
                } else {
                    lastCollectedTrace = MainActivity.Server.tracesCome[channel] + extraTraces;
                }

                // In live mode the end of the data grows with each collected trace.
                lastTraceInFile = lastCollectedTrace;
                if (MainActivity.prmAnt.t_source == Constants.TRIG_WHEEL && lastCollectedTrace > 0) {
                    // If the wheel is more than two traces behind the newest trace, back-scroll
                    // starts reading from file: with 500 collected, wheel 497 scrolls back and
                    // wheel 498 is live. Dual view keeps reading from file either way.
                    wheelPos = MainActivity.Server.curWheelPos * MainActivity.prmAnt.m_dir / MainActivity.prmAnt.t_int_wheel;
                    if (wheelPos < (lastCollectedTrace - 2)) {
                        fileReadingMode = true;
                        backScrolling = true;
                    } else {
                        backScrolling = false;
                        if (!isDualViewProfile)
                            fileReadingMode = false;
                    }
                }

                // Each pass follows the wheel by 100 traces (scaleFactor * 100 px divided back by
                // scaleFactor), and only when the wheel has left the visible range.
                if (backScrolling) {
                    if (wheelPos < prevWheelPos) {
                        if ((firstTraceOnScreen - wheelPos) > 0) {
                            scrollHorizontal(-scaleFactor * 100);
                        }
                    }

                    if (wheelPos > prevWheelPos) {
                        if ((wheelPos - lastTraceOnScreen) > 0) {
                            scrollHorizontal(scaleFactor * 100);
                        }
                    }
                }
                prevWheelPos = wheelPos;
            }


            /*
             * scrollFlag Indicates that scrolling to trace is required regardless to visibility
             */


            boolean scrollFlag = false;
            // set when the buffer is refilled, so reloading is cleared after drawing
            boolean reloaded = false;

            // A target outside the buffer, or one whose screenful would run past its end, refills
            // the buffer starting near it; otherwise only the scroll below runs.
            if (bufferJump) {  //jump to trace that small then first trace in  buffer or big then last trace in buffer
                Log.d("new_test_debug", "Jump:" + jumpTrace);

                if (jumpTrace < 0)
                    jumpTrace = 0;

                if (jumpTrace < firstTraceInBuffer || (jumpTrace + traceSpaceOnScreen) > lastTraceInBuffer) {
                    Log.d("new_test_debug", "c: " + channel + " not in range t:" + jumpTrace);
                    bufferIndex = 0;
                    int traceToJumpIntoBuffer = jumpTrace;

                    // Pulls the start back so a full buffer fits: 5000 traces, buffer 2000 and
                    // jump 4500 give 3000. The start is then kept at or above 0 for files shorter
                    // than a buffer.
                    if ((traceToJumpIntoBuffer + this.bufferSize) > lastTraceInFile) {
                        traceToJumpIntoBuffer = lastTraceInFile - this.bufferSize;
                    }


                    traceToJumpIntoBuffer = Math.max(traceToJumpIntoBuffer, 0);
                    // Starts with an empty buffer at the new start and a target of one buffer,
                    // capped at lastTraceInFile - 1; drawing out of order also restarts the
                    // background window.
                    lastTraceInBuffer = traceToJumpIntoBuffer;
                    firstTraceInBuffer = traceToJumpIntoBuffer;

                    lastCollectedTrace = Math.min(lastTraceInBuffer + this.bufferSize, lastTraceInFile - 1);

                    bkgLinkedList = new LinkedList<>();
                    bkgTraceSum = new float[traceSize];
                    bkgTraceAvg = new float[traceSize];

                    reloaded = true;
                }
                else {
                    Log.d("new_test_debug", "c: " + channel + " " + jumpTrace);
                }
                scrollFlag = true;
            } else if (reloading) {
                Log.d("new_test_debug", "Reload");

                // While back-scrolling in measure mode, the refill target is the old end of the
                // buffer.
                if (fileReadingMode && MainActivity.measureMode.get()) {
                    lastCollectedTrace = lastTraceInBuffer;
                }

                // This sets lastTraceInBuffer back to firstTraceInBuffer, so the drawing below
                // rewrites every column from the start with the current settings.
                lastTraceInBuffer -= lastTraceInBuffer - firstTraceInBuffer;
                bufferIndex = 0;
                bkgLinkedList = new LinkedList<>();
                bkgTraceSum = new float[traceSize];
                bkgTraceAvg = new float[traceSize];
                reloaded = true;

            } else {
                // Restores the full column limit after a left-shift pass has used a smaller one.
                bufferSize = this.bufferSize;

                // Shifts right only when the buffer is full, the view is at its right end and more
                // traces are wanted than are loaded.
                if (lastTraceInBuffer - firstTraceInBuffer == bufferSize && hScroll == maxHorizontalScroll && (lastCollectedTrace >= lastTraceInBuffer && lastTraceInBuffer < lastTraceInFile)) {
                    isShifting = true;

                    // Keeps the last displayMaxWidth columns: with 3000 columns and a width of
                    // 1000, 2000 columns are dropped, the last 1000 move to the front, bufferIndex
                    // goes from 3000 to 1000, and hScroll drops by 2000 so the same traces stay on
                    // screen.
                    int rightShift = bufferSize - displayMaxWidth;
                    Log.d("new_test_debug", "shift right :" + rightShift);
                    // Transposing makes each trace contiguous, so whole traces move in one
                    // arraycopy before the buffer is turned back into sample rows.
                    int[] rotated = transposeBuffer(display, traceSize, bufferSize);
                    display = rotated;
                    System.arraycopy(rotated, rightShift * traceSize, rotated, 0, displayMaxWidth * traceSize);
                    rotated = transposeBuffer(display, bufferSize, traceSize);
                    display = rotated;
                    bufferIndex -= rightShift;
                    Log.d("new_test_debug", "bufferIndex:" + bufferIndex);
                    firstTraceInBuffer += rightShift;
                    hScroll -= rightShift;
                    // In file mode the target grows by at most the freed columns and never past
                    // the file's end.
                    if (fileReadingMode) {
                        if (lastTraceInFile > lastCollectedTrace) {
                            lastCollectedTrace += Math.min(lastTraceInFile - lastCollectedTrace, rightShift);
                        }
                    }


                } else if (hScroll == 0 && firstTraceInBuffer > 0 && fileReadingMode) {
                    bkgLinkedList = new LinkedList<>();
                    bkgTraceSum = new float[traceSize];
                    bkgTraceAvg = new float[traceSize];
                    isShifting = true;
                    int leftShift = bufferSize - displayMaxWidth;
                    // The shift shrinks near the start of the file: with firstTraceInBuffer 500,
                    // only 500 columns shift.
                    if ((firstTraceInBuffer - leftShift) < 0) {
                        leftShift = firstTraceInBuffer;
                    }

                    Log.d("new_test_debug", "shift Left :" + leftShift);
                    int[] rotated = transposeBuffer(display, traceSize, bufferSize);
                    display = rotated;
                    // Moves the first bufferSize - leftShift columns right, which frees leftShift
                    // columns at the front.
                    System.arraycopy(rotated, 0, rotated, leftShift * traceSize, (this.bufferSize - leftShift) * traceSize);
                    rotated = transposeBuffer(display, bufferSize, traceSize);
                    display = rotated;
                    // Drawing restarts at column 0 and at the new first trace, and hScroll grows
                    // by the shift so the view stays on the same traces.
                    bufferIndex = 0;

                    firstTraceInBuffer -= leftShift;
                    lastTraceInBuffer = firstTraceInBuffer;

                    hScroll += leftShift;

                    if (fileReadingMode) {
                        // The target spans the whole buffer, but the local bufferSize limits pixel
                        // writes to the leftShift new columns; the rest are only counted, since
                        // they already hold the shifted traces.
                        lastCollectedTrace = firstTraceInBuffer + this.bufferSize;
                    }
                    // the rest of the buffer already holds the shifted traces
                    bufferSize = leftShift;
                }
            }

            // Number of traces still to draw in this pass; 0 or less skips drawing.
            int railToDraw = lastCollectedTrace - lastTraceInBuffer;


            /*
             * So now we draw data
             */


            if (railToDraw > 0) {
                radargramIsLoaded = false;

                // Each step fills one column, and it stops at the buffer's end, on a stop request
                // or when a newer loop starts. Steps past the local bufferSize write no pixels but
                // still advance the column and trace counters.
                for (int i = 0; i < railToDraw && bufferIndex < this.bufferSize && running && myLoopId == loopId; i++) {


                    //Draw each trace independenly
                    if (i < bufferSize) {


                        // In live mode an invalid trace in the cData ring, indexed by trace modulo
                        // bufferSize, becomes a column of colour 128.
                        if (!fileReadingMode && MainActivity.Server.cData[channel][lastTraceInBuffer % this.bufferSize].valid == 0) {
                            for (int j = 0; j < traceSize; j++) {

                                if (prmView.selectedRadargramColor == 0) {
                                    display[(bufferIndex + this.bufferSize * j)] = (int) greyScale[128];

                                } else if (prmView.selectedRadargramColor == 1) {
                                    display[(bufferIndex + this.bufferSize * j)] = (int) temperatureScale[128];

                                } else if (prmView.selectedRadargramColor == 2) {
                                    display[(bufferIndex + this.bufferSize * j)] = (int) rainbowScale[128];

                                } else if (prmView.selectedRadargramColor == 3) {
                                    display[(bufferIndex + this.bufferSize * j)] = (int) seafloorScale[128];

                                }
                            }
                        } else {

                            // In dual view, traces past the file's real end are drawn as colour
                            // 196.
                            if (isDualViewProfile && lastTraceInBuffer > realLastTraceInFile) {
                                for (int j = 0; j < traceSize; j++) {
                                    if (prmView.selectedRadargramColor == 0) {
                                        display[(bufferIndex + this.bufferSize * j)] = (int) greyScale[196];
                                    } else if (prmView.selectedRadargramColor == 1) {
                                        display[(bufferIndex + this.bufferSize * j)] = (int) temperatureScale[196];
                                    } else if (prmView.selectedRadargramColor == 2) {
                                        display[(bufferIndex + this.bufferSize * j)] = (int) rainbowScale[196];
                                    } else if (prmView.selectedRadargramColor == 3) {
                                        display[(bufferIndex + this.bufferSize * j)] = (int) seafloorScale[196];
                                    }
                                }
                            } else {

                                if (fileReadingMode) {
                                    // Trace 10 with 512 samples of 2 bytes starts at byte 10240.
                                    // Reversed, a 1,024,000-byte file (1000 traces) maps trace 0
                                    // to byte 1,022,976, the start of the last trace.
                                    long filePos = (long) lastTraceInBuffer * traceSize * bytesPerSample;
                                    if (isDualViewProfile) {
                                        if (reverseProfile) {
                                            filePos = fileLength - filePos - (long) traceSize * bytesPerSample;
                                        }
                                    }
                                    try {
                                        data_file.seek(filePos);
                                        data_file.read(byteTrace, 0, traceSize * bytesPerSample);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    byteBuffer = ByteBuffer.wrap(byteTrace, 0, traceSize * bytesPerSample);
                                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                }


                                //for dynamic gain
                                dynamicGainTraceCount += 1f;
                                // The count was just raised, so dynamicGainTraceAvg below is the
                                // running mean of every trace drawn: sums of 30 after 3 traces
                                // give 10.
                                tmp = 0;


                                /*
                                 * cycle which do all by itself
                                 */
                                for (int j = 0; j < traceSize; j++) {

                                    if (fileReadingMode) {
                                        // 16-bit samples are used as they are; 32-bit ones are
                                        // divided by 65536, so 131072 becomes 2.0.
                                        if (bytesPerSample == 2) {
                                            tmp = byteBuffer.getShort();
                                        } else if (bytesPerSample == 4) {
                                            tmp = byteBuffer.getInt() / 65536f;
                                        }
                                        // When a plain file is shown outside measure mode, the
                                        // samples are also copied into the shared cData ring.
                                        if (!isDualViewProfile && !backScrolling && !MainActivity.measureMode.get()) {
                                            MainActivity.Server.cData[channel][lastTraceInBuffer % this.bufferSize].trace[j] = tmp;
                                        }
                                    } else {
                                        // Live 16-bit samples pass through a short cast.
                                        if (bytesPerSample == 2) {
                                            tmp = (short) MainActivity.Server.cData[channel][lastTraceInBuffer % this.bufferSize].trace[j];
                                        } else if (bytesPerSample == 4) {
                                            tmp = MainActivity.Server.cData[channel][lastTraceInBuffer % this.bufferSize].trace[j];
                                        }
                                    }


                                    dynamicGainTraceSum[j] += tmp;
                                    dynamicGainTraceAvg[j] = dynamicGainTraceSum[j] / (float) dynamicGainTraceCount;
                                    currentTrace[j] = tmp;


                                }


                                if (prmView.newDynamicGainEnabled) {
                                    // Returns a new array, so currentTrace no longer aliases the
                                    // buffer filled above.
                                    currentTrace = runDynamicGainFilterOnTrace(currentTrace, agcStartSample, periodLength, dynamicNormalisationValue);
                                }

                                //moving averageFilter filter by trace
                                if (prmView.newBkgFilterEnabled[channel]) {

                                    // Only traces from trace index 3 onward enter the background
                                    // window.
                                    if (lastTraceInBuffer > 2) {
                                        bkgLinkedList.addLast(currentTrace.clone());

                                        for (int j = 0; j < traceSize; j++) {
                                            bkgTraceSum[j] += currentTrace[j];
                                        }
                                    }

                                    // Drops the oldest traces until the window holds at most
                                    // newBkgWindow[channel]; with a window of 50, the 51st trace
                                    // removes the first.
                                    while (bkgLinkedList.size() > prmView.newBkgWindow[channel]) {
                                        for (int j = 0; j < traceSize; j++) {
                                            bkgTraceSum[j] -= bkgLinkedList.getFirst()[j];
                                        }
                                        bkgLinkedList.removeFirst();
                                    }

                                    // With an empty window the background equals the trace itself,
                                    // so the filtered value is 0 and maps to colour 128.
                                    if (!bkgLinkedList.isEmpty()) {
                                        for (int j = 0; j < traceSize; j++) {
                                            bkgTraceAvg[j] = (bkgTraceSum[j] / (float) bkgLinkedList.size());
                                        }
                                    } else {
                                        System.arraycopy(currentTrace, 0, bkgTraceAvg, 0, traceSize);
                                    }
                                }


                                /*
                                 * cycle that all we want to do with the data
                                 */
                                for (int j = 0; j < traceSize; j++) {


                                    double c;

                                    // The value is the sample minus the background, divided by
                                    // 256, times contrast + 1 in time-gain mode only, times the
                                    // gain, truncated, plus 128: sample 512 with no background,
                                    // contrast 0 and gain 1 gives 2 + 128 = 130.
                                    if (prmView.newBkgFilterEnabled[channel]) {
                                        if (prmView.newDynamicGainEnabled)
                                        {

                                            c = (long) ((currentTrace[j] - bkgTraceAvg[j]) / 256.0 * gainArray[channel][j]) + 128;
                                        } else {
                                            c = (long) ((currentTrace[j] - bkgTraceAvg[j]) / 256.0 * (prmView.contrastStrength[channel] + 1) * gainArray[channel][j]) + 128;

                                        }
                                    } else {
                                        if (prmView.newDynamicGainEnabled) {
                                            c = (long) ((currentTrace[j]) / 256.0 * gainArray[channel][j]) + 128;
                                        } else {
                                            c = (long) ((currentTrace[j]) / 256.0 * (prmView.contrastStrength[channel] + 1) * gainArray[channel][j]) + 128;

                                        }
                                    }


                                    if (c > 255)
                                        c = 255;
                                    else if (c < 0)
                                        c = 0;

                                    // Any colour index other than 0..3 leaves the pixel as it was.
                                    if (prmView.selectedRadargramColor == 0) {
                                        display[(bufferIndex + this.bufferSize * j)] = (int) greyScale[(int) c];
                                    } else if (prmView.selectedRadargramColor == 1) {
                                        display[(bufferIndex + this.bufferSize * j)] = (int) temperatureScale[(int) c];
                                    } else if (prmView.selectedRadargramColor == 2) {
                                        display[(bufferIndex + this.bufferSize * j)] = (int) rainbowScale[(int) c];
                                    } else if (prmView.selectedRadargramColor == 3) {
                                        display[(bufferIndex + this.bufferSize * j)] = (int) seafloorScale[(int) c];
                                    }

                                }
                            }

                        }

                    }
                    // The column advances even when no pixels were written, which is how retained
                    // columns are counted.
                    bufferIndex++;

                    lastTraceOnScreen++;
                    // Keeps the view following the newest column while it fills; the visible range
                    // is recomputed from hScroll after the pass.
                    firstTraceOnScreen = Math.max(0, (int) (lastTraceOnScreen - (realScreenWidth / scaleFactor)));

                    // The buffer now ends one trace later, and its span limits how far the view
                    // can scroll.
                    int numberOfTracesToDrawOnLoadedTraceBuffer = ++lastTraceInBuffer - firstTraceInBuffer;
                    numberOfLoadedTracesInBuffer = numberOfTracesToDrawOnLoadedTraceBuffer;

                    if (numberOfLoadedTracesInBuffer >= traceSpaceOnScreen) {
                        maxHorizontalScroll = numberOfLoadedTracesInBuffer - traceSpaceOnScreen;
                    } else {
                        maxHorizontalScroll = 0;
                    }


                }

                // A refill clears the reload request only after it has drawn, so a reload that
                // finds nothing to draw is retried on the next pass.
                if (reloaded) {
                    reloading = false;
                }

                // After the first drawing pass the view starts at the left edge and the progress
                // dialog closes.
                if (firstLoading) {
                    hScroll = 0;
                    GameView.uiTalkerInterface.closeProgressAlert();
                    firstLoading = false;
                }

                // While the target is between 2 and 9, the gains are recomputed so dynamic gain
                // uses the average of the first traces rather than the preparation-time fallback.
                if (lastCollectedTrace > 1 && lastCollectedTrace < 10) //todo:recalculate background filters
                {

                    prepareContrastAndGain();


                }

                if (isShifting)
                    isShifting = false;

                // Live viewing keeps the newest traces in view unless the wheel is back-scrolled.
                if (MainActivity.measureMode.get() && !backScrolling) {
                    hScroll = maxHorizontalScroll;
                }


                firstTraceOnScreen = hScroll + firstTraceInBuffer;
                lastTraceOnScreen = firstTraceOnScreen + Math.min(lastTraceInBuffer - firstTraceInBuffer, traceSpaceOnScreen);

                radargramIsLoaded = true;

            }


            // Scrolls after any refill so that jumpTrace becomes the left edge: jumpTrace 3100
            // with first visible trace 3000 shifts by 100 traces.
            if (scrollFlag) {
                bufferJump = false;
                scrollHorizontal((jumpTrace - firstTraceOnScreen) * scaleFactor);//this should update radiogram visually position
            }


        }
        // Only the newest loop clears running, so a replaced loop cannot stop its successor.
        if (myLoopId == loopId)
            running = false;

    }

    /**
     * From agcStartSample on, each sample is multiplied by norm / moving average of the absolute
     * values, but never by less than 1, so the trace is only amplified: an average of 500 with
     * norm 2000 gives ×4 and 4000 gives ×1. A zero average also gives ×1, and earlier samples are
     * copied unchanged.
     */
    public float[] runDynamicGainFilterOnTrace(float[] currentTrace, int agcStartSample, int movingAverageMaskLength, float newStandardValue) {

        float[] filterTrace = new float[currentTrace.length];
        float[] movingAbsAverageDataFromStartTest = calculateMovingAbsAverageTrace(currentTrace, agcStartSample, movingAverageMaskLength);// !!array with movingAverage

        if (movingAbsAverageDataFromStartTest != null && movingAbsAverageDataFromStartTest.length > 0) {
            for (int j = 0; j < currentTrace.length; j++) {
                if (j >= agcStartSample) {
                    float multiplierUpd = 1;
                    if (movingAbsAverageDataFromStartTest[j] > 0) {
                        multiplierUpd = newStandardValue / movingAbsAverageDataFromStartTest[j];
                    }
                    if (multiplierUpd < 1)
                        multiplierUpd = 1;


                    filterTrace[j] = currentTrace[j] * multiplierUpd;

                } else {
                    filterTrace[j] = currentTrace[j];
                }

            }
        }

        return filterTrace;
    }

    /**
     * Averages absolute values over 4 × mask samples ahead, scanning from the end back to
     * startingSample and always dividing by the full window, so partial windows read low. The last
     * window's worth of entries is then overwritten with the first full average: with |samples| 10
     * and mask 17, the 68 tail entries become 10. Entries before startingSample stay 0, and the
     * trace must have at least 4 × mask samples.
     */
    public float[] calculateMovingAbsAverageTrace(float[] workingTrace, int startingSample, int averageFilterMaskLength) {

        int workingTraceForFilterSize = workingTrace.length;
        float[] filterTrace = new float[workingTrace.length];


        int maskSize = averageFilterMaskLength * 4;

        //count sum and add to buffer
        float counter = 0;
        float cumSum = 0;

        for (int i = (workingTraceForFilterSize - 1); i >= startingSample; i--) {
            if (counter >= maskSize) {
                cumSum -= Math.abs(workingTrace[i + maskSize]);
                counter -= 1.f;

            }

            cumSum += Math.abs(workingTrace[i]);
            counter += 1;
            filterTrace[i] = cumSum / maskSize;


        }
        for (int i = workingTraceForFilterSize - maskSize; i < workingTraceForFilterSize; i++) {

            filterTrace[i] = filterTrace[workingTraceForFilterSize - maskSize];

        }


        return filterTrace;


    }

    /**
     * Returns true at the first non-zero sample and false for an all-zero or empty trace.
     */
    private boolean checkIfTraceHasNonZeroSamples(float[] currentTrace) {

        for (float v : currentTrace) {
            if (v != 0)
                return true;
        }

        return false;
    }

    /**
     * Logs the population standard deviation of the samples from index 100 on, so samples 2 and 4
     * give mean 3 and deviation 1; the return value is true for every input. The trace needs at
     * least 100 samples for the copy.
     */
    private boolean traceIsCorrupted(float[] currentTrace) {
        float[] newTrace = Arrays.copyOfRange(currentTrace, 100, currentTrace.length);
        double sum = 0.0;
        for (float value : newTrace)
            sum += (double) value;
        double mean = sum / (double) newTrace.length;

        sum = 0.0;
        for (float value : newTrace)
            sum += Math.pow((double) value - mean, 2);

        double populationDeviation = Math.sqrt(sum / (double) newTrace.length);
        Log.d("bkgIssue", "populationDeviation = " + populationDeviation);
        return true;
    }
}
