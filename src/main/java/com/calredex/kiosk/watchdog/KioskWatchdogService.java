/*
 * Runs as a sticky foreground service that hosts WatchdogLoop in a coroutine scope built from the
 * default dispatcher and its own Job, which onDestroy cancels. checkWatchdog is static and takes
 * the service. While MainActivity is not in foreground and neither MainActivity.installPending nor
 * SettingsActivity.settingsVisible is set, it restarts MainActivity at most once per 20000 ms.
 * While MainActivity is in foreground, it compares seconds since AppController.statusSince with
 * watchdog_timeout_sec and escalates from reload to activity restart to device reboot. Removing
 * the task or destroying the service schedules an alarm relaunch.
 */
package com.calredex.kiosk.watchdog;

import android.content.pm.ServiceInfo;

import logging.AppLog;

import monitor.AppController;
import monitor.ActionType;
import monitor.WatchdogLoop;

import config.Prefs;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calredex.kiosk.R;
import com.calredex.kiosk.ui.MainActivity;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import kotlinx.coroutines.CoroutineScope;

import androidx.collection.ArraySet;

import app.kiosk.policy.KioskPolicy;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.drawable.Icon;
import com.calredex.kiosk.ui.SettingsActivity;
import java.util.Objects;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.JobKt;

import scheduler.AlarmScheduler;

/**
 * Servicio residente que vigila la salud del kiosco:
 *  - si la web deja de dar latidos durante demasiado tiempo, recarga la página,
 *    luego reinicia la pantalla y, por último, intenta reiniciar el equipo;
 *  - si la app no está en primer plano, la trae al frente.
 */
public final class KioskWatchdogService extends Service {

    /**
     * Holds its own Job so a single cancel in onDestroy stops every coroutine launched here.
     */
    public final CoroutineScope scope;
    /**
     * Wall-clock time of the last foreground recovery; starting at 0 lets the first recovery run
     * at once, since now minus 0 exceeds 20000.
     */
    public long lastRecoveryMillis = 0L;

