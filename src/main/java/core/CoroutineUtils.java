package core;

import java.nio.charset.StandardCharsets;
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
                sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void throwOnFailure(Object result) {
        ResultKt.throwOnFailure(result);
    }

    /** Un fallo que solo se registra. */
    public static void logThrowable(Throwable th) {
        AppLog.warn("Fallo ignorado: " + th, th);
    }
}
