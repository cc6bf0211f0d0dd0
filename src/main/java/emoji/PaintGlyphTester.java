package emoji;

import android.text.TextPaint;

// Comprobacion de glifos con un TextPaint.
public final class PaintGlyphTester implements GlyphTester {
    /** Texto de prueba reutilizado por hilo. */
    public static final ThreadLocal<StringBuilder> stringBuilder = new ThreadLocal<>();
    public final TextPaint paint;

    public PaintGlyphTester(TextPaint paint) {
        this.paint = paint;
    }
}
