/*
 * SurfaceView that binds the given camera to its own surface and starts the preview each time the
 * surface is created or changes size.
 */
package com.peldelin.u71403p135068.embedded.CameraPlugin;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera preview on its surface
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera = null;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        startPreview(holder);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Runs on both create and change, so the holder is bound again after a resize; any failure
     * here is only logged, not rethrown.
     */
    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.w(CameraPreview.class.getSimpleName(), "Cannot start camera preview: " + e.getMessage());
        }
    }
}
