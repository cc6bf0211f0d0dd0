/*
 * Holds the callbacks to notify when emoji loading ends.
 */
package emoji;

import android.os.Handler;
import android.os.Looper;

import androidx.emoji2.text.EmojiCompat;

import java.util.ArrayList;
import java.util.List;

// Configuracion de la carga de emoji; avisa a sus callbacks en el hilo principal.
public final class LoaderSettings {
    public final GlyphTester checker;
    public final List<InitCallback> callbacks = new ArrayList<>();

    public LoaderSettings(GlyphTester checker) {
        this.checker = checker;
    }

    /**
     * Each call posts to a new main-looper Handler, so it returns at once on any thread. Success
     * carries no throwable.
     */
    public void onLoadSucceeded() {
        new Handler(Looper.getMainLooper()).post(new ForegroundAction(callbacks, EmojiCompat.LOAD_STATE_SUCCEEDED, null));
    }

    public void onLoadFailed(Throwable th) {
        new Handler(Looper.getMainLooper()).post(new ForegroundAction(callbacks, EmojiCompat.LOAD_STATE_FAILED, th));
    }
}
