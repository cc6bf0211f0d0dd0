/*
 * Receives a WebView script result. Unless the result is exactly "true", it checks for a blank
 * page by rendering the WebView into a 64x36 bitmap and counting sampled pixels that differ from
 * the top-left one. Visible content resets the activity's failureCount. A blank sample raises the
 * count and logs a warning, and the third one in a row resets the count and asks for a RELOAD
 * recovery.
 */
package app.kiosk.coroutines;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.ValueCallback;

import com.calredex.kiosk.ui.MainActivity;

import kotlin.ranges.RangesKt;

import binding.MainBinding;

import logging.AppLog;

import kotlin.ranges.IntProgression;

import runtime.KotlinChecks;

import monitor.ActionType;

public final class BlankScreenCallback implements ValueCallback {
    public final MainActivity activity;

    public BlankScreenCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String answer = (String) obj;
        MainActivity mainActivity = this.activity;
        KotlinChecks.checkNotNullParameter(mainActivity, "this$0");
        // An answer of "true" counts as content present and skips the pixel sampling.
        if (KotlinChecks.areEqual(answer, "true")) {
            mainActivity.failureCount = 0;
            return;
        }
        Bitmap bitmap = null;
        // Any exception while drawing leaves bitmap null. That round then neither counts a failure
        // nor resets the count.
        try {
            MainBinding t = mainActivity.binding;
            if (t == null) {
                KotlinChecks.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            View webView = t.webView;
            KotlinChecks.checkNotNullExpressionValue(webView, "webView");
            // A zero-sized view would give an infinite scale factor, so bitmap stays null and
            // nothing further happens.
            if (!(webView.getWidth() == 0 || webView.getHeight() == 0)) {
                Bitmap createBitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.RGB_565);
                KotlinChecks.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
                Canvas canvas = new Canvas(createBitmap);
                // Fits the whole view into 64x36. For a 1280x720 view both factors are 0.05.
                canvas.scale(64.0f / ((float) webView.getWidth()), 36.0f / ((float) webView.getHeight()));
                webView.draw(canvas);
                bitmap = createBitmap;
            }
        } catch (Exception unused) {
        }
        if (bitmap != null) {
            // The top-left pixel is the reference, so a page filled with any single colour counts
            // as blank.
            int pixel = bitmap.getPixel(0, 0);
            // Columns 0,4,…,60 and rows 0,4,…,32 give 16×9 = 144 sampled pixels.
            IntProgression columns = RangesKt.step(RangesKt.until(0, bitmap.getWidth()), 4);
            int x = columns.getFirst();
            int lastX = columns.getLast();
            int stepX = columns.getStep();
            // Samples every 4th pixel; more than 3 pixels unlike the corner one mean the page shows content.
            detection:
            {
                // With step 4 over a nonempty range this guard holds. The loops end by comparing
                // against lastX and lastY.
                if (stepX > 0 && x <= lastX || stepX < 0 && lastX <= x) {
                    int differing = 0;
                    while (true) {
                        IntProgression rows = RangesKt.step(RangesKt.until(0, bitmap.getHeight()), 4);
                        int y = rows.getFirst();
                        int lastY = rows.getLast();
                        int stepY = rows.getStep();
                        if (stepY > 0 && y <= lastY || stepY < 0 && lastY <= y) {
                            while (true) {
                                // The fourth differing sample ends the search. The count resets,
                                // and the labelled break skips the warning code.
                                if (bitmap.getPixel(x, y) != pixel && ++differing > 3) {
                                    mainActivity.failureCount = 0;
                                    break detection;
                                }
                                if (y == lastY) {
                                    break;
                                }
                                y += stepY;
                            }
                        }
                        if (x == lastX) {
                            break;
                        }
                        x += stepX;
                    }
                }
                // Reached only when at most 3 samples differ from the reference.
                mainActivity.failureCount++;
                StringBuilder sb = new StringBuilder("Posible pantalla en blanco (aviso ");
                sb.append(mainActivity.failureCount);
                sb.append(')');
                AppLog.INSTANCE.warn(sb.toString());
                // Three blank rounds log warnings 1, 2 and 3. The third resets the count to 0 and
                // asks for RELOAD.
                if (mainActivity.failureCount >= 3) {
                    mainActivity.failureCount = 0;
                    mainActivity.handleRecovery(ActionType.RELOAD);
                }
            }
            // Recycled on both the content and the blank paths, since the bitmap is not used after
            // sampling.
            bitmap.recycle();
        }
    }
}
