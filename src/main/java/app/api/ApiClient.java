/*
 * Wraps two OkHttp clients behind a per-process singleton and turns HTTP exchanges into JSONObject
 * results, or false or null on failure. getJson, sendJson and uploadScreenshot build requests
 * against the api_base preference and all end in parseResponse. parseResponse executes on the
 * interactive client, reads the body, records the server clock offset through syncServerTime and
 * maps failures to null. sendJson and uploadScreenshot hand that blocking work to coroutine bodies
 * on Dispatchers.IO, while getJson and downloadFile block the calling thread. downloadFile alone
 * uses the long-timeout background client and streams the body to a file.
 */
package app.api;

import config.Prefs;
import logging.AppLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kotlin.coroutines.Continuation;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;
import okhttp3.internal.connection.RealCall;
import okhttp3.internal.http.DatesKt;

import okio.BufferedSource;

import org.json.JSONObject;

public final class ApiClient {
    /**
     * Declares utf-8 explicitly, so SendJsonRequest takes its declared-charset branch and never
     * has to re-parse the type.
     */
    public static final MediaType JSON_MEDIA_TYPE;
    /**
     * Volatile, so a thread that sees a non-null value in getInstance's unlocked check also sees a
     * fully constructed client.
     */
    public static volatile ApiClient instance;
    public final Context context;
    /**
     * Meant for bulk transfers: reads may wait 10 minutes and a whole call may last 30. No
     * AuthInterceptor is added, unlike client.
     */
    public final OkHttpClient backgroundClient;
    /**
     * Used for every JSON call through parseResponse; carries the AuthInterceptor and caps a whole
     * call at 120 seconds.
     */
    public final OkHttpClient client;

    static {
        JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    }

    public ApiClient(Context context) {
        this.context = context;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        Intrinsics.checkNotNullParameter(timeUnit, "unit");
        builder.connectTimeout(25L, timeUnit);
        builder.readTimeout(25L, timeUnit);
        builder.writeTimeout(60L, timeUnit);
        builder.callTimeout(120L, timeUnit);
        // Lets OkHttp retry certain connection failures on its own, so one execute may open more
        // than one connection.
        builder.retryOnConnectionFailure(true);
        // The interceptor receives this instance and is attached to client only, so downloadFile
        // requests go without it.
        AuthInterceptor interceptor = new AuthInterceptor(this);
        builder.addInterceptor(interceptor);
        this.client = new OkHttpClient(builder);
        OkHttpClient.Builder backgroundBuilder = new OkHttpClient.Builder();
        backgroundBuilder.connectTimeout(25L, timeUnit);
        TimeUnit minutes = TimeUnit.MINUTES;
        Intrinsics.checkNotNullParameter(minutes, "unit");
        backgroundBuilder.readTimeout(10L, minutes);
        backgroundBuilder.callTimeout(30L, minutes);
        backgroundBuilder.retryOnConnectionFailure(true);
        this.backgroundClient = new OkHttpClient(backgroundBuilder);
    }

    /** One client per process, built on the application context. */
    public static ApiClient getInstance(Context context) {
        ApiClient local = instance;
        if (local == null) {
            // The second check under the lock stops two threads that both saw null from each
            // building a client. Once the client is set, the context passed by later callers is
            // ignored.
            synchronized (ApiClient.class) {
                local = instance;
                if (local == null) {
                    local = new ApiClient(context.getApplicationContext());
                    instance = local;
                }
            }
        }
        return local;
    }

    /** Blocking GET on api_base + path through client; same result rules as parseResponse. */
    public final JSONObject getJson(String path) {
        String base = Prefs.sp.getString("api_base", "https://api.signage.example");
        // Trailing slashes are trimmed from the base and the path is appended as is, so a base
        // ending in '/' and a path starting with '/x' join with a single slash.
        Request request = new Request.Builder().url(kotlin.text.StringsKt.trimEnd(base, '/') + path).get().build();
        return parseResponse(this, request);
    }

