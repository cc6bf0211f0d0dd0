/*
 * Wraps a Throwable as a failed result value, which ResultUnwrapper.exceptionOrNull recognizes by
 * its type.
 */
package core;

import runtime.KotlinChecks;

import java.io.Serializable;

// Representa un resultado fallido con su excepcion.
public final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable exception) {
        KotlinChecks.checkNotNullParameter(exception, "exception");
        this.exception = exception;
    }

    public final boolean equals(Object obj) {
        // Throwable does not override equals, so two Failures are usually equal only when they
        // wrap the very same exception instance.
        return (obj instanceof Failure) && KotlinChecks.areEqual(this.exception, ((Failure) obj).exception);
    }

    public final int hashCode() {
        return this.exception.hashCode();
    }

    public final String toString() {
        return "Failure(" + this.exception + ')';
    }
}