    public KioskWatchdogService() {
        Job job = JobKt.Job(null);
        CoroutineDispatcher dispatcher = Dispatchers.getDefault();
        this.scope = CoroutineScopeKt.CoroutineScope(dispatcher.plus(job));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Re-posting on each start keeps the service in foreground; START_STICKY asks the system
        // to recreate the service after it is killed.
        showForegroundNotification();
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called here as well as in onStartCommand, so foreground status is requested as soon as
        // the service exists.
        showForegroundNotification();
        WatchdogLoop body = new WatchdogLoop(this, null);
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, body);
        AppLog.INSTANCE.info("Vigilante en marcha");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AppLog.INSTANCE.warn("Tarea retirada: reprogramando arranque");
        // Swiping the app's task away schedules a relaunch with delay 3000 so the kiosk comes
        // back.
        AlarmScheduler.schedule(this, 3000L);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        AppLog.INSTANCE.warn("Vigilante detenido: se reprograma");
        // The relaunch is scheduled before the Job is looked up, so it stays in place even if that
        // lookup throws; the constructor always adds a Job, so it is found.
        AlarmScheduler.schedule(this, 5000L);
        CoroutineScope scope = this.scope;
        Job job = scope.getCoroutineContext().get(Job.Key);
        if (job == null) {
            throw new IllegalStateException(("Scope cannot be cancelled because it does not have a job: " + scope).toString());
        }
        job.cancel(null);
        super.onDestroy();
    }

    public static final void checkWatchdog(KioskWatchdogService service) {
        // Whole seconds since the last status change, e.g. 125,900 ms gives 125, which exceeds the
        // default timeout of 120; statusSince must come from the elapsedRealtime clock for this
        // difference to hold.
        long elapsed = (SystemClock.elapsedRealtime() - AppController.statusSince) / 1000;
        long timeoutSec = Prefs.getLongPref(120, "watchdog_timeout_sec");

        // The foreground check comes first, so heartbeat escalation only happens while
        // MainActivity is in foreground.
        if (!MainActivity.inForeground) {
            if (MainActivity.installPending || SettingsActivity.settingsVisible) {
                return;
            }
            long now = System.currentTimeMillis();
            // Throttles recovery: with the last attempt at 10,000, a check at 25,000 (gap 15,000)
            // does nothing and one at 31,000 (gap 21,000) proceeds.
            if (now - service.lastRecoveryMillis > 20000L) {
                // Recorded before trying, so a failed start still counts toward the 20000 ms gap.
                service.lastRecoveryMillis = now;
                AppLog.INSTANCE.warn("La pantalla no esta en primer plano: recuperando");
                try {
                    Intent intent = new Intent(service, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("reason", "watchdog");
                    service.startActivity(intent);
                } catch (Exception e) {
                    AppLog.INSTANCE.error("No se pudo traer la pantalla al frente", e);
                }
            }
            return;
        }

        // A gap equal to the timeout still counts as healthy; only a strictly larger one
        // escalates.
        if (elapsed <= timeoutSec) {
            return;
        }

        AtomicInteger attempts = AppController.recoveryAttempts;
        // The counter rises on every stale check: attempts 1 and 2 reload, 3 and 4 restart the
        // activity, 5 and later try a reboot.
        int attempt = attempts.incrementAndGet();
        AppLog.INSTANCE.warn("Sin latido de la web desde hace " + elapsed + "s (intento " + attempt + ")");
        if (attempt <= 2) {
            AppController.dispatch(ActionType.RELOAD);
            return;
        }
        if (attempt <= 4) {
            AppController.dispatch(ActionType.RESTART_ACTIVITY);
            return;
        }
        KioskPolicy kioskPolicy = new KioskPolicy(service);
        // A successful reboot request ends the method; when it is refused, the activity is
        // restarted and the counter reset to 0 so the next stale check starts again with a reload.
        if (!kioskPolicy.rebootDevice()) {
            AppLog.INSTANCE.warn("Sin permiso para reiniciar el equipo: se relanza la app");
            AppController.dispatch(ActionType.RESTART_ACTIVITY);
            AppController.recoveryAttempts.set(0);
        }
    }

    /**
     * Builds an ongoing, minimum-priority notification whose tap opens MainActivity, and promotes
     * the service to foreground with it under ID 4711.
     */
    public final void showForegroundNotification() {
        Intent tapIntent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE exists from API 23; below that no mutability flag is passed.
        int pendingFlags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, tapIntent, pendingFlags);

        ArrayList people = new ArrayList<>();
        ArrayList texts = new ArrayList<>();
        ArrayList actions = new ArrayList<>();

        // This plain Notification supplies the defaults copied into the builder below, so fields
        // not set here stay zero or null.
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        ArrayList imagePaths = new ArrayList<>();
        notification.icon = R.mipmap.ic_launcher;

        CharSequence title = getString(R.string.notif_title);
        // Title and text are cut to 5120 characters.
        if (title != null && title.length() > 5120) {
            title = title.subSequence(0, 5120);
        }
        CharSequence text = getString(R.string.notif_text);
        if (text != null && text.length() > 5120) {
            text = text.subSequence(0, 5120);
        }

        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        Bundle extras = new Bundle();

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 a channel is required; re-creating the same channel ID on each call
            // leaves an existing channel's importance unchanged.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("calredex_kiosk", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "calredex_kiosk");
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setWhen(notification.when)
                .setSmallIcon(notification.icon, notification.iconLevel)
                .setContent(notification.contentView)
                .setTicker(notification.tickerText, null)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(notification.defaults)
                .setContentTitle(title)
                .setContentText(text)
                .setContentInfo(null)
                .setContentIntent(contentIntent)
                .setDeleteIntent(notification.deleteIntent)
                .setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setNumber(0)
                .setProgress(0, 0, false);

        if (Build.VERSION.SDK_INT < 23) {
            builder.setLargeIcon((Bitmap) null);
        } else {
            builder.setLargeIcon((Icon) null);
        }

        // PRIORITY_MIN governs ranking below API 26; from 26 the channel's IMPORTANCE_LOW applies
        // instead.
        builder.setSubText(null)
                .setUsesChronometer(false)
                .setPriority(Notification.PRIORITY_MIN);

        Iterator iter = people.iterator();
        if (iter.hasNext()) {
            Objects.requireNonNull(iter.next());
            throw null;
        }

        builder.setShowWhen(true);
        builder.setLocalOnly(false);
        builder.setGroup(null);
        builder.setSortKey(null);
        builder.setGroupSummary(false);
        builder.setCategory(null);
        builder.setColor(Notification.COLOR_DEFAULT);
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        builder.setPublicVersion(null);
        builder.setSound(notification.sound, notification.audioAttributes);

        if (Build.VERSION.SDK_INT < 28) {
            int peopleSize = texts.size();
            ArrayList peoplePaths = new ArrayList<>(peopleSize);
            Iterator peopleIter = texts.iterator();
            if (peopleIter.hasNext()) {
                Objects.requireNonNull(peopleIter.next());
                throw null;
            }
            int totalSize = peoplePaths.size() + imagePaths.size();
            ArraySet merged = new ArraySet(totalSize);
            merged.addAll(peoplePaths);
            merged.addAll(imagePaths);
            imagePaths = new ArrayList<>(merged);
        }

        if (!imagePaths.isEmpty()) {
            Iterator pathIter = imagePaths.iterator();
            while (pathIter.hasNext()) {
                String path = (String) pathIter.next();
                builder.addPerson(path);
            }
        }

        Bundle actionsBundle = null;
        if (actions.size() > 0) {
            Bundle carExtensions = new Bundle();
            Bundle carBundle = carExtensions.getBundle("android.car.EXTENSIONS");
            if (carBundle == null) {
                carBundle = new Bundle();
            }
            Bundle mergedCarBundle = new Bundle(carBundle);
            Bundle actionsFlat = new Bundle();
            if (actions.size() > 0) {
                String key = Integer.toString(0);
                Object action0 = actions.get(0);
                Objects.requireNonNull(action0);
                Bundle actionBundle = new Bundle();
                throw null;
            }
            carBundle.putBundle("invisible_actions", actionsFlat);
            mergedCarBundle.putBundle("invisible_actions", actionsFlat);
            carExtensions.putBundle("android.car.EXTENSIONS", carBundle);
            extras.putBundle("android.car.EXTENSIONS", mergedCarBundle);
            actionsBundle = carExtensions;
        }

        if (Build.VERSION.SDK_INT >= 24) {
            builder.setExtras(actionsBundle);
            builder.setRemoteInputHistory((CharSequence[]) null);
        }

        if (Build.VERSION.SDK_INT >= 26) {
            builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
            builder.setSettingsText(null);
            builder.setShortcutId(null);
            builder.setTimeoutAfter(0L);
            builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
            // The channel ID is a non-empty constant, so this always runs on API 26 and later,
            // clearing the sound, defaults, lights and vibration set earlier.
            if (!TextUtils.isEmpty("calredex_kiosk")) {
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }

        if (Build.VERSION.SDK_INT >= 28) {
            Iterator pathIter2 = texts.iterator();
            if (pathIter2.hasNext()) {
                Objects.requireNonNull(pathIter2.next());
                throw null;
            }
        }

        if (Build.VERSION.SDK_INT >= 29) {
            builder.setAllowSystemGeneratedContextualActions(true);
            builder.setBubbleMetadata(null);
        }

        if (Build.VERSION.SDK_INT < 26 && Build.VERSION.SDK_INT < 24) {
            builder.setExtras(extras);
        }

        Notification built = builder.build();

        try {
            // From API 34 startForeground is given an explicit service type, here data sync.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(4711, built, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(4711, built);
            }
        } catch (Exception e) {
            AppLog.INSTANCE.error("No se pudo pasar el vigilante a primer plano", e);
        }
    }
}
