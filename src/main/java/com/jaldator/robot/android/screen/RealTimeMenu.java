/*
 * Shows the real-time mode menu: two buttons open the two real-time control screens, a home button
 * returns to the main menu, and a Bluetooth button scans for or drops a robot connection. show()
 * builds the stage in a fixed order: background and robot art, then buttons, then the scan overlay
 * and device list above them, then the title font, and finally it takes the shared connection
 * object with this screen as its callback. A scan fills the list through the listDevice callback
 * one second later. Tapping a row fades the list and shows the spinner until deviceConnected or
 * deviceDisconnected swaps the Bluetooth icon. render() draws the background and title through a
 * fixed 640x960 camera, then the stage through its own 480x720 ExtendViewport. hide() disposes
 * every texture, atlas, skin and font, so each show() rebuilds them all.
 */
package com.jaldator.robot.android.screen;

import android.bluetooth.BluetoothDevice;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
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

public class RealTimeMenu extends RobotScreen implements UtilityConnectionCallBack {

    /**
     * Supplies the shared SpriteBatch used in render() and the setScreen calls made by press_btn.
     */
    CyberRobotMain game;

    // Camera Size and Viewport Size
    static final int CAMERA_W = 640,CAMERA_H = 960;
    /**
     * The camera sizes set up the projection for the background and title drawn directly with the
     * game batch. The viewport sizes give the stage's virtual world, which ExtendViewport widens
     * in one direction to match the screen's aspect ratio.
     */
    static final int VIEWPORT_W = 480, VIEWPORT_H = 720;

    OrthographicCamera camera;
    private Viewport viewport;
    private Stage stage;

    // Stage Width and Height
    private int STAGE_W = 0,STAGE_H = 0;

    // Percentage of screen
    private float PERC_W = 0,PERC_H = 0;

    // Skin
    private Skin skin;
    private Skin skin_bt;
    private Skin skin_button;
    private Skin skin_gyro;
    private Skin skin_element;

    // Image of background
    private Texture background_tex;
    private Texture background_layer_tex;

    private Image back_rotate_1;
    private Texture back_rotate_1_tex;
    private Image back_rotate_2;
    private Texture back_rotate_2_tex;
    private Image back_rotate_3;
    private Texture back_rotate_3_tex;

    private Texture robot_tex;
    private Image robot_img;

    // Texture Atlas
    private TextureAtlas button_atlas;
    private TextureAtlas controls_atlas;
    private TextureAtlas bluetooth_atlas;
    private TextureAtlas gyro_atlas;
    private TextureAtlas elements_atlas;

    // Image Button of menu
    private ImageButton bt_btn;
    private ImageButton home_btn;
    private ImageButton normal_btn;
    private ImageButton gyro_btn;

    private ScrollPane scrollPane_device;
    private VerticalGroup vertical_devices;

    // Loader
    private Image back_scan;
    private Texture back_scan_tex;
    private Image circle_scan;
    private Texture circle_scan_tex;

    // Style Button
    ImageButton.ImageButtonStyle bt_style_off;
    /**
     * Both styles are kept so that checkConnection, deviceConnected and deviceDisconnected can
     * swap the Bluetooth icon without rebuilding the button.
     */
    ImageButton.ImageButtonStyle bt_style_on;

    // Title BitmapFont
    private BitmapFont title;
    /**
     * Generated again for every device list. The previous font is disposed before it is replaced,
     * and hide() disposes the last one.
     */
    private BitmapFont devices_font;

    private UtilityConnection utilityConnection;

    /**
     * Only read in resume(). When true and Bluetooth has since been turned on, the scan overlay is
     * hidden at once.
     */
    private boolean no_BLE = false;

    private final DeviceCameraControl deviceCameraControl;
    private final DeviceCamera2Control deviceCamera2Control;

