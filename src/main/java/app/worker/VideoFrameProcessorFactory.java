/*
 * Static initialization passes the reflective factory supplier to IoUtils.memoize.
 */
package app.worker;

import app.util.IoUtils;
import media.FrameProcessorFactory;

public final class VideoFrameProcessorFactory implements FrameProcessorFactory {
    static {
        IoUtils.memoize(new NewObjectProvider(0));
    }
}
