/*
 * Drives a Bluetooth robot by tilting the phone. While connected, accelerometer readings are
 * throttled to at least 300 ms apart and mapped to forward, back, left, right or neutral. Each
 * change sends a release for the previous direction and, 0.12 s later, a press for the new one
 * through the shared UtilityConnection. show builds the libGDX stage: arrow indicators, home,
 * Bluetooth and camera buttons, horizontally scrolling sound and LED pickers, and a scan overlay
 * with a device list. It then fetches the connection singleton with this screen as its callback
 * and starts the sensor on a short timer. The connection callbacks update the Bluetooth button and
 * overlay and start or stop the sensor; the home button, back key, pause and disconnect run
 * stopAcc, which sends a stop when connected. render steps a camera-preview state machine driven
 * by the camera button and draws the background, title and stage, and hide disposes what show
 * created.
 */
package com.jaldator.robot.android.screen;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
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
import com.badlogic.gdx.utils.Timer.Task;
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

/**
 * Registers itself with the SensorManager as a listener in startAcc and with UtilityConnection as
 * its callback in show, so sensor events and connection events both arrive on this one object.
 */
public class RealTimeGyro extends RobotScreen implements UtilityConnectionCallBack, SensorEventListener
{

	public enum Mode { normal, prepare, preview, stopPreview }

	/**
	 * Size of the orthographic camera used only for the batch drawing in render, so the title
	 * position (120, 900) is in this 640 by 960 space, not in stage units.
	 */
	final static int  CAMERA_W = 640, CAMERA_H = 960;
	/**
	 * Minimum world size of the ExtendViewport; hard-coded layout values such as x = 240 (half of
	 * 480) and x = 456 (480 minus 24) assume this width.
	 */
	final static int  VIEWPORT_W = 480, VIEWPORT_H = 720;

	OrthographicCamera camera;

	private PerspectiveCamera camera_pros;

	CyberRobotMain game;
	
	private Skin skin, skin_bt;
	private TextureAtlas controls_atlas, bluetooth_atlas;

	private Viewport viewport;
	private Stage stage;

	private ImageButton back_btn, home_btn, camera_btn, forward_btn, right_btn, left_btn, bt_btn, leds_btn, sounds_btn, increase_speed_btn, decrease_speed_btn;
	
	private Image forward_img, back_img, right_img, left_img, gyro_img;
	
	private Image back_rotate_1, back_rotate_2, back_rotate_3;
	private Image back_scan, circle_scan;
	
	private Texture background_tex, background_layer_tex, back_rotate_1_tex, back_rotate_2_tex, back_rotate_3_tex, back_scan_tex, circle_scan_tex;

	private BitmapFont speed, speed_title, title;
	private BitmapFont sounds_font, sounds_num_font, leds_font, devices_font;
	
	private UtilityConnection utilityConnection;

	private VerticalGroup vertical_devices;
	private ScrollPane scrollPane_device;
	
	private Skin p_s_controls_skin, skin_element, skin_sim, skin_gyro;
	private TextureAtlas prog_self_controls_atlas, elements_atlas, simulation_atlas, gyro_atlas;

	private ScrollPane scrollPane_sound, scrollPane_led;

	private TextureRegion back_speed_tex;

	Activity context;
	
	/**
	 * Starts at stopPreview, so the first frames call stopPreviewAsync and clear to opaque black.
	 * Only openCamera and render change it.
	 */
	private RealTime.Mode mode = RealTime.Mode.stopPreview;
	private final DeviceCameraControl deviceCameraControl;
	private final DeviceCamera2Control deviceCamera2Control;
	
	/**
	 * current_speed stays within 1 to 4 through changeSpeed; the constructor sets it to 4, and
	 * every gyro command sends it unchanged.
	 */
	private int STAGE_W=0, STAGE_H=0, current_speed = 1;
	/**
	 * One percent of the stage size, whole units only because the division is on ints (see show).
	 */
	private float  PERC_W=0, PERC_H=0;
	private String current_speed_str = "1";
	
	
	/**
	 * camera_active mirrors the camera button's on/off style; show_sounds and show_leds record
	 * which of the two overlapping pickers is visible.
	 */
	private boolean camera_active=false, show_sounds=true, show_leds=false;
	
	ImageButton.ImageButtonStyle leds_style_active, leds_style_off, sounds_style_active, sounds_style_off, camera_style_on, camera_style_off, 
	bt_style_on, bt_style_off;
	
	private String[] sounds, leds;
	
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	
	/**
	 * Sensor timestamp in nanoseconds of the last handled reading; 0 means no reading yet, so the
	 * next one only seeds the timer.
	 */
	long last_timestamp = 0 ;
	
	/**
	 * With these values the neutral box is X strictly between -0.95 and 0.95 and Y strictly
	 * between 3.5 and 6.5 (m/s², the accelerometer's unit); a reading outside it selects a
	 * direction in onSensorChanged.
	 */
	float accMarginX   = 0.95f;
	float accMarginY   = 1.5f;
	float accStartX    = 0.0f;
	float accStartY    = 5.0f;
	
	/**
	 * gyroCommand holds "f", "b", "l", "r" or "" for neutral; lastGyroCmd is the direction last
	 * pressed on the robot. startAcc resets both to "", replacing the initial "-".
	 */
	String gyroCommand = "" ;
	
	String lastGyroCmd = "-";
	
	/**
	 * Static, so it is shared by every instance of this screen. startAcc sets it, stopAcc clears
	 * it, and onSensorChanged drops events and unregisters while it is false.
	 */
	private static boolean mIsSensorUpdateEnabled;

    /**
     * The context must be assigned before initAcc, which uses it to reach the sensor service.
     * Speed starts at the top value 4, and initAcc only looks the sensor up; listening begins in
     * startAcc.
     */
    public RealTimeGyro(final CyberRobotMain game, DeviceCameraControl deviceCameraControl, DeviceCamera2Control deviceCamera2Control)
    {
        super(game);

        this.game   = game;			
		
		camera=new OrthographicCamera();

		camera.setToOrtho(false, CAMERA_W, CAMERA_H);
		
		this.deviceCameraControl = deviceCameraControl;
    	this.deviceCamera2Control = deviceCamera2Control;
    	context=ContextApplication.getInstance().getContext();
    	
    	current_speed=4;
    	initAcc();
	}

	
	/**
	 * Fetches the default accelerometer, which may be null on devices without one; only the log
	 * records this, and startAcc checks for null before registering.
	 */
	private void initAcc()
	{
		Log.i("SENSOR", "initAcc");
		mSensorManager    = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer    = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if ( mAccelerometer == null )
		{
			Log.e("GYRO", "Sensor not available");
		}
		else
		{
			Log.e("GYRO", "Sensor OK");
		}
	}

