package emoji;

// Stand-in: comprueba si la fuente puede dibujar un emoji.
public interface GlyphTester {
}
