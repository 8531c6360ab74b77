/*
 * Robolectric tests of the programming and self-learning screen, driven as a user would drive it.
 * Buttons are tapped, and the control panel is flung up or down to reach them. List rows are
 * scrolled into view and dragged, and sequences are saved, reloaded and played on a stub robot.
 * open starts a fresh phone with a robot in range and enters a mode from the main menu, and
 * connect reuses the Bluetooth test's helper. Checks read the screen's private fields by name,
 * compare the action list through names, and compare packets the robot received only on their
 * leading bytes.
 */
package com.jaldator.robot.android;

import android.provider.MediaStore;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.jaldator.robot.android.screen.MainMenu;
import com.jaldator.robot.android.screen.ProgrammingSelf;
import com.jaldator.robot.android.screen.Simulation;
import com.jaldator.robot.android.stubs.Phone;
import com.jaldator.robot.android.stubs.Robot;
import com.jaldator.robot.android.utility.ActionRobot;
import com.jaldator.robot.android.utility.SequenceRobot;
import com.jaldator.robot.android.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.jaldator.robot.android.stubs.Phone.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProgrammingTest {

    /**
     * Set by open and replaced by the restart in the save test; every helper works on these three
     * fields.
     */
    Phone phone;
    Robot robot;
    ProgrammingSelf screen;

    void open(String menuButton) {
        phone = Phone.start();
        robot = Robot.inRangeOf(phone);
        // One second lets the main menu settle before its mode button is tapped.
        phone.run(1f);
        phone.tap(field(phone.screen(), menuButton));
        phone.run(1f);
        screen = (ProgrammingSelf) phone.screen();
    }

    void connect() {
        BluetoothTest.connect(phone, robot);
        // The extra 2.5 s let the screen finish reacting to the new connection before the test
        // goes on.
        phone.run(2.5f);
    }

    /**
     * Slides the control panel up (the movement, sound and LED controls show) or down (the list
     * and save buttons show) with a fling, from a point where no control is.
     */
    void panel(boolean up) {
        // Does nothing when the panel is already where it is asked to be.
        if (up == (Boolean) field(screen, "up")) return;
        Stage stage = ((Actor) field(screen, "home_btn")).getStage();
        // The stage is searched row by row, from y 300 up to 150 below its top, in steps of 20
        // across and 10 up, for the first point no listener answers; a fling started on a control
        // would tap that control instead.
        for (float y = 300; y < stage.getHeight() - 150; y += 10) {
            for (float x = 10; x < stage.getWidth(); x += 20) {
                if (!handlesTouch(stage.hit(x, y, true))) {
                    Vector2 at = stage.stageToScreenCoordinates(new Vector2(x, y));
                    // Screen y grows downward, so -250 moves the finger up the screen; the fling
                    // is always 250 pixels long.
                    phone.swipe(at.x, at.y, at.x, at.y + (up ? -250 : 250));
                    phone.run(0.7f);
                    assertEquals(up, field(screen, "up"));
                    return;
                }
            }
        }
        // Reached only when every sampled point lies on a control.
        throw new AssertionError("no free spot to fling from");
    }

    /**
     * A hit counts as handled when the actor or any of its ancestors has a listener, since a
     * listener on a parent would still take the fling; a hit on nothing returns false.
     */
    static boolean handlesTouch(Actor actor) {
        for (; actor != null; actor = actor.getParent()) {
            if (actor.getListeners().size > 0) return true;
        }
        return false;
    }

    /**
     * PANEL_UP lists the buttons visible with the panel up and PANEL_DOWN those visible with it
     * down; add taps any other button where it is.
     */
    static final List<String> PANEL_UP = Arrays.asList("forward_btn", "back_btn", "left_btn", "right_btn", "stop_btn",
            "increase_speed_btn", "decrease_speed_btn", "sounds_btn", "leds_btn");
    static final List<String> PANEL_DOWN = Arrays.asList("current_actions_btn", "saved_actions_btn", "save_sequence_btn");

    /**
     * Taps a button of the screen, sliding the panel first where the button is out of sight.
     */
    void add(String button) {
        if (PANEL_UP.contains(button)) panel(true);
        if (PANEL_DOWN.contains(button)) panel(false);
        phone.tap(field(screen, button));
        phone.run(0.1f);
    }

    void addSound(int i) {
        // Sound buttons sit two to a row: i / 2 picks the row and i % 2 the side, so sound 3 is
        // the right-hand one of the second row.
        Group pair = (Group) ((VerticalGroup) ((ScrollPane) field(screen, "scrollPane_sound")).getActor()).getChildren().get(i / 2);
        Group table = (Group) ((Group) pair.getChildren().get(i % 2)).getChildren().first();
        phone.tap(table.getChildren().first());
        phone.run(0.1f);
    }

    void addLed(int i) {
        List<Stack> leds = field(screen, "led_stack");
        // Each LED is a Stack whose first child is a table holding the button to tap.
        Group table = (Group) leds.get(i).getChildren().first();
        phone.tap(table.getChildren().first());
        phone.run(0.1f);
    }

    List<ActionRobot> actions() {
        return field(screen, "actions");
    }

    /**
     * The program as its rows name it: a move with its speed, STOP, S1, LED1.
     */
    static List<String> names(List<ActionRobot> actions) {
        List<String> names = new ArrayList<>();
        for (ActionRobot a : actions) {
            // A move other than STOP gets its speed appended, so forward at speed 4 reads F4;
            // STOP, sounds and LEDs show their name alone, as in S1 or LED2.
            boolean move = a.getType().equals("m") && !a.getTypeMov().equals("STOP");
            names.add(move ? a.getTypeMov() + a.getSpeed() : a.getTypeMov());
        }
        return names;
    }

    /**
     * Row i of the list, brought into view as the user would: panel down, list scrolled to it.
     */
    Stack row(int i) {
        panel(false);
        Stack row = (Stack) ((VerticalGroup) field(screen, "vertical_actions")).getChildren().get(i);
        ScrollPane list = field(screen, "scrollPane_actions");
        // scrollTo followed by updateVisualScroll jumps the list at once, skipping the scroll
        // animation.
        list.scrollTo(row.getX(), row.getY(), row.getWidth(), row.getHeight());
        list.updateVisualScroll();
        // Drawn once, so that the rows stand where the list now shows them.
        phone.frame();
        return row;
    }

    /**
     * Child number child of row i's stack: 1 the delete table, 3 the row's button, the last the
     * drag handle.
     */
    Actor rowPart(int i, int child) {
        Stack row = row(i);
        // A negative child picks the last child, so callers need not know how many children a row
        // has.
        Group table = (Group) row.getChildren().get(child < 0 ? row.getChildren().size - 1 : child);
        return table.getChildren().first();
    }

    void tapSaved(int i, int child) {
        // Saved rows share the row layout: child 1 loads a sequence and child 3 deletes it, as the
        // save test uses them.
        Group table = (Group) row(i).getChildren().get(child);
        phone.tap(table.getChildren().first());
        phone.run(0.3f);
    }

    List<String> savedNames() {
        List<String> names = new ArrayList<>();
        // Read from the shared Utility instance's saved sequences, not from the screen's rows.
        for (Object s : Utility.getInstance().getArraySequences()) names.add(((SequenceRobot) s).getName());
        return names;
    }

    void save(String name) {
        // The name field is tapped before typing so that it takes the text; save_btn is in neither
        // panel list, so add taps it as it is.
        add("save_sequence_btn");
        phone.run(0.3f);
        phone.tap(field(screen, "name_sequence"));
        phone.typeText(name);
        add("save_btn");
        phone.run(0.3f);
    }

    @Test
    public void buildsAProgramOfMovesSoundsAndLeds() {
        open("programming_btn");
        panel(true);
        add("forward_btn");
        // A speed change applies to the moves added after it, not to the one before: forward goes
        // in at 4, one decrease makes left L3, and three more decreases from 3 stop at 1, so back
        // goes in as B1.
        add("decrease_speed_btn");
        assertEquals("3", ((Label) field(screen, "number_label")).getText().toString());
        add("left_btn");
        add("decrease_speed_btn");
        add("decrease_speed_btn");
        add("decrease_speed_btn");
        add("back_btn");
        add("stop_btn");
        add("sounds_btn");
        addSound(0);
        // Sounds 0 and 3 are the first and the fourth, listed as S1 and S4; LED 1 is listed as
        // LED2.
        addSound(3);
        add("leds_btn");
        addLed(1);
        phone.run(0.2f);
        assertEquals(Arrays.asList("F4", "L3", "B1", "STOP", "S1", "S4", "LED2"), names(actions()));
        // Each entry must have its own row in the list.
        assertEquals(7, ((VerticalGroup) field(screen, "vertical_actions")).getChildren().size);
        panel(false);
    }

    @Test
    public void refusesEntriesPastTwoHundredAndShowsTheLimit() {
        open("programming_btn");
        panel(true);
        // The 201 taps come without a frame between them; the last one must be refused, leaving
        // 200 entries, and the limit alert must be fully shown.
        for (int i = 0; i < 201; i++) {
            phone.tap(field(screen, "forward_btn"));
        }
        phone.run(0.3f);
        assertEquals(200, actions().size());
        assertEquals(1f, ((Actor) field(screen, "lip_alert")).getColor().a, 0.01f);
    }

    @Test
    public void editsTheListBySelectingDeletingDraggingAndResetting() {
        open("programming_btn");
        add("forward_btn");
        add("back_btn");
        add("left_btn");
        // Selecting row 0 makes only the next entry go in after it: R4 lands after F4, and the
        // STOP and F4 added later go at the end.
        phone.tap(rowPart(0, 3));
        add("right_btn");
        add("stop_btn");
        add("forward_btn");
        assertEquals(Arrays.asList("F4", "R4", "B4", "L4", "STOP", "F4"), names(actions()));

        // Child 1 of a row is its delete control; deleting row 2 removes B4.
        phone.tap(rowPart(2, 1));
        phone.run(0.2f);
        assertEquals(Arrays.asList("F4", "R4", "L4", "STOP", "F4"), names(actions()));

        // Seven rows are more than the list's frame holds: a row dragged up onto the first row of
        // the list scrolled to its start lands there, the list staying put under the finger.
        add("back_btn");
        add("left_btn");
        phone.drag(rowPart(2, -1), row(0));
        phone.run(0.3f);
        assertEquals(Arrays.asList("L4", "F4", "R4", "STOP", "F4", "B4", "L4"), names(actions()));
        // Child 5 of a row is its label, which must now show the moved entry.
        assertEquals("the rows show the same order", "L4", ((Label) rowPart(0, 5)).getText().toString());

        // A row still selected when the list is cleared: the next entry is added all the same.
        phone.tap(rowPart(2, 3));
        add("reset_btn");
        assertTrue(actions().isEmpty());
        add("forward_btn");
        phone.run(0.2f);
        assertEquals(Arrays.asList("F4"), names(actions()));
    }

    @Test
    public void savesUnderTheTypedNameAndTheBackdropCancels() {
        open("programming_btn");
        add("forward_btn");
        add("stop_btn");
        add("save_sequence_btn");
        phone.run(0.3f);
        // With nothing saved yet, the name field is prefilled as Sequence_1. Tapping the backdrop
        // fades the dialog to alpha 0 and saves nothing.
        assertEquals("Sequence_1", ((TextField) field(screen, "name_sequence")).getText());
        phone.tap(field(screen, "back_save"));
        phone.run(0.5f);
        assertEquals(0f, ((Actor) field(screen, "back_save")).getColor().a, 0.01f);
        assertTrue(savedNames().isEmpty());

        // A row is selected when saving. The save empties the working list and switches the list
        // pane to the saved sequences, so current_actions_btn must switch it back before a new
        // entry shows.
        phone.tap(rowPart(0, 3));
        save("Square");
        assertEquals(Arrays.asList("Square"), savedNames());
        assertTrue(actions().isEmpty());
        // What is listed now is the saved sequences.
        assertEquals(1, ((VerticalGroup) field(screen, "vertical_actions")).getChildren().size);
        add("current_actions_btn");
        add("back_btn");
        phone.run(0.2f);
        assertEquals(Arrays.asList("B4"), names(actions()));
    }

    @Test
    public void savedSequencesLoadOverwriteCopyDeleteAndStayAfterARestart() {
        open("programming_btn");
        add("forward_btn");
        save("One");
        add("current_actions_btn");
        add("back_btn");
        save("Two");
        assertEquals(Arrays.asList("One", "Two"), savedNames());

        tapSaved(0, 1);
        assertEquals(Arrays.asList("F4"), names(actions()));
        add("left_btn");
        // Saving under a name that exists replaces that sequence in place: One keeps its first
        // position and now holds F4 then L4, while a new name such as Three is appended.
        save("One");
        add("saved_actions_btn");
        tapSaved(1, 1);
        assertEquals(Arrays.asList("B4"), names(actions()));
        add("right_btn");
        save("Three");
        assertEquals(Arrays.asList("One", "Two", "Three"), savedNames());

        add("saved_actions_btn");
        // Deleting row 1 removes Two, so Three moves into index 1.
        tapSaved(1, 3);
        assertEquals(Arrays.asList("One", "Three"), savedNames());

        // A new phone restarts the app; One as overwritten and Three in Two's old place must still
        // be there, each with its actions.
        phone = Phone.start();
        phone.run(0.5f);
        phone.tap(field(phone.screen(), "programming_btn"));
        phone.run(1f);
        screen = (ProgrammingSelf) phone.screen();
        add("saved_actions_btn");
        tapSaved(0, 1);
        assertEquals(Arrays.asList("F4", "L4"), names(actions()));
        add("saved_actions_btn");
        tapSaved(1, 1);
        assertEquals(Arrays.asList("B4", "R4"), names(actions()));
    }

    @Test
    public void startPlaysTheListOnTheRobotUntilItEnds() {
        open("programming_btn");
        add("forward_btn");
        add("sounds_btn");
        addSound(0);
        add("leds_btn");
        addLed(0);
        // Start while not connected must leave the sequence idle and send the robot nothing.
        add("start_btn");
        assertFalse("not connected: nothing plays", field(screen, "in_sequence"));
        assertTrue(robot.received().isEmpty());

        connect();
        add("start_btn");
        // While the sequence plays, the start button shows its stop style.
        assertSame(field(screen, "stop_style"), ((ImageButton) field(screen, "start_btn")).getStyle());
        // The camera button opens the phone's camera app through the ActionResolver while the
        // sequence keeps playing.
        add("camera_btn");
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(phone.launcher).getNextStartedActivity().getAction());
        phone.run(0.5f);
        byte[] packet = robot.received().get(robot.received().size() - 1);
        assertArrayEquals(new byte[]{0x33, 0x34, 4, 4, 22, 18, 0x34}, Arrays.copyOf(packet, 7));
        // Three of the stub robot's ACTION_MS periods, one per entry, plus half a second of
        // margin, let the sequence end before the end state is checked.
        phone.run(3 * Robot.ACTION_MS / 1000f + 0.5f);
        assertFalse(field(screen, "in_sequence"));
        assertSame(field(screen, "start_style"), ((ImageButton) field(screen, "start_btn")).getStyle());
        // Both the natural end and a stop by a second tap must leave 99SP as the last text the
        // robot received.
        assertEquals("99SP", robot.receivedText().get(robot.received().size() - 1));

        add("start_btn");
        add("start_btn");
        assertFalse("a second tap stops", field(screen, "in_sequence"));
        assertEquals("99SP", robot.receivedText().get(robot.received().size() - 1));
    }

    @Test
    public void aListLongerThanOnePacketIsSentInPacketsAndPlayedToItsEnd() {
        open("programming_btn");
        connect();
        panel(true);
        // Twenty moves must go as exactly two packets, the first carrying 20 in its third byte.
        for (int i = 0; i < 20; i++) {
            phone.tap(field(screen, "forward_btn"));
        }
        phone.run(0.3f);
        int before = robot.received().size();
        add("start_btn");
        phone.run(0.5f);
        List<byte[]> packets = robot.received().subList(before, robot.received().size());
        assertEquals(2, packets.size());
        assertEquals(20, packets.get(0)[2]);
        assertArrayEquals(new byte[]{0x33, 0x34, 4, 4, 4, 0}, Arrays.copyOf(packets.get(1), 6));
        // Twenty ACTION_MS periods plus margin let every move play before the end is checked.
        phone.run(20 * Robot.ACTION_MS / 1000f + 0.5f);
        assertFalse(field(screen, "in_sequence"));
        assertEquals("99SP", robot.receivedText().get(robot.received().size() - 1));

        for (int i = 0; i < 40; i++) {
            phone.tap(field(screen, "forward_btn"));
        }
        phone.run(0.3f);
        before = robot.received().size();
        // Start and home are tapped in the same frame, so home's command is sent while the packets
        // are still going out.
        phone.tap(field(screen, "start_btn"));
        phone.tap(field(screen, "home_btn"));
        phone.run(0.5f);
        List<String> sent = robot.receivedText().subList(before, robot.received().size());
        assertEquals("home's LED command, sent while the 4 packets go, goes once", 1, Collections.frequency(sent, "784"));
        assertEquals("and every packet still goes", 5, sent.size());
    }

    @Test
    public void homeAndTheBackKeyReturnToTheMainMenu() {
        open("programming_btn");
        connect();
        // Home must end on the main menu and dispose of the programming screen, leaving the game's
        // field null; the back key must lead to the main menu as well.
        add("home_btn");
        phone.run(0.3f);
        assertSame(MainMenu.class, phone.screen().getClass());
        assertEquals("784", robot.receivedText().get(robot.received().size() - 1));
        assertNull(field(phone.game, "programmingSelf"));

        phone.tap(field(phone.screen(), "programming_btn"));
        phone.run(0.5f);
        phone.pressBack();
        assertSame(MainMenu.class, phone.screen().getClass());
    }

    @Test
    public void selfLearningSendsEachEntryAsItIsRecorded() {
        open("self_btn");
        connect();
        add("rec_btn");
        // Three seconds pass before recording is checked as on.
        phone.run(3f);
        assertTrue(field(screen, "recording"));
        int before = robot.received().size();
        // Two moves tapped together: each entry goes to the robot as a packet of its own, the
        // first at once and the second only after the robot has finished the first, one ACTION_MS
        // later.
        add("forward_btn");
        add("back_btn");
        phone.run(0.3f);
        List<byte[]> sent = robot.received().subList(before, robot.received().size());
        assertEquals(1, sent.size());
        assertArrayEquals(new byte[]{0x33, 0x34, 1, 4}, Arrays.copyOf(sent.get(0), 4));
        phone.run(Robot.ACTION_MS / 1000f + 0.3f);
        sent = robot.received().subList(before, robot.received().size());
        assertEquals("the next after the robot's end", 2, sent.size());
        assertArrayEquals(new byte[]{0x33, 0x34, 1, 8}, Arrays.copyOf(sent.get(1), 4));
        phone.run(Robot.ACTION_MS / 1000f + 0.3f);
        add("sounds_btn");
        addSound(0);
        phone.run(0.3f);
        assertArrayEquals("a sound tapped while the robot is idle is sent at once",
                new byte[]{0x33, 0x34, 1, 22}, Arrays.copyOf(robot.received().get(robot.received().size() - 1), 4));
        phone.run(Robot.ACTION_MS / 1000f + 0.3f);

        add("rec_btn");
        phone.run(3f);
        assertFalse(field(screen, "recording"));
        // Stopping the recording leaves the recorded entries as the list, which then plays and
        // saves like a programmed one.
        assertEquals(Arrays.asList("F4", "B4", "S1"), names(actions()));

        add("start_btn");
        phone.run(0.3f);
        byte[] packet = robot.received().get(robot.received().size() - 1);
        assertArrayEquals(new byte[]{0x33, 0x34, 3, 4, 8, 22}, Arrays.copyOf(packet, 6));
        phone.run(3 * Robot.ACTION_MS / 1000f + 0.5f);
        assertFalse(field(screen, "in_sequence"));
        assertEquals("99SP", robot.receivedText().get(robot.received().size() - 1));

        save("Learnt");
        assertEquals(Arrays.asList("Learnt"), savedNames());
        tapSaved(0, 1);
        assertEquals(Arrays.asList("F4", "B4", "S1"), names(actions()));
    }

    @Test
    public void simulationReplaysTheListAndReturnsToIt() {
        open("programming_btn");
        connect();
        add("forward_btn");
        add("right_btn");
        add("sounds_btn");
        addSound(0);
        add("leds_btn");
        addLed(3);
        addLed(2);
        add("movements_btn");
        add("stop_btn");
        add("test_btn");
        Simulation simulation = (Simulation) phone.screen();
        Image robotImage = field(simulation, "robot");
        OrthographicCamera grid = field(simulation, "camera");
        List<Actor> rows = field(simulation, "backs_yellow");
        float startY = robotImage.getY(), gridY = grid.position.y;
        float highest = startY, lowest = startY, rotation = 0;
        boolean soundPlayed = false, ledLit = false, ledRowLit = false;
        // 500 frames are drawn one at a time. They sample the robot image's lowest and highest y
        // and its most negative rotation. They also note whether S1 played, and whether the LED
        // showed lit while row 4 (LED3) was highlighted and row 3 (LED4) was not.
        for (int frame = 0; frame < 500; frame++) {
            phone.frame();
            highest = Math.max(highest, robotImage.getY());
            lowest = Math.min(lowest, robotImage.getY());
            // Math.min keeps the most negative angle, because a right turn rotates clockwise,
            // which is negative in libGDX.
            rotation = Math.min(rotation, robotImage.getRotation());
            Music sound = field(simulation, "sound");
            soundPlayed |= sound != null && sound.isPlaying()
                    && ((Label) field(simulation, "sound_label")).getText().toString().equals("S1");
            TextureRegionDrawable led = (TextureRegionDrawable) ((Image) field(simulation, "led")).getDrawable();
            ledLit |= ((TextureAtlas.AtlasRegion) led.getRegion()).name.equals("led_on");
            ledRowLit |= ledLit && rows.get(4).getColor().a == 1f && rows.get(3).getColor().a == 0f;
        }
        assertEquals("a move slides the robot 100 units (and back, as the grid scrolls)", 100, highest - lowest, 1f);
        assertTrue("the grid scrolls", grid.position.y != gridY);
        assertEquals("a turn rotates it 90 degrees", -90f, rotation, 0.5f);
        assertTrue(soundPlayed);
        assertTrue("a fixed light after a light turned off shows on", ledLit);
        assertTrue("the current row is highlighted", ledRowLit);
        assertTrue("and scrolled to", ((ScrollPane) field(simulation, "scrollPane_actions")).getScrollY() > 0);

        phone.tap(field(simulation, "test_btn"));
        // current_action must read 1 just after the restart.
        assertEquals("test replays from the start", 1, (int) (Integer) field(simulation, "current_action"));
        Label soundLabel = field(simulation, "sound_label");
        // Frames are drawn until the sound entry is showing, at most 250 of them, so that the
        // second restart falls during the sound.
        for (int frame = 0; frame < 250 && !soundLabel.getText().toString().equals("S1"); frame++) {
            phone.frame();
        }
        phone.tap(field(simulation, "test_btn"));
        phone.run(4f);
        assertEquals("a restart during the sound's 3 s leaves one chain, now on the sound", 3,
                (int) (Integer) field(simulation, "current_action"));
        // Close must return to the same ProgrammingSelf instance with its list unchanged.
        phone.tap(field(simulation, "close_btn"));
        phone.run(0.3f);
        assertSame(screen, phone.screen());
        assertEquals(Arrays.asList("F4", "R4", "S1", "LED4", "LED3", "STOP"), names(actions()));

        add("test_btn");
        // The back key in the simulation must also return to that same instance.
        phone.pressBack();
        assertSame(screen, phone.screen());

        add("test_btn");
        // Start in the simulation must return to the programming screen and play its list there,
        // so the robot receives the list's packet.
        phone.tap(field(phone.screen(), "start_btn"));
        phone.run(0.5f);
        assertSame(screen, phone.screen());
        assertTrue(field(screen, "in_sequence"));
        byte[] packet = robot.received().get(robot.received().size() - 1);
        assertArrayEquals(new byte[]{0x33, 0x34, 7, 4, 16, 22, 21, 0x34, 20, 0x11}, Arrays.copyOf(packet, 10));
    }
}