	/**
	 * Does nothing unless utilityConnection (assigned in show) reports connected and an
	 * accelerometer exists. The three fields are reset before registering, so the first event
	 * after this call only seeds last_timestamp and the first command can follow only on a reading
	 * at least 300 ms later.
	 */
	private void startAcc()
	{
		if (utilityConnection.connected)
		 {
		  if ( mAccelerometer != null )
		  {
			Log.i("SENSOR", "registerListener");
			gyroCommand = "" ;
			lastGyroCmd = "" ;
			last_timestamp = 0 ;
		 	// SENSOR_DELAY_UI sets the delivery rate; onSensorChanged throttles further to at
		 	// least 300 ms between handled readings.
		 	mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
		 	// Set after registering, so events reaching onSensorChanged while it is still false
		 	// make the listener unregister itself.
		 	mIsSensorUpdateEnabled = true;
		  }
		 }
	}

	/**
	 * Requires show to have run, since it uses the arrow images, skin_gyro and utilityConnection.
	 * The robot is told to release the last direction before that direction is forgotten.
	 */
	private void stopAcc()
	{	
		Log.i("SENSOR", "BEGIN stopAcc()");
		if (mSensorManager != null)
		{
			Log.i("SENSOR", "BEGIN unregisterListener(this)");
	
			mSensorManager.unregisterListener(this);
			// Clearing the flag also covers events already queued; onSensorChanged discards them
			// and unregisters again.
			mIsSensorUpdateEnabled = false;
			gyroCommand = "" ;
			// All four arrows go back to their inactive drawables, as in the neutral case of
			// onSensorChanged.
			forward_img.setDrawable(skin_gyro.getDrawable("icon_arrow_F"));
			back_img.setDrawable(skin_gyro.getDrawable("icon_arrow_B"));
			right_img.setDrawable(skin_gyro.getDrawable("icon_arrow_R"));
			left_img.setDrawable(skin_gyro.getDrawable("icon_arrow_L"));        	
        	if (utilityConnection.connected)
        	{
        		Log.i("SENSOR", "STOP ROBOT");
        		// Runs before lastGyroCmd is cleared below, so the release names the direction the
        		// robot was last pressed in; clearing first would send a release for "".
        		utilityConnection.doMovementWithDirection(lastGyroCmd, "u", current_speed );
        	}
        	lastGyroCmd = "" ;
		}	
	}
	@Override
	public void show() 
	{
    	super.show();

		// The stage must exist before the set* methods run, because they add actors to it and read
		// STAGE_W and STAGE_H. utilityConnection is fetched after them, because checkConnection
		// styles bt_btn.
		setCamera();
		
		viewport = new ExtendViewport(VIEWPORT_W,VIEWPORT_H);
		
		stage    = new Stage(viewport);
		viewport.apply();
		stage.clear();
		
		// Read from the viewport's world size, which for a fresh ExtendViewport is its minimum,
		// e.g. 480 by 720.
		STAGE_W     = (int) stage.getWidth();
		STAGE_H     = (int) stage.getHeight();
		
		// Integer division truncates before the float assignment: a 480 by 720 stage gives PERC_W
		// 4.0 and PERC_H 7.0, not 7.2.
		PERC_W      = STAGE_W/100 ;
		PERC_H      = STAGE_H/100 ;
		
        // Makes the Android back key arrive as Keys.BACK in backProcessor instead of closing the
        // activity.
        Gdx.input.setCatchBackKey(true);
        
        // The stage comes first, so widgets see touches before backProcessor handles keys.
        InputMultiplexer inputMultiplexer = new InputMultiplexer(stage, backProcessor);
		Gdx.input.setInputProcessor(inputMultiplexer);
		// With continuous rendering off, libGDX renders frames only on demand, such as on input
		// events, rather than every display refresh.
		Gdx.graphics.setContinuousRendering(false);

		setLayout();
		setButtons();
		setLabels();
		setListSounds();
		setListLeds();
		setScanElement();
		
        // Passing this as the callback routes listDevice, noDeviceFound, deviceConnected and
        // deviceDisconnected to this screen; hide switches realtime mode off again.
        utilityConnection = UtilityConnection.getInstance(ContextApplication.getInstance().getContext(), this, null);
        utilityConnection.setLanguageMessage();
        utilityConnection.setRealtimeMode(true);
        
        checkConnection();
        
        // The 0.25 s delay runs startAcc on the libGDX thread after setup; startAcc still does
        // nothing if no robot is connected.
        Timer.schedule(new Task()
        {
            public void run()
            {
            	startAcc();
            }
        }, 0.25f);

	}
	
	private void setCamera()
	{
		camera_pros = new PerspectiveCamera(67, 2f * Gdx.graphics.getWidth() / Gdx.graphics.getHeight(), 2f);
        camera_pros.far = 100f;
        camera_pros.near = .1f;
        camera_pros.position.set(2f, 2f, 2f);
        camera_pros.lookAt(0, 0, 0);
	}
	
	/**
	 * Loads every atlas and texture that hide later disposes. It also builds the three
	 * half-transparent rotating rings and places the tilt indicator with its four arrows around
	 * it.
	 */
	private void setLayout()
	{

		bluetooth_atlas              = new TextureAtlas("bt.atlas");
		skin_bt                      = new Skin();
		skin_bt.addRegions(bluetooth_atlas);
		
		controls_atlas                = new TextureAtlas("controls.atlas");
		skin                          = new Skin();
		skin.addRegions(controls_atlas);

		prog_self_controls_atlas      = new TextureAtlas("prog_self.atlas");
		// Skins built from an atlas in the constructor get the same named regions that addRegions
		// adds to the empty skins above.
		p_s_controls_skin             = new Skin(prog_self_controls_atlas);
		

		elements_atlas                = new TextureAtlas("elements.atlas");
		skin_element                  = new Skin(elements_atlas);
		
		simulation_atlas              = new TextureAtlas("simulation.atlas");
		skin_sim                      = new Skin(simulation_atlas);


		gyro_atlas                    = new TextureAtlas("gyro_sprites.txt");
		skin_gyro                     = new Skin();
		skin_gyro.addRegions(gyro_atlas);

		

		background_tex                = new Texture(Gdx.files.internal("bg_realtime1.png"));
		background_layer_tex          = new Texture(Gdx.files.internal("bg_realtime_layer1.png"));
		
		back_rotate_1_tex             = new Texture(Gdx.files.internal("bg_anim_0.png"));
		back_rotate_2_tex             = new Texture(Gdx.files.internal("bg_anim_1.png"));
		back_rotate_3_tex             = new Texture(Gdx.files.internal("bg_anim_2.png"));
		
		

		back_speed_tex                = controls_atlas.findRegion("num_speed");
		

		back_rotate_1                 = new Image(back_rotate_1_tex);
		back_rotate_1.addAction(Actions.alpha(0.5f));
		// Centred horizontally, with the top edge 200 units below the stage top: y = STAGE_H -
		// height - 200.
		back_rotate_1.setPosition( STAGE_W/2 - back_rotate_1.getWidth()/2 , STAGE_H - back_rotate_1.getHeight() - 200 );
		
		back_rotate_2                 = new Image(back_rotate_2_tex);
		back_rotate_2.addAction(Actions.alpha(0.5f));
		back_rotate_2.setPosition( STAGE_W/2 - back_rotate_2.getWidth()/2 , STAGE_H - back_rotate_2.getHeight() - 200 );
		
		back_rotate_3                 = new Image(back_rotate_3_tex);
		back_rotate_3.addAction(Actions.alpha(0.5f));
		back_rotate_3.setPosition( STAGE_W/2 - back_rotate_3.getWidth()/2 , STAGE_H - back_rotate_3.getHeight() - 200 );


		// The origin is moved to the centre so rotateBy spins each ring in place; the rings turn
		// once per 10, 9 and 8 seconds, the middle one in the opposite direction.
		back_rotate_1.setOrigin(back_rotate_1.getWidth()/2, back_rotate_1.getHeight()/2);
		back_rotate_1.addAction(Actions.forever(Actions.rotateBy(360, 10)));
		back_rotate_2.setOrigin(back_rotate_2.getWidth()/2, back_rotate_2.getHeight()/2);
		back_rotate_2.addAction(Actions.forever(Actions.rotateBy(-360, 9)));
		back_rotate_3.setOrigin(back_rotate_3.getWidth()/2, back_rotate_3.getHeight()/2);
		back_rotate_3.addAction(Actions.forever(Actions.rotateBy(360, 8)));
		
		gyro_img = new Image(skin_gyro.getDrawable("icon_gyro"));
		// x = 240 - width/2 centres the image on a 480-unit stage; the arrows are placed relative
		// to its y of 180.
		gyro_img.setPosition( 240 - gyro_img.getWidth()/2, 180 );

		forward_img = new Image(skin_gyro.getDrawable("icon_arrow_F"));
		forward_img.setPosition( 240 - forward_img.getWidth()/2, 360 );

		back_img = new Image(skin_gyro.getDrawable("icon_arrow_B"));
		back_img.setPosition( 240 - back_img.getWidth()/2, 36 );
		
		left_img = new Image(skin_gyro.getDrawable("icon_arrow_L"));
		// Centres the arrow vertically on the gyro image: y = 180 + gyroHeight/2 - arrowHeight/2.
		left_img.setPosition( 24, (180 + gyro_img.getHeight()/2) - left_img.getHeight()/2 );

		right_img = new Image(skin_gyro.getDrawable("icon_arrow_R"));
		// The right edge at 456 = 480 - 24 mirrors the left arrow's 24-unit margin.
		right_img.setPosition( 456 - right_img.getWidth(), (180 + gyro_img.getHeight()/2) - right_img.getHeight()/2 );

		stage.addActor(gyro_img);
		stage.addActor(forward_img);
		stage.addActor(back_img);
		stage.addActor(left_img);
		stage.addActor(right_img);

	}
	
