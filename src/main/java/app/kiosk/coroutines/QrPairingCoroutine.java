/*
 * Coroutine body that builds a 512x512 QR bitmap for device pairing. It puts a fixed type marker,
 * the pairing code, the hardware id and the API base into a JSON object. The JSON text is encoded
 * with ZXing at error-correction level M, margin 1 and UTF-8, and the matrix is copied into the
 * bitmap pixel by pixel. It returns the bitmap, or null if any step throws.
 */
package app.kiosk.coroutines;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.calredex.kiosk.ui.MainActivity;

import config.Prefs;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;
import kotlin.collections.MapsKt;

import kotlin.jvm.functions.Function2;

import logging.AppLog;

import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;

import com.google.zxing.EncodeHintType;

import kotlin.Unit;
import kotlin.Pair;

import runtime.KotlinChecks;

import core.CoroutineUtils;

import kotlinx.coroutines.CoroutineScope;

import text.StringTrim;

public final class QrPairingCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity $context;
    public final String $code;

    public QrPairingCoroutine(MainActivity mainActivity, String str, Continuation continuation) {
        super(2, continuation);
        this.$context = mainActivity;
        this.$code = str;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // invoke makes a new instance through create with the same activity and code, so separate
        // runs never share state.
        return ((QrPairingCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new QrPairingCoroutine(this.$context, this.$code, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineUtils.throwOnFailure(obj);
        MainActivity mainActivity = this.$context;
        KotlinChecks.checkNotNullParameter(mainActivity, "context");
        String pairingCode = this.$code;
        KotlinChecks.checkNotNullParameter(pairingCode, "code");
        Bitmap bitmap = null;
        try {
            JSONObject payload = new JSONObject();
            payload.put("t", "examplevendor-pairing");
            payload.put("code", pairingCode);
            payload.put("hw", Prefs.hardwareId(mainActivity));
            SharedPreferences sharedPreferences = Prefs.sp;
            // A null Prefs.sp throws inside the try and ends in the catch below, so the result is
            // null.
            if (sharedPreferences != null) {
                String apiBase = sharedPreferences.getString("api_base", "https://api.examplevendor.example");
                KotlinChecks.checkNotNull(apiBase);
                // trimEnd strips every trailing '/', so a base like "x//" becomes "x".
                payload.put("api", StringTrim.trimEnd(apiBase, '/'));
                String payloadText = payload.toString();
                KotlinChecks.checkNotNullExpressionValue(payloadText, "toString(...)");
                Pair<EncodeHintType, Object> errorCorrection = new Pair<>(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
                Integer margin = 1;
                Pair<EncodeHintType, Object> marginHint = new Pair<>(EncodeHintType.MARGIN, margin);
                // Asking for 512x512 scales the code to that size, so the loop below can read the
                // matrix at every pixel coordinate.
                BitMatrix grid = new QRCodeWriter().encode(payloadText, BarcodeFormat.QR_CODE, 512, 512, MapsKt.mapOf(errorCorrection, marginHint, new Pair<>(EncodeHintType.CHARACTER_SET, "UTF-8")));
                Bitmap createBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565);
                KotlinChecks.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
                // Set modules become black and all others white, which takes 512×512 = 262,144
                // setPixel calls.
                for (int x = 0; x < 512; x++) {
                    for (int y = 0; y < 512; y++) {
                        createBitmap.setPixel(x, y, grid.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }
                bitmap = createBitmap;
            } else {
                KotlinChecks.throwUninitializedPropertyAccessException("sp");
                throw null;
            }
        } catch (Exception unused) {
            AppLog.INSTANCE.warn("No se pudo generar el QR de emparejamiento");
        }
        // A null result means the warning was logged and no QR code can be shown.
        return bitmap;
    }
}
