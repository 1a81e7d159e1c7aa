package se.fenronia.vp.ViewPoint;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The phone's clock for the tests: SystemClock.sleep really waits, as on a device. Robolectric's
 * paused clock returns at once, so the app's answer timeouts (counted in 1 ms sleeps) would run
 * out before the radar unit could answer. Registered in robolectric.properties.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealTimeSleepClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
