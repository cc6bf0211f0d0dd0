/*
 * BroadcastReceiver whose behaviour is chosen by kind. Kind 0 serves MainActivity and handles
 * three broadcasts: BLACKOUT, EXIT_KIOSK and SCREENSHOT. A screenshot captures the window with
 * PixelCopy on API 26 and up, falling back to drawing the decor view, and passes the bitmap to
 * ScreenshotUploader. Kind 1 calls onChange on a ChangeWatcher, and any other kind forwards the
 * Intent to a BroadcastTracker.
 */
package app.kiosk.coroutines;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.PixelCopy;
import android.view.View;

import androidx.lifecycle.LifecycleOwnerKt;

import com.calredex.kiosk.ui.MainActivity;

import app.kiosk.policy.KioskPolicy;

import compat.ChangeWatcher;

import logging.AppLog;

import runtime.KotlinChecks;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import tracking.BroadcastTracker;

public final class KioskBroadcastReceiver extends BroadcastReceiver {
    public final int kind;
    /**
     * The type of target depends on kind: MainActivity for 0, ChangeWatcher for 1 and
     * BroadcastTracker otherwise. A mismatch fails the cast in onReceive.
     */
    public final Object target;

    public KioskBroadcastReceiver(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                KotlinChecks.checkNotNullParameter(context, "context");
                KotlinChecks.checkNotNullParameter(intent, "intent");
                String action = intent.getAction();
                if (action != null) {
                    // Each hash branch is confirmed with equals. An action whose hash matches but
                    // whose text differs falls through to a silent return, as does any unknown
                    // action.
                    int hashCode = action.hashCode();
                    MainActivity mainActivity = (MainActivity) this.target;
                    if (hashCode != 1593094742) {
                        if (hashCode != -883963048) {
                            if (hashCode == 1832802271 && action.equals("com.calredex.kiosk.BLACKOUT")) {
                                // The cover defaults to off when the extra is missing.
                                boolean coverOn = intent.getBooleanExtra("blackout_on", false);
                                mainActivity.applyCoverState(coverOn);
                                return;
                            }
                            return;
                        } else if (action.equals("com.calredex.kiosk.EXIT_KIOSK")) {
                            KioskPolicy kioskPolicy = mainActivity.kiosk;
                            if (kioskPolicy != null) {
                                kioskPolicy.exitKiosk(mainActivity);
                                return;
                            } else {
                                KotlinChecks.throwUninitializedPropertyAccessException("kiosk");
                                throw null;
                            }
                        } else {
                            return;
                        }
                    } else if (action.equals("com.calredex.kiosk.SCREENSHOT")) {
                        // request_id may be null; it is passed through unchanged to the upload.
                        String requestId = intent.getStringExtra("request_id");
                        View decorView = mainActivity.getWindow().getDecorView();
                        KotlinChecks.checkNotNullExpressionValue(decorView, "getDecorView(...)");
                        // PixelCopy exists only from API 26. On older versions, or if the request
                        // throws, the code drops to the software draw below.
                        if (Build.VERSION.SDK_INT >= 26) {
                            try {
                                Bitmap createBitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
                                KotlinChecks.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
                                // The copy result is delivered on the activity's handler. This
                                // path returns at once and never uses the fallback, even if the
                                // copy later fails.
                                PixelCopy.request(mainActivity.getWindow(), createBitmap, new ScreenshotCopyListener(mainActivity, createBitmap, requestId), mainActivity.handler);
                                return;
                            } catch (Exception e) {
                                AppLog.INSTANCE.warn("Captura por PixelCopy no disponible: " + e.getMessage());
                            }
                        }
                        try {
                            // A zero-sized decor view makes createBitmap throw. The error is
                            // logged and nothing is uploaded.
                            Bitmap createBitmap2 = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
                            KotlinChecks.checkNotNullExpressionValue(createBitmap2, "createBitmap(...)");
                            decorView.draw(new Canvas(createBitmap2));
                            // The upload runs on Dispatchers.IO inside the activity's lifecycle
                            // scope, so it is cancelled when that scope ends.
                            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), Dispatchers.getIO(), CoroutineStart.DEFAULT, new ScreenshotUploader(createBitmap2, mainActivity, requestId, null));
                            return;
                        } catch (Exception e2) {
                            AppLog.INSTANCE.error("No se pudo capturar la pantalla", e2);
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 1:
                ((ChangeWatcher) this.target).onChange();
                return;
            default:
                // Only this kind checks its arguments; kind 1 ignores context and intent.
                KotlinChecks.checkNotNullParameter(context, "context");
                KotlinChecks.checkNotNullParameter(intent, "intent");
                ((BroadcastTracker) this.target).onBroadcast(intent);
                return;
        }
    }
}
