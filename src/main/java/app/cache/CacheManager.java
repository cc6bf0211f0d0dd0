/*
 * Keeps a disk cache of media and font files that a WebView requests, with one file per normalised
 * URL. interceptRequest serves a stored copy when the file from fileFor exists and is non-empty.
 * Otherwise it launches a background fetch on scope and lets the WebView go to the network.
 * download writes the body through a .part file, renames it into place, then schedules
 * trimToLimit, which evicts by modification time; cache hits refresh that time. The static fields
 * dir and appContext must be assigned before any method that reads them, activeDownloads limits
 * each URL to one fetch at a time, and the remote flag cache_enabled gates both isCacheable and
 * prefetch.
 */
package app.cache;

import kotlin.collections.CollectionsKt;
import config.Prefs;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.api.ApiClient;
import logging.AppLog;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.SetsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import core.CoroutineUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.Request;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import okhttp3.ResponseBody;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

/**
Cache de contenidos. Guarda en disco los ficheros multimedia que pide el
WebView para servirlos despues desde la copia local.

Responde unicamente a peticiones GET sin cabecera Range. Con la flag
cache_enabled apagada no se cachea nada ni el prefetch descarga.
*/
public final class CacheManager {
    /**
     * Singleton through which callers reach trimToLimit, the only instance method here; because it
     * is synchronized on this object, concurrent trims run one after another.
     */
    public static final CacheManager INSTANCE = new CacheManager();

    /**
     * Lowercase extensions accepted by isCacheable; extensionOf lowercases before the lookup, so
     * "PNG" matches "png".
     */
    public static final Set cacheableExtensions;
    /**
     * appContext and dir start null; any method that reads them before assignment throws
     * UninitializedPropertyAccessException.
     */
    public static Context appContext;
    public static File dir;
    /**
     * SupervisorJob keeps one failing fetch or trim coroutine from cancelling its siblings; work
     * runs on the IO dispatcher.
     */
    public static final CoroutineScope scope;
    public static final Map pendingRequests;
    /**
     * URLs with a download in flight; download adds the URL before fetching and removes it in its
     * finally block, so a second call for the same URL meanwhile returns at once.
     */
    public static final Set activeDownloads;
    /**
     * Query parameter names, compared in lowercase, that fileFor drops from the cache key, so
     * links whose signatures or expiry times differ map to one file.
     */
    public static final Set signedQueryParams;

