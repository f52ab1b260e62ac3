/*
 * Provider whose get builds a new object on every call, chosen by kind: a reflectively created
 * frame processor factory, a wrapped single-thread executor, a BufferPolicy over a new
 * BufferAllocator, or a random Base64 token. Any other kind throws IllegalStateException.
 */
package app.worker;

import android.util.Base64;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import analytics.SessionIds;
import loading.BufferPolicy;
import media.FrameProcessorFactory;
import memory.BufferAllocator;
import supply.Provider;

public final class NewObjectProvider implements Provider {
    public final int kind;

    public NewObjectProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        return switch (this.kind) {
            case 0 -> {
                // Loaded reflectively so the effect module stays optional.
                try {
                    Class<?> builderClass = Class.forName("androidx.media3.effect.DefaultVideoFrameProcessor$Factory$Builder");
                    Object builder = builderClass.getConstructor().newInstance();
                    Object factory = builderClass.getMethod("build").invoke(builder);
                    Objects.requireNonNull(factory);
                    yield (FrameProcessorFactory) factory;
                } catch (Exception e) {
                    // Any reflection failure, including a missing class or constructor, is
                    // rethrown as IllegalStateException.
                    throw new IllegalStateException(e);
                }
            }
            case 1 -> {
                ExecutorService executorServiceNewSingleThreadExecutor = Executors.newSingleThreadExecutor();
                // The single-thread executor is wrapped in one of three adapters, chosen by its
                // runtime type and checked in the order written.
                yield executorServiceNewSingleThreadExecutor instanceof com.google.common.util.concurrent.A_2
                        ? (com.google.common.util.concurrent.A_2) executorServiceNewSingleThreadExecutor
                        : executorServiceNewSingleThreadExecutor instanceof ScheduledExecutorService
                        ? new com.google.common.util.concurrent.E_2((ScheduledExecutorService) executorServiceNewSingleThreadExecutor)
                        : new com.google.common.util.concurrent.B_2(executorServiceNewSingleThreadExecutor);
            }
            case 2 -> new BufferPolicy(new BufferAllocator(), 50000, 50000, 2500, 5000);
            case 3 -> {
                // Twelve random bytes come from the shared SessionIds.random. Twelve is a multiple
                // of three, so the Base64 text needs no padding.
                byte[] tokenBytes = new byte[12];
                SessionIds.random.nextBytes(tokenBytes);
                yield Base64.encodeToString(tokenBytes, Base64.URL_SAFE | Base64.NO_WRAP);
            }
            default -> throw new IllegalStateException();
        };
    }
}
