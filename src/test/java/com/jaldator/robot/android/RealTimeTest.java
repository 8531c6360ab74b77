/*
 * Robolectric tests of the real-time driving screens, run through the Phone and Robot stubs and
 * checked by the text commands the robot receives. Most tests start the phone with a robot in
 * range and open a screen by tapping a main-menu button. They then connect over Bluetooth, act on
 * the screen, and compare what arrived after a size count taken just before the action. The phone
 * and robot fields are set by startNearTheRobot and shared by the helpers. The camera test starts
 * only the phone and runs the camera control directly.
 */
package com.jaldator.robot.android;

import android.hardware.Camera;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.jaldator.robot.android.camera.DeviceCameraControl;
import com.jaldator.robot.android.screen.MainMenu;
import com.jaldator.robot.android.screen.RealTime;
import com.jaldator.robot.android.screen.RealTimeGyro;
import com.jaldator.robot.android.screen.RealTimeMenu;
import com.jaldator.robot.android.stubs.Phone;
import com.jaldator.robot.android.stubs.Robot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import static com.jaldator.robot.android.stubs.Phone.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RealTimeTest {

    private Phone phone;
    private Robot robot;

    /**
     * The robot must be placed after the phone starts, since it is put in range of that phone; the
     * one second of frames lets the main menu come up before any tap.
     */
    private void startNearTheRobot() {
        phone = Phone.start();
        robot = Robot.inRangeOf(phone);
        phone.run(1f);
    }

    /**
     * The button is looked up by field name on whichever screen shows now, then a second of frames
     * lets the next screen take over.
     */
    private void open(String menuButton) {
        phone.tap(field(phone.screen(), menuButton));
        phone.run(1f);
    }

    /**
     * What the robot received since it had received count values.
     */
    private List<String> sentSince(int count) {
        List<String> all = robot.receivedText();
        // This is a view over the list from index count on, so count must not exceed what the
        // robot has received.
        return all.subList(count, all.size());
    }

    /**
     * Choice i of a screen's sound or LED pane.
     */
    static ImageButton choice(Object screen, String pane, int i) {
        // This walks a fixed layout: the pane's actor holds one group per choice, whose first
        // child is a table whose first child is the button.
        Group choices = (Group) ((ScrollPane) field(screen, pane)).getActor();
        Group table = (Group) ((Group) choices.getChildren().get(i)).getChildren().first();
        return (ImageButton) table.getChildren().first();
    }

    private List<String> drive(ImageButton arrow, float seconds) {
        // The size of received() is used as an index into receivedText(), so the two lists must
        // grow together.
        int before = robot.received().size();
        phone.touchDown(arrow);
        phone.run(seconds);
        phone.touchUp(arrow);
        // The extra half second lets the command sent on release arrive before the slice is taken.
        phone.run(0.5f);
        return sentSince(before);
    }

    @Test
    public void holdingAnArrowDrivesAtTheSpeedShownUntilReleased() {
        startNearTheRobot();
        open("real_time_btn");
        BluetoothTest.connect(phone, robot);
        RealTime screen = (RealTime) phone.screen();
        ImageButton forward = field(screen, "forward_btn");

        List<String> sent = drive(forward, 1.15f);
        int repeats = Collections.frequency(sent, "12D0S3");
        // At 1.15 s with one send every 115 ms about 10 repeats are expected; the range 8 to 11
        // allows for time advancing in whole frames.
        assertTrue("every 115 ms: " + repeats, repeats >= 8 && repeats <= 11);
        assertEquals("12D5S3", sent.get(sent.size() - 1));
        assertEquals(1, Collections.frequency(sent, "12D5S3"));
        int after = robot.received().size();
        phone.run(0.5f);
        // No command may arrive after the release command.
        assertEquals("the repeats end", after, robot.received().size());

        for (int i = 0; i < 4; i++) phone.tap(field(screen, "decrease_speed_btn"));
        // After these taps the label reads 1, and the next drive sends S0; at 2 it sends S1 and at
        // 4 S3, so the S digit is the shown speed minus one.
        assertEquals("1", field(screen, "current_speed_str"));
        sent = drive((ImageButton) field(screen, "left_btn"), 0.3f);
        assertTrue(sent.contains("12D2S0"));
        phone.tap(field(screen, "increase_speed_btn"));
        assertEquals("2", field(screen, "current_speed_str"));
        sent = drive((ImageButton) field(screen, "back_btn"), 0.3f);
        assertTrue(sent.contains("12D1S1"));
        for (int i = 0; i < 3; i++) phone.tap(field(screen, "increase_speed_btn"));
        assertEquals("4", field(screen, "current_speed_str"));
        sent = drive((ImageButton) field(screen, "right_btn"), 0.3f);
        assertTrue(sent.contains("12D3S3"));
    }

    @Test
    public void soundsLedsHomeAndBackOnBothDrivingScreens() {
        startNearTheRobot();
        // The texture count is taken on the main menu, so each driving screen must give back
        // everything it loads once it is left.
        int textures = Texture.getNumManagedTextures();
        open("real_time_btn");
        phone.tap(choice(phone.screen(), "scrollPane_sound", 0));
        assertTrue("nothing is sent while not connected", robot.received().isEmpty());

        BluetoothTest.connect(phone, robot);
        for (String screenButton : new String[]{"real_time_btn", "gyro_btn"}) {
            // The first pass is already on the real-time screen; the second opens gyro from the
            // main menu the first pass returned to.
            if (screenButton.equals("gyro_btn")) open(screenButton);
            Object screen = phone.screen();
            int before = robot.received().size();
            phone.tap(choice(screen, "scrollPane_sound", 0));
            phone.tap(choice(screen, "scrollPane_sound", 1));
            phone.tap(field(screen, "leds_btn"));
            phone.tap(choice(screen, "scrollPane_led", 0));
            phone.tap(choice(screen, "scrollPane_led", 2));
            if (screenButton.equals("real_time_btn")) {
                phone.pressBack();
            } else {
                phone.tap(field(screen, "home_btn"));
            }
            phone.run(0.5f);
            // One command per tap in tap order, with nothing sent by pressing back or home.
            assertEquals(List.of("561E", "562E", "781", "783", "784"), sentSince(before));
            assertSame(MainMenu.class, phone.screen().getClass());
            assertEquals("the screen left released what it loaded", textures, Texture.getNumManagedTextures());
        }
    }

    private static String arrow(Object screen, String image) {
        TextureRegionDrawable drawable = (TextureRegionDrawable) ((Image) field(screen, image)).getDrawable();
        // Only the atlas region name shows whether the active or idle arrow icon is drawn.
        return ((TextureAtlas.AtlasRegion) drawable.getRegion()).name;
    }

    @Test
    public void tiltingThePhoneDrivesTheRobotOnTheGyroScreen() {
        startNearTheRobot();
        open("gyro_btn");
        BluetoothTest.connect(phone, robot);
        RealTimeGyro screen = (RealTimeGyro) phone.screen();
        // A pitch of 30 with no roll is the neutral hold that the tilts below are compared
        // against.
        phone.hold(30, 0);
        phone.run(0.4f);
        // Each pair is pitch then roll; less pitch drives forward, more drives back, and roll
        // picks left or right.
        double[][] tilts = {{10, 0}, {30, 20}, {30, -20}, {60, 0}};
        String[] commands = {"12D0S3", "12D2S3", "12D3S3", "12D1S3"};
        String[][] arrows = {{"forward_img", "icon_arrow_F_active"}, {"left_img", "icon_arrow_L_active"},
                {"right_img", "icon_arrow_R_active"}, {"back_img", "icon__arrow_B_active"}};
        for (int i = 0; i < tilts.length; i++) {
            int before = robot.received().size();
            phone.hold(tilts[i][0], tilts[i][1]);
            phone.run(0.4f);
            assertTrue(commands[i] + " in " + sentSince(before), sentSince(before).contains(commands[i]));
            assertEquals(arrows[i][1], arrow(screen, arrows[i][0]));
        }
        // Going back to the neutral hold must send one command starting 12D5, then nothing more,
        // and bring the back arrow back to its idle icon.
        phone.hold(30, 0);
        phone.run(0.4f);
        int stopped = robot.received().size();
        assertTrue(robot.receivedText().get(stopped - 1).startsWith("12D5"));
        phone.run(0.5f);
        assertEquals(stopped, robot.received().size());
        assertEquals("icon_arrow_B", arrow(screen, "back_img"));
    }

    @Test
    public void realTimeMenuOpensBothModesHomeAndConnects() {
        startNearTheRobot();
        String[] buttons = {"normal_btn", "gyro_btn", "home_btn"};
        Class<?>[] screens = {RealTime.class, RealTimeGyro.class, MainMenu.class};
        for (int i = 0; i < buttons.length; i++) {
            // A new menu is set on each pass because the tap before moved to another screen.
            phone.game.setScreen(new RealTimeMenu(phone.game, phone.game.deviceCameraControl, phone.game.deviceCamera2Control));
            phone.run(0.5f);
            phone.tap(field(phone.screen(), buttons[i]));
            phone.run(0.5f);
            assertSame(screens[i], phone.screen().getClass());
        }
        phone.game.setScreen(new RealTimeMenu(phone.game, phone.game.deviceCameraControl, phone.game.deviceCamera2Control));
        phone.run(0.5f);
        // Connecting must also work from the menu screen.
        BluetoothTest.connect(phone, robot);
    }

    @Test
    public void theCameraControlStartsAndStopsAPreviewOnThePhonesCamera() {
        phone = Phone.start();
        DeviceCameraControl control = phone.game.deviceCameraControl;
        // Stopping first means the test begins from a stopped control, whatever the launch did.
        control.stopPreviewAsync();
        control.prepareCameraAsync();
        // The async calls take effect only once a frame lets the main looper run.
        phone.frame();
        assertTrue(control.isReady());
        Camera camera = field(control, "camera");
        control.startPreviewAsync();
        phone.frame();
        assertTrue(shadowOf(camera).isPreviewing());
        control.stopPreviewAsync();
        phone.frame();
        assertFalse(shadowOf(camera).isPreviewing());
        // Stopping also releases the camera and leaves the control not ready.
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(control.isReady());
    }
}
