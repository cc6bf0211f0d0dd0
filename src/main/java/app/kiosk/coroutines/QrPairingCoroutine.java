package app.kiosk.coroutines;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.calredex.kiosk.ui.MainActivity;

import config.Prefs;

import continuation.Resumable;

import coroutine.SuspendBlock;

import correction.CorrectionLevel;

import encoder.ScreenController;

import functions.BinaryCallback;

import logging.AppLog;

import matrix.BitGrid;

import org.json.JSONObject;

import qrcode.HintType;

import core.UnitResult;
import results.ValuePair;

import runtime.KotlinChecks;

import support.CoroutineUtils;

import tasks.TaskScope;

import text.StringTrim;

/**
 * Builds a 512x512 pairing QR bitmap from a JSON payload. The result is null if any step fails.
 */
public final class QrPairingCoroutine extends SuspendBlock implements BinaryCallback {
    public final MainActivity $context;
    public final String $code;

    public QrPairingCoroutine(MainActivity mainActivity, String str, Resumable continuation) {
        super(2, continuation);
        this.$context = mainActivity;
        this.$code = str;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((QrPairingCoroutine) create((Resumable) obj2, (TaskScope) obj)).resumeStep(UnitResult.INSTANCE);
    }

    @Override
    public final Resumable create(Resumable continuation, Object obj) {
        return new QrPairingCoroutine(this.$context, this.$code, continuation);
    }

    @Override
    public final Object resumeStep(Object obj) {
        // Rethrows straight away if resumed with a failure, before any work.
        CoroutineUtils.throwOnFailure(obj);
        MainActivity mainActivity = this.$context;
        KotlinChecks.checkNotNullParameter(mainActivity, "context");
        String str = this.$code;
        KotlinChecks.checkNotNullParameter(str, "code");
        Bitmap bitmap = null;
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("t", "examplevendor-pairing");
            jSONObject.put("code", str);
            jSONObject.put("hw", Prefs.hardwareId(mainActivity));
            SharedPreferences sharedPreferences = Prefs.prefs;
            if (sharedPreferences != null) {
                // Trailing slashes are stripped, so the payload never ends the API base with a
                // slash.
                String string = sharedPreferences.getString("api_base", "https://api.examplevendor.example");
                KotlinChecks.checkNotNull(string);
                jSONObject.put("api", StringTrim.trimEnd(string, '/'));
                String jSONObject2 = jSONObject.toString();
                KotlinChecks.checkNotNullExpressionValue(jSONObject2, "toString(...)");
                // The QR uses medium error correction, a one-module margin and UTF-8 text.
                ValuePair errorCorrection = new ValuePair(HintType.ERROR_CORRECTION, CorrectionLevel.M);
                Integer margin = 1;
                ValuePair marginHint = new ValuePair(HintType.MARGIN, margin);
                BitGrid grid = ScreenController.encode(jSONObject2, 512, 512, Prefs.mergeHints(errorCorrection, marginHint, new ValuePair(HintType.CHARACTER_SET, "UTF-8")));
                Bitmap createBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565);
                KotlinChecks.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
                for (int i = 0; i < 512; i++) {
                    for (int i2 = 0; i2 < 512; i2++) {
                        // Set modules become opaque black and all others white.
                        createBitmap.setPixel(i, i2, grid.get(i, i2) ? -16777216 : -1);
                    }
                }
                bitmap = createBitmap;
            } else {
                KotlinChecks.throwUninitializedPropertyAccessException("sp");
                throw null;
            }
        } catch (Exception unused) {
            // Any exception leaves bitmap null, so the caller gets null, not a partial image.
            AppLog.INSTANCE.warn("No se pudo generar el QR de emparejamiento");
        }
        return bitmap;
    }
}
