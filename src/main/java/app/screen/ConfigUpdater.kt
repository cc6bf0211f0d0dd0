package app.screen

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.cache.CacheManager
import com.calredex.kiosk.watchdog.AlarmReceiver
import config.Prefs
import logging.AppLog
import java.util.Calendar

/**
 * Applies the stored remote_config: trims the cache to cache_max_mb and arms the daily SCREEN_ON /
 * SCREEN_OFF / NIGHTLY_REBOOT alarms that AlarmReceiver handles, from the "HH:mm" keys
 * screen_on_time, screen_off_time and nightly_reboot_time (a missing or invalid time cancels its
 * alarm).
 */
object ConfigUpdater {

    private val ALARMS = listOf(
        "screen_on_time" to "com.calredex.kiosk.SCREEN_ON",
        "screen_off_time" to "com.calredex.kiosk.SCREEN_OFF",
        "nightly_reboot_time" to "com.calredex.kiosk.NIGHTLY_REBOOT"
    )

    @JvmStatic
    fun apply(context: Context) {
        CacheManager.INSTANCE.trimToLimit()
        val config = Prefs.remoteConfig
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        ALARMS.forEachIndexed { index, (key, action) ->
            val intent = Intent(context, AlarmReceiver::class.java).setAction(action)
            val pending = PendingIntent.getBroadcast(
                context, 100 + index, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val at = nextTime(config.optString(key))
            if (at == null) {
                alarmManager.cancel(pending)
            } else {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, at, AlarmManager.INTERVAL_DAY, pending)
                AppLog.info("Alarma $action programada a las ${config.optString(key)}")
            }
        }
    }

    /** Next local time for "HH:mm" (today if still ahead, else tomorrow), or null if not valid. */
    private fun nextTime(value: String): Long? {
        val parts = value.trim().split(":")
        if (parts.size != 2) return null
        val hour = parts[0].toIntOrNull()?.takeIf { it in 0..23 } ?: return null
        val minute = parts[1].toIntOrNull()?.takeIf { it in 0..59 } ?: return null
        val cal = Calendar.getInstance()
        val now = cal.timeInMillis
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, minute)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        if (cal.timeInMillis <= now) cal.add(Calendar.DAY_OF_MONTH, 1)
        return cal.timeInMillis
    }
}
