package emoji;

import androidx.emoji2.text.EmojiCompatInitializer;

/**
 * Keeps the initializer together with the lifecycle owner it was registered with.
 */
public final class InitializerLifecycleObserver implements androidx.lifecycle.r_2 {
    public final EmojiCompatInitializer initializer;
    public final androidx.lifecycle.u_2 owner;

    public InitializerLifecycleObserver(EmojiCompatInitializer emojiCompatInitializer, androidx.lifecycle.u_2 lifecycleOwner) {
        this.initializer = emojiCompatInitializer;
        this.owner = lifecycleOwner;
    }
}
