/*
 * Coordinates the trace view: up to ten traces, two cursors, calibration lines and the vertical
 * and horizontal scales, all sharing one set of zoom, scroll, canvas size, trace and channel
 * state. The gesture methods (scrollHorizontal, scrollVertical, zoom, focusOnCursor) only change
 * that state. update clamps the scroll, pushes the state into every drawable and recomputes the
 * cursor statistics, so it must run after those methods and before draw. draw paints the traces,
 * then the cursors and calibration lines unless persistenceAll is set, then the scales on top.
 * Sampling parameters come from the static settings in MainActivity.prmAnt and
 * MainActivity.prmView.
 */
package se.fenronia.vp.ViewPoint;

import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

public class TraceModeHandler {
    Trace[] traceArray;
    public TraceCursor[] traceCursor;
    TraceVerticalScale traceVerticalScale;
    TraceHorizontalScale traceHorizontalScale;

    int canvasWidth;
    int canvasHeight;

    int hScroll = 0;
    int vScroll = 0;
    float zoomH = 1.0f;
    float zoomV = 1.0f;

    public int currentTrace = 0;
    int currentSample = 0;
    int prevTrace = 0;
    public int currentChannel = 0;

    public float vppMax = 0;
    public double deltaT = 0;
    public double frequency = 0;
    public boolean traceIsLocked = true;
    public float standardDeviation = 0;

    /**
     * Ring of traces used in persistence mode. traceArrayIndex only grows and is reduced modulo
     * traceArraySize, so the tenth new trace overwrites slot 0, which first holds the initial
     * trace.
     */
    int traceArraySize = 10;
    int traceArrayIndex = 0;

    Boolean persistenceMode = false;
    public Boolean persistenceAll = false;
    public Boolean showCalibrationLines = false;
    CopyOnWriteArrayList<CalibrationLine> calibrationLines;
    Boolean positionIsChanged = false;
    /**
     * Upper limit of the horizontal zoom, 65535.
     */
    double maxZoom = (Math.pow(2,16)) - 1;
    public int currentCursor = 0;


    public void setShowCalibrationLines(boolean show){
        showCalibrationLines = show;
        // Calls update so the lines are positioned before the next draw.
        update();
    }


    public void setCurrentCursor(int cursor){
        this.currentCursor = cursor;
    }

    public TraceModeHandler() {

        traceArray = new Trace[traceArraySize];
        traceCursor = new TraceCursor[2];
        traceArray[traceArrayIndex] = new Trace(0);
        traceCursor[0] = new TraceCursor(Color.RED);
        traceCursor[1] = new TraceCursor(Color.GREEN);

        traceVerticalScale = new TraceVerticalScale();
        traceHorizontalScale = new TraceHorizontalScale();

        calibrationLines = new CopyOnWriteArrayList<>();
        initCalibrationLines();
    }



    public void initCalibrationLines(){
        calibrationLines.clear();

        int runs = MainActivity.prmAnt.runs;

        int calcRuns = runs;

        // Channel 1 divides the run count by 2, or by 4 when mode_4x is 1. For example, runs 64
        // with mode_4x 1 gives calcRuns 16.
        if(currentChannel == 1){
            calcRuns = MainActivity.prmAnt.runs /  (2 + (MainActivity.prmAnt.mode_4x * 2));
        }

        int smpFrequency = (int) (MainActivity.prmAnt.adc_frequency * calcRuns);
        double timeSample = (1d / smpFrequency);
        double timeRun = 1d / (double)MainActivity.prmAnt.adc_frequency;
        // timeRun / timeSample equals smpFrequency / adc_frequency, which is calcRuns up to the
        // int truncation of smpFrequency. With calcRuns 16, lines fall at samples 16, 32, 48 and
        // so on, below eth_smp.
        double lineInterval = timeRun/timeSample;

        // The first line sits one interval in, not at sample 0.
        for (int line = (int) lineInterval; line < MainActivity.prmAnt.eth_smp; line+=lineInterval) {
            calibrationLines.add(new CalibrationLine(line));
        }

        Log.d("initCalibrationLines: ", " \n" +
                "timeSample: " + timeSample + "\n" +
                "timeRun: " + timeRun + "\n" +
                "lineInterval: " + lineInterval + "\n" +
                "smpFrequency: " + smpFrequency + "\n" +
                "adcFreq: " + MainActivity.prmAnt.adc_frequency);
    }

