/*
 * Static helpers: a SHA-256 hex digest, rethrowing a failed Kotlin Result, logging an ignored
 * failure, and finding the emoji font. fontConfig asks the package manager for content providers
 * that answer the emoji font action. It keeps the first one installed as a system app and wraps
 * that provider's authority, package and signing certificates in a FontRequest. A
 * FontMetadataLoader later uses that request to fetch the font.
 */
package core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;

import androidx.core.provider.FontRequest;

import emoji.FontConfig;
import emoji.FontMetadataLoader;
import emoji.PackageSignatureApi;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kotlin.ResultKt;
import logging.AppLog;

// Utilidades compartidas por el codigo compilado desde Kotlin.
public final class CoroutineUtils {

    private CoroutineUtils() {
    }

    /** SHA-256 del texto en UTF-8, en hexadecimal en minusculas. */
    public static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Each byte becomes two hex digits, high nibble first. The mask with 15 drops the
                // sign bits of the shift, so byte -1 gives "ff", and the result is always 64
                // characters.
                sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide SHA-256, so this only turns the checked exception into
            // an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    public static void throwOnFailure(Object result) {
        // Throws the stored exception when result is a Result failure; otherwise returns normally.
        ResultKt.throwOnFailure(result);
    }

    /** Un fallo que solo se registra. */
    public static void logThrowable(Throwable th) {
        AppLog.warn("Fallo ignorado: " + th, th);
    }

    /**
     * La fuente de emoji del primer proveedor del sistema que la ofrece, con sus certificados;
     * null si no hay ninguno.
     */
    public static FontConfig fontConfig(Context context) {
        PackageManager pm = context.getPackageManager();
        for (ResolveInfo info : pm.queryIntentContentProviders(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)) {
            ProviderInfo provider = info.providerInfo;
            // Providers not flagged as system apps are skipped, and the loop stops at the first
            // match in query order.
            if (provider != null && provider.applicationInfo != null
                    && (provider.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                try {
                    List<byte[]> certs = new ArrayList<>();
                    for (Signature signature : new PackageSignatureApi(5).getSignatures(pm, provider.packageName)) {
                        certs.add(signature.toByteArray());
                    }
                    // All signatures of the package go in as one certificate set, the single inner
                    // list of the request.
                    FontRequest request = new FontRequest(provider.authority, provider.packageName,
                            "emojicompat-emoji-font", Collections.singletonList(certs));
                    return new FontConfig(new FontMetadataLoader(context, request));
                } catch (PackageManager.NameNotFoundException e) {
                    // A package that cannot be found ends the search with null instead of trying
                    // the next provider.
                    return null;
                }
            }
        }
        return null;
    }
}
