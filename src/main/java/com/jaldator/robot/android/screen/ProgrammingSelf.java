/*
 * Builds and drives a libGDX scene2d screen where the user assembles a list of robot actions:
 * moves at a chosen speed, stops, sounds and LED patterns. The user can save the list as a named
 * sequence and play it over a Bluetooth connection. The mode code given to the constructor picks
 * one of two modes. In programming mode the list is built offline and then started or simulated.
 * In self-learning mode each action added while recording is sent to the robot at once. Every
 * panel button shares one ChangeListener that dispatches on the actor, and list edits apply the
 * same change to the actions list and to the rows of vertical_actions. The connection layer
 * reports back through listDevice, deviceConnected, endAction and endSequence, whose flags and
 * counters decide when the next action is sent or a run ends.
 */
package com.jaldator.robot.android.screen;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.jaldator.robot.android.camera.DeviceCameraControl;
import com.jaldator.robot.android.camera2.DeviceCamera2Control;
import com.jaldator.robot.android.controls.CyberRobotMain;
import com.jaldator.robot.android.controls.RobotScreen;
import com.jaldator.robot.android.utility.ActionRobot;
import com.jaldator.robot.android.utility.ContextApplication;
import com.jaldator.robot.android.utility.EndActionCallBack;
import com.jaldator.robot.android.utility.SequenceRobot;
import com.jaldator.robot.android.utility.Utility;
import com.jaldator.robot.android.utility.UtilityConnection;
import com.jaldator.robot.android.utility.UtilityConnectionCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements three interfaces, so one object serves as the connection callback for scan results
 * and connection changes, as the end-of-action callback, and as the gesture listener whose
 * vertical fling slides the control panel up and down.
 */
public class ProgrammingSelf extends RobotScreen implements UtilityConnectionCallBack, EndActionCallBack, GestureDetector.GestureListener {
    /**
     * Chosen once in the constructor from the mode code. Many branches below read it to decide
     * which buttons exist, which start disabled and how completions are counted.
     */
    private enum MODE {programming,self_learning}

    private MODE screen_mode;

    private Stage stage;

    /**
     * Stage size in world units, read once after the ExtendViewport is created. The viewport keeps
     * at least 480 by 720 and extends one axis to match the screen's aspect ratio, so one of these
     * can be larger than the base size.
     */
    private int STAGE_W = 0;
    private int STAGE_H = 0;

    /**
     * One percent of the stage size. STAGE_W / 100 is integer division done before widening to
     * float, so a 487-unit-wide stage gives 4.0, not 4.87. Used to place the top-bar buttons
     * relative to the stage edges.
     */
    private float PERC_W=0;
    private float PERC_H=0;

    /**
     * Set by showUIScan to match the scan overlay's visibility and reset to false at the start of
     * every show.
     */
    private boolean is_scanning;

    private ScrollPane scrollPane_sound;
    private ScrollPane scrollPane_actions;
    private ScrollPane scrollPane_device;

    private Skin controls_skin;
    private Skin elements_skin;
    private Skin p_s_controls_skin;
    private Skin skin_bt;
    private Skin progSelf_smart_skin;

    private TextureAtlas controls_altlas;
    private TextureAtlas elements_atlas;
    private TextureAtlas prog_self_controls_atlas;
    private TextureAtlas bluetooth_atlas;
    private TextureAtlas progSelf_smart_atlas;

    /**
     * Display names for the 30 sound choices and the 4 LED choices. An action's stored index into
     * these arrays picks the text of its row in addAction.
     */
    private String[] sounds;
    private String[] leds;

    private String mode_name;
    /**
     * Text form of current_speed shown by number_label. changeSpeed updates both together.
     */
    private String current_speed_str="4";

    CyberRobotMain game;

    private Texture background_tex;
    private Texture background_layer_tex;
    private Texture back_scan_tex;
    private Texture back_save_tex;
    private Texture circle_scan_tex;
    private Texture red_border_tex;
    private Texture cell_select_tex;
    private Texture line_cell_tex;
    private Texture icon_drag_tex;
    private Texture top_bar_tex;


    OrthographicCamera camera;
    private PerspectiveCamera camera_pros;

    private Viewport viewport;

    ImageButton.ImageButtonStyle camera_style_off;
    ImageButton.ImageButtonStyle camera_style_on;
    private ImageButton camera_btn;

    ImageButton.ImageButtonStyle bt_style_off;
    ImageButton.ImageButtonStyle bt_style_on;
    private ImageButton bt_btn;


    /**
     * Style pairs that are swapped onto the same button to show its state: active and off for the
     * list tabs and pickers, rec and rec-stop, start and stop.
     */
    ImageButton.ImageButtonStyle action_style_active;
    ImageButton.ImageButtonStyle action_style_off;
    ImageButton.ImageButtonStyle saved_action_style_active;
    ImageButton.ImageButtonStyle saved_action_style_off;
    ImageButton.ImageButtonStyle leds_style_active;
    ImageButton.ImageButtonStyle leds_style_off;
    ImageButton.ImageButtonStyle sounds_style_active;
    ImageButton.ImageButtonStyle sounds_style_off;
    ImageButton.ImageButtonStyle rec_style;
    ImageButton.ImageButtonStyle rec_stop_style;
    ImageButton.ImageButtonStyle start_style;
    ImageButton.ImageButtonStyle stop_style;
    ImageButton.ImageButtonStyle movement_active_style;
    ImageButton.ImageButtonStyle movement_off_style;
    ImageButton.ImageButtonStyle style_delete;

    private ImageButton home_btn;
    private ImageButton increase_speed_btn;
    private ImageButton decrease_speed_btn;
    private ImageButton forward_btn;
    private ImageButton back_btn;
    private ImageButton left_btn;
    private ImageButton right_btn;
    private ImageButton stop_btn;
    private ImageButton current_actions_btn;
    private ImageButton saved_actions_btn;
    private ImageButton save_btn;
    private ImageButton save_sequence_btn;
    private ImageButton sounds_btn;
    private ImageButton leds_btn;
    private ImageButton start_btn;
    private ImageButton test_btn;
    private ImageButton reset_btn;
    private ImageButton movements_btn;
    private ImageButton rec_btn;

    private Label speed_label;
    private Label number_label;

    private Image line;

    private VerticalGroup vertical_actions;
    private VerticalGroup vertical_devices;

    private Image red_border;

    private Image back_scan;
    private Image back_save;
    private Image circle_scan;
    private Image back_sequence;
    private Image back_leds_sounds;
    private Image back_speed;
    private Image back_text;
    private Image back_lip;
    private Image forward_lip;
    private Image left_lip;
    private Image right_lip;
    private Image save_window;
    private Image suggest_1;
    private Image suggest_2;
    private Image lip_alert;

    private TextField name_sequence;

    /**
     * Working list of actions in display order. The insert, delete and drag code makes the same
     * change to the rows of vertical_actions, so row i stands for actions.get(i). saved_sequence
     * holds the named lists, loaded from and written back to the Utility singleton.
     */
    ArrayList<ActionRobot> actions;
    ArrayList<SequenceRobot> saved_sequence = new ArrayList<>();
    /**
     * The four LED choice cells in creation order. move addresses entries 0 to 3 directly, so it
     * needs setListLeds to have run.
     */
    ArrayList<Stack> led_stack = new ArrayList<>();

    private Label.LabelStyle style_font;
    private Label.LabelStyle style_font_l;
    private Label.LabelStyle style_font_s;
    private BitmapFont regular_15, devices_font;


    /**
     * True only while the self-learning camera preview is on. render then draws the layer
     * background instead of the plain one.
     */
    private boolean camera_active = false;

    /**
     * State of the preview state machine in render. openCamera sets normal or stopPreview, and
     * render advances normal to prepare and then to preview.
     */
    private ModeCamera mode = ModeCamera.stopPreview;

    /**
     * Upper bound on the working list. At 200 entries numberMaxOfActionsReached blocks further
     * inserts and shows the limit alert.
     */
    private static final int NUM_MAX_ACTIONS = 200;

    /**
     * World size of the orthographic camera. It is used only to draw the background textures and
     * is separate from the stage's 480 by 720 viewport.
     */
    static final int CAMERA_W = 640;
    static final int CAMERA_H = 960;

    static final int VIEWPORT_W = 480;
    static final int VIEWPORT_H = 720;

    private final DeviceCameraControl mDeviceCameraControl;
    private final DeviceCamera2Control deviceCamera2Control;

    /**
     * False until the first show builds the scene. Later shows only reinstall input handling.
     */
    private boolean create = false;
    /**
     * True while the list shows the working actions and false while it shows saved sequences.
     * showActions and showSavedSequence return early when their view is already shown.
     */
    private boolean show_action = true;

    /**
     * Index of the highlighted action row, or -1 when none is highlighted. New actions are
     * inserted after this row, and most list edits put it back to -1.
     */
    int current_index_selected = -1;

    /**
     * Mirrors the last enableActions call. soundLedRobot drops picker taps while it is false.
     */
    private boolean action_enabled = true;

    /**
     * True after a saved sequence was loaded for editing. saveName then overwrites or copies entry
     * current_index_to_modify instead of always adding a new entry.
     */
    private boolean on_modification = false;

    int current_index_to_modify = -1;

    /**
     * Self-learning recording is in progress: each new action is sent to the robot as soon as it
     * is added.
     */
    private boolean recording = false;
    /**
     * Cleared once the user adds an action or opens the saved list. record hides the recording
     * hint only while this is still true.
     */
    private boolean show_help = true;
    /**
     * True from the moment one action is sent in self-learning mode until endSequence reports it
     * done. It stops executeFirstActionSelf from sending a second action meanwhile.
     */
    private boolean executing = false;
    /**
     * True while a started run is playing. start reads it to toggle between starting and stopping.
     */
    private boolean in_sequence = false;
    private boolean show_sounds = false;
    private boolean show_leds = false;
    private boolean show_movements = true;
    /**
     * While true, newly built action rows get their delete button and drag handle hidden and
     * untouchable.
     */
    private boolean stop_modify_sequence = false;

    private UtilityConnection utilityConnection;

    /**
     * Its meaning depends on the mode. While recording in self-learning it is the index of the
     * next action to send. In a programmed run it starts at the list size and counts down as
     * completions are reported.
     */
    private int current_count_sequence = 0;

    /**
     * Speed stamped onto new movement actions. changeSpeed keeps it between 1 and 4.
     */
    private int current_speed = 4;

    /**
     * Rebuilt by addDragFunction after changes to the rows, because each source captures its row's
     * index when it is built.
     */
    final DragAndDrop dragAndDrop = new DragAndDrop();

    /**
     * Set by a target's drop and read by the source's dragStop, which uses it to choose between
     * reordering and putting the row back.
     */
    private boolean drag_accepted = false;

    /**
     * Screen y of the last touchDown and of the last pan event. fling compares the two to pick the
     * slide direction.
     */
    float first_touch_Y = 0;
    float second_touch_Y = 0;

    /**
     * Which slide position the panel is in. It starts down, so the first fling that has any effect
     * must go upward.
     */
    boolean down = true;
    boolean up = false;

    /**
     * Distance in stage units that the panel moves per slide, and the slide duration in seconds.
     */
    final int SLIDE = 390;
    final float TIME_SLIDE = 0.5f;

    /**
     * True while a slide animation runs. up and down ignore flings until it is cleared.
     */
    private boolean sliding = false;

    /**
     * Only sets up the background camera and the mode. All widgets are built on the first show.
     * Any code other than P, in either case, selects self-learning mode. The screen also registers
     * itself with the Utility singleton.
     */
    public ProgrammingSelf(CyberRobotMain game, String mode_code, DeviceCameraControl cameraControl, DeviceCamera2Control deviceCamera2Control) {
        super(game);
        this.game=game;
        camera = new OrthographicCamera();
        camera.setToOrtho(false, CAMERA_W, CAMERA_H);
        mDeviceCameraControl = cameraControl;
        this.deviceCamera2Control = deviceCamera2Control;
        if(mode_code.equalsIgnoreCase("P")){
            screen_mode = MODE.programming;
        } else {
            screen_mode = MODE.self_learning;
        }
        Utility.getInstance().setProgSelfScreen(this);
    }

    /**
     * Builds the whole scene on the first call. Later calls only reinstall input handling, so
     * widget state survives leaving for Simulation and coming back. The build order matters.
     * setLayout creates back_sequence and the buttons that checkMode, setListActions and move use.
     * checkMode sets mode_name before setLabels reads it. setListLeds fills led_stack before
     * initialGameSettings walks it. setAttributeListAction creates the row styles before any row
     * can be added.
     */
    @Override
    public void show() {
        super.show();
        is_scanning = false;
        if(create) {
            Gdx.input.setInputProcessor(stage);
            Gdx.input.setCatchBackKey(true);
            // The multiplexer offers each event to the stage, then to the back-key handler, then
            // to the gesture detector, and InputMultiplexer stops at the first processor that
            // returns true. Gestures are therefore seen only for events the earlier processors
            // leave unhandled.
            InputMultiplexer multiplexer = new InputMultiplexer(stage, backProcessor, new GestureDetector(this));
            Gdx.input.setInputProcessor(multiplexer);
        } else {
            create = true;
            setCamera();
            viewport = new ExtendViewport(VIEWPORT_W, VIEWPORT_H);
            stage = new Stage(viewport);
            viewport.apply();
            stage.clear();
            STAGE_W = (int)stage.getWidth();
            STAGE_H = (int)stage.getHeight();
            PERC_W = STAGE_W / 100;
            PERC_H = STAGE_H / 100;
            Gdx.input.setInputProcessor(stage);
            Gdx.input.setCatchBackKey(true);
            // Same input setup as on later shows. The stage is set alone first and then replaced
            // by the multiplexer.
            InputMultiplexer multiplexer = new InputMultiplexer(stage, backProcessor, new GestureDetector(this));
            Gdx.input.setInputProcessor(multiplexer);
            // With continuous rendering off, libGDX draws a frame only when rendering is requested
            // or input arrives, not on every display refresh.
            Gdx.graphics.setContinuousRendering(false);
            setLayout();
            checkMode(screen_mode);
            setScanElement();
            setListSounds();
            setListLeds();
            setListActions();
            // The top bar is added after the lists and the pickers and before the home, Bluetooth
            // and camera buttons. The stage draws in add order, so the bar covers the lists and
            // sits under those three buttons.
            top_bar_tex = new Texture(Gdx.files.internal("top_bar_prog.png"));
            top_bar_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            Image back = new Image(top_bar_tex);
            // Sized to 12.5 percent of the stage height and raised 2 units above an exact fit at
            // the top edge.
            back.setSize(STAGE_W, PERC_H * 12.5f);
            back.setPosition(0, STAGE_H - back.getHeight() + 2);
            back.setTouchable(Touchable.disabled);

            stage.addActor(back);
            stage.addActor(home_btn);
            stage.addActor(bt_btn);
            stage.addActor(camera_btn);

            setLabels();
            // Only one of test and rec is in use per mode. toFront moves it, start and reset above
            // the images added after them in setLayout, so these buttons draw on top and get
            // touches first, since hit testing runs in reverse draw order.
            if(screen_mode == MODE.programming){
                test_btn.toFront();
            } else {
                rec_btn.toFront();
            }
            start_btn.toFront();
            reset_btn.toFront();
            setScanLoader();
            setSaveView();
            initialGameSettings();
            setAttributeListAction();

            // The connection is a singleton. Passing this twice registers the screen both as the
            // connection callback and as the end-of-action callback.
            utilityConnection = UtilityConnection.getInstance(ContextApplication.getInstance().getContext(), this, this);
            utilityConnection.setLanguageMessage();
            checkConnection();
            // When a device is already connected, notifyMsg is called with its supported GATT
            // services, as record also does before it starts recording.
            if(utilityConnection.connected){
                utilityConnection.notifyMsg(utilityConnection.mBLE.getSupportedGattServices());
            }
            // set to 3, then step up once so the speed widgets are refreshed
            current_speed_str = "3";
            current_speed = 3;
            changeSpeed(1);
        }
    }

