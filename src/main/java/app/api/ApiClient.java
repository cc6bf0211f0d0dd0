package app.api;

import app.common.Companion;
import app.config.Prefs;
import app.log.AppLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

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

/**
 * Holds two OkHttp clients. parseResponse sends through client, which carries AuthInterceptor.
 * backgroundClient has minute-scale limits and no interceptor, so requests on it get nothing that
 * interceptor adds.
 */
public final class ApiClient {
    public static final MediaType JSON_MEDIA_TYPE;
    public static volatile ApiClient instance;
    public static final Companion companion = new Companion(2);
    public final Context context;
    public final OkHttpClient backgroundClient;
    public final OkHttpClient client;

    static {
        Pattern pattern = MediaType.c;
        JSON_MEDIA_TYPE = y1.d_2.k("application/json; charset=utf-8");
    }

    public ApiClient(Context context) {
        this.context = context;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        Intrinsics.checkNotNullParameter(timeUnit, "unit");
        builder.s = Util.b(25L, timeUnit);
        builder.t = Util.b(25L, timeUnit);
        builder.u = Util.b(60L, timeUnit);
        builder.r = Util.b(120L, timeUnit);
        builder.f = true;
        AuthInterceptor interceptor = new AuthInterceptor(this);
        builder.c.add(interceptor);
        this.client = new OkHttpClient(builder);
        OkHttpClient.Builder backgroundBuilder = new OkHttpClient.Builder();
        backgroundBuilder.s = Util.b(25L, timeUnit);
        TimeUnit minutes = TimeUnit.MINUTES;
        Intrinsics.checkNotNullParameter(minutes, "unit");
        backgroundBuilder.t = Util.b(10L, minutes);
        backgroundBuilder.r = Util.b(30L, minutes);
        backgroundBuilder.f = true;
        this.backgroundClient = new OkHttpClient(backgroundBuilder);
    }

    /**
     * Executes synchronously on the calling thread, so callers must run it off the main thread, as
     * sendJson does. It returns the parsed object for a 2xx response and null for any other
     * status, a network failure or an unparseable body. Exceptions are logged rather than thrown,
     * but Errors still propagate.
     */
    public static final JSONObject parseResponse(ApiClient client, Request request) {
        try {
            OkHttpClient okHttpClient = client.client;
            Response response = new RealCall(okHttpClient, request).execute();
            JSONObject jSONObject;
            try {
                ResponseBody body = response.body;
                String str;
                if (body == null) {
                    str = null;
                } else {
                    // The body is read fully and closed before the status is examined, so the
                    // response is released on every path.
                    BufferedSource source = body.source();
                    try {
                        MediaType contentType = body.contentType();
                        Charset charset;
                        // The charset comes from Content-Type and defaults to UTF-8. A byte-order
                        // mark at the start of the body overrides both.
                        if (contentType == null || (charset = contentType.charset(Charsets.UTF_8)) == null) {
                            charset = Charsets.UTF_8;
                        }
                        str = source.readString(Util.readBomAsCharset(source, charset));
                    } catch (Throwable e) {
                        CloseableKt.closeFinally(source, e);
                        throw e;
                    }
                    CloseableKt.closeFinally(source, null);
                }
                if (str == null) {
                    str = "";
                }
                // The server clock is sampled from every response, including error statuses.
                syncServerTime(response);
                int i = response.code;
                if (i < 200 || i >= 300) {
                    AppLog appLog = AppLog.INSTANCE;
                    appLog.warning((String) request.method + " " + ((HttpUrl) request.url).b() + " -> " + i);
                    // Auth rejections get an extra log line but still return null, like any other
                    // non-2xx response.
                    if (i == 401 || i == 403) {
                        appLog.warning("Credenciales rechazadas por el servidor");
                    }
                    jSONObject = null;
                } else {
                    // A 2xx body for which K holds yields an empty object. Any other body that is
                    // not a JSON object throws, and the Exception handler turns that into null.
                    jSONObject = g1.l_2.K(str) ? new JSONObject() : new JSONObject(str);
                }
            } catch (Throwable e) {
                CloseableKt.closeFinally(response, e);
                throw e;
            }
            CloseableKt.closeFinally(response, null);
            return jSONObject;
        } catch (IOException e) {
            AppLog.INSTANCE.warning("Sin conexion con el servidor: " + e.getMessage());
            return null;
        } catch (Exception e2) {
            AppLog.INSTANCE.error("Respuesta no valida del servidor", e2);
            return null;
        }
    }

    // Stores the offset between the server's Date header and the local clock when it drifts more than a second
    public static void syncServerTime(Response response) {
        Headers headers = response.headers;
        String value = headers.get("Date");
        Date date;
        parse:
        {
            if (value != null) {
                v1.b_2 standardFormat = DatesKt.STANDARD_DATE_FORMAT;
                if (value.length() != 0) {
                    ParsePosition position = new ParsePosition(0);
                    date = ((DateFormat) DatesKt.STANDARD_DATE_FORMAT.get()).parse(value, position);
                    // The standard format must consume the whole header. A partial parse falls
                    // back to the browser-compatible formats, whose DateFormat cache is filled
                    // lazily under a lock on the format-string array.
                    if (position.getIndex() != value.length()) {
                        String[] formats = DatesKt.BROWSER_COMPATIBLE_DATE_FORMAT_STRINGS;
                        synchronized (formats) {
                            int length = formats.length;
                            for (int i = 0; i < length; i++) {
                                DateFormat[] cache = DatesKt.BROWSER_COMPATIBLE_DATE_FORMATS;
                                DateFormat format = cache[i];
                                if (format == null) {
                                    format = new SimpleDateFormat(DatesKt.BROWSER_COMPATIBLE_DATE_FORMAT_STRINGS[i], Locale.US);
                                    format.setTimeZone(Util.UTC);
                                    cache[i] = format;
                                }
                                position.setIndex(0);
                                date = format.parse(value, position);
                                // For a fallback format, any parse progress counts as a match,
                                // even if it does not reach the end of the string.
                                if (position.getIndex() != 0) {
                                    break parse;
                                }
                            }
                        }
                        date = null;
                    }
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
        // The offset is server time minus local time: a server 3000 ms ahead gives +3000. A
        // missing or unparseable Date header leaves the stored offset untouched.
        long offset = date.getTime() - System.currentTimeMillis();
        SharedPreferences sharedPreferences = Prefs.prefs;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            throw null;
        }
        // With 3000 stored, a new offset of 3800 keeps 3000, while 4200 replaces it.
        if (Math.abs(offset - sharedPreferences.getLong("server_time_offset", 0L)) > 1000L) {
            SharedPreferences sharedPreferences2 = Prefs.prefs;
            if (sharedPreferences2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("sp");
                throw null;
            }
            sharedPreferences2.edit().putLong("server_time_offset", offset).apply();
        }
    }

    public final Object sendJson(String str, JSONObject jSONObject, W0.b_2 continuation) {
        // Runs SendJsonRequest on Dispatchers.b, so the blocking execute inside parseResponse
        // happens there and not on the caller's thread.
        return BuildersKt.withContext(Dispatchers.b, new SendJsonRequest(jSONObject, str, this, null), continuation);
    }

    public final String buildUserAgent() {
        String str = "?";
        Context context = this.context;
        Intrinsics.checkNotNullParameter(context, "context");
        // If the package lookup fails or the version name is null, the agent reads "SignageApp/?
        // (Android <release>; <model>)".
        try {
            String str2 = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (str2 != null) {
                str = str2;
            }
        } catch (Exception unused) {
        }
        return "SignageApp/" + str + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
