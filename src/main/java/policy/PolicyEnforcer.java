/*
 * Starts the kiosk watchdog service.
 */
package policy;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.calredex.kiosk.watchdog.KioskWatchdogService;

import logging.AppLog;

/** Arranca el servicio vigilante del kiosco. */
public final class PolicyEnforcer {

    private PolicyEnforcer() {
    }

    public static void enforce(Context context) {
        try {
            Intent intent = new Intent(context, KioskWatchdogService.class);
            // From API 26 a background start must use startForegroundService.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            // Only the message is logged, and the caller carries on without the watchdog.
            AppLog.INSTANCE.warn("No se pudo arrancar el vigilante: " + e.getMessage());
        }
    }
}
