/*
 * Pairs a red "RL" radargram marker at a drawn trace and sample with a marker entry labelled
 * "Reference Line", and keeps the original trace apart from the trace used for drawing.
 */
package se.fenronia.vp.ViewPoint.newEngine;

import se.fenronia.vp.ViewPoint.Markers;

public class ReferenceLineMarker {
    RadargramMarker radargramMarker;
    Markers.MarkerEntry mark;
    int originalTrace;

    public ReferenceLineMarker(int originalTrace, int trace, int sample, int markDiameter){
        this.originalTrace = originalTrace;
        radargramMarker = new RadargramMarker(trace, sample, markDiameter, "RL", "#ff0000", 0, false);
        mark = new Markers.MarkerEntry();
        mark.id = "RL";
        mark.standard = "Reference Line";
    }
}
