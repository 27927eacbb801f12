/*
 * Installs a security manager that turns System.exit into an exception and lets a thread die with
 * an uncaught exception. It then checks that the exit status was 2 and that the next alarm's
 * PendingIntent starts QuantumService.
 */
package android.telemetics.quantum.com.telemeticsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class MyExceptionHandlerTest {

    /** Turns System.exit into a SecurityException that notes the status; loaded outside Robolectric's sandbox. */
    public static class ExitTrap extends SecurityManager {
        public static volatile int status = -1;

        /**
         * Empty, so every other check passes, including the setSecurityManager(null) call that
         * removes this trap.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int exitStatus) {
            status = exitStatus;
            throw new SecurityException("exit " + exitStatus);
        }
    }

    @Test
    public void crashSchedulesAServiceRestartAndExitsWith2() throws Exception {
        QuantumService service = Host.startService();
        // Loaded by the system class loader, so the class whose status is read below is the one
        // the installed manager is an instance of, not a copy made inside Robolectric's sandbox.
        Class<?> trap = ClassLoader.getSystemClassLoader().loadClass(ExitTrap.class.getName());
        System.setSecurityManager((SecurityManager) trap.getDeclaredConstructor().newInstance());
        try {
            // The thread has no handler of its own, so its exception goes to the default
            // uncaught-exception handler.
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash");
            });
            crashing.start();
            crashing.join();
        } finally {
            System.setSecurityManager(null);
        }

        assertEquals(2, trap.getField("status").get(null));
        PendingIntent restart = shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation;
        assertTrue(shadowOf(restart).isServiceIntent());
        assertEquals(QuantumService.class.getName(), shadowOf(restart).getSavedIntent().getComponent().getClassName());
    }
}
