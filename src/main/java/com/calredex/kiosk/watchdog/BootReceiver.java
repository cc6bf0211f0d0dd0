/*
 * Reacts to any non-null broadcast action by reapplying policy, replacing the scheduled relaunch
 * alarm and trying a direct MainActivity start tagged boot.
 */
package com.calredex.kiosk.watchdog;

import logging.AppLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calredex.kiosk.ui.MainActivity;

import core.Failure;

import policy.PolicyEnforcer;

import core.ResultUnwrapper;
import kotlin.Unit;

import scheduler.AlarmScheduler;

/**
 * Reanuda el kiosco tras un arranque del equipo o una actualización de la app.
 * Programa un relanzamiento por alarma e intenta además arrancar de inmediato.
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;

        AppLog.INSTANCE.info("Evento de arranque recibido: " + action);

        // A package update uses delay 1500; any other action, such as a device boot, uses 8000.
        long delay = action.equals("android.intent.action.MY_PACKAGE_REPLACED") ? 1500L : 8000L;
        PolicyEnforcer.enforce(context);
        // Cancelling first clears an earlier schedule before the new delay is set.
        AlarmScheduler.cancel(context);
        AlarmScheduler.schedule(context, delay);

        Object result;
        try {
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
            Intent launchIntent = new Intent(context, MainActivity.class);
            launchIntent.addFlags(flags);
            launchIntent.putExtra("reason", "boot");
            context.startActivity(launchIntent);
            result = Unit.INSTANCE;
        } catch (Throwable e) {
            result = new Failure(e);
        }
        Throwable exception = ResultUnwrapper.exceptionOrNull(result);
        // Only a fixed message is logged; the alarm set above stays as the fallback start.
        if (exception != null) {
            AppLog.INSTANCE.warn("Arranque directo no permitido: se usara la alarma");
        }
    }
}
