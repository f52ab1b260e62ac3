package O0;

/**
 * Kotlin's view of the Android API level (JDK7PlatformImplementations.ReflectSdkVersion) under
 * another name: Build.VERSION.SDK_INT, or null when not on Android.
 */
public final class PlatformVersion {
    public static final Integer sdkVersion;

    static {
        Integer version = null;
        try {
            Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            if (value instanceof Integer) {
                version = (Integer) value;
            }
        } catch (Throwable ignored) {
        }
        sdkVersion = version != null && version > 0 ? version : null;
    }

    private PlatformVersion() {
    }
}
