/*
 * Shows the markers of one radar profile channel as an overlay on a radargram canvas. Marker
 * entries come from the shared per-profile store in MainActivity.mrk and become RadargramMarker
 * objects, plus an optional reference-line marker pinned to the channel's zero level. Setters and
 * scroll or zoom changes only raise the volatile parametersIsChanged flag. A polling thread, or
 * the no-argument update(), sees the flag and runs updateMarkers to append new entries and
 * reposition every marker. draw then paints the markers whose isWithinBounds flag is set.
 * setDimensionAndPosition must run before the first updateMarkers, because it creates markerRect,
 * which every marker update receives.
 */
package se.fenronia.vp.ViewPoint.newEngine;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

import se.fenronia.vp.ViewPoint.GPS;
import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.Markers;

public class MarkerLayer {

    /**
     * A copy-on-write list, so the for-each loop in draw iterates a snapshot while updateMarkers
     * or reloadMarkers may add to or clear the list on the update thread.
     */
    CopyOnWriteArrayList<RadargramMarker> radargramMarkers;
    Paint markerPaint;
    Paint scaleTextPaint;
    Paint backgroundPaint;
    public int gameViewShiftX;
    public int gameViewShiftY = 0;
    int currentChannel = 0;
    int vScaleWidth;
    int vScaleHeight;
    int xStart;
    int yStart;
    int vScroll = 0;
    int hScroll = 0;
    int prevVscroll;
    int prevHscroll;
    float scaleFactor = 1.0f;
    float prevScaleFactor;
    int scaleTextWidth;
    int scaleTextHeight;
    public Rect textBounds = new Rect();
    public boolean isVisible = false;
    int markerDiameter = 0;
    int markerRadius = 0;
    boolean onlyDrawLastAddedMarker = false;
    /**
     * Volatile because UI-thread setters raise it and the polling thread reads and clears it.
     */
    volatile boolean parametersIsChanged = false;
    String profileName = "";

    int prevZeroLEvel;
    /**
     * Used to mirror traces when reverseProfile is set: with 1000 here, trace 250 is shown at 1000
     * - 250 = 750.
     */
    int realLastTraceInFile = 0;
    boolean reverseProfile = false;
    boolean dualViewProfile = false;
    ReferenceLineMarker referenceLineMarker;
    public Rect markerRect;
    boolean preReverse;
    /**
     * How many entries of this channel's list in the marker store have already been turned into
     * RadargramMarkers, so updateMarkers only appends the rest.
     */
    int prevNumbersOfMarkers = 0;



    public void setVisible(boolean visible) {
        isVisible = visible;
    }
    public MarkerLayer(int channel) {
        currentChannel = channel;
        markerPaint = new Paint();
        markerPaint.setColor(Color.YELLOW);
        markerPaint.setStyle(Paint.Style.STROKE);

        scaleTextPaint = new Paint();
        scaleTextPaint.setColor(Color.BLACK);
        scaleTextPaint.setTextSize(GameView.scaleTextSize - 2);
        scaleTextPaint.setAntiAlias(true);
        scaleTextPaint.setTextAlign(Paint.Align.CENTER);
        // The bounds of "99,99" at the scale text size give the width and height used for scale
        // labels.
        scaleTextPaint.getTextBounds("99,99", 0, 5, textBounds);
        scaleTextPaint.setAntiAlias(true);

        scaleTextHeight = textBounds.height();
        scaleTextWidth = textBounds.width();

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
        // The marker diameter is the width of "99:99" in the same paint, so marker size follows
        // GameView.scaleTextSize.
        scaleTextPaint.getTextBounds("99:99", 0, 5, textBounds);
        markerDiameter = textBounds.width();
        markerRadius = markerDiameter / 2;
        radargramMarkers = new CopyOnWriteArrayList<>();
    }