    public void setCanvasDimensions(int canvasWidth, int canvasHeight) {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    public void draw(Canvas canvas) {
        for(Trace aTraceArray : traceArray) {
            if(aTraceArray != null) aTraceArray.draw(canvas);
        }

        // In persistence display, only the traces and the scales are painted.
        if (!persistenceAll) {

            traceCursor[0].draw(canvas);
            traceCursor[1].draw(canvas);

            if(showCalibrationLines) {
                for (CalibrationLine cl : calibrationLines) {
                    cl.draw(canvas);
                }
            }

        }
        // The scales are drawn last so they cover the trace area beneath them.
        traceVerticalScale.draw(canvas);
        traceHorizontalScale.draw(canvas);
    }

    public void update() {
        // Limits horizontal scroll to the extra width the zoom creates. At width 1000 and zoom 3,
        // leftScroll is 1000, so hScroll stays within ±1000.
        float leftScroll = ((zoomH - 1.0f) / 2.0f) * canvasWidth;
        if(hScroll > leftScroll)
            hScroll = (int) leftScroll;
        if(hScroll < -leftScroll)
            hScroll = (int) -leftScroll;

        // vScroll is never positive, so the trace cannot be pulled below its top.
        if(vScroll >= 0) {
            vScroll = 0;
        }

        // When the scaled trace fits, scrolling is disabled. Otherwise the lower bound includes
        // the 60-pixel ruler band: eth_smp 512, zoomV 2 and height 800 give a max of 284, so
        // vScroll ≥ -284.
        if (MainActivity.prmView.eth_smp*zoomV < canvasHeight) {
            vScroll = 0;
        } else {
            float max=MainActivity.prmView.eth_smp*zoomV-canvasHeight+60;

            if (-vScroll >= max) {
                vScroll = (int) -max;
            }
        }

        // A new trace is added to the ring only when persistence mode is on and the trace number
        // has changed since the last update.
        if(persistenceMode && prevTrace != currentTrace) {
            traceArrayIndex++;
            Trace trace = new Trace(currentTrace);
            traceArray[traceArrayIndex%traceArraySize] = trace;
        }

        prevTrace = currentTrace;

        for(Trace aTraceArray : traceArray) {
            if(aTraceArray != null) aTraceArray.update(currentTrace, currentSample, zoomH, zoomV, hScroll, vScroll, canvasWidth, canvasHeight, currentChannel, persistenceMode);
        }

        if(showCalibrationLines) {
            for (CalibrationLine cl : calibrationLines) {
                cl.update(zoomH, zoomV, hScroll, vScroll, canvasWidth, canvasHeight, currentChannel);
            }
        }

        traceCursor[0].update(currentTrace, zoomH, zoomV, hScroll, vScroll, canvasWidth, canvasHeight, currentChannel);
        traceCursor[1].update(currentTrace, zoomH, zoomV, hScroll, vScroll, canvasWidth, canvasHeight, currentChannel);
        traceVerticalScale.update(currentTrace, zoomH, zoomV, hScroll, vScroll, canvasWidth, canvasHeight, currentChannel);
        traceHorizontalScale.update(currentTrace, zoomH, zoomV, hScroll, vScroll, canvasWidth, canvasHeight, currentChannel);
        calculateCursorValues();
        positionIsChanged = true;
    }

    public void scrollHorizontal(float dX) {
        hScroll -= dX;
    }

    public void scrollVertical(float dY) {
        vScroll -= dY;
    }


    /**
     * Keeps the value under fX and the sample under fY at the same screen spot by adjusting the
     * scroll. The scroll is not clamped here; update does that.
     */
    public void zoom(float zoomH, float zoomV, float fX, float fY) {



        // Makes fY relative to the trace area below the 60-pixel ruler band.
        fY -= 60;
        //calc prev sample in focus
        float prevSamp = (fY-vScroll)/this.zoomV;

        //calc prev value in focus
        double prevValueInFocus = getValueFromX(fX);
        Log.d("traceZoom","X: prevValueInFocus: " + prevValueInFocus);
        this.zoomH = zoomH;

        // Clamps the horizontal zoom to the range 1 to 65535.
        if(this.zoomH > maxZoom) this.zoomH = (int)maxZoom;
        if(this.zoomH < 1) this.zoomH = 1;

        this.zoomV = zoomV;


        //calc after zoom value in focus
        double afterZoomValueInFocus = getValueFromX((int)fX);
        Log.d("traceZoom","X: afterZoomValueInFocus: " + afterZoomValueInFocus);
        //dynamic offset calculation after zoom
        double diff = prevValueInFocus-afterZoomValueInFocus;
        int offSet;
        // Converts the value drift to pixels with the ruler's valuePrPixel formula. Subtracting it
        // from hScroll puts the old value back under fX.
        offSet = (int) (diff/((Math.pow(2,17) / (double)canvasWidth) / this.zoomH));

        hScroll -= offSet;
        //calc after zoom sample in focus
        float afterZoomSampInFocus = (fY-vScroll)/this.zoomV;


        Log.d("traceZoom","Y: prevSmpInFocus: " + prevSamp);
        Log.d("traceZoom","Y: afterZoomSampleInFocus: " + afterZoomSampInFocus);
        //dynamic offset calculation after zoom
        float diffSamp = (prevSamp-afterZoomSampInFocus) * this.zoomV;
        Log.d("traceZoom","Y: diffInPixels: " + diffSamp);
        int vscroll = -(int) (diffSamp);
        vScroll += vscroll;
    }

    public void focusOnCursor() {

            // Shifts the scroll by the selected cursor's offset from the canvas centre, which
            // moves that cursor to the centre.
            double offsetX = traceCursor[currentCursor].traceCursorX-(double) canvasWidth / 2;
            hScroll -= (int) offsetX;

            double offsetY =  traceCursor[currentCursor].traceCursorY-(double) canvasHeight / 2;
            vScroll -= (int) offsetY;
    }

    public void resetScroll() {
        hScroll = 0;
        vScroll = 0;
    }

    /**
     * Inverse of the ruler placement x = width/2 + value/valuePrPixel + hScroll, so x = width/2 +
     * hScroll maps to value 0.
     */
    private double getValueFromX(double x) {
        double range = Math.pow(2,17);
        double scale = ((range / (double)canvasWidth) / zoomH);

        double sc = Math.pow(2,16) / zoomH;
        return (((x-hScroll)*scale) - sc);
    }

    public void setChannel(int channel) {
        // Accepts only channel numbers below 2. The calibration lines are rebuilt because their
        // spacing depends on the channel.
        if (channel < 2) {
            currentChannel = channel;
            initCalibrationLines();
        }
    }

    public void setTrace(int trace) {
        currentTrace = trace;
        // Only the trace in slot 0 receives the new trace number.
        traceArray[0].setBlueTrace(trace);
    }

    public void setSample(int sample) { currentSample = sample; }

    public void moveTraceRight() {
        // Moves only while unlocked, and stops at lastTrace - 1 of the current channel.
        if(currentTrace < MainActivity.prmView.channel[currentChannel].lastTrace -1 && !traceIsLocked) currentTrace++;
    }

    public void moveTraceLeft() {
        if(currentTrace > 0 && !traceIsLocked) currentTrace--;
    }

    public void setPersistanceMode(Boolean isOn) {
        traceCursor[0].setVisible(!isOn);
        traceCursor[1].setVisible(!isOn);
        // Sets persistenceAll, which controls drawing. persistenceMode, which drives the trace
        // ring, is left unchanged.
        persistenceAll = isOn;
    }

    public void calculateCursorValues() {

        int runs = MainActivity.prmAnt.runs;

        int calcRuns = runs;

        if(currentChannel == 1){
            calcRuns = MainActivity.prmAnt.runs /  (2 + (MainActivity.prmAnt.mode_4x * 2));
        }

        int resampledPRF = (int) (MainActivity.prmAnt.adc_frequency * calcRuns);

        // Time per sample. The frequency step treats deltaT as nanoseconds: with resampledPRF
        // 1000, pss is 1.0, and cursors at samples 100 and 150 give a deltaT of 50 and a frequency
        // of 20 MHz.
        double pss = 1000.0/resampledPRF;

        // The trace data is held in a ring of MainActivity.bufferSize entries.
        int traceIndex = currentTrace % MainActivity.bufferSize;

        int startCursorIndex = Math.min(traceCursor[0].currentSample,traceCursor[1].currentSample);
        int stopCursorIndex = Math.max(traceCursor[0].currentSample,traceCursor[1].currentSample);

        // Takes the samples between the two cursors with both ends included, so it has at least
        // one element when the cursor indices are valid.
        float[] myTrace = Arrays.copyOfRange(MainActivity.Server.cData[currentChannel][traceIndex].trace, startCursorIndex, stopCursorIndex+1);

        // The peak-to-peak value is max - min over the cursor span.
        float min = findMin(myTrace);
        float max = findMax(myTrace);

        // VPP
        vppMax = Math.abs(max-min);

        //deltaT
        deltaT = (stopCursorIndex-startCursorIndex) * pss;

        //frequency
        double frequencyHz = 1/(deltaT*1e-9);
        // If both cursors are on the same sample, deltaT is 0 and the frequency becomes Infinity.
        double frequencyMHz = frequencyHz/1e6;
        frequency = frequencyMHz;

        float average = 0;

        for (float v : myTrace)
            average += v;

        average /= myTrace.length;

        float E = 0.0f;
        for (float v : myTrace)
            E += (v - average)*(v - average);

        // Population variance: the sum is divided by n, not n - 1.
        E /= myTrace.length;

        standardDeviation = (float)Math.sqrt(E);
    }

    /**
     * Reads array[0] first, so the array must not be empty; the same holds for findMax.
     */
    private float findMin(float[] array) {
        float min = array[0];
        for(float a : array) if(a < min) min = a;
        return min;
    }

    private float findMax(float[] array) {
        float max = array[0];
        for(float a : array) if(a > max) max = a;
        return max;
    }
}
