/*
 * Shows a camera preview in a SurfaceView child, fitted inside this view at the preview's aspect
 * ratio with even bars on two sides. setCamera releases any previous camera, stores the new one
 * and starts its preview on the child's holder. onLayout reads the preview size and centers the
 * child, flipping the ratio for orientations of 90 and 270 degrees. The surface callbacks start
 * the preview when the surface is created or changes, and release the camera when it is destroyed,
 * so this view owns the camera from the moment setCamera is called.
 */
package com.jalvero.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.jalvero.utils.Logger;

import java.io.IOException;

public class CameraPreviewSurface extends ViewGroup implements SurfaceHolder.Callback {
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private Camera camera;
    private int displayOrientation;

    public CameraPreviewSurface(Context context) {
        super(context);
        initSurface(context);
    }

    public CameraPreviewSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSurface(context);
    }

    public CameraPreviewSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSurface(context);
    }

    private void initSurface(Context context) {
        surfaceView = new SurfaceView(context);
        addView(surfaceView);

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Older Android versions need this setting for camera preview; newer versions set it
        // automatically.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void setCamera(Camera camera, int displayOrientation) {
        // Passing the same camera again does nothing, so a new displayOrientation alone is not
        // applied.
        if (this.camera != camera) {
            // The previous camera is stopped and released, and the caller must not use it
            // afterwards; passing null only releases.
            releaseCamera();
            this.camera = camera;
            this.displayOrientation = displayOrientation;

            if (this.camera != null) {
                // Asks for a new layout pass so onLayout can size the child to the new camera's
                // preview.
                requestLayout();
                try {
                    this.camera.setPreviewDisplay(surfaceHolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // This runs even when setPreviewDisplay threw above.
                this.camera.startPreview();
            }
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Lays out on every pass (setCamera's requestLayout keeps the bounds) while the SurfaceView
        // is the sole child. The child's bounds are in this view's own coordinates.
        if (getChildCount() == 1) {
            if (camera != null) {
                Camera.Parameters params = camera.getParameters();
                Camera.Size size = params.getPreviewSize();

                // Example: a 1280x720 preview gives a ratio of 1.778, and at 90 degrees it becomes
                // 0.5625, because the image is shown rotated.
                float previewRatio = (float)size.width / size.height;
                if (displayOrientation == 90 || displayOrientation == 270) {
                    previewRatio = 1 / previewRatio;
                }

                float selfRatio = (float) (r - l) / (b - t);
                // Example: a 1080x1920 view has a ratio of 0.5625. A preview ratio of 0.75 is
                // wider, so the child is 1080/0.75 = 1440 tall, space is (1920-1440)/2 = 240, and
                // the child spans from 240 to 1680 vertically.
                if (previewRatio > selfRatio) {
                    int space = (int) ((b - t - (r - l) / previewRatio) / 2.0f);
                    getChildAt(0).layout(0, space, r - l, b - t - space);
                } else {
                    // Here the preview is narrower than the view, so the leftover width is split
                    // into equal bars on the left and right.
                    int space = (int) ((r - l - previewRatio * (b - t)) / 2.0f);
                    getChildAt(0).layout(space, 0, r - l - space, b - t);
                }

            } else {
                // With no camera, the child gets zero height, so nothing is visible.
                getChildAt(0).layout(0, 0, r - l, 0);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // If no camera has been set yet, this throws, and the error is caught and logged.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Logger.log("CameraPreviewView", "Error setting camera preview: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera != null) {
            camera.startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Once the surface is gone, the camera is released, and setCamera must be given a newly
        // opened camera before the preview can show again.
        releaseCamera();
    }
}
