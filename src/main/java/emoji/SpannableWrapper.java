/*
 * Spannable that forwards every read to a wrapped text and, before the first span change, swaps
 * precomputed text for a plain SpannableString copy.
 */
package emoji;

import providers.EmojiHelper;

import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;

import java.util.stream.IntStream;

public final class SpannableWrapper implements Spannable {
    public boolean ensured = false;
    /**
     * The wrapped text; ensureMutable may replace it once, so a reference taken before the first
     * span change can point at the older object.
     */
    public Spannable text;

    /**
     *
     * Construct a {@link Spannable} from the copy of charSequence.
     *
     * @param charSequence a input char sequence.
     */
    public SpannableWrapper(CharSequence charSequence) {
        this.text = new SpannableString(charSequence);
    }

    /**
     * Wraps the given object without copying, so span changes land in the caller's Spannable
     * unless it is precomputed.
     */
    public SpannableWrapper(Spannable spannable) {
        this.text = spannable;
    }

    // Replaces precomputed text by a plain copy before the first span change.
    public final void ensureMutable() {
        // The check runs once per wrapper: afterwards text is either unchanged or a
        // SpannableString, which needs no second check.
        if (!ensured) {
            // PrecomputedText exists only from API 28, so older devices use the base EmojiHelper
            // test instead of the instanceof check.
            EmojiHelper textProvider = (Build.VERSION.SDK_INT < 28) ? new EmojiHelper(6) : new PrecomputedTextChecker(6);
            if (textProvider.isPrecomputed(text)) {
                this.text = new SpannableString(this.text);
            }
            ensured = true;
        }
    }

    @Override // android.text.Spannable
    public void setSpan(Object what, int start, int end, int flags) {
        ensureMutable();
        this.text.setSpan(what, start, end, flags);
    }

    @Override // android.text.Spannable
    public void removeSpan(Object obj) {
        ensureMutable();
        this.text.removeSpan(obj);
    }

    /**
     * Reads, like every method below, go straight to text without ensureMutable, so before any
     * span change they see the original object.
     */
    @Override // java.lang.CharSequence
    public int length() {
        return this.text.length();
    }

    @Override // java.lang.CharSequence
    public char charAt(int index) {
        return this.text.charAt(index);
    }

    @Override // java.lang.CharSequence
    public CharSequence subSequence(int start, int end) {
        return this.text.subSequence(start, end);
    }

    public String toString() {
        return this.text.toString();
    }

    @Override // android.text.Spanned
    public <T> T[] getSpans(int start, int end, Class<T> type) {
        return (T[]) this.text.getSpans(start, end, type);
    }

    @Override // android.text.Spanned
    public int getSpanStart(Object obj) {
        return this.text.getSpanStart(obj);
    }

    @Override // android.text.Spanned
    public int getSpanEnd(Object obj) {
        return this.text.getSpanEnd(obj);
    }

    @Override // android.text.Spanned
    public int getSpanFlags(Object obj) {
        return this.text.getSpanFlags(obj);
    }

    @Override // android.text.Spanned
    public int nextSpanTransition(int start, int limit, Class type) {
        return this.text.nextSpanTransition(start, limit, type);
    }

    @Override // java.lang.CharSequence
    public IntStream chars() {
        return this.text.chars();
    }

    @Override // java.lang.CharSequence
    public IntStream codePoints() {
        return this.text.codePoints();
    }
}
