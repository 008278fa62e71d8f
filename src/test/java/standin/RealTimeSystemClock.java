/*
 * Replaces SystemClock.sleep so that a sleeping thread lets real time pass as well as
 * Robolectric's paused clock.
 */
package standin;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep that also waits in real time, so that the SDK's reply polls (10 ms sleeps)
 * give a stand-in printer on another thread or socket the time a device has.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealTimeSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again for the caller, and the paused clock still advances
            // by the full amount.
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
