/*
 * Builds and runs the home menu of a libGDX app on Android: a scene2d stage with rotating
 * background rings, four mode buttons that slide into place, a Bluetooth button, and an overlay
 * used while scanning for and connecting to a robot. show() loads every texture, atlas and font
 * and builds the actors, and hide() disposes them, so each showing rebuilds the screen from
 * scratch. Taps go through one shared ChangeListener, which either switches screens through the
 * game object or, after a permission check, starts a scan on the shared UtilityConnection. That
 * connection reports back through listDevice, noDeviceFound, deviceConnected and
 * deviceDisconnected, which fill the device list, swap the Bluetooth icon and fade the overlay and
 * spinner. render draws a background and title with the screen's own camera, then the stage on
 * top.
 */
package com.jaldator.robot.android.screen;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.DelayAction;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.jaldator.robot.android.AndroidLauncher;
import com.jaldator.robot.android.controls.CyberRobotMain;
import com.jaldator.robot.android.controls.RobotScreen;
import com.jaldator.robot.android.utility.ContextApplication;
import com.jaldator.robot.android.utility.Utility;
import com.jaldator.robot.android.utility.UtilityConnection;
import com.jaldator.robot.android.utility.UtilityConnectionCallBack;

import it.jaldator.robot.R;

import java.util.List;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.forever;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.rotateBy;

/**
 * Acts as its own UtilityConnectionCallBack: show() and startScan() pass this screen to
 * UtilityConnection.getInstance, and the four callback methods below update the Bluetooth button
 * and the scan overlay. Two coordinate spaces are in use: the stage's ExtendViewport with a
 * 480x720 minimum world, and a separate 640x960 camera used only for the background and the title
 * in render.
 */
public class MainMenu extends RobotScreen implements UtilityConnectionCallBack {
    private Stage stage;
    private Viewport viewport;
    OrthographicCamera camera;
    CyberRobotMain game;
    /**
     * Minimum world size for the ExtendViewport; the mode buttons and the title are centred on
     * VIEWPORT_W/2 (240) and VIEWPORT_H/2 (360) rather than on the measured stage size.
     */
    static final int VIEWPORT_W = 480;
    static final int VIEWPORT_H = 720;
    /**
     * Size of the orthographic camera that render uses for the background texture and the title
     * text, so those two items are placed in 640x960 units, independent of the stage viewport.
     */
    static final int CAMERA_W = 640;
    static final int CAMERA_H = 960;

    /**
     * Stage size in world units, read once in show() and used to lay out actors; resize() updates
     * only the viewport, so positions computed from these stay as they were.
     */
    private int STAGE_W = 0;
    private int STAGE_H = 0;

    /**
     * Hundredths of the stage width and height, used as small margins for the bullet image and the
     * Bluetooth button.
     */
    private float PERC_W = 0;
    private float PERC_H = 0;

    private Texture background_tex;
    private Texture robot_tex;
    private Texture back_scan_tex;
    private Texture circle_scan_tex;

    private Texture logos_tex;
    private Texture title_tex;

    private Image robot_img;
    private Image logos_img;
    private Image title_img;

    private Image back_scan;
    private Image circle_scan;

    private ImageButton programming_btn;
    private ImageButton bt_btn;
    private ImageButton real_time_btn;
    private ImageButton gyro_btn;
    private ImageButton self_btn;
    /**
     * The Bluetooth button swaps between these two styles to show connection state;
     * checkConnection, deviceConnected and deviceDisconnected choose between them.
     */
    ImageButton.ImageButtonStyle bt_style_off;
    ImageButton.ImageButtonStyle bt_style_on;

    private BitmapFont title;
    /**
     * alert_font and devices_font are created only on demand, for the Bluetooth alert and the
     * device list, so they may still be null when hide() runs.
     */
    private BitmapFont alert_font, link_font, devices_font;
    private Skin skin_button;
    private Skin skin_bullets;
    private TextureAtlas button_atlas;
    private TextureAtlas bullets_atlas;
    private TextureAtlas bluetooth_atlas;
    private Skin skin_bt;

    private ScrollPane scrollPane_device;
    private VerticalGroup vertical_devices;