	/**
	 * Builds the button styles, switches the atlas page textures to linear filtering and places
	 * the buttons. getTexture returns a whole atlas page, so each setFilter call affects every
	 * region on that page.
	 */
	private void setButtons()
	{ 

		ImageButton.ImageButtonStyle button_home_style = new ImageButton.ImageButtonStyle();
		button_home_style.up                           = skin.getDrawable("home_up");
		button_home_style.down                         = skin.getDrawable("home_down");
		
		Texture home_up_tex    = simulation_atlas.findRegion("close_btn_up").getTexture();
		Texture home_down_tex  = simulation_atlas.findRegion("close_btn_down").getTexture();
		
		home_up_tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		home_down_tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);

		ImageButton.ImageButtonStyle incr_btt_button_style = new ImageButton.ImageButtonStyle();
		incr_btt_button_style.up                           = skin.getDrawable("incr_up");
		incr_btt_button_style.down                         = skin.getDrawable("incr_down");

		ImageButton.ImageButtonStyle decr_btt_button_style = new ImageButton.ImageButtonStyle();
		decr_btt_button_style.up                           = skin.getDrawable("decr_up");
		decr_btt_button_style.down                         = skin.getDrawable("decr_down");

		ImageButton.ImageButtonStyle forward_btt_button_style = new ImageButton.ImageButtonStyle();
		forward_btt_button_style.up                   = skin.getDrawable("forward_up");
		forward_btt_button_style.down                = skin.getDrawable("forward_down");

		ImageButton.ImageButtonStyle back_btt_button_style = new ImageButton.ImageButtonStyle();
		back_btt_button_style.up                           = skin.getDrawable("back_up");
		back_btt_button_style.down                         = skin.getDrawable("back_down");

		ImageButton.ImageButtonStyle right_btt_button_style = new ImageButton.ImageButtonStyle();
		right_btt_button_style.up                           = skin.getDrawable("right_up");
		right_btt_button_style.down                         = skin.getDrawable("right_down");
		
		ImageButton.ImageButtonStyle left_btt_button_style = new ImageButton.ImageButtonStyle();
		left_btt_button_style.up                           = skin.getDrawable("left_up");
		left_btt_button_style.down                         = skin.getDrawable("left_down");
		
		
		
		leds_style_active = new ImageButton.ImageButtonStyle();
		leds_style_active.up                           = p_s_controls_skin.getDrawable("led_active_up");
		leds_style_active.down                         = p_s_controls_skin.getDrawable("led_active_down");
		
		leds_style_off = new ImageButton.ImageButtonStyle();
		leds_style_off.up                           = p_s_controls_skin.getDrawable("led_off_up");
		leds_style_off.down                         = p_s_controls_skin.getDrawable("led_off_down");
		

		sounds_style_active = new ImageButton.ImageButtonStyle();
		sounds_style_active.up                           = p_s_controls_skin.getDrawable("sound_active_up");
		sounds_style_active.down                         = p_s_controls_skin.getDrawable("sound_active_down");
		
		sounds_style_off = new ImageButton.ImageButtonStyle();
		sounds_style_off.up                           = p_s_controls_skin.getDrawable("sound_off_up");
		sounds_style_off.down                         = p_s_controls_skin.getDrawable("sound_off_down");

		
		Texture leds_active_up_tex    = prog_self_controls_atlas.findRegion("led_active_up").getTexture();
		Texture leds_active_down_tex  = prog_self_controls_atlas.findRegion("led_active_down").getTexture();

		Texture leds_off_up_tex        = prog_self_controls_atlas.findRegion("led_off_up").getTexture();
		Texture leds_off_down_tex      = prog_self_controls_atlas.findRegion("led_off_down").getTexture();
		
		Texture sounds_active_up_tex    = prog_self_controls_atlas.findRegion("sound_active_up").getTexture();
		Texture sounds_active_down_tex  = prog_self_controls_atlas.findRegion("sound_active_down").getTexture();

		Texture sounds_off_up_tex        = prog_self_controls_atlas.findRegion("sound_off_up").getTexture();
		Texture sounds_off_down_tex      = prog_self_controls_atlas.findRegion("sound_off_down").getTexture();
		
