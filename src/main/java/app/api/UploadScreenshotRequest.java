/*
 * Coroutine body for ApiClient.uploadScreenshot. It POSTs raw image bytes as image/jpeg to the
 * screenshot endpoint under api_base, adds the request id as a query parameter when one is given,
 * and returns parseResponse's result. As in SendJsonRequest, invoke makes a fresh instance through
 * create and runs invokeSuspend, which completes the blocking call without suspending.
 */
package app.api;

import config.Prefs;

import android.content.SharedPreferences;

import java.util.regex.Pattern;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

public final class UploadScreenshotRequest extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String $requestId;
    public final byte[] $imageBytes;
    public final ApiClient this$0;

    public UploadScreenshotRequest(String requestId, byte[] imageBytes, ApiClient client, Continuation continuation) {
        super(2, continuation);
        this.$requestId = requestId;
        this.$imageBytes = imageBytes;
        this.this$0 = client;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        return ((UploadScreenshotRequest) create(coroutineScope, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new UploadScreenshotRequest(this.$requestId, this.$imageBytes, this.this$0, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Propagates a failure that the coroutine was resumed with.
        ResultKt.throwOnFailure(obj);
        SharedPreferences sharedPreferences = Prefs.sp;
        // Throws if Prefs.sp was never initialised, so no request is sent.
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            throw null;
        }
        String apiBase = sharedPreferences.getString("api_base", "https://api.signage.example");
        Intrinsics.checkNotNull(apiBase);
        String trimEnd = kotlin.text.StringsKt.trimEnd(apiBase, '/');
        String requestId = this.$requestId;
        String query;
        // A null id drops the query: id r1 gives the endpoint followed by ?request_id=r1, and null
        // gives the bare endpoint.
        if (requestId == null || (query = "?request_id=".concat(requestId)) == null) {
            query = "";
        }
        String url = trimEnd + "/api/device/screenshot" + query;
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // The content type carries no charset and the bytes are sent unchanged.
        MediaType mediaType = MediaType.get("image/jpeg");
        byte[] imageBytes = this.$imageBytes;
        // Reading the length here means a null array throws before any request is built.
        int length = imageBytes.length;
        Intrinsics.checkNotNullParameter(imageBytes, "<this>");
        Util.checkOffsetAndCount(imageBytes.length, 0, length);
        builder.method("POST", RequestBody.create(imageBytes, mediaType, 0, length));
        Request request = builder.build();
        // Returns the parsed JSONObject, or null on network, status or parse failure.
        return ApiClient.parseResponse(this.this$0, request);
    }
}
