package com.calredex.kiosk.kiosk;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import app.kiosk.policy.KioskPolicy;

/** Receptor de administrador del dispositivo del kiosco. */
public final class KioskDeviceAdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        new KioskPolicy(context).applyOwnerPolicies();
    }
}
