package app.kiosk.policy;

import android.content.pm.PackageInstaller;
import android.os.Build;

/**
 * Asks the installer session to proceed without user confirmation (API 31+) and to keep this app as
 * the update owner (API 34+).
 */
public final class SessionCompat {
    private SessionCompat() {
    }

    public static void requestUpdateOwnership(PackageInstaller.SessionParams params) {
        if (Build.VERSION.SDK_INT >= 31) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        if (Build.VERSION.SDK_INT >= 34) {
            params.setRequestUpdateOwnership(true);
        }
    }
}
