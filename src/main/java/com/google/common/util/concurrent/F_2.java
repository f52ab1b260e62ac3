package com.google.common.util.concurrent;

/**
 * Guava's SettableFuture (an AbstractFuture completed from outside) under its shrunk name:
 * v(value) is set, s(throwable) is setException.
 */
public final class F_2 extends AbstractFuture<Object> {
    public F_2() {
    }

    /** set: completes the future with the value; false when it was already complete. */
    public boolean v(Object value) {
        return set(value);
    }

    /** setException: fails the future; false when it was already complete. */
    public boolean s(Throwable throwable) {
        return setException(throwable);
    }
}
