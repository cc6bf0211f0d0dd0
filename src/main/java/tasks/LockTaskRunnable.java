/*
 * Runs one device-policy step chosen by kind, reading the DevicePolicyManager, the admin component
 * and the host context from a KioskPolicy. Only kind 0 does anything. It registers MainActivity as
 * the persistent preferred handler for MAIN intents in the HOME and DEFAULT categories, so Home
 * keeps opening it. Other kinds return without effect.
 */
package tasks;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.kiosk.policy.KioskPolicy;

import com.calredex.kiosk.ui.MainActivity;

/**
 * Pasos de politica que KioskPolicy ejecuta.
 * Tipo 0: lanzador permanente (MainActivity como HOME persistente).
 */
public final class LockTaskRunnable implements Runnable {

    private final int kind;
    private final KioskPolicy policy;

    public LockTaskRunnable(int kind, KioskPolicy policy) {
        this.kind = kind;
        this.policy = policy;
    }

    @Override
    public void run() {
        if (kind == 0) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_HOME);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            DevicePolicyManager manager = (DevicePolicyManager) policy.manager;
            manager.addPersistentPreferredActivity((ComponentName) policy.component, filter,
                    new ComponentName((Context) policy.host, MainActivity.class));
        }
    }
}
