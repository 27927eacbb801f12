package android.telemetics.quantum.com.telemeticsservice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start, not a test: Robolectric as the host does its part, creates and starts QuantumService,
 * then keeps the main looper running in real time until the process is stopped (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class QuantumStart {

    @Test
    public void run() throws Exception {
        Host.startService();
        while (true) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
