package app.webview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.calredex.kiosk.pop.AldeDorWorker;
import com.calredex.kiosk.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import aldedor.PlayRecorder;
import app.cache.CacheManager;
import app.kiosk.coroutines.ActivityActionRunnable;
import app.kiosk.coroutines.ActivityCommandRunnable;
import config.Prefs;
import logging.AppLog;
import monitor.AppController;

/**
 * El puente nativo que la web ve como
 * window.CalreDexNative (el script inyectado por PageClient/ChromeClient construye window.CalreDex
 * encima). Los metodos llegan en el hilo del puente de JavaScript.
 */
public final class CalreDexNative {
    public final MainActivity activity;

    public CalreDexNative(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String deviceId() {
        return Prefs.sp.getString("device_id", "");
    }

    @JavascriptInterface
    public String deviceToken() {
        return Prefs.sp.getString("device_token", "");
    }

    @JavascriptInterface
    public String hardwareId() {
        return Prefs.hardwareId(activity);
    }

    @JavascriptInterface
    public String deviceInfo() {
        return Prefs.deviceInfo(activity).toString();
    }

    /** Lo que este reproductor sabe hacer, para que la web se adapte. */
    @JavascriptInterface
    public String capabilities() {
        try {
            return new JSONObject()
                    .put("cache", true)
                    .put("aldedor", true)
                    .put("screenshot", Build.VERSION.SDK_INT >= 26)
                    .put("reboot", activity.kiosk.isDeviceOwner() && Build.VERSION.SDK_INT >= 24)
                    .put("kiosk_mode", activity.kiosk.getKioskMode())
                    .toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    @JavascriptInterface
    public String config() {
        return Prefs.getRemoteConfig().toString();
    }

    @JavascriptInterface
    public String appVersion() {
        return Prefs.versionName(activity);
    }

    @JavascriptInterface
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Hora del servidor: la local corregida con el desfase que guarda ApiClient. */
    @JavascriptInterface
    public long serverTimeMs() {
        return System.currentTimeMillis() + Prefs.sp.getLong("server_time_offset", 0L);
    }

    /** Latido de la web: es la senal de vida que lee el vigilante. */
    @JavascriptInterface
    public void heartbeat(String status) {
        AppController.statusSince = SystemClock.elapsedRealtime();
        AppController.statusText = status;
        AppController.recoveryAttempts.set(0);
    }

    @JavascriptInterface
    public void setStatus(String text) {
        activity.runOnUiThread(new ActivityCommandRunnable(text, activity));
    }

    @JavascriptInterface
    public void log(String message) {
        AppLog.info("web: " + message);
    }

    @JavascriptInterface
    public void reportError(String message) {
        AppController.lastError = message;
        AppLog.error("web: " + message);
    }

    /** Recibe una lista JSON de URLs para descargarlas a la cache. */
    @JavascriptInterface
    public void prefetch(String urlsJson) {
        try {
            JSONArray urls = new JSONArray(urlsJson);
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < urls.length(); i++) {
                list.add(urls.optString(i));
            }
            CacheManager.prefetch(list);
        } catch (Exception e) {
            AppLog.warn("prefetch no valido: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public boolean isCached(String url) {
        return CacheManager.isCached(url);
    }

    @JavascriptInterface
    public String cacheStats() {
        return CacheManager.getStats().toString();
    }

    /** Registra una emision (prueba de emision) y pide su envio; devuelve el hash del registro. */
    @JavascriptInterface
    public String reportPlay(String playJson) {
        String hash;
        try {
            hash = PlayRecorder.INSTANCE.recordPlay(new JSONObject(playJson));
        } catch (Exception e) {
            AppLog.warn("Emision no valida: " + e.getMessage());
            return null;
        }
        Constraints online = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        WorkManager.getInstance(activity).enqueueUniqueWork("aldedor_now", ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(AldeDorWorker.class).setConstraints(online).build());
        return hash;
    }

    @JavascriptInterface
    public long aldeDorPending() {
        return PlayRecorder.INSTANCE.countUnuploaded();
    }

    @JavascriptInterface
    public void reload() {
        activity.handler.post(new ActivityActionRunnable(activity, 0));
    }

    @JavascriptInterface
    public void restart() {
        activity.handler.post(new ActivityActionRunnable(activity, 3));
    }

    @JavascriptInterface
    public boolean reboot() {
        return activity.kiosk.rebootDevice();
    }

    @JavascriptInterface
    public void openSettings(String pin) {
        activity.runOnUiThread(new ActivityCommandRunnable(activity, pin, 0));
    }
}
