/*
 * A single-method source of a ListenableFuture.
 */
package app.car.internal;

import com.google.common.util.concurrent.ListenableFuture;

public interface FutureSupplier {
    ListenableFuture run();
}
