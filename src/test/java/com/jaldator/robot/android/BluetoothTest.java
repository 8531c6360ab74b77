/*
 * Robolectric tests of the robot's Bluetooth flow as a user sees it. A stub phone runs the game
 * and taps its actors, and a stub robot in range answers scans and connections. The shared connect
 * and disconnect helpers work the Bluetooth button of whichever screen is showing, and the
 * programming tests reuse them. They check the scan overlay, the single listed device, the robot's
 * own state and the button's on or off style. The times passed to run let each animation, scan or
 * connection finish before the checks that depend on it.
 */
package com.jaldator.robot.android;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.provider.Settings;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.jaldator.robot.android.screen.ProgrammingSelf;
import com.jaldator.robot.android.screen.RealTime;
import com.jaldator.robot.android.screen.RealTimeGyro;
import com.jaldator.robot.android.stubs.Phone;
import com.jaldator.robot.android.stubs.Robot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import it.jaldator.robot.R;

import static com.jaldator.robot.android.stubs.Phone.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * Scans from the screen showing, taps the one robot listed and waits for the connection.
     */
    static void connect(Phone phone, Robot robot) {
        // Screen fields are read by name through Phone.field, so renaming a field in a screen
        // breaks these tests.
        Object screen = phone.screen();
        phone.tap(field(screen, "bt_btn"));
        // Half a second in, the scan overlay must be fully shown; the following 9.5 s make ten
        // seconds in all, the time after which the no-robot test expects the scan to have ended.
        phone.run(0.5f);
        assertEquals("scan overlay shows", 1f, ((Image) field(screen, "back_scan")).getColor().a, 0.01f);
        phone.run(9.5f);
        VerticalGroup devices = field(screen, "vertical_devices");
        assertEquals(1, devices.getChildren().size);
        phone.tap(rowButton(devices));
        // 1.5 s lets the connection come up and the button change before the robot and the
        // button's style are checked.
        phone.run(1.5f);
        assertTrue(robot.isConnected());
        assertSame(field(screen, "bt_style_on"), ((ImageButton) field(screen, "bt_btn")).getStyle());
    }

    static ImageButton rowButton(VerticalGroup devices) {
        // A device row is a group whose first child is a container holding the tappable
        // ImageButton as its first child; if the screens build rows differently, this path must
        // change with them.
        Group container = (Group) ((Group) devices.getChildren().first()).getChildren().first();
        return (ImageButton) container.getChildren().first();
    }

    static void disconnect(Phone phone, Robot robot) {
        Object screen = phone.screen();
        phone.tap(field(screen, "bt_btn"));
        // The same button disconnects while connected; half a second is enough for the robot to
        // drop the link and the button to switch back.
        phone.run(0.5f);
        assertFalse(robot.isConnected());
        assertSame(field(screen, "bt_style_off"), ((ImageButton) field(screen, "bt_btn")).getStyle());
    }

    @Test
    public void mainMenuFindsConnectsToAndLeavesTheRobot() {
        Phone phone = Phone.start();
        Robot robot = Robot.inRangeOf(phone);
        phone.run(1f);
        connect(phone, robot);
        disconnect(phone, robot);
    }

    @Test
    public void aConnectionLostWithAnErrorTurnsTheButtonOffAndShowsTheAlert() {
        Phone phone = Phone.start();
        Robot robot = Robot.inRangeOf(phone);
        phone.run(1f);
        connect(phone, robot);
        robot.dropConnection(8);
        phone.run(0.3f);
        assertSame(field(phone.screen(), "bt_style_off"), ((ImageButton) field(phone.screen(), "bt_btn")).getStyle());
        assertNull("a timeout is no error", ShadowAlertDialog.getLatestAlertDialog());

        connect(phone, robot);
        robot.dropConnection(133);
        phone.run(0.3f);
        assertSame(field(phone.screen(), "bt_style_off"), ((ImageButton) field(phone.screen(), "bt_btn")).getStyle());
        assertEquals("Oops, an error occurred!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void noRobotInRangeEndsTheScanWithTheAlert() {
        Phone phone = Phone.start();
        phone.run(1f);
        phone.tap(field(phone.screen(), "bt_btn"));
        // Ten seconds with no robot in range: the scan overlay must have faded out, and the alert
        // must show the Bluetooth-off icon.
        phone.run(10f);
        assertEquals(0f, ((Image) field(phone.screen(), "back_scan")).getColor().a, 0.01f);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oops, an error occurred!", shadowOf(alert).getTitle().toString());
        assertEquals(R.drawable.bt_off, shadowOf(alert).getIconId());
    }

    @Test
    public void bluetoothOffAsksToOpenTheSettingsAndResumeHidesTheOverlay() {
        Phone phone = Phone.start(false);
        phone.run(1f);
        Stage stage = ((Actor) field(phone.screen(), "back_scan")).getStage();
        Dialog dialog = null;
        // The last Dialog among the stage's actors is taken; if none is there, the next line
        // throws NullPointerException and the test fails.
        for (Actor actor : stage.getActors()) {
            if (actor instanceof Dialog) dialog = (Dialog) actor;
        }
        TextButton open = (TextButton) dialog.getButtonTable().getChildren().first();
        assertTrue(open.getText().toString().startsWith("Bluetooth\nDisabled!\n\nClick Here\nto open settings"));
        phone.tap(open);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(phone.launcher).getNextStartedActivity().getAction());

        // With the adapter switched on, leaving the app and coming back must, half a second after
        // resume, hide the overlay and clear the screen's no_BLE flag.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        phone.leaveAndReturn();
        phone.run(0.5f);
        assertEquals(0f, ((Image) field(phone.screen(), "back_scan")).getColor().a, 0.01f);
        assertFalse(field(phone.screen(), "no_BLE"));
    }

    @Test
    public void theDrivingAndProgrammingScreensScanConnectAndDisconnect() {
        Phone phone = Phone.start();
        Robot robot = Robot.inRangeOf(phone);
        phone.run(1f);
        String[] buttons = {"real_time_btn", "gyro_btn", "programming_btn"};
        Class<?>[] screens = {RealTime.class, RealTimeGyro.class, ProgrammingSelf.class};
        // Each of the three screens gets its own scan, connect and disconnect; between them the
        // main menu is set directly on the game rather than through a button of the screen.
        for (int i = 0; i < buttons.length; i++) {
            phone.tap(field(phone.screen(), buttons[i]));
            phone.run(1f);
            assertSame(screens[i], phone.screen().getClass());
            connect(phone, robot);
            disconnect(phone, robot);
            phone.game.setScreen(new com.jaldator.robot.android.screen.MainMenu(phone.game));
            phone.run(1f);
        }
    }
}
