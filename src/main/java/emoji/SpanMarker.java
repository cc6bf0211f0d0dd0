package emoji;

// Stand-in: marca el tramo de texto que ocupa un emoji.
public class SpanMarker {
}
