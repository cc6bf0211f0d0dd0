/*
 * Immutable holder for two nullable values, with value-based equality on both.
 */
package core;

import runtime.KotlinChecks;

import java.io.Serializable;

// Un contenedor Pair para dos valores cualquiera.
public final class Pair implements Serializable {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) obj;
        if (!KotlinChecks.areEqual(this.first, pair.first)) {
            return false;
        }
        return KotlinChecks.areEqual(this.second, pair.second);
    }

    public final int hashCode() {
        Object obj = this.first;
        Object obj2 = this.second;
        // A null component counts as 0. For example, hashes 1 and 2 give 1*31+2 = 33, and (null,
        // null) hashes to 0.
        return (obj == null ? 0 : obj.hashCode()) * 31 + (obj2 != null ? obj2.hashCode() : 0);
    }

    public final String toString() {
        // For example, first "a" and second 1 print as "(a, 1)".
        return "(" + this.first + ", " + this.second + ')';
    }
}
