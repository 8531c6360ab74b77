/*
 * Lazily created singleton holding one Activity, which Utility uses to open SharedPreferences, so
 * setContext must run before those reads or writes.
 */
package com.jaldator.robot.android.utility;

import android.app.Activity;

public class ContextApplication {

    private static ContextApplication mInstance;
    Activity context;

    public static ContextApplication getInstance(){
        if(mInstance == null) {
            mInstance = new ContextApplication();
        }
        return mInstance;
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    public Activity getContext() {
        return this.context;
    }
}
