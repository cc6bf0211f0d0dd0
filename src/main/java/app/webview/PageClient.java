/*
 * Tracks each page load in the WebView and reports its outcome to the owner. onPageStarted stores
 * the URL in AppController.currentUrl and clears loadFailed. The error callbacks that concern that
 * URL or the main frame set loadFailed and pass a description to errorListener. onPageFinished
 * injects the CalreDex script and, only when no failure was flagged, records the success time and
 * calls pageListener. Every request is first offered to CacheManager. Certificate errors cancel
 * the load. A dead renderer process leads to the view being destroyed and recreateAction being
 * called.
 */
package app.webview;

import kotlin.jvm.functions.Function0;

import app.cache.CacheManager;

import kotlin.jvm.functions.Function1;

import runtime.KotlinChecks;


import logging.AppLog;

import config.Prefs;

import monitor.AppController;

import text.TextFormat;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// WebViewClient: interceptor de cache, control de carga de la pagina, manejo de
// errores, certificados TLS y recreacion del renderer.
public final class PageClient extends WebViewClient {
    /**
     * Called after the dead WebView has been detached and destroyed, so the owner can build a
     * replacement.
     */
    public final Function0 recreateAction;
    /**
     * Receives a text description from each error path: both load-error overloads and the
     * certificate handler.
     */
    public final Function1 errorListener;
    /**
     * Receives the URL of a load that finished without a flagged failure.
     */
    public final Function1 pageListener;
    /** The main frame of the current load failed; onPageFinished then records no success. */
    private boolean loadFailed;

    /**
     * The constructor takes the page listener before the error listener. Both are Function1, so
     * swapping them would still compile but would route each event to the wrong handler.
     */
    public PageClient(Function1 pageListener, Function1 errorListener, Function0 recreateAction) {
        this.pageListener = pageListener;
        this.errorListener = errorListener;
        this.recreateAction = recreateAction;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        KotlinChecks.checkNotNullParameter(view, "view");
        KotlinChecks.checkNotNullParameter(url, "url");
        // The script is injected before the loadFailed check, so an error page that still exposes
        // the bridge also gets the API.
        view.evaluateJavascript("\n(function () {\n  if (window.CalreDex && window.CalreDex.__ready) return;\n  var n = window.CalreDexNative;\n  if (!n) return;\n  var parse = function (t, d) { try { return JSON.parse(t); } catch (e) { return d; } };\n\n  var api = {\n    __ready: true,\n    platform: 'android',\n    deviceId: function () { return n.deviceId(); },\n    deviceToken: function () { return n.deviceToken(); },\n    hardwareId: function () { return n.hardwareId(); },\n    deviceInfo: function () { return parse(n.deviceInfo(), {}); },\n    capabilities: function () { return parse(n.capabilities(), {}); },\n    config: function () { return parse(n.config(), {}); },\n    appVersion: function () { return n.appVersion(); },\n    isOnline: function () { return n.isOnline(); },\n    serverTime: function () { return new Date(n.serverTimeMs()); },\n    serverTimeMs: function () { return n.serverTimeMs(); },\n    heartbeat: function (status) { n.heartbeat(status || ''); },\n    setStatus: function (text) { n.setStatus(text || ''); },\n    log: function (msg) { n.log(String(msg)); },\n    reportError: function (msg) { n.reportError(String(msg)); },\n    prefetch: function (urls) { n.prefetch(JSON.stringify(urls || [])); },\n    isCached: function (url) { return n.isCached(url); },\n    cacheStats: function () { return parse(n.cacheStats(), {}); },\n    reportPlay: function (ev) { return n.reportPlay(JSON.stringify(ev || {})); },\n    aldeDorPending: function () { return n.aldeDorPending(); },\n    reload: function () { n.reload(); },\n    restart: function () { n.restart(); },\n    reboot: function () { return n.reboot(); },\n    openSettings: function (pin) { n.openSettings(pin || ''); }\n  };\n\n  window.CalreDex = api;\n\n  // Latido automatico: si el hilo de JavaScript se bloquea, deja de emitirse y\n  // el vigilante nativo recupera la pantalla sola.\n  var beat = function () {\n    try { api.heartbeat(window.__calredexStatus || 'ok'); } catch (e) {}\n  };\n  beat();\n  setInterval(beat, 20000);\n\n  window.addEventListener('error', function (e) {\n    try { api.reportError((e && e.message) || 'error'); } catch (x) {}\n  });\n  window.addEventListener('unhandledrejection', function (e) {\n    try { api.reportError('promesa rechazada: ' + ((e && e.reason) || '')); } catch (x) {}\n  });\n\n  document.dispatchEvent(new Event('calredex-ready'));\n})();\n", null);
        // A failure flagged since the last onPageStarted skips all success bookkeeping and
        // pageListener.
        if (loadFailed) {
            return;
        }
        // Guarda la hora de la ultima carga correcta.
        long now = System.currentTimeMillis();
        SharedPreferences sharedPreferences = Prefs.sp;
        // Prefs.sp has to be set up before any page finishes. If it is missing, this ends in an
        // exception instead of writing the timestamp.
        if (sharedPreferences == null) {
            KotlinChecks.throwUninitializedPropertyAccessException("sp");
            throw null;
        }
        // apply() persists in the background. This value is wall-clock milliseconds.
        sharedPreferences.edit().putLong("last_successful_load", now).apply();
        // This value uses elapsedRealtime, a monotonic clock unaffected by clock changes, so it
        // must not be compared with last_successful_load.
        AppController.lastLoadTime = SystemClock.elapsedRealtime();
        AppController.statusText = "pagina cargada";
        this.pageListener.invoke(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        KotlinChecks.checkNotNullParameter(view, "view");
        KotlinChecks.checkNotNullParameter(url, "url");
        // Both onReceivedError overloads and onReceivedSslError compare against this value.
        AppController.currentUrl = url;
        // Resetting here keeps a failure from the previous load from suppressing this load's
        // success.
        loadFailed = false;
        AppLog.INSTANCE.info("Cargando ".concat(url));
    }

    // Solo atiende el error de la URL que se esta cargando.
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        KotlinChecks.checkNotNullParameter(view, "view");
        // The comparison is an exact string match. Errors for any other URL are ignored, including
        // one that differs only by a trailing slash.
        if (failingUrl == null || !failingUrl.equals(AppController.currentUrl)) {
            return;
        }
        AppLog.INSTANCE.error("Error " + errorCode + " cargando " + failingUrl);
        loadFailed = true;
        // A missing description is built from the error code, so errorListener gets text. Unlike
        // the newer overload, this path leaves AppController.lastError unchanged.
        if (description == null) {
            description = TextFormat.appendNumber(errorCode, "error ");
        }
        this.errorListener.invoke(description);
    }

