/*
 * Checks sendEvent against a Kryonet server on port 9999. It connects when first needed and
 * reports false with no server. After the server restarts, it reconnects using the client it
 * already has instead of starting another.
 */
package android.telemetics.quantum.com.telemeticsservice;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esotericsoftware.kryonet.Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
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
    public void sendEventReconnectsWithItsOneClientWhenTheServerIsBack() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Counted before the handler exists, so the later count should exceed it by exactly the
        // handler's one client thread.
        long kryonetThreads = kryonetClientThreads();
        TCPConnectionHandler handler = new TCPConnectionHandler();
        FleetServer fleet = new FleetServer(null, received::add);
        fleet.startKryonet();
        assertTrue(handler.sendEvent("EVENT 3"));
        fleet.close();
        // Waits up to 5 seconds, 100 polls of 50 ms, for the client to notice the closed server,
        // so the next send has to reconnect.
        for (int i = 0; i < 100 && handler.client.isConnected(); i++) {
            Thread.sleep(50);
        }
        fleet = new FleetServer(null, received::add);
        fleet.startKryonet();
        try {
            assertTrue(handler.sendEvent("EVENT 4"));
            assertEquals("[9999] EVENT 4", Host.await(received, "EVENT 4"));
            assertEquals(kryonetThreads + 1, kryonetClientThreads());
        } finally {
            fleet.close();
        }
    }

    /** Threads named Client (one for each started Kryonet client) or running a client's update loop. */
    static long kryonetClientThreads() {
        // A thread counts once even when both its name and a Client.run frame match, since filter
        // tests each thread a single time.
        return Thread.getAllStackTraces().entrySet().stream().filter(thread -> thread.getKey().getName().equals("Client")
                || Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().equals(Client.class.getName())
                && frame.getMethodName().equals("run"))).count();
    }

    @Test
    public void sendEventFailsWhileTheServerIsDown() {
        // No server is started here, so nothing listens on 9999.
        assertFalse(new TCPConnectionHandler().sendEvent("EVENT 2"));
    }
}
