/*
 * Tests the device-admin enable broadcast with and without device-owner status. The effects are
 * read back through the shadows of DevicePolicyManager, PackageManager and UserManager, and
 * through KioskPolicy. The owner case also checks that exitKiosk removes the persistent home
 * activity.
 */
package com.calredex.kiosk.kiosk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.UserManager;

import app.kiosk.policy.KioskPolicy;
import com.calredex.kiosk.ui.MainActivity;
import config.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KioskDeviceAdminReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, KioskDeviceAdminReceiver.class);

    /**
     * Gathers this package's persistent preferred activities and asserts that each filter is a
     * MAIN, HOME and DEFAULT home filter. It returns the components those filters point to.
     */
    private List<ComponentName> persistentHome() {
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> activities = new ArrayList<>();
        shadowOf(app.getPackageManager()).getPersistentPreferredActivities(filters, activities, app.getPackageName());
        for (IntentFilter filter : filters) {
            assertTrue(filter.hasAction(Intent.ACTION_MAIN) && filter.hasCategory(Intent.CATEGORY_HOME)
                    && filter.hasCategory(Intent.CATEGORY_DEFAULT));
        }
        return activities;
    }

    @Test
    public void enablingAdminAsOwnerAppliesOwnerPoliciesAndExitKioskUndoesHome() {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        // The device owner is set before the enable intent arrives, because the owner-only
        // policies below are expected only in that case.
        shadowOf(dpm).setDeviceOwner(admin);
        new KioskDeviceAdminReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));

        // The lock-task allow-list holds exactly this package.
        assertArrayEquals(new String[] {app.getPackageName()}, dpm.getLockTaskPackages(admin));
        assertEquals(MainActivity.class.getName(), persistentHome().get(0).getClassName());
        assertTrue(app.getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        assertTrue(dpm.getAutoTimeRequired());
        // No kiosk_mode preference is written in this test, yet the mode reads "hard" once owner
        // policies are applied.
        assertEquals("hard", new KioskPolicy(app).getKioskMode());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new KioskPolicy(app).exitKiosk(activity);
        // After exitKiosk no persistent home is left, so the system launcher can be chosen again.
        assertTrue(persistentHome().isEmpty());
    }

    @Test
    public void withoutOwnerNothingIsAppliedModeIsSoftUnlessSetAndNoReboot() {
        KioskPolicy policy = new KioskPolicy(app);
        new KioskDeviceAdminReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        // Without an owner no persistent home is set. The mode falls back to "soft" until
        // kiosk_mode is stored, and rebootDevice returns false.
        assertTrue(persistentHome().isEmpty());
        assertEquals("soft", policy.getKioskMode());
        Prefs.sp.edit().putString("kiosk_mode", "hard").commit();
        assertEquals("hard", policy.getKioskMode());
        assertEquals(false, policy.rebootDevice());
    }
}