    // Deja que el gestor de cache responda la peticion; si falla, el WebView la
    // carga por su cuenta.
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        KotlinChecks.checkNotNullParameter(view, "view");
        KotlinChecks.checkNotNullParameter(request, "request");
        try {
            // Returning null, either from the cache manager or after an exception, lets the
            // WebView fetch the resource from the network itself.
            return CacheManager.INSTANCE.interceptRequest(request);
        } catch (Exception ignored) {
            return null;
        }
    }

    // Solo se atienden los errores de la pagina principal; la descripcion del fallo
    // solo esta disponible a partir de API 23.
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        KotlinChecks.checkNotNullParameter(view, "view");
        KotlinChecks.checkNotNullParameter(request, "request");
        KotlinChecks.checkNotNullParameter(error, "error");
        // Subresource failures never set loadFailed, so the page can still be recorded as loaded.
        if (!request.isForMainFrame()) {
            // Fallo de un subrecurso: se ignora.
            return;
        }
        String description = "error";
        // Below API 23 the description stays "error".
        if (Build.VERSION.SDK_INT >= 23) {
            CharSequence text = error.getDescription();
            if (text != null) {
                description = text.toString();
            }
        }
        AppLog.INSTANCE.error("Error cargando la pagina principal: " + description);
        // Only this overload stores the description in AppController.lastError.
        AppController.lastError = description;
        loadFailed = true;
        AppLog.INSTANCE.error("La web reporta un error: " + description);
        this.errorListener.invoke(description);
    }

    // Los errores de certificado no se ignoran: se cancela la carga y se notifica
    // el error.
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        KotlinChecks.checkNotNullParameter(view, "view");
        KotlinChecks.checkNotNullParameter(handler, "handler");
        KotlinChecks.checkNotNullParameter(error, "error");
        AppLog.INSTANCE.warn(TextFormat.concat("Certificado no valido en ", error.getUrl(), ": se cancela la carga"), null);
        // cancel() stops the load, and proceed() is never called, so no invalid certificate is
        // accepted here.
        handler.cancel();
        // The |= keeps any earlier failure. Only a certificate error on the current URL marks the
        // load failed. A bad certificate on a subresource cancels just that resource.
        loadFailed |= error.getUrl().equals(AppController.currentUrl);
        // The listener is told about every certificate error, even one on a subresource that did
        // not mark the load failed.
        this.errorListener.invoke("certificado no valido");
    }

    // El proceso del renderer se ha muerto. No es recuperable: se destruye el
    // WebView muerto y se pide que se construya otro. Devolver `true` es lo que
    // evita que la app quede abortada tambien.
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        KotlinChecks.checkNotNullParameter(view, "view");
        AppLog.INSTANCE.warn("El proceso del navegador ha muerto: se reconstruye la pantalla", null);
        ViewParent parent = view.getParent();
        ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (viewGroup != null) {
            // The view is detached from its parent before destroy(). Once destroyed, the view must
            // not be used again.
            viewGroup.removeView(view);
        }
        view.destroy();
        // The owner builds the new WebView only after the old one is gone.
        this.recreateAction.invoke();
        return true;
    }
}