    /**
     * Builds a perspective camera with a 67-degree field of view and a viewport 2 units high,
     * whose width keeps the screen's aspect ratio. It sits at (2,2,2) looking at the origin.
     * render draws with camera, not with this one.
     */
    private void setCamera(){
        camera_pros = new PerspectiveCamera(67, Gdx.graphics.getWidth() * 2f / Gdx.graphics.getHeight(), 2f);

        camera_pros.far = 100f;
        camera_pros.near = 0.1f;

        camera_pros.position.set(2,2,2);
        camera_pros.lookAt(0, 0, 0);

    }

    /**
     * Only records where a touch started. Returning false leaves the event unhandled.
     * GestureDetector reports screen coordinates, in which y grows downward.
     */
    @Override
    public boolean touchDown(float x, float y, int pointer, int button) {
        first_touch_Y = y;
        return false;
    }

    /**
     * Screen y grows downward, so a difference of zero or more means the finger ended higher and
     * the panel slides up. For example, a touch at 800 panned to 300 gives 500 and calls up. A
     * fling with no pan since its touch compares against the previous gesture's last pan value.
     */
    @Override
    public boolean fling(float velocityX, float velocityY, int button) {
        if(first_touch_Y - second_touch_Y >= 0) {
            up();
        } else {
            down();
        }
        return false;
    }

    /**
     * Keeps only the latest y. fling treats it as the gesture's end point.
     */
    @Override
    public boolean pan(float x, float y, float deltaX, float deltaY) {
        second_touch_Y = y;
        return false;
    }

    /**
     * This and the remaining gesture callbacks do nothing and return false, leaving the events
     * unhandled.
     */
    @Override
    public boolean longPress(float x, float y) {
        return false;
    }

    @Override
    public boolean tap(float x, float y, int count, int button) {
        return false;
    }

    @Override
    public boolean panStop(float x, float y, int pointer, int button) {
        return false;
    }

    @Override
    public boolean zoom(float initialDistance, float distance) {
        return false;
    }

