package N0;

import java.lang.reflect.Method;

/**
 * Kotlin's reflective handle on Throwable.addSuppressed (JDK7PlatformImplementations.ReflectThrowable)
 * under another name: the method, or null where the platform lacks it.
 */
public final class SuppressedAccess {
    public static final Method addSuppressedMethod;

    static {
        Method found = null;
        try {
            found = Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (Throwable ignored) {
        }
        addSuppressedMethod = found;
    }

    private SuppressedAccess() {
    }
}
