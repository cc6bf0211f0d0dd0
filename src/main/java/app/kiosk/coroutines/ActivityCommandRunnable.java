/*
 * Runnable for MainActivity actions keyed by kind. Case 0 opens the settings screen, optionally
 * with a PIN. Case 1 shows or hides the status message, and the default case shows a pairing
 * message and code. Case 0 sets the static installPending flag before it launches settings. The
 * default case writes a waiting status into AppController's static statusSince and statusText.
 */
package app.kiosk.coroutines;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import com.calredex.kiosk.ui.MainActivity;
import com.calredex.kiosk.ui.SettingsActivity;

import app.kiosk.policy.KioskPolicy;

import binding.MainBinding;

import config.Prefs;

import logging.AppLog;

import runtime.KotlinChecks;

import monitor.AppController;

import text.StringChecks;

public final class ActivityCommandRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String argument;

    public ActivityCommandRunnable(MainActivity mainActivity, String str, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.argument = str;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                String enteredPin = this.argument;
                KotlinChecks.checkNotNullParameter(mainActivity, "this$0");
                KotlinChecks.checkNotNullParameter(enteredPin, "$pin");
                // The static flag is raised before anything below can throw or start another
                // activity.
                MainActivity.installPending = true;
                KioskPolicy kioskPolicy = mainActivity.kiosk;
                if (kioskPolicy != null) {
                    // Lock mode is released first only when the app is not device owner. A failure
                    // there is logged, and settings still opens.
                    if (!kioskPolicy.isDeviceOwner()) {
                        try {
                            KioskPolicy kioskPolicy2 = mainActivity.kiosk;
                            if (kioskPolicy2 != null) {
                                kioskPolicy2.exitKiosk(mainActivity);
                            } else {
                                KotlinChecks.throwUninitializedPropertyAccessException("kiosk");
                                throw null;
                            }
                        } catch (Exception e) {
                            AppLog.INSTANCE.warn("No se pudo soltar el anclaje para abrir los ajustes: " + e.getMessage());
                        }
                    }
                    Intent intent = new Intent(mainActivity, SettingsActivity.class);
                    // A blank PIN is not attached, so settings gets the extra only when something
                    // was typed.
                    if (!StringChecks.isBlank(enteredPin)) {
                        intent.putExtra("pin", enteredPin);
                    }
                    mainActivity.startActivity(intent);
                    return;
                }
                KotlinChecks.throwUninitializedPropertyAccessException("kiosk");
                throw null;
            case 1:
                MainActivity mainActivity2 = this.activity;
                KotlinChecks.checkNotNullParameter(mainActivity2, "this$0");
                String text = this.argument;
                // Null or blank text hides the status line instead of showing an empty one.
                if (text == null || StringChecks.isBlank(text)) {
                    MainBinding t = mainActivity2.binding;
                    if (t != null) {
                        t.statusMessage.setVisibility(View.GONE);
                        return;
                    } else {
                        KotlinChecks.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                } else {
                    mainActivity2.showStatusMessage(text);
                    return;
                }
            default:
                MainActivity mainActivity3 = this.activity;
                KotlinChecks.checkNotNullParameter(mainActivity3, "this$0");
                String message = this.argument;
                KotlinChecks.checkNotNullParameter(message, "$message");
                MainBinding t2 = mainActivity3.binding;
                if (t2 != null) {
                    t2.pairingMessage.setText(message);
                    // Un codigo nuevo (el anterior caduco o no lo habia) se muestra con su QR.
                    mainActivity3.showPairingCode(Prefs.sp.getString("pairing_code", null));
                    // elapsedRealtime keeps counting through deep sleep and ignores wall-clock
                    // changes, so the age of this status stays correct.
                    AppController.statusSince = SystemClock.elapsedRealtime();
                    AppController.statusText = "esperando alta";
                    return;
                }
                KotlinChecks.throwUninitializedPropertyAccessException("binding");
                throw null;
        }
    }

    /**
     * Convenience constructor fixed to kind 1, the show-or-hide status case, where argument may be
     * null.
     */
    public ActivityCommandRunnable(String str, MainActivity mainActivity) {
        this.kind = 1;
        this.argument = str;
        this.activity = mainActivity;
    }
}
