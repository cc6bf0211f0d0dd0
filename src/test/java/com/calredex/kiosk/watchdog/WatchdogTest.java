/*
 * Tests the watchdog service, the broadcast receivers and the alarm scheduler under Robolectric,
 * whose clock stays put unless a test moves it. setUp resets the static flags and the recovery
 * counter that the watchdog reads, records each recovery action through
 * AppController.recoveryListener and each blackout broadcast, and tearDown destroys any service
 * still alive and drops the listener. Tests either call KioskWatchdogService.checkWatchdog
 * directly or deliver a broadcast, then read what was queued: the single relaunch alarm, the
 * started service, and the reason extra of the started MainActivity.
 */
package com.calredex.kiosk.watchdog;

import static java.util.Arrays.asList;
import static monitor.ActionType.RELOAD;
import static monitor.ActionType.RESTART_ACTIVITY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.calredex.kiosk.R;
import com.calredex.kiosk.ui.MainActivity;
import com.calredex.kiosk.ui.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import monitor.ActionType;
import monitor.AppController;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import policy.PolicyEnforcer;
import scheduler.AlarmScheduler;

@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recovery actions reported by the watchdog, in the order they were taken.
     */
    private final List<ActionType> actions = new ArrayList<>();
    /**
     * The blackout_on extra of each blackout broadcast, in order of arrival; a broadcast without
     * the extra is recorded as false.
     */
    private final List<Boolean> blackouts = new ArrayList<>();
    private ServiceController<KioskWatchdogService> controller;

    @Before
    public void setUp() {
        // These fields are static and outlive a test, so each test starts from a player in front
        // with no settings screen and no install in progress.
        MainActivity.inForeground = true;
        MainActivity.installPending = false;
        SettingsActivity.settingsVisible = false;
        AppController.recoveryAttempts.set(0);
        // ArrayList.add always returns true here, so the listener records the action and returns
        // Unit.INSTANCE; the cast narrows the argument to ActionType.
        AppController.recoveryListener = action -> actions.add((ActionType) action) ? Unit.INSTANCE : null;
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                blackouts.add(intent.getBooleanExtra("blackout_on", false));
            }
        }, new IntentFilter("com.calredex.kiosk.BLACKOUT"), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // A test that destroys its service itself sets controller to null, so the service is not
        // destroyed a second time.
        if (controller != null) controller.destroy();
        AppController.recoveryListener = null;
    }

    private KioskWatchdogService service() {
        // Only onCreate runs here; onStartCommand runs only where a test calls startCommand.
        controller = Robolectric.buildService(KioskWatchdogService.class).create();
        return controller.get();
    }

    private void deliver(String action) {
        app.sendBroadcast(new Intent(action));
        // Broadcasts are handled on the main looper, so idling it runs the receivers before the
        // test reads their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertRelaunchAlarmIn(long ms) {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Exactly one alarm must be pending, so a later schedule has to replace an earlier one:
        // onTaskRemoved's 3000 ms alarm is followed by a 5000 ms one on destroy, and the count is
        // still 1.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // SystemClock does not advance by itself under Robolectric, so elapsedRealtime here equals
        // its value when the alarm was set and the trigger time matches exactly.
        assertEquals(SystemClock.elapsedRealtime() + ms, alarm.getTriggerAtMs());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.calredex.kiosk.RELAUNCH", intent.getAction());
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
    }

    private void assertWatchdogStarted() {
        // Takes the started service off Robolectric's queue, so a second call checks a second
        // start.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KioskWatchdogService.class.getName(), started.getComponent().getClassName());
    }

    private String nextScreenReason() {
        // Each call consumes one started activity; null means none was started since the previous
        // call.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) return null;
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("reason");
    }

    @Test
    public void serviceRunsInForegroundAndSchedulesRelaunchWhenRemovedOrStopped() {
        KioskWatchdogService service = service();
        controller.startCommand(0, 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(4711, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("calredex_kiosk", notification.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("calredex_kiosk"));
        assertEquals(2131492864, notification.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.notif_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notif_text), notification.extras.getString(Notification.EXTRA_TEXT));

        service.onTaskRemoved(null);
        assertRelaunchAlarmIn(3000);
        controller.destroy();
        controller = null;
        assertRelaunchAlarmIn(5000);
    }

    @Test
    public void screenWithoutBeatIsReloadedTwiceRestartedTwiceThenRestartedAndCountReset() {
        KioskWatchdogService service = service();
        // A beat exactly 120 000 ms old brings no action while 121 000 ms below does, so the limit
        // lies past 120 s and is crossed by 121 s.
        AppController.statusSince = SystemClock.elapsedRealtime() - 120_000;
        KioskWatchdogService.checkWatchdog(service);
        assertTrue(actions.isEmpty());

        AppController.statusSince = SystemClock.elapsedRealtime() - 121_000;
        // With the counter at 0, five checks in a row give RELOAD on attempts 1 and 2,
        // RESTART_ACTIVITY on 3 and 4, and RESTART_ACTIVITY on 5 with the counter set back to 0.
        for (int i = 0; i < 5; i++) KioskWatchdogService.checkWatchdog(service);
        assertEquals(asList(RELOAD, RELOAD, RESTART_ACTIVITY, RESTART_ACTIVITY, RESTART_ACTIVITY), actions);
        assertEquals(0, AppController.recoveryAttempts.get());
    }

    @Test
    public void screenNotInFrontIsBroughtBackAtMostEvery20sNotDuringSettingsOrInstall() {
        MainActivity.inForeground = false;
        // The beat is 600 s old, far past the limit, yet no reload or restart is expected: with
        // the player not in front, the watchdog only brings it back.
        AppController.statusSince = SystemClock.elapsedRealtime() - 600_000;
        KioskWatchdogService service = service();
        KioskWatchdogService.checkWatchdog(service);
        assertEquals("watchdog", nextScreenReason());
        // A second check right after the first starts nothing, because a screen was brought back
        // less than 20 s earlier.
        KioskWatchdogService.checkWatchdog(service);
        assertNull(nextScreenReason());

        // Moves the last recovery 21 s into the past, outside the 20 s window, so only the
        // settings and install flags can hold back the next two checks.
        service.lastRecoveryMillis -= 21_000;
        SettingsActivity.settingsVisible = true;
        KioskWatchdogService.checkWatchdog(service);
        SettingsActivity.settingsVisible = false;
        MainActivity.installPending = true;
        KioskWatchdogService.checkWatchdog(service);
        // One assertNull covers both checks above, since neither of them may have started the
        // screen.
        assertNull(nextScreenReason());
        MainActivity.installPending = false;
        KioskWatchdogService.checkWatchdog(service);
        assertEquals("watchdog", nextScreenReason());
        assertTrue(actions.isEmpty());
    }

    @Test
    public void enforceStartsWatchdogAndSchedulerArmsAndCancelsRelaunch() {
        PolicyEnforcer.enforce(app);
        assertWatchdogStarted();
        AlarmScheduler.schedule(app, 2000);
        assertRelaunchAlarmIn(2000);
        // Cancelling removes the armed relaunch alarm, leaving no alarm at all.
        AlarmScheduler.cancel(app);
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootArmsRelaunchIn8sPackageReplacedIn1500msAndBothStartWatchdogAndScreen() {
        // Boot arms the relaunch 8 s out and package replacement 1.5 s out, the second alarm
        // replacing the first; both start the watchdog and the screen with reason "boot".
        deliver(Intent.ACTION_BOOT_COMPLETED);
        assertRelaunchAlarmIn(8000);
        assertWatchdogStarted();
        assertEquals("boot", nextScreenReason());

        deliver(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertRelaunchAlarmIn(1500);
        assertWatchdogStarted();
        assertEquals("boot", nextScreenReason());
    }

    @Test
    public void relaunchAlarmBringsScreenBack() {
        // The relaunch broadcast, which the scheduled alarm sends, starts the watchdog again and
        // brings the screen back.
        deliver("com.calredex.kiosk.RELAUNCH");
        assertWatchdogStarted();
        assertEquals("alarma", nextScreenReason());
    }

    @Test
    public void nightlyRebootWithoutOwnerRestartsAppThroughAlarm() {
        // The nightly reboot arms a relaunch 4 s out and then kills the app's own process without
        // starting a screen, leaving the relaunch to the alarm.
        deliver("com.calredex.kiosk.NIGHTLY_REBOOT");
        assertWatchdogStarted();
        assertRelaunchAlarmIn(4000);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(nextScreenReason());
    }

    @Test
    public void screenOffCoversAndScreenOnUncoversAndRelaunches() {
        // An alarm is armed first so the test can see SCREEN_OFF cancel it; the screen is covered
        // by a blackout broadcast and nothing is started while it is off.
        AlarmScheduler.schedule(app, 60_000);
        deliver("com.calredex.kiosk.SCREEN_OFF");
        assertEquals(asList(true), blackouts);
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertNull(nextScreenReason());

        // SCREEN_ON lifts the blackout and starts the screen with reason "encendido-programado".
        deliver("com.calredex.kiosk.SCREEN_ON");
        assertEquals(asList(true, false), blackouts);
        assertEquals("encendido-programado", nextScreenReason());
    }
}
