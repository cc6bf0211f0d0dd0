package app.api;

import android.content.SharedPreferences;

import config.Prefs;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the user agent and, once the device is registered, its credentials to every request sent
 * through ApiClient.client: "Authorization: Bearer <device_token>" and "X-Device-Id: <device_id>".
 */
public final class AuthInterceptor implements Interceptor {
    public final ApiClient client;

    public AuthInterceptor(ApiClient apiClient) {
        this.client = apiClient;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder().header("User-Agent", this.client.buildUserAgent());
        SharedPreferences sp = Prefs.sp;
        String token = sp.getString("device_token", null);
        String deviceId = sp.getString("device_id", null);
        if (token != null && !token.isEmpty()) {
            builder.header("Authorization", "Bearer " + token);
        }
        if (deviceId != null && !deviceId.isEmpty()) {
            builder.header("X-Device-Id", deviceId);
        }
        return chain.proceed(builder.build());
    }
}
