package emoji;

// Comprueba si la fuente puede dibujar un emoji.
public interface GlyphTester {
}
