/*
 * Pairs an EmojiCompatInitializer with a Lifecycle; it overrides none of
 * DefaultLifecycleObserver's methods, so each lifecycle callback is the interface's empty default.
 */
package emoji;

import androidx.emoji2.text.EmojiCompatInitializer;

public final class InitializerLifecycleObserver implements androidx.lifecycle.DefaultLifecycleObserver {
    public final EmojiCompatInitializer initializer;
    public final androidx.lifecycle.Lifecycle owner;

    public InitializerLifecycleObserver(EmojiCompatInitializer emojiCompatInitializer, androidx.lifecycle.Lifecycle lifecycleOwner) {
        this.initializer = emojiCompatInitializer;
        this.owner = lifecycleOwner;
    }
}
