/*
 * Runs one of two deferred jobs chosen by kind, with its three arguments held as untyped objects.
 * For kind 0 it looks up a font configuration, hands the loader its executor and starts the load
 * with a callback that shuts that executor down afterwards. For any other kind it waits for a work
 * result, unregisters the finished runner and tells every listener whether the work should be
 * rescheduled.
 */
package emoji;

import app.kiosk.policy.WorkId;
import app.kiosk.policy.MetadataLoadCallback;

import android.content.Context;

import core.CoroutineUtils;
import core.WorkLog;

import androidx.work.impl.utils.futures.SettableFuture;

import support.BackgroundLoader;

import workers.TaskListener;
import workers.TaskProcessor;
import workers.TaskRunner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

// kind 0 loads the emoji font in the background; any other kind reports a finished
// task to the processor's listeners.
public final class EmojiTask implements java.lang.Runnable {
    public final int kind;
    public final java.lang.Object obj;
    public final java.lang.Object obj2;
    public final java.lang.Object obj3;

    public EmojiTask(java.lang.Object obj, java.lang.Object obj2, java.lang.Object obj3, int i) {
        this.kind = i;
        this.obj = obj;
        this.obj2 = obj2;
        this.obj3 = obj3;
    }

    /**
     * Expects obj, obj2 and obj3 to be a BackgroundLoader, a MetadataLoadCallback and a
     * ThreadPoolExecutor; a wrong type throws ClassCastException before the try.
     */
    private final void initFontProvider() {
        BackgroundLoader loader = (BackgroundLoader) this.obj;
        MetadataLoadCallback callback = (MetadataLoadCallback) this.obj2;
        ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.obj3;
        try {
            FontConfig fontConfig = CoroutineUtils.fontConfig((Context) loader.context);
            if (fontConfig == null) {
                throw new RuntimeException("EmojiCompat font provider not available on this device.");
            }
            FontMetadataLoader metadataLoader = (FontMetadataLoader) fontConfig.loader;
            // The executor is set under the loader's lock before onLoaded is called, so it is in
            // place when the load begins.
            synchronized (metadataLoader.lock) {
                metadataLoader.executor = threadPoolExecutor;
            }
            fontConfig.loader.onLoaded(new ShutdownCallback(callback, threadPoolExecutor));
        } catch (Throwable th) {
            callback.onFailure(th);
            threadPoolExecutor.shutdown();
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                initFontProvider();
                return;
            default:
                TaskProcessor processor = (TaskProcessor) this.obj;
                Future future = (SettableFuture) this.obj2;
                TaskRunner runner = (TaskRunner) this.obj3;
                boolean needsReschedule = true;
                try {
                    // get blocks until the work finishes and runs outside the lock; if it is
                    // interrupted or the work failed, needsReschedule stays true.
                    needsReschedule = (Boolean) future.get();
                } catch (InterruptedException | ExecutionException unused) {
                }
                synchronized (processor.lock) {
                    WorkId spec = WorkId.of(runner.spec);
                    String workSpecId = spec.id;
                    TaskRunner currentTask = processor.findRunner(workSpecId);
                    // Only the runner this task belongs to is removed, so a newer runner
                    // registered under the same id stays in place.
                    if (currentTask == runner) {
                        processor.removeRunner(workSpecId);
                    }
                    WorkLog.get().debug(TaskProcessor.TAG, TaskProcessor.class.getSimpleName() + " " + workSpecId + " executed; reschedule = " + needsReschedule);
                    // Listeners are called while processor.lock is still held.
                    Iterator it = ((ArrayList) processor.listeners).iterator();
                    while (it.hasNext()) {
                        ((TaskListener) it.next()).onExecuted(spec, needsReschedule);
                    }
                }
        }
    }
}
