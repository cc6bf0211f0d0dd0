package widgets;

import android.graphics.Typeface;

// Recibe una tipografia ya cargada.
public interface TypefaceTarget {
    void applyTypeface(Typeface typeface);
}
