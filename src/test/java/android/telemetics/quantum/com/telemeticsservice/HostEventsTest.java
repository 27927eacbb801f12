/*
 * Drives QuantumService as the host would, through Robolectric's shadows: NMEA sentences handed
 * straight to its listener, simulated GPS locations, accelerometer samples and system broadcasts.
 * Each helper idles the main looper after its input, so receivers and posted work have run before
 * a test reads toasts, settings, the su log or private fields through Host.field. One fleet server
 * on port 9896 serves every test in the class, and its lines are gathered in a single static
 * queue.
 */
package android.telemetics.quantum.com.telemeticsservice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import fleetserver.FleetServer;

/** What the host hands the service: NMEA sentences, locations, accelerometer samples and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class HostEventsTest {

    /**
     * Shared by all tests, so lines left by an earlier test's service can still be here;
     * Host.await skips past lines that don't match.
     */
    static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    static FleetServer fleet;

    @BeforeClass
    public static void startFleetServer() throws Exception {
        fleet = new FleetServer(null, received::add);
        fleet.startEvents();
    }

    @AfterClass
    public static void stopFleetServer() throws Exception {
        fleet.close();
    }

    /**
     * Receivers run on the main looper, so idle() is needed before the test can read their effect
     * on the service.
     */
    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    /** 64 accelerometer samples: a shaking magnitude while driving, a steady one while standing. */
    static void accelerate(QuantumService service, boolean driving) {
        SensorManager sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < 64; i++) {
            // Driving alternates z between 14 on even samples and gravity (about 9.81) on odd
            // ones, so the magnitude jumps by about 4.2 each sample; standing sends gravity 64
            // times, a flat magnitude.
            float z = driving && i % 2 == 0 ? 14f : SensorManager.GRAVITY_EARTH;
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, z}).build());
        }
        shadowOf(getMainLooper()).idle();
    }

    static void locate(QuantumService service, double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(11.5);
        // Advances Robolectric's clock by a second first, so SystemClock.elapsedRealtimeNanos, and
        // with it the location's elapsed time, moves on between calls; the time field comes from
        // the wall clock.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void gpsFixIsTrustedAndSpeedIsCapped() throws Exception {
        QuantumService service = Host.startService();

        service.nl.onNmeaReceived(1, QuantumServiceTest.GGA);
        // The RMC speed field is raised from 012.4 to 020.5; the service is expected to store the
        // sentence with that field as 16.1987 and the rest unchanged.
        service.nl.onNmeaReceived(2, QuantumServiceTest.RMC.replace("012.4", "020.5"));
        // Idled so anything the service posted to the main looper has run before the toast is
        // read.
        shadowOf(getMainLooper()).idle();
        assertEquals("GPS Now Trusted", ShadowToast.getTextOfLatestToast());
        // 8 is the GGA's satellite field, 08.
        assertEquals(8, service.satsCount);
        assertEquals(QuantumServiceTest.RMC.replace("012.4", "16.1987"), service.rmc);
        service.nl.onNmeaReceived(3, "$GPGGA,120001.00,,,,,0,,,,,,,,*66"); // no fix, no satellite count
        assertEquals(false, Host.field(service, "gpsTrusted"));
    }

    @Test
    public void locationChangeIsSentOnlyWhileMovingAndTrusted() throws Exception {
        QuantumService service = Host.startService();
        service.nl.onNmeaReceived(1, QuantumServiceTest.GGA);
        Host.await(received, " 0x21 "); // an event before the first analog reading finds no data to send

        locate(service, 48.1);
        // The first location comes before any accelerometer samples, so the service is not yet
        // driving.
        assertEquals(false, Host.field(service, "isDriving"));
        accelerate(service, true);
        locate(service, 48.2);
        assertEquals(true, Host.field(service, "isDriving"));
        Host.await(received, "[9896] " + Host.IMEI + " 0x90 ");
    }

    @Test
    public void accelerometerStartsAndStopsMotion() throws Exception {
        QuantumService service = Host.startService();
        // Sets the timeout the test expects back once motion resumes.
        Settings.System.putInt(service.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);

        accelerate(service, true);
        assertEquals("Started Moving", ShadowToast.getTextOfLatestToast());
        accelerate(service, false);
        assertEquals("Stopped Moving", ShadowToast.getTextOfLatestToast());
        assertEquals(1000, Settings.System.getInt(service.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        accelerate(service, true);
        assertEquals(30000, Settings.System.getInt(service.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Test
    public void dockEventSetsDockAndIgnition() throws Exception {
        QuantumService service = Host.startService();

        // A car dock sets both dock and ignition; a desk dock keeps dock set but clears ignition.
        broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
        assertEquals(Intent.EXTRA_DOCK_STATE_CAR, service.mDockState);
        assertEquals(true, Host.field(service, "dock"));
        assertEquals(true, Host.field(service, "ign"));
        broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
        assertEquals(true, Host.field(service, "dock"));
        assertEquals(false, Host.field(service, "ign"));
    }

    @Test
    public void unpluggingTurnsTheIgnitionOff() throws Exception {
        QuantumService service = Host.startService();
        broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
        // Read after the dock broadcast, so only the two battery broadcasts below are counted:
        // each is expected to add one.
        int counted = service.chargeCounter;

        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals(true, Host.field(service, "isPlugged"));
        // Ignition stays on while plugged, with the car dock set above.
        assertEquals(true, Host.field(service, "ign"));
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        assertEquals(counted + 2, service.chargeCounter);
        assertEquals(false, Host.field(service, "isPlugged"));
        assertEquals(false, Host.field(service, "ign"));
    }

    @Test
    public void airplaneModeIsTurnedOffThroughSu() throws Exception {
        QuantumService service = Host.startService();
        File suLog = new File(System.getenv("SU_LOG"));
        // Deleted first so the file holds only the commands this test causes.
        suLog.delete();

        // Set on before the broadcast, since the broadcast itself carries no state extra.
        Settings.Global.putInt(service.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        // Expected: the settings command three times, then the broadcast command three times, in
        // that order.
        List<String> commands = new ArrayList<>(Collections.nCopies(3, "-c settings put global airplane_mode_on 0"));
        commands.addAll(Collections.nCopies(3, "-c am broadcast -a android.intent.action.AIRPLANE_MODE --ez state 0"));
        assertEquals(commands, Files.readAllLines(suLog.toPath()));
    }

    @Test
    public void locationUpdatesTurnOffAndOn() throws Exception {
        QuantumService service = Host.startService();
        LocationManager locations = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);

        service.disableLocationUpdate();
        // Disabling leaves no GPS listener; enabling again registers exactly one, not one more on
        // top of an old one.
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        service.enableLocationUpdate();
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }
}
