/*
 * Holds one shared, fixed pool of three threads for background work.
 */
package app.car;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class WorkerPool {
    public static final ExecutorService executor = Executors.newFixedThreadPool(3);
}
