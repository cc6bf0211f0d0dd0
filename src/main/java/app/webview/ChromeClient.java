/*
 * Handles the WebView's browser-side callbacks. Console errors are written to the app log, and
 * permission requests are cut down to the protected-media identifier. Each progress report of 100
 * or more injects a script that builds window.CalreDex on top of the native CalreDexNative bridge.
 * PageClient.onPageFinished runs the same script, so on one page either path may be the one that
 * installs it. The three callbacks share no state and can arrive in any order.
 */
package app.webview;

import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import runtime.KotlinChecks;

import logging.AppLog;

import java.util.ArrayList;
import java.util.Collection;

// WebChromeClient: consola de diagnostico y permisos. Solo se registran los
// mensajes de error de la consola.
public final class ChromeClient extends WebChromeClient {

    /**
     * Runs for every console message the page emits.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage m) {
        KotlinChecks.checkNotNullParameter(m, "message");
        if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            AppLog.INSTANCE.error("consola: " + m.message() + " (" + m.sourceId() + ":" + m.lineNumber() + ")");
        }
        // Returning true for every level, including the messages that were not logged, tells the
        // WebView the client handled them, so its default console handling does not run.
        return true;
    }

    // Solo se concede el identificador de medios protegidos (DRM); el resto se deniega.
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        KotlinChecks.checkNotNullParameter(request, "request");
        try {
            // getResources lists everything the page asked for in this one request, for example
            // {RESOURCE_VIDEO_CAPTURE, RESOURCE_PROTECTED_MEDIA_ID}.
            String[] wanted = request.getResources();
            KotlinChecks.checkNotNullExpressionValue(wanted, "getResources(...)");
            Collection<String> collection = new ArrayList<>();
            // Exact string match against the constant. For the example above, the collection ends
            // up holding only the protected-media entry.
            for (String resource : wanted) {
                if (KotlinChecks.areEqual(resource, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)) {
                    collection.add(resource);
                }
            }
            String[] allowed = collection.toArray(new String[0]);
            // An empty filtered list means nothing acceptable was asked for, such as a camera-only
            // request, so the whole request is denied rather than granted with an empty array.
            if (allowed.length == 0) {
                request.deny();
            } else {
                // Only the filtered subset is granted. Other resources in the same request are
                // left out of the grant.
                request.grant(allowed);
            }
        } catch (Exception e) {
            // A failure while reading or granting still answers the request, with a denial.
            request.deny();
        }
    }

    // Inyecta la API del panel cuando el progreso de carga llega al 100%.
    @Override
    public void onProgressChanged(WebView view, int progress) {
        KotlinChecks.checkNotNullParameter(view, "view");
        // Progress can reach 100 more than once per page, and onPageFinished runs the same script.
        // The __ready guard makes every later run a no-op. The script also returns if
        // CalreDexNative is absent. Once installed, it sends a heartbeat immediately and then every
        // 20000 ms (20 s).
        if (progress >= 100) {
            // The callback is null, so the script's result is discarded. The parse helper returns
            // an empty object for any bad JSON from the bridge. Wrappers turn missing arguments
            // into '' or [] before they cross the bridge. The heartbeat status comes from
            // window.__calredexStatus and falls back to 'ok'. Window errors and unhandled promise
            // rejections are forwarded to reportError. Finally, the script fires 'calredex-ready'
            // on document so the page can wait for the API.
            view.evaluateJavascript("\n(function () {\n  if (window.CalreDex && window.CalreDex.__ready) return;\n  var n = window.CalreDexNative;\n  if (!n) return;\n  var parse = function (t, d) { try { return JSON.parse(t); } catch (e) { return d; } };\n\n  var api = {\n    __ready: true,\n    platform: 'android',\n    deviceId: function () { return n.deviceId(); },\n    deviceToken: function () { return n.deviceToken(); },\n    hardwareId: function () { return n.hardwareId(); },\n    deviceInfo: function () { return parse(n.deviceInfo(), {}); },\n    capabilities: function () { return parse(n.capabilities(), {}); },\n    config: function () { return parse(n.config(), {}); },\n    appVersion: function () { return n.appVersion(); },\n    isOnline: function () { return n.isOnline(); },\n    serverTime: function () { return new Date(n.serverTimeMs()); },\n    serverTimeMs: function () { return n.serverTimeMs(); },\n    heartbeat: function (status) { n.heartbeat(status || ''); },\n    setStatus: function (text) { n.setStatus(text || ''); },\n    log: function (msg) { n.log(String(msg)); },\n    reportError: function (msg) { n.reportError(String(msg)); },\n    prefetch: function (urls) { n.prefetch(JSON.stringify(urls || [])); },\n    isCached: function (url) { return n.isCached(url); },\n    cacheStats: function () { return parse(n.cacheStats(), {}); },\n    reportPlay: function (ev) { return n.reportPlay(JSON.stringify(ev || {})); },\n    aldeDorPending: function () { return n.aldeDorPending(); },\n    reload: function () { n.reload(); },\n    restart: function () { n.restart(); },\n    reboot: function () { return n.reboot(); },\n    openSettings: function (pin) { n.openSettings(pin || ''); }\n  };\n\n  window.CalreDex = api;\n\n  // Latido automatico: si el hilo de JavaScript se bloquea, deja de emitirse y\n  // el vigilante nativo recupera la pantalla sola.\n  var beat = function () {\n    try { api.heartbeat(window.__calredexStatus || 'ok'); } catch (e) {}\n  };\n  beat();\n  setInterval(beat, 20000);\n\n  window.addEventListener('error', function (e) {\n    try { api.reportError((e && e.message) || 'error'); } catch (x) {}\n  });\n  window.addEventListener('unhandledrejection', function (e) {\n    try { api.reportError('promesa rechazada: ' + ((e && e.reason) || '')); } catch (x) {}\n  });\n\n  document.dispatchEvent(new Event('calredex-ready'));\n})();\n", null);
        }
    }
}
