package app.device

import android.content.Context
import app.api.ApiClient
import app.kiosk.coroutines.ActivityCallbackLambda
import logging.AppLog
import config.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

object DeviceRegistration {

    /** Credenciales asignadas por el panel. */
    data class Registration(
        val deviceId: String,
        val token: String,
        val portalUrl: String? = null
    )

    /** Obtiene un código de emparejamiento si aún no está registrado. */
    suspend fun fetchPairingCode(context: Context): String? {
        if (Prefs.isRegistered) return null
        // Se reutiliza el código ya guardado.
        Prefs.sp.getString("pairing_code", null)?.let { return it }
        val client = ApiClient.getInstance(context)
        val body = JSONObject().apply {
            put("hardware_id", Prefs.hardwareId(context))
            put("device_info", Prefs.deviceInfo(context))
            put("app_version", Prefs.versionName(context))
        }
        val json = client.sendJson("/api/device/register", body) ?: return null
        parseRegistration(json)?.let {
            saveCredentials(it)
            Prefs.sp.edit().putString("pairing_code", null).apply()
            AppLog.info("Pantalla reconocida por el servidor: alta recuperada sin codigo")
            return null
        }
        val code = json.optString("pairing_code").takeIf { it.isNotBlank() } ?: return null
        Prefs.sp.edit().putString("pairing_code", code).apply()
        AppLog.info("Codigo de emparejamiento obtenido: $code")
        return code
    }

    /** Consulta el estado hasta recibir credenciales del panel. */
    suspend fun pollAssignment(context: Context, sink: ActivityCallbackLambda): Registration? {
        val hardwareId = Prefs.hardwareId(context)
        var attempts = 0
        while (true) {
            if (Prefs.isRegistered) return null
            val code = Prefs.sp.getString("pairing_code", null) ?: fetchPairingCode(context)
            if (code == null) {
                // Sin codigo porque el panel reconocio la pantalla y ya dio las credenciales.
                if (Prefs.isRegistered) return null
                sink("Sin conexion con el servidor. Reintentando...")
                delay(POLL_MS)
                continue
            }
            sink("Esperando asignacion...")
            val client = ApiClient.getInstance(context)
            val json = withContext(Dispatchers.IO) {
                client.getJson("/api/device/pairing?hardware_id=$hardwareId&code=$code")
            }
            json?.let { parseRegistration(it) }?.let {
                saveCredentials(it)
                AppLog.info("Pantalla asignada correctamente")
                return it
            }
            // Un código caducado se descarta para pedir uno nuevo en la siguiente vuelta.
            if (json?.optString("status") == "expired") {
                Prefs.sp.edit().putString("pairing_code", null).apply()
            }
            attempts++
            // Sondeo rápido los primeros intentos y más espaciado después.
            delay(if (attempts < 20) 5_000 else POLL_MS)
        }
    }

    /** Guarda las credenciales recibidas. */
    fun saveCredentials(reg: Registration) {
        Prefs.sp.edit().putString("device_id", reg.deviceId).apply()
        Prefs.sp.edit().putString("device_token", reg.token).apply()
        reg.portalUrl?.let { Prefs.sp.edit().putString("portal_url", it.trim()).apply() }
    }

    /** Devuelve null si la respuesta no trae credenciales válidas. */
    fun parseRegistration(json: JSONObject): Registration? {
        val deviceId = json.optString("device_id")
        val token = json.optString("token")
        if (deviceId.isBlank() || token.isBlank()) return null
        // Si la respuesta trae configuración remota, se guarda.
        json.optJSONObject("config")?.let {
            Prefs.sp.edit().putString("remote_config", it.toString()).apply()
        }
        // Sólo se acepta una URL http(s); cualquier otro valor se desecha (null).
        val portalRaw = json.optString("portal_url")
        val portal = portalRaw.takeIf { it.startsWith("http") }
        return Registration(deviceId, token, portal)
    }

    private const val POLL_MS = 15_000L
}
