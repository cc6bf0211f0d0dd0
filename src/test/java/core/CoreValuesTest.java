/*
 * Plain JUnit checks of small value types: Lazy caches only a value its initializer returned, Pair
 * and Failure compare by value, and ResultUnwrapper.exceptionOrNull gives back the exception a
 * Failure holds.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class CoreValuesTest {

    @Test
    public void lazyRunsOnceAndRetriesAfterAThrow() {
        // A one-element array, so the lambda can count its own calls.
        int[] calls = {0};
        Lazy lazy = new Lazy(() -> {
            if (++calls[0] == 1) {
                throw new IllegalStateException("primera vez");
            }
            return "v";
        });
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        // The first call throws and caches nothing; the second reruns the initializer and caches
        // "v", so the third makes no call and the count ends at 2.
        assertThrows(IllegalStateException.class, lazy::getValue);
        assertEquals("v", lazy.getValue());
        assertEquals("v", lazy.getValue());
        assertEquals(2, calls[0]);
    }

    @Test
    public void pairAndFailureCompareByValue() {
        assertEquals(new Pair("a", null), new Pair("a", null));
        assertEquals(new Pair("a", null).hashCode(), new Pair("a", null).hashCode());
        assertNotEquals(new Pair(1, 2), new Pair(2, 1));
        assertEquals("(a, null)", new Pair("a", null).toString());

        Exception e = new Exception("x");
        assertEquals(new Failure(e), new Failure(e));
        // Exception does not override equals, so two Failures are equal only when they hold the
        // same exception object.
        assertNotEquals(new Failure(e), new Failure(new Exception("x")));
        assertEquals(e, ResultUnwrapper.exceptionOrNull(new Failure(e)));
    }
}
