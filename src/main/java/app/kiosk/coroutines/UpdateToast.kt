/*
 * Runs the update check and reports its outcome in a long toast.
 */
package app.kiosk.coroutines

import android.widget.Toast
import com.calredex.kiosk.ui.SettingsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SettingsActivity.checkUpdate() {
    // True means an update is in progress; false means the app is already current.
    val busy = withContext(Dispatchers.IO) { checkForUpdate() }
    Toast.makeText(
        this@checkUpdate,
        if (busy) "Actualizacion en curso" else "Ya esta en la ultima version",
        Toast.LENGTH_LONG
    ).show()
}
