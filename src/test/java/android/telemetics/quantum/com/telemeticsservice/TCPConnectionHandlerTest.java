package android.telemetics.quantum.com.telemeticsservice;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import fleetserver.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class TCPConnectionHandlerTest {

    @Test
    public void sendEventConnectsOnDemandAndSends() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        FleetServer fleet = new FleetServer(null, received::add);
        fleet.startKryonet();
        try {
            assertTrue(new TCPConnectionHandler().sendEvent("EVENT 1"));
            assertEquals("[9999] EVENT 1", received.poll(10, SECONDS));
        } finally {
            fleet.close();
        }
    }

    @Test
    public void sendEventFailsWhileTheServerIsDown() {
        assertFalse(new TCPConnectionHandler().sendEvent("EVENT 2"));
    }
}
