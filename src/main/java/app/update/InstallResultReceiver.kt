package app.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import logging.AppLog

/**
 * Receives the PackageInstaller session result (com.calredex.kiosk.INSTALL_RESULT, sent by
 * UpdateChecker's PendingIntent) and logs its status. Declared in the manifest: the session may be
 * committed from a worker and the result arrives after UpdateChecker has returned.
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        if (status == PackageInstaller.STATUS_SUCCESS) {
            AppLog.info("Actualizacion instalada")
        } else {
            AppLog.warn("Resultado de la instalacion: estado $status ${message ?: ""}")
        }
    }
}
