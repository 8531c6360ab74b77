/*
 * Drives a robot in real time from a libGDX screen. It builds a scene2d stage with press-and-hold
 * direction buttons, speed buttons, sideways-scrolling sound and LED choices, and a Bluetooth scan
 * overlay, and forwards each choice to a UtilityConnection. show builds everything in a fixed
 * order, because later steps read STAGE_W, STAGE_H, the skins and the actors made by earlier
 * steps; hide disposes it all again. Connection results come back through the
 * UtilityConnectionCallBack methods, which update the Bluetooth icon, the loader and the device
 * list. Each frame, render advances a camera-preview state machine held in mode, draws the
 * background and text with the game's batch, then draws the stage.
 */
package com.jaldator.robot.android.screen;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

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
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.jaldator.robot.android.camera.DeviceCameraControl;
import com.jaldator.robot.android.camera2.DeviceCamera2Control;
import com.jaldator.robot.android.controls.CyberRobotMain;
import com.jaldator.robot.android.controls.RobotScreen;
import com.jaldator.robot.android.utility.ContextApplication;
import com.jaldator.robot.android.utility.Utility;
import com.jaldator.robot.android.utility.UtilityConnection;
import com.jaldator.robot.android.utility.UtilityConnectionCallBack;

import java.util.List;

public class RealTime extends RobotScreen implements UtilityConnectionCallBack {

    //Main class
    CyberRobotMain game;
    /**
     * render calls this object's async prepare, start and stop methods and isReady. The
     * stopPreview branch, which is the starting mode, calls it without a null check, as do the
     * home and back handlers, so the screen expects a non-null instance here.
     */
    private final DeviceCameraControl deviceCameraControl;
    private final DeviceCamera2Control deviceCamera2Control;
    /**
     * Starts at stopPreview, so the first frames clear to opaque and request a stop. Only
     * openCamera moves the mode to normal; render then steps it onward.
     */
    private Mode mode = Mode.stopPreview;

    //Stage + general screen
    private Stage stage;
    /**
     * Minimum world size given to the ExtendViewport: the stage keeps at least 480x720 units and
     * extends one axis to match the screen's aspect ratio. The speed buttons, direction pad and
     * scroll pane widths are laid out against VIEWPORT_W rather than the measured stage width.
     */
    static final int VIEWPORT_W = 480;
    static final int VIEWPORT_H = 720;
    /**
     * Read once in show from the freshly built stage. resize updates the viewport but does not
     * recompute these, so every position derived from them stays as it was laid out at show time.
     */
    private int STAGE_W = 0;
    private int STAGE_H = 0;
    /**
     * One hundredth of the stage size, used as a layout unit. It is computed with int division, so
     * the fraction is dropped: a 720-unit height gives 7, not 7.2.
     */
    private float PERC_W = 0;
    private float PERC_H = 0;

    //Fonts
    private BitmapFont title;
    private BitmapFont speed;
    private BitmapFont speed_title;
    private BitmapFont sounds_font;
    private BitmapFont sounds_num_font;
    private BitmapFont leds_font;
    private BitmapFont devices_font;

    //Atlas - Skin
    //Buttons
    private TextureAtlas controls_atlas;
    private Skin skin;
    private TextureAtlas elements_atlas;
    private Skin skin_element;
    //Btns
    private ImageButton back_btn;
    private ImageButton forward_btn;
    private ImageButton right_btn;
    private ImageButton left_btn;
    private ImageButton increase_speed_btn;
    private ImageButton decrease_speed_btn;
    private ImageButton camera_btn;
    /**
     * openCamera swaps between these two so the button shows whether the preview is on.
     */
    ImageButton.ImageButtonStyle camera_style_on, camera_style_off;
    private ImageButton bt_btn;
    /**
     * Chosen by checkConnection, deviceConnected and deviceDisconnected to mirror the connection
     * state.
     */
    ImageButton.ImageButtonStyle bt_style_on, bt_style_off;
    private ImageButton home_btn;
    private ImageButton sounds_btn;
    /**
     * press_button swaps the sound and LED styles as a pair, so exactly one of the two tab buttons
     * looks active at a time.
     */
    ImageButton.ImageButtonStyle sounds_style_active, sounds_style_off;
    private ImageButton leds_btn;
    ImageButton.ImageButtonStyle leds_style_active, leds_style_off;

    //Background + scrolls
    private Texture background_tex;
    /**
     * The LED and sound panes share one position and size. The visible one has alpha 1 and takes
     * touches; the other has alpha 0 and touch disabled, because an actor at alpha 0 is still hit
     * by taps.
     */
    private ScrollPane scrollPane_led;
    private ScrollPane scrollPane_sound;
    /**
     * Holds one row per found device. It stays invisible and untouchable until createListDevices
     * fills it.
     */
    private ScrollPane scrollPane_device;

    //Background anim
    private Image back_rotate_1;
    private Image back_rotate_2;
    private Image back_rotate_3;
    private Texture back_rotate_1_tex;
    private Texture back_rotate_2_tex;
    private Texture back_rotate_3_tex;

    //Scan device
    private Texture circle_scan_tex;
    private Texture back_scan_tex;
    private Image circle_scan;
    private Image back_scan;

    private Texture background_layer_tex;
    private TextureRegion back_speed_tex;
    //Skin bt
    private TextureAtlas bluetooth_atlas;
    private Skin skin_bt;
    //Skin program
    private TextureAtlas prog_self_controls_atlas;
    private Skin p_s_controls_skin;
    //Skin simulation
    private TextureAtlas simulation_atlas;
    private Skin skin_sim;

    //Device list
    private VerticalGroup vertical_devices;

    //Led - Sounds render
    private String leds[];
    /**
     * A sound's position in this array is the index passed to doSound, while its label shows that
     * index plus one.
     */
    private String sounds[];

    //Robot manage
    private UtilityConnection utilityConnection;
    /**
     * This is the text render draws. changeSpeed keeps it in step with current_speed.
     */
    private String current_speed_str = "4"; //Real speed is 1-4
    private int current_speed = 4; //Real speed is 1-4

    //Camera
    private boolean camera_active = false;//Camera status
    /**
     * Size of the orthographic camera used by the game's batch. render's fixed text positions
     * (title at y 900, speed digit at y 50) are in this 640x960 space, not in stage units; both
     * spaces share the 2:3 aspect.
     */
    static final int CAMERA_W = 640;
    static final int CAMERA_H = 960;
    private Viewport viewport;

