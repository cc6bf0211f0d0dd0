package glyphs;

import core.Pair;

// Par de rectangulos reutilizado por hilo al comparar limites de texto.
public final class TextRects {
    public static final ThreadLocal<Pair> rectPair = new ThreadLocal<>();
}
