package emoji;

// Marca el tramo de texto que ocupa un emoji.
public class SpanMarker {
}
