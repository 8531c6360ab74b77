package com.jaldator.robot.android.camera;

/**
 * The phone's camera preview behind the game view. Each call returns at once; the work is done
 * on the UI thread.
 */
public interface DeviceCameraControl {

    void prepareCameraAsync();

    boolean isReady();

    void startPreviewAsync();

    /**
     * Does nothing while no preview is prepared or running.
     */
    void stopPreviewAsync();
}
