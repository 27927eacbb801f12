/*
 * Restarts the service after an uncaught exception: it schedules a one-shot PendingIntent that
 * starts QuantumService with a crash extra about 100 ms later, then ends the process with exit
 * status 2.
 */
package android.telemetics.quantum.com.telemeticsservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Context activity;

    public MyExceptionHandler(Context a) {
        activity = a;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        Intent intent = new Intent(activity, QuantumService.class);
        intent.putExtra("crash", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getService(QuantumService.getInstance().getBaseContext(), 0,
                intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) QuantumService.getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
        // The alarm has to be set before System.exit, since the scheduled intent is what brings
        // the service back once the process is gone.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        System.exit(2);
    }
}
