/*
 * Builds strings by plain concatenation; appendNumber puts the prefix first, so (7, "T") gives
 * "T7".
 */
package text;

// Concatenaciones de texto del codigo compilado.
public final class TextFormat {

    private TextFormat() {
    }

    public static String appendNumber(int number, String prefix) {
        return prefix + number;
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }
}
