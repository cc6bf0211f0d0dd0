/*
 * Runs a batch of remote commands in order and reports each outcome back to the server.
 * handleCommand maps each type string to one action, such as Prefs writes followed by an
 * AppController dispatch, cache calls, local broadcasts or API calls, and returns whether it
 * applied. A failure in one command or in its acknowledgement is caught, so the rest of the batch
 * still runs, while coroutine cancellation stops the loop.
 */
package app.command

import android.content.Context
import android.content.Intent
import app.api.ApiClient
import app.broadcast.LocalBroadcaster
import app.cache.CacheManager
import monitor.ActionType
import monitor.AppController
import app.kiosk.policy.KioskPolicy
import logging.AppLog
import config.Prefs
import app.screen.ConfigUpdater
import scheduler.ScreenController
import app.update.UpdateChecker
import com.calredex.kiosk.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Command dispatcher for remote device orders. Each command with an id is
 * acknowledged to the server with its outcome.
 */
object CommandHandler {

    suspend fun handleCommands(context: Context, commands: JSONArray?) {
        if (commands == null) return
        for (i in 0 until commands.length()) {
            // Entries that are not JSON objects are skipped silently and never acknowledged.
            val command = commands.optJSONObject(i) ?: continue
            val id = command.optString("id")
            val type = command.optString("type")
            val args = command.optJSONObject("args") ?: JSONObject()

            AppLog.info("Orden recibida: $type")
            // A thrown exception becomes ok = false with its message as the detail.
            val result = runCatching { handleCommand(context, type, args) }
            currentCoroutineContext().ensureActive() // cancellation ends the loop; it is no failed command
            val ok = result.getOrDefault(false)
            // If a handler throws an exception with a null message, ok is false, so the detail
            // falls back to the same text as a false return.
            val detail = result.exceptionOrNull()?.message ?: if (ok) "ok" else "no aplicable"

            // Commands without an id still run but get no acknowledgement.
            if (id.isBlank()) continue
            // A failed acknowledgement is swallowed and not retried; the loop moves on to the next
            // command.
            runCatching {
                val ack = JSONObject().apply {
                    put("command_id", id)
                    put("ok", ok)
                    put("detail", detail)
                }
                ApiClient.getInstance(context).sendJson("/api/device/command-ack", ack)
            }
            // A cancellation raised while the ack is being sent stops the batch here, before the
            // next command starts.
            currentCoroutineContext().ensureActive()
        }
    }

    /**
     * Returns false on missing arguments or an unknown type; exceptions propagate to
     * handleCommands.
     */
    suspend fun handleCommand(context: Context, type: String, args: JSONObject): Boolean {
        when (type) {
            "set_config" -> {
                // A missing config object returns false without touching stored preferences.
                val cfg = args.optJSONObject("config") ?: return false
                Prefs.sp.edit().putString("remote_config", cfg.toString()).apply()
                ConfigUpdater.apply(context)
                return true
            }
            "prefetch" -> {
                // A missing urls array still calls prefetch, with an empty list, and returns true.
                val urls = args.optJSONArray("urls") ?: JSONArray()
                val list = arrayListOf<String>()
                for (i in 0 until urls.length()) list.add(urls.optString(i))
                CacheManager.prefetch(list)
                return true
            }
            "clear_cache" -> {
                CacheManager.clearCache()
                return true
            }
            "reboot" -> {
                // The result is whatever rebootDevice reports.
                return KioskPolicy(context).rebootDevice()
            }
            "set_url" -> {
                val url = args.optString("url")
                if (url.startsWith("http")) {
                    Prefs.sp.edit().putString("portal_url", url.trim()).apply()
                    // Recreate the Activity so it picks up the new portal URL.
                    AppController.dispatch(ActionType.RESTART_ACTIVITY)
                    return true
                }
                return false
            }
            "restart_app" -> {
                AppController.dispatch(ActionType.RESTART_ACTIVITY)
                return true
            }
            "reload" -> {
                // Reloads in place, without recreating the Activity.
                AppController.dispatch(ActionType.RELOAD)
                return true
            }
            "unpair" -> {
                // The identity keys and the stored remote config are cleared in a single edit.
                Prefs.sp.edit()
                    .remove("device_id").remove("device_token")
                    .remove("pairing_code").remove("remote_config").apply()
                // The device has to pair again: recreate the Activity.
                AppController.dispatch(ActionType.RESTART_ACTIVITY)
                return true
            }
            "screen_off" -> {
                ScreenController.turnOff(context); return true
            }
            "screen_on" -> {
                ScreenController.turnOn(context); return true
            }
            "exit_kiosk" -> {
                val intent = Intent("com.calredex.kiosk.EXIT_KIOSK")
                LocalBroadcaster.getInstance(context).send(intent)
                return true
            }
            "send_logs" -> {
                val api = ApiClient.getInstance(context)
                val log = AppLog.tail(8000)
                val json = JSONObject().apply {
                    put("log", log)
                    put("at", System.currentTimeMillis())
                }
                val response = api.sendJson("/api/device/logs", json)
                // Success only means sendJson returned a non-null response.
                return response != null
            }
            "screenshot" -> {
                // Forwarded to the Activity via a local broadcast.
                val requestId = args.optString("request_id")
                val intent = Intent("com.calredex.kiosk.SCREENSHOT").putExtra("request_id", requestId)
                // Unlike exit_kiosk, this broadcaster is obtained from the application context.
                LocalBroadcaster.getInstance(context.applicationContext).send(intent)
                return true
            }
            "update_app" -> {
                // The update check runs on the IO dispatcher, and its invoke result becomes the
                // command outcome.
                return withContext(Dispatchers.IO) {
                    UpdateChecker(context, true)()
                }
            }
            else -> {
                // Unknown types are logged, and handleCommands acknowledges them as not applied.
                AppLog.warn("Orden desconocida: $type")
                return false
            }
        }
    }
}
