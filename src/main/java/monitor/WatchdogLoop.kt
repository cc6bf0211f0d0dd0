package monitor

import com.calredex.kiosk.watchdog.KioskWatchdogService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import logging.AppLog
import kotlin.coroutines.Continuation

/** Runs the watchdog check every 15 seconds for as long as the scope's job is active. */
internal suspend fun CoroutineScope.runWatchdogLoop(service: KioskWatchdogService) {
    if (coroutineContext[Job]?.isActive == false) return
    // The first check runs 15 seconds after start, not immediately.
    delay(15000L)
    while (true) {
        // A failed check is logged and the loop continues.
        try {
            KioskWatchdogService.checkWatchdog(service)
        } catch (t: Throwable) {
            AppLog.error("Fallo en el ciclo del vigilante", t)
        }
        if (coroutineContext[Job]?.isActive == false) return
        delay(15000L)
    }
}

/**
 * The body that KioskWatchdogService launches in its
 * scope; runs [runWatchdogLoop] for that service.
 */
class WatchdogLoop(private val service: KioskWatchdogService, completion: Continuation<Unit>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = scope.runWatchdogLoop(service)
}
