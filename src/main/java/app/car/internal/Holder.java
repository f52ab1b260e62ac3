/*
 * Wraps a CallerInfo as a ClientCallback whose equality and hash come only from the wrapped value,
 * so holders around equal callers compare equal and hash alike.
 */
package app.car.internal;

import java.util.Objects;

import compat.CallerInfo;
import util.ObjectUtil;

public final class Holder implements ClientCallback {
    public final CallerInfo wrapped;

    public Holder(final CallerInfo wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Exact class check: any other ClientCallback type is never equal.
        if (o.getClass() != Holder.class) {
            return false;
        }
        final ClientCallback other = (ClientCallback)o;
        return ObjectUtil.areEqual(this.wrapped, ((Holder)other).wrapped);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.wrapped);
    }
}