    private Skin skin_element;
    private TextureAtlas element_atlas;

    private UtilityConnection utilityConnection;

    /**
     * True while the Bluetooth-disabled alert has the full-screen backdrop up; resume() clears it
     * and hides the backdrop once Bluetooth is on.
     */
    private boolean no_BLE = false;

    private Texture back_rotate_1_tex;
    private Texture back_rotate_2_tex;
    private Texture back_rotate_3_tex;
    private Image back_rotate_1;
    private Image back_rotate_2;
    private Image back_rotate_3;

    private TextureAtlas gyro_menu_atlas;
    private Skin skin_gyro_menu;

    private TextButton privacy;


    /**
     * The camera is set up once per instance, with y pointing up and its origin at the
     * bottom-left; the stage and everything on it are built in show().
     */
    public MainMenu(CyberRobotMain game) {
        super(game);
        this.game = game;
        this.camera = new OrthographicCamera();
        this.camera.setToOrtho(false, CAMERA_W, CAMERA_H);

    }

    @Override
    public void show() {
        super.show();
        System.out.println("********** SHOW SCREEN");
        // A new viewport and stage are made on every show because hide() disposes the previous
        // stage.
        viewport = new ExtendViewport(VIEWPORT_W, VIEWPORT_H);
        stage = new Stage(viewport);
        viewport.apply();

        stage.clear();

        STAGE_W = (int) stage.getWidth();
        STAGE_H = (int) stage.getHeight();
        // Both operands are ints, so the quotient is truncated before it is stored as a float: a
        // 480-unit stage gives 4.0.
        PERC_W = STAGE_W/100;
        PERC_H = STAGE_H/100;

        // The stage receives all input. With continuous rendering off, frames are drawn on input
        // or on request, and stage actions request rendering while they run, which keeps the
        // endless rotations moving.
        Gdx.input.setInputProcessor(stage);
        Gdx.graphics.setContinuousRendering(false);

        // Order matters: setLayout creates skin_element, bluetooth_atlas and skin_bt that
        // setButtons and the alert use, and setScanElement runs after setButtons so the overlay
        // and device list sit above the buttons in both drawing and touch order.
        setLayout();
        setButtons();
        setScanElement();
        setLabels();

        // Registers this screen as the callback on the shared connection object before
        // checkConnection reads its state.
        utilityConnection = UtilityConnection.getInstance(ContextApplication.getInstance().getContext(), this,null);
        utilityConnection.setLanguageMessage();

        checkConnection();

        // The alert comes last because it needs skin_element from setLayout and back_scan from
        // setScanElement.
        if(!utilityConnection.isBluetoothEnabled()) showAlertBluetooth();
    }

