package listeners

import android.view.View
import androidx.lifecycle.lifecycleScope
import app.cache.CacheManager
import app.kiosk.coroutines.checkUpdate
import com.calredex.kiosk.ui.SettingsActivity
import config.Prefs
import kotlinx.coroutines.launch

/**
 * Botones de los ajustes de tecnico, segun el tipo con que los conecta setupUi:
 * 0 reiniciar (restartButton), 1 buscar actualizacion (updateButton), 2 vaciar cache (clearCacheButton),
 * 3 guardar (saveButton), 4 salir del modo kiosco (exitKioskButton).
 */
class SettingsClickListener(private val activity: SettingsActivity, private val kind: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            0 -> activity.restartApp()
            1 -> activity.lifecycleScope.launch { activity.checkUpdate() }
            2 -> {
                CacheManager.clearCache()
                activity.binding.infoView.text = activity.buildInfoText()
            }
            3 -> {
                // Solo se guardan direcciones http(s); un campo vacio o no valido conserva el valor anterior.
                val portalUrl = activity.binding.portalUrlInput.text.toString().trim()
                val apiBase = activity.binding.apiBaseInput.text.toString().trim().trimEnd('/')
                val editor = Prefs.sp.edit()
                if (portalUrl.startsWith("http")) editor.putString("portal_url", portalUrl)
                if (apiBase.startsWith("http")) editor.putString("api_base", apiBase)
                // commit y no apply: restartApp termina el proceso justo despues.
                editor.commit()
                activity.restartApp()
            }
            4 -> activity.kiosk.exitKiosk(activity)
        }
    }
}
