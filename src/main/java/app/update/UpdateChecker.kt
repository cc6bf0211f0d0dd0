/*
 * Checks the server for a newer build of this app, downloads it, verifies it and hands it to the
 * system installer. The suspend invoke reads the OTA switch and channel from Prefs.remoteConfig,
 * asks the API for the latest published version and compares version codes. The APK goes into
 * filesDir/updates, is checked against a SHA-256 hex digest when one is published, and is then
 * installed through a PackageInstaller session. If the session path throws, it falls back to an
 * ACTION_VIEW installer intent, but only while MainActivity is in the foreground.
 */
package app.update

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.core.content.FileProvider
import app.api.ApiClient
import app.kiosk.policy.SessionCompat
import logging.AppLog
import config.Prefs
import com.calredex.kiosk.ui.MainActivity
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Comprueba, descarga e instala actualizaciones.
 *
 * auto=true -> comprueba aunque la configuración remota tenga ota_enabled desactivado.
 */
class UpdateChecker(private val context: Context, private val auto: Boolean) {

    /**
     * Returns true only when an install was handed off, either by a committed session or by a
     * launched installer intent; every other path returns false.
     */
    suspend operator fun invoke(): Boolean {
        // ota_enabled counts as true when absent, and auto=true skips this check, so only
        // ota_enabled=false together with auto=false stops here.
        if (!Prefs.remoteConfig.optBoolean("ota_enabled", true) && !auto) {
            return false
        }
        val api = ApiClient.getInstance(context)
        val channel = Prefs.remoteConfig.optString("ota_channel", "stable")
        var code = 0L
        try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists from API 28; older versions widen the int versionCode. If the
            // lookup throws, code stays 0 and the server is sent current=0.
            code = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
        } catch (e: Exception) {}
        // A null response from getJson ends the check with false.
        val info = withContext(Dispatchers.IO) {
            api.getJson("/api/app/latest?channel=$channel&current=$code")
        } ?: return false

        // A missing version_code becomes 0, which is never above the installed code, so it reads
        // as no update.
        val publishedCode = info.optLong("version_code", 0L)
        val url = info.optString("url")
        // Lowercased so it matches the lowercase hex digest built below.
        val sha256 = info.optString("sha256").lowercase()

        var installedCode = 0L
        try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            installedCode = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
        } catch (e: Exception) {}
        // Example: installed 41, published 42 with a URL, continues; published 41, or an empty
        // URL, stops.
        if (publishedCode <= installedCode || url.isBlank()) {
            AppLog.debug("Sin actualizaciones (instalada $installedCode, publicada $publishedCode)")
            return false
        }
        AppLog.info("Actualizacion disponible: $installedCode -> $publishedCode")

        val dir = File(context.filesDir, "updates")
        dir.mkdirs()
        // The old files are deleted before downloading, so a failed download leaves the directory
        // empty.
        dir.listFiles()?.forEach { it.delete() } // sólo queda el último en disco
        val dest = File(dir, "calredex-$publishedCode.apk")
        val client = ApiClient.getInstance(context)
        val ok = withContext(Dispatchers.IO) {
            client.downloadFile(url, dest)
        }
        if (!ok) {
            AppLog.warn("No se pudo descargar la actualizacion")
            return false
        }
        if (sha256.isNotBlank()) {
            val digest = MessageDigest.getInstance("SHA-256")
            dest.inputStream().use { input ->
                val buf = ByteArray(65536)
                var n = input.read(buf)
                // read returns -1 at end of stream, which ends the loop.
                while (n > 0) {
                    digest.update(buf, 0, n)
                    n = input.read(buf)
                }
            }
            // Each byte is masked to 0..255 and padded to two digits, e.g. 0x0A becomes "0a",
            // giving 64 characters.
            val hex = digest.digest().joinToString("") {
                val v = it.toInt() and 0xFF
                if (v < 16) "0" + Integer.toHexString(v) else Integer.toHexString(v)
            }.lowercase()
            if (hex != sha256) {
                AppLog.error("Huella incorrecta en la actualizacion: se descarta", null)
                dest.delete()
                return false
            }
        }

        // isOwner only chooses which log line is written after commit.
        val isOwner: Boolean = try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            dpm.isDeviceOwnerApp(context.packageName)
        } catch (e: Exception) { false }

        // 1) Instalación por sesión de PackageInstaller; el resultado llega por broadcast.
        var sessionFailure: Exception? = null
        var sessionId = -1
        try {
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            if (Build.VERSION.SDK_INT >= 31) SessionCompat.requestUpdateOwnership(params)
            // The id is kept outside the try so the catch block can abandon this session.
            sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                session.openWrite("calredex", 0, dest.length()).use { out ->
                    dest.inputStream().use { it.copyTo(out) }
                    // fsync persists the written bytes before the session is committed.
                    session.fsync(out)
                }
                val callback = Intent("com.calredex.kiosk.INSTALL_RESULT")
                    .setPackage(context.packageName)
                // Using sessionId as the request code gives each session its own PendingIntent.
                // FLAG_MUTABLE on API 31+ lets the installer add its status extras.
                val pending = PendingIntent.getBroadcast(
                    context, sessionId, callback,
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                )
                // Commit is asynchronous; the outcome arrives later as the INSTALL_RESULT
                // broadcast, so true here does not mean installed.
                session.commit(pending.intentSender)
            }
            if (isOwner) {
                AppLog.info("Actualizacion enviada al instalador: entra sola por ser propietario")
            } else {
                AppLog.info("Actualizacion enviada al instalador: entrara sola si CalreDex consta como instalador")
            }
            return true
        } catch (e: Exception) {
            sessionFailure = e
            // Una sesion creada que no llega a enviarse se abandona para no dejar datos a medias.
            if (sessionId != -1) runCatching { context.packageManager.packageInstaller.abandonSession(sessionId) }
        }
        AppLog.error("Fallo la instalacion por sesion", sessionFailure)

        // 2) Último recurso: intent clásico con el instalador del sistema, sólo
        //    si la pantalla está en primer plano.
        if (!MainActivity.inForeground) {
            // The verified APK stays in the updates directory.
            AppLog.warn("Actualizacion descargada: se instalara cuando la pantalla este en primer plano")
            return false
        }
        try {
            // The flag is set before the installer activity is launched.
            MainActivity.installPending = true
            // The authority must match a FileProvider declared as packageName.fileprovider. The
            // read-grant flag lets the installer open this content URI.
            val apkUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", dest)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
            AppLog.warn("Actualizacion a la espera de confirmacion manual")
            return true
        } catch (e: Exception) {
            AppLog.error("No se pudo lanzar el instalador", e)
        }
        return false
    }
}
