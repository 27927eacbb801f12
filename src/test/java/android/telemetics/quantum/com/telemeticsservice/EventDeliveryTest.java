/*
 * Seeds the event queue with one undelivered entry, then checks three things: the service resends
 * it while the server stays silent, it delivers queued events once acks return, and it sends again
 * to a fresh server on the same port.
 */
package android.telemetics.quantum.com.telemeticsservice;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;

import com.squareup.tape.QueueFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import fleetserver.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class EventDeliveryTest {

    @Test
    public void eventsStayQueuedUntilTheServerAcksThem() throws Exception {
        // the queue holds an event that the last run could not deliver
        QueueFile left = new QueueFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), AppConstants.QUEUE_NAME));
        left.add("LEFT OVER\n".getBytes());
        left.close();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        FleetServer fleet = new FleetServer(null, received::add);
        // With ack null and no replies queued, the server reads each event but answers nothing.
        fleet.ack = null;
        fleet.startEvents();
        Host.setInputs("4 4 4 4 4 4 4 4");
        Host.startService();

        // Two copies of the leftover entry, each within 30 seconds, show it is sent again while
        // unanswered; a null poll fails here.
        assertEquals("[9896] LEFT OVER\n", received.poll(30, SECONDS));
        assertEquals("[9896] LEFT OVER\n", received.poll(30, SECONDS));
        fleet.ack = "A";
        Host.await(received, " 0x21 4  4");

        fleet.close();
        BlockingQueue<String> receivedAfterRestart = new LinkedBlockingQueue<>();
        fleet = new FleetServer(null, receivedAfterRestart::add);
        fleet.startEvents();
        Host.await(receivedAfterRestart, " 0x21 4  4");
        fleet.close();
    }
}
