/*
 * Receives the PixelCopy result for a screenshot request. Only when the copy succeeded does it
 * launch ScreenshotUploader on Dispatchers.IO in the activity's lifecycle scope, with the captured
 * bitmap and request id. On any other result nothing is uploaded or logged.
 */
package app.kiosk.coroutines;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import androidx.lifecycle.LifecycleOwnerKt;

import com.calredex.kiosk.ui.MainActivity;

import runtime.KotlinChecks;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class ScreenshotCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final MainActivity activity;
    public final Bitmap bitmap;
    public final String requestId;

    public ScreenshotCopyListener(MainActivity mainActivity, Bitmap bitmap2, String str) {
        this.activity = mainActivity;
        this.bitmap = bitmap2;
        this.requestId = str;
    }

    @Override
    public final void onPixelCopyFinished(int copyResult) {
        MainActivity mainActivity = this.activity;
        Bitmap bitmap2 = this.bitmap;
        String id = this.requestId;
        KotlinChecks.checkNotNullParameter(mainActivity, "this$0");
        KotlinChecks.checkNotNullParameter(bitmap2, "$bitmap");
        // 0 is PixelCopy.SUCCESS; for any other code the bitmap is left unused.
        if (copyResult == 0) {
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), Dispatchers.getIO(), CoroutineStart.DEFAULT, new ScreenshotUploader(bitmap2, mainActivity, id, null));
        }
    }
}