    /**
     * Makes the full-screen back_scan image opaque and touchable so the buttons underneath no
     * longer get taps, then shows a dialog whose single text button opens the system Bluetooth
     * settings. The backdrop stays up until resume() sees Bluetooth enabled.
     */
    private void showAlertBluetooth(){
        no_BLE = true;
        back_scan.addAction(alpha(1));
        back_scan.setTouchable(Touchable.enabled);

        FreeTypeFontParameter parameter = new FreeTypeFontParameter();
        parameter.size = 12;
        // The font comes from the shared generator held by Utility, which is left open here; the
        // font itself is released in hide().
        alert_font = Utility.getInstance().getFontGenerator().generateFont(parameter);
        alert_font.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        TextButtonStyle textButtonStyle = new TextButtonStyle();
        textButtonStyle.font = alert_font;
        textButtonStyle.fontColor = Color.WHITE;

        Window.WindowStyle mWindowStyle = new Window.WindowStyle();
        mWindowStyle.titleFont = alert_font;
        mWindowStyle.titleFontColor = Color.WHITE;
        mWindowStyle.background = skin_element.getDrawable("list_item_robot_move");

        String txt = "Bluetooth\nDisabled!\n\nClick Here\nto open settings\n ";
        TextButton tb = new TextButton(txt, textButtonStyle);
        tb.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                game.actionResolver.openBLESettings();
            }
        });

        // The dialog hides itself when its button is tapped or Enter is pressed; back_scan is left
        // as it is, so the menu stays blocked after the dialog closes.
        Dialog temp = new Dialog("", mWindowStyle);
        temp.button(tb);
        temp.key(Input.Keys.ENTER,true);
        temp.show(stage);
    }

    /**
     * Loads the background textures and atlases, centres the three ring images on the stage and
     * adds the static images; actors added earlier are drawn beneath later ones.
     */
    private void setLayout(){
        element_atlas = new TextureAtlas("elements.atlas");
        skin_element = new Skin(element_atlas);

        bullets_atlas = new TextureAtlas("stretch.atlas");
        skin_bullets = new Skin(bullets_atlas);

        background_tex = new Texture(Gdx.files.internal("bg_menu1.png"));
        background_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        robot_tex = new Texture(Gdx.files.internal("robot.png"));
        robot_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        logos_tex = new Texture(Gdx.files.internal("logo_science.png"));
        logos_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        title_tex = new Texture(Gdx.files.internal("title.png"));
        title_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        back_rotate_1_tex = new Texture(Gdx.files.internal("bg_anim_0.png"));
        back_rotate_1_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        back_rotate_2_tex = new Texture(Gdx.files.internal("bg_anim_1.png"));
        back_rotate_2_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        back_rotate_3_tex = new Texture(Gdx.files.internal("bg_anim_2.png"));
        back_rotate_3_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        back_rotate_1 = new Image(back_rotate_1_tex);
        // An Image takes its texture's size, so each ring's centre lands on the stage centre: a
        // 600-unit ring on a 480-unit stage goes to x = 240 - 300 = -60.
        back_rotate_1.setPosition(STAGE_W/2-back_rotate_1.getWidth()/2, STAGE_H/2-back_rotate_1.getHeight()/2);

        back_rotate_2 = new Image(back_rotate_2_tex);
        back_rotate_2.setPosition(STAGE_W/2-back_rotate_2.getWidth()/2, STAGE_H/2-back_rotate_2.getHeight()/2);

        back_rotate_3 = new Image(back_rotate_3_tex);
        back_rotate_3.setPosition(STAGE_W/2-back_rotate_3.getWidth()/2, STAGE_H/2-back_rotate_3.getHeight()/2);

        back_rotate_1.addAction(alpha(0.5f));
        back_rotate_2.addAction(alpha(0.5f));
        back_rotate_3.addAction(alpha(0.5f));

        // Needs the ring images created above, since it sets their origins from their sizes.
        setAnimations();

        bluetooth_atlas = new TextureAtlas("bt.atlas");
        skin_bt = new Skin(bluetooth_atlas);

        robot_img = new Image(robot_tex);
        // Scaling is about the default bottom-left origin, so subtracting 0.9 of the width puts
        // the scaled robot's right edge 20 units inside the stage edge.
        robot_img.setPosition(STAGE_W-robot_img.getWidth()*0.9f - 20, 20);
        robot_img.setScale(0.9f);

        logos_img = new Image(logos_tex);
        logos_img.setScale(0.5f);
        logos_img.setPosition(STAGE_W*0.075f, STAGE_H*0.075f);

        title_img = new Image(title_tex);
        title_img.setScale(0.6f);
        // Centred on the 480-unit minimum width using the scaled width: a 500-unit title scales to
        // 300 and is placed at x = 240 - 150 = 90. For a 200-unit-high title, y = 720 - 130 = 590
        // and the scaled height is 120, so its top sits at 710.
        title_img.setPosition(VIEWPORT_W/2-title_img.getWidth()*0.6f/2, VIEWPORT_H-title_img.getHeight()*0.65f);

        // Setting the filter through a region changes the texture of the whole atlas page that
        // region lives on.
        bullets_atlas.findRegion("bullet_blue").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        Image img_bullet = new Image(skin_bullets.getDrawable("bullet_blue"));
        img_bullet.setPosition(PERC_W*2, STAGE_H-img_bullet.getWidth()-PERC_H*3);

        stage.addActor(back_rotate_1);
        stage.addActor(back_rotate_2);
        stage.addActor(back_rotate_3);
        stage.addActor(robot_img);
        stage.addActor(logos_img);
        stage.addActor(title_img);
        stage.addActor(img_bullet);
    }


    /**
     * Builds the Bluetooth button, the four mode buttons and the privacy link. The mode buttons
     * start at y = 0, centred on 240, and slide up to stacked slots with staggered delays;
     * press_btn handles taps on the five image buttons.
     */
    private void setButtons(){
        button_atlas = new TextureAtlas("menu_btn.atlas");
        skin_button = new Skin();
        skin_button.addRegions(button_atlas);

        bluetooth_atlas.findRegion("off").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        bluetooth_atlas.findRegion("on").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        gyro_menu_atlas = new TextureAtlas("gyro_menu_sprites.txt");
        skin_gyro_menu = new Skin();
        skin_gyro_menu.addRegions(gyro_menu_atlas);

        bt_style_off = new ImageButton.ImageButtonStyle();
        bt_style_off.up = skin_bt.getDrawable("off");

        bt_style_on = new ImageButton.ImageButtonStyle();
        bt_style_on.up = skin_bt.getDrawable("on");

        gyro_menu_atlas.findRegion("btn_programming").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        gyro_menu_atlas.findRegion("btn_programming_press").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        gyro_menu_atlas.findRegion("btn_gyro").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        gyro_menu_atlas.findRegion("btn_gyro_press").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        gyro_menu_atlas.findRegion("btn_relatime").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        gyro_menu_atlas.findRegion("btn_relatime_press").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        gyro_menu_atlas.findRegion("btn_self").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        gyro_menu_atlas.findRegion("btn_self_press").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        ImageButton.ImageButtonStyle style_real_time = new ImageButton.ImageButtonStyle();
        style_real_time.up = skin_gyro_menu.getDrawable("btn_relatime");
        style_real_time.down = skin_gyro_menu.getDrawable("btn_relatime_press");

        ImageButton.ImageButtonStyle style_self = new ImageButton.ImageButtonStyle();
        style_self.up = skin_gyro_menu.getDrawable("btn_self");
        style_self.down = skin_gyro_menu.getDrawable("btn_self_press");

        ImageButton.ImageButtonStyle style_prog = new ImageButton.ImageButtonStyle();
        style_prog.up = skin_gyro_menu.getDrawable("btn_programming");
        style_prog.down = skin_gyro_menu.getDrawable("btn_programming_press");

        ImageButton.ImageButtonStyle style_gyro = new ImageButton.ImageButtonStyle();
        style_gyro.up = skin_gyro_menu.getDrawable("btn_gyro");
        style_gyro.down = skin_gyro_menu.getDrawable("btn_gyro_press");

        programming_btn = new ImageButton(style_prog);
        programming_btn.setPosition(VIEWPORT_W/2-programming_btn.getWidth()/2, 0);

        real_time_btn = new ImageButton(style_real_time);
        real_time_btn.setPosition(VIEWPORT_W/2-real_time_btn.getWidth()/2, 0);

        gyro_btn = new ImageButton(style_gyro);
        gyro_btn.setPosition(VIEWPORT_W/2-gyro_btn.getWidth()/2, 0);

        self_btn = new ImageButton(style_self);
        self_btn.setPosition(VIEWPORT_W/2-self_btn.getWidth()/2, 0);

        FreeTypeFontParameter parameter = new FreeTypeFontParameter();
        parameter.size = 17;
        link_font = Utility.getInstance().getFontGenerator().generateFont(parameter);
        link_font.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        TextButtonStyle textButtonStyle = new TextButtonStyle();
        textButtonStyle.font = link_font;
        textButtonStyle.fontColor = Color.WHITE;

        privacy = new TextButton("Privacy Policy", textButtonStyle);
        privacy.setPosition(VIEWPORT_W/2-privacy.getWidth()/2, STAGE_H*0.73f);
        privacy.setSize(VIEWPORT_W/2-privacy.getWidth()/2, 50);
        // touchDown must return true for this listener to receive touchUp; the link opens on
        // release through an ACTION_VIEW intent.
        privacy.addListener(new InputListener(){
            @Override
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }
            @Override
            public void touchUp (InputEvent event, float x, float y, int pointer, int button) {
                Intent openUrl = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://vendor.example/privacy/"));
                ContextApplication.getInstance().getContext().startActivity(openUrl);
            }
        });

        // Each target y centres the button on 360 and shifts it by a multiple of its height: 2.75,
        // 1.5, 0.25 and -1, so slots are 1.25 heights apart. For an 80-unit button that gives 540,
        // 440, 340 and 240. Every slide lasts 0.4 s; the later ones first wait 0.2, 0.3 and 0.4 s.
        programming_btn.addAction(moveTo(programming_btn.getX(),
                VIEWPORT_H/2-programming_btn.getHeight()/2+programming_btn.getHeight()*2.75f ,0.4f, Interpolation.circleOut));

        DelayAction real_time_delay = new DelayAction(0.2f);
        real_time_delay.setAction(
                moveTo(real_time_btn.getX(), VIEWPORT_H/2-real_time_btn.getHeight()/2+real_time_btn.getHeight()*1.5f ,0.4f, Interpolation.circleOut));
        real_time_btn.addAction(real_time_delay);

        DelayAction gyro_delay = new DelayAction(0.3f);
        gyro_delay.setAction(
                moveTo(gyro_btn.getX(), VIEWPORT_H/2-gyro_btn.getHeight()/2+gyro_btn.getHeight()*0.25f ,0.4f, Interpolation.circleOut));
        gyro_btn.addAction(gyro_delay);

        DelayAction self_delay = new DelayAction(0.4f);
        self_delay.setAction(
                moveTo(self_btn.getX(), VIEWPORT_H/2-self_btn.getHeight()/2-self_btn.getHeight() ,0.4f, Interpolation.circleOut));
        self_btn.addAction(self_delay);

        bt_btn = new ImageButton(bt_style_off);
        // Placed in the top-right corner with the percentage margins; the button's width is used
        // for the vertical offset as well.
        bt_btn.setPosition(STAGE_W-bt_btn.getWidth()-PERC_W*2, STAGE_H-bt_btn.getWidth()-PERC_H*3);
        bt_btn.addListener(press_btn);

        stage.addActor(programming_btn);
        stage.addActor(real_time_btn);
        stage.addActor(gyro_btn);
        stage.addActor(self_btn);
        stage.addActor(bt_btn);
        stage.addActor(privacy);

        // All buttons share press_btn, which tells them apart by identity.
        programming_btn.addListener(press_btn);
        real_time_btn.addListener(press_btn);
        gyro_btn.addListener(press_btn);
        self_btn.addListener(press_btn);
        bt_btn.addListener(press_btn);
    }

    /**
     * The font keeps its own page texture, so this private generator can be disposed right after
     * use; the font is disposed in hide().
     */
    private void setLabels(){
        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("Minecraftia-Regular.TTF"));
        FreeTypeFontParameter parameter = new FreeTypeFontParameter();
        parameter.size = 25;
        title = generator.generateFont(parameter);
        title.setColor(Color.WHITE);
        title.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        generator.dispose();
    }

    /**
     * Rotates each ring about its centre forever: 360 degrees over 10, 9 and 8 seconds, the middle
     * ring in the opposite direction.
     */
    private void setAnimations(){
        back_rotate_1.setOrigin(back_rotate_1.getWidth()/2, back_rotate_1.getHeight()/2);
        back_rotate_1.addAction(forever(rotateBy(360, 10)));

        back_rotate_2.setOrigin(back_rotate_2.getWidth()/2, back_rotate_2.getHeight()/2);
        back_rotate_2.addAction(forever(rotateBy(-360, 9)));

        back_rotate_3.setOrigin(back_rotate_3.getWidth()/2, back_rotate_3.getHeight()/2);
        back_rotate_3.addAction(forever(rotateBy(360, 8)));
    }

    /**
     * Builds the scan backdrop, spinner and device list, all invisible and untouchable at first;
     * showLoader, showUIScan and createListDevices fade them in and out. They are added after the
     * buttons, so once touchable they take taps before anything below them.
     */
    private void setScanElement(){
        back_scan_tex = new Texture(Gdx.files.internal("back_scan.png"));
        circle_scan_tex = new Texture(Gdx.files.internal("circle_scan.png"));

        back_scan = new Image(back_scan_tex);
        back_scan.setPosition(0, 0);
        back_scan.setSize(STAGE_W, STAGE_H);
        back_scan.addAction(alpha(0));
        back_scan.setTouchable(Touchable.disabled);

        circle_scan = new Image(circle_scan_tex);
        circle_scan.setPosition(STAGE_W/2-circle_scan.getWidth()/2, STAGE_H/2-circle_scan.getHeight()/2);
        circle_scan.addAction(alpha(0));
        circle_scan.setOrigin(circle_scan.getWidth()/2, circle_scan.getHeight()/2);
        // The spinner rotates even while transparent, so it is already turning when it fades in.
        circle_scan.addAction(forever(rotateBy(-360, 1.3f)));
        circle_scan.setTouchable(Touchable.disabled);

        stage.addActor(back_scan);
        stage.addActor(circle_scan);

        vertical_devices = new VerticalGroup();

        scrollPane_device = new ScrollPane(vertical_devices);
        scrollPane_device.setSize(300, 200);
        // Transform must be on for setScale to affect how the pane and its rows draw; centring
        // uses the scaled size, 525x350.
        scrollPane_device.setTransform(true);
        scrollPane_device.setScale(1.75f);
        scrollPane_device.setPosition(STAGE_W/2-scrollPane_device.getWidth()*1.75f/2, STAGE_H/2-scrollPane_device.getHeight()*1.75f/2);
        scrollPane_device.addAction(alpha(0));
        scrollPane_device.setTouchable(Touchable.disabled);
        stage.addActor(scrollPane_device);
    }

    /**
     * The Bluetooth button toggles: when connected it disconnects, otherwise it starts a scan and
     * shows the overlay, and results come back through listDevice or noDeviceFound.
     */
    private void startScan(){

        System.out.println("********** 4. utilityConnection.utilityConnectionCallBack is null -> "+!utilityConnection.utilityConnectionCallBack_isOK());
        // Re-acquires the shared connection with this screen as callback when the check reports
        // the callback is not in place.
        if(!utilityConnection.utilityConnectionCallBack_isOK())
            utilityConnection = UtilityConnection.getInstance(ContextApplication.getInstance().getContext(), this,null);

        if(utilityConnection.connected)
            utilityConnection.disconnectToDevice();
        else {
            utilityConnection.startScan();
            showUIScan(true);
        }
    }

    /**
     * Starts connecting and keeps the backdrop and spinner up until deviceConnected or
     * deviceDisconnected hides them.
     */
    private void connect(BluetoothDevice device){
        utilityConnection.connectToDevice(device);
        showLoader(true);
    }

    /**
     * Fades the backdrop and spinner in or out over 0.3 s; the backdrop's touchability follows, so
     * it blocks taps only while shown.
     */
    private void showLoader(boolean show){
        if(show){
            back_scan.addAction(alpha(1, 0.3f));
            back_scan.setTouchable(Touchable.enabled);
            circle_scan.addAction(alpha(1, 0.3f));
        }else{
            back_scan.addAction(alpha(0, 0.3f));
            back_scan.setTouchable(Touchable.disabled);
            circle_scan.addAction(alpha(0, 0.3f));
        }
    }

    /**
     * The same fades as showLoader, but hiding also fades out and disables the device list.
     */
    private void showUIScan(boolean show){
        if(show){
            back_scan.addAction(alpha(1, 0.3f));
            back_scan.setTouchable(Touchable.enabled);
            circle_scan.addAction(alpha(1, 0.3f));
        }else{
            back_scan.addAction(alpha(0, 0.3f));
            back_scan.setTouchable(Touchable.disabled);
            circle_scan.addAction(alpha(0, 0.3f));

            scrollPane_device.addAction(alpha(0, 0.3f));
            scrollPane_device.setTouchable(Touchable.disabled);
        }
    }

    /**
     * Brings the Bluetooth icon in line with the connection's current state each time the screen
     * is rebuilt.
     */
    private void checkConnection(){
        if(utilityConnection.connected)
            bt_btn.setStyle(bt_style_on);
        else
            bt_btn.setStyle(bt_style_off);
    }

    /**
     * Created as a field initializer, so it already exists when setButtons registers it. Mode
     * buttons switch screens through game; the Bluetooth button first checks permissions.
     */
    ChangeListener press_btn = new ChangeListener() {
        @Override
        public void changed(ChangeEvent event, Actor actor) {
            if(actor.equals(privacy)){
                Intent openUrl = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://vendor.example/privacy/"));
                ContextApplication.getInstance().getContext().startActivity(openUrl);
            }
            if(actor.equals(programming_btn))
                game.openProgramming();
            else if(actor.equals(real_time_btn))
                game.setScreen(new RealTime(game, game.deviceCameraControl, game.deviceCamera2Control));
            else if(actor.equals(gyro_btn))
                game.setScreen(new RealTimeGyro(game, game.deviceCameraControl, game.deviceCamera2Control));
            else if(actor.equals(self_btn))
                game.openSelfLearning();
            else if(actor.equals(bt_btn)) {
                // These start as granted so that below API 31, where the Bluetooth scan and
                // connect permissions are not checked, they add nothing to the sum.
                int btScanPermission = PackageManager.PERMISSION_GRANTED;
                int btConnectPermission = PackageManager.PERMISSION_GRANTED;


                // checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so
                // adding the results keeps any denial visible: only fine location denied gives 0 +
                // -1 = -1.
                int locationPermission = ContextCompat.checkSelfPermission(AndroidLauncher.context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        + ContextCompat.checkSelfPermission(AndroidLauncher.context, Manifest.permission.ACCESS_FINE_LOCATION);

                int cameraPermission = ContextCompat.checkSelfPermission(AndroidLauncher.context, Manifest.permission.CAMERA);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    btScanPermission = ContextCompat.checkSelfPermission(AndroidLauncher.context, Manifest.permission.BLUETOOTH_SCAN);
                    btConnectPermission = ContextCompat.checkSelfPermission(AndroidLauncher.context, Manifest.permission.BLUETOOTH_CONNECT);

                }

                // a non-zero sum means at least one permission is denied
                if (locationPermission + cameraPermission + btScanPermission + btConnectPermission != 0) {
                    // The listener runs on the libGDX render thread, while an Android AlertDialog
                    // must be built on the main thread, so the dialog is posted to the main
                    // looper. Nothing is requested here; the user is only told to grant
                    // permissions in Settings, and no scan starts.
                    Handler handler = new Handler(AndroidLauncher.context.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ContextApplication.getInstance().getContext(), R.style.myDialog));
                            builder.setMessage("Permissions denied, enable required permissions in Settings app");
                            // The OK button needs no action of its own, since AlertDialog buttons
                            // dismiss the dialog.
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                            builder.show();
                        }
                    });
                } else {
                    startScan();
                }
            }
        }
    };

    /**
     * libGDX Timer tasks run on the rendering thread, so the rows are built there, half a second
     * after the list arrives.
     */
    @Override
    public void listDevice(List devices) {
        System.out.println("GOT DEVICE LIST: "+ devices);
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                System.out.println("Begin createListDevices() ...");
                createListDevices(devices);
            }
        }, 0.5f);
    }

    @Override
    public void noDeviceFound() {
        // With nothing found, the backdrop, spinner and list are hidden.
        System.out.println("NO DEVICE");

        showUIScan(false);
    }

    @Override
    public void deviceConnected() {
        // The icon switches to connected and the loader fades out.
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
     * Replaces all rows with one tappable row per device, each a shared background button stacked
     * under a yellow label; every row shows the same text, not the device name. Tapping a row
     * hides the list and calls connect() for that device. With an empty list the pane still
     * becomes visible, just with no rows.
     */
    private void createListDevices(List devices){
        vertical_devices.clear();

        ImageButton.ImageButtonStyle buttonStyle = new ImageButton.ImageButtonStyle();
        buttonStyle.up = skin_element.getDrawable("list_item_saved_action");
        element_atlas.findRegion("list_item_saved_action").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        FreeTypeFontGenerator.FreeTypeFontParameter txt_parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        txt_parameter.size = 17;
        // The font of the rows cleared above is released before a new one is made.
        if (devices_font != null) devices_font.dispose();
        devices_font = Utility.getInstance().getFontGenerator().generateFont(txt_parameter);
        devices_font.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        Label.LabelStyle style_device = new Label.LabelStyle(devices_font, Color.YELLOW);

        System.out.println("devices.size()="+ devices.size());

        for(int itemNumber=0;itemNumber<devices.size();itemNumber++) {
            System.out.println("device itemNumber = " + itemNumber);
            // Elements are cast, so the list must hold only BluetoothDevice objects.
            BluetoothDevice device = (BluetoothDevice) devices.get(itemNumber);

            Stack stack_logo = new Stack();
            ImageButton bt_device = new ImageButton(buttonStyle);
            bt_device.setTransform(true);

            Table img_container = new Table();
            img_container.add(bt_device).expand().center();

            bt_device.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    System.out.println("Begin to connect with device : "+ device.getName());
                    showUIScan(false);
                    connect(device);
                }
            });

            Label savedBT = new Label("Cyber Robot", style_device);
            Table img_logo = new Table();
            img_logo.add(savedBT).padTop(10);

            stack_logo.add(img_container);
            stack_logo.add(img_logo);

            vertical_devices.addActor(stack_logo);
        }

        // Horizontal scrolling is off and vertical scrolling stays on.
        scrollPane_device.setScrollingDisabled(true, false);

        // The list appears at once and the spinner fades, while the backdrop stays up behind the
        // rows.
        scrollPane_device.addAction(alpha(1));
        scrollPane_device.setTouchable(Touchable.enabled);
        circle_scan.addAction(alpha(0, 0.3f));
    }

    /**
     * Clears to black and advances stage actions, then draws the background and title through the
     * 640x960 camera before the stage, so the stage appears on top.
     */
    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        stage.act();

        camera.update();
        game.batch.setProjectionMatrix(camera.combined);
        game.batch.begin();
        game.batch.draw(background_tex, 0, 0);
        // The title is placed in camera units, 120 right and 900 up in the 640x960 space.
        title.draw(game.batch, "HOME_", 120, 900);
        game.batch.end();

        game.batch.begin();
        stage.draw();
        game.batch.end();
    }

    @Override
    public void resize(int w, int h) {
        // Only the viewport follows the new size; actor positions were fixed in show().
        super.resize(w, h);
        viewport.update(w, h);
    }

    @Override
    public void resume() {
        // Re-applies the connection's language setting when the app returns to the foreground.
        super.resume();
        if(utilityConnection!=null) {
            utilityConnection.setLanguageMessage();
            System.out.println("********** 2. utilityConnection.utilityConnectionCallBack is null -> "+!utilityConnection.utilityConnectionCallBack_isOK());
        }
        // no_BLE is set only in show() after utilityConnection is assigned, so it is non-null
        // here. If Bluetooth is now on, the blocking backdrop is removed.
        if(no_BLE){
            if(utilityConnection.isBluetoothEnabled()) {
                back_scan.addAction(alpha(0));
                back_scan.setTouchable(Touchable.disabled);
                no_BLE = false;
            }
        }
    }

    /**
     * Disposes everything show() created so the next show() can rebuild it; the two fonts made on
     * demand are checked for null first.
     */
    @Override
    public void hide() {
        super.hide();
        background_tex.dispose();
        button_atlas.dispose();
        robot_tex.dispose();
        title_tex.dispose();
        stage.dispose();
        title.dispose();
        skin_button.dispose();
        bluetooth_atlas.dispose();
        skin_bt.dispose();
        back_scan_tex.dispose();
        circle_scan_tex.dispose();
        element_atlas.dispose();
        skin_element.dispose();
        back_rotate_1_tex.dispose();
        back_rotate_2_tex.dispose();
        back_rotate_3_tex.dispose();
        bullets_atlas.dispose();
        skin_bullets.dispose();
        logos_tex.dispose();
        gyro_menu_atlas.dispose();
        skin_gyro_menu.dispose();
        link_font.dispose();
        if (alert_font != null) alert_font.dispose();
        if (devices_font != null) devices_font.dispose();
    }
}
