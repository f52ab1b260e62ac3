/*
 * Connects a TextureView's surface lifecycle to the CarActivity's mirroring. When a texture
 * becomes available, it is wrapped in a Surface that is stored on the activity, and the mirror
 * restarts. A size change restarts the mirror again. When the texture is destroyed, the mirror
 * stream is detached before the Surface is released and the field is cleared.
 */
package app.car.ui;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import app.lang.Checks;
import com.obtevan.kalaamscar.screen.CarActivity;

public final class SurfaceListener implements TextureView.SurfaceTextureListener {
    public final CarActivity activity;

    public SurfaceListener(CarActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Checks.checkParameter(surfaceTexture, "texture");
        CarActivity activity = this.activity;
        // A new Surface is created each time a texture becomes available, and
        // onSurfaceTextureDestroyed releases it.
        activity.surface = new Surface(surfaceTexture);
        CarActivity.restartMirror(activity);
        activity.refreshUi();
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Checks.checkParameter(surfaceTexture, "texture");
        CarActivity activity = this.activity;
        MirrorStream mirrorStream = activity.mirrorStream;
        if (mirrorStream != null) {
            // The stream is given a null surface first, so it no longer holds the Surface that is
            // released just below.
            mirrorStream.updateSurface(false, null);
        }
        Surface surface = activity.surface;
        if (surface != null) {
            surface.release();
        }
        activity.surface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself; nothing here
        // draws to it afterwards.
        return true;
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Checks.checkParameter(surfaceTexture, "texture");
        CarActivity.restartMirror(this.activity);
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        Checks.checkParameter(surfaceTexture, "texture");
    }
}
