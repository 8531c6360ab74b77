package com.jaldator.robot.android.controls;

/**
 * What the game asks of the phone outside libGDX.
 */
public interface ActionResolver {

    void openBLESettings();

    void openExternalCamera();
}
