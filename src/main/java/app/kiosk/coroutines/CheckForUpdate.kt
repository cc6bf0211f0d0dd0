package app.kiosk.coroutines

import com.calredex.kiosk.ui.SettingsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the forced update check on the IO dispatcher. */
internal suspend fun SettingsActivity.checkForUpdate(): Boolean =
    withContext(Dispatchers.IO) { app.update.UpdateChecker(this@checkForUpdate, true)() }
