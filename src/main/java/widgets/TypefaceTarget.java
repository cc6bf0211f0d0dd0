package widgets;

import android.graphics.Typeface;

// Stand-in: recibe una tipografia ya cargada.
public interface TypefaceTarget {
    void applyTypeface(Typeface typeface);
}
