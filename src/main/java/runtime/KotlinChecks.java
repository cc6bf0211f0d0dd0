/*
 * Exposes Kotlin's Intrinsics null, equality and lateinit checks as static Java methods. Each
 * method forwards its arguments unchanged to the matching Intrinsics call, so callers get the same
 * results and exceptions. The private constructor keeps the class from being instantiated.
 */
package runtime;

import kotlin.jvm.internal.Intrinsics;

// Comprobaciones de nulos e igualdad del codigo compilado desde Kotlin.
public final class KotlinChecks {

    private KotlinChecks() {
    }

    public static void checkNotNullParameter(Object value, String paramName) {
        Intrinsics.checkNotNullParameter(value, paramName);
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void checkNotNull(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void throwUninitializedPropertyAccessException(String propertyName) {
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }
}
