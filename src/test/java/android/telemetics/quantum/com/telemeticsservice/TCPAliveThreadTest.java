/*
 * Starts the keep-alive thread while nothing listens on port 9896 and waits for "TCP Not
 * Connected" in the log. It then opens the event port and waits for "TCP Connected", so the thread
 * must keep retrying.
 */
package android.telemetics.quantum.com.telemeticsservice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fleetserver.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class TCPAliveThreadTest {

    @Test
    public void keepAliveReconnectsOnceTheServerIsBack() throws Exception {
        Host.startService();
        new TCPAliveThread().start();
        Host.awaitLog("TCP Not Connected");

        FleetServer fleet = new FleetServer(null, line -> { });
        fleet.startEvents();
        try {
            Host.awaitLog("TCP Connected");
        } finally {
            fleet.close();
        }
    }
}
