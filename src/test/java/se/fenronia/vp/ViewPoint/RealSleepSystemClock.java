package se.fenronia.vp.ViewPoint;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * On a phone SystemClock.sleep waits; Robolectric's clock only jumps ahead. The app's UDP clients
 * count 1 ms sleeps to time out an answer (UDP_Client.sendCommand counts them), so without a
 * real wait every answer is missed that does not arrive at once.
 */
@Implements(SystemClock.class)
public class RealSleepSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(ms);
    }
}