    /** Blocking GET on backgroundClient; a 2xx body is written to dest, anything else gives false. */
    public final boolean downloadFile(String url, File dest) {
        Request request = new Request.Builder().url(url).header("User-Agent", buildUserAgent()).build();
        // try-with-resources closes the response on every exit, including the early false return.
        try (Response response = this.backgroundClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                AppLog.warn("Descarga fallida (" + response.code() + "): " + url);
                return false;
            }
            // Both streams are closed before true is returned. An exception while opening dest or
            // copying is caught below and reported as false.
            try (InputStream input = body.byteStream(); FileOutputStream output = new FileOutputStream(dest)) {
                ByteStreamsKt.copyTo(input, output, 8192);
            }
            return true;
        } catch (Exception e) {
            AppLog.warn("Descarga fallida: " + url + " (" + e.getMessage() + ")");
            return false;
        }
    }

    /**
     * Suspends while UploadScreenshotRequest runs on Dispatchers.IO, then resumes with
     * parseResponse's JSONObject, or null if the upload failed.
     */
    public final Object uploadScreenshot(String requestId, byte[] bytes, Continuation<? super JSONObject> continuation) {
        return BuildersKt.withContext(Dispatchers.getIO(), new UploadScreenshotRequest(requestId, bytes, this, null), continuation);
    }

    /**
     * Static so the coroutine bodies can call it with their owning client. It closes the response
     * on both the normal and the exception path, and returns null instead of throwing for network,
     * HTTP-status and parse failures.
     */
    public static final JSONObject parseResponse(ApiClient client, Request request) {
        try {
            OkHttpClient okHttpClient = client.client;
            Response response = okHttpClient.newCall(request).execute();
            JSONObject json;
            try {
                ResponseBody body = response.body();
                String content;
                if (body == null) {
                    content = null;
                } else {
                    BufferedSource source = body.source();
                    try {
                        MediaType contentType = body.contentType();
                        Charset charset;
                        // The charset comes from the Content-Type parameter, with UTF-8 when the
                        // header or the parameter is absent. readBomAsCharset then lets a
                        // byte-order mark at the start of the body override it.
                        if (contentType == null || (charset = contentType.charset(Charsets.UTF_8)) == null) {
                            charset = Charsets.UTF_8;
                        }
                        content = source.readString(Util.readBomAsCharset(source, charset));
                    } catch (Throwable e) {
                        // closeFinally closes the source while keeping the original exception
                        // primary; that exception is then rethrown to the outer handlers.
                        CloseableKt.closeFinally(source, e);
                        throw e;
                    }
                    CloseableKt.closeFinally(source, null);
                }
                if (content == null) {
                    content = "";
                }
                // Runs before the status check, so error responses that carry a Date header also
                // update the stored offset.
                syncServerTime(response);
                int status = response.code();
                // The body has already been read here, so a non-2xx response is consumed, logged
                // by method and path only (e.g. POST /api/device/screenshot -> 500) and yields
                // null.
                if (status < 200 || status >= 300) {
                    AppLog appLog = AppLog.INSTANCE;
                    appLog.warn(request.method() + " " + request.url().encodedPath() + " -> " + status);
                    if (status == 401 || status == 403) {
                        appLog.warn("Credenciales rechazadas por el servidor");
                    }
                    json = null;
                } else {
                    // A blank 2xx body yields an empty object. Any other body that is
                    // not a JSON object throws, and the Exception handler turns that into null.
                    json = kotlin.text.StringsKt.isBlank(content) ? new JSONObject() : new JSONObject(content);
                }
            } catch (Throwable e) {
                CloseableKt.closeFinally(response, e);
                throw e;
            }
            CloseableKt.closeFinally(response, null);
            return json;
        } catch (IOException e) {
            AppLog.INSTANCE.warn("Sin conexion con el servidor: " + e.getMessage());
            return null;
        } catch (Exception e2) {
            AppLog.INSTANCE.error("Respuesta no valida del servidor", e2);
            return null;
        }
    }

    // Stores the offset between the server's Date header and the local clock when it drifts more than a second
    public static void syncServerTime(Response response) {
        Headers headers = response.headers();
        String value = headers.get("Date");
        Date date;
        parse:
        {
            if (value != null) {
                if (value.length() != 0) {
                    // toHttpDateOrNull returns null for text in no HTTP date format, and that ends
                    // the method without a write.
                    date = DatesKt.toHttpDateOrNull(value);
                } else {
                    date = null;
                }
            } else {
                date = null;
            }
        }
        if (date == null) {
            return;
        }
        // Positive when the server is ahead: a server time of 10:00:05 against a local time of
        // 10:00:00 gives 5000.
        long offset = date.getTime() - System.currentTimeMillis();
        SharedPreferences sharedPreferences = Prefs.sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            throw null;
        }
        // Compares with the stored offset, which defaults to 0, not with zero. With 5000 stored, a
        // new offset of 5600 skips the write and 6200 replaces it. apply writes asynchronously.
        if (Math.abs(offset - sharedPreferences.getLong("server_time_offset", 0L)) > 1000L) {
            SharedPreferences sharedPreferences2 = Prefs.sp;
            if (sharedPreferences2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("sp");
                throw null;
            }
            sharedPreferences2.edit().putLong("server_time_offset", offset).apply();
        }
    }

    /**
     * The path joins api_base by the same rule as getJson, and a failed request resumes with null.
     */
    public final Object sendJson(String path, JSONObject body, Continuation<? super JSONObject> continuation) {
        // Runs SendJsonRequest on Dispatchers.IO, so the blocking execute inside parseResponse
        // happens there and not on the caller's thread.
        return BuildersKt.withContext(Dispatchers.getIO(), new SendJsonRequest(body, path, this, null), continuation);
    }

    public final String buildUserAgent() {
        String version = "?";
        Context context = this.context;
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            // A failed lookup or a null versionName leaves the version as '?'.
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (name != null) {
                version = name;
            }
        } catch (Exception unused) {
        }
        // For example, versionName 1.2 on Android 13 gives the app token followed by /1.2 (Android
        // 13; model).
        return "SignageApp/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
