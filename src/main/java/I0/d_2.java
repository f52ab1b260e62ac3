package I0;

import java.io.Serializable;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/**
 * kotlin.SynchronizedLazyImpl (lazy { }) under its shrunk name: the value is computed by the
 * initializer on first use, once, and a() (getValue) returns it.
 */
public final class d_2 implements Lazy<Object>, Serializable {
    private final Lazy<Object> lazy;

    public d_2(Function0<?> initializer) {
        this.lazy = LazyKt.<Object>lazy(initializer);
    }

    /** getValue(). */
    public Object a() {
        return lazy.getValue();
    }

    @Override
    public Object getValue() {
        return lazy.getValue();
    }

    @Override
    public boolean isInitialized() {
        return lazy.isInitialized();
    }

    @Override
    public String toString() {
        return lazy.toString();
    }
}
