package se.fenronia.vp.ViewPoint.newEngine;

/** Reads what the radargram screen shows, for tests in other packages. */
public final class RadargramProbe {
    private RadargramProbe() {
    }

    /** The first trace shown on the left edge of the radargram. */
    public static int firstTraceOnScreen() {
        return RadargramActivity.gameView.radargrams[0].firstTraceOnScreen;
    }

    /** Whether the depth scale of channel ch is in zero-level change mode (after a long press). */
    public static boolean zeroLevelMode(int ch) {
        return RadargramActivity.gameView.verticalScaleRadargrams[ch].changeZeroLevelMode;
    }
}
