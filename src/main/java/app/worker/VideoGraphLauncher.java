/*
 * Starts a graph built reflectively from the owner factory: the named class is constructed with
 * owner, and its launch is called by name. Any failure becomes a
 * FrameProcessingException, which rethrow passes on unchecked, so launch declares no checked
 * exceptions.
 */
package app.worker;

import media.FrameProcessingException;
import media.FrameProcessorFactory;

public final class VideoGraphLauncher {
    public final VideoFrameProcessorFactory owner;

    public VideoGraphLauncher(VideoFrameProcessorFactory factory) {
        this.owner = factory;
    }

    public final void launch() {
        try {
            try {
                Object graph = Class.forName("androidx.media3.effect.PreviewingSingleInputVideoGraph$Factory")
                        .getConstructor(FrameProcessorFactory.class).newInstance(this.owner);
                graph.getClass().getMethod("launch").invoke(graph);
            } catch (Exception e2) {
                int code = FrameProcessingException.defaultCode;
                throw e2 instanceof FrameProcessingException ? (FrameProcessingException) e2 : new FrameProcessingException(e2);
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
