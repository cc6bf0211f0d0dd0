package config

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import org.json.JSONObject
import java.util.UUID

/** Ajustes del kiosco: un unico SharedPreferences, asignado por la aplicacion al arrancar. */
object Prefs {

    lateinit var sp: SharedPreferences

    /** La pantalla esta dada de alta cuando tiene id y token guardados. */
    @JvmStatic
    val isRegistered: Boolean
        get() = !sp.getString("device_id", null).isNullOrBlank() &&
            !sp.getString("device_token", null).isNullOrBlank()

    /** Configuracion remota enviada por el panel; vacia si falta o no es JSON valido. */
    @JvmStatic
    val remoteConfig: JSONObject
        get() = try {
            JSONObject(sp.getString("remote_config", null) ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }

    @JvmStatic
    fun getIntPref(def: Int, key: String): Int = remoteConfig.optInt(key, def)

    @JvmStatic
    fun getLongPref(def: Int, key: String): Long = remoteConfig.optLong(key, def.toLong())

    /** ANDROID_ID del equipo o, si no lo hay, un UUID que se guarda una vez. */
    @JvmStatic
    @SuppressLint("HardwareIds")
    fun hardwareId(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrBlank()) return androidId
        sp.getString("hardware_id", null)?.let { return it }
        val generated = UUID.randomUUID().toString()
        sp.edit().putString("hardware_id", generated).apply()
        return generated
    }

    @JvmStatic
    fun deviceInfo(context: Context): JSONObject = JSONObject()
        .put("manufacturer", Build.MANUFACTURER)
        .put("model", Build.MODEL)
        .put("android", Build.VERSION.RELEASE)
        .put("sdk", Build.VERSION.SDK_INT)
        .put("name", deviceName(context))

    @JvmStatic
    fun versionName(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
    } catch (e: Exception) {
        "?"
    }

    @JvmStatic
    fun versionCode(context: Context): Long = try {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
    } catch (e: Exception) {
        0L
    }

    @JvmStatic
    fun deviceName(context: Context): String =
        Settings.Global.getString(context.contentResolver, "device_name")
            ?: (Build.MANUFACTURER + " " + Build.MODEL)
}