    /**
     * Only the batch camera is built here. The stage, viewport and all assets are made in show(),
     * because hide() disposes them.
     */
    public RealTimeMenu(CyberRobotMain game, DeviceCameraControl deviceCameraControl, DeviceCamera2Control deviceCamera2Control) {
        super(game);

        this.game = game;
        this.deviceCameraControl = deviceCameraControl;
        this.deviceCamera2Control = deviceCamera2Control;

        camera = new OrthographicCamera();
        camera.setToOrtho(false, CAMERA_W, CAMERA_H);
    }

    @Override
    public void show() {
        super.show();

        viewport = new ExtendViewport(VIEWPORT_W,VIEWPORT_H);
        stage = new Stage(viewport);
        viewport.apply();
        stage.clear();

        // ExtendViewport keeps at least 480x720 world units, so the stage can be wider or taller
        // than that, never smaller.
        STAGE_W = (int)stage.getWidth();
        STAGE_H = (int)stage.getHeight();

        // Integer division runs before the float assignment, so a 480-wide stage gives 4, not 4.8.
        // These values act as one-percent margins for the corner buttons.
        PERC_W = STAGE_W/100;
        PERC_H = STAGE_H/100;

        Gdx.input.setInputProcessor(stage);
        // With continuous rendering off, frames are drawn only when something asks for one, such
        // as an input event or a runnable posted to the render thread.
        Gdx.graphics.setContinuousRendering(false);

        setLayout();

        setButtons();

        setScanElement();

        setLabels();

        // The connection object is shared and is handed this screen as its callback, so the scan
        // and connection events come back to listDevice, noDeviceFound, deviceConnected and
        // deviceDisconnected.
        utilityConnection = UtilityConnection.getInstance(ContextApplication.getInstance().getContext(), this, null);
        utilityConnection.setLanguageMessage();

        // This must run after setButtons, because it sets the style on bt_btn.
        checkConnection();
    }

    private void setLayout(){
        bluetooth_atlas = new TextureAtlas("bt.atlas");
        skin = new Skin();
        controls_atlas = new TextureAtlas("controls.atlas");
        skin.addRegions(controls_atlas);

        skin_bt = new Skin();
        skin_bt.addRegions(bluetooth_atlas);

        gyro_atlas = new TextureAtlas("gyro_sprites.txt");
        skin_gyro = new Skin();
        skin_gyro.addRegions(gyro_atlas);

        elements_atlas = new TextureAtlas("elements.atlas");
        // This skin is built straight from the atlas. The other skins are empty and have their
        // regions added afterwards. Either way, getDrawable looks up atlas regions by name.
        skin_element = new Skin(elements_atlas);

        background_tex = new Texture(Gdx.files.internal("bg_menu1.png"));
        background_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        back_rotate_1_tex = new Texture(Gdx.files.internal("bg_anim_0.png"));
        back_rotate_1_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        back_rotate_2_tex = new Texture(Gdx.files.internal("bg_anim_1.png"));
        back_rotate_2_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        back_rotate_3_tex = new Texture(Gdx.files.internal("bg_anim_2.png"));
        back_rotate_3_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        back_rotate_1 = new Image(back_rotate_1_tex);
        back_rotate_1.setScale(1.5f);
        back_rotate_1.addAction(Actions.alpha(0.5f));
        // An Image scales around its origin, which is (0,0) until setOrigin is called below. The x
        // value centres the unscaled width, and the bottom edge is placed half the image's height
        // above the stage floor.
        back_rotate_1.setPosition(STAGE_W/2-back_rotate_1.getWidth()/2, back_rotate_1.getHeight()/2);

        back_rotate_2 = new Image(back_rotate_2_tex);
        back_rotate_2.setScale(1.5f);
        back_rotate_2.addAction(Actions.alpha(0.5f));
        back_rotate_2.setPosition(STAGE_W/2-back_rotate_2.getWidth()/2, back_rotate_2.getHeight()/2);

        back_rotate_3 = new Image(back_rotate_3_tex);
        back_rotate_3.setScale(1.5f);
        back_rotate_3.addAction(Actions.alpha(0.5f));
        back_rotate_3.setPosition(STAGE_W/2-back_rotate_3.getWidth()/2, back_rotate_3.getHeight()/2);

        back_rotate_1.setOrigin(back_rotate_1.getWidth()/2, back_rotate_1.getHeight()/2);
        // Setting the origin to the centre makes both the 1.5 scale and the endless spin act
        // around the image's middle. The three layers turn at different speeds, and the middle one
        // turns the other way.
        back_rotate_1.addAction(Actions.forever(Actions.rotateBy(360f,10f)));

        back_rotate_2.setOrigin(back_rotate_2.getWidth()/2, back_rotate_2.getHeight()/2);
        back_rotate_2.addAction(Actions.forever(Actions.rotateBy(-360f,9f)));

        back_rotate_3.setOrigin(back_rotate_3.getWidth()/2, back_rotate_3.getHeight()/2);
        back_rotate_3.addAction(Actions.forever(Actions.rotateBy(360f,8f)));

        robot_tex = new Texture(Gdx.files.internal("img_robot_scheme.png"));
        robot_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        robot_img = new Image(robot_tex);
        robot_img.setScale(0.9f);
        // 240 and 360 are the centre of the 480x720 viewport. The scaled half-size is subtracted
        // because scaling grows from the bottom-left origin. For example, a 400-wide image becomes
        // 360 wide and starts at x = 60.
        robot_img.setPosition(240-robot_img.getWidth()*0.9f/2, 360-robot_img.getHeight()*0.9f/2);

        stage.addActor(back_rotate_1);
        stage.addActor(back_rotate_2);
        stage.addActor(back_rotate_3);

        stage.addActor(robot_img);
    }

