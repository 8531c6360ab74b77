package com.jaldator.robot.android.stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on the phone stand-in, draws its first seconds and prints the screen that shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Phone phone = Phone.start();
        phone.run(3);
        System.out.println("Screen showing: " + phone.screen().getClass().getSimpleName());
    }
}