    //Camera render object
    private PerspectiveCamera camera_pros;

    //Displayed items led or sounds
    private boolean show_sounds = true;
    private boolean show_leds = false;
    /**
     * One flag per direction: 0 forward, 1 back, 2 right, 3 left. A direction starts only when the
     * other three flags are zero, and its stop message is sent only while its own flag is 1. So
     * each "d" is followed by at most one "u", even when both a drag-out and touchUp fire. For
     * example, hold forward (flag 0 becomes 1) and drag off the button: the stop is sent and the
     * flag cleared, and the later touchUp sees 0 and sends nothing.
     */
    private int[] touch_mov_count = {0,0,0,0};//Movement activate

    /**
     * One ChangeListener shared by the home, speed, camera, Bluetooth, sound-tab and LED-tab
     * buttons. It dispatches by comparing the source actor with each field, so it can only match
     * after setButtons has assigned them. The direction buttons do not use it.
     */
    ChangeListener press_button = new ChangeListener() {
        @Override
        public void changed(ChangeEvent event, Actor actor) {
            if (actor.equals(home_btn)){
                deviceCameraControl.stopPreviewAsync();
                // Index 3 is the "Light turned off" entry of leds, the same index the LED list
                // sends for that choice.
                if (utilityConnection.connected){
                    //Turn off led before close
                    utilityConnection.doLed(3);
                }
                game.setScreen(new MainMenu(game));

            }else if (actor.equals(increase_speed_btn)){
                changeSpeed(1);
            }else if (actor.equals(decrease_speed_btn)){
                changeSpeed(-1);
            }else if (actor.equals(camera_btn)) {
                // The current state is passed in and openCamera stores its negation, so each tap
                // flips the preview.
                openCamera(camera_active);
            }else if (actor.equals(bt_btn)){
                // Acts as a toggle: startScan disconnects when already connected, otherwise it
                // scans.
                startScan();
            }else if(actor.equals(sounds_btn)){
                // Sounds tab: fades the LED pane out and disables its touches, then shows the
                // sound pane. Actions.alpha with no duration takes effect on the next stage.act.
                scrollPane_led.addAction(Actions.alpha(0));
                scrollPane_led.setTouchable(Touchable.disabled);
                leds_btn.setStyle(leds_style_off);
                sounds_btn.setStyle(sounds_style_active);
                scrollPane_sound.addAction(Actions.alpha(1));
                scrollPane_sound.setTouchable(Touchable.enabled);
                show_sounds = true;
                show_leds = false;
            }else if(actor.equals(leds_btn)){
                // LED tab: the mirror image of the sounds branch, so the two panes never take
                // touches at the same time.
                scrollPane_led.addAction(Actions.alpha(1));
                scrollPane_led.setTouchable(Touchable.enabled);
                leds_btn.setStyle(leds_style_active);
                sounds_btn.setStyle(sounds_style_off);
                scrollPane_sound.addAction(Actions.alpha(0));
                scrollPane_sound.setTouchable(Touchable.disabled);
                show_sounds = false;
                show_leds = true;
            }
        }
    };

