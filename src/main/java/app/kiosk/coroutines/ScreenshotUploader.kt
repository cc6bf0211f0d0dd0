package app.kiosk.coroutines

import android.graphics.Bitmap
import app.api.ApiClient
import com.calredex.kiosk.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.AppLog
import java.io.ByteArrayOutputStream
import kotlin.coroutines.Continuation

/** Scales a captured Bitmap to 960 px wide, encodes it as JPEG and uploads it to the panel. */
internal suspend fun MainActivity.uploadScreenshot(bitmap: Bitmap, requestId: String) {
    try {
        val maxWidth = 960
        // Width is always exactly 960, so narrower captures are enlarged. Height keeps the aspect
        // ratio: 1920×1080 becomes 960×540.
        val scaled = Bitmap.createScaledBitmap(bitmap, maxWidth, (bitmap.height * maxWidth.toFloat() / bitmap.width).toInt(), true)
        val stream = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 70, stream)
        val api = ApiClient.getInstance(this@uploadScreenshot)
        val imageBytes = stream.toByteArray()
        // Recycling happens only after a successful upload.
        withContext(Dispatchers.IO) { api.uploadScreenshot(requestId, imageBytes) }
        AppLog.info("Captura de pantalla enviada al panel")
        scaled.recycle()
        bitmap.recycle()
    } catch (e: Exception) {
        AppLog.error("Error enviando la captura", e)
    }
}

/**
 * The coroutine body that KioskBroadcastReceiver and
 * ScreenshotCopyListener launch from Java; it runs [uploadScreenshot] with the request id.
 */
class ScreenshotUploader(
    private val bitmap: Bitmap,
    private val activity: MainActivity,
    private val requestId: String?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.uploadScreenshot(bitmap, requestId ?: "")
}
