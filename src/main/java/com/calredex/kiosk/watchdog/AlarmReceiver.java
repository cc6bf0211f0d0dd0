/*
 * Turns four custom broadcast actions into kiosk recovery steps. RELAUNCH and SCREEN_ON end in
 * relaunch, which reapplies PolicyEnforcer and starts MainActivity with a reason extra, logging
 * rather than throwing if the start fails. SCREEN_OFF only turns the screen off and cancels the
 * pending alarm. NIGHTLY_REBOOT asks KioskPolicy to reboot and, if that is refused, restarts the
 * app through an alarm and a process kill.
 */
package com.calredex.kiosk.watchdog;

import logging.AppLog;

import core.ResultUnwrapper;
import kotlin.Unit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.calredex.kiosk.ui.MainActivity;

import core.Failure;

import policy.PolicyEnforcer;
import app.kiosk.policy.KioskPolicy;

import scheduler.AlarmScheduler;
import scheduler.ScreenController;

public final class AlarmReceiver extends BroadcastReceiver {

    public static void relaunch(Context context, String reason) {
        PolicyEnforcer.enforce(context);

        Object result;
        try {
            // NEW_TASK is needed to start an activity from a non-activity context;
            // REORDER_TO_FRONT brings an existing MainActivity forward instead of creating
            // another.
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
            Intent launchIntent = new Intent(context, MainActivity.class);
            launchIntent.addFlags(flags);
            launchIntent.putExtra("reason", reason);
            context.startActivity(launchIntent);
            result = Unit.INSTANCE;
        } catch (Throwable e) {
            result = new Failure(e);
        }
        // A Failure holds the thrown error; a non-null exception here means the launch was
        // refused, and it is only logged.
        Throwable exception = ResultUnwrapper.exceptionOrNull(result);
        if (exception != null) {
            AppLog.INSTANCE.warn("Relanzamiento bloqueado por el sistema: " + exception.getMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;

        String launchReason;
        switch (action) {
            case "com.calredex.kiosk.RELAUNCH":
                launchReason = "alarma";
                break;
            case "com.calredex.kiosk.NIGHTLY_REBOOT":
                AppLog.INSTANCE.info("Reinicio preventivo nocturno");
                AlarmScheduler.cancel(context);
                KioskPolicy kioskPolicy = new KioskPolicy(context);
                if (kioskPolicy.rebootDevice()) {
                    return;
                }
                // Reached only when rebootDevice returns false: policy is reapplied, an alarm with
                // delay 4000 is set, then this process is killed so that alarm brings the app
                // back.
                PolicyEnforcer.enforce(context);
                AlarmScheduler.schedule(context, 4000L);
                Process.killProcess(Process.myPid());
                return;
            case "com.calredex.kiosk.SCREEN_ON":
                // The screen is switched on and the pending alarm cancelled before falling through
                // to relaunch.
                ScreenController.turnOn(context);
                AlarmScheduler.cancel(context);
                launchReason = "encendido-programado";
                break;
            case "com.calredex.kiosk.SCREEN_OFF":
                ScreenController.turnOff(context);
                AlarmScheduler.cancel(context);
                return;
            default:
                return;
        }

        relaunch(context, launchReason);
    }
}
