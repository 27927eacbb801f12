package android.telemetics.quantum.com.telemeticsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;

import com.tencent.mmkv.MMKV;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import fleetserver.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class QuantumServiceTest {

    static final String GGA = "$GPGGA,120000.00,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";
    static final String RMC = "$GPRMC,120000.00,A,4807.038,N,01131.000,E,012.4,084.4,230394,003.1,W*6A";

    static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    static File folder;
    static FleetServer fleet;
    static RandomAccessFile cardReader;

    @BeforeClass
    public static void startPeers() throws Exception {
        Host.setInputs("1 2 3 4 5 6 7 8");
        folder = Files.createTempDirectory("fleet").toFile();
        fleet = new FleetServer(folder, received::add);
        fleet.startEvents();
        fleet.startHttp();
        File device = new File(System.getProperty("quantum.cardreader"));
        device.delete();
        new ProcessBuilder("mkfifo", device.getPath()).start().waitFor();
        device.deleteOnExit();
        cardReader = new RandomAccessFile(device, "rw");
    }

    @AfterClass
    public static void stopPeers() throws Exception {
        fleet.close();
        cardReader.close();
    }

    static void swipe(String card) throws Exception {
        cardReader.write(("\u0002" + card + "\r\n").getBytes());
    }

    @Test
    public void onCreateStartsEveryPart() throws Exception {
        QuantumService service = Host.startService();
        Application app = RuntimeEnvironment.getApplication();

        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        assertTrue(new File(app.getFilesDir(), "newEventQueue33").exists());
        for (String action : new String[]{Intent.ACTION_DOCK_EVENT, Intent.ACTION_BATTERY_CHANGED, Intent.ACTION_AIRPLANE_MODE_CHANGED}) {
            assertTrue(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
        }
        assertEquals(1, shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getListeners().size());
        assertEquals(1, shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        Host.await(received, "[8080] /version?battery=");
        Host.await(received, "[9896] " + Host.IMEI + " 0x21 ");
    }

    @Test
    public void analogInputsAreQueuedWithTheGpsSentences() throws Exception {
        QuantumService service = Host.startService();
        service.nl.onNmeaReceived(1, GGA);
        service.nl.onNmeaReceived(2, RMC);

        assertEquals("[9896] " + Host.IMEI + " 0x21 1  2  3  4  5  6  7  8\n" + GGA + "\n" + RMC + "\n>\n",
                Host.await(received, RMC));
    }

    @Test
    public void cardsAreLookedUpInTheWhitelist() throws Exception {
        Host.startService();
        Host.await(received, " 0x21 ");
        MMKV.defaultMMKV().encode("CAFE0001", "CAFE0001");

        swipe("CAFE0001");
        Host.await(received, Host.IMEI + " 0x30 CAFE0001 1  2  3");
        swipe("CAFE0002");
        Host.await(received, Host.IMEI + " 0x07 CAFE0002 1  2  3");
    }

    @Test
    public void cardReaderReconnects() throws Exception {
        Host.startService();
        Host.await(received, " 0x21 ");
        SerialPort serialPort = SerialPort.getINSTANCE();

        assertTrue(serialPort.disconnectSerial());
        serialPort.connectSerial();
        assertNotSame(serialPort, SerialPort.getINSTANCE());
        swipe("CAFE0003");
        Host.await(received, " 0x07 CAFE0003 ");
    }

    @Test
    public void whitelistFromTheServerReplacesTheStore() throws Exception {
        Host.startService();
        MMKV.defaultMMKV().encode("OLD00000", "OLD00000");

        fleet.replies.add("<,9C32AF5D,11111111,>");
        assertWhitelistStored("<", "9C32AF5D", "11111111", ">");
        fleet.replies.add("<,22222222,");
        fleet.replies.add("33333333,>");
        assertWhitelistStored("<", "22222222", "33333333", ">");
    }

    /** Once the unit answers a whitelist; the answer to the last one may be sent again first. */
    static void assertWhitelistStored(String... keys) throws Exception {
        Host.await(received, "$<SYS.WhiteList.Set>\n$SUCCESS\n$<end>\n");
        Set<String> expected = new HashSet<>(Arrays.asList(keys));
        for (int i = 0; i < 50 && !expected.equals(new HashSet<>(Arrays.asList(MMKV.defaultMMKV().allKeys()))); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, new HashSet<>(Arrays.asList(MMKV.defaultMMKV().allKeys())));
    }

    @Test
    public void updateCommandDownloadsTheApkAndDropsAnUnsignedOne() throws Exception {
        Host.startService();
        File apk = new File(folder, "datasync/task/app-debug.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[1200 * 1024]);

        fleet.replies.add("/datasync/task/app-debug.apk");
        Host.await(received, "[8080] /datasync/task/app-debug.apk");
        Host.awaitLog("Downloaded package does not match the installed application signature");
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "app-debug.apk").exists());
    }

    @Test
    public void selfUpdateDownloadsANewerVersion() throws Exception {
        Files.write(new File(folder, "version").toPath(), "2".getBytes());
        Files.write(new File(folder, "app-debug.apk").toPath(), new byte[2048]);
        try {
            Host.startService();
            Host.await(received, "[8080] /app-debug.apk");
            Host.awaitLog("Downloaded package does not match the installed application signature");
            assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "app-debug.apk").exists());
        } finally {
            new File(folder, "version").delete();
        }
    }

    @Test
    public void selfUpdateKeepsAVersionThatIsNotNewer() throws Exception {
        Files.write(new File(folder, "version").toPath(), "1".getBytes());
        try {
            received.clear();
            Host.startService();
            Host.awaitLog("Version Already the latest one, No updated Required");
            assertTrue(received.stream().anyMatch(line -> line.startsWith("[8080] /version?battery=")
                    && line.endsWith("&v=" + Uri.encode(Build.DISPLAY))));
            assertFalse(received.contains("[8080] /app-debug.apk"));
        } finally {
            new File(folder, "version").delete();
        }
    }
}