    /**
     * Second in the multiplexer, so the stage sees each key first. It handles Escape and the
     * Android back key (which reaches it because of setCatchBackKey in show) with the same exit
     * steps as the home button. It returns false, so the key counts as unhandled.
     */
    InputProcessor backProcessor = new InputAdapter() {
        @Override
        public boolean keyDown(int keycode) {
            if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
                deviceCameraControl.stopPreviewAsync();

                if (utilityConnection.connected){
                    //Turn off led before close
                    utilityConnection.doLed(3);
                }
                game.setScreen(new MainMenu(game));
            }
            return false;
        }
    };

    OrthographicCamera camera;

    /**
     * Camera preview lifecycle that render steps once per frame. normal asks for preparation,
     * prepare waits for isReady and then starts the preview, preview only keeps a transparent
     * clear color, and stopPreview requests a stop on every frame.
     */
    public enum Mode {
        normal,
        prepare,
        preview,
        stopPreview
    }

    /**
     * Only stores the collaborators and sets up the 640x960 batch camera with y pointing up. All
     * stage content is built in show, so a later show can rebuild what hide disposed.
     */
    public RealTime(CyberRobotMain g, DeviceCameraControl deviceCameraControl, DeviceCamera2Control deviceCamera2Control) {
        super(g);
        game = g;
        camera = new OrthographicCamera();
        camera.setToOrtho(false, CAMERA_W, CAMERA_H);
        this.deviceCameraControl = deviceCameraControl;
        this.deviceCamera2Control = deviceCamera2Control;
    }

    @Override
    public void show() {
        super.show();

        // The viewport and stage are rebuilt on every show, and STAGE_W and STAGE_H are taken from
        // the new stage right after.
        setCamera();
        viewport = new ExtendViewport(VIEWPORT_W,VIEWPORT_H);
        stage = new Stage(viewport);
        viewport.apply();
        stage.clear();
        STAGE_W = (int)stage.getWidth();
        STAGE_H = (int)stage.getHeight();
        // Int division: a 480x720 stage gives PERC_W = 4 and PERC_H = 7.
        PERC_W = STAGE_W / 100;
        PERC_H = STAGE_H / 100;
        // Without this, the Android back key would leave the activity instead of reaching
        // backProcessor.
        Gdx.input.setCatchBackKey(true);
        InputMultiplexer im = new InputMultiplexer(stage, backProcessor);
        Gdx.input.setInputProcessor(im);
        // Frames are drawn only on input or when rendering is requested. stage.act requests
        // rendering while actors have actions, and the endless ring and spinner rotations keep
        // that going.
        Gdx.graphics.setContinuousRendering(false);

        // Order matters. setLayout creates the atlases and skins that setButtons reads. setButtons
        // assigns the actors press_button compares against. The lists must exist before a tab tap
        // toggles them. setScanElement comes last so its overlay sits above the buttons.
        // checkConnection needs bt_btn.
        setLayout();
        setButtons();
        setLabels();
        setListSounds();
        setListLeds();
        setScanElement();
        // This screen registers itself as the callback. Realtime mode is switched on here and in
        // resume, and off in hide.
        utilityConnection = UtilityConnection.getInstance(ContextApplication.getInstance().getContext(), this, null);
        utilityConnection.setLanguageMessage();
        utilityConnection.setRealtimeMode(true);
        checkConnection();

        // Set one below the top and then raised, so current_speed ends at 4 and the displayed text
        // at "4" on every show.
        current_speed_str = "3";
        current_speed = 3;
        changeSpeed(1);
    }

    /*
    Set camera
     */
    private void setCamera(){
        // Field of view 67 degrees, viewport 2 units high and 2*aspect wide; a 1080x1920 screen
        // gives 1.125. The camera sits at (2,2,2) looking at the origin, with a depth range of 0.1
        // to 100.
        camera_pros = new PerspectiveCamera(67, 2f * Gdx.graphics.getWidth() / Gdx.graphics.getHeight(), 2f);
        camera_pros.far = 100f;
        camera_pros.near = 0.1f;

        camera_pros.position.set(2f, 2f, 2f);
        camera_pros.lookAt(0, 0, 0);
    }

    /*
    Set input desing (background + atlas) + animation
     */
    private void setLayout(){
        // Adding the atlas regions lets buttons fetch drawables by region name through
        // getDrawable.
        bluetooth_atlas = new TextureAtlas("bt.atlas");
        skin_bt = new Skin();
        skin_bt.addRegions(bluetooth_atlas);

        controls_atlas = new TextureAtlas("controls.atlas");
        skin = new Skin();
        skin.addRegions(controls_atlas);

        prog_self_controls_atlas = new TextureAtlas("prog_self.atlas");
        p_s_controls_skin = new Skin(prog_self_controls_atlas);

        elements_atlas = new TextureAtlas("elements.atlas");
        skin_element = new Skin(elements_atlas);

        // Linear filtering smooths textures when the viewport scales them up or down.
        background_tex = new Texture(Gdx.files.internal("bg_realtime1.png"));
        background_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        background_layer_tex = new Texture(Gdx.files.internal("bg_realtime_layer1.png"));
        background_layer_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        simulation_atlas = new TextureAtlas("simulation.atlas");
        skin_sim = new Skin(simulation_atlas);

        back_rotate_1_tex = new Texture(Gdx.files.internal("bg_anim_0.png"));
        back_rotate_1_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        back_rotate_2_tex = new Texture(Gdx.files.internal("bg_anim_1.png"));
        back_rotate_2_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        back_rotate_3_tex = new Texture(Gdx.files.internal("bg_anim_2.png"));
        back_rotate_3_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        // setFilter acts on the whole atlas page texture holding the region, not on the region
        // alone.
        back_speed_tex = controls_atlas.findRegion("num_speed");
        controls_atlas.findRegion("num_speed").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        back_rotate_1 = new Image(back_rotate_1_tex);
        back_rotate_1.addAction(Actions.alpha(0.5f));
        // Centered horizontally with its top edge 200 units below the stage top. This uses STAGE_W
        // and STAGE_H, so show must have measured them first.
        back_rotate_1.setPosition(STAGE_W/2 - back_rotate_1.getWidth()/2, STAGE_H - back_rotate_1.getHeight() - 200);

        back_rotate_2 = new Image(back_rotate_2_tex);
        back_rotate_2.addAction(Actions.alpha(0.5f));
        back_rotate_2.setPosition(STAGE_W/2 - back_rotate_2.getWidth()/2, STAGE_H - back_rotate_2.getHeight() - 200);

        back_rotate_3 = new Image(back_rotate_3_tex);
        back_rotate_3.addAction(Actions.alpha(0.5f));
        back_rotate_3.setPosition(STAGE_W/2 - back_rotate_3.getWidth()/2, STAGE_H - back_rotate_3.getHeight() - 200);

        // Pivots at the image center so rotateBy spins it in place; with the default bottom-left
        // origin it would swing around its corner. The three rings turn 360 degrees per 10 s, -360
        // per 9 s and 360 per 8 s.
        back_rotate_1.setOrigin(back_rotate_1.getWidth()/2, back_rotate_1.getHeight()/2);
        back_rotate_1.addAction(Actions.forever(Actions.rotateBy(360, 10)));

        back_rotate_2.setOrigin(back_rotate_2.getWidth()/2, back_rotate_2.getHeight()/2);
        back_rotate_2.addAction(Actions.forever(Actions.rotateBy(-360, 9)));

        back_rotate_3.setOrigin(back_rotate_3.getWidth()/2, back_rotate_3.getHeight()/2);
        back_rotate_3.addAction(Actions.forever(Actions.rotateBy(360, 8)));

        Image back_speed = new Image(back_speed_tex);
        // Centered on VIEWPORT_W/2 = 240, 25 units up. render draws the speed digit separately in
        // camera space at x 313.
        back_speed.setPosition(VIEWPORT_W/2 - back_speed.getWidth()/2, 25);

        // Actors are drawn in the order they are added, so these rings sit behind every button
        // added later.
        stage.addActor(back_rotate_1);
        stage.addActor(back_rotate_2);
        stage.addActor(back_rotate_3);

        stage.addActor(back_speed);
    }

    /*
    Set all buttons in the screen
     */
    private void setButtons(){
        // The home button uses the "home" drawables from the controls skin; each style has
        // separate up and down images.
        ImageButton.ImageButtonStyle bt_back_circle_style = new ImageButton.ImageButtonStyle();
        bt_back_circle_style.up = skin.getDrawable("home_up");
        bt_back_circle_style.down = skin.getDrawable("home_down");

        // Filters the simulation atlas pages even though no drawable here comes from that atlas.
        simulation_atlas.findRegion("close_btn_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        simulation_atlas.findRegion("close_btn_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        ImageButton.ImageButtonStyle bt_incr_style = new ImageButton.ImageButtonStyle();
        bt_incr_style.up = skin.getDrawable("incr_up");
        bt_incr_style.down = skin.getDrawable("incr_down");

        ImageButton.ImageButtonStyle bt_decr_style = new ImageButton.ImageButtonStyle();
        bt_decr_style.up = skin.getDrawable("decr_up");
        bt_decr_style.down = skin.getDrawable("decr_down");

        ImageButton.ImageButtonStyle bt_forward_style = new ImageButton.ImageButtonStyle();
        bt_forward_style.up = skin.getDrawable("forward_up");
        bt_forward_style.down = skin.getDrawable("forward_down");

        ImageButton.ImageButtonStyle bt_back_style = new ImageButton.ImageButtonStyle();
        bt_back_style.up = skin.getDrawable("back_up");
        bt_back_style.down = skin.getDrawable("back_down");

        ImageButton.ImageButtonStyle bt_right_style = new ImageButton.ImageButtonStyle();
        bt_right_style.up = skin.getDrawable("right_up");
        bt_right_style.down = skin.getDrawable("right_down");

        ImageButton.ImageButtonStyle bt_left_style = new ImageButton.ImageButtonStyle();
        bt_left_style.up = skin.getDrawable("left_up");
        bt_left_style.down = skin.getDrawable("left_down");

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

        // Each call filters the page texture that holds the named region.
        controls_atlas.findRegion("incr_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        controls_atlas.findRegion("incr_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        controls_atlas.findRegion("decr_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        controls_atlas.findRegion("decr_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        controls_atlas.findRegion("forward_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        controls_atlas.findRegion("forward_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        controls_atlas.findRegion("back_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        controls_atlas.findRegion("back_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        controls_atlas.findRegion("right_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        controls_atlas.findRegion("right_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        controls_atlas.findRegion("left_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        controls_atlas.findRegion("left_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        //prog
        prog_self_controls_atlas.findRegion("led_active_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("led_active_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("led_off_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("led_off_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("sound_active_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("sound_active_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("sound_off_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        prog_self_controls_atlas.findRegion("sound_off_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        //menage
        camera_style_off = new ImageButton.ImageButtonStyle();
        camera_style_off.up = skin.getDrawable("btn_camera");
        camera_style_on = new ImageButton.ImageButtonStyle();
        camera_style_on.up = skin.getDrawable("btn_camera_on");
        bt_style_off = new ImageButton.ImageButtonStyle();
        bt_style_off.up = skin_bt.getDrawable("off");
        bt_style_on = new ImageButton.ImageButtonStyle();
        bt_style_on.up = skin_bt.getDrawable("on");
        //menage texture
        controls_atlas.findRegion("btn_camera").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        controls_atlas.findRegion("btn_camera_on").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        bluetooth_atlas.findRegion("off").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        bluetooth_atlas.findRegion("on").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        // Placed at the top right with a right margin of PERC_W*15, 60 units when PERC_W is 4.
        // setTransform(true) is needed for setScale to affect how this group draws. Scaling is
        // about the default bottom-left origin, so the button shrinks toward that corner.
        bt_btn = new ImageButton(bt_style_off);
        bt_btn.setPosition(STAGE_W - bt_btn.getWidth() - PERC_W*15, STAGE_H - bt_btn.getHeight() - PERC_H*4);
        bt_btn.addListener(press_button);
        bt_btn.setTransform(true);
        bt_btn.setScale(0.9f);

        camera_btn = new ImageButton(camera_style_off);
        camera_btn.setPosition(STAGE_W - camera_btn.getWidth() - PERC_W*0.5f, STAGE_H - camera_btn.getHeight() - PERC_H*2);
        camera_btn.addListener(press_button);
        camera_btn.setTransform(true);
        camera_btn.setScale(0.8f);
        // On Android 8.0 (API 26) and newer the camera button is hidden, so openCamera can then
        // only run from pause, and only when camera_active is already true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            camera_btn.setVisible(false);

        }

        home_btn = new ImageButton(bt_back_circle_style);
        home_btn.addListener(press_button);
        home_btn.setTransform(true);
        home_btn.setScale(0.80f);
        // Top left, two PERC_W in from the edge, scaled to 80 percent about its bottom-left
        // corner.
        home_btn.setPosition(PERC_W * 2, STAGE_H - home_btn.getWidth() - PERC_H*1.8f);

        increase_speed_btn = new ImageButton(bt_incr_style);
        // The increase button starts one button-width right of center, and the decrease button
        // ends one width left of it. With a 60-wide button, increase spans x 300..360 and decrease
        // 120..180, leaving equal 60-unit gaps around 240.
        increase_speed_btn.setPosition(VIEWPORT_W/2 + increase_speed_btn.getWidth(), 30);
        increase_speed_btn.addListener(press_button);

        decrease_speed_btn = new ImageButton(bt_decr_style);
        decrease_speed_btn.setPosition((VIEWPORT_W/2) - (decrease_speed_btn.getWidth() * 2), 30);
        decrease_speed_btn.addListener(press_button);

        // The direction buttons get no press_button listener; all their behavior comes from
        // setButtonActions. Forward sits at y 290 and back at y 100, both centered on 240; left is
        // at x 40 and right is mirrored, both at y 195.
        forward_btn = new ImageButton(bt_forward_style);
        forward_btn.setPosition((VIEWPORT_W/2) - (forward_btn.getWidth() / 2), 290);

        back_btn = new ImageButton(bt_back_style);
        back_btn.setPosition((VIEWPORT_W/2) - (back_btn.getWidth() / 2), 100);

        left_btn = new ImageButton(bt_left_style);
        left_btn.setPosition(40, 195);

        right_btn = new ImageButton(bt_right_style);
        // This mirrors left_btn's 40-unit margin against the fixed viewport width.
        right_btn.setPosition(VIEWPORT_W - right_btn.getWidth() - 40, 195);

        //Sounds - Led
        sounds_btn = new ImageButton(sounds_style_active);
        // Both tab buttons sit 27 PERC_H below the stage top: with 720 and 7, at y 531.
        sounds_btn.setPosition(15, STAGE_H - PERC_H*27);
        sounds_btn.addListener(press_button);

        leds_btn = new ImageButton(leds_style_off);
        leds_btn.setPosition(105, STAGE_H - PERC_H*27);
        leds_btn.addListener(press_button);

        // Added after the rings, so these draw above them and win hit tests against them.
        stage.addActor(bt_btn);
        stage.addActor(home_btn);
        stage.addActor(increase_speed_btn);
        stage.addActor(decrease_speed_btn);

        stage.addActor(forward_btn);
        stage.addActor(back_btn);
        stage.addActor(left_btn);
        stage.addActor(right_btn);

        stage.addActor(camera_btn);

        stage.addActor(sounds_btn);
        stage.addActor(leds_btn);

        // Runs last because it attaches listeners to the direction buttons created above.
        setButtonActions();
    }

    /*
    Set actions on press and drag for every controls on screen
     */
    private void setButtonActions() {

        // touchDown returns true so this ClickListener keeps receiving touchDragged and touchUp
        // for that pointer. Press sends direction "f" with "d", and the stop sends "f" with "u".
        forward_btn.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

                Log.i("REAL", "Click - touchDown");
               // The sum leaves out this button's own slot; only the other three directions block
               // the start.
               if (touch_mov_count[1] + touch_mov_count[2] + touch_mov_count[3] == 0 ){//No other movement is active
                   touch_mov_count[0] = 1;
                   utilityConnection.doMovementWithDirection("f", "d", current_speed);
               }
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                Log.i("REAL", "Click - touchUp");
                // The stop message carries current_speed as it is at release time, so a speed
                // change made while holding is what the release sends.
                if (touch_mov_count[0] == 1){//Stop robot
                    touch_mov_count[0] = 0;
                    utilityConnection.doMovementWithDirection("f","u", current_speed);
                }
            }
            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                // x and y are in button-local coordinates, so inside means 0 <= x < width and 0 <=
                // y < height. Leaving on any side stops the robot while the finger stays down;
                // sliding back in does not restart it, since only touchDown starts movement.
                boolean x_in = false;
                boolean y_in = false;
                if (x >= 0 && x < forward_btn.getWidth()){
                    x_in = true;
                }
                if (y >= 0 && y< forward_btn.getHeight()){
                    y_in = true;
                }
                if (x_in == false || y_in == false){
                    Log.i("REAL", "Click - touchDragged OUT");

                    if (touch_mov_count[0] == 1){//Stop robot->Exit out of the button
                        touch_mov_count[0] = 0;
                        utilityConnection.doMovementWithDirection("f","u", current_speed);
                    }
                }
            }
        });
        // Same pattern as forward, using slot 1 and direction "b".
        back_btn.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (touch_mov_count[0] + touch_mov_count[2] + touch_mov_count[3] == 0 ){//No other movement is active

                    touch_mov_count[1] = 1;
                    utilityConnection.doMovementWithDirection("b", "d", current_speed);
                }
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                if (touch_mov_count[1] == 1){//Stop robot
                    touch_mov_count[1] = 0;
                    utilityConnection.doMovementWithDirection("b","u", current_speed);
                }
            }
            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                boolean x_in = false;
                boolean y_in = false;
                if (x >= 0 && x < back_btn.getWidth()){
                    x_in = true;
                }
                if (y >= 0 && y< back_btn.getHeight()){
                    y_in = true;
                }
                if (x_in == false || y_in == false){
                    if (touch_mov_count[1] == 1){//Stop robot
                        touch_mov_count[1] = 0;
                        utilityConnection.doMovementWithDirection("b","u", current_speed);
                    }
                }
            }
        });
        // Same pattern as forward, using slot 2 and direction "r".
        right_btn.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (touch_mov_count[0] + touch_mov_count[1] + touch_mov_count[3] == 0 ){//No other movement is active

                    touch_mov_count[2] = 1;
                    utilityConnection.doMovementWithDirection("r", "d", current_speed);
                }
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                Log.i("REAL", "Click - touchUp");
                if (touch_mov_count[2] == 1){//Stop robot
                    touch_mov_count[2] = 0;
                    utilityConnection.doMovementWithDirection("r","u", current_speed);
                }
            }
            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                boolean x_in = false;
                boolean y_in = false;
                if (x >= 0 && x < right_btn.getWidth()){
                    x_in = true;
                }
                if (y >= 0 && y< right_btn.getHeight()){
                    y_in = true;
                }
                if (x_in == false || y_in == false){
                    if (touch_mov_count[2] == 1){//Stop robot//Out of button
                        touch_mov_count[2] = 0;
                        utilityConnection.doMovementWithDirection("r","u", current_speed);
                    }
                }
            }
        });
        // Same pattern as forward, using slot 3 and direction "l".
        left_btn.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (touch_mov_count[0] + touch_mov_count[1] + touch_mov_count[2] == 0 ){//No other movement is active

                    touch_mov_count[3] = 1;
                    utilityConnection.doMovementWithDirection("l", "d", current_speed);
                }
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                if (touch_mov_count[3] == 1){//Stop robot
                    touch_mov_count[3] = 0;
                    utilityConnection.doMovementWithDirection("l","u", current_speed);
                }
            }
            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                boolean x_in = false;
                boolean y_in = false;
                if (x >= 0 && x < left_btn.getWidth()){
                    x_in = true;
                }
                if (y >= 0 && y< left_btn.getHeight()){
                    y_in = true;
                }
                if (x_in == false || y_in == false){
                    if (touch_mov_count[3] == 1){//Stop robot//Out of button
                        touch_mov_count[3] = 0;
                        utilityConnection.doMovementWithDirection("l","u", current_speed);
                    }
                }
            }
        });

    }

    /**
     * Makes three fonts from the shared generator: size 25 for the title and 23 for the speed
     * digit and its caption. Each font's page texture gets linear filtering, and hide disposes all
     * three.
     */
    private void setLabels(){
        FreeTypeFontGenerator.FreeTypeFontParameter param_title = new FreeTypeFontGenerator.FreeTypeFontParameter();
        param_title.size = 25;
        FreeTypeFontGenerator.FreeTypeFontParameter param_small = new FreeTypeFontGenerator.FreeTypeFontParameter();
        param_small.size = 23;

        title = Utility.getInstance().getFontGenerator().generateFont(param_title);
        title.setColor(Color.WHITE);
        title.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        speed = Utility.getInstance().getFontGenerator().generateFont(param_small);
        speed.setColor(Color.WHITE);
        speed.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        speed_title = Utility.getInstance().getFontGenerator().generateFont(param_small);
        speed_title.setColor(Color.WHITE);
        speed_title.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

    }

    private void setListSounds(){
        // Thirty names; each name's position in the array is the sound index sent on tap.
        sounds = new String[]{"ALARM","CLAPPING","SPACESHIP", "TRUCK HORN","DOOR KNOCK","ERROR",
                "TIC TAC","GAME OVER","FAILURE","TRIUMPH","WHISTLE","FAX","LASER",
                "MACHINE GUN","CHAINSAW","PUNCH","EVIL LAUGH","PLAYFUL LAUGH","DOOR BELL","SNEEZE",
                "ROBOTIC 1","ROBOTIC 2","ROBOTIC 3","ROBOTIC 4","RING TONE","FUNNY SOUND",
                "FEMALE SHOUT","MALE SHOUT","ROBOTIC VOICE","CYMBALS"
                };

        FreeTypeFontGenerator.FreeTypeFontParameter param_sounds = new FreeTypeFontGenerator.FreeTypeFontParameter();
        param_sounds.size = 11;
        FreeTypeFontGenerator.FreeTypeFontParameter param_S = new FreeTypeFontGenerator.FreeTypeFontParameter();
        param_S.size = 12;
        sounds_font = Utility.getInstance().getFontGenerator().generateFont(param_sounds);
        sounds_font.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        // ls1 draws the sound name at size 11, and ls2 draws the S-number at size 12.
        Label.LabelStyle ls1 = new Label.LabelStyle(sounds_font, Color.WHITE);

        sounds_num_font = Utility.getInstance().getFontGenerator().generateFont(param_S);
        sounds_num_font.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        Label.LabelStyle ls2 = new Label.LabelStyle(sounds_num_font, Color.WHITE);

        ImageButton.ImageButtonStyle b = new ImageButton.ImageButtonStyle();
        b.up = skin.getDrawable("sound_choice_up");
        b.down = skin.getDrawable("sound_choice_down");

        // The HorizontalGroup lays the stacks out in one row. In a ScrollPane with vertical
        // scrolling disabled, that row scrolls sideways.
        HorizontalGroup hg = new HorizontalGroup();

        for(int i=0;i<sounds.length;i++){
            ImageButton actual_b = new ImageButton(b);

            // A Stack overlays its children in add order: the button at the bottom, then the name
            // and number layers. The labels are touch-disabled so taps reach the button beneath.
            Stack stack = new Stack();
            Table t_icon = new Table();
            // The 20-unit bottom pad lifts the button so the name label, anchored to the bottom,
            // sits below it.
            t_icon.add(actual_b).height(80).expandY().padBottom(20);

            Label first = new Label(sounds[i], ls1);
            first.setTouchable(Touchable.disabled);
            // The label is 1-based while the sent index is 0-based: i = 2 shows "SPACESHIP" as S3
            // and sends doSound(2).
            Label second = new Label("S"+(i+1), ls2);
            second.setTouchable(Touchable.disabled);
            second.setAlignment(Align.center);
            Table t_descr = new Table();
            t_descr.add(first).height(17).bottom().fillX().expand().width(90).padBottom(20);
            Table t_icon_sound = new Table();
            t_icon_sound.add(second).top().fillX().expand().height(70).padLeft(50);
            stack.add(t_icon);
            stack.add(t_descr);
            stack.add(t_icon_sound);

            hg.addActor(stack);

            // The anonymous listener can only capture an effectively final local, and i changes
            // every pass, so each button keeps its own copy.
            final int index = i;
            actual_b.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    utilityConnection.doSound(index);
                }
            });
        }

        scrollPane_sound = new ScrollPane(hg);
        // y = STAGE_H - 48*PERC_H, which is 720 - 336 = 384 with a 720-high stage. The pane is 480
        // by 150, the same rectangle the LED pane uses.
        scrollPane_sound.setPosition(0, STAGE_H - PERC_H*48);
        scrollPane_sound.setSize(VIEWPORT_W,150);
        scrollPane_sound.setScrollingDisabled(false, true);
        stage.addActor(scrollPane_sound);
    }

    private void setListLeds(){
        // Four LED choices whose positions are the indices sent by doLed, so 3 is "Light turned
        // off", the value home and back send before leaving.
        leds = new String[]{"Flashing\nlight\nquickly", "Flashing\nlight\nslowly", "Fixed\nlight", "Light\nturned\noff"};

        FreeTypeFontGenerator.FreeTypeFontParameter param_led = new FreeTypeFontGenerator.FreeTypeFontParameter();
        param_led.size = 10;
        leds_font = Utility.getInstance().getFontGenerator().generateFont(param_led);
        leds_font.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        Label.LabelStyle ls2 = new Label.LabelStyle(leds_font, Color.WHITE);

        ImageButton.ImageButtonStyle b = new ImageButton.ImageButtonStyle();
        b.up = skin.getDrawable("led_choice_up");
        b.down = skin.getDrawable("led_choice_down");

        HorizontalGroup hg = new HorizontalGroup();

        for(int i=0;i<leds.length;i++){
            ImageButton actual_b = new ImageButton(b);

            Stack stack = new Stack();
            Table t_icon = new Table();
            t_icon.add(actual_b).height(80).expandY().padBottom(20);

            Label first = new Label(leds[i], ls2);
            first.setTouchable(Touchable.disabled);

            Table t_descr = new Table();
            t_descr.add(first).padLeft(68).padBottom(20);
            Image icon_image = new Image();
            // Picks the icon by position. The array has four entries, so each of cases 0 to 3 gets
            // one icon.
            switch (i){
                case 0:
                    icon_image.setDrawable(skin.getDrawable("led_fast"));
                    break;
                case 1:
                    icon_image.setDrawable(skin.getDrawable("led_slow"));
                    break;
                case 2:
                    icon_image.setDrawable(skin.getDrawable("led_fix"));
                    break;
                case 3:
                    icon_image.setDrawable(skin.getDrawable("led_off"));
                    break;
            }

            Table t_icon_led = new Table();
            t_icon_led.add(icon_image).padRight(45).padBottom(20);
            stack.add(t_icon);
            stack.add(t_descr);
            stack.add(t_icon_led);

            hg.addActor(stack);

            final int index = i;
            actual_b.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    utilityConnection.doLed(index);
                }
            });

        }
        scrollPane_led = new ScrollPane(hg);
        scrollPane_led.setPosition(0, STAGE_H - PERC_H*48);
        scrollPane_led.setSize(VIEWPORT_W,150);
        scrollPane_led.setScrollingDisabled(false, true);
        // Starts invisible and untouchable, matching the sounds tab being active at first.
        scrollPane_led.addAction(Actions.alpha(0));
        scrollPane_led.setTouchable(Touchable.disabled);

        stage.addActor(scrollPane_led);
    }

    /*
    Toggle camera preview
     */
    private void openCamera(boolean camera_active){
        // The parameter shadows the field; callers pass the current state, and each branch stores
        // its negation. Turning on fades the rings out, shows the on style and sets mode to
        // normal, so the next render begins preparation. Turning off restores the rings to half
        // alpha and sets stopPreview.
        if(!camera_active){
            this.camera_active = !camera_active;
            back_rotate_1.addAction(Actions.alpha(0.0f));
            back_rotate_2.addAction(Actions.alpha(0.0f));
            back_rotate_3.addAction(Actions.alpha(0.0f));
            camera_btn.setStyle(camera_style_on);
            this.mode = Mode.normal;
        }else{
            this.camera_active = !camera_active;
            back_rotate_1.addAction(Actions.alpha(0.5f));
            back_rotate_2.addAction(Actions.alpha(0.5f));
            back_rotate_3.addAction(Actions.alpha(0.5f));
            camera_btn.setStyle(camera_style_off);
            this.mode = Mode.stopPreview;
        }
    }

    /*
    Change speed in real time
     */
    private void changeSpeed(int change){
        // Keeps the speed within 1 to 4, and any value other than 1 counts as a decrease. At 4, +1
        // returns unchanged; at 2, -1 gives 1 and "1". Nothing is sent here; the new value goes
        // out with the next movement message.
        if (change==1){
            if (current_speed == 4){
                return;
            }
            current_speed = current_speed+1;
            current_speed_str = ""+current_speed;
        }else{
            if (current_speed == 1){
                return;
            }
            current_speed = current_speed-1;
            current_speed_str = ""+current_speed;

        }

    }

    /*
    Create devices scan element
     */
    private void setScanElement(){
        // The full-stage overlay starts invisible and untouchable.
        back_scan_tex = new Texture(Gdx.files.internal("back_scan.png"));
        circle_scan_tex = new Texture(Gdx.files.internal("circle_scan.png"));

        back_scan = new Image(back_scan_tex);
        back_scan.setPosition(0, 0);
        back_scan.setSize(STAGE_W, STAGE_H);
        back_scan.addAction(Actions.alpha(0));
        back_scan.setTouchable(Touchable.disabled);

        circle_scan = new Image(circle_scan_tex);
        // Centered on the stage and turning -360 degrees every 1.3 s, even while invisible, so it
        // is already spinning when faded in.
        circle_scan.setPosition(STAGE_W/2 - circle_scan.getWidth()/2, STAGE_H/2 - circle_scan.getHeight()/2);
        circle_scan.addAction(Actions.alpha(0));
        circle_scan.setOrigin(circle_scan.getWidth()/2, circle_scan.getHeight()/2);
        circle_scan.addAction(Actions.forever(Actions.rotateBy(-360, 1.3f)));
        circle_scan.setTouchable(Touchable.disabled);

        // Added after all buttons and panes, so with touch enabled the overlay sits above them and
        // takes their taps. The device pane is added after it, so its rows stay tappable.
        stage.addActor(back_scan);
        stage.addActor(circle_scan);

        vertical_devices = new VerticalGroup();
        scrollPane_device = new ScrollPane(vertical_devices);
        scrollPane_device.setSize(300, 200);
        scrollPane_device.setTransform(true);
        scrollPane_device.setScale(1.75f);
        // Scale applies about the bottom-left origin, so centering uses the scaled size of 525 by
        // 350. With a 480x720 stage this gives x = 240 - 262.5 = -22.5 and y = 360 - 175 = 185.
        scrollPane_device.setPosition(STAGE_W/2 - scrollPane_device.getWidth()*1.75f/2,STAGE_H/2 - scrollPane_device.getHeight()*1.75f/2);

        scrollPane_device.addAction(Actions.alpha(0));
        scrollPane_device.setTouchable(Touchable.disabled);
        stage.addActor(scrollPane_device);
    }

    /*
    Start scan, or disconnect if already connected
     */
    private void startScan(){

        // If the connection reports its callback state as not OK, the instance is fetched again
        // with this screen as its callback before use.
        if (!utilityConnection.utilityConnectionCallBack_isOK()){
            utilityConnection = UtilityConnection.getInstance(ContextApplication.getInstance().getContext(), this, null);
        }
        // The Bluetooth button toggles: a connected link is dropped, otherwise a scan starts and
        // the overlay fades in. Results come back through listDevice or noDeviceFound.
        if (utilityConnection.connected){
            //Disconnect
            utilityConnection.disconnectToDevice();

        }else {
            //Scan
            utilityConnection.startScan();
            showUIScan(true);
        }

    }

    /*
    Connect to device if device exists
     */
    private void connect(BluetoothDevice device){
        // The outcome arrives later through deviceConnected or deviceDisconnected, each of which
        // fades this loader out again.
        utilityConnection.connectToDevice(device);
        showLoader(true);
    }

    /*
    Wait until connection/decconection
     */
    private void showLoader(boolean connected_load){
        // Shows the same overlay and spinner fade as showUIScan(true), but hiding leaves the
        // device pane untouched.
        if(connected_load){
            back_scan.addAction(Actions.alpha(1, 0.3f));
            back_scan.setTouchable(Touchable.enabled);
            circle_scan.addAction(Actions.alpha(1, 0.3f));
        }else{
            back_scan.addAction(Actions.alpha(0, 0.3f));
            back_scan.setTouchable(Touchable.disabled);
            circle_scan.addAction(Actions.alpha(0, 0.3f));
        }
    }

    /*
    Show scan ui
     */
    private void showUIScan(boolean show_ui_scan){
        // Hiding also fades out the device pane and disables it, so no stale rows stay tappable.
        if(show_ui_scan){
            back_scan.addAction(Actions.alpha(1, 0.3f));
            back_scan.setTouchable(Touchable.enabled);
            circle_scan.addAction(Actions.alpha(1, 0.3f));
        }else{
            back_scan.addAction(Actions.alpha(0, 0.3f));
            back_scan.setTouchable(Touchable.disabled);
            circle_scan.addAction(Actions.alpha(0, 0.3f));
            scrollPane_device.addAction(Actions.alpha(0, 0.3f));
            scrollPane_device.setTouchable(Touchable.disabled);
        }
    }

    /*
    Check bluetooth connection
     */
    private void checkConnection(){
        // The connection obtained in show may already be connected, so the icon is set from its
        // state rather than assumed off.
        if (utilityConnection.connected){
            bt_btn.setStyle(bt_style_on);
        }else{
            bt_btn.setStyle(bt_style_off);
        }
    }

    @Override
    public void listDevice(final List devices_list) {
        System.out.println("GOT DEVICE LIST: "+devices_list);

        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                createListDevices(devices_list);
            }
        }, 1);
    }

    @Override
    public void noDeviceFound() {
        // Closes the overlay, spinner and device pane.
        System.out.println("NO DEVICE");
        showUIScan(false);
    }

    @Override
    public void deviceConnected() {
        // Switches the icon to on and fades the loader out.
        System.out.println("CONNECTED!!!");
        bt_btn.setStyle(bt_style_on);
        showLoader(false);
    }

    @Override
    public void deviceDisconnected() {
        // Switches the icon to off and fades the loader out; this also follows a disconnect
        // requested from startScan.
        bt_btn.setStyle(bt_style_off);
        showLoader(false);
    }

    /*
    Create ui list of devices
     */
    private void createListDevices(List device_list){
        // Removes the previous rows so repeated scans don't stack duplicates.
        vertical_devices.clear();

        ImageButton.ImageButtonStyle b_style = new ImageButton.ImageButtonStyle();
        b_style.up = skin_element.getDrawable("list_item_saved_action");
        elements_atlas.findRegion("list_item_saved_action").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        FreeTypeFontGenerator.FreeTypeFontParameter param_font = new FreeTypeFontGenerator.FreeTypeFontParameter();
        param_font.size = 17;
        // The font of the rows cleared above is released before a new one is made.
        if (devices_font != null) devices_font.dispose();
        devices_font = Utility.getInstance().getFontGenerator().generateFont(param_font);
        devices_font.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        Label.LabelStyle ls1 = new Label.LabelStyle(devices_font, Color.YELLOW);

        // Each element is cast to BluetoothDevice, and any other type throws ClassCastException.
        // An empty list still shows the empty pane and fades the spinner, leaving the dark overlay
        // up.
        for (int i=0;i<device_list.size();i++){
            final BluetoothDevice device = (BluetoothDevice) device_list.get(i);
            Stack stack = new Stack();

            ImageButton b = new ImageButton(b_style);
            Table t_center = new Table();
            t_center.add(b).expand().center();

            b.addListener(new ChangeListener() {

                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // showUIScan(false) hides the list, then connect fades the overlay and spinner
                    // back in as a loader.
                    System.out.println("Connect with device with name: "+device.getName());
                    showUIScan(false);
                    connect(device);
                }
            });

            // Every row shows the same fixed text; the device name is only logged.
            Label l = new Label("Cyber Robot", ls1);
            Table t_label = new Table();
            t_label.add(l).padTop(10);

            stack.add(t_center);
            stack.add(t_label);
            vertical_devices.addActor(stack);
        }
        // The device list scrolls vertically only. The spinner fades while the overlay stays as a
        // backdrop behind the rows.
        scrollPane_device.setScrollingDisabled(true, false);
        scrollPane_device.addAction(Actions.alpha(1));
        scrollPane_device.setTouchable(Touchable.enabled);
        circle_scan.addAction(Actions.alpha(0, 0.3f));
    }

    @Override
    public void render(float delta) {
        // glClear uses the clear color set on the previous frame. The branches below set it after
        // clearing: alpha 0 in prepare and preview, alpha 1 in stopPreview, so a change shows from
        // the next frame.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // Preparation is requested once, and mode moves to prepare at once so later frames don't
        // request it again.
        if (this.mode == Mode.normal && deviceCameraControl != null) {
            deviceCameraControl.prepareCameraAsync();
            this.mode = Mode.prepare;
        } else if (this.mode == Mode.prepare) {
            Gdx.gl.glClearColor(0, 0, 0, 0);
            // Polled every frame until the camera reports ready; only then does the preview start.
            if (deviceCameraControl != null && deviceCameraControl.isReady()) {
                deviceCameraControl.startPreviewAsync();
                this.mode = Mode.preview;
            }
        } else if (this.mode == Mode.preview) {
            Gdx.gl.glClearColor(0, 0, 0, 0);
        } else if (this.mode == Mode.stopPreview) {
            // Runs on every frame while stopped, not just once.
            deviceCameraControl.stopPreviewAsync();
            Gdx.gl.glClearColor(0, 0, 0, 1);
        }

        camera.update(true);

        stage.act();

        camera.update();
        // The batch draws in 640x960 camera space: the background at the origin, then text at
        // fixed positions.
        game.batch.setProjectionMatrix(camera.combined);
        game.batch.begin();

        // With the preview active, the background layer image is drawn instead of the full
        // background.
        if (camera_active) {
            game.batch.draw(background_layer_tex, 0, 0);
        } else {
            game.batch.draw(background_tex, 0, 0);
        }
        title.draw(game.batch, "REAL TIME MODE_", 120, 900);
        speed.draw(game.batch, current_speed_str, 313, 50);
        speed_title.draw(game.batch, "SPEED", 30, 55);
        game.batch.end();

        game.batch.begin();
        // The stage is drawn last, so its actors cover the background and text.
        stage.draw();
        game.batch.end();

    }

    @Override
    public void pause() {
        super.pause();
        // Leaving the app turns the preview off through openCamera, so mode becomes stopPreview
        // and resuming starts with the camera off.
        if (camera_active) {
            openCamera(camera_active);
        }
    }

    @Override
    public void resume() {
        super.resume();
        // Guarded because utilityConnection is first set in show.
        if (utilityConnection != null) {
            utilityConnection.setLanguageMessage();
            utilityConnection.setRealtimeMode(true);
        }
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        // Only the viewport adapts; STAGE_W, STAGE_H and the positions derived from them are not
        // recomputed.
        viewport.update(width,height);
    }

    @Override
    public void hide() {
        super.hide();
        // Disposes what show created, so a later show rebuilds everything from scratch.
        // devices_font stays null until the first device list, hence its check.
        controls_atlas.dispose();
        bluetooth_atlas.dispose();
        elements_atlas.dispose();
        skin_bt.dispose();
        skin.dispose();
        background_tex.dispose();
        background_layer_tex.dispose();
        back_rotate_1_tex.dispose();
        back_rotate_2_tex.dispose();
        back_rotate_3_tex.dispose();
        back_speed_tex.getTexture().dispose();
        stage.dispose();
        speed.dispose();
        title.dispose();
        speed_title.dispose();
        prog_self_controls_atlas.dispose();
        p_s_controls_skin.dispose();
        skin_element.dispose();
        simulation_atlas.dispose();
        skin_sim.dispose();
        back_scan_tex.dispose();
        circle_scan_tex.dispose();
        sounds_font.dispose();
        sounds_num_font.dispose();
        leds_font.dispose();
        if (devices_font != null) devices_font.dispose();
        if (utilityConnection != null) {
            // Turns off the realtime mode switched on in show and resume.
            utilityConnection.setRealtimeMode(false);
        }

    }
}