    public void addReferenceLineMarker(int trace, boolean isRestored){
        //originalTrace is the absolute trace position in data file
        //the displayed trace is mirrored when the profile is reversed
        if(reverseProfile){
            // The marker keeps both the file trace and the displayed trace, so reloadMarkers can
            // mirror it again later.
            referenceLineMarker = new ReferenceLineMarker(trace, realLastTraceInFile - trace, MainActivity.prmView.channel[currentChannel].zero_lev, markerDiameter);
        }
        else{
            referenceLineMarker = new ReferenceLineMarker(trace, trace, MainActivity.prmView.channel[currentChannel].zero_lev, markerDiameter);
        }
        // The GPS lookup uses the unmirrored file trace. The marker keeps its default position
        // fields when no coordinate is found.
        GPS.GPS_Info coordinate =  GPS.getLatLon(trace, profileName, isRestored);
        if(coordinate != null){
            referenceLineMarker.mark.gpsLon = coordinate.currGLon;
            referenceLineMarker.mark.gpsLat = coordinate.currGLat;
            referenceLineMarker.mark.gpsStatus = coordinate.currGStatus;
        }
        parametersIsChanged = true;
    }

    public void addMarkerToRadargram(int tr_num, int sample, String id, String entry, int colorPPos, boolean isUploadedFromCurrentSession) {
        Log.d("which method?", "MarkerLayer.addMarkerToRadargram has been called.");
        // Entries with trace 0 or sample 0 are skipped and never get a RadargramMarker.
        if (tr_num != 0 && sample != 0) {
            if(reverseProfile){
                radargramMarkers.add(new RadargramMarker(realLastTraceInFile - tr_num, sample, markerDiameter, id, entry, colorPPos, isUploadedFromCurrentSession));
            }
            else{
                radargramMarkers.add(new RadargramMarker(tr_num, sample, markerDiameter, id, entry, colorPPos, isUploadedFromCurrentSession));
            }
            parametersIsChanged = true;
        }
    }

    public void draw(Canvas canvas){
        if(!onlyDrawLastAddedMarker) {
            for (RadargramMarker r : radargramMarkers) {
                if (r.isWithinBounds) {
                    // A marker from an earlier session is hidden only while measure mode is on and
                    // the profile is not in dual view. Current-session markers always draw when in
                    // bounds.
                    if(r.isFromCurrentSession || !MainActivity.measureMode.get() || dualViewProfile){
                        r.draw(canvas);
                    }
                }
            }
            if(referenceLineMarker != null){
                // The reference marker is drawn without the bounds and session checks used for the
                // other markers.
                referenceLineMarker.radargramMarker.draw(canvas);
            }
        }
        else {
            // In this mode only the newest marker is painted, and the reference marker is not
            // drawn.
            RadargramMarker r = getLastAddedMarker();
            if (r != null) {
                r.draw(canvas);
            }
        }
    }

    public RadargramMarker getLastAddedMarker() {
        // Raising the flag here makes the next polling pass recompute positions even though
        // nothing was added.
        parametersIsChanged = true;
        if(!radargramMarkers.isEmpty()) {
            return radargramMarkers.get(radargramMarkers.size() - 1);
        }
        else return null;
    }

    public void setDimensionAndPosition( int vScaleWidth, int vScaleHeight, int xStart, int yStart, int shiftX, int shiftY) {
        this.vScaleWidth = vScaleWidth;
        this.vScaleHeight = vScaleHeight;
        this.xStart = xStart;
        this.yStart = yStart;
        gameViewShiftX = shiftX;
        gameViewShiftY = shiftY;
        // The visible area of the layer in canvas pixels. It is passed to each marker's update to
        // decide isWithinBounds.
        markerRect = new Rect(xStart, yStart, vScaleWidth + xStart, vScaleHeight + yStart);
    }

    public void update(int hScroll, int vScroll, float scaleFactor) {
        // Change detection also covers the channel's zero level and a reverseProfile toggle,
        // because both move markers even when scroll and zoom are unchanged.
        if (prevHscroll != hScroll || prevVscroll != vScroll || prevScaleFactor != scaleFactor || prevZeroLEvel != MainActivity.prmView.channel[currentChannel].zero_lev || preReverse != reverseProfile) {
            this.hScroll = hScroll;
            this.vScroll = vScroll;
            this.scaleFactor = scaleFactor;
            prevHscroll = hScroll;
            prevVscroll = vScroll;
            prevScaleFactor = scaleFactor;
            parametersIsChanged = true;
            preReverse = reverseProfile;
            prevZeroLEvel = MainActivity.prmView.channel[currentChannel].zero_lev;
        }

    }



