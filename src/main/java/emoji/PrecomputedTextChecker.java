/*
 * EmojiHelper variant that reports text as precomputed exactly when it is an
 * android.text.PrecomputedText instance.
 */
package emoji;

import providers.EmojiHelper;

import android.text.PrecomputedText;

public final class PrecomputedTextChecker extends EmojiHelper {

    @Override
    public final boolean isPrecomputed(CharSequence charSequence) {
        return charSequence instanceof PrecomputedText;
    }

    public PrecomputedTextChecker(int i) {
        super(i);
    }
}