    @Override
    public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
        return false;
    }

    @Override
    public void pinchStop() {
    }

    /**
     * Ignored while a slide runs or when the panel is already up. The flags flip before move
     * starts, so another fling in the same direction right after is dropped.
     */
    private void up() {
        if(sliding)return;
        if(up)return;
        down = false;
        up = true;
        move(SLIDE);
    }

    /**
     * Mirror of up: it is ignored when already down and moves the panel back by SLIDE.
     */
    private void down() {
        if(sliding)return;
        if(down)return;
        down = true;
        up = false;
        move(-SLIDE);
    }

    /**
     * Shifts every panel widget by y stage units over TIME_SLIDE seconds. Each moveTo target is
     * computed from the actor's current position. Widgets placed below y 0 in setLayout come into
     * view this way: speed_label at -345 ends at 45 after up. A widget added to the panel later
     * must also be added here, or it stays behind when the panel moves.
     */
    private void move(int y){
        Action end = new Action() {
            @Override
            public boolean act(float delta) {
                sliding = false;
                return true;
            }
        };
        sliding = true;
        suggest_2.addAction(Actions.alpha(0));
        // Only this button's move is followed by the end action that clears sliding. Every move
        // here has the same duration and starts in the same frame, so they all finish together.
        current_actions_btn.addAction(new SequenceAction(Actions.moveTo(current_actions_btn.getX(), current_actions_btn.getY() + y, TIME_SLIDE), end));
        saved_actions_btn.addAction(Actions.moveTo(saved_actions_btn.getX(), saved_actions_btn.getY() + y, TIME_SLIDE));
        save_sequence_btn.addAction(Actions.moveTo(save_sequence_btn.getX(), save_sequence_btn.getY() + y, TIME_SLIDE));
        forward_btn.addAction(Actions.moveTo(forward_btn.getX(), forward_btn.getY() + y, TIME_SLIDE));
        back_btn.addAction(Actions.moveTo(back_btn.getX(), back_btn.getY() + y, TIME_SLIDE));
        left_btn.addAction(Actions.moveTo(left_btn.getX(), left_btn.getY() + y, TIME_SLIDE));
        right_btn.addAction(Actions.moveTo(right_btn.getX(), right_btn.getY() + y, TIME_SLIDE));
        increase_speed_btn.addAction(Actions.moveTo(increase_speed_btn.getX(), increase_speed_btn.getY() + y, TIME_SLIDE));
        decrease_speed_btn.addAction(Actions.moveTo(decrease_speed_btn.getX(), decrease_speed_btn.getY() + y, TIME_SLIDE));
        start_btn.addAction(Actions.moveTo(start_btn.getX(), start_btn.getY() + y, TIME_SLIDE));
        test_btn.addAction(Actions.moveTo(test_btn.getX(), test_btn.getY() + y, TIME_SLIDE));
        reset_btn.addAction(Actions.moveTo(reset_btn.getX(), reset_btn.getY() + y, TIME_SLIDE));
        sounds_btn.addAction(Actions.moveTo(sounds_btn.getX(), sounds_btn.getY() + y, TIME_SLIDE));
        leds_btn.addAction(Actions.moveTo(leds_btn.getX(), leds_btn.getY() + y, TIME_SLIDE));
        save_sequence_btn.addAction(Actions.moveTo(save_sequence_btn.getX(), save_sequence_btn.getY() + y, TIME_SLIDE));
        rec_btn.addAction(Actions.moveTo(rec_btn.getX(), rec_btn.getY() + y, TIME_SLIDE));
        back_sequence.addAction(Actions.moveTo(back_sequence.getX(), back_sequence.getY() + y, TIME_SLIDE));
        suggest_1.addAction(Actions.moveTo(suggest_1.getX(), suggest_1.getY() + y, TIME_SLIDE));
        suggest_2.addAction(Actions.moveTo(suggest_2.getX(), suggest_2.getY() + y, TIME_SLIDE));
        lip_alert.addAction(Actions.moveTo(lip_alert.getX(), lip_alert.getY() + y, TIME_SLIDE));
        back_speed.addAction(Actions.moveTo(back_speed.getX(), back_speed.getY() + y, TIME_SLIDE));
        forward_lip.addAction(Actions.moveTo(forward_lip.getX(), forward_lip.getY() + y, TIME_SLIDE));
        back_lip.addAction(Actions.moveTo(back_lip.getX(), back_lip.getY() + y, TIME_SLIDE));
        left_lip.addAction(Actions.moveTo(left_lip.getX(), left_lip.getY() + y, TIME_SLIDE));
        right_lip.addAction(Actions.moveTo(right_lip.getX(), right_lip.getY() + y, TIME_SLIDE));
        back_leds_sounds.addAction(Actions.moveTo(back_leds_sounds.getX(), back_leds_sounds.getY() + y, TIME_SLIDE));
        back_sequence.addAction(Actions.moveTo(back_sequence.getX(), back_sequence.getY() + y, TIME_SLIDE));
        back_sequence.addAction(Actions.moveTo(back_sequence.getX(), back_sequence.getY() + y, TIME_SLIDE));
        scrollPane_actions.addAction(Actions.moveTo(scrollPane_actions.getX(), scrollPane_actions.getY() + y, TIME_SLIDE));
        scrollPane_sound.addAction(Actions.moveTo(scrollPane_sound.getX(), scrollPane_sound.getY() + y, TIME_SLIDE));
        // Needs led_stack to hold at least four cells, and setListLeds creates exactly four.
        led_stack.get(0).addAction(Actions.moveTo(led_stack.get(0).getX(), led_stack.get(0).getY() + y, TIME_SLIDE));
        led_stack.get(1).addAction(Actions.moveTo(led_stack.get(1).getX(), led_stack.get(1).getY() + y, TIME_SLIDE));
        led_stack.get(2).addAction(Actions.moveTo(led_stack.get(2).getX(), led_stack.get(2).getY() + y, TIME_SLIDE));
        led_stack.get(3).addAction(Actions.moveTo(led_stack.get(3).getX(), led_stack.get(3).getY() + y, TIME_SLIDE));
        line.addAction(Actions.moveTo(line.getX(), line.getY() + y, TIME_SLIDE));
        movements_btn.addAction(Actions.moveTo(movements_btn.getX(), movements_btn.getY() + y, TIME_SLIDE));
        speed_label.addAction(Actions.moveTo(speed_label.getX(), speed_label.getY() + y, TIME_SLIDE));
        number_label.addAction(Actions.moveTo(number_label.getX(), number_label.getY() + y, TIME_SLIDE));
        stop_btn.addAction(Actions.moveTo(stop_btn.getX(), stop_btn.getY() + y, TIME_SLIDE));
    }

    /**
     * Loads the five atlases with a skin over each, plus the background and list textures, and
     * places the fixed panel images. Many y positions are negative, so those images start below
     * the visible area until up slides the panel by 390. Actors draw in add order, so
     * back_sequence and red_border sit under the buttons from setButtons, and the number images,
     * hints, alert and line sit above them.
     */
    private void setLayout(){
        bluetooth_atlas = new TextureAtlas("bt.atlas");
        skin_bt = new Skin(bluetooth_atlas);

        controls_altlas = new TextureAtlas("controls.atlas");
        controls_skin = new Skin(controls_altlas);

        prog_self_controls_atlas = new TextureAtlas("prog_self.atlas");
        p_s_controls_skin = new Skin(prog_self_controls_atlas);

        elements_atlas = new TextureAtlas("elements.atlas");
        elements_skin = new Skin(elements_atlas);

        progSelf_smart_atlas = new TextureAtlas("progself_smart.atlas");
        progSelf_smart_skin = new Skin(progSelf_smart_atlas);

        background_tex = new Texture(Gdx.files.internal("bg_realtime1.png"));
        background_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        background_layer_tex = new Texture(Gdx.files.internal("bg_realtime_layer1.png"));
        background_layer_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        red_border_tex = new Texture(Gdx.files.internal("border_red_smartphone.png"));
        red_border_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        cell_select_tex = new Texture(Gdx.files.internal("cell_selected.png"));
        cell_select_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        line_cell_tex = new Texture(Gdx.files.internal("line_sequences.png"));
        line_cell_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        icon_drag_tex = new Texture(Gdx.files.internal("icon_drag.png"));
        icon_drag_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        red_border = new Image(red_border_tex);
        red_border.addAction(Actions.alpha(0));
        // Starts transparent. record fades it in while recording and out again when recording
        // stops.
        red_border.setSize(VIEWPORT_W, STAGE_H * .98f);

        // Background of the action list. numberMaxOfActionsReached swaps its drawable to the limit
        // picture and back. setListActions takes the list size from it, so it must exist before
        // that call.
        back_sequence = new Image(elements_skin, "bg_actions");
        back_sequence.setPosition(50,180);

        back_leds_sounds = new Image(elements_skin, "bg_fx");
        back_leds_sounds.setPosition(35, -90);

        back_speed = new Image(controls_skin.getDrawable("num_speed"));
        back_speed.setPosition((VIEWPORT_W/2 - back_speed.getWidth() + 22), -350);

        Image fx_graph = new Image(elements_skin, "fx_graph");
        fx_graph.setPosition(1110, 620);

        // Speed number image beside each arrow. changeSpeed swaps all four drawables to the
        // current speed.
        forward_lip = new Image(elements_skin, "num_1_f");
        forward_lip.setPosition(VIEWPORT_W/2 - forward_lip.getWidth()/2 + 1, -28);
        forward_lip.setScale(0.8f);

        back_lip = new Image(elements_skin, "num_1_b");
        back_lip.setPosition(VIEWPORT_W/2 - back_lip.getWidth()/2 + 1, -294);
        back_lip.setScale(0.8f);

        left_lip = new Image(elements_skin, "num_1_l");
        left_lip.setPosition(40, -158);
        left_lip.setScale(0.8f);

        right_lip = new Image(elements_skin, "num_1_r");
        right_lip.setPosition((VIEWPORT_W - right_lip.getWidth()) - 42, -158);
        right_lip.setScale(0.8f);

        // Hint images that ignore touches, so they never block the buttons under them. suggest_2
        // fades on the first action or on any slide. suggest_1 is the recording hint, which
        // programming mode hides at start.
        suggest_2 = new Image(progSelf_smart_skin, "scroll_label");
        suggest_2.setPosition(300, 210);
        suggest_2.setTouchable(Touchable.disabled);
        suggest_2.setScale(0.6f);

        suggest_1 = new Image(elements_skin, "btn_recording_help");
        suggest_1.setPosition(300, 210);
        suggest_1.setTouchable(Touchable.disabled);
        suggest_1.setScale(0.9f);

        // Limit alert, kept transparent until numberMaxOfActionsReached finds 200 actions.
        lip_alert = new Image(progSelf_smart_skin, "alert_action");
        lip_alert.setScale(0.5f);
        lip_alert.setPosition(250, 125);

        // Divider line across the full 480-unit width. move slides it with the panel.
        line = new Image(progSelf_smart_skin, "line_prog");
        line.setPosition(0, 60);
        line.setSize(VIEWPORT_W, 15);

        stage.addActor(back_sequence);
        stage.addActor(red_border);
        stage.addActor(back_leds_sounds);
        stage.addActor(back_speed);
        stage.addActor(fx_graph);
        setButtons();
        stage.addActor(forward_lip);
        stage.addActor(back_lip);
        stage.addActor(left_lip);
        stage.addActor(right_lip);
        stage.addActor(suggest_1);
        stage.addActor(suggest_2);
        stage.addActor(lip_alert);
        stage.addActor(line);
    }

    /**
     * Builds the save dialog hidden. A full-screen backdrop, the dialog image, its save button, a
     * text background and the name field all start transparent and untouchable, and showSaveView
     * toggles them together. The backdrop is added first, so the dialog parts draw above it and
     * receive touches before it does.
     */
    private void setSaveView(){
        back_save_tex = new Texture(Gdx.files.internal("back_scan.png"));
        back_save_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        back_save = new Image(back_save_tex);
        back_save.setPosition(0,0);
        back_save.addAction(Actions.alpha(0));
        back_save.setTouchable(Touchable.disabled);
        // An Image fires no ChangeEvent, so its tap is passed to press_button.
        back_save.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                press_button.changed(null, back_save);
            }
        });

        save_window = new Image(elements_skin,"saving_alert");
        save_window.setPosition((VIEWPORT_W/2) - save_window.getWidth()/2, save_window.getHeight()+360);
        save_window.addAction(Actions.alpha(0));
        save_window.setTouchable(Touchable.disabled);

        // Linear filtering on the texture page behind a region smooths it when it is drawn scaled.
        // The same call is repeated across the class for each region in use.
        elements_atlas.findRegion("saving_alert").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        ImageButton.ImageButtonStyle save_style = new ImageButton.ImageButtonStyle();
        save_style.up = p_s_controls_skin.getDrawable("save_seq_up");
        save_style.down = p_s_controls_skin.getDrawable("save_seq_down");
        save_btn = new ImageButton(save_style);
        save_btn.setPosition(365, 520);
        save_btn.addAction(Actions.alpha(0));
        save_btn.addListener(press_button);
        // Kept disabled until showSaveView opens the dialog, so the invisible button cannot fire a
        // ChangeEvent.
        save_btn.setDisabled(true);

        prog_self_controls_atlas.findRegion("save_seq_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("save_seq_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        // Size-20 font made from the shared generator in Utility, for the name field's text.
        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter.size = 20;
        BitmapFont regular = Utility.getInstance().getFontGenerator().generateFont(parameter);
        regular.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);

        back_text = new Image(elements_skin, "saving_input_text");
        back_text.setPosition(130, 555);
        back_text.addAction(Actions.alpha(0));
        back_text.setTouchable(Touchable.disabled);

        elements_atlas.findRegion("saving_input_text").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        TextField.TextFieldStyle textFieldStyle = new TextField.TextFieldStyle();
        textFieldStyle.font = regular;
        textFieldStyle.fontColor = Color.BLUE;
        // The initial text is replaced by save before the dialog is first shown.
        name_sequence = new TextField("Sequence 1", textFieldStyle);
        name_sequence.setPosition(140, 460);
        name_sequence.setSize(200,200);
        name_sequence.addAction(Actions.alpha(0));
        name_sequence.setTouchable(Touchable.disabled);

        // The field's own typing is replaced by the platform text input dialog. The returned text
        // replaces the field's text, and cancel leaves the text as it was.
        name_sequence.setOnscreenKeyboard(new TextField.OnscreenKeyboard() {
            @Override
            public void show(boolean visible) {
                Gdx.input.getTextInput(new Input.TextInputListener() {
                    @Override
                    public void input(String text) {
                        name_sequence.setText(text);
                    }

                    @Override
                    public void canceled() {
                    }
                }, "", "", "");
            }
        });

        stage.addActor(back_save);
        stage.addActor(save_window);
        stage.addActor(save_btn);
        stage.addActor(back_text);
        stage.addActor(name_sequence);
    }

    /**
     * Creates the button styles and all panel buttons and wires each one to press_button. Styles
     * that change at run time are kept in fields so later code can swap them on the same button,
     * such as start and stop on start_btn. A button needs setTransform(true) for its setScale to
     * take effect, because scene2d ignores scale when drawing a group that has transform turned
     * off.
     */
    private void setButtons(){
        ImageButton.ImageButtonStyle home_style = new ImageButton.ImageButtonStyle();
        home_style.up = controls_skin.getDrawable("home_up");
        home_style.down = controls_skin.getDrawable("home_down");

        ImageButton.ImageButtonStyle inc_speed_style = new ImageButton.ImageButtonStyle();
        inc_speed_style.up = controls_skin.getDrawable("incr_up");
        inc_speed_style.down = controls_skin.getDrawable("incr_down");

        ImageButton.ImageButtonStyle dec_speed_style = new ImageButton.ImageButtonStyle();
        dec_speed_style.up = controls_skin.getDrawable("decr_up");
        dec_speed_style.down = controls_skin.getDrawable("decr_down");

        ImageButton.ImageButtonStyle forward_style = new ImageButton.ImageButtonStyle();
        forward_style.up = controls_skin.getDrawable("forward_up");
        forward_style.down = controls_skin.getDrawable("forward_down");

        ImageButton.ImageButtonStyle back_style = new ImageButton.ImageButtonStyle();
        back_style.up = controls_skin.getDrawable("back_up");
        back_style.down = controls_skin.getDrawable("back_down");

        ImageButton.ImageButtonStyle right_style = new ImageButton.ImageButtonStyle();
        right_style.up = controls_skin.getDrawable("right_up");
        right_style.down = controls_skin.getDrawable("right_down");

        ImageButton.ImageButtonStyle left_style = new ImageButton.ImageButtonStyle();
        left_style.up = controls_skin.getDrawable("left_up");
        left_style.down = controls_skin.getDrawable("left_down");

        ImageButton.ImageButtonStyle save_seq_style = new ImageButton.ImageButtonStyle();
        save_seq_style.up = p_s_controls_skin.getDrawable("save_up");
        save_seq_style.down = p_s_controls_skin.getDrawable("save_down");

        start_style = new ImageButton.ImageButtonStyle();
        start_style.up = p_s_controls_skin.getDrawable("start_up");
        start_style.down = p_s_controls_skin.getDrawable("start_down");

        stop_style = new ImageButton.ImageButtonStyle();
        stop_style.up = p_s_controls_skin.getDrawable("stop_up");
        stop_style.down = p_s_controls_skin.getDrawable("stop_down");

        ImageButton.ImageButtonStyle test_style = new ImageButton.ImageButtonStyle();
        test_style.up = p_s_controls_skin.getDrawable("test_up");
        test_style.down = p_s_controls_skin.getDrawable("test_down");

        ImageButton.ImageButtonStyle reset_style = new ImageButton.ImageButtonStyle();
        reset_style.up = p_s_controls_skin.getDrawable("reset_up");
        reset_style.down = p_s_controls_skin.getDrawable("reset_down");

        ImageButton.ImageButtonStyle move_stop_style = new ImageButton.ImageButtonStyle();
        move_stop_style.up = p_s_controls_skin.getDrawable("move_stop_up");
        move_stop_style.down = p_s_controls_skin.getDrawable("move_stop_down");

        controls_altlas.findRegion("forward_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        controls_altlas.findRegion("forward_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        controls_altlas.findRegion("back_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        controls_altlas.findRegion("back_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        controls_altlas.findRegion("right_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        controls_altlas.findRegion("right_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        controls_altlas.findRegion("left_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        controls_altlas.findRegion("left_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        prog_self_controls_atlas.findRegion("save_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("save_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        prog_self_controls_atlas.findRegion("start_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("start_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        prog_self_controls_atlas.findRegion("stop_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("stop_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        prog_self_controls_atlas.findRegion("test_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("test_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        prog_self_controls_atlas.findRegion("reset_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("reset_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        prog_self_controls_atlas.findRegion("move_stop_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("move_stop_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        camera_style_off = new ImageButton.ImageButtonStyle();
        camera_style_off.up = controls_skin.getDrawable("btn_camera");
        camera_style_on = new ImageButton.ImageButtonStyle();
        camera_style_on.up = controls_skin.getDrawable("btn_camera_on");

        bt_style_off = new ImageButton.ImageButtonStyle();
        bt_style_off.up = skin_bt.getDrawable("off");
        bt_style_on = new ImageButton.ImageButtonStyle();
        bt_style_on.up = skin_bt.getDrawable("on");

        controls_altlas.findRegion("btn_camera").getTexture().setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);
        controls_altlas.findRegion("btn_camera_on").getTexture().setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);

        bluetooth_atlas.findRegion("off").getTexture().setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);
        bluetooth_atlas.findRegion("on").getTexture().setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);

        action_style_active = new ImageButton.ImageButtonStyle();
        action_style_active.up = p_s_controls_skin.getDrawable("action_active_up");
        action_style_active.down = p_s_controls_skin.getDrawable("action_active_down");

        action_style_off = new ImageButton.ImageButtonStyle();
        action_style_off.up = p_s_controls_skin.getDrawable("action_off_up");
        action_style_off.down = p_s_controls_skin.getDrawable("action_off_down");

        saved_action_style_active = new ImageButton.ImageButtonStyle();
        saved_action_style_active.up = p_s_controls_skin.getDrawable("saved_action_active_up");
        saved_action_style_active.down = p_s_controls_skin.getDrawable("saved_action_active_down");

        saved_action_style_off = new ImageButton.ImageButtonStyle();
        saved_action_style_off.up = p_s_controls_skin.getDrawable("saved_action_off_up");
        saved_action_style_off.down = p_s_controls_skin.getDrawable("saved_action_off_down");

        leds_style_active = new ImageButton.ImageButtonStyle();
        leds_style_active.up = p_s_controls_skin.getDrawable("led_active_up");
        leds_style_active.down = p_s_controls_skin.getDrawable("led_active_down");

        leds_style_off = new ImageButton.ImageButtonStyle();
        leds_style_off.up = p_s_controls_skin.getDrawable("led_off_up");
        leds_style_off.down = p_s_controls_skin.getDrawable("led_off_down");

        sounds_style_active = new ImageButton.ImageButtonStyle();
        sounds_style_active.up = p_s_controls_skin.getDrawable("sound_active_up");
        sounds_style_active.down = p_s_controls_skin.getDrawable("sound_active_down");

        sounds_style_off = new ImageButton.ImageButtonStyle();
        sounds_style_off.up = p_s_controls_skin.getDrawable("sound_off_up");
        sounds_style_off.down = p_s_controls_skin.getDrawable("sound_off_down");

        rec_style = new ImageButton.ImageButtonStyle();
        rec_style.up = p_s_controls_skin.getDrawable("btn_recording_up");
        rec_style.down = p_s_controls_skin.getDrawable("btn_recording_down");

        rec_stop_style = new ImageButton.ImageButtonStyle();
        rec_stop_style.up = p_s_controls_skin.getDrawable("recording_stop_up");
        rec_stop_style.down = p_s_controls_skin.getDrawable("recording_stop_down");

        movement_active_style = new ImageButton.ImageButtonStyle();
        movement_active_style.up = progSelf_smart_skin.getDrawable("movement_active_up");
        movement_active_style.down = progSelf_smart_skin.getDrawable("movement_active_down");

        movement_off_style = new ImageButton.ImageButtonStyle();
        movement_off_style.up = progSelf_smart_skin.getDrawable("movement_off_up");
        movement_off_style.down = progSelf_smart_skin.getDrawable("movement_off_down");

        prog_self_controls_atlas.findRegion("action_active_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("action_active_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        prog_self_controls_atlas.findRegion("action_off_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("action_off_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        prog_self_controls_atlas.findRegion("saved_action_active_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("saved_action_active_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        prog_self_controls_atlas.findRegion("saved_action_off_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("saved_action_off_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        prog_self_controls_atlas.findRegion("led_active_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("led_active_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        prog_self_controls_atlas.findRegion("led_off_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("led_off_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        prog_self_controls_atlas.findRegion("sound_active_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("sound_active_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        prog_self_controls_atlas.findRegion("sound_off_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("sound_off_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        prog_self_controls_atlas.findRegion("btn_recording_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("btn_recording_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        prog_self_controls_atlas.findRegion("recording_stop_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("recording_stop_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        progSelf_smart_atlas.findRegion("movement_active_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        progSelf_smart_atlas.findRegion("movement_active_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        progSelf_smart_atlas.findRegion("movement_off_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        progSelf_smart_atlas.findRegion("movement_off_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        bt_btn = new ImageButton(bt_style_off);
        // Positioned from the stage's right and top edges with the percent units, so these follow
        // the extended stage width rather than the 480 base.
        bt_btn.setPosition((STAGE_W - bt_btn.getWidth()) - (PERC_W * 15), (STAGE_H - bt_btn.getHeight()) - (PERC_H * 3));
        bt_btn.addListener(press_button);
        bt_btn.setTransform(true);
        bt_btn.setScale(0.9f);

        camera_btn = new ImageButton(camera_style_off);
        camera_btn.setPosition((STAGE_W - camera_btn.getWidth()) - (PERC_W * 0.5f), (STAGE_H - camera_btn.getHeight()) - (PERC_H * 1.5f));
        camera_btn.setTransform(true);
        camera_btn.setScale(0.8f);
        camera_btn.addListener(press_button);
        // On API level 26 and above, self-learning mode hides the camera button. The button is
        // still created, so later code can keep restyling and disabling it.
        if(screen_mode == MODE.self_learning && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            camera_btn.setVisible(false);
        }

        // The two list tabs at the top. The actions tab starts active and the saved-sequences tab
        // starts off.
        current_actions_btn = new ImageButton(action_style_active);
        current_actions_btn.setPosition(35,622);
        current_actions_btn.addListener(press_button);

        saved_actions_btn = new ImageButton(saved_action_style_off);
        saved_actions_btn.setPosition(135,622);
        saved_actions_btn.addListener(press_button);

        home_btn = new ImageButton(home_style);
        home_btn.addListener(press_button);
        home_btn.setTransform(true);
        home_btn.setScale(0.8f);
        home_btn.setPosition((PERC_W*2), (STAGE_H - home_btn.getWidth()) - PERC_H);

        // Speed and arrow buttons use negative y like the number images, so they become visible
        // only after the panel slides up.
        increase_speed_btn = new ImageButton(inc_speed_style);
        increase_speed_btn.setPosition((VIEWPORT_W/2 - increase_speed_btn.getWidth()) + 82, -345);
        increase_speed_btn.addListener(press_button);

        decrease_speed_btn = new ImageButton(dec_speed_style);
        decrease_speed_btn.setPosition((VIEWPORT_W/2 - decrease_speed_btn.getWidth()) - 48, -345);
        decrease_speed_btn.addListener(press_button);

        forward_btn = new ImageButton(forward_style);
        forward_btn.setPosition((VIEWPORT_W/2 - forward_btn.getWidth()/2) + 10,-108);
        forward_btn.setTransform(true);
        forward_btn.setScale(0.8f);
        forward_btn.addListener(press_button);

        back_btn = new ImageButton(back_style);
        back_btn.setPosition((VIEWPORT_W/2 - back_btn.getWidth()/2) + 10,-288);
        back_btn.setTransform(true);
        back_btn.setScale(0.8f);
        back_btn.addListener(press_button);

        left_btn = new ImageButton(left_style);
        left_btn.setPosition(50,-193);
        left_btn.setTransform(true);
        left_btn.setScale(0.8f);
        left_btn.addListener(press_button);

        right_btn = new ImageButton(right_style);
        right_btn.setPosition((VIEWPORT_W - right_btn.getWidth()) - 30,-193);
        right_btn.setTransform(true);
        right_btn.setScale(0.8f);
        right_btn.addListener(press_button);

        save_sequence_btn = new ImageButton(save_seq_style);
        save_sequence_btn.setPosition(330,622);
        save_sequence_btn.addListener(press_button);

        sounds_btn = new ImageButton(sounds_style_off);
        sounds_btn.setPosition(130,10);
        sounds_btn.addListener(press_button);

        leds_btn = new ImageButton(leds_style_off);
        leds_btn.setPosition(220,10);
        leds_btn.addListener(press_button);

        start_btn = new ImageButton(start_style);
        start_btn.setTransform(true);
        start_btn.setPosition(40,90);
        start_btn.setScale(1.7f);
        start_btn.addListener(press_button);

        reset_btn = new ImageButton(reset_style);
        reset_btn.setPosition(227,90);
        reset_btn.setTransform(true);
        reset_btn.setScale(1.1f);
        reset_btn.addListener(press_button);

        test_btn = new ImageButton(test_style);
        // Placed right above reset: reset's height plus its y of 90, plus a 7-unit gap.
        test_btn.setPosition(227,reset_btn.getHeight()+90 + 7);
        test_btn.setTransform(true);
        test_btn.setScale(1.1f);
        test_btn.addListener(press_button);

        rec_btn = new ImageButton(rec_style);
        rec_btn.setPosition(320,90);
        rec_btn.setTransform(true);
        rec_btn.setScale(1.6f);
        rec_btn.addListener(press_button);

        stop_btn = new ImageButton(move_stop_style);
        stop_btn.setPosition((VIEWPORT_W/2 - stop_btn.getWidth()/2) - 2,-178);
        stop_btn.addListener(press_button);

        movements_btn = new ImageButton(movement_active_style);
        movements_btn.setPosition(40,10);
        movements_btn.setTransform(true);
        movements_btn.setScale(0.5f);
        movements_btn.addListener(press_button);

        stage.addActor(current_actions_btn);
        stage.addActor(saved_actions_btn);
        stage.addActor(save_sequence_btn);
        stage.addActor(sounds_btn);
        stage.addActor(leds_btn);
        stage.addActor(start_btn);
        stage.addActor(rec_btn);
        stage.addActor(reset_btn);
        stage.addActor(test_btn);
        stage.addActor(increase_speed_btn);
        stage.addActor(decrease_speed_btn);
        stage.addActor(forward_btn);
        stage.addActor(back_btn);
        stage.addActor(left_btn);
        stage.addActor(right_btn);
        stage.addActor(stop_btn);
        stage.addActor(movements_btn);
    }

    /**
     * One listener for every panel button, matched by identity. Movement buttons do not call
     * actionRobot directly. Each starts a thread whose only job is to post actionRobot back to the
     * application thread, so the action is added at the start of a later frame, after the current
     * input event has been handled.
     */
    ChangeListener press_button = new ChangeListener() {
        @Override
        public void changed(ChangeEvent event, final Actor actor) {
            if (actor.equals(home_btn)) {
                // A connected robot gets doLed(3) first. Then the camera preview stops and the
                // screen is disposed before MainMenu replaces it.
                if(utilityConnection.connected){
                    utilityConnection.doLed(3);
                }
                mDeviceCameraControl.stopPreviewAsync();
                game.disposeProgrammingSelf();
                game.setScreen(new MainMenu(game));
            } else if (actor.equals(current_actions_btn)) {
                showActions();
            } else if(actor.equals(saved_actions_btn)){
                showSavedSequence();
            } else if(actor.equals(save_btn)){
                saveName();
            } else if(actor.equals(save_sequence_btn)){
                save();
            } else if(actor.equals(sounds_btn)){
                showSounds(true);
                showMovements(false);
                showLeds(false);
            } else if(actor.equals(leds_btn)){
                showSounds(false);
                showMovements(false);
                showLeds(true);
            } else if(actor.equals(movements_btn)) {
                showSounds(false);
                showMovements(true);
                showLeds(false);
            } else if(actor.equals(start_btn)){
                start();
            } else if(actor.equals(stop_btn)){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                actionRobot("s", 0);
                            }
                        });
                    }
                }).start();
            } else if(actor.equals(test_btn)){
                // Simulation receives the same list object, so it sees the current actions. With
                // an empty list the button does nothing.
                System.out.println("********** BEGIN Test actions.size()="+actions.size());
                if(actions.size()!=0) {
                    game.setScreen(new Simulation(game, actions));
                }
            } else if(actor.equals(reset_btn)){
                // Clears both the rows and the list and drops the selection.
                // numberMaxOfActionsReached then restores the normal list background and hides the
                // alert. Start, reset and save are dimmed. In self-learning all action controls
                // are also disabled, and record enables them again.
                System.out.println("********** BEGIN Reset");
                vertical_actions.clear();
                actions.clear();
                current_index_selected = -1;
                numberMaxOfActionsReached();
                reset_btn.addAction(Actions.alpha(0.5f));
                reset_btn.setTouchable(Touchable.disabled);
                reset_btn.setDisabled(true);
                start_btn.addAction(Actions.alpha(0.5f));
                start_btn.setDisabled(true);
                save_sequence_btn.setDisabled(true);
                save_sequence_btn.addAction(Actions.alpha(0.5f));
                if(screen_mode == MODE.programming){
                    test_btn.addAction(Actions.alpha(0.5f));
                    test_btn.setDisabled(true);
                } else {
                    enableActions(false);
                }
            } else if(actor.equals(forward_btn)){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                actionRobot("f", 0);
                            }
                        });
                    }
                }).start();
            } else if(actor.equals(back_btn)){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                actionRobot("b", 0);
                            }
                        });
                    }
                }).start();
            } else if(actor.equals(right_btn)){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                actionRobot("r", 0);
                            }
                        });
                    }
                }).start();
            } else if(actor.equals(left_btn)){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                actionRobot("l", 0);
                            }
                        });
                    }
                }).start();
            } else if (actor.equals(increase_speed_btn)){
                changeSpeed(1);
            } else if(actor.equals(decrease_speed_btn)){
                changeSpeed(-1);
            } else if(actor.equals(bt_btn)){
                startScan();
            } else if(actor.equals(camera_btn)){
                // Passes the current flag, which openCamera inverts.
                openCamera(camera_active);
            } else if(actor.equals(back_save)) {
                showSaveView(false);
            } else if(actor.equals(rec_btn)) {
                // Shows the spinner for 2.5 seconds before recording is toggled. libGDX Timer runs
                // its task on the application thread.
                showLoader(true);
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        showLoader(false);
                        record();
                    }
                }, 2.5f);
            }
        }
    };

    /**
     * Sets the starting state: the LED and sound pickers are hidden and the movement picker is
     * shown. Self-learning disables all action controls and the run buttons until record, and
     * locks row edits. Programming hides rec, dims the run buttons until an action exists, and
     * dims the camera. Last, the stored sequences are loaded from the Utility singleton.
     */
    private void initialGameSettings(){
        lip_alert.addAction(Actions.alpha(0));
        for(Stack s: led_stack){
            s.addAction(Actions.alpha(0));
            s.setTouchable(Touchable.disabled);
        }
        scrollPane_sound.addAction(Actions.alpha(0));
        scrollPane_sound.setTouchable(Touchable.disabled);
        if(screen_mode == MODE.self_learning){
            enableActions(false);
            test_btn.addAction(Actions.alpha(0));
            test_btn.setDisabled(true);
            suggest_2.addAction(Actions.alpha(0));
            reset_btn.addAction(Actions.alpha(0.5f));
            reset_btn.setTouchable(Touchable.disabled);
            reset_btn.setDisabled(true);
            stop_btn.setDisabled(true);
            stop_btn.addAction(Actions.alpha(0.5f));
            start_btn.setDisabled(true);
            start_btn.addAction(Actions.alpha(0.5f));
            save_sequence_btn.setDisabled(true);
            save_sequence_btn.addAction(Actions.alpha(0.5f));
            stop_modify_sequence = true;
        } else {
            rec_btn.addAction(Actions.alpha(0));
            rec_btn.setDisabled(true);
            rec_btn.setTouchable(Touchable.disabled);
            suggest_1.addAction(Actions.alpha(0));
            save_sequence_btn.setDisabled(true);
            save_sequence_btn.addAction(Actions.alpha(0.5f));
            start_btn.setDisabled(true);
            start_btn.addAction(Actions.alpha(0.5f));
            test_btn.setDisabled(true);
            test_btn.addAction(Actions.alpha(0.5f));
            reset_btn.setDisabled(true);
            reset_btn.addAction(Actions.alpha(0.5f));

            camera_btn.setDisabled(true);
            camera_btn.addAction(Actions.alpha(0.5f));
        }
        // A new list filled from the stored one. deleteSequence and saveName write it back.
        saved_sequence = new ArrayList<>();
        saved_sequence.addAll(Utility.getInstance().getArraySequences());
    }

    /**
     * mode_name must already be set by checkMode. number_label starts with the field's initial
     * speed, and the changeSpeed call at the end of show sets its text again.
     */
    private void setLabels(){
        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter.size = 17;
        BitmapFont regular = Utility.getInstance().getFontGenerator().generateFont(parameter);
        regular.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);
        Label.LabelStyle mode = new Label.LabelStyle(regular, Color.WHITE);
        Label mode_label = new Label(mode_name, mode);
        // Placed 8 percent of the stage height below the top edge, inside the top bar.
        mode_label.setPosition(85, STAGE_H - (PERC_H * 8));

        FreeTypeFontGenerator.FreeTypeFontParameter parameter_1 = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter_1.size = 16;
        BitmapFont regular_1 = Utility.getInstance().getFontGenerator().generateFont(parameter_1);
        regular_1.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);
        Label.LabelStyle speed = new Label.LabelStyle(regular_1, Color.WHITE);

        speed_label = new Label("SPEED", speed);
        speed_label.setPosition(20, -345);

        number_label = new Label(Integer.toString(current_speed), speed);
        number_label.setPosition(VIEWPORT_W/2 - number_label.getWidth()/2 - 2,-337);

        stage.addActor(speed_label);
        stage.addActor(number_label);
        stage.addActor(mode_label);
    }

    /**
     * Builds one button per entry of sounds inside a scroll pane. Each cell stacks the button, the
     * name and a number label starting at S1. A tap posts soundLedRobot with the entry's
     * zero-based index, so the cell labelled S1 sends index 0.
     */
    private void setListSounds() {
        ArrayList<Stack> group = new ArrayList<>();
        // 30 names. The pairing loop below shows entries two at a time, so an odd last entry would
        // have no partner and would not appear.
        sounds = new String[]{"ALARM","CLAPPING","SPACESHIP","TRUCK HORN","DOOR KNOCK","ERROR","TIC TAC","GAME OVER","FAILURE","TRIUMPH","WHISTLE","FAX","LASER","MACHINE GUN",
                "CHAINSAW","PUNCH","EVIL LAUGH","PLAYFUL LAUGH","DOOR BELL","SNEEZE","ROBOTIC 1","ROBOTIC 2","ROBOTIC 3","ROBOTIC 4","RING TONE","FUNNY SOUND","FEMALE SHOUT","MALE SHOUT",
                "ROBOTIC VOICE","CYMBALS"};
        VerticalGroup vertical = new VerticalGroup();
        FreeTypeFontGenerator.FreeTypeFontParameter parameter_name = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter_name.size = 11;
        FreeTypeFontGenerator.FreeTypeFontParameter parameter_number = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter_number.size = 12;
        BitmapFont regular_name = Utility.getInstance().getFontGenerator().generateFont(parameter_name);
        regular_name.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);
        Label.LabelStyle name_sound = new Label.LabelStyle(regular_name, Color.WHITE);
        BitmapFont regular_number = Utility.getInstance().getFontGenerator().generateFont(parameter_number); // font size 12 pixels
        regular_number.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);
        Label.LabelStyle number_sound = new Label.LabelStyle(regular_number, Color.WHITE);

        ImageButton.ImageButtonStyle button = new ImageButton.ImageButtonStyle();
        button.up = controls_skin.getDrawable("sound_choice_up");
        button.down = controls_skin.getDrawable("sound_choice_down");
        controls_altlas.findRegion("sound_choice_up").getTexture().setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);
        controls_altlas.findRegion("sound_choice_down").getTexture().setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);

        for(int i=0;i<sounds.length;i++) {
            final ImageButton btn = new ImageButton(button);
            Stack stack = new Stack();
            Table table_1 = new Table();
            table_1.add(btn).height(80).expandY().padBottom(20);
            Label name = new Label(sounds[i], name_sound);
            name.setTouchable(Touchable.disabled);
            Label number = new Label("S" + (i+1), number_sound);
            number.setTouchable(Touchable.disabled);
            number.setAlignment(Align.center);
            Table table_2 = new Table();
            table_2.add(name).height(17).bottom().fillX().expand().width(90).padBottom(20);
            Table table_3 = new Table();
            table_3.add(number).top().fillX().expand().height(70).padLeft(50);
            stack.add(table_1);
            stack.add(table_2);
            stack.add(table_3);
            group.add(stack);
            // Copied into a final local so each listener keeps its own index.
            final int index = i;
            btn.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    soundLedRobot("S",index);
                                }
                            });
                        }
                    }).start();
                }
            });
        }
        // two sound buttons per row
        for(int i=0;i<group.size();i++) {
            // Only odd i builds a row, pairing i-1 with i. With 30 sounds, i = 1, 3, ..., 29 gives
            // 15 rows.
            if(i % 2 == 0) continue;
            Table tab = new Table();
            tab.add(group.get(i-1));
            tab.add(group.get(i));
            vertical.addActor(tab);
        }

        // Placed at y -350, below the visible area until the panel slides up. Horizontal scrolling
        // is turned off, so the pane only scrolls vertically.
        scrollPane_sound = new ScrollPane(vertical);
        scrollPane_sound.setPosition(80, -350);
        scrollPane_sound.setSize(250, 349);
        scrollPane_sound.setScrollingDisabled(true,false);

        stage.addActor(scrollPane_sound);
    }

    /**
     * Creates four LED choice cells at fixed positions in a two-by-two grid. Each has an icon
     * picked by index and a multi-line label. They are added straight to the stage rather than to
     * a scroll pane and kept in led_stack, so the show, enable and move code can reach them.
     */
    private void setListLeds(){
        leds = new String[]{"Flashing\nlight\nquickly","Flashing\nlight\nslowly","Fixed\nlight","Light\nturned\noff"};

        FreeTypeFontGenerator.FreeTypeFontParameter parameter_t = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter_t.size = 10;
        BitmapFont regular_t = Utility.getInstance().getFontGenerator().generateFont(parameter_t);
        regular_t.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);
        Label.LabelStyle name_led = new Label.LabelStyle(regular_t, Color.WHITE);

        ImageButton.ImageButtonStyle button_led = new ImageButton.ImageButtonStyle();
        button_led.up = controls_skin.getDrawable("led_choice_up");
        button_led.down = controls_skin.getDrawable("led_choice_down");
        controls_altlas.findRegion("led_choice_up").getTexture().setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);
        controls_altlas.findRegion("led_choice_down").getTexture().setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);

        for(int i=0; i<leds.length;i++){
            final ImageButton btn = new ImageButton(button_led);
            final Stack stack_item = new Stack();
            Table table_1 = new Table();
            table_1.add(btn).height(80).expandY().padBottom(20);
            Label name = new Label(leds[i], name_led);
            name.setTouchable(Touchable.disabled);
            Table table_2 = new Table();
            table_2.add(name).padLeft(68).padBottom(20);
            Image led = new Image();
            // Index 0 to 3 maps to the fast, slow, fixed and off icons. addAction uses the same
            // mapping for LED rows.
            switch (i){
                case 0:
                    led.setDrawable(controls_skin.getDrawable("led_fast"));
                    break;
                case 1:
                    led.setDrawable(controls_skin.getDrawable("led_slow"));
                    break;
                case 2:
                    led.setDrawable(controls_skin.getDrawable("led_fix"));
                    break;
                case 3:
                    led.setDrawable(controls_skin.getDrawable("led_off"));
                    break;
            }
            led.setTouchable(Touchable.disabled);
            Table table_3 = new Table();
            table_3.add(led).padRight(45).padBottom(20);
            stack_item.add(table_1);
            stack_item.add(table_2);
            stack_item.add(table_3);
            if(i == 0){
                stack_item.setPosition(50,-200);
            } else if(i == 1){
                stack_item.setPosition(220,-200);
            } else if(i == 2){
                stack_item.setPosition(50,-300);
            } else {
                stack_item.setPosition(220,-300);
            }
            final int index = i;
            btn.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    soundLedRobot("L",index);
                                }
                            });
                        }
                    }).start();
                }
            });
            stage.addActor(stack_item);
            led_stack.add(stack_item);
        }
    }

    /**
     * The list pane takes its size from back_sequence minus 22 units of height. It sits 5 units
     * right of and 10 units above that background, so it lies inside it.
     */
    private void setListActions(){
        vertical_actions = new VerticalGroup();
        scrollPane_actions = new ScrollPane(vertical_actions);
        scrollPane_actions.setSize(back_sequence.getWidth(),back_sequence.getHeight()-22);
        scrollPane_actions.setPosition(55,190);
        stage.addActor(scrollPane_actions);
        actions = new ArrayList<>();
    }

    /**
     * Programming mode dims and disables the camera button here. start enables it only while a run
     * is playing.
     */
    private void checkMode(MODE current_mode) {
        if(current_mode == MODE.programming){
            mode_name = "PROGRAMMING MODE_";
            camera_btn.addAction(Actions.alpha(0.5f));
            camera_btn.setDisabled(true);
        } else {
            mode_name = "SELF LEARNING MODE_";
        }
    }

    /**
     * Turns the action controls on or off together and records the choice in action_enabled.
     * Picker widgets change only when their picker is the one shown, so a hidden picker keeps its
     * zero alpha.
     */
    private void enableActions(boolean enable) {
        if(!enable) {
            action_enabled = false;
            sounds_btn.setDisabled(true);
            sounds_btn.addAction(Actions.alpha(0.5f));
            leds_btn.setDisabled(true);
            leds_btn.addAction(Actions.alpha(0.5f));
            movements_btn.setDisabled(true);
            movements_btn.addAction(Actions.alpha(0.5f));
            back_leds_sounds.addAction(Actions.alpha(0.5f));
            if(show_sounds){
                scrollPane_sound.addAction(Actions.alpha(0.5f));
                scrollPane_sound.setTouchable(Touchable.disabled);
            }
            if(show_leds){
                for(Stack s: led_stack){
                    s.addAction(Actions.alpha(0.5f));
                    s.setTouchable(Touchable.disabled);
                }
            }
            if(show_movements){
                forward_btn.setDisabled(true);
                forward_btn.addAction(Actions.alpha(0.5f));
                back_btn.setDisabled(true);
                back_btn.addAction(Actions.alpha(0.5f));
                right_btn.setDisabled(true);
                right_btn.addAction(Actions.alpha(0.5f));
                left_btn.setDisabled(true);
                left_btn.addAction(Actions.alpha(0.5f));
                forward_lip.addAction(Actions.alpha(0.5f));
                back_lip.addAction(Actions.alpha(0.5f));
                left_lip.addAction(Actions.alpha(0.5f));
                right_lip.addAction(Actions.alpha(0.5f));
                back_speed.addAction(Actions.alpha(0.5f));
                speed_label.addAction(Actions.alpha(0.5f));
                increase_speed_btn.setDisabled(true);
                increase_speed_btn.addAction(Actions.alpha(0.5f));
                decrease_speed_btn.setDisabled(true);
                decrease_speed_btn.addAction(Actions.alpha(0.5f));
                number_label.addAction(Actions.alpha(0.5f));
                stop_btn.setDisabled(true);
                stop_btn.addAction(Actions.alpha(0.5f));
            }
            // Test exists only in programming mode. Reset and save are disabled in both modes.
            if(screen_mode == MODE.programming) {
                test_btn.setDisabled(true);
                test_btn.addAction(Actions.alpha(0.5f));
            }
            reset_btn.setDisabled(true);
            reset_btn.addAction(Actions.alpha(0.5f));
            save_sequence_btn.setDisabled(true);
            save_sequence_btn.addAction(Actions.alpha(0.5f));
        } else {
            action_enabled = true;
            sounds_btn.setDisabled(false);
            sounds_btn.addAction(Actions.alpha(1f));
            leds_btn.setDisabled(false);
            leds_btn.addAction(Actions.alpha(1f));
            movements_btn.setDisabled(false);
            movements_btn.addAction(Actions.alpha(1f));
            back_leds_sounds.addAction(Actions.alpha(1f));
            if(show_sounds){
                scrollPane_sound.addAction(Actions.alpha(1f));
                scrollPane_sound.setTouchable(Touchable.enabled);
            }
            if(show_leds){
                for(Stack s: led_stack){
                    s.addAction(Actions.alpha(1f));
                    s.setTouchable(Touchable.enabled);
                }
            }
            if(show_movements){
                forward_btn.setDisabled(false);
                forward_btn.addAction(Actions.alpha(1f));
                back_btn.setDisabled(false);
                back_btn.addAction(Actions.alpha(1f));
                right_btn.setDisabled(false);
                right_btn.addAction(Actions.alpha(1f));
                left_btn.setDisabled(false);
                left_btn.addAction(Actions.alpha(1f));
                forward_lip.addAction(Actions.alpha(1f));
                back_lip.addAction(Actions.alpha(1f));
                left_lip.addAction(Actions.alpha(1f));
                right_lip.addAction(Actions.alpha(1f));
                back_speed.addAction(Actions.alpha(1f));
                speed_label.addAction(Actions.alpha(1f));
                increase_speed_btn.setDisabled(false);
                increase_speed_btn.addAction(Actions.alpha(1f));
                decrease_speed_btn.setDisabled(false);
                decrease_speed_btn.addAction(Actions.alpha(1f));
                number_label.addAction(Actions.alpha(1f));
                stop_btn.setDisabled(false);
                stop_btn.addAction(Actions.alpha(1f));
            }
            // Run controls come back only when there is something to run or save. With an empty
            // list they keep their current state.
            if(actions.size()!=0) {
                if(screen_mode == MODE.programming) {
                    test_btn.setDisabled(false);
                    test_btn.setTouchable(Touchable.enabled);
                    test_btn.addAction(Actions.alpha(1f));
                }
                // True in programming mode, or in self-learning mode when not recording. Reset and
                // start are therefore not re-enabled while recording.
                if(screen_mode != MODE.self_learning || recording==false){
                    reset_btn.setDisabled(false);
                    reset_btn.setTouchable(Touchable.enabled);
                    reset_btn.addAction(Actions.alpha(1f));
                    start_btn.setDisabled(false);
                    start_btn.addAction(Actions.alpha(1f));
            }
                save_sequence_btn.setDisabled(false);
                save_sequence_btn.addAction(Actions.alpha(1f));
            }
        }
    }

    /**
     * Returns whether the list holds 200 or more actions and sets the list background and alert to
     * match. It is also called after removals so the warning clears. At 199 actions one more
     * insert is still allowed, and the check after that insert shows the alert and blocks the next
     * one.
     */
    private boolean numberMaxOfActionsReached(){
        if(actions.size()>=NUM_MAX_ACTIONS){
            back_sequence.setDrawable(elements_skin, "action_limit_reached");
            lip_alert.addAction(Actions.alpha(1));
            return true;
        }
        back_sequence.setDrawable(elements_skin, "bg_actions");
        lip_alert.addAction(Actions.alpha(0));
        return false;
    }

    /**
     * Shows or hides the arrows, number images, speed widgets and stop button and sets whether
     * they take touches. It leaves their disabled state alone, which enableActions controls.
     * press_button calls all three show methods together, with true for one of them.
     */
    private void showMovements(boolean show){
        if(show){
            movements_btn.setStyle(movement_active_style);
            forward_btn.addAction(Actions.alpha(1));
            back_btn.addAction(Actions.alpha(1));
            left_btn.addAction(Actions.alpha(1));
            right_btn.addAction(Actions.alpha(1));
            forward_lip.addAction(Actions.alpha(1));
            back_lip.addAction(Actions.alpha(1));
            left_lip.addAction(Actions.alpha(1));
            right_lip.addAction(Actions.alpha(1));
            back_speed.addAction(Actions.alpha(1f));
            increase_speed_btn.addAction(Actions.alpha(1f));
            decrease_speed_btn.addAction(Actions.alpha(1f));
            number_label.addAction(Actions.alpha(1f));
            speed_label.addAction(Actions.alpha(1f));
            stop_btn.addAction(Actions.alpha(1f));

            forward_btn.setTouchable(Touchable.enabled);
            back_btn.setTouchable(Touchable.enabled);
            left_btn.setTouchable(Touchable.enabled);
            right_btn.setTouchable(Touchable.enabled);
            forward_lip.setTouchable(Touchable.enabled);
            back_lip.setTouchable(Touchable.enabled);
            left_lip.setTouchable(Touchable.enabled);
            right_lip.setTouchable(Touchable.enabled);
            back_speed.setTouchable(Touchable.enabled);
            increase_speed_btn.setTouchable(Touchable.enabled);
            decrease_speed_btn.setTouchable(Touchable.enabled);
            number_label.setTouchable(Touchable.enabled);
            speed_label.setTouchable(Touchable.enabled);
            stop_btn.setTouchable(Touchable.enabled);

            show_movements = true;
        } else {
            movements_btn.setStyle(movement_off_style);
            forward_btn.addAction(Actions.alpha(0));
            back_btn.addAction(Actions.alpha(0));
            left_btn.addAction(Actions.alpha(0));
            right_btn.addAction(Actions.alpha(0));
            forward_lip.addAction(Actions.alpha(0));
            back_lip.addAction(Actions.alpha(0));
            left_lip.addAction(Actions.alpha(0));
            right_lip.addAction(Actions.alpha(0));
            back_speed.addAction(Actions.alpha(0));
            increase_speed_btn.addAction(Actions.alpha(0));
            decrease_speed_btn.addAction(Actions.alpha(0));
            number_label.addAction(Actions.alpha(0));
            speed_label.addAction(Actions.alpha(0));
            stop_btn.addAction(Actions.alpha(0));

            forward_btn.setTouchable(Touchable.disabled);
            back_btn.setTouchable(Touchable.disabled);
            left_btn.setTouchable(Touchable.disabled);
            right_btn.setTouchable(Touchable.disabled);
            forward_lip.setTouchable(Touchable.disabled);
            back_lip.setTouchable(Touchable.disabled);
            left_lip.setTouchable(Touchable.disabled);
            right_lip.setTouchable(Touchable.disabled);
            back_speed.setTouchable(Touchable.disabled);
            increase_speed_btn.setTouchable(Touchable.disabled);
            decrease_speed_btn.setTouchable(Touchable.disabled);
            number_label.setTouchable(Touchable.disabled);
            speed_label.setTouchable(Touchable.disabled);
            stop_btn.setTouchable(Touchable.disabled);

            show_movements = false;
        }
    }

    /**
     * Fades the four LED cells in or out and blocks touches while they are hidden. show_leds tells
     * enableActions whether to change them.
     */
    private void showLeds(boolean show){
        if(show){
            for(Stack s: led_stack){
                s.addAction(Actions.alpha(1f));
                s.setTouchable(Touchable.enabled);
            }
            leds_btn.setStyle(leds_style_active);
            show_leds = true;
        } else {
            for(Stack s: led_stack){
                s.addAction(Actions.alpha(0f));
                s.setTouchable(Touchable.disabled);
            }
            leds_btn.setStyle(leds_style_off);
            show_leds = false;
        }
    }

    /**
     * Same toggle for the sound pane. show_sounds tells enableActions whether to change it.
     */
    private void showSounds(boolean show){
        if(show){
            sounds_btn.setStyle(sounds_style_active);
            scrollPane_sound.addAction(Actions.alpha(1f));
            scrollPane_sound.setTouchable(Touchable.enabled);
            show_sounds = true;
        } else {
            sounds_btn.setStyle(sounds_style_off);
            scrollPane_sound.addAction(Actions.alpha(0f));
            scrollPane_sound.setTouchable(Touchable.disabled);
            show_sounds = false;
        }
    }

    /**
     * Builds one ActionRobot from a short code and inserts it into the working list. In
     * self-learning mode nothing is added until the connection's notify_set is true. Codes f, b, l
     * and r carry the current speed, and s makes a STOP with no speed. sound and led store the
     * picker index plus a label built from it, so sound index 4 becomes S5 and LED index 0 becomes
     * LED1.
     */
    private void actionRobot(String action, int index){
        if(screen_mode == MODE.self_learning){
            if(!utilityConnection.notify_set){
                return;
            }
        }
        show_help = false;
        suggest_2.addAction(Actions.alpha(0));
        // The limit is checked before the entry is built, so a tap on a full list is dropped.
        if(numberMaxOfActionsReached()){
            return;
        }
        ActionRobot ar = new ActionRobot();
        switch (action){
            case "f":
                ar.setDrawable("robot_move_f");
                ar.setSpeed(current_speed);
                ar.setType("m");
                ar.setTypeMov("F");
                break;
            case "b":
                ar.setDrawable("robot_move_b");
                ar.setSpeed(current_speed);
                ar.setType("m");
                ar.setTypeMov("B");
                break;
            case "l":
                ar.setDrawable("robot_move_l");
                ar.setSpeed(current_speed);
                ar.setType("m");
                ar.setTypeMov("L");
                break;
            case "r":
                ar.setDrawable("robot_move_r");
                ar.setSpeed(current_speed);
                ar.setType("m");
                ar.setTypeMov("R");
                break;
            case "s":
                ar.setDrawable("robot_move_stop");
                ar.setType("m");
                ar.setTypeMov("STOP");
                break;
            case "sound":
                ar.setType("S");
                ar.setIndex(index);
                ar.setTypeMov("S"+(index+1));
                break;
            case "led":
                ar.setType("L");
                ar.setIndex(index);
                ar.setTypeMov("LED"+(index+1));
                break;
        }
        // insert after the selected row, or append
        if(current_index_selected != -1){
            // With row 2 selected, the entry goes to index 3. addAction reads
            // current_index_selected before it is cleared below, so the new row lands at the same
            // position.
            actions.add(current_index_selected+1,ar);
        } else {
            actions.add(ar);
        }
        addAction(ar);
        enableActions(true);
        // Must run after the insert. While recording in self-learning it sends
        // actions.get(current_count_sequence), which is this new entry when nothing else is
        // waiting.
        executeFirstActionSelf();
        if(current_index_selected != -1){
            current_index_selected = -1;
            resetSelectRow();
        }
        numberMaxOfActionsReached();
    }

    /**
     * Gate for sound and LED taps. It drops them at the limit or while actions are disabled, and
     * otherwise posts actionRobot with the code sound or led.
     */
    private void soundLedRobot(String type, final int index){
        show_help = false;
        suggest_2.addAction(Actions.alpha(0));
        if(numberMaxOfActionsReached()){
            return;
        }
        if(action_enabled == false){
            return;
        }
        // The post defers actionRobot to a later frame, so enableActions below runs before the new
        // entry exists. actionRobot sends it with executeFirstActionSelf once it is in the list.
        if(type.equalsIgnoreCase("S")){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                actionRobot("sound",index);
                            }
                        });
                    }
                }).start();
        } else{
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                actionRobot("led",index);
                            }
                        });
                    }
                }).start();
        }
        enableActions(true);
    }

    /**
     * Creates the label styles and the delete-button style that addAction uses for every row. Must
     * run before the first row is built.
     */
    private void setAttributeListAction(){
        FreeTypeFontGenerator.FreeTypeFontParameter parameter_2 = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter_2.size = 13;
        BitmapFont regular_2 = Utility.getInstance().getFontGenerator().generateFont(parameter_2);
        regular_2.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);
        style_font= new Label.LabelStyle(regular_2, Color.WHITE);

        FreeTypeFontGenerator.FreeTypeFontParameter parameter_s = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter_s.size = 12;
        BitmapFont regular_s = Utility.getInstance().getFontGenerator().generateFont(parameter_s); // font size 12 pixels
        regular_s.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);
        style_font_s= new Label.LabelStyle(regular_s, Color.WHITE);

        FreeTypeFontGenerator.FreeTypeFontParameter parameter_l = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter_l.size = 10;
        BitmapFont regular_l = Utility.getInstance().getFontGenerator().generateFont(parameter_l);
        style_font_l = new Label.LabelStyle(regular_l, Color.WHITE);

        style_delete = new ImageButton.ImageButtonStyle();
        style_delete.up = p_s_controls_skin.getDrawable("delete_up");
        style_delete.down = p_s_controls_skin.getDrawable("delete_down");
    }

    /**
     * Builds the list row for one action and places it at the same position actionRobot used in
     * the list. All three branches (movement, sound, LED) add their tables in the same child
     * order, with the delete table second. selectRow, resetSelectRow, enableModifications and
     * addDragFunction find row parts by these positions, so a new child must not disturb the
     * first, second or last slot.
     */
    private void addAction(final ActionRobot ar){
        final Stack stack_action = new Stack();
        if(ar.getType().equalsIgnoreCase("m")) {
            Image line = new Image(elements_skin, "list_item_border_bottom");
            Table table_line = new Table();
            table_line.add(line).padTop(100);
            final ImageButton btn_action = new ImageButton(elements_skin.getDrawable("list_item_robot_move"));
            Table table_btn = new Table();
            table_btn.add(btn_action).padLeft(20);
            btn_action.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // The row's index is looked up at tap time instead of being captured, because
                    // inserts, deletes and drags shift rows after they are built.
                    int index = vertical_actions.getChildren().indexOf(stack_action,false);
                    selectRow(index, stack_action);
                }
            });
            Image drawable_action = new Image(elements_skin,ar.getDrawable());
            drawable_action.setScale(0.9f);
            drawable_action.setScaling(Scaling.fit);
            drawable_action.setTouchable(Touchable.disabled);
            Table table_drawable = new Table();
            table_drawable.add(drawable_action).padLeft(30);
            Label action_name;
            // STOP rows show only the name, while other moves append the speed, so a forward move
            // at speed 3 reads F3.
            if(ar.getTypeMov().equalsIgnoreCase("STOP")) {
                action_name = new Label(ar.getTypeMov(), style_font);
                action_name.setTouchable(Touchable.disabled);
            } else {
                action_name = new Label(ar.getTypeMov() + ar.getSpeed(), style_font);
                action_name.setTouchable(Touchable.disabled);
            }
            Table table_name = new Table();
            table_name.add(action_name).height(17).bottom().fillX().expand().width(90).padBottom(0).padLeft(7);
            final ImageButton btn_delete = new ImageButton(style_delete);
            Table table_delete = new Table();
            table_delete.add(btn_delete).expand().left().padLeft(30);
            Image selected = new Image(cell_select_tex);
            Table table_selected = new Table();
            table_selected.add(selected).center();
            table_selected.addAction(Actions.alpha(0));
            Image drag = new Image(icon_drag_tex);
            drag.setScale(1.5f);
            Table table_drag = new Table();
            table_drag.add(drag).center().expand().right().padRight(35).bottom().padBottom(40);
            // child 0: selection highlight, child 1: delete button, last child: drag handle
            stack_action.add(table_selected);
            stack_action.add(table_delete);
            stack_action.add(table_line);
            stack_action.add(table_btn);
            stack_action.add(table_drawable);
            stack_action.add(table_name);
            stack_action.add(table_drag);
            // While row edits are locked, the new row's delete button and drag handle start hidden
            // and untouchable.
            if(stop_modify_sequence) {
                btn_delete.addAction(Actions.alpha(0));
                btn_delete.setTouchable(Touchable.disabled);
                drag.addAction(Actions.alpha(0));
                drag.setTouchable(Touchable.disabled);
            }
            btn_delete.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // The index is read before the row is removed, so it still matches the entry
                    // in actions that deleteAction removes.
                    int index = vertical_actions.getChildren().indexOf(stack_action,false);
                    vertical_actions.removeActor(stack_action);
                    deleteAction(index);
                }
            });
        } else if(ar.getType().equalsIgnoreCase("s")){
            Image line = new Image(elements_skin, "list_item_border_bottom");
            Table table_line = new Table();
            table_line.add(line).padTop(120);
            ImageButton btn_action = new ImageButton(elements_skin.getDrawable("sound_choice_item_prog"));
            Table table_button = new Table();
            table_button.add(btn_action).padLeft(25).padBottom(20).padTop(22);
            btn_action.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    int index = vertical_actions.getChildren().indexOf(stack_action,false);
                    selectRow(index, stack_action);
                }
            });
            // Sound rows take their name from sounds using the stored index.
            Label sound_name = new Label(sounds[ar.getIndex()],style_font);
            sound_name.setTouchable(Touchable.disabled);
            sound_name.setAlignment(Align.left);
            Table table_name = new Table();
            table_name.add(sound_name).expand().left().top().padTop(99).padLeft(137);
            Label sound_type = new Label(ar.getTypeMov(), style_font_s);
            sound_type.setTouchable(Touchable.disabled);
            sound_type.setAlignment(Align.center);
            Table table_type = new Table();
            // Indexes 0 to 8 give one-digit labels S1 to S9, which get 5 more units of left
            // padding than the two-digit labels S10 to S30.
            if(ar.getIndex() < 9){
                table_type.add(sound_type).expand().center().left().padBottom(7).padLeft(202);
            } else {
                table_type.add(sound_type).expand().center().left().padBottom(7).padLeft(197);
            }
            final ImageButton btn_delete = new ImageButton(style_delete);
            Table table_delete = new Table();
            table_delete.add(btn_delete).expand().left().padLeft(30);
            Image selected = new Image(cell_select_tex);
            Table table_selected = new Table();
            table_selected.add(selected).center();
            table_selected.addAction(Actions.alpha(0));
            Image drag = new Image(icon_drag_tex);
            drag.setScale(1.5f);
            Table table_drag = new Table();
            table_drag.add(drag).center().expand().right().padRight(35).bottom().padBottom(40);
            stack_action.add(table_selected);
            stack_action.add(table_delete);
            stack_action.add(table_line);
            stack_action.add(table_button);
            stack_action.add(table_name);
            stack_action.add(table_type);
            stack_action.add(table_drag);
            btn_delete.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    int index = vertical_actions.getChildren().indexOf(stack_action,false);
                    vertical_actions.removeActor(stack_action);
                    deleteAction(index);
                }
            });
            if(stop_modify_sequence) {
                btn_delete.addAction(Actions.alpha(0));
                btn_delete.setTouchable(Touchable.disabled);
                drag.addAction(Actions.alpha(0));
                drag.setTouchable(Touchable.disabled);
            }
        } else {
            Image line = new Image(elements_skin, "list_item_border_bottom");
            Table table_line = new Table();
            table_line.add(line).padTop(120);
            ImageButton btn_action = new ImageButton(elements_skin.getDrawable("led_choice_item_prog"));
            Table table_button = new Table();
            table_button.add(btn_action).padLeft(25).padBottom(20).padTop(22);
            btn_action.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    int index = vertical_actions.getChildren().indexOf(stack_action,false);
                    selectRow(index, stack_action);
                }
            });
            Image led = new Image();
            switch (ar.getIndex()){
                case 0:
                    led.setDrawable(controls_skin.getDrawable("led_fast"));
                    break;
                case 1:
                    led.setDrawable(controls_skin.getDrawable("led_slow"));
                    break;
                case 2:
                    led.setDrawable(controls_skin.getDrawable("led_fix"));
                    break;
                case 3:
                    led.setDrawable(controls_skin.getDrawable("led_off"));
                    break;
            }
            led.setTouchable(Touchable.disabled);
            Table table_img = new Table();
            table_img.add(led).expand().center().padRight(15);
            // LED rows take their multi-line text from leds using the stored index, with the same
            // icon mapping as the picker.
            Label led_name = new Label(leds[ar.getIndex()],style_font_l);
            led_name.setTouchable(Touchable.disabled);
            led_name.setAlignment(Align.left);
            Table table_name = new Table();
            table_name.add(led_name).expand().center().left().padLeft(194);
            final ImageButton btn_delete = new ImageButton(style_delete);
            Table table_delete = new Table();
            table_delete.add(btn_delete).expand().left().padLeft(30);
            final Image selected = new Image(cell_select_tex);
            Table table_selected = new Table();
            table_selected.add(selected).center();
            table_selected.addAction(Actions.alpha(0));
            Image drag = new Image(icon_drag_tex);
            drag.setScale(1.5f);
            Table table_drag = new Table();
            table_drag.add(drag).center().expand().right().padRight(35).bottom().padBottom(40);
            stack_action.add(table_selected);
            stack_action.add(table_delete);
            stack_action.add(table_line);
            stack_action.add(table_button);
            stack_action.add(table_name);
            stack_action.add(table_img);
            stack_action.add(table_drag);
            btn_delete.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    int index = vertical_actions.getChildren().indexOf(stack_action,false);
                    vertical_actions.removeActor(stack_action);
                    deleteAction(index);
                }
            });
            if(stop_modify_sequence) {
                btn_delete.addAction(Actions.alpha(0));
                btn_delete.setTouchable(Touchable.disabled);
                drag.addAction(Actions.alpha(0));
                drag.setTouchable(Touchable.disabled);
            }
        }
        // Same position rule as actionRobot: after the selected row when one is set, otherwise at
        // the end. When appending, the pane is laid out first so that scrolling to 100 percent
        // reaches the new bottom row.
        if(current_index_selected != -1){
            vertical_actions.addActorAt(current_index_selected+1,stack_action);
        } else {
            vertical_actions.addActor(stack_action);
            scrollPane_actions.layout();
            scrollPane_actions.setScrollPercentY(100);
        }
        // Drag sources capture row indexes, so they are rebuilt after every insert.
        addDragFunction();
    }

    /**
     * Removes the entry at the row's former index. It then clears the selection and the limit
     * warning, calls reset on the connection, and rebuilds drag handling for the shifted rows. The
     * caller removes the row itself beforehand.
     */
    private void deleteAction(int index){
        actions.remove(index);
        current_index_selected = -1;
        numberMaxOfActionsReached();
        resetSelectRow();
        utilityConnection.reset();
        addDragFunction();
    }

    /**
     * Acts only while the working list is shown and not recording. Example: with row 1 selected,
     * tapping row 1 again sets -1, and tapping row 3 moves the selection to 3. The highlight,
     * child 0, is shown on the tapped row only when a selection remains.
     */
    private void selectRow(int index, Stack stack){
        if(show_action){
            if(recording){
                return;
            }
            // tapping the selected row again deselects it
            if(current_index_selected == -1) {
                current_index_selected = index;
            } else if(current_index_selected == index) {
                current_index_selected = -1;
            } else {
                current_index_selected = index;
            }
            resetSelectRow();
            if(current_index_selected != -1) {
                stack.getChildren().get(0).addAction(Actions.alpha(1));
            }
        }
    }

    /**
     * Hides the highlight on every row. It relies on child 0 of each row being the highlight.
     */
    private void resetSelectRow(){
        for(int i = 0; i< vertical_actions.getChildren().size; i++){
                ((Stack) vertical_actions.getChildren().get(i)).getChildren().get(0).addAction(Actions.alpha(0));
        }
    }
    
    /**
     * Builds one saved-sequence row and appends it. Its children differ from action rows: it has
     * no highlight and no drag handle. A row's index equals its index in saved_sequence, because
     * reloadListSavedSequence builds the rows in list order.
     */
    private void addSequence(String name) {
        // One font serves every row of every reload. It is made with the first row and released
        // in dispose.
        if (regular_15 == null) {
            FreeTypeFontGenerator.FreeTypeFontParameter parameter_15 = new FreeTypeFontGenerator.FreeTypeFontParameter();
            parameter_15.size = 15;
            regular_15 = Utility.getInstance().getFontGenerator().generateFont(parameter_15);
            regular_15.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);
        }
        Label.LabelStyle style_fornt = new Label.LabelStyle(regular_15, Color.WHITE);
        ImageButton.ImageButtonStyle style_delete = new ImageButton.ImageButtonStyle();
        style_delete.up = p_s_controls_skin.getDrawable("delete_up");
        style_delete.down = p_s_controls_skin.getDrawable("delete_down");


        final Stack stack_sequence = new Stack();
        Image line = new Image(line_cell_tex);
        Table table_line = new Table();
        table_line.add(line).center().expand().padTop(70);
        final ImageButton btn_action = new ImageButton(elements_skin.getDrawable("list_item_saved_action"));
        Table table_btn = new Table();
        table_btn.add(btn_action).padLeft(35);
        Label action_name = new Label(name, style_fornt);
        action_name.setTouchable(Touchable.disabled);
        action_name.setAlignment(Align.left);
        Table table_name = new Table();
        table_name.add(action_name).expand().center().padTop(15);
        ImageButton btn_delete = new ImageButton(style_delete);
        Table table_delete = new Table();
        table_delete.add(btn_delete).expand().left().padLeft(30);
        stack_sequence.add(table_line);
        stack_sequence.add(table_btn);
        stack_sequence.add(table_name);
        stack_sequence.add(table_delete);
        vertical_actions.addActor(stack_sequence);
        btn_delete.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The sequence is removed from the list and storage before its row is removed,
                // while the index still matches.
                int index = vertical_actions.getChildren().indexOf(stack_sequence, false);
                deleteSequence(index);
                vertical_actions.removeActor(stack_sequence);
            }
        });
        btn_action.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                int index = vertical_actions.getChildren().indexOf(stack_sequence,false);
                // Remembered for saveName, which either overwrites this entry or adds a copy.
                current_index_to_modify = index;
                SequenceRobot temp = saved_sequence.get(index);
                // The working list is replaced by the saved actions. addAll copies references, so
                // the ActionRobot objects are shared with the saved entry.
                actions.clear();
                current_index_selected = -1;
                actions.addAll(temp.getActions());
                // Runs while show_action is still false, so it rebuilds the rows from the loaded
                // list and unlocks row edits.
                showActions();
                on_modification = true;
                numberMaxOfActionsReached();
            }
        });
    }

    /**
     * Writes the shortened list back to the Utility singleton.
     */
    private void deleteSequence(int index){
        saved_sequence.remove(index);
        Utility.getInstance().setArraySequences(saved_sequence);
    }

    /**
     * Switches the list back to the working actions. Self-learning enables action controls again
     * only when recording, while programming mode always does. Rows are rebuilt from actions, and
     * delete and drag are unlocked on them.
     */
    private void showActions(){
        if(show_action) return;
        if(screen_mode == MODE.self_learning ){
            if(recording){
                enableActions(true);
            }
        } else {
            enableActions(true);
        }
        current_actions_btn.setStyle(action_style_active);
        saved_actions_btn.setStyle(saved_action_style_off);
        show_action = true;
        reloadListActions();
        // Unlocks edits for rows built later; enableModifications then does the same for the rows
        // just rebuilt.
        stop_modify_sequence = false;
        enableModifications(true);
        if(screen_mode == MODE.self_learning){
            rec_btn.addAction(Actions.alpha(1));
            rec_btn.setDisabled(false);
        }
        numberMaxOfActionsReached();
    }

    /**
     * Switches the list to saved sequences. Action and run controls are disabled, hints are
     * hidden, rows are rebuilt from saved_sequence, and any edit in progress is dropped. The limit
     * picture and alert are reset, since they describe the working list.
     */
    private void showSavedSequence(){
        if(!show_action) return;
        enableActions(false);
        if(screen_mode == MODE.self_learning ){
            rec_btn.addAction(Actions.alpha(0.5f));
            rec_btn.setDisabled(true);
            reset_btn.addAction(Actions.alpha(0.5f));
            reset_btn.setDisabled(true);
            reset_btn.setTouchable(Touchable.disabled);
            start_btn.addAction(Actions.alpha(0.5f));
            start_btn.setDisabled(true);
        }  else {
            reset_btn.addAction(Actions.alpha(0.5f));
            reset_btn.setDisabled(true);
            reset_btn.setTouchable(Touchable.disabled);
            start_btn.addAction(Actions.alpha(0.5f));
            start_btn.setDisabled(true);
            test_btn.addAction(Actions.alpha(0.5f));
            test_btn.setDisabled(true);
        }
        suggest_1.addAction(Actions.alpha(0));
        suggest_2.addAction(Actions.alpha(0));
        show_help = false;
        current_actions_btn.setStyle(action_style_off);
        saved_actions_btn.setStyle(saved_action_style_active);
        show_action = false;
        reloadListSavedSequence();
        on_modification = false;
        if(screen_mode == MODE.self_learning ){
            rec_btn.addAction(Actions.alpha(0.5f));
            rec_btn.setDisabled(true);
        }
        back_sequence.setDrawable(elements_skin, "bg_actions");
        lip_alert.addAction(Actions.alpha(0));
    }

    /**
     * Rebuilds every row from actions in order. addAction appends each row when no row is
     * selected.
     */
    private void reloadListActions(){
        vertical_actions.clear();
        for(int i=0; i<actions.size();i++){
            addAction(actions.get(i));
        }
    }

    private void reloadListSavedSequence(){
        vertical_actions.clear();
        for(int i=0; i<saved_sequence.size();i++){
            addSequence(saved_sequence.get(i).getName());
        }
    }

    /**
     * Opens the name dialog when the list is not empty. A new sequence is offered Sequence_
     * followed by the saved count plus one, so with two saved it offers Sequence_3. An edited
     * sequence is offered its own name.
     */
    private void save(){
        if(actions.size()== 0) return;
        showSaveView(true);
        if(on_modification==false){
            name_sequence.setText("Sequence_"+(saved_sequence.size()+1));
        } else {
            name_sequence.setText(saved_sequence.get(current_index_to_modify).getName());
        }
    }

    /**
     * Stores the working list under the typed name, empties the working list, closes the dialog
     * and shows the saved list. The stored list is a shallow clone of actions, so clearing actions
     * afterwards leaves it intact. The whole saved list is then written back through Utility.
     */
    private void saveName(){
        if(on_modification==false){
            SequenceRobot temp = new SequenceRobot();
            temp.setName(name_sequence.getText());
            temp.setActions((ArrayList<ActionRobot>) actions.clone());
            saved_sequence.add(temp);
            actions.clear();
            current_index_selected = -1;
            current_count_sequence = 0;
            showSaveView(false);
            showSavedSequence();
        } else {
            String name_seq = saved_sequence.get(current_index_to_modify).getName();
            System.out.println("old name: "+ name_seq);
            System.out.println("current name: " + name_sequence.getText());
            // same name overwrites the edited sequence, a new name saves a copy
            if(name_seq.equalsIgnoreCase(name_sequence.getText())){
                saved_sequence.get(current_index_to_modify).setActions((ArrayList<ActionRobot>) actions.clone());
            } else {
                SequenceRobot temp = new SequenceRobot();
                temp.setName(name_sequence.getText());
                temp.setActions((ArrayList<ActionRobot>) actions.clone());
                saved_sequence.add(temp);
            }
            actions.clear();
            current_index_selected = -1;
            current_count_sequence = 0;
            showSaveView(false);
            showSavedSequence();
        }
        Utility.getInstance().setArraySequences(saved_sequence);
    }

    /**
     * Toggles the five dialog parts together. The backdrop takes touches only while the dialog is
     * shown, so taps beside the dialog reach it and close the dialog.
     */
    private void showSaveView(boolean show){
        if(show){
            back_save.setTouchable(Touchable.enabled);
            back_save.addAction(Actions.alpha(1));

            save_window.setTouchable(Touchable.enabled);
            save_window.addAction(Actions.alpha(1));

            save_btn.setDisabled(false);
            save_btn.addAction(Actions.alpha(1));

            back_text.setTouchable(Touchable.enabled);
            back_text.addAction(Actions.alpha(1));

            name_sequence.setTouchable(Touchable.enabled);
            name_sequence.addAction(Actions.alpha(1));
        } else {
            back_save.setTouchable(Touchable.disabled);
            back_save.addAction(Actions.alpha(0));

            save_window.setTouchable(Touchable.disabled);
            save_window.addAction(Actions.alpha(0));

            save_btn.setDisabled(true);
            save_btn.addAction(Actions.alpha(0));

            back_text.setTouchable(Touchable.disabled);
            back_text.addAction(Actions.alpha(0));

            name_sequence.setTouchable(Touchable.disabled);
            name_sequence.addAction(Actions.alpha(0));
        }
    }

    /**
     * Toggles a run. Starting needs a non-empty list and a connection. It hands the whole list to
     * startSequence, sets the countdown to the list size, enables the camera button and disables
     * the action controls. Stopping calls reset on the connection. Programming mode then dims the
     * camera and enables actions again, and self-learning enables rec and reset again.
     */
    public void start(){
        if(actions.size()== 0) return;
        if(in_sequence==false) {
            if(utilityConnection.connected==false) return;
            start_btn.setStyle(stop_style);
            in_sequence = true;
            current_count_sequence = actions.size();
            utilityConnection.startSequence(actions);
            camera_btn.setDisabled(false);
            camera_btn.addAction(Actions.alpha(1f));
            enableActions(false);
            if(screen_mode == MODE.self_learning) {
                rec_btn.setDisabled(true);
                rec_btn.addAction(Actions.alpha(0.5f));
            }
        } else {
            start_btn.setStyle(start_style);
            in_sequence = false;
            utilityConnection.reset();
            if(screen_mode == MODE.programming) {
                camera_btn.setDisabled(true);
                camera_btn.addAction(Actions.alpha(0.5f));
                enableActions(true);
            }
            if(screen_mode == MODE.self_learning) {
                rec_btn.setDisabled(false);
                rec_btn.addAction(Actions.alpha(1));
                reset_btn.setDisabled(false);
                reset_btn.setTouchable(Touchable.enabled);
                reset_btn.addAction(Actions.alpha(1));
            }
        }
    }

    /**
     * Sends the entry at current_count_sequence only while recording in self-learning with nothing
     * in flight. Otherwise endSequence sends it when the current action finishes.
     */
    private void executeFirstActionSelf(){
        if(recording && executing == false && screen_mode == MODE.self_learning){
            executeSingleAction(actions.get(current_count_sequence));
        }
    }

    /**
     * Moves current_count_sequence past the sent entry and sets executing until endSequence clears
     * it.
     */
    private void executeSingleAction(ActionRobot ar){
        if(recording == false) return;
        executing = true;
        utilityConnection.executeSingleAction(ar);
        current_count_sequence++;
    }

    /**
     * Toggles recording, which needs a connection. Starting requests notifications for the GATT
     * services, shows the red border, enables action controls and locks the saved tab, run buttons
     * and row edits. Stopping reverses these, and enables run and save again only when the list is
     * not empty.
     */
    private void record() {
        if(utilityConnection.connected == false) return;
        stop_modify_sequence = true;
        if (recording == false) {
            utilityConnection.notifyMsg(utilityConnection.mBLE.getSupportedGattServices());
            if (show_help) {
                suggest_1.addAction(Actions.alpha(0));
            }
            red_border.addAction(Actions.alpha(1));
            rec_btn.setStyle(rec_stop_style);
            enableActions(true);
            recording = true;
            // Pointing at the end of the list means only actions added from now on are sent.
            // executeFirstActionSelf sends the first of them.
            current_count_sequence = actions.size();
            saved_actions_btn.setDisabled(true);
            saved_actions_btn.addAction(Actions.alpha(0.5f));
            start_btn.setDisabled(true);
            start_btn.addAction(Actions.alpha(0.5f));
            reset_btn.setDisabled(true);
            reset_btn.setTouchable(Touchable.disabled);
            reset_btn.addAction(Actions.alpha(0.5f));
            save_sequence_btn.setDisabled(true);
            save_sequence_btn.addAction(Actions.alpha(0.5f));
            stop_modify_sequence = true;
            enableModifications(false);
            // Slides the panel up so the action controls, placed below the visible area, come into
            // view.
            up();
        }  else {
            red_border.addAction(Actions.alpha(0));
            rec_btn.setStyle(rec_style);
            recording = false;
            stop_modify_sequence = false;
            enableModifications(true);
            saved_actions_btn.setDisabled(false);
            saved_actions_btn.addAction(Actions.alpha(1f));
            if(actions.size()>0){
                start_btn.setDisabled(false);
                start_btn.addAction(Actions.alpha(1f));
                reset_btn.addAction(Actions.alpha(1f));
                reset_btn.setDisabled(false);
                reset_btn.setTouchable(Touchable.enabled);
                save_sequence_btn.setDisabled(false);
                save_sequence_btn.addAction(Actions.alpha(1f));
            }
        }
    }

    /**
     * Completion callback for a single action. Only programming mode counts it.
     */
    @Override
    public void endAction(){
        if(screen_mode == MODE.programming){
            current_count_sequence--;
        }
    }

    /**
     * Completion callback. While recording in self-learning it sends the next waiting entry.
     * Example: one entry is in flight and a fourth is added, so current_count_sequence is 3 and
     * actions.size() is 4, and entry 3 is sent. Outside recording it decrements the count.
     * Self-learning treats that as the end of playback, while programming ends the run only when
     * the count drops below 1.
     */
    @Override
    public void endSequence(){
        executing = false;
        if(recording == true) {
            if (screen_mode == MODE.self_learning) {
                if (current_count_sequence < actions.size()) {
                    executeSingleAction(actions.get(current_count_sequence));
                }
            }
        } else {
            current_count_sequence --;
            if(screen_mode == MODE.self_learning){
                in_sequence = false;
                start_btn.setStyle(start_style);
                enableActions(true);
                rec_btn.addAction(Actions.alpha(1));
                rec_btn.setDisabled(false);
                reset_btn.addAction(Actions.alpha(1f));
                reset_btn.setDisabled(false);
                reset_btn.setTouchable(Touchable.enabled);
                utilityConnection.reset();
            } else if(current_count_sequence < 1 ) {
                in_sequence = false;
                if(screen_mode == MODE.programming) {
                    camera_btn.setDisabled(true);
                    camera_btn.addAction(Actions.alpha(0.5f));
                }
                start_btn.setStyle(start_style);
                enableActions(true);
                utilityConnection.reset();
            }
        }
    }

    /**
     * Clears and re-registers drag and drop for the current rows. Each row's drag handle is a
     * source. Each source captures its row index at build time, which is why this runs again after
     * rows change.
     */
    private void addDragFunction(){
        dragAndDrop.clear();
        for(int i=0;i<vertical_actions.getChildren().size;i++){
            final Stack current_stack = (Stack) vertical_actions.getChildren().get(i);
            final int old_index = i;
            // the drag handle is the last child of each row
            dragAndDrop.addSource(new DragAndDrop.Source(current_stack.getChildren().get(current_stack.getChildren().size-1)) {
                @Override
                public DragAndDrop.Payload dragStart (InputEvent event, float x, float y, int pointer) {
                    drag_accepted = false;
                    DragAndDrop.Payload payload = new DragAndDrop.Payload();
                    // The whole row is dragged even though only the handle starts the drag. It
                    // leaves vertical_actions first, so DragAndDrop shows it on the stage while it
                    // is dragged and dragStop puts it back.
                    current_stack.remove();
                    // The row is off the list, so DragAndDrop cannot stop the list's pan: stopped
                    // here, the list stays put under the finger for the whole drag.
                    scrollPane_actions.cancel();
                    payload.setDragActor(current_stack);
                    dragAndDrop.setDragActorPosition(x -current_stack.getWidth() - 50,y-current_stack.getHeight());
                    return payload;
                }

                @Override
                public void dragStop (InputEvent event, float x, float y, int pointer, DragAndDrop.Payload payload, DragAndDrop.Target target) {
                    // Not dropped on a row, so the row goes back to its old position.
                    if (drag_accepted == false) {
                        vertical_actions.addActorAt(old_index,current_stack);
                    } else {
                        // The dragged row goes before the target row, and actions is reordered to
                        // match. Example: rows A, B, C, D with A dropped on C. Removing A leaves C
                        // at index 1, so A is inserted at 1, giving B, A, C, D. C is now at 2, and
                        // A is added back to actions at 2 - 1 = 1, giving the same order.
                        Stack temp = (Stack) target.getActor();
                        vertical_actions.addActorAt(vertical_actions.getChildren().indexOf(temp,false),current_stack);
                        drag_accepted = false;
                        final ActionRobot current_ar = actions.get(old_index);
                        actions.remove(current_ar);
                        actions.add(vertical_actions.getChildren().indexOf(temp,false)-1,current_ar);
                        // Rebuilt because the captured old_index values no longer match the rows.
                        addDragFunction();
                    }
                }
            });
            for(int j=0;j<vertical_actions.getChildren().size;j++) {
                final Stack current_stack_temp = (Stack) vertical_actions.getChildren().get(j);
                // A row is not a drop target for its own drag. Every other row is registered as a
                // target inside each source's pass.
                if(i==j) continue;
                dragAndDrop.addTarget(new DragAndDrop.Target(current_stack_temp) {
                    @Override
                    public boolean drag (DragAndDrop.Source source, DragAndDrop.Payload payload, float x, float y, int pointer) {
                        Stack temp = (Stack) payload.getObject();
                        System.out.println("INDEX OF BELOW STACK: "+vertical_actions.getChildren().indexOf(temp,false));
                        // Accepting every hover lets the drop fire on whichever row is under the
                        // pointer.
                        return true;
                    }

                    @Override
                    public void drop (DragAndDrop.Source source, DragAndDrop.Payload payload, float x, float y, int pointer) {
                        System.out.println("Accepted: " + payload.getObject() + " " + x + ", " + y);
                        drag_accepted = true;
                    }

                    @Override
                    public void reset (DragAndDrop.Source source, DragAndDrop.Payload payload) {
                    }
                });
            }
        }

    }

    /**
     * Shows or hides every row's delete button, the first child of the row's second child. It does
     * the same for the drag handle, the first child of the row's last child. It expects action
     * rows laid out as addAction builds them.
     */
    private void enableModifications(boolean enable){
        for(int i=0; i< vertical_actions.getChildren().size; i++){
            Table t = (Table)((Stack) vertical_actions.getChildren().get(i)).getChildren().get(1);
            if(enable){
                t.getChildren().get(0).addAction(Actions.alpha(1));
                t.getChildren().get(0).setTouchable(Touchable.enabled);
            } else {
                t.getChildren().get(0).addAction(Actions.alpha(0));
                t.getChildren().get(0).setTouchable(Touchable.disabled);
            }
        }
        for(int i=0; i< vertical_actions.getChildren().size; i++) {
            Stack temp = (Stack)vertical_actions.getChildren().get(i);
            Table t = (Table) temp.getChildren().get(temp.getChildren().size-1);
            if(enable){
                t.getChildren().get(0).addAction(Actions.alpha(1));
                t.getChildren().get(0).setTouchable(Touchable.enabled);
                System.out.println("MOSTRO HANDLER");
            } else {
                t.getChildren().get(0).addAction(Actions.alpha(0));
                t.getChildren().get(0).setTouchable(Touchable.disabled);
                System.out.println("NASCONDO HANDLER");
            }
        }
    }

    /**
     * Self-learning mode toggles the in-app preview. The field is set to the inverse of the
     * argument, and render's state machine is pointed at normal to start or stopPreview to stop.
     * Programming mode calls openExternalCamera on the game's action resolver instead.
     */
    private void openCamera(boolean camera_active){
        if(screen_mode == MODE.self_learning){
            if(camera_active){
                this.camera_active = !camera_active;
                camera_btn.setStyle(camera_style_off);
                mode = ModeCamera.stopPreview;
            }else {
                this.camera_active = !camera_active;
                camera_btn.setStyle(camera_style_on);
                mode = ModeCamera.normal;
            }
        }else{
            game.actionResolver.openExternalCamera();
        }
    }

    /**
     * Steps the speed by one within the range 1 to 4. At either limit the call returns before any
     * widget changes.
     */
    private void changeSpeed(int dir){
        if(dir == 1){
            if(current_speed == 4) return;
            current_speed++;
            current_speed_str ="" + current_speed;
        } else {
            if(current_speed == 1) return;
            current_speed--;
            current_speed_str ="" + current_speed;
        }
        // Drawable names follow num_<speed>_<side>, for example speed 3 gives "num_3_f".
        forward_lip.setDrawable(elements_skin, "num_"+current_speed+"_f");
        back_lip.setDrawable(elements_skin, "num_"+current_speed+"_b");
        right_lip.setDrawable(elements_skin, "num_"+current_speed+"_r");
        left_lip.setDrawable(elements_skin, "num_"+current_speed+"_l");
        number_label.setText(current_speed_str);
    }

    /**
     * Device list pane drawn at 1.75 times its size and centred by hand. The scaled size is 525 by
     * 350, so on a 480-wide stage x is 240 - 262.5 = -22.5. It stays hidden and at the back until
     * createListDevices fills it.
     */
    private void setScanElement(){
        vertical_devices = new VerticalGroup();
        scrollPane_device = new ScrollPane(vertical_devices);
        scrollPane_device.setSize(300,200);
        scrollPane_device.setTransform(true);
        scrollPane_device.setScale(1.75f);
        scrollPane_device.setPosition(STAGE_W/2 - ((scrollPane_device.getWidth() * 1.75f)/2), STAGE_H/2 - ((scrollPane_device.getHeight() * 1.75f)/2));
        scrollPane_device.addAction(Actions.alpha(0));
        scrollPane_device.setTouchable(Touchable.disabled);
        scrollPane_device.toBack();
        stage.addActor(scrollPane_device);
    }

    /**
     * Full-screen dim backdrop plus a spinner that turns once every 1.3 seconds. Both start
     * transparent and are used for scanning, connecting and the delay before recording.
     */
    private void setScanLoader(){
        back_scan_tex = new Texture(Gdx.files.internal("back_scan.png"));
        back_scan_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        circle_scan_tex = new Texture(Gdx.files.internal("circle_scan.png"));
        circle_scan_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        back_scan = new Image(back_scan_tex);
        back_scan.setPosition(0,0);
        back_scan.setSize(STAGE_W, STAGE_H);
        back_scan.addAction(Actions.alpha(0));
        back_scan.setTouchable(Touchable.disabled);

        circle_scan = new Image(circle_scan_tex);
        circle_scan.setPosition(STAGE_W/2  - circle_scan.getWidth()/2, STAGE_H/2 - circle_scan.getHeight()/2);
        circle_scan.addAction(Actions.alpha(0));
        // Origin at the centre so the rotation spins the image in place.
        circle_scan.setOrigin(circle_scan.getWidth()/2,circle_scan.getHeight()/2);
        circle_scan.addAction(Actions.forever(Actions.rotateBy(-360,1.3f)));
        circle_scan.setTouchable(Touchable.disabled);

        stage.addActor(back_scan);
        stage.addActor(circle_scan);
    }

    /**
     * Fetches the connection singleton again when its callback is not usable, then either
     * disconnects a connected robot or starts a scan and shows the spinner.
     */
    private void startScan(){
        if(utilityConnection.utilityConnectionCallBack_isOK()==false){
            utilityConnection = UtilityConnection.getInstance(ContextApplication.getInstance().getContext() ,this, null);
        }
        if (utilityConnection.connected) {
            utilityConnection.disconnectToDevice();
        } else {
            utilityConnection.startScan();
            showUIScan(true);
        }
    }

    /**
     * The spinner stays up until deviceConnected or deviceDisconnected hides it.
     */
    private void connect(BluetoothDevice device){
        utilityConnection.connectToDevice(device);
        showLoader(true);
    }

    /**
     * Same fades as showUIScan, but it leaves the device list and is_scanning alone.
     */
    private void showLoader(boolean show){
        if(show){
            back_scan.addAction(Actions.alpha(1,0.3f));
            back_scan.setTouchable(Touchable.enabled);
            circle_scan.addAction(Actions.alpha(1,0.3f));
        } else {
            back_scan.addAction(Actions.alpha(0,0.3f));
            back_scan.setTouchable(Touchable.disabled);
            circle_scan.addAction(Actions.alpha(0,0.3f));
        }
    }

    /**
     * Hiding also fades out the device list, blocks its touches and sends it to the back.
     */
    private void showUIScan(boolean visible){
        is_scanning = visible;
        if(visible){
            back_scan.addAction(Actions.alpha(1,0.3f));
            back_scan.setTouchable(Touchable.enabled);
            circle_scan.addAction(Actions.alpha(1,0.3f));
        } else {
            back_scan.addAction(Actions.alpha(0,0.3f));
            back_scan.setTouchable(Touchable.disabled);
            circle_scan.addAction(Actions.alpha(0,0.3f));

            scrollPane_device.addAction(Actions.alpha(0,0.3f));
            scrollPane_device.setTouchable(Touchable.disabled);
            scrollPane_device.toBack();
        }
    }

    private void checkConnection(){
        if(utilityConnection.connected){
            bt_btn.setStyle(bt_style_on);
        } else {
            bt_btn.setStyle(bt_style_off);
        }
    }

    /**
     * Scan-result callback. The list is built one second later on the application thread through
     * libGDX Timer.
     */
    @Override
    public void listDevice(final List devices_list) {
        System.out.println("GOT DEVICE LIST: "+devices_list);
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                createListDevices(devices_list);
            }
        },1);
    }

    @Override
    public void noDeviceFound() {
        System.out.println("NO DEVICE");
        showUIScan(false);
    }

    @Override
    public void deviceConnected() {
        System.out.println("CONNECTED!!!");
        bt_btn.setStyle(bt_style_on);
        showLoader(false);
    }

    @Override
    public void deviceDisconnected() {
        bt_btn.setStyle(bt_style_off);
        showLoader(false);
    }

    /**
     * Replaces the device rows with one button per device, each showing the same fixed label. A
     * tap hides the scan UI and connects to that device. The spinner fades out while the dim
     * backdrop stays, and the list is brought to the front above it.
     */
    private void createListDevices(final List list) {
        vertical_devices.clear();
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.up = elements_skin.getDrawable("list_item_saved_action");
        elements_atlas.findRegion("list_item_saved_action").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter.size = 17;
        // The font of the rows cleared above is released before a new one is made.
        if (devices_font != null) devices_font.dispose();
        devices_font = Utility.getInstance().getFontGenerator().generateFont(parameter);
        devices_font.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);
        Label.LabelStyle style_device = new Label.LabelStyle(devices_font, Color.YELLOW);

        for (int i = 0; i < list.size(); i++) {
            // Entries are cast to BluetoothDevice, so the list must hold only those.
            final BluetoothDevice device = (BluetoothDevice) list.get(i);
            Stack stack = new Stack();
            ImageButton btn = new ImageButton(style);
            Table table_btn = new Table();
            table_btn.add(btn).expand().center();
            btn.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    System.out.println("Connect with device with name: " + device.getName());
                    showUIScan(false);
                    connect(device);
                }
            });
            Label device_item = new Label("Cyber Robot",style_device);
            Table table_device_item = new Table();
            table_device_item.add(device_item).padTop(10);
            stack.add(table_btn);
            stack.add(table_device_item);
            vertical_devices.addActor(stack);
        }
        scrollPane_device.setScrollingDisabled(true,false);
        scrollPane_device.addAction(Actions.alpha(1));
        scrollPane_device.setTouchable(Touchable.enabled);
        scrollPane_device.toFront();
        circle_scan.addAction(Actions.alpha(0,0.3f));
    }

    /**
     * On Input.Keys.BACK or key code 131 it leaves for the main menu. It returns false in every
     * case, so the event still goes on to the gesture detector.
     */
    InputProcessor backProcessor = new InputAdapter() {
        @Override
        public boolean keyDown(int keycode) {
            if (keycode == 131 || keycode == Input.Keys.BACK) {
                // As with the home button, the preview stops and the screen is disposed first.
                mDeviceCameraControl.stopPreviewAsync();
                game.disposeProgrammingSelf();
                game.setScreen(new MainMenu(game));
            }
            return false;
        }
    };

    /**
     * Runs the camera preview state machine, then draws the background with the orthographic
     * camera and the stage over it. normal requests preparation once and moves to prepare. prepare
     * checks isReady each frame before starting the preview. glClear runs before glClearColor, so
     * a changed clear color takes effect on the next frame.
     */
    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        if(mode == ModeCamera.normal){
            if(mDeviceCameraControl!=null) {
                mDeviceCameraControl.prepareCameraAsync();
                mode = ModeCamera.prepare;
            }
        } else if(mode == ModeCamera.prepare){
            Gdx.gl.glClearColor(0, 0, 0, 0);
            if(mDeviceCameraControl!=null && mDeviceCameraControl.isReady()) {
                mDeviceCameraControl.startPreviewAsync();
                mode = ModeCamera.preview;
            }
        } else if(mode == ModeCamera.preview) {
             // In preview the clear color has zero alpha. While camera_active is set, the layer
             // background is drawn instead of the plain one.
             Gdx.gl.glClearColor(0, 0, 0, 0);
        } else if(mode == ModeCamera.stopPreview){
             // stopPreview is the resting state, so stopPreviewAsync is called on every rendered
             // frame while the preview is off.
             mDeviceCameraControl.stopPreviewAsync();
             Gdx.gl.glClearColor(0, 0, 0, 1);
        }

        camera.update(true);

        stage.act();

        camera.update();
        game.batch.setProjectionMatrix(camera.combined);
        game.batch.begin();
        if(camera_active) {
            game.batch.draw(background_layer_tex, 0, 0);
        } else {
            game.batch.draw(background_tex, 0, 0);
        }
        game.batch.end();

        game.batch.begin();
        stage.draw();
        game.batch.end();
    }

    /**
     * camera_active becomes true only through openCamera's self-learning branch, so passing it
     * here switches the preview off in that mode.
     */
    @Override
    public void pause(){
        super.pause();
        if(camera_active){
            openCamera(camera_active);
        }
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        viewport.update(width, height);
    }

    /**
     * utilityConnection is assigned only during the first show, so it is still null if resume
     * comes before that.
     */
    @Override
    public void resume() {
        super.resume();
        if(utilityConnection != null){
            utilityConnection.setLanguageMessage();
        }
    }

    @Override
    public void hide() {
        super.hide();
    }

    /**
     * Releases the stage, atlases, skins and textures, plus the two fonts that are made on demand.
     * Those fonts are null until a saved list or a device list has been built.
     */
    @Override
    public void dispose() {
        super.dispose();
        stage.dispose();
        controls_altlas.dispose();
        prog_self_controls_atlas.dispose();
        bluetooth_atlas.dispose();
        elements_atlas.dispose();
        skin_bt.dispose();
        controls_skin.dispose();
        elements_skin.dispose();
        p_s_controls_skin.dispose();
        background_layer_tex.dispose();
        background_tex.dispose();
        red_border_tex.dispose();
        cell_select_tex.dispose();
        line_cell_tex.dispose();
        icon_drag_tex.dispose();
        top_bar_tex.dispose();
        progSelf_smart_skin.dispose();
        progSelf_smart_atlas.dispose();
        back_scan_tex.dispose();
        circle_scan_tex.dispose();
        back_save_tex.dispose();
        if (regular_15 != null) regular_15.dispose();
        if (devices_font != null) devices_font.dispose();
    }

    /**
     * States of the preview machine in render: normal requests preparation, prepare waits until
     * the camera is ready, preview is running, and stopPreview keeps the preview stopped.
     */
    public enum ModeCamera {
        normal, prepare, preview, stopPreview
    }
}