    public synchronized void updateMarkers(){
        Markers.ProfileMarkerData profileMarkerData = MainActivity.mrk.profileMarkerDataHashMap.get(profileName);
        if (profileMarkerData != null) {
            // If the store list shrank, newCount is negative: nothing is appended, the counter
            // resets to the new size, and markers already built stay until reloadMarkers.
            int newCount = profileMarkerData.markers[currentChannel].size() - prevNumbersOfMarkers;
            if(newCount > 0) {
                //We are iterating through newCount number of markers which is the difference between old and updated markers.
                //If new marker is added the difference will be 1
                for (int i = 0; i < newCount; i++){
                    Markers.MarkerEntry m = profileMarkerData.markers[currentChannel].get(prevNumbersOfMarkers + i);
                    addMarkerToRadargram(m.tr_num, m.sample, m.id, m.argbColor, m.index, m.isFromCurrentSession);
                }
            }
            prevNumbersOfMarkers =  profileMarkerData.markers[currentChannel].size();
        }
        for (RadargramMarker r : radargramMarkers) {
            // Each marker gets the layer origin moved back by the scroll offsets and by
            // markerRadius.
            r.update(xStart - markerRadius - hScroll, yStart - markerRadius - vScroll, scaleFactor, markerRect);

        }
        if(referenceLineMarker != null){
            // The reference marker's sample is reset to the current zero level on each pass, so it
            // follows zero-level changes.
            referenceLineMarker.radargramMarker.sample = MainActivity.prmView.channel[currentChannel].zero_lev;
            referenceLineMarker.radargramMarker.update(xStart - markerRadius - hScroll, yStart - markerRadius - vScroll, scaleFactor, markerRect);
        }
    }

    public synchronized void reloadMarkers(){
        Markers.ProfileMarkerData profileMarkerDataList = MainActivity.mrk.profileMarkerDataHashMap.get(profileName);
        Log.d("undo_debug", "profileName: " + profileName);
        if(referenceLineMarker != null){
            if(reverseProfile){
                // The displayed trace is rebuilt from originalTrace, so toggling reverseProfile
                // before a reload mirrors it the right way.
                referenceLineMarker.radargramMarker.trace = realLastTraceInFile - referenceLineMarker.originalTrace;
            }
            else{
                referenceLineMarker.radargramMarker.trace = referenceLineMarker.originalTrace;
            }
        }
        // The list is cleared and rebuilt from every stored entry, so markers removed from the
        // store disappear, unlike in updateMarkers.
        radargramMarkers.clear();
        prevNumbersOfMarkers = 0;
        if (profileMarkerDataList != null) {
            for (Markers.MarkerEntry e : profileMarkerDataList.markers[currentChannel]) {
                addMarkerToRadargram(e.tr_num, e.sample, e.id, e.argbColor, e.index, e.isFromCurrentSession);
                parametersIsChanged = true;
            }
            // Counted as added, so updateMarkers does not append the same entries again.
            prevNumbersOfMarkers = profileMarkerDataList.markers[currentChannel].size();
        }
    }


    /**
     * Each call starts a separate thread. All of them poll the same flag.
     */
    public void runUpdateThread(){
        Thread t = new Thread(new UpdateThread());
        t.start();
    }

    class UpdateThread implements Runnable{
        @Override
        public void run() {
            // The loop polls about every 16 ms and ends once
            // RadargramActivity.backgroundThreadIsRunning turns false.
            while (RadargramActivity.backgroundThreadIsRunning.get()) {
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (parametersIsChanged) {
                    // Cleared before the pass, so changes made during it trigger another pass.
                    parametersIsChanged = false;
                    updateMarkers();
                }
            }
        }
    }

    /**
     * Does the same work as one polling pass, but on the caller's thread.
     */
    public void update() {
        if(parametersIsChanged) {
            // Cleared before the pass, so changes made during it trigger another pass.
            parametersIsChanged = false;
            updateMarkers();
        }
    }
}
