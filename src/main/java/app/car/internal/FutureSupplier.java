/*
 * A single-method source of a ListenableFuture. TaskRunnable's kind 0 calls run and attaches a
 * completion listener to the returned future.
 */
package app.car.internal;

import com.google.common.util.concurrent.ListenableFuture;

public interface FutureSupplier {
    ListenableFuture run();
}
