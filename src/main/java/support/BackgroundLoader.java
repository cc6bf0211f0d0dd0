/*
 * When onLoaded is called, it runs an EmojiTask of kind 0 on a fresh single-thread executor and
 * passes it this loader, the callback and the executor.
 */
package support;

import android.content.Context;

import app.kiosk.policy.MetadataLoadCallback;

import emoji.EmojiTask;
import emoji.LoadListener;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// Carga la fuente de emoji por defecto en un hilo propio (EmojiTask tipo 0).
public final class BackgroundLoader implements LoadListener {
    public final Context context;

    public BackgroundLoader(Context context) {
        // Keeps only the application context, so the loader does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onLoaded(MetadataLoadCallback callback) {
        // With core size 0 and a 15-second keep-alive, the one worker thread ends once it is idle.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 15, TimeUnit.SECONDS, new LinkedBlockingDeque<>());
        executor.execute(new EmojiTask(this, callback, executor, 0));
    }
}
