package com.calredex.kiosk.ui

import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.kiosk.coroutines.ActivityActionRunnable
import app.kiosk.coroutines.ActivityCallbackLambda
import app.kiosk.coroutines.BlankScreenCallback
import app.kiosk.coroutines.KioskBroadcastReceiver
import app.kiosk.coroutines.LongClickBlocker
import app.kiosk.coroutines.QrPairingCoroutine
import app.kiosk.coroutines.loadActivationStatus
import app.kiosk.policy.KioskPolicy
import app.webview.CalreDexNative
import app.webview.ChromeClient
import app.webview.PageClient
import binding.MainBinding
import com.calredex.kiosk.R
import config.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.AppLog
import monitor.ActionType
import monitor.AppController
import policy.PolicyEnforcer

/**
 * La pantalla principal. Muestra el alta (codigo + QR)
 * y despues el reproductor web del portal, con el puente CalreDexNative, la recuperacion y las
 * ordenes locales (captura, salida del kiosco, pantalla negra).
 */
class MainActivity : ComponentActivity() {

    lateinit var binding: MainBinding
    lateinit var kiosk: KioskPolicy

    @JvmField
    val handler = Handler(Looper.getMainLooper())

    @JvmField
    var webLoaded = false

    @JvmField
    var retryDelayMs = 5000L

    /** Avisos seguidos de pantalla en blanco. */
    @JvmField
    var failureCount = 0

    /** Recarga del portal, programada tras una carga fallida. */
    @JvmField
    val blankScreenCheck = ActivityActionRunnable(this, 2)

    private val receiver = KioskBroadcastReceiver(0, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        kiosk = KioskPolicy(this)
        KioskPolicy.applyWindowFlags(this)
        PolicyEnforcer.enforce(this)
        AppController.recoveryListener = ActivityCallbackLambda(this, 0)
        val filter = IntentFilter()
        filter.addAction("com.calredex.kiosk.EXIT_KIOSK")
        filter.addAction("com.calredex.kiosk.SCREENSHOT")
        filter.addAction("com.calredex.kiosk.BLACKOUT")
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
        binding.webView.setOnLongClickListener(LongClickBlocker())
        lifecycleScope.launch { loadActivationStatus() }
    }

    override fun onResume() {
        super.onResume()
        inForeground = true
        if (kioskStarted) kiosk.enterLockTask(this)
    }

    override fun onPause() {
        super.onPause()
        inForeground = false
    }

    override fun onStop() {
        super.onStop()
        // Otra app tapa la pantalla: se vuelve al frente salvo en ajustes o instalando.
        if (!SettingsActivity.settingsVisible && !installPending) {
            handler.post(ActivityActionRunnable(this, 1))
        }
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        AppController.recoveryListener = null
        unregisterReceiver(receiver)
        super.onDestroy()
    }

    /** Muestra el codigo de alta vigente si ha cambiado (caducado o recibido tras un fallo de red). */
    fun showPairingCode(code: String?) {
        if (code == null || code == binding.codeText.text.toString()) return
        binding.codeText.text = code
        binding.statusText.text = getString(R.string.pairing_message)
        lifecycleScope.launch {
            val qr = withContext(Dispatchers.Default, QrPairingCoroutine(this@MainActivity, code, null) as suspend CoroutineScope.() -> Bitmap?)
            if (qr != null) binding.qrImage.setImageBitmap(qr)
        }
    }

    /** Arranca el reproductor: WebView con el portal y el puente nativo. */
    fun showPlayer() {
        binding.pairingPanel.visibility = View.GONE
        val web = binding.webView
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        web.webViewClient = PageClient(
            ActivityCallbackLambda(this, 1),
            ActivityCallbackLambda(this, 2)
        ) { handler.post(ActivityActionRunnable(this, 3)) }
        web.webChromeClient = ChromeClient()
        web.addJavascriptInterface(CalreDexNative(this), "CalreDexNative")
        handler.post(ActivityActionRunnable(this, 0))
        if (Prefs.remoteConfig.optBoolean("blank_screen_detection", true)) {
            handler.postDelayed(ActivityActionRunnable(this, 4), 120_000L)
        }
    }

    fun buildPortalUrl(): String = Prefs.sp.getString("portal_url", "https://play.signage.example")!!

    /** RELOAD recarga el portal en la misma vista; RESTART_ACTIVITY reconstruye la pantalla. */
    fun handleRecovery(action: ActionType) {
        AppLog.warn("Recuperacion de la pantalla: $action")
        when (action) {
            ActionType.RELOAD -> binding.webView.loadUrl(buildPortalUrl())
            ActionType.RESTART_ACTIVITY -> recreate()
        }
    }

    /** Pregunta a la pagina si hay un video reproduciendose; si no, se mira si esta en blanco. */
    fun checkVideoPlaying() {
        @Suppress("UNCHECKED_CAST")
        binding.webView.evaluateJavascript(
            "(function(){var v=document.getElementsByTagName('video');" +
                "for(var i=0;i<v.length;i++){if(!v[i].paused&&!v[i].ended)return true;}return false;})()",
            BlankScreenCallback(this) as ValueCallback<String>
        )
    }

    fun showStatusMessage(text: String?) {
        binding.statusMessage.text = text
        binding.statusMessage.visibility = View.VISIBLE
    }

    /** Pantalla negra encima de todo (orden BLACKOUT). */
    fun applyCoverState(on: Boolean) {
        binding.cover.visibility = if (on) View.VISIBLE else View.GONE
    }

    companion object {
        @JvmField
        @Volatile
        var inForeground = false

        @JvmField
        @Volatile
        var installPending = false

        /** Modo kiosco en vigor: onResume vuelve a bloquear hasta que una salida lo quita. */
        @JvmField
        @Volatile
        var kioskStarted = false
    }
}
