/*
 * Arms and cancels one relaunch alarm that sends a broadcast to AlarmReceiver. Both schedule and
 * cancel build their PendingIntent through relaunchIntent, using the same action, request code 0
 * and flags. That way cancel matches and removes the alarm schedule set, and a second schedule
 * replaces the first.
 */
package scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.calredex.kiosk.watchdog.AlarmReceiver;

/**
 * Arma y cancela la alarma de relanzamiento
 * (RELAUNCH hacia AlarmReceiver).
 */
public final class AlarmScheduler {

    private AlarmScheduler() {
    }

    /** Relanza la pantalla dentro de {@code delayMs} milisegundos, aun en reposo. */
    public static void schedule(Context context, long delayMs) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed-realtime wakeup counts from boot, so clock changes do not shift it and it can
        // wake the device. With delayMs 60000, it fires one minute after this call.
        alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMs, relaunchIntent(context));
    }

    public static void cancel(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(relaunchIntent(context));
    }

    private static PendingIntent relaunchIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class).setAction("com.calredex.kiosk.RELAUNCH");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
