package text;

import kotlin.text.StringsKt;

// Recortes de texto del codigo compilado desde Kotlin.
public final class StringTrim {

    private StringTrim() {
    }

    public static String trimEnd(String value, char... chars) {
        return StringsKt.trimEnd(value, chars);
    }
}