    private void setButtons(){
        button_atlas = new TextureAtlas("menu_btn.atlas");
        skin_button = new Skin();
        skin_button.addRegions(button_atlas);

        // Each findRegion(...).getTexture() returns the whole atlas page texture. Its filter
        // therefore also applies to every other region on that page.
        Texture off_bt_tex = bluetooth_atlas.findRegion("off").getTexture();
        off_bt_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        Texture on_bt_tex = bluetooth_atlas.findRegion("on").getTexture();
        on_bt_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        Texture home_up_tex = controls_atlas.findRegion("home_up").getTexture();
        home_up_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        Texture home_down_tex = controls_atlas.findRegion("home_down").getTexture();
        home_down_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        Texture normal_up_tex = gyro_atlas.findRegion("btn_realtime_m1_text").getTexture();
        normal_up_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        Texture normal_down_tex = gyro_atlas.findRegion("btn_realtime_m1_down").getTexture();
        normal_down_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        Texture gyro_up_tex = gyro_atlas.findRegion("btn_realtime_m2_text").getTexture();
        gyro_up_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        Texture gyro_down_tex = gyro_atlas.findRegion("btn_realtime_m2_down").getTexture();
        gyro_down_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        bt_style_off = new ImageButton.ImageButtonStyle();
        bt_style_off.up = skin_bt.getDrawable("off");

        bt_style_on = new ImageButton.ImageButtonStyle();
        bt_style_on.up = skin_bt.getDrawable("on");

        bt_btn = new ImageButton(bt_style_off);
        // The button is pinned to the top-right corner, inset by the percentage margins.
        bt_btn.setPosition(STAGE_W - bt_btn.getWidth()-PERC_W*2, STAGE_H- bt_btn.getWidth()-PERC_H*3);
        bt_btn.addListener(press_btn);

        ImageButton.ImageButtonStyle home_btn_style = new ImageButton.ImageButtonStyle();
        home_btn_style.up = skin.getDrawable("home_up");
        home_btn_style.down = skin.getDrawable("home_down");

        home_btn = new ImageButton(home_btn_style);
        // Transform must be on for scale to take effect on these button groups. Without it the 0.8
        // and 0.6 scales would be ignored when drawing.
        home_btn.setTransform(true);
        home_btn.setScale(0.8f);
        home_btn.setPosition(PERC_W*2, STAGE_H-home_btn.getWidth()*0.8f-PERC_H*3);

        ImageButton.ImageButtonStyle normal_btn_style = new ImageButton.ImageButtonStyle();
        normal_btn_style.up = skin_gyro.getDrawable("btn_realtime_m1_text");
        normal_btn_style.down = skin_gyro.getDrawable("btn_realtime_m1_down");

        normal_btn = new ImageButton(normal_btn_style);
        normal_btn.setTransform(true);
        normal_btn.setScale(0.6f);
        // Both mode buttons are centred horizontally at x = 240. Their centres sit at y = 612,
        // near the top of the 720-high viewport, and y = 144, near the bottom.
        normal_btn.setPosition(240-normal_btn.getWidth()*0.6f/2, 612-normal_btn.getHeight()*0.6f/2);

        ImageButton.ImageButtonStyle gyro_btn_style = new ImageButton.ImageButtonStyle();
        gyro_btn_style.up = skin_gyro.getDrawable("btn_realtime_m2_text");
        gyro_btn_style.down = skin_gyro.getDrawable("btn_realtime_m2_down");

        gyro_btn = new ImageButton(gyro_btn_style);
        gyro_btn.setTransform(true);
        gyro_btn.setScale(0.6f);
        gyro_btn.setPosition(240-gyro_btn.getWidth()*0.6f/2, 144-gyro_btn.getHeight()*0.6f/2);

        stage.addActor(home_btn);
        stage.addActor(bt_btn);

        stage.addActor(normal_btn);
        stage.addActor(gyro_btn);

        // All four buttons share one listener, which tells them apart by which actor fired the
        // change.
        home_btn.addListener(press_btn);
        bt_btn.addListener(press_btn);

        normal_btn.addListener(press_btn);
        gyro_btn.addListener(press_btn);
    }

