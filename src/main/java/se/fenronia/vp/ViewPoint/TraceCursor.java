/*
 * Tracks a cursor on one sample row of the current trace and draws it as a dot on the trace plus a
 * horizontal line across the canvas. The position is kept as currentSample. update() converts it
 * to y and to an x taken from the trace value, using the same mapping as the trace drawing, and
 * stores that value in currentValue. Touch positions are converted back to a sample with the
 * inverse formula, so update must have run with the current scroll and zoom first.
 */
package se.fenronia.vp.ViewPoint;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class TraceCursor {
	Paint traceCursorPaint;
	Paint traceCursorAimPaint;
	Paint textPaint;
	int aimSize = 10;
	int canvasWidth;
	int canvasHeight;
	float traceCursorX=0.0f;
	/**
	 * Placeholder position, used until the first update.
	 */
	float traceCursorY=500.0f;
	int currentTrace=0;
	/**
	 * The cursor's position, from which update derives x, y and currentValue.
	 */
	public int currentSample=0;
	int currentChannel=0;
	int hScroll=0, vScroll=0;
	float zoomH=1.0f, zoomV=1.0f;
	public float currentValue = 0.0f;
    boolean visible = true;

	public TraceCursor(int color) {

		// create the main Paint
		traceCursorPaint = new Paint();
		traceCursorPaint.setColor(color);
		traceCursorPaint.setStyle(Paint.Style.STROKE);
		traceCursorPaint.setStrokeWidth(3);
		
		traceCursorAimPaint = new Paint();
		traceCursorAimPaint.setColor(color);
		traceCursorAimPaint.setStyle(Paint.Style.FILL);
		traceCursorAimPaint.setStrokeWidth(3);
		
		textPaint = new Paint();
		textPaint.setColor(color);
		textPaint.setTextSize(40);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setAntiAlias(true);

	}

    public void setVisible(boolean shouldBeVisible) {
        visible = shouldBeVisible;
    }

	/**
	 * Draws nothing while visible is false.
	 */
	public void draw(Canvas canvas) {

	    if(visible == true) {
            canvas.drawCircle(traceCursorX, traceCursorY, aimSize, traceCursorAimPaint);
            // Draw cross-sectional line that follows the cursor
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawLine(0, traceCursorY, canvasWidth, traceCursorY, traceCursorPaint);
        }
	}
	
	public void update(int t, float zh, float zv, int dh, int dv, int cw, int ch, int channel) {
		currentTrace = t;
		canvasWidth = cw;
		canvasHeight = ch;
		hScroll = dh;
		// The 60-pixel offset is stored in vScroll here, so that both conversion methods include
		// it.
		vScroll = dv+60;
		zoomH = zh;
		zoomV = zv;
		currentChannel = channel;

		// All three values come from the same sample, so the dot sits on the plotted trace point.
		traceCursorY = convertSampleToYcoord(currentSample);
		traceCursorX = getXCoordFromSample(currentSample);
		currentValue = getValueFromSample(currentSample);

	}
	
	private int convertSampleToYcoord(int sample) {
		return (int)((0+(sample))*zoomV+vScroll);
	}
	
	/**
	 * For example, with zoomV 2 and dv 0, a touch at y=260 gives sample (260-60)/2 = 100. The
	 * result is then kept within 0 to eth_smp-1.
	 */
	public void setTraceCursorPosition(int fingerPixels) {
		int newSample = convertYCoordToSample(fingerPixels);
		// Clamped to the range 0..eth_smp-1.
		if(newSample < 0) newSample = 0;
		if(newSample > MainActivity.prmView.eth_smp-1) newSample = MainActivity.prmView.eth_smp-1;
		currentSample = newSample;
		
	}
	
	public void increaseSample(){
        if(currentSample < MainActivity.prmView.eth_smp-1) {
            currentSample++;
        }
	}
	
	public void decreaseSample(){
        if(currentSample > 0) {
            currentSample--;
        }
	}
	
	private int convertYCoordToSample(int fingerPixels) {
		// The inverse of convertSampleToYcoord, truncated toward zero. For example, -1.5 becomes
		// -1.
		return (int)(((0+(fingerPixels))-vScroll)/(0+zoomV));
	}

	/**
	 * Both methods change the sample by one with no range check, so currentSample must stay within
	 * 0 to eth_smp-1 before update reads trace[sample].
	 */
	public void moveCursorUp(){currentSample--;}
	public void moveCursorDown(){currentSample++;}
	/**
	 * Matches the x mapping in Trace.update, including the 16-bit short cast outside mea_mode 32.
	 */
	private int getXCoordFromSample(int sample){
		double valuesPerPixel = (double) (1 << 17) / canvasWidth / zoomH;
        double halfRange = (double) (1 << 16) / zoomH;

        double currentSamplePosX;
        int tr = currentTrace % MainActivity.bufferSize;
        if(MainActivity.prmView.mea_mode == 32) {
            currentSamplePosX = (MainActivity.Server.cData[currentChannel][tr].trace[sample] + halfRange) / valuesPerPixel;
        }
        else {
            currentSamplePosX = ((short)(MainActivity.Server.cData[currentChannel][tr].trace[sample]) + halfRange) / valuesPerPixel;
        }
        return (int) (currentSamplePosX + hScroll);
	}
	
	/**
	 * Returns the stored value as a float, without the short cast that the x mapping uses outside
	 * mea_mode 32.
	 */
	public float getValueFromSample(int sample){
		int tr = currentTrace % MainActivity.bufferSize;
		return (float) MainActivity.Server.cData[currentChannel][tr].trace[sample];
	}
	
}
