/*
 * Holds the display state of a single radar trace and draws it on an Android Canvas. update()
 * rebuilds a Path from one trace in MainActivity.Server.cData: sample values map to x, with 0 at
 * the horizontal centre, and sample indexes map to y at zoomV pixels each. It also places the
 * zero-level, zero and current-sample lines. draw() then renders whatever the last update
 * produced. calculatePeaks separately returns the indexes of strict local extrema within a window
 * about half an antenna period long.
 */
package se.fenronia.vp.ViewPoint;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;

/*
	Class which is responsible for state data and drawing of Traces
*/

public class Trace {
	/**
	 * draw reads only this field. update builds a complete new path in pathBuffer and assigns it
	 * at the end, so a concurrent draw sees either the old path or the new one.
	 */
	Path path;
	Path pathBuffer; // Solution to cope with asynchronous updates and drawing
	Paint tracePaint;
	Paint zeroLinePaint;
	/**
	 * Indexes the circular trace buffer through modulo MainActivity.bufferSize. It is kept
	 * unchanged while traceRegistrationActive is set.
	 */
	int currentTrace;
	int hScroll=0, vScroll=0;
	float zoomH=1.0f, zoomV=1.0f;
	int currentSample=0;
	int currentChannel=0;
	int zeroLineX=0;
	/**
	 * The trace drawn with the blue paint when currentTrace equals it.
	 */
	int blueTraceNumber=0;

	int canvasWidth, canvasHeight;

	ArrayList<Integer> peakSamples;
	ArrayList<Float> peakValues;

	/**
	 * Pixel rows of the current-sample and zero-level lines, recomputed on every update.
	 */
	int currentSampleLineY=200;
	int zeroLevelLineY=200;
	int previousTrace=0;
	Paint currentSamplePaint;
	Paint blueTracePaint;
	
	public Trace(int trace) {
		currentTrace = trace;
		// Create the main Paint
		tracePaint = new Paint();
		tracePaint.setColor(Color.BLACK);
		tracePaint.setStrokeWidth(3);
		tracePaint.setDither(false);
		tracePaint.setStyle(Paint.Style.STROKE);
		tracePaint.setStrokeJoin(Paint.Join.ROUND);
		tracePaint.setAntiAlias(true);

		blueTracePaint = new Paint();
		blueTracePaint.setColor(Color.BLUE);
		blueTracePaint.setStrokeWidth(3);
		blueTracePaint.setDither(false);
		blueTracePaint.setStyle(Paint.Style.STROKE);
		blueTracePaint.setStrokeJoin(Paint.Join.ROUND);
		blueTracePaint.setAntiAlias(true);

		currentSamplePaint = new Paint();
		currentSamplePaint.setColor(Color.BLUE);
		currentSamplePaint.setStrokeWidth(1);

		zeroLinePaint = new Paint();
		zeroLinePaint.setColor(Color.RED);
		zeroLinePaint.setStrokeWidth(1);

		
	}

	/**
	 * Uses the sizes and positions from the last update; before the first update, canvasWidth and
	 * canvasHeight are 0. Both horizontal lines stop 60 pixels short of the right edge.
	 */
	public void draw(Canvas canvas) {

				if (path!=null) {
					if(currentTrace==blueTraceNumber) {
                        canvas.drawPath(path, blueTracePaint);
					}else{
                        canvas.drawPath(path, tracePaint);
                    }
				}

				// Draw zerolevel line
				canvas.drawLine(0, zeroLevelLineY, canvasWidth-60, zeroLevelLineY, zeroLinePaint);
				// Draw zeroline
				canvas.drawLine(zeroLineX, 0, zeroLineX, canvasHeight, zeroLinePaint);

				
				// Draw current sample line
				canvas.drawLine(0, currentSampleLineY, canvasWidth-60, currentSampleLineY, currentSamplePaint);


	}
	
