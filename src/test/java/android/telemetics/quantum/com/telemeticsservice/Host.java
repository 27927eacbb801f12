package android.telemetics.quantum.com.telemeticsservice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The host's part, as Android does it on the unit, and waits for what the unit's threads do. */
final class Host {

    static final String IMEI = "356938035643809";

    /**
     * Grants the manifest's permissions, gives the unit its IMEI and accelerometer, then
     * creates and starts QuantumService.
     */
    static QuantumService startService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return Robolectric.buildService(QuantumService.class).create().startCommand(0, 1).get();
    }

    /** Sets the unit's 8 analog inputs, for the MicronetHardware stand-in. */
    static void setInputs(String values) throws Exception {
        Files.write(Paths.get(System.getProperty("micronet.inputs")), values.getBytes());
    }

    /** The next line that holds the text, within 30 seconds. */
    static String await(BlockingQueue<String> lines, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (line.contains(text)) {
                return line;
            }
        }
        throw new AssertionError("nothing holds " + text);
    }

    /** Waits up to 30 seconds for the log message. */
    static void awaitLog(String message) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (ShadowLog.getLogs().stream().anyMatch(log -> message.equals(log.msg))) {
                return;
            }
            Thread.sleep(100);
        }
        fail("not logged: " + message);
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
