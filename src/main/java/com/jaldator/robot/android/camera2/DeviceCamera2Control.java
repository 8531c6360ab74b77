package com.jaldator.robot.android.camera2;

/**
 * The camera2 control the screens are handed; none of its members is called.
 */
public interface DeviceCamera2Control {
}
