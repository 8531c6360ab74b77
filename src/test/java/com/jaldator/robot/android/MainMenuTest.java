/*
 * Robolectric tests of the main menu as the user meets it. They check that the four mode buttons
 * slide into place, that the privacy button starts a view intent, and that a denied Bluetooth
 * permission shows a dialog instead of scanning. Each test starts a fresh stub phone and lets time
 * run, so the screen's animations have finished before its actors are read.
 */
package com.jaldator.robot.android;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.jaldator.robot.android.screen.MainMenu;
import com.jaldator.robot.android.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.jaldator.robot.android.stubs.Phone.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void startsOnTheMainMenuWithItsButtonsSlidIn() {
        Phone phone = Phone.start();
        phone.run(1.5f);
        MainMenu menu = (MainMenu) phone.screen();
        // The buttons are listed bottom to top. After 1.5 s of sliding, each must stand higher
        // than the one before it; top starts at 0, so the first only has to be above the stage's
        // bottom edge.
        float top = 0;
        for (String name : new String[]{"self_btn", "gyro_btn", "real_time_btn", "programming_btn"}) {
            ImageButton button = field(menu, name);
            assertTrue(name + " slid up", button.getY() > top);
            top = button.getY();
        }
        ImageButton bt = field(menu, "bt_btn");
        // Nothing is connected at start, so the Bluetooth button must show its off style.
        assertSame(field(menu, "bt_style_off"), bt.getStyle());
    }

    @Test
    public void privacyPolicyOpensThePrivacyPage() {
        Phone phone = Phone.start();
        phone.run(0.5f);
        TextButton privacy = field(phone.screen(), "privacy");
        phone.tap(privacy);
        // The intent must be a plain ACTION_VIEW of the privacy page's address, handled outside
        // the app.
        Intent intent = shadowOf(phone.launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://vendor.example/privacy/", intent.getDataString());
    }

    @Test
    public void bluetoothWithAPermissionDeniedShowsTheDialogAndDoesNotScan() {
        // BLUETOOTH_SCAN is the permission this test denies; a tap on the Bluetooth button must
        // then bring up the settings dialog.
        Phone phone = Phone.start(Manifest.permission.BLUETOOTH_SCAN);
        phone.run(1f);
        phone.tap(field(phone.screen(), "bt_btn"));
        phone.run(0.5f);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Permissions denied, enable required permissions in Settings app", message.getText().toString());
        // No scan callback may be registered with the shadow LE scanner, which shows that no scan
        // was started.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
