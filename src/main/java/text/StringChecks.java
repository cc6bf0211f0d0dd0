package text;

import kotlin.text.StringsKt;

// Comprobaciones de texto del codigo compilado desde Kotlin.
public final class StringChecks {

    private StringChecks() {
    }

    public static boolean isBlank(String value) {
        return StringsKt.isBlank(value);
    }
}
