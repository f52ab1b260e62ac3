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

    public SurfaceListener(CarActivity carActivity) {
        this.activity = carActivity;
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2) {
        Checks.checkParameter(surfaceTexture, "texture");
        CarActivity carActivity = this.activity;
        // A new Surface is created each time a texture becomes available, and
        // onSurfaceTextureDestroyed releases it.
        carActivity.surface = new Surface(surfaceTexture);
        CarActivity.restartMirror(carActivity);
        carActivity.refreshUi();
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Checks.checkParameter(surfaceTexture, "texture");
        CarActivity carActivity = this.activity;
        MirrorStream mirrorStream = carActivity.mirrorStream;
        if (mirrorStream != null) {
            // The stream is given a null surface first, so it no longer holds the Surface that is
            // released just below.
            mirrorStream.updateSurface(false, null);
        }
        Surface surface = carActivity.surface;
        if (surface != null) {
            surface.release();
        }
        carActivity.surface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself; nothing here
        // draws to it afterwards.
        return true;
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {
        Checks.checkParameter(surfaceTexture, "texture");
        CarActivity.restartMirror(this.activity);
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        Checks.checkParameter(surfaceTexture, "texture");
    }
}