    /**
     * Tope duro para evitar llenar el disco: borra los ficheros mas antiguos
     * hasta quedar por debajo de cache_max_mb.
     */
    public final synchronized void trimToLimit() {
        List list;
        try {
            // The cast to long comes before the multiply: with the default 2048 MB the product is
            // 2147483648 bytes, one above Integer.MAX_VALUE, so int arithmetic would wrap
            // negative.
            long limit = ((long) Prefs.getIntPref(2048, "cache_max_mb")) * 1048576;
            File cacheDir = dir;
            if (cacheDir == null) {
                Intrinsics.throwUninitializedPropertyAccessException("dir");
                throw null;
            }
            File[] listFiles = cacheDir.listFiles();
            if (listFiles != null) {
                // Only regular files are measured and deleted; subdirectories are skipped.
                ArrayList files = new ArrayList();
                for (File file : listFiles) {
                    if (file.isFile()) {
                        files.add(file);
                    }
                }
                Iterator it = files.iterator();
                long total = 0;
                while (it.hasNext()) {
                    total += ((File) it.next()).length();
                }
                if (total <= limit) {
                    return;
                }
                // Ascending lastModified puts the least recently touched files first. Example:
                // limit 100 MB, files of 60, 50 and 40 MB from oldest to newest, total 150;
                // deleting the 60 MB file leaves 90 and the loop stops.
                list = CollectionsKt.sortedWith(files, new OldestFirstComparator());
                Iterator<File> it2 = list.iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        return;
                    }
                    File oldest = (File) it2.next();
                    // The total is checked before each deletion, so eviction stops as soon as the
                    // cache fits.
                    if (total <= limit) {
                        return;
                    }
                    total -= oldest.length();
                    oldest.delete();
                    AppLog.INSTANCE.debug("Cache: liberado " + oldest.getName());
                }
            }
        } catch (Exception e) {
            // Any exception, including an unset dir, is logged and swallowed, so a background trim
            // does not fail its coroutine.
            AppLog.INSTANCE.error("Cache: fallo en la limpieza (" + e.getMessage() + ")");
        }
    }

    static {
        cacheableExtensions = SetsKt.setOf(new String[]{"mp4", "webm", "mkv", "mov", "m4v", "jpg", "jpeg", "png", "webp", "gif", "bmp", "mp3", "aac", "ogg", "wav", "woff", "woff2", "ttf", "otf"});
        scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getIO()));
        pendingRequests = Collections.synchronizedMap(new HashMap());
        activeDownloads = Collections.synchronizedSet(new HashSet());
        signedQueryParams = SetsKt.setOf(new String[]{"token", "x-amz-algorithm", "x-amz-credential", "x-amz-date", "x-amz-expires", "x-amz-security-token", "x-amz-signature", "x-amz-signedheaders", "signature", "expires", "policy", "key-pair-id", "sv", "se", "sp", "sig", "st", "sr"});
    }

    /**
     * Pide una descarga en segundo plano si la ventana de descargas la permite.
     * @param urls listado de datos
     */
    public static final void prefetch(ArrayList urls) {
        // The default of true keeps the cache on when remote config lacks the key.
        if (!Prefs.getRemoteConfig().optBoolean("cache_enabled", true)) {
            return;
        }
        // A value of -1 for either bound disables the window, so prefetch is allowed at any hour.
        int start = Prefs.getIntPref(-1, "download_window_start");
        int end = Prefs.getIntPref(-1, "download_window_end");
        if (start >= 0 && end >= 0) {
            // Local time from 0 to 23.
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // Hora fuera de la ventana [inicio, fin), que puede cruzar la medianoche
            if (start <= end ? (start > hour || hour >= end) : (hour < start && hour >= end)) {
                AppLog.INSTANCE.debug("Cache: prefetch aplazado fuera de la ventana de descargas");
                return;
            }
        }
        // The list goes to a PrefetchLambda coroutine on scope; this method returns without
        // waiting.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PrefetchLambda(urls, null));
    }

    /**
     * Devuelve el numero de ficheros, los bytes ocupados y el limite de la cache.
     * @return estadisticas en JSON
     */
    public static final JSONObject getStats() {
        try {
            File cacheDir = dir;
            if (cacheDir == null) {
                Intrinsics.throwUninitializedPropertyAccessException("dir");
                throw null;
            }
            File[] listFiles = cacheDir.listFiles();
            // When listFiles returns null, the empty list is used and never added to, giving files
            // 0 and bytes 0.
            List list = listFiles != null ? new ArrayList() : CollectionsKt.emptyList();
            if (listFiles != null) {
                for (File file : listFiles) {
                    if (file.isFile()) {
                        list.add(file);
                    }
                }
            }
            JSONObject stats = new JSONObject();
            stats.put("files", list.size());
            Iterator it = list.iterator();
            long total = 0;
            while (it.hasNext()) {
                total += ((File) it.next()).length();
            }
            stats.put("bytes", total);
            // limit_mb is the configured megabyte value, not the byte limit that trimToLimit
            // derives from it.
            stats.put("limit_mb", Prefs.getIntPref(2048, "cache_max_mb"));
            return stats;
        } catch (Throwable th) {
            // Failures reach the caller unchanged, checked ones included, whereas the other
            // maintenance methods log and swallow them.
            throw sneakyThrow(th);
        }
    }

    /**
     * Devuelve el fichero de cache para una URL.
     * @param resourceUrl URL del recurso
     * @return archivo del sistema
     */
    public static final File fileFor(String resourceUrl) {
        Intrinsics.checkNotNullParameter(resourceUrl, "url");
        File cacheDir = dir;
        if (cacheDir == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dir");
            throw null;
        }
        // The fragment is removed first, so URLs differing only after '#' share a file.
        String substringBefore = StringsKt.substringBefore(resourceUrl, '#', resourceUrl);
        int queryStart = StringsKt.indexOf(substringBefore, '?', 0, false);
        if (queryStart >= 0) {
            String substring = substringBefore.substring(0, queryStart);
            Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
            String query = substringBefore.substring(queryStart + 1);
            Intrinsics.checkNotNullExpressionValue(query, "substring(...)");

            // Quita los parametros de firma para que una URL firmada siempre caiga en el mismo fichero
            Iterable params = StringsKt.split(query, new char[]{'&'}, false, 0);
            ArrayList kept = new ArrayList();
            for (Object obj : params) {
                String param = (String) obj;
                if (param.length() > 0) {
                    String name = StringsKt.substringBefore(param, '=', param).toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(name, "toLowerCase(...)");
                    if (!signedQueryParams.contains(name)) {
                        kept.add(obj);
                    }
                }
            }
            List sortedParams = CollectionsKt.sorted(kept);
            substringBefore = sortedParams.isEmpty() ? substring : substring + "?" + CollectionsKt.joinToString(sortedParams, "&", "", "", -1, "...", null);
        }
        String extensionOf = extensionOf(substringBefore);
        // The name is the first 40 characters of CoroutineUtils.digest of the normalised URL, plus
        // that URL's extension when it has one; without an extension the name has no dot.
        File file = new File(cacheDir, StringsKt.take(CoroutineUtils.digest(substringBefore), 40) + (extensionOf.length() > 0 ? "." + extensionOf : ""));
        return file;
    }

    /**
     * Indica si la URL tiene una copia no vacia en disco.
     * @return true o false
     */
    public static final boolean isCached(String resourceUrl) {
        Intrinsics.checkNotNullParameter(resourceUrl, "url");
        File fileFor = fileFor(resourceUrl);
        // A zero-length file counts as absent, matching the hit test in interceptRequest.
        return fileFor.exists() && fileFor.length() > 0;
    }

    /**
     * Interceptador de peticiones: sirve la copia si existe y si no la pide en
     * segundo plano (solo si el flag esta activo y la URL es cacheable).
     * @return respuesta resultante
     */
    public static final WebResourceResponse interceptRequest(WebResourceRequest webResourceRequest) {
        Intrinsics.checkNotNullParameter(webResourceRequest, "request");
        String resourceUrl = webResourceRequest.getUrl().toString();
        Intrinsics.checkNotNullExpressionValue(resourceUrl, "toString(...)");
        // Returning null lets the WebView load the resource itself; non-GET methods and URLs
        // failing isCacheable take this path.
        if (!StringsKt.equals(webResourceRequest.getMethod(), "GET", true) || !isCacheable(resourceUrl)) {
            return null;
        }
        Map<String, String> requestHeaders = webResourceRequest.getRequestHeaders();
        // Range requests bypass the cache because a hit always answers with the whole file and
        // status 200.
        if (requestHeaders != null && requestHeaders.containsKey("Range")) {
            return null;
        }
        File fileFor = fileFor(resourceUrl);
        if (fileFor.exists() && fileFor.length() > 0) {
            // Refreshing the modification time on each hit moves the file to the back of
            // trimToLimit's oldest-first eviction order.
            fileFor.setLastModified(System.currentTimeMillis());
            WebResourceResponse response = null;
            try {
                String mimeTypeOf = mimeTypeOf(resourceUrl);
                // Content-Length is the size on disk, and Accept-Ranges none matches the refusal
                // of Range requests above.
                Map mapOf = MapsKt.mapOf(new Pair("Access-Control-Allow-Origin", "*"), new Pair("Cache-Control", "no-transform"), new Pair("Content-Length", String.valueOf(fileFor.length())), new Pair("Accept-Ranges", "none"), new Pair("X-Example-Cache", "hit"));
                response = new WebResourceResponse(mimeTypeOf, null, 200, "OK", mapOf, new FileInputStream(fileFor));
            } catch (Exception e) {
                // If the file cannot be opened, response stays null and the WebView falls back to
                // the network.
                AppLog.INSTANCE.error("Cache: error abriendo " + fileFor.getName());
            }
            return response;
        }
        // On a miss the URL and target file go to a FetchAndStoreLambda coroutine on scope, and
        // null is returned at once, so this load itself goes to the network.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new FetchAndStoreLambda(resourceUrl, fileFor, null));
        return null;
    }

    /**
     * Indica si la cache esta activa y la URL es http(s) con una extension cacheable.
     * @return true o false
     */
    public static final boolean isCacheable(String resourceUrl) {
        Intrinsics.checkNotNullParameter(resourceUrl, "url");
        if (!Prefs.getRemoteConfig().optBoolean("cache_enabled", true)) {
            return false;
        }
        if (!StringsKt.startsWith(resourceUrl, "http", false)) {
            return false;
        }
        String extensionOf = extensionOf(resourceUrl);
        if (extensionOf.length() == 0) {
            return false;
        }
        return cacheableExtensions.contains(extensionOf);
    }

    /**
     * Tipo MIME segun la extension de la URL.
     * @param url URL relativa o absoluta
     * @return tipo MIME
     */
    public static final String mimeTypeOf(String url) {
        // The switch is keyed on extensionOf, so query strings and letter case do not matter; an
        // unlisted or empty extension yields application/octet-stream.
        switch (extensionOf(url)) {
            case "aac": return "audio/aac";
            case "bmp": return "image/bmp";
            case "gif": return "image/gif";
            case "jpeg": return "image/jpeg";
            case "jpg": return "image/jpeg";
            case "mkv": return "video/x-matroska";
            case "mov": return "video/quicktime";
            case "mp3": return "audio/mpeg";
            case "m4v": return "video/mp4";
            case "ogg": return "audio/ogg";
            case "otf": return "font/otf";
            case "png": return "image/png";
            case "ttf": return "font/ttf";
            case "wav": return "audio/wav";
            case "webm": return "video/webm";
            case "webp": return "image/webp";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "mp4": return "video/mp4";
            default: return "application/octet-stream";
        }
    }
    /**
     * Extension en minusculas (de 1 a 5 caracteres) de la URL, o cadena vacia.
     * @return extension
     */
    public static final String extensionOf(String resourceUrl) {
        String noQuery = StringsKt.substringBefore(resourceUrl, '?', resourceUrl);
        String substringBefore = StringsKt.substringBefore(noQuery, '#', noQuery);
        String extension = StringsKt.substringAfterLast(StringsKt.substringAfterLast(substringBefore, '/', ""), '.', "").toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(extension, "toLowerCase(...)");
        int length = extension.length();
        // A length of 0, or of 6 or more, yields "", so "b.backup" has no extension.
        return (1 > length || length >= 6) ? "" : extension;
    }

    /**
     * Descarga la URL a un fichero .part y lo renombra al fichero de destino.
     * @param file fichero de destino
     * @param resourceUrl URL del recurso
     */
    public static final void download(final File file, final String resourceUrl) {
        // Set.add returns false when the URL is already in flight; this early return lies outside
        // the try, so the other call's entry is left in place.
        if (!activeDownloads.add(resourceUrl)) {
            return;
        }
        try {
            Context context = appContext;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("appContext");
                throw null;
            }
            OkHttpClient client = ApiClient.getInstance(context).backgroundClient;
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(resourceUrl);
            Context context2 = appContext;
            if (context2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("appContext");
                throw null;
            }
            requestBuilder.header("User-Agent", ApiClient.getInstance(context2).buildUserAgent());
            Request request = requestBuilder.build();
            Response execute = client.newCall(request).execute();
            Throwable th = null;
            try {
                int code = execute.code();
                // Non-2xx responses and a null body leave the cache untouched, and nothing is
                // logged.
                if (200 <= code && code < 300) {
                    ResponseBody responseBody = execute.body();
                    if (responseBody != null) {
                        // contentLength is -1 when the server sends no length, so such bodies pass
                        // this 512 MB check and are written in full.
                        if (responseBody.contentLength() > 536870912L) {
                            AppLog.INSTANCE.error("Cache: " + resourceUrl + " supera 512MB, no se guarda");
                        } else {
                            // The body is written to the target name plus ".part", a name fileFor
                            // never returns, so a half-written body is never served.
                            File partFile = new File(file.getParentFile(), file.getName() + ".part");
                            InputStream inputStream = responseBody.source().inputStream();
                            Throwable inputFailure = null;
                            try {
                                FileOutputStream fileOutputStream = new FileOutputStream(partFile);
                                Throwable outputFailure = null;
                                try {
                                    // closeFinally closes each stream even when the copy fails and
                                    // attaches any close error to the copy error.
                                    ByteStreamsKt.copyTo(inputStream, fileOutputStream, 8192);
                                } catch (Throwable t1) {
                                    outputFailure = t1;
                                    throw t1;
                                } finally {
                                    CloseableKt.closeFinally(fileOutputStream, outputFailure);
                                }
                            } catch (Throwable t2) {
                                inputFailure = t2;
                                throw t2;
                            } finally {
                                CloseableKt.closeFinally(inputStream, inputFailure);
                            }
                            // The old copy is deleted first because File.renameTo does not replace
                            // an existing target on every platform.
                            if (file.exists()) {
                                file.delete();
                            }
                            // Only a successful rename schedules a trim. After a failed rename the
                            // .part file stays on disk, where trimToLimit, getStats and clearCache
                            // still count or remove it.
                            if (partFile.renameTo(file)) {
                                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new CacheTrimAfterWriteLambda(2, null));
                            }
                        }
                    }
                }
            } catch (Throwable t3) {
                th = t3;
                throw t3;
            } finally {
                CloseableKt.closeFinally(execute, th);
            }
        } catch (Exception e3) {
            // Exceptions, including a missing appContext, are logged; the finally block then frees
            // the URL so a later call can retry it.
            AppLog.INSTANCE.error("Cache: descarga fallida de " + resourceUrl + " (" + e3.getMessage() + ")");
        } finally {
            activeDownloads.remove(resourceUrl);
        }
    }

    /**
     * Borra todos los ficheros de la cache.
     */
    public static final void clearCache() {
        try {
            File cacheDir = dir;
            if (cacheDir == null) {
                Intrinsics.throwUninitializedPropertyAccessException("dir");
                throw null;
            }
            // Every entry is deleted, .part files included; File.delete removes a directory only
            // when it is empty.
            File[] listFiles = cacheDir.listFiles();
            if (listFiles != null) {
                for (File entry : listFiles) {
                    entry.delete();
                }
            }
            AppLog.INSTANCE.info("Cache de contenidos vaciada");
        } catch (Exception e2) {
            AppLog.INSTANCE.error("No se pudo vaciar la cache");
        }
    }

    /**
     * Relanza la excepcion sin tener que declararla.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast is unchecked and the original throwable, checked or not, is
        // thrown as is. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(th)".
        throw (T) thrown;
    }
}
