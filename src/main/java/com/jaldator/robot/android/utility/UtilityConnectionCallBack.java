/*
 * Listener with four no-argument or list-carrying notifications for device connection events;
 * listDevice passes a raw List.
 */
package com.jaldator.robot.android.utility;

import java.util.List;

public interface UtilityConnectionCallBack {

    void deviceConnected();

    void deviceDisconnected();

    void listDevice(List list);

    void noDeviceFound();
}
