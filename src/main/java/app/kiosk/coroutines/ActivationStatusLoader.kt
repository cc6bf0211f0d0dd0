/*
 * Drives MainActivity's activation screen: it fetches a pairing code, shows it with a QR image
 * built off the main thread, then polls for assignment and starts kiosk playback once registered.
 */
package app.kiosk.coroutines

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.View
import com.calredex.kiosk.R
import com.calredex.kiosk.ui.MainActivity
import app.device.DeviceRegistration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.AppLog
import monitor.AppController
import config.Prefs
import lockdown.KioskMode

/** Shows the pairing code and its QR image, then waits until the device is activated. */
internal suspend fun MainActivity.loadActivationStatus() {
    val code = DeviceRegistration.fetchPairingCode(this)
    // Read after the fetch, so a registration flag already set by then skips the pairing screen
    // and goes straight to playback.
    if (Prefs.isRegistered) {
        AppLog.info("Alta recuperada sin codigo: a emitir")
        binding.progress.visibility = View.GONE
        KioskMode.enter(this)
        showPlayer()
        return
    }
    // A null code leaves the code and QR views unset, but polling below still runs.
    if (code == null) {
        binding.statusText.text = getString(R.string.activation_network_error)
    } else {
        binding.codeText.text = code
        val qr = withContext(Dispatchers.Default, QrPairingCoroutine(this@loadActivationStatus, code, null) as suspend CoroutineScope.() -> Bitmap?)
        if (qr != null) binding.qrImage.setImageBitmap(qr)
    }
    AppController.statusSince = SystemClock.elapsedRealtime()
    AppController.statusText = "esperando alta"
    DeviceRegistration.pollAssignment(this, ActivityCallbackLambda(this, 3))
    // Playback starts here only if polling ended with the device registered; otherwise the
    // activation screen stays.
    if (Prefs.isRegistered) {
        KioskMode.enter(this)
        showPlayer()
    }
}