		leds_active_up_tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		leds_active_down_tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		leds_off_up_tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		leds_off_down_tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		
		sounds_active_up_tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		sounds_active_down_tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		sounds_off_up_tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		sounds_off_down_tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);


		camera_style_off = new ImageButton.ImageButtonStyle();
		camera_style_off.up                           = skin.getDrawable("btn_camera");
		
		camera_style_on = new ImageButton.ImageButtonStyle();
		camera_style_on.up                           = skin.getDrawable("btn_camera_on");
		
		Texture camera_off_up_tex    = controls_atlas.findRegion("btn_camera").getTexture();
		Texture camera_on_up_tex    = controls_atlas.findRegion("btn_camera_on").getTexture();
		

		camera_off_up_tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		camera_on_up_tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);

		bt_style_off = new ImageButton.ImageButtonStyle();
		bt_style_off.up                           = skin_bt.getDrawable("off");
		
		bt_style_on = new ImageButton.ImageButtonStyle();
		bt_style_on.up                           = skin_bt.getDrawable("on");
		

		
		Texture bt_off_up_tex    = bluetooth_atlas.findRegion("off").getTexture();
		Texture bt_on_up_tex    = bluetooth_atlas.findRegion("on").getTexture();
		

		bt_off_up_tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		bt_on_up_tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		

		
		bt_btn                            = new ImageButton(bt_style_off);
		// Right-aligned with a margin of 15 percent of the stage width and 4 percent of its
		// height, e.g. x = 480 - width - 60.
		bt_btn.setPosition( STAGE_W - bt_btn.getWidth() - 15*PERC_W, STAGE_H - 4*PERC_H - bt_btn.getHeight());		
		// All buttons share press_button, which tells them apart by actor identity.
		bt_btn.addListener(press_button);
		// Transform must be on for setScale to change how the button group is drawn and
		// hit-tested.
		bt_btn.setTransform(true);
		bt_btn.setScale(0.9f);
	
		
		camera_btn                  = new ImageButton(camera_style_off);
		camera_btn.setPosition( STAGE_W - camera_btn.getWidth() - 0.5f*PERC_W, STAGE_H - 2*PERC_H - camera_btn.getHeight() );		
		camera_btn.addListener(press_button);
		camera_btn.setTransform(true);
		camera_btn.setScale(0.8f);
		// On Android 8.0 (API 26) and later the camera button is hidden, so openCamera cannot be
		// reached from it there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			camera_btn.setVisible(false);
		}
		
		
		home_btn                          = new ImageButton(button_home_style);
		home_btn.addListener(press_button);
		home_btn.setTransform(true);
		home_btn.setScale(0.8f);
		home_btn.setPosition(2*PERC_W, STAGE_H - home_btn.getWidth() - 1.8f*PERC_H );

		
		increase_speed_btn                   = new ImageButton(incr_btt_button_style);
		increase_speed_btn.setPosition( 240 + increase_speed_btn.getWidth() , 10 );
		increase_speed_btn.addListener(press_button);
		
		decrease_speed_btn                   = new ImageButton(decr_btt_button_style);
		decrease_speed_btn.setPosition( 240 - decrease_speed_btn.getWidth()*2 , 10 );
		decrease_speed_btn.addListener(press_button);


		sounds_btn                   = new ImageButton(sounds_style_active);
		// y = STAGE_H - 27 percent, e.g. 720 - 189 = 531. The LED button sits 90 units to the
		// right at the same height.
		sounds_btn.setPosition(15,  STAGE_H - PERC_H*27);		
		sounds_btn.addListener(press_button);

		// Starts with the off style because the LED picker starts hidden (setListLeds) and the
		// sound picker visible.
		leds_btn                   = new ImageButton(leds_style_off);
		leds_btn.setPosition(105,  STAGE_H - PERC_H*27);		
		leds_btn.addListener(press_button);


		stage.addActor(bt_btn);
		stage.addActor(home_btn);
		stage.addActor(camera_btn);
		stage.addActor(sounds_btn);
		stage.addActor(leds_btn);

	}
	
	private void setButtonActions()
	{
		
		
		forward_btn.addListener(new ClickListener(){
            public void clicked (InputEvent event, float x, float y) 
            {
            	if (!event.getType().equals(InputEvent.Type.touchDown))
            	{
            		utilityConnection.doMovementWithDirection("f", "u", current_speed - 1 );
            	}
            }
        });
		forward_btn.addListener(new InputListener(){
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) 
            {
            	utilityConnection.doMovementWithDirection("f", "d", current_speed - 1);
            	return super.touchDown(event, x, y, pointer, button);
            }
        });
		
		
		back_btn.addListener(new ClickListener(){
            public void clicked (InputEvent event, float x, float y) 
            {
            	if (!event.getType().equals(InputEvent.Type.touchDown))
            	{
            		utilityConnection.doMovementWithDirection("b", "u", current_speed - 1 );
            	}
            }
        });
		back_btn.addListener(new InputListener(){
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) 
            {
            	utilityConnection.doMovementWithDirection("b", "d", current_speed - 1 );
            	return super.touchDown(event, x, y, pointer, button);
            }
        });
		


		
		right_btn.addListener(new ClickListener(){
            public void clicked (InputEvent event, float x, float y) 
            {
            	if (!event.getType().equals(InputEvent.Type.touchDown))
            	{
            		utilityConnection.doMovementWithDirection("r", "u", current_speed - 1 );
            	}
            }
        });
		right_btn.addListener(new InputListener(){
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) 
            {
            	utilityConnection.doMovementWithDirection("r", "d", current_speed - 1 );
            	return super.touchDown(event, x, y, pointer, button);
            }
        });
		
		
		
		left_btn.addListener(new ClickListener(){
            public void clicked (InputEvent event, float x, float y) 
            {
            	if (!event.getType().equals(InputEvent.Type.touchDown))
            	{
            		utilityConnection.doMovementWithDirection("l", "u", current_speed - 1 );
            	}
            }
        });
		left_btn.addListener(new InputListener(){
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) 
            {
            	utilityConnection.doMovementWithDirection("l", "d", current_speed - 1 );
            	return super.touchDown(event, x, y, pointer, button);
            }
        });
		
		
	}
	
	/**
	 * Each generateFont call creates its own font with its own texture, which hide disposes. The
	 * linear filter smooths the glyphs when the viewport scales them.
	 */
	private void setLabels()
	{
		
		FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
		parameter.size = 25;
		
		FreeTypeFontGenerator.FreeTypeFontParameter parameter2 = new FreeTypeFontGenerator.FreeTypeFontParameter();
		parameter2.size = 23;
		
		title               = Utility.getInstance().getFontGenerator().generateFont(parameter);
		title.setColor(Color.WHITE);
		title.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		

		speed                = Utility.getInstance().getFontGenerator().generateFont(parameter2);
		speed.setColor(Color.WHITE);
		speed.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		
		speed_title                = Utility.getInstance().getFontGenerator().generateFont(parameter2);
		speed_title.setColor(Color.WHITE);
		speed_title.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		
	}
	
	/**
	 * Reacts to the change event a button fires when clicked. Each branch compares by identity
	 * with the buttons made in setButtons, so a button not listed here does nothing.
	 */
	ChangeListener press_button = new ChangeListener()
	{

		@Override
		public void changed(ChangeEvent event, Actor actor)
		{
			if ( actor.equals(home_btn) )
			{
				if (utilityConnection.connected)
				{
					// In setListLeds, index 3 is the "Light turned off" entry, so the robot's
					// light goes off when the user leaves this screen.
					utilityConnection.doLed(3);
				}
				
				// The sensor is stopped, and the robot told to release its last direction, before
				// the screen is replaced.
				stopAcc();
				deviceCameraControl.stopPreviewAsync();
				
				game.setScreen(new MainMenu(game));
			}
			else if ( actor.equals(increase_speed_btn) )
			{
				changeSpeed(1);
				
			}
			else if ( actor.equals(decrease_speed_btn) )
			{
				changeSpeed(-1);
			}
			else if ( actor.equals(camera_btn) )
			{
				// Passes the current state, so openCamera flips it.
				openCamera(camera_active);
			}
			else if ( actor.equals(bt_btn) )
			{
				// Acts as a scan when disconnected and as a disconnect when connected (see
				// startScan).
				startScan();
			}
			
			else if ( actor.equals(sounds_btn) )
			{
				// Both pickers sit at the same position, so one is faded out and made untouchable
				// while the other is shown and enabled.
				scrollPane_led.addAction(Actions.alpha(0));
				scrollPane_led.setTouchable(Touchable.disabled);
				
				leds_btn.setStyle(leds_style_off);
				sounds_btn.setStyle(sounds_style_active);

				scrollPane_sound.addAction(Actions.alpha(1));
				scrollPane_sound.setTouchable(Touchable.enabled);
				
				show_sounds = true;
				show_leds   = false;
			}
			else if ( actor.equals(leds_btn) )
			{
				scrollPane_led.addAction(Actions.alpha(1));
				scrollPane_led.setTouchable(Touchable.enabled);
				
				leds_btn.setStyle(leds_style_active);
				sounds_btn.setStyle(sounds_style_off);

				scrollPane_sound.addAction(Actions.alpha(0));
				scrollPane_sound.setTouchable(Touchable.disabled);
				show_sounds = false;
				show_leds   = true;

			}	
			
		}
	};
	
	/**
	 * Runs the same exit path as the home button for ESCAPE and BACK. It returns false for every
	 * key, claiming none.
	 */
	InputProcessor backProcessor = new InputAdapter(){
    	@Override
        public boolean keyDown (int keycode) {
            if (keycode == Keys.ESCAPE || keycode == Keys.BACK) {
            	if (utilityConnection.connected)
            	{
            		utilityConnection.doLed(3);
            	}
            	
            	stopAcc();
            	deviceCameraControl.stopPreviewAsync();
        		game.setScreen(new MainMenu(game));
            }
            return false;
        }

    };

	


	/**
	 * Builds a horizontally scrolling row with one button per sound name. Each entry stacks the
	 * button, the name and a "S" number, and a tap sends that sound's index to the robot.
	 */
	private void setListSounds()
	{
		sounds = new String[] { "ALARM", "CLAPPING", "SPACESHIP", "TRUCK HORN","DOOR KNOCK", "ERROR", "TIC TAC", "GAME OVER", "FAILURE", 
				"TRIUMPH", "WHISTLE", "FAX", "LASER", "MACHINE GUN", "CHAINSAW", "PUNCH", "EVIL LAUGH", "PLAYFUL LAUGH", "DOOR BELL",
				"SNEEZE", "ROBOTIC 1", "ROBOTIC 2", "ROBOTIC 3", "ROBOTIC 4", "RING TONE", "FUNNY SOUND", "FEMALE SHOUT", "MALE SHOUT",
				"ROBOTIC VOICE", "CYMBALS"};
		
		FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
		parameter.size = 11;
		
		FreeTypeFontGenerator.FreeTypeFontParameter parameter2 = new FreeTypeFontGenerator.FreeTypeFontParameter();
		parameter2.size = 12;
		
		
		sounds_font                          = Utility.getInstance().getFontGenerator().generateFont(parameter);
		sounds_font.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		Label.LabelStyle labelStyle          = new Label.LabelStyle(sounds_font, Color.WHITE);		
		
		sounds_num_font                      = Utility.getInstance().getFontGenerator().generateFont(parameter2);
		sounds_num_font.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		Label.LabelStyle labelStyle_num      = new Label.LabelStyle(sounds_num_font, Color.WHITE);	
		
		
		
		
		ImageButton.ImageButtonStyle sound_choice_style = new ImageButton.ImageButtonStyle();
		sound_choice_style.up                           = skin.getDrawable("sound_choice_up");
		sound_choice_style.down                         = skin.getDrawable("sound_choice_down");
		
		Texture sound_choice_up_tex    = controls_atlas.findRegion("sound_choice_up").getTexture();
		Texture sound_choice_down_tex  = controls_atlas.findRegion("sound_choice_down").getTexture();
		
		sound_choice_up_tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		sound_choice_down_tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		
		
		HorizontalGroup box = new HorizontalGroup();
		
		
		// Loop index i is sent as the sound number and shown as i + 1: "ALARM" is labelled S1 and
		// sends doSound(0), "CYMBALS" is S30 and sends doSound(29).
		for( int i = 0 ; i< sounds.length; i++ )
		{
			ImageButton sound_btn;
			sound_btn = new ImageButton(sound_choice_style);
			
			Stack st = new Stack();
			
			Table table1 = new Table();
			
			// Layers in a Stack are drawn in order, so the button is at the bottom with the name
			// and the number over it.
			table1.add(sound_btn).height(80).expandY().padBottom(20);
			
			Label label  = new Label(sounds[i], labelStyle);
			// The labels ignore touches so taps fall through to the button underneath.
			label.setTouchable(Touchable.disabled);
			
			Label label_num  = new Label("S" + (i + 1), labelStyle_num);
			label_num.setTouchable(Touchable.disabled);
			label_num.setAlignment(Align.center);
			
			Table table2 = new Table();
			Table table3 = new Table();
			
			table2.add(label).height(17).bottom().fillX().expand().width(90).padBottom(20);
			table3.add(label_num).top().fillX().expand().height(70).padLeft(50);
			
			st.add(table1);
			st.add(table2);
			st.add(table3);

			box.addActor(st);
			
			// The anonymous listener needs an effectively final copy, because i keeps changing
			// after the listener is created.
			final int index = i;
			
			sound_btn.addListener(new ChangeListener(){
				@Override
				public void changed(ChangeEvent event, Actor actor)
				{
					utilityConnection.doSound(index);
				}	
	        });
			
		}
		
		scrollPane_sound            = new ScrollPane(box);
		// Placed 48 percent below the stage top, e.g. 720 - 336 = 384, with the full 480-unit
		// width and a fixed height of 150.
		scrollPane_sound.setPosition(0,  STAGE_H - PERC_H*48);
		scrollPane_sound.setSize(VIEWPORT_W, 150);
		// First argument false, second true: the row scrolls horizontally only.
		scrollPane_sound.setScrollingDisabled(false, true);
		
		stage.addActor(scrollPane_sound);
	}
	
	
	/**
	 * Builds the LED picker the same way as the sound picker. It has four entries; a tap sends
	 * doLed(index), so 0 is fast flashing, 1 slow flashing, 2 fixed and 3 off, matching the icon
	 * chosen in the switch.
	 */
	private void setListLeds()
	{
		leds = new String[] { "Flashing\nlight\nquickly", "Flashing\nlight\nslowly", "Fixed\nlight", "Light\nturned\noff"};
				
		FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
		parameter.size = 10;
		
		leds_font                            = Utility.getInstance().getFontGenerator().generateFont(parameter);
		leds_font.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		Label.LabelStyle labelStyle          = new Label.LabelStyle(leds_font, Color.WHITE);		
		
		ImageButton.ImageButtonStyle led_choice_style = new ImageButton.ImageButtonStyle();
		led_choice_style.up                           = skin.getDrawable("led_choice_up");
		led_choice_style.down                         = skin.getDrawable("led_choice_down");
		
		Texture led_choice_up_tex    = controls_atlas.findRegion("led_choice_up").getTexture();
		Texture led_choice_down_tex  = controls_atlas.findRegion("led_choice_down").getTexture();
		
		led_choice_up_tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		led_choice_down_tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		
		
		HorizontalGroup box = new HorizontalGroup();
		
		
		for( int i = 0 ; i< leds.length; i++ )
		{
			ImageButton led_btn;
			led_btn = new ImageButton(led_choice_style);
			
			Stack st = new Stack();
			
			Table table1 = new Table();
			
			table1.add(led_btn).height(80).expandY().padBottom(20);
			
			Label label  = new Label(leds[i], labelStyle);
			
			label.setTouchable(Touchable.disabled);
			
			Table table2 = new Table();
			
			table2.add(label).padLeft(68).padBottom(20);
			
			Image art = new Image();
			
			switch (i) {
			case 0:
				art.setDrawable(skin.getDrawable("led_fast"));
				break;
			case 1:
				art.setDrawable(skin.getDrawable("led_slow"));
				break;
			case 2:
				art.setDrawable(skin.getDrawable("led_fix"));
				break;
			case 3:
				art.setDrawable(skin.getDrawable("led_off"));
				break;

			}
			
			Table table3 = new Table();
			table3.add(art).padRight(45).padBottom(20);
			
			
			st.add(table1);
			st.add(table2);
			st.add(table3);

			box.addActor(st);
			
			final int index = i;
			
			led_btn.addListener(new ChangeListener(){
				@Override
				public void changed(ChangeEvent event, Actor actor)
				{
					utilityConnection.doLed(index);
				}	
	        });
			
		}
		
		scrollPane_led            = new ScrollPane(box);
		scrollPane_led.setPosition(0,  STAGE_H - PERC_H*48);
		scrollPane_led.setSize(VIEWPORT_W, 150);
		scrollPane_led.setScrollingDisabled(false, true);
		// Starts invisible and untouchable; the LED button in press_button swaps it with the sound
		// picker.
		scrollPane_led.addAction(Actions.alpha(0));
		scrollPane_led.setTouchable(Touchable.disabled);
		
		stage.addActor(scrollPane_led);
	}
	
	/**
	 * active is the current state and is inverted. Turning on hides the rings and sets mode
	 * normal, which render turns into a camera preparation. Turning off shows the rings at half
	 * alpha and sets stopPreview, so render stops the preview.
	 */
	private void openCamera(boolean active)
	{
		if (active)
		{
			camera_active = !active;
			
			back_rotate_1.addAction(Actions.alpha(0.5f));
			back_rotate_2.addAction(Actions.alpha(0.5f));
			back_rotate_3.addAction(Actions.alpha(0.5f));
			
			camera_btn.setStyle(camera_style_off);
			
			mode = RealTime.Mode.stopPreview;
		} 
		else
		{
	 		camera_active = !active;
			
			back_rotate_1.addAction(Actions.alpha(0));
			back_rotate_2.addAction(Actions.alpha(0));
			back_rotate_3.addAction(Actions.alpha(0));
			
			camera_btn.setStyle(camera_style_on);
			
			mode = RealTime.Mode.normal;
		} 
		
	}
	
	/**
	 * Clamps speed to 1 through 4. A value of 1 raises it and any other value lowers it: at 4, +1
	 * returns unchanged; at 2, -1 gives 1.
	 */
	private void changeSpeed(int value)
	{
		if ( value == 1 )
		{
			if (current_speed == 4 ) return;
			current_speed = current_speed + 1;
			current_speed_str = ""+current_speed;
		}
		
		else
		{
			if (current_speed == 1 ) return;
			current_speed = current_speed - 1;
			current_speed_str = ""+current_speed;
		}
		
		
	}
	

	/**
	 * Builds the hidden scan overlay: a full-stage backdrop, a spinner turning once every 1.3 s,
	 * and the device list pane. Each starts invisible and untouchable until showUIScan, showLoader
	 * or createListDevices reveals it.
	 */
	private void setScanElement()
	{
		back_scan_tex             = new Texture(Gdx.files.internal("back_scan.png"));
		circle_scan_tex           = new Texture(Gdx.files.internal("circle_scan.png"));
		
		back_scan                 = new Image(back_scan_tex);
		back_scan.setPosition(0,0);
		back_scan.setSize(STAGE_W, STAGE_H);
		back_scan.addAction(Actions.alpha(0));
		back_scan.setTouchable(Touchable.disabled);
		
		circle_scan                 = new Image(circle_scan_tex);
		circle_scan.setPosition(STAGE_W/2 - circle_scan.getWidth()/2, STAGE_H/2 - circle_scan.getHeight()/2 );
		circle_scan.addAction(Actions.alpha(0));
		circle_scan.setOrigin(circle_scan.getWidth()/2, circle_scan.getHeight()/2);
		circle_scan.addAction(Actions.forever(Actions.rotateBy(-360, 1.3f)));
		circle_scan.setTouchable(Touchable.disabled);
		
		stage.addActor(back_scan);
		stage.addActor(circle_scan);
		
		
		vertical_devices            = new VerticalGroup();
		scrollPane_device           = new ScrollPane(vertical_devices);
		scrollPane_device.setSize(300,200);
		scrollPane_device.setTransform(true);
		scrollPane_device.setScale(1.75f);
		// Centred using the scaled size, because setScale(1.75) draws the 300 by 200 pane as 525
		// by 350. On a 480 by 720 stage, x = 240 - 262.5 = -22.5 and y = 360 - 175 = 185.
		scrollPane_device.setPosition(STAGE_W/2 - scrollPane_device.getWidth()*1.75f/2, STAGE_H/2 - scrollPane_device.getHeight()*1.75f/2);
		scrollPane_device.addAction(Actions.alpha(0));
		scrollPane_device.setTouchable(Touchable.disabled);
		stage.addActor(scrollPane_device);
		
		
	}
	
	
	/**
	 * If the connection reports its callback is not in order, the singleton is fetched again with
	 * this screen as callback. When connected, the Bluetooth button disconnects; otherwise it
	 * starts a scan and shows the overlay, and the results arrive in listDevice or noDeviceFound.
	 */
	private void startScan()
	{	
		if ( !utilityConnection.utilityConnectionCallBack_isOK())
		{
			utilityConnection = UtilityConnection.getInstance(ContextApplication.getInstance().getContext(),this, null);
		}
		
		if (utilityConnection.connected)
		{
			utilityConnection.disconnectToDevice();
		}
		else
		{
			utilityConnection.startScan();
			showUIScan(true);
		}	
	}
	
	/**
	 * The loader shown here is hidden again by deviceConnected or deviceDisconnected.
	 */
	private void connect(BluetoothDevice device)
	{
		utilityConnection.connectToDevice(device);
		showLoader(true);
	}
	
	/**
	 * Fades the backdrop and spinner over 0.3 s. While visible, the backdrop takes touches, so
	 * widgets under it cannot be pressed.
	 */
	private void showLoader(boolean value)
	{
		if ( value )
		{
			back_scan.addAction(Actions.alpha(1,0.3f));
			back_scan.setTouchable(Touchable.enabled);
			circle_scan.addAction(Actions.alpha(1,0.3f));
		}
		else
		{
			back_scan.addAction(Actions.alpha(0,0.3f));
			back_scan.setTouchable(Touchable.disabled);
			circle_scan.addAction(Actions.alpha(0,0.3f));
		}	
	}
	
	/**
	 * Shows the same backdrop and spinner as showLoader. Hiding also fades out and disables the
	 * device list pane, which showLoader leaves untouched.
	 */
	private void showUIScan(boolean value)
	{
		if (value)
		{
			back_scan.addAction(Actions.alpha(1,0.3f));
			back_scan.setTouchable(Touchable.enabled);
			circle_scan.addAction(Actions.alpha(1,0.3f));
		}
		else
		{
			back_scan.addAction(Actions.alpha(0,0.3f));
			back_scan.setTouchable(Touchable.disabled);
			circle_scan.addAction(Actions.alpha(0,0.3f));
			scrollPane_device.addAction(Actions.alpha(0,0.3f));
			scrollPane_device.setTouchable(Touchable.disabled);
		}
	}
	
	
	/**
	 * Sets the Bluetooth button's on/off style from the connection state when the screen is shown;
	 * later changes arrive through deviceConnected and deviceDisconnected.
	 */
	private void checkConnection()
	{
		if (utilityConnection.connected)
		{
			bt_btn.setStyle(bt_style_on);
		}
		else
		{
			bt_btn.setStyle(bt_style_off);
		}
	}

	/**
	 * createListDevices casts each element to BluetoothDevice. The one-second Timer task runs it
	 * on the libGDX application thread, whichever thread delivered this callback.
	 */
	@Override
	public void listDevice(final List devices_list)
	{
		System.out.println("GOT DEVICE LIST: "+devices_list);
		Timer.schedule(new Task()
        {
            public void run()
            {
            	createListDevices(devices_list);
            }
        }, 1);
	}

	/**
	 * Closes the scan overlay, including the device pane, when a scan finds nothing.
	 */
	@Override
	public void noDeviceFound()
	{
		System.out.println("NO DEVICE");
		showUIScan(false);
	}

	/**
	 * The 0.75 s delay before startAcc; startAcc registers the sensor only while the connection
	 * reports connected.
	 */
	@Override
	public void deviceConnected()
	{
		System.out.println("CONNECTED!!!");
		bt_btn.setStyle(bt_style_on);
		
		showLoader(false);
		Timer.schedule(new Task()
        {
            public void run()
            {
            	startAcc() ;
            }
        }, 0.75f);
	}

	/**
	 * The sensor stops 0.25 s later; stopAcc sends its release only if the connection still
	 * reports connected.
	 */
	@Override
	public void deviceDisconnected()
	{
		bt_btn.setStyle(bt_style_off);
		showLoader(false);
		Timer.schedule(new Task()
        {
            public void run()
            {
            	stopAcc();
            }
        }, 0.25f);
		
	}
	
	/**
	 * Rebuilds the device list from scratch on each scan result, one row per device. Every row
	 * shows the fixed text "Cyber Robot" rather than the device name. An empty list still reveals
	 * the pane, with no rows.
	 */
	private void createListDevices(List list)
	{
		vertical_devices.clear();
		
		ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
		style.up                 = skin_element.getDrawable("list_item_saved_action");
	
		Texture list_item_tex = elements_atlas.findRegion("list_item_saved_action").getTexture();
		list_item_tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		
		FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
		parameter.size = 17;
		
		// The font of the rows cleared above is released before a new one is made.
		if (devices_font != null) devices_font.dispose();
		devices_font                         = Utility.getInstance().getFontGenerator().generateFont(parameter);
		devices_font.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		Label.LabelStyle labelStyle          = new Label.LabelStyle(devices_font, Color.YELLOW);		
		

		
		for( int i = 0; i < list.size(); i++)
		{
			// Every element must be a BluetoothDevice; any other type throws ClassCastException
			// here.
			final BluetoothDevice device = (BluetoothDevice)list.get(i);
			
			Stack st = new Stack();
			
			ImageButton list_btn        = new ImageButton(style);
			Table table1                = new Table();
			table1.add(list_btn).expand().center();
			
			list_btn.addListener(new ChangeListener(){
				@Override
				public void changed(ChangeEvent event, Actor actor)
				{	
					System.out.println("Connect with device with name: " + device.getName());
					// The scan overlay closes first, then connect brings up the loader, so the
					// backdrop fades out and back in.
					showUIScan(false);
					connect(device);
				}	
	        });

			
			Label label = new Label("Cyber Robot", labelStyle);
			Table table2            = new Table();
			table2.add(label).padTop(10);
			
			st.add(table1);
			st.add(table2);

			
			vertical_devices.addActor(st);
		}
		
		// The reverse of the pickers: the list scrolls vertically only.
		scrollPane_device.setScrollingDisabled(true, false);
		scrollPane_device.addAction(Actions.alpha(1));
		scrollPane_device.setTouchable(Touchable.enabled);
		
		// Only the spinner fades; the backdrop stays behind the list.
		circle_scan.addAction(Actions.alpha(0,0.3f));
	}
		
	/**
	 * Each frame advances the camera state machine: normal asks the camera to prepare and moves to
	 * prepare; prepare polls isReady and starts the preview; stopPreview stops it. Then the frame
	 * draws the background, title and stage.
	 */
	@Override
	public void render(float delta) 
	{
		// The clear colour set later in this frame takes effect on the next glClear, so a mode
		// change shows up one frame late.
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		if (mode == RealTime.Mode.normal)
		{
			if (deviceCameraControl != null)
			{
				// Called once, because mode leaves normal straight away; if deviceCameraControl is
				// null, mode stays normal.
				deviceCameraControl.prepareCameraAsync();
				mode = RealTime.Mode.prepare;
			}
		}
		else if ( mode == RealTime.Mode.prepare)
		{
			// A clear colour with alpha 0 leaves the frame transparent while the preview is being
			// prepared or shown, unlike the opaque black of stopPreview.
			Gdx.gl.glClearColor(0, 0, 0, 0);
			
			if (deviceCameraControl != null)
			{
				// Polled every frame until the camera reports ready, then the preview starts once.
				if (deviceCameraControl.isReady())
				{
					deviceCameraControl.startPreviewAsync();
					mode = RealTime.Mode.preview;
				}
			}
		}
		else if ( mode == RealTime.Mode.preview )
		{
			Gdx.gl.glClearColor(0, 0, 0, 0);
		}
		else if ( mode == RealTime.Mode.stopPreview )
		{
			// Called on every frame spent in this mode, including the first frames after show
			// before any preview has started.
			deviceCameraControl.stopPreviewAsync();
			Gdx.gl.glClearColor(0, 0, 0, 1);
		}
		
		camera.update(true);
		// Advances the stage's actions, such as fades and ring rotations, by the time since the
		// last frame.
		stage.act();
		
		camera.update();
		game.batch.setProjectionMatrix(camera.combined);

        game.batch.begin();
        
        // When the camera is on, the layer texture replaces the opaque background.
        if (camera_active)
        {
        		game.batch.draw(background_layer_tex, 0, 0);
        }
        else 
        {
        		game.batch.draw(background_tex, 0, 0);
        }

        title.draw(game.batch, "REAL TIME GYRO_", 120, 900);

        game.batch.end();
		
		game.batch.begin();

		// The stage draws with its own viewport camera, so its actors use stage units rather than
		// the 640 by 960 camera above.
		stage.draw();

		game.batch.end();


	}

	@Override
	public void pause() {
		super.pause();
		
		// openCamera(true) turns the camera off and sets stopPreview; the sensor then stops, and a
		// release is sent if connected.
		if (camera_active) openCamera(camera_active);
			
		stopAcc();
	}
	

	@Override
	public void resume()
	{
		// Restores the message language and realtime mode on the connection. startAcc re-registers
		// the sensor only while a robot is connected.
		super.resume();
		
		if (utilityConnection != null)
        {
        	utilityConnection.setLanguageMessage();
        	utilityConnection.setRealtimeMode(true);
        }
		
		startAcc();
	}

	@Override
	public void resize(int width, int height) {
		super.resize(width, height);
		// ExtendViewport keeps at least 480 by 720 world units and extends one axis to match the
		// window's aspect ratio.
		viewport.update(width, height);
	}

	@Override
	public void hide () 
	{
    	// Disposes what show and its setup methods created; a later show builds everything again.
    	// Realtime mode is switched off last, after the resources are released.
    	super.hide();
		
		controls_atlas.dispose();
		bluetooth_atlas.dispose();
		gyro_atlas.dispose();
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
		skin_gyro.dispose();
		elements_atlas.dispose();
		skin_element.dispose();
		simulation_atlas.dispose();
		skin_sim.dispose();
		back_scan_tex.dispose();
		circle_scan_tex.dispose();
		sounds_font.dispose();
		sounds_num_font.dispose();
		leds_font.dispose();
		if (devices_font != null) devices_font.dispose();

		if (utilityConnection != null) utilityConnection.setRealtimeMode(false);

	}

	/**
	 * Turns a throttled tilt reading into a robot direction and highlights the matching arrow.
	 * When the direction changes, it releases the old direction and presses the new one 0.12 s
	 * later.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		
		// Events that arrive after stopAcc, or before startAcc has set the flag, are dropped, and
		// the listener unregisters itself.
		if (mIsSensorUpdateEnabled == false) 
		{
			
			if (mSensorManager != null)
			{
				mSensorManager.unregisterListener(this);
			}
			Log.e("SENSOR", "SensorUpdate disabled, returning...");
			return;
		}
		
		if ( last_timestamp == 0  	)
		{
			// The first reading after startAcc only records the time, so no command is sent for
			// it.
			last_timestamp = event.timestamp ;
		}
		else
		{					
			// elapsed time in milliseconds since the last handled reading
			long diff=(event.timestamp - last_timestamp)/1000000;

			// The timestamp advances only on handled readings, so handled readings are at least
			// 300 ms apart: with readings every 200 ms, the one at 200 ms is dropped and the one
			// at 400 ms is handled.
			if ( diff < 300)
			{
				return;
			}
			last_timestamp = event.timestamp ;
				
			// values[0] and values[1] are the accelerometer's X and Y axes in m/s².
			float posX  = event.values[0];
			float posY  = event.values[1];
			
			Log.i("SENSOR", "posX = " + Float.toString(posX)) ;
			Log.i("SENSOR", "posY = " + Float.toString(posY)) ;
		
			// STAY NEUTRAL
			if (posX  > accStartX  - accMarginX  &&  posX  <  accStartX  + accMarginX
			 && posY  < accStartY  + accMarginY  && posY  >  accStartY  - accMarginY)
			{
				// Example: posX 0.3 and posY 5.2 fall inside the box. A release for lastGyroCmd is
				// then sent on every handled neutral reading, not only when entering neutral.
				gyroCommand = "" ;
			
				forward_img.setDrawable(skin_gyro.getDrawable("icon_arrow_F"));
				back_img.setDrawable(skin_gyro.getDrawable("icon_arrow_B"));
				right_img.setDrawable(skin_gyro.getDrawable("icon_arrow_R"));
				left_img.setDrawable(skin_gyro.getDrawable("icon_arrow_L"));        	
        		utilityConnection.doMovementWithDirection(lastGyroCmd, "u", current_speed );
			}

			
			// X is tested before Y, so a reading tilted on both axes, such as posX 1.2 with posY
			// 2.0, becomes "l", not "f". Positive X beyond 0.95 means left and X at or below -0.95
			// means right.
			if (posX >= accStartX  + accMarginX)
			{
				gyroCommand = "l" ;
				left_img.setDrawable(skin_gyro.getDrawable("icon_arrow_L_active"));
			}	
			else if (posX <= accStartX  - accMarginX)
			{
				gyroCommand = "r" ;
				right_img.setDrawable(skin_gyro.getDrawable("icon_arrow_R_active"));
			}
			
			else if (posY <= accStartY  - accMarginY)
			{
				gyroCommand = "f" ;
				forward_img.setDrawable(skin_gyro.getDrawable("icon_arrow_F_active"));
			}
			else if (posY >= accStartY  + accMarginY)
			{
				gyroCommand = "b" ;
				back_img.setDrawable(skin_gyro.getDrawable("icon__arrow_B_active"));
			}

			if ( gyroCommand != lastGyroCmd  )
			{
				Log.i("SENSOR", "command = " + gyroCommand) ;
				if ( gyroCommand != "" )
				{
					// The old direction is released before the new one is pressed, 0.12 s apart.
					utilityConnection.doMovementWithDirection(lastGyroCmd, "u", current_speed );
									
					Timer.schedule(new Task()
			        {		        	
			            public void run()
			            {
			            	
			            	// The task reads the gyroCommand field when it runs, so it sends the
			            	// value held 0.12 s later, not a copy taken here.
			            	utilityConnection.doMovementWithDirection(gyroCommand, "d", current_speed );
			            }
			        }, 0.12f);
					
					// Resets the previous direction's arrow; the new one was highlighted above. An
					// empty lastGyroCmd matches no case.
					switch (lastGyroCmd)
					{
						case "f" :
							forward_img.setDrawable(skin_gyro.getDrawable("icon_arrow_F"));
							break;
						case "b" :
							back_img.setDrawable(skin_gyro.getDrawable("icon_arrow_B"));
							break;
						case "l" :
							left_img.setDrawable(skin_gyro.getDrawable("icon_arrow_L"));
							break;
						case "r" :
							right_img.setDrawable(skin_gyro.getDrawable("icon_arrow_R"));
							 break;	  

					}
				}
				// Recorded even when the new command is "", so moving out of neutral again counts
				// as a change.
				lastGyroCmd = gyroCommand ; 
			}
			
		}

	}

	/**
	 * Required by SensorEventListener; accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
}
