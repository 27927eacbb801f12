/*
 * Writes the same short, inconsistent header into newEventQueue33 and into the queue named by
 * AppConstants.QUEUE_NAME, starts the fleet server's event and HTTP ports, then starts the service
 * with inputs 1 to 8. It expects a QueueException report to reach /datain/e, newEventQueue33 to be
 * rebuilt at 4096 bytes, and an analog event to still go out on port 9896.
 */
package android.telemetics.quantum.com.telemeticsservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import fleetserver.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class CorruptQueueTest {

    @Test
    public void corruptQueuesAreMadeAnewAndTheServicesOneIsReported() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File queue = new File(files, "newEventQueue33");
        for (File corrupt : new File[]{queue, new File(files, AppConstants.QUEUE_NAME)}) {
            Files.write(corrupt.toPath(), new byte[]{0x7f, 0, 0, 0, 0, 0, 0, 0}); // names a longer file than it is
        }
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        FleetServer fleet = new FleetServer(Files.createTempDirectory("fleet").toFile(), received::add);
        fleet.startEvents();
        fleet.startHttp();
        Host.setInputs("1 2 3 4 5 6 7 8");
        try {
            Host.startService();
            // await drops every line it passes over, so the 0x21 event awaited below must arrive
            // after this report.
            Host.await(received, "[8080] /datain/e?x=QueueException&v=1&u=50009&t=");
            assertEquals(4096, queue.length());
            Host.await(received, "[9896] " + Host.IMEI + " 0x21 1  2  3");
        } finally {
            fleet.close();
        }
    }
}
