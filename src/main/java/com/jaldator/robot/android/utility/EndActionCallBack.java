/*
 * Declares two no-argument notifications, one named for an action ending and one for a sequence
 * ending.
 */
package com.jaldator.robot.android.utility;

public interface EndActionCallBack {

    void endAction();

    void endSequence();
}
