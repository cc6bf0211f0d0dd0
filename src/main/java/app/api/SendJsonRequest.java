/*
 * Coroutine body for ApiClient.sendJson. It serializes the captured JSONObject, POSTs it to
 * api_base plus the captured path, and returns parseResponse's result. invoke builds a fresh copy
 * through create, bound to the new continuation, and runs invokeSuspend at once. invokeSuspend has
 * no suspension point, so it finishes the blocking call in one pass and returns the JSONObject or
 * null directly.
 */
package app.api;

import config.Prefs;

import android.content.SharedPreferences;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import kotlinx.coroutines.CoroutineScope;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import org.json.JSONObject;

public final class SendJsonRequest extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Captured arguments of sendJson; create copies all three into each new instance.
     */
    public final JSONObject $body;
    public final String $path;
    public final ApiClient this$0;

    public SendJsonRequest(JSONObject body, String path, ApiClient client, Continuation continuation) {
        super(2, continuation);
        this.$body = body;
        this.$path = path;
        this.this$0 = client;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        return ((SendJsonRequest) create(coroutineScope, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new SendJsonRequest(this.$body, this.$path, this.this$0, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the coroutine was resumed with a failure; on a normal start obj is Unit.
        ResultKt.throwOnFailure(obj);
        String json = this.$body.toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        MediaType mediaType = ApiClient.JSON_MEDIA_TYPE;
        Charset charset = Charsets.UTF_8;
        // With JSON_MEDIA_TYPE declaring utf-8, the else branch below is taken and the body is
        // encoded as UTF-8.
        if (mediaType != null) {
            Charset declaredCharset = mediaType.charset(null);
            if (declaredCharset == null) {
                // No charset declared: append utf-8 and re-parse the media type
                String withCharset = mediaType + "; charset=utf-8";
                Intrinsics.checkNotNullParameter(withCharset, "<this>");
                // Cleared before the re-parse, so if MediaType.get rejects the string the body is
                // sent with no Content-Type.
                mediaType = null;
                try {
                    mediaType = MediaType.get(withCharset);
                } catch (IllegalArgumentException ignored) {
                }
            } else {
                charset = declaredCharset;
            }
        }
        // Encoding happens after the charset is resolved, so the bytes match the charset named in
        // the header.
        byte[] bytes = json.getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        int length = bytes.length;
        Util.checkOffsetAndCount(bytes.length, 0, length);
        // The body spans the whole array, from offset 0 to its length.
        RequestBody requestBody = RequestBody.create(bytes, mediaType, 0, length);
        Request.Builder builder = new Request.Builder();
        SharedPreferences sharedPreferences = Prefs.sp;
        // Prefs.sp must be initialised before any request runs. Otherwise this throws an
        // uninitialized-property error naming "sp".
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            throw null;
        }
        String apiBase = sharedPreferences.getString("api_base", "https://api.signage.example");
        Intrinsics.checkNotNull(apiBase);
        // A trailing '/' on the base is removed before the path is appended, as in getJson.
        builder.url(kotlin.text.StringsKt.trimEnd(apiBase, '/') + this.$path);
        builder.method("POST", requestBody);
        Request request = builder.build();
        // Runs on the thread sendJson chose and returns null on network, status or parse failure.
        return ApiClient.parseResponse(this.this$0, request);
    }
}