    private void setLabels(){
        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("Minecraftia-Regular.TTF"));
        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();

        parameter.size = 25;
        // Once the font is generated it no longer needs the generator, so the generator is
        // disposed right away. The font itself lives until hide().
        title = generator.generateFont(parameter);
        title.setColor(Color.WHITE);
        generator.dispose();
    }

    private void setScanElement(){
        back_scan_tex = new Texture(Gdx.files.internal("back_scan.png"));
        circle_scan_tex = new Texture(Gdx.files.internal("circle_scan.png"));
        back_scan = new Image(back_scan_tex);
        back_scan.setPosition(0,0);
        back_scan.setSize(STAGE_W,STAGE_H);
        // The overlay starts fully transparent and untouchable. It is added after the buttons, so
        // when it is shown and made touchable it sits above them and takes their touches.
        back_scan.addAction(Actions.alpha(0.0f));
        back_scan.setTouchable(Touchable.disabled);

        circle_scan = new Image(circle_scan_tex);
        circle_scan.setPosition(STAGE_W/2-circle_scan.getWidth()/2, STAGE_H/2-circle_scan.getHeight()/2);
        circle_scan.addAction(Actions.alpha(0.0f));
        circle_scan.setOrigin(circle_scan.getWidth()/2, circle_scan.getHeight()/2);
        // The spinner rotates forever from the start, even while hidden, so it is already moving
        // when it fades in.
        circle_scan.addAction(Actions.forever(Actions.rotateBy(-360f, 1.3f)));
        circle_scan.setTouchable(Touchable.disabled);

        stage.addActor(back_scan);
        stage.addActor(circle_scan);

        vertical_devices = new VerticalGroup();
        scrollPane_device = new ScrollPane(vertical_devices);
        scrollPane_device.setSize(300,200);
        scrollPane_device.setPosition(STAGE_W/2-scrollPane_device.getWidth()/2, STAGE_H/2-scrollPane_device.getHeight()/2);
        scrollPane_device.addAction(Actions.alpha(0.0f));
        scrollPane_device.setTouchable(Touchable.disabled);

        // The list is added last so it draws above the overlay and spinner. It stays transparent
        // and untouchable until createListDevices fills it.
        stage.addActor(scrollPane_device);
    }

    ChangeListener press_btn = new ChangeListener() {

        @Override
        public void changed(ChangeEvent event, Actor actor) {

            if(actor.equals(home_btn)){
                game.setScreen(new MainMenu(game));
            }
            else if(actor.equals(normal_btn)){
                game.setScreen(new RealTime(game, deviceCameraControl, deviceCamera2Control));
            }
            else if(actor.equals(gyro_btn)){
                game.setScreen(new RealTimeGyro(game, deviceCameraControl, deviceCamera2Control));
            }
            else if(actor.equals(bt_btn)){
                startScan();
            }
        }
    };

    private void startScan(){

        // The shared connection is fetched again with this screen as the callback when its
        // callback check fails, so events still reach this screen.
        if (!utilityConnection.utilityConnectionCallBack_isOK() ) {
            utilityConnection = UtilityConnection.getInstance(ContextApplication.getInstance().getContext(), this, null);
        }

        // The Bluetooth button works as a toggle: it disconnects when a link exists, and otherwise
        // starts a scan behind the dimmed overlay.
        if (utilityConnection.connected) {
            utilityConnection.disconnectToDevice();
        }else{
            utilityConnection.startScan();
            showUIScan(true);
        }

    }

    private void connect(BluetoothDevice device){
            utilityConnection.connectToDevice(device);
            // The overlay dims the menu and blocks its buttons while the connection attempt runs.
            // deviceConnected or deviceDisconnected hides it again.
            showLoader(true);
    }

    private void showLoader(boolean show){
        if(show){
            back_scan.addAction(Actions.alpha(1.0f, 0.3f));
            back_scan.setTouchable(Touchable.enabled);

            circle_scan.addAction(Actions.alpha(1.0f, 0.3f));
        }else{
            back_scan.addAction(Actions.alpha(0.0f, 0.3f));
            back_scan.setTouchable(Touchable.disabled);

            circle_scan.addAction(Actions.alpha(0.0f, 0.3f));
        }
    }

    /**
     * This does the same as showLoader, except that hiding also fades out the device list and
     * makes it untouchable.
     */
    private void showUIScan(boolean show){

        if(show){
            back_scan.addAction(Actions.alpha(1.0f, 0.3f));
            back_scan.setTouchable(Touchable.enabled);

            circle_scan.addAction(Actions.alpha(1.0f, 0.3f));
        }else{
            back_scan.addAction(Actions.alpha(0.0f, 0.3f));
            back_scan.setTouchable(Touchable.disabled);

            circle_scan.addAction(Actions.alpha(0.0f, 0.3f));
            scrollPane_device.addAction(Actions.alpha(0.0f, 0.3f));
            scrollPane_device.setTouchable(Touchable.disabled);


        }

    }

    private void checkConnection(){
        // The icon is set from the connection state read here. From then on, only the connection
        // callbacks change it.
        if(utilityConnection.connected) bt_btn.setStyle(bt_style_on);
        else bt_btn.setStyle(bt_style_off);
    }

    @Override
    public void listDevice(final List devices_list) {
        System.out.println("GOT DEVICE LIST: "+devices_list);

        // libGDX's Timer runs the task on the render thread after a one-second delay, so the scene
        // graph is only changed from that thread.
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

            // Hiding the scan UI here removes the overlay, the spinner and the list in one step.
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

    private void createListDevices(List list){

        // Rows from an earlier scan are removed first, so every scan starts from an empty list.
        vertical_devices.clear();

        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.up = skin_element.getDrawable("list_item_saved_action");

        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter.size = 17;
        // The font of the rows cleared above is released before a new one is made.
        if (devices_font != null) devices_font.dispose();
        devices_font = Utility.getInstance().getFontGenerator().generateFont(parameter);
        Label.LabelStyle style_device = new Label.LabelStyle(devices_font, Color.WHITE);

        // Every element is cast to BluetoothDevice. An empty list still shows the list pane with
        // no rows and stops the spinner.
        for(int i=0; i<list.size(); i++){

            // Declared final so each row's listener captures its own device.
            final BluetoothDevice device = (BluetoothDevice)list.get(i);

            Stack stack = new Stack();

            ImageButton bt_device = new ImageButton(style);


            Table table_bt = new Table();
            table_bt.add(bt_device).expand().center();

            bt_device.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    System.out.println("Begin to connect with device : "+device.getName());

                    // The list and overlay are hidden before connect() fades the overlay back in
                    // as a loader, which keeps the menu blocked during the attempt.
                    showUIScan(false);
                    connect(device);
                }
            });

            // Each row shows the same fixed text; the device's own name is only printed when the
            // row is tapped.
            Label name = new Label("Cyber Robot", style_device);

            Table table = new Table();
            table.add(name).padTop(10);

            // The Stack draws the button first and the label on top. The label's table pads it 10
            // units down from the row's top.
            stack.add(table_bt);
            stack.add(table);

            vertical_devices.addActor(stack);

        }


        // Horizontal scrolling is off and vertical scrolling is on. The list appears at once,
        // while the spinner fades over 0.3 seconds and the dark overlay stays behind the list.
        scrollPane_device.setScrollingDisabled(true,false);
        scrollPane_device.addAction(Actions.alpha(1.0f));
        scrollPane_device.setTouchable(Touchable.enabled);

        circle_scan.addAction(Actions.alpha(0.0f, 0.3f));
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // act() without an argument uses the frame's delta time, capped at 1/30 of a second. This
        // drives the rotations and fades.
        stage.act();

        camera.update();

        game.batch.setProjectionMatrix(camera.combined);
        game.batch.begin();
        // The background and title use the fixed 640x960 camera. The title's y = 900 places it
        // near the top of that space.
        game.batch.draw(background_tex, 0, 0);

        title.draw(game.batch, "REAL TIME MODE_", 120, 900);

        game.batch.end();

        game.batch.begin();
        // stage.draw() draws with the Stage's own batch and viewport camera, so the stage is drawn
        // over the background from a different coordinate space.
        stage.draw();
        game.batch.end();
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);

        // The stage camera is not re-centred here, so the world origin stays where the viewport
        // update leaves it.
        viewport.update(width, height);

    }

    @Override
    public void resume() {
        super.resume();

        // The language message is refreshed on every resume, since the system language may have
        // changed while the app was paused.
        if(utilityConnection!=null) utilityConnection.setLanguageMessage();

        if(no_BLE){
            if(utilityConnection.isBluetoothEnabled()){
                // An alpha action with no duration takes effect on the next act(), so the overlay
                // disappears at once instead of fading.
                back_scan.addAction(Actions.alpha(0.0f));
                back_scan.setTouchable(Touchable.disabled);
                no_BLE = false;
            }
        }
    }

    @Override
    public void hide() {
        super.hide();
        // Everything created in show() and its helpers is released here, so calling show() again
        // on this instance must rebuild them all.
        background_tex.dispose();
        robot_tex.dispose();
        button_atlas.dispose();
        controls_atlas.dispose();
        stage.dispose();
        title.dispose();
        skin.dispose();
        skin_button.dispose();
        bluetooth_atlas.dispose();
        skin_bt.dispose();
        back_scan_tex.dispose();
        circle_scan_tex.dispose();
        back_rotate_1_tex.dispose();
        back_rotate_2_tex.dispose();
        back_rotate_3_tex.dispose();
        gyro_atlas.dispose();
        skin_gyro.dispose();
        elements_atlas.dispose();
        skin_element.dispose();
        // devices_font is still null when no device list was ever shown.
        if (devices_font != null) devices_font.dispose();
    }


}
