/*
 * Shows the back camera's preview on a SurfaceView added below the translucent GL view. The public
 * methods return at once and post their work to the UI thread, where views may be changed. The
 * camera itself is opened only when the surface's surfaceCreated callback arrives and is released
 * on stop or when the surface goes away. isReady turns true only after that open has succeeded, so
 * a preview started earlier shows nothing. Every method that touches the fields synchronizes on
 * this object, since calls come from the game thread, the UI thread and the surface callbacks.
 */
package com.jaldator.robot.android.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidGraphics;

import java.io.IOException;

/**
 * The phone's back camera (android.hardware.Camera) previewing on a SurfaceView placed behind the
 * translucent GL view.
 */
public class AndroidDeviceCameraControl implements DeviceCameraControl, SurfaceHolder.Callback {

    private final AndroidApplication activity;
    private SurfaceView cameraSurface;
    /**
     * Opened in surfaceCreated and released on stop or surface loss; isReady reports whether it is
     * held.
     */
    private Camera camera;

    public AndroidDeviceCameraControl(AndroidApplication activity) {
        this.activity = activity;
    }

    @Override
    public synchronized void prepareCameraAsync() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prepareCamera();
            }
        });
    }

    private synchronized void prepareCamera() {
        // A second prepare while a surface exists is ignored, so only one SurfaceView is ever
        // added.
        if (cameraSurface != null) return;
        cameraSurface = new SurfaceView(activity);
        cameraSurface.getHolder().addCallback(this);
        // Added to the content, then the GL view is brought back in front of it.
        activity.addContentView(cameraSurface, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((AndroidGraphics) activity.getGraphics()).getView().bringToFront();
    }

    @Override
    public synchronized boolean isReady() {
        return camera != null;
    }

    @Override
    public synchronized void startPreviewAsync() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startPreview();
            }
        });
    }

    private synchronized void startPreview() {
        // Does nothing until surfaceCreated has opened the camera; a start posted before that is
        // not repeated later.
        if (camera != null) {
            camera.startPreview();
        }
    }

    @Override
    public synchronized void stopPreviewAsync() {
        if (cameraSurface == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopPreview();
            }
        });
    }

    private synchronized void stopPreview() {
        // The camera is released before the view is removed. Removing the view destroys its
        // surface, and the release in surfaceDestroyed then finds camera already null.
        releaseCamera();
        if (cameraSurface != null) {
            ViewGroup parent = (ViewGroup) cameraSurface.getParent();
            if (parent != null) {
                parent.removeView(cameraSurface);
            }
            cameraSurface = null;
        }
    }

    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        // A surface callback that arrives after stopPreview has cleared the field must not reopen
        // the camera.
        if (cameraSurface == null) return;
        try {
            // Camera.open() takes the first back-facing camera and throws RuntimeException when it
            // is busy or unavailable. On any failure the camera is released and left null, so
            // isReady stays false.
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
        } catch (IOException | RuntimeException e) {
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /**
     * Not synchronized itself: it is only called from stopPreview and surfaceDestroyed, which both
     * hold the lock.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
