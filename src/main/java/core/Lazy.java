/*
 * Computes a value on the first getValue call and caches it. The sentinel
 * UninitializedValue.INSTANCE marks "not yet computed", so a null result is cached like any other
 * value.
 */
package core;

import runtime.KotlinChecks;

import kotlin.jvm.functions.Function0;

import java.io.Serializable;

// Valor perezoso: el inicializador se ejecuta una sola vez, bajo un cerrojo.
public final class Lazy implements Serializable {
    public Function0 initializer;
    public final Object lock;
    public volatile Object value;

    public Lazy(Function0 initializer) {
        this.initializer = initializer;
        this.value = UninitializedValue.INSTANCE;
        this.lock = this;
    }

    public final String toString() {
        // toString does not trigger initialization.
        return this.value != UninitializedValue.INSTANCE ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }

    public final Object getValue() {
        Object object = this.value;
        UninitializedValue uninitialized = UninitializedValue.INSTANCE;
        // This fast path reads the volatile field without taking the lock.
        if (object != uninitialized) {
            return object;
        }
        synchronized (this.lock) {
            object = this.value;
            // The re-check inside the lock makes a thread that lost the race reuse the value
            // instead of running the initializer again.
            if (object == uninitialized) {
                Function0 producer = this.initializer;
                KotlinChecks.checkNotNull(producer);
                object = producer.invoke();
                this.value = object;
                // Clearing the initializer lets whatever it captured be garbage-collected once the
                // value exists.
                this.initializer = null;
            }
        }
        return object;
    }
}