	// Update the path for this trace based on new parameters
	public void update(int trace, int sample, float zh, float zv, int dh, int dv, int cw, int ch, int channel, Boolean traceRegistrationActive) {
		currentSample = sample;
		currentChannel = channel;
		canvasWidth = cw;
		canvasHeight = ch;
		if(!traceRegistrationActive)
			currentTrace = trace;
		zoomH = zh;
		zoomV = zv;
		hScroll = dh;
		vScroll = dv;
		int sampleCount = MainActivity.prmView.eth_smp;
		// With canvasWidth 1000 and zoomH 1, valuesPerPixel is 131.072 and halfRange is 65536.
		// Values -65536, 0 and 65536 then land at x = 0, 500 and 1000.
		double valuesPerPixel = (double) (1<<17) / canvasWidth / zoomH;
		double halfRange = (double) (1<<16) / zoomH;
		
		// set the center line of all traces to a default value
		zeroLineX = canvasWidth/2 + hScroll;
		// recreate an empty buffer path
		pathBuffer = new Path();

		int start_x, end_x;
		float start_y, end_y;
		// The first segment runs from the centre line to sample 0. Sample i then lies at y =
		// vScroll + 60 + i*zoomV.
		start_x = canvasWidth/2+hScroll;
		start_y = vScroll+60;
		end_y = vScroll+60;

		// Plots samples 0 through sampleCount-2, as separate moveTo/lineTo segments.
		for (int i=0; i<sampleCount-1; i++) {
			if (MainActivity.prmView.mea_mode == 32) {
				end_x = (int) ((MainActivity.Server.cData[currentChannel][currentTrace % MainActivity.bufferSize].trace[i] + halfRange) / valuesPerPixel);
			} else {
				// Outside mea_mode 32 the value is cast to short, so, for example, 65535 is drawn
				// as -1.
				end_x = (int) (((short) (MainActivity.Server.cData[currentChannel][currentTrace % MainActivity.bufferSize].trace[i]) + halfRange) / valuesPerPixel);
			}
			end_x += hScroll;
			pathBuffer.moveTo(start_x, start_y);
			pathBuffer.lineTo(end_x, end_y);
			start_x = end_x;
			start_y = end_y;
			end_y += zoomV;
		}

		// Uses the same row formula as the path, so both lines sit on the matching sample rows.
		currentSampleLineY = (int)((0+currentSample)*zoomV+60+vScroll);
		zeroLevelLineY = (int)((0+MainActivity.prmAnt.channel[currentChannel].zero_lev)*zoomV+60+vScroll);
		
		pathBuffer.close();
		// Transfer the buffer to the "real" path
		path = pathBuffer;

	}
	/**
	 * traceData must hold at least eth_smp values. Each result is the index of a centre sample
	 * that is a strict extremum of its window.
	 */
	public ArrayList<Integer> calculatePeaks(int chIndex, float traceData[]) {
		ArrayList<Integer> pList= new ArrayList<>();

		int numberOfSamplesInOnePeriod;
		int peakMinimumLength;
		int runs = MainActivity.prmAnt.runs;
		if(chIndex == 1){
			// For channel 1, runs is divided by mode_4x*2+2. For example, runs 100 and mode_4x 1
			// give 25.
			runs = MainActivity.prmAnt.runs / ( (MainActivity.prmAnt.mode_4x*2) + 2);
		}
		int sampleFrequency = (int) (MainActivity.prmAnt.adc_frequency * runs);
		// This equals sampleFrequency divided by ant_freq, truncated. For example, 1000 and 50
		// give 20.
		numberOfSamplesInOnePeriod = (int) (1.0f / MainActivity.prmView.channel[chIndex].ant_freq / (1.0 / sampleFrequency));

		int numberOfRequiredPeriods = 1;

		peakMinimumLength = (numberOfSamplesInOnePeriod * numberOfRequiredPeriods)/2;


		// Ensure that it is odd-valued
		if(peakMinimumLength%2 == 0)
			peakMinimumLength++;

		int minus  = (peakMinimumLength-1) / 2;
		int plus  = (peakMinimumLength-1) / 2;
		int locMax;

		Log.d("peak_debug", "peakMinimumLength: " + peakMinimumLength + "\nnumberOfSamplesInOnePeriod: " + numberOfSamplesInOnePeriod);

		LinkedList<Float> data = new LinkedList<Float>();

		// The initial window holds samples 0 through peakMinimumLength-1, so its centre,
		// data.get(minus), is sample i.
		for(int i=0; i<peakMinimumLength; i++){
			data.addLast(new Float(traceData[i]));
		}

		for(int i=minus; i<MainActivity.prmView.eth_smp-plus-1; i++){

			// A positive centre must be strictly greater than every other sample in the window,
			// and a non-positive centre strictly smaller. A tie rejects the centre. A window of
			// length 1 never yields a peak, because locMax stays 0.
			if(data.get(minus) > 0) {
				locMax = 0;

				for (int j = 0; j < peakMinimumLength; j++) {
					if (j == minus) continue;
					if ((data.get(j) < data.get(minus))) {
						locMax = 2;
					} else {
						locMax = 0;
						break;
					}
				}

			} else {
				locMax = 0;
				for (int j = 0; j < peakMinimumLength; j++) {
					if (j == minus) continue;
					if ((data.get(minus) < data.get(j))) {
						locMax = 2;
					} else {
						locMax = 0;
						break;
					}

				}
			}
			if(locMax !=0) {
				pList.add(i);
			}

			// Slides the window by one sample. The last pass adds sample eth_smp-1.
			data.removeFirst();
			data.addLast(new Float(traceData[i+plus+1]));
		}

		return pList;

	}
	public void setBlueTrace(int trace) {
		blueTraceNumber = trace;
	}
}
