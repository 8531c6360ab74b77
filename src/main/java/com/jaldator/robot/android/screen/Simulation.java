/*
 * Plays a list of ActionRobot steps as an animated preview. A robot image moves or turns, a sound
 * name shows and its clip plays, or an LED icon blinks, while the matching row in a scrolling list
 * is lit. show builds the stage and starts a run through initTest. Each step's animation or Timer
 * ends by calling doAction again, so the steps form a chain driven by the shared current_action
 * index. Forward and back moves slide the robot out and back to the centre, then pan a separate
 * camera over a parallax grid in render. The test button restarts the chain through reset; start,
 * close and the back key call openProgrammingFromSimulation.
 */
package com.jaldator.robot.android.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.jaldator.robot.android.controls.CyberRobotMain;
import com.jaldator.robot.android.controls.RobotScreen;
import com.jaldator.robot.android.parallax.ParallaxBackground;
import com.jaldator.robot.android.parallax.TextureRegionParallaxLayer;
import com.jaldator.robot.android.utility.ActionRobot;
import com.jaldator.robot.android.utility.Utility;

import java.util.ArrayList;

/**
 * Screen built with the steps to preview; start, close and back all leave through CyberRobotMain's
 * openProgrammingFromSimulation.
 */
public class Simulation extends RobotScreen {

	/**
	 * Minimum world size of the stage's ExtendViewport: at least 480 by 720 units stay visible,
	 * and a screen of another aspect adds units on one axis.
	 */
	static final int VIEWPORT_W = 480;
	static final int VIEWPORT_H = 720;
	/**
	 * Size of the camera that draws only the parallax grid; CAMERA_H also sets the length of one
	 * camera pan in render.
	 */
	static final int CAMERA_W = 640;
	static final int CAMERA_H = 960;

	CyberRobotMain game;
	/**
	 * Grid camera, separate from the stage viewport; render pans it while a move flag is set.
	 */
	OrthographicCamera camera;

	/**
	 * Stage size in whole units, read once in show; resize doesn't update these.
	 */
	private int STAGE_W = 0;
	private int STAGE_H = 0;
	/**
	 * One hundredth of the stage size, found by integer division before the float store: a
	 * 720-high stage gives 7, not 7.2.
	 */
	private float PERC_W = 0;
	private float PERC_H = 0;
	private Stage stage;
	private Viewport viewport;
	private Texture back_stack_action_tex;
	private Texture back_stack_led_tex;
	private Texture back_stack_sound_tex;
	private TextureAtlas elements_atlas;
	private TextureAtlas simulation_atlas;
	private ParallaxBackground grid;
	private Texture grid_tex;
	private BitmapFont myFont, font_sound_led, font_title, font_title2, font_title3;
	private Texture background_tex;
	private Skin skin_sim;
	private Skin skin_elem;
	private Skin skin_contr;
	private TextureAtlas controls_atlas;
	private TextureAtlas prog_self_atlas;
	private TextureAtlas sim_smart_atlas;
	private Skin skin_prog_self;
	private Skin skin_sim_smart;
	private ImageButton close_btn;
	private ImageButton test_btn;
	private ScrollPane scrollPane_actions;
	private ImageButton start_btn;
	private VerticalGroup vertical_actions;
	private Image back_actions;
	private Label sound_label;
	private Label led_label;
	private Image rect;
	private Image robot;
	private Image led;
	private Timer led_timer;
	private Timer sound_timer;
	private Music sound;
	private String[] sounds;
	private String[] leds;
	private Image robot_shadow;
	/**
	 * Index of the next step doAction will run. doAction increments it right after starting a
	 * step, so the callbacks that end a step already see the following index.
	 */
	private int current_action = 0;
	/**
	 * Pan flags set by resizeInCenter and cleared by render when a pan is done; all four share
	 * count_translate.
	 */
	private boolean moveXR = false;
	private boolean moveXL = false;
	private boolean moveYU = false;
	private boolean moveYD = false;
	/**
	 * Units the grid camera has panned so far in the current pan.
	 */
	private int count_translate = 0;
	/**
	 * Highlight layer of each list row, in the order the rows were built; evidenceItem indexes it
	 * with the step index.
	 */
	private ArrayList<Table> backs_yellow = new ArrayList<Table>();
	/**
	 * Scroll offset built up by evidenceItem for the rows already passed; reset puts it back to 0.
	 */
	private float current_high = 0;
	/**
	 * Tick count of the current LED blink; its parity picks on or off.
	 */
	private int count_timer_led = 0;


	/**
	 * Steps to preview. Type "m" is a movement and "s" a sound; doAction runs any other type as an
	 * LED step, while setListActions builds rows only for "m", "s" and "l".
	 */
	private ArrayList<ActionRobot> actions;

	/**
	 * Only stores the game and the steps and sets up the grid camera; every actor and asset is
	 * made in show, so nothing drawable exists before it.
	 */
	public Simulation(final CyberRobotMain game, ArrayList<ActionRobot> actions) {
		super(game);
		this.game = game;
		this.actions = actions;

		camera = new OrthographicCamera();
		camera.setToOrtho(false, CAMERA_W, CAMERA_H);
		
	}

	@Override
	public void show() {
		super.show();

		// The Stage draws through this viewport's own camera, not through camera, so panning
		// camera never moves the actors.
		viewport = new ExtendViewport(VIEWPORT_W, VIEWPORT_H);
		stage = new Stage(viewport);

		viewport.apply();

		stage.clear();

		// All layout below is placed from these values and the percentages derived from them.
		STAGE_W = (int)stage.getWidth();
		STAGE_H = (int)stage.getHeight();

		PERC_W = STAGE_W/100;
		PERC_H = STAGE_H/100;

		// This processor is replaced right after by a multiplexer that gives the stage first go at
		// each event and passes the rest on to backProcessor.
		Gdx.input.setInputProcessor(stage);
		// Catching the back key stops Android from acting on it by itself, so backProcessor can
		// handle it.
		Gdx.input.setCatchBackKey(true);
		InputMultiplexer multiplexer = new InputMultiplexer(stage, backProcessor);
		Gdx.input.setInputProcessor(multiplexer);

		Gdx.graphics.setContinuousRendering(true);

		// Order matters: setLayout creates the skins, back_actions and row textures the later
		// steps read, and initTest needs the labels, scroll pane and row highlights to exist
		// already.
		setLayout();
		setButtons();
		setLabels();
		setListActions();

		initTest();

	}

	private void setLayout() {

		grid_tex = new Texture(Gdx.files.internal("bg_grid.png"));
		TextureRegion backgroundTex = new TextureRegion(grid_tex);
		// The grid region is drawn as a 1200 by 720 layer that follows the camera at a 0.1 ratio
		// on both axes.
		TextureRegionParallaxLayer backgroundLayer = new TextureRegionParallaxLayer(backgroundTex, 1200, 720, new Vector2(0.1f, 0.1f));
		backgroundLayer.setPadBottom(-500);
		backgroundLayer.setPadLeft(-500);

		grid = new ParallaxBackground();

		grid.addLayers(backgroundLayer);

		simulation_atlas = new TextureAtlas("simulation.atlas");
		skin_sim = new Skin(simulation_atlas);

		elements_atlas = new TextureAtlas("elements.atlas");
		skin_elem = new Skin(elements_atlas);

		controls_atlas = new TextureAtlas("controls.atlas");
		skin_contr = new Skin(controls_atlas);

		prog_self_atlas = new TextureAtlas("prog_self.atlas");
		skin_prog_self = new Skin(prog_self_atlas);

		sim_smart_atlas = new TextureAtlas("sim_smart.atlas");
		skin_sim_smart = new Skin(sim_smart_atlas);

		rect = new Image(skin_sim, "rect");
		// rect, robot and the shadow start centred on x 0 and y 600; reset, which runs at the end
		// of show, moves them to the stage centre.
		rect.setPosition(0 - rect.getWidth()/2, 600-rect.getHeight()/2);

		robot = new Image(skin_sim, "robot_sim");
		robot.setPosition(0 - robot.getWidth()/2, 600-robot.getHeight()/2);

		robot_shadow = new Image(skin_sim, "back_robot");
		robot_shadow.setPosition(0 - robot_shadow.getWidth()/2, 600-robot_shadow.getHeight()/2);
		robot_shadow.setOrigin(robot_shadow.getWidth()/2-8.0f, robot_shadow.getHeight()/2-10.0f);

		// reset clears these actions before the first frame and adds a full 360-degree turn every
		// 7 s with the same fade and scale, so this 200-degree spin is never seen.
		robot_shadow.addAction(Actions.forever(Actions.rotateBy(200.0f, 7.0f)));
		robot_shadow.addAction(Actions.alpha(0.2f));
		robot_shadow.addAction(Actions.scaleTo(0.7f, 0.7f));

		// Added before the background, so the background is drawn over it; actors added later are
		// drawn on top.
		stage.addActor(robot_shadow);

		background_tex = new Texture(Gdx.files.internal("bg_simulation.png"));
		background_tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);

		Image background = new Image(background_tex);
		background.setSize(STAGE_W, STAGE_H);

		stage.addActor(background);

		Image active_action = new Image(skin_prog_self, "action_active_up");
		active_action.setPosition(150, 195);

		back_actions = new Image(skin_sim_smart, "back_list_sim_iphone");
		back_actions.setPosition(145,30);
		back_actions.setScale(0.65f);
		back_actions.setTouchable(Touchable.disabled);

		Image preview_title = new Image(skin_sim, "preview_title");
		preview_title.setPosition(25, 195);

		Image bg_fx = new Image(skin_sim, "bg-fx");
		bg_fx.setPosition(15, 75);

		Image bg_fx1 = new Image(skin_sim, "bg-fx");
		bg_fx1.setPosition(80, 75);

		Image icon_sound = new Image(skin_sim, "icon-sound");
		icon_sound.setPosition(20, 85);

		led = new Image(skin_sim, "led_off");
		led.setPosition(80, 85);

		Image title = new Image(skin_sim_smart, "simulation_title");
		// The header row sits 20 percent of the stage height below the top: with PERC_H 7 that is
		// 140 units.
		title.setPosition(25, STAGE_H-PERC_H*20);
		title.setScale(0.5f);

		Image action = new Image(skin_sim_smart, "bar_action_sim");
		action.setPosition(115, STAGE_H-PERC_H*20);
		action.setScale(0.5f);

		Image process = new Image(skin_sim_smart, "processing");
		process.setPosition(295, STAGE_H-PERC_H*20);
		process.setScale(0.5f);

		// Linear filtering on these atlas page textures smooths the images, several of which are
		// drawn scaled down.
		prog_self_atlas.findRegion("action_active_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		sim_smart_atlas.findRegion("back_list_sim_iphone").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		sim_smart_atlas.findRegion("simulation_title").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		sim_smart_atlas.findRegion("bar_action_sim").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		sim_smart_atlas.findRegion("processing").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		simulation_atlas.findRegion("preview_title").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		simulation_atlas.findRegion("bg-fx").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		simulation_atlas.findRegion("icon-sound").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		simulation_atlas.findRegion("led_off").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

		// Shifts the grid camera 300 units left of its centred start and pushes its matrix to the
		// shared batch; render sets the matrix again each frame.
		camera.position.add(-300, 0, 0);

		camera.update();

		game.batch.setProjectionMatrix(camera.combined);
		stage.addActor(active_action);
		stage.addActor(title);
		stage.addActor(action);
		stage.addActor(process);
		stage.addActor(back_actions);
		stage.addActor(preview_title);
		stage.addActor(bg_fx);
		stage.addActor(bg_fx1);
		stage.addActor(icon_sound);
		stage.addActor(led);
		stage.addActor(rect);
		stage.addActor(robot);

		back_stack_action_tex = new Texture(Gdx.files.internal("back_cell_action.png"));
		back_stack_action_tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		back_stack_led_tex = new Texture(Gdx.files.internal("back_cell_led.png"));
		back_stack_led_tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		back_stack_sound_tex = new Texture(Gdx.files.internal("back_cell_sound.png"));
		back_stack_sound_tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
	}

	private void setButtons() {
		ImageButtonStyle btn_style = new ImageButtonStyle();
		btn_style.up = skin_sim.getDrawable("close_btn_up");
		btn_style.down = skin_sim.getDrawable("close_btn_down");

		ImageButtonStyle test_style = new ImageButtonStyle();
		test_style.up = skin_prog_self.getDrawable("test_up");
		test_style.down = skin_prog_self.getDrawable("test_down");

		ImageButtonStyle start_style = new ImageButtonStyle();
		start_style.up = skin_prog_self.getDrawable("start_up");
		start_style.down = skin_prog_self.getDrawable("start_down");

		simulation_atlas.findRegion("close_btn_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		simulation_atlas.findRegion("close_btn_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		prog_self_atlas.findRegion("test_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		prog_self_atlas.findRegion("test_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		prog_self_atlas.findRegion("start_up").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		prog_self_atlas.findRegion("start_down").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

		// All three buttons share press_button, which tells them apart by the actor it gets.
		close_btn = new ImageButton(btn_style);
		close_btn.addListener(press_button);
		// A button only draws at its scale when transform is on, so setScale needs this call
		// first.
		close_btn.setTransform(true);
		close_btn.setScale(0.8f);
		// Top-left corner: 2 percent of the width in, and one unscaled button width down from the
		// top.
		close_btn.setPosition(PERC_W*2, STAGE_H-close_btn.getWidth());

		test_btn = new ImageButton(test_style);
		test_btn.setPosition(20, 35);
		test_btn.addListener(press_button);

		start_btn = new ImageButton(start_style);
		start_btn.setPosition(110, 35);
		start_btn.setTransform(true);
		start_btn.setScale(0.75f);
		start_btn.addListener(press_button);

		stage.addActor(close_btn);
		stage.addActor(test_btn);
		stage.addActor(start_btn);

	}

	private void setLabels() {

		FreeTypeFontParameter parameter = new FreeTypeFontParameter();
		parameter.size = 17;
		// Each size gets its own generated font, and hide disposes every one.
		myFont = Utility.getInstance().getFontGenerator().generateFont(parameter);
		myFont.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		Label.LabelStyle title_style = new Label.LabelStyle(myFont, Color.WHITE);
		Label title_label = new Label("SIMULATION_", title_style);
		title_label.setPosition(85, STAGE_H-PERC_H*6.5f);

		FreeTypeFontParameter parameter_sound_led = new FreeTypeFontParameter();
		parameter_sound_led.size = 12;
		font_sound_led = Utility.getInstance().getFontGenerator().generateFont(parameter_sound_led);
		font_sound_led.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		// LabelStyle with the font and font color
		LabelStyle labelStyle_sound_led = new LabelStyle(font_sound_led, Color.WHITE);

		// The sound and LED labels start empty; playSound and activateLed fill them and the reset
		// helpers clear them.
		sound_label = new Label("", labelStyle_sound_led);
		sound_label.setAlignment(Align.center);
		sound_label.setPosition(38, 77);

		led_label = new Label("", labelStyle_sound_led);
		led_label.setAlignment(Align.center);
		led_label.setPosition(104, 77);

		stage.addActor(sound_label);
		stage.addActor(led_label);
		stage.addActor(title_label);

	}

	private void setSoundLedArrays() {
		// sounds is indexed by a sound step's getIndex for its row text; leds is indexed by an LED
		// step's rate 0 to 3, and its \n breaks stack the text in lines.
		sounds = new String[]{"ALARM","CLAPPING","SPACESHIP","TRUCK HORN",
				"DOOR KNOCK","ERROR","TIC TAC","GAME OVER","FAILURE",
				"TRIUMPH","WHISTLE","FAX","LASER","MACHINE GUN","CHAINSAW",
				"PUNCH","EVIL LAUGH","PLAYFUL LAUGH","DOOR BELL","SNEEZE",
				"ROBOTIC 1","ROBOTIC 2","ROBOTIC 3","ROBOTIC 4","RING TONE",
				"FUNNY SOUND","FEMALE SHOUT","MALE SHOUT","ROBOTIC VOICE","CYMBALS"};

		leds = new String[]{"Flashing\nlight\nquickly","Flashing\nlight\nslowly","Fixed\nlight","Light\nturned\noff"};
	}

	private void setListActions() {


		// The text arrays must exist before the rows are built from them.
		setSoundLedArrays();

		vertical_actions = new VerticalGroup();

		scrollPane_actions = new ScrollPane(vertical_actions);
		scrollPane_actions.setSize(back_actions.getWidth()-100, back_actions.getHeight()-90);
		scrollPane_actions.setPosition(165, 30);
		// Only vertical scrolling is allowed; evidenceItem moves it as the run goes on.
		scrollPane_actions.setScrollingDisabled(true, false);

		stage.addActor(scrollPane_actions);

		FreeTypeFontParameter param_title = new FreeTypeFontParameter();
		param_title.size = 13;
		font_title = Utility.getInstance().getFontGenerator().generateFont(param_title);
		font_title.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		LabelStyle title_list = new LabelStyle(font_title, Color.WHITE);

		FreeTypeFontParameter param_title2 = new FreeTypeFontParameter();
		param_title2.size = 12;
		font_title2 = Utility.getInstance().getFontGenerator().generateFont(param_title2);
		font_title2.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		LabelStyle title_list2 = new LabelStyle(font_title2, Color.WHITE);

		FreeTypeFontParameter param_title3 = new FreeTypeFontParameter();
		param_title3.size = 10;
		font_title3 = Utility.getInstance().getFontGenerator().generateFont(param_title3);
		font_title3.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		LabelStyle title_list3 = new LabelStyle(font_title3, Color.WHITE);

		// One Stack per step, layered bottom to top: a highlight table faded to alpha 0, the item
		// background, then icons and labels. A step whose type is none of m, s or l gets no row
		// and no highlight, and from then on backs_yellow no longer lines up with actions.
		for(int r = 0; r < actions.size(); r++) {
			ActionRobot action = actions.get(r);
			if(action.getType().equalsIgnoreCase("m")) {
				Stack s = new Stack();
				Image robot = new Image(skin_elem, "list_item_robot_move");
				robot.setTouchable(Touchable.disabled);
				Table t_robot = new Table();
				t_robot.add(robot).expand().center().padBottom(20);
				elements_atlas.findRegion("list_item_robot_move").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
				Image icon_mov = new Image(skin_elem, action.getDrawable());
				icon_mov.setScale(0.9f);
				icon_mov.setScaling(Scaling.fit);
				icon_mov.setTouchable(Touchable.disabled);

				Table t_action = new Table();
				t_action.add(icon_mov).expand().center().padBottom(20);

				Label label = null;
				// STOP shows its code alone; other movements append the speed, so F with speed 2
				// shows F2.
				if(action.getTypeMov().equalsIgnoreCase("STOP")) {
					label = new Label(action.getTypeMov(), title_list);
					label.setTouchable(Touchable.disabled);
				} else {
					label = new Label(action.getTypeMov()+action.getSpeed(), title_list);
					label.setTouchable(Touchable.disabled);
				}

				Table t_label = new Table();
				t_label.add(label).expand().left().bottom().padLeft(10).padBottom(30);

				Table t_back_stack = new Table();
				t_back_stack.add(new Image(back_stack_action_tex)).center().expand().padBottom(20);
				// Hidden until evidenceItem fades it in while its step runs.
				t_back_stack.addAction(Actions.alpha(0.0f));
				s.add(t_back_stack);
				s.add(t_robot);
				s.add(t_action);
				s.add(t_label);

				backs_yellow.add(t_back_stack);

				vertical_actions.addActor(s);
			} else if(action.getType().equalsIgnoreCase("s")) {
				Stack s = new Stack();
				Image sound = new Image(skin_elem, "sound_choice_item_prog");
				sound.setTouchable(Touchable.disabled);
				Table t_sound = new Table();
				t_sound.add(sound).expand().center().padBottom(20);
				elements_atlas.findRegion("sound_choice_item_prog").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
				System.out.println("DIM S: "+sound.getWidth()+"  "+sound.getHeight());

				// The row text comes from the sounds table by index, while the value label shows
				// getTypeMov, the same string playSound turns into a file name.
				Label label = new Label(sounds[action.getIndex()], title_list);
				label.setTouchable(Touchable.disabled);
				label.setAlignment(Align.left);
				Table t_label = new Table();
				t_label.add(label).expand().left().bottom().padLeft(17).padBottom(25);

				Label value = new Label(action.getTypeMov(), title_list2);
				value.setTouchable(Touchable.disabled);
				value.setAlignment(Align.center);
				Table t_label_value = new Table();
				t_label_value.add(value).expand().center().padBottom(30).padLeft(50);

				Table t_back_stack = new Table();
				t_back_stack.add(new Image(back_stack_sound_tex)).center().expand().padBottom(20).padLeft(10);
				t_back_stack.addAction(Actions.alpha(0.0f));
				s.add(t_back_stack);
				s.add(t_sound);
				s.add(t_label);
				s.add(t_label_value);

				backs_yellow.add(t_back_stack);

				vertical_actions.addActor(s);
			} else if(action.getType().equalsIgnoreCase("l")) {
				Stack s = new Stack();
				Image led = new Image(skin_elem, "led_choice_item_prog");
				led.setTouchable(Touchable.disabled);
				Table t_led = new Table();
				t_led.add(led).expand().center().padBottom(20);
				elements_atlas.findRegion("led_choice_item_prog").getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
				System.out.println("DIM L: "+led.getWidth()+"  "+led.getHeight());
				Image rate = new Image();
				int index = action.getIndex();
				// Indices 0 to 3 pick the blink icon; any other value leaves rate with no
				// drawable.
				switch (index) {
					case 0:{//FAST
						rate.setDrawable(skin_contr.getDrawable("led_fast"));
						break;
					}case 1:{//SLOW
						rate.setDrawable(skin_contr.getDrawable("led_slow"));
						break;
					}case 2:{//FISSO
						rate.setDrawable(skin_contr.getDrawable("led_fix"));
						break;
					}case 3:{//SPENTO
						rate.setDrawable(skin_contr.getDrawable("led_off"));
						break;
					}default:break;
				}
				rate.setTouchable(Touchable.disabled);
				Table t_rate = new Table();
				t_rate.add(rate).expand().center().padRight(40).padBottom(22);

				Label label = new Label(leds[action.getIndex()], title_list3);
				label.setTouchable(Touchable.disabled);
				label.setAlignment(Align.left);
				Table t_label = new Table();
				t_label.add(label).expand().left().padLeft(75).padBottom(10);

				Table t_back_stack = new Table();
				t_back_stack.add(new Image(back_stack_led_tex)).center().expand().padBottom(20).padLeft(10);
				t_back_stack.addAction(Actions.alpha(0.0f));
				s.add(t_back_stack);
				s.add(t_led);
				s.add(t_label);
				s.add(t_rate);

				backs_yellow.add(t_back_stack);

				vertical_actions.addActor(s);
			}
		}
	}

	ChangeListener press_button = new ChangeListener() {

		@Override
		public void changed(ChangeEvent event, Actor actor) {
			// start and close both open the programming screen, passing true and false; test
			// restarts the run from the first step.
			if(actor == start_btn) {
				game.openProgrammingFromSimulation(true);
			} else if(actor == test_btn) {
				initTest();
			} else if(actor == close_btn) {
				game.openProgrammingFromSimulation(false);
			}
		}
	};

	private void initTest() {
		// reset has to come first: it clears the old chain's actions and timers so they can't call
		// doAction into the new run.
		reset();
		current_action = 0;
		evidenceItem(current_action);
		doAction(current_action);
	}

	private void doAction(int current_action) {
		// The bound check reads the field while the step is read by the parameter; every caller
		// passes current_action, so both are the same value.
		if(this.current_action >= actions.size()) {
			return;
		}

		ActionRobot ea = actions.get(current_action);

		if(ea.getType().equalsIgnoreCase("m")) {
			// F and B go to moveRobot, R and L to rotateRobot, and any other movement code also to
			// moveRobot, where it becomes a wait.
			if(ea.getTypeMov().equalsIgnoreCase("F") || ea.getTypeMov().equalsIgnoreCase("B")) {
				moveRobot(ea.getTypeMov(), ea.getSpeed());
			} else if(ea.getTypeMov().equalsIgnoreCase("R") || ea.getTypeMov().equalsIgnoreCase("L")) {
				rotateRobot(ea.getTypeMov(), ea.getSpeed());
			} else {
				moveRobot(ea.getTypeMov(), ea.getSpeed());
			}
		} else if(ea.getType().equalsIgnoreCase("s")) {
			playSound(ea.getTypeMov());
		} else {
			// Every type other than m and s runs as an LED step, with getIndex as the rate and
			// getTypeMov as the label text.
			activateLed(ea.getIndex(), ea.getTypeMov());
		}

		// Incremented right after the step starts, so its finish callback lights and runs the next
		// index.
		this.current_action++;

	}

	private void moveRobot(String movement, int coeff) {

		// Speed maps to whole seconds through getDuration, so a higher speed gives a shorter
		// slide.
		int duration = getDuration(coeff);

		// Runs after an F or B slide: it lights the next row and hands over to resizeInCenter,
		// which brings the robot back and only then continues the chain. It doesn't call doAction
		// itself, so evidenceItem still runs once per step.
		Action next = new Action() {

			@Override
			public boolean act(float delta) {
				evidenceItem(current_action);

				resizeInCenter(movement);

				return true;
			}
		};

		// Ends a wait: lights the next row and starts it.
		Action next_action = new Action() {

			@Override
			public boolean act(float delta) {
				evidenceItem(current_action);
				doAction(current_action);
				return true;
			}
		};

		SequenceAction act_robot_move = null;
		SequenceAction act_rect_move = null;
		SequenceAction act_shadow_move = null;
		// The int cast and %360 fold the rotation into -359 to 359, where only the seven multiples
		// of 90 have cases; for example -450 becomes -90 and 450 becomes 90. Any other value
		// matches no case.
		int rot = (int)robot.getRotation()%360;

		switch (rot) {
			case 0:{

				if(movement.equalsIgnoreCase("F")) {
					// Only the robot's sequence carries the callback; rect and the shadow move
					// alongside it over the same time.
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX(), robot.getY()+100, duration), next);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX(), rect.getY()+100, duration));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX(), robot_shadow.getY()+100, duration));
				} else if(movement.equalsIgnoreCase("B")) {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX(), robot.getY()-100, duration), next);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX(), rect.getY()-100, duration));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX(), robot_shadow.getY()-100, duration));
				} else {
					// Any other code moves to the current spot. This is a pure wait of duration
					// seconds, after which the chain continues without a recentre.
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX(), robot.getY(), duration), next_action);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX(), rect.getY(), duration));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX(), robot_shadow.getY(), duration));
				}

				break;
			}case -270:
			case 90:
			{

				// At 90 and -270 degrees the robot faces left, so F lowers x by 100 and B raises
				// it.
				if(movement.equalsIgnoreCase("F")) {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX()-100, robot.getY(), duration), next);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX()-100, rect.getY(), duration));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX()-100, robot_shadow.getY(), duration));
				} else if(movement.equalsIgnoreCase("B")) {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX()+100, robot.getY(), duration), next);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX()+100, rect.getY(), duration));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX()+100, robot_shadow.getY(), duration));
				} else {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX(), robot.getY(), duration), next_action);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX(), rect.getY(), duration));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX(), robot_shadow.getY(), duration));
				}

				break;
			}case 180:
			{

				// At 180 degrees the robot faces down, so F lowers y and B raises it.
				if(movement.equalsIgnoreCase("F")) {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX(), robot.getY()-100, duration), next);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX(), rect.getY()-100, duration));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX(), robot_shadow.getY()-100, duration));
				} else if(movement.equalsIgnoreCase("B")) {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX(), robot.getY()+100, duration), next);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX(), rect.getY()+100, duration));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX(), robot_shadow.getY()+100, duration));
				} else {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX(), robot.getY(), duration), next_action);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX(), rect.getY(), duration));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX(), robot_shadow.getY(), duration));
				}

				break;
			}case 270:{

				// At 270 degrees the robot faces right, so F raises x and B lowers it.
				if(movement.equalsIgnoreCase("F")) {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX()+100, robot.getY(), duration), next);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX()+100, rect.getY(), duration));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX()+100, robot_shadow.getY(), duration));
				} else if(movement.equalsIgnoreCase("B")) {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX()-100, robot.getY(), duration), next);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX()-100, rect.getY(), duration));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX()-100, robot_shadow.getY(), duration));
				} else {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX(), robot.getY(), duration), next_action);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX(), rect.getY(), duration));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX(), robot_shadow.getY(), duration));
				}

				break;
			}case -180:
			{

				// -180 matches 180: F moves down.
				if(movement.equalsIgnoreCase("F")) {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX(), robot.getY()-100, duration), next);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX(), rect.getY()-100, duration));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX(), robot_shadow.getY()-100, duration));
				} else if(movement.equalsIgnoreCase("B")) {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX(), robot.getY()+100, duration), next);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX(), rect.getY()+100, duration));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX(), robot_shadow.getY()+100, duration));
				} else {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX(), robot.getY(), duration), next_action);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX(), rect.getY(), duration));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX(), robot_shadow.getY(), duration));
				}

				break;
			}case -90:
			{

				// -90 matches 270: F moves right.
				if(movement.equalsIgnoreCase("F")) {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX()+100, robot.getY(), duration), next);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX()+100, rect.getY(), duration));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX()+100, robot_shadow.getY(), duration));
				} else if(movement.equalsIgnoreCase("B")) {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX()-100, robot.getY(), duration), next);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX()-100, rect.getY(), duration));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX()-100, robot_shadow.getY(), duration));
				} else {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX(), robot.getY(), duration), next_action);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX(), rect.getY(), duration));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX(), robot_shadow.getY(), duration));
				}

				break;
			}default:
				break;

		}

		robot.addAction(act_robot_move);
		rect.addAction(act_rect_move);
		robot_shadow.addAction(act_shadow_move);

	}

	/**
	 * Turns the robot 90 degrees about its centre over getDuration(coeff) seconds. "r" subtracts 90,
	 * which is clockwise in libGDX; any other code adds 90. Only the robot turns: position, rect
	 * and shadow stay as they are.
	 */
	private void rotateRobot(String movement, int coeff) {

		int duration = getDuration(coeff);

		float finalRot = 0;

		if(movement.equalsIgnoreCase("r")) {
			// rotateTo targets an absolute angle, so the rotation keeps growing past plus or minus
			// 360 over many turns; moveRobot folds it back with %360.
			finalRot = robot.getRotation()-90;
		} else {
			finalRot = robot.getRotation()+90;
		}

		Action next_action = new Action() {

			@Override
			public boolean act(float delta) {
				evidenceItem(current_action);
				doAction(current_action);
				return true;
			}
		};

		SequenceAction act_robot = new SequenceAction(Actions.rotateTo(finalRot, duration), next_action);

		// The origin goes to the centre so the robot turns in place; an actor's default origin is
		// its lower-left corner.
		robot.setOrigin(robot.getWidth()/2, robot.getHeight()/2);

		robot.addAction(act_robot);

	}

	/**
	 * Undoes the slide from moveRobot over 0.5 s, moving robot, rect and shadow 100 units back,
	 * and sets one pan flag so render moves the grid camera instead. Example at rotation 0: F slid
	 * the robot up 100, this moves it down 100 and sets moveYD, and render then raises the camera
	 * 30 units per frame. The else branch serves B. The chain then continues without another
	 * evidenceItem, since next in moveRobot already lit the row.
	 */
	private void resizeInCenter(String movement) {

		Action next_action = new Action() {

			@Override
			public boolean act(float delta) {
				doAction(current_action);
				return true;
			}
		};

		SequenceAction act_robot_move = null;
		SequenceAction act_rect_move = null;
		SequenceAction act_shadow_move = null;
		int rot = (int)robot.getRotation()%360;

		float time = 0.5f;

		switch (rot) {
			case 0:{

				if(movement.equalsIgnoreCase("F")) {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX(), robot.getY()-100, time), next_action);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX(), rect.getY()-100, time));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX(), robot_shadow.getY()-100, time));
					// In render, moveYD raises the camera's y, moveYU lowers it, moveXR raises x
					// and moveXL lowers x.
					moveYD = true;
				} else {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX(), robot.getY()+100, time), next_action);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX(), rect.getY()+100, time));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX(), robot_shadow.getY()+100, time));
					moveYU = true;
				}

				break;
			}case -270:
			case 90:
			{

				if(movement.equalsIgnoreCase("F")) {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX()+100, robot.getY(), time), next_action);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX()+100, rect.getY(), time));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX()+100, robot_shadow.getY(), time));
					moveXL = true;
				} else {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX()-100, robot.getY(), time), next_action);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX()-100, rect.getY(), time));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX()-100, robot_shadow.getY(), time));
					moveXR = true;
				}

				break;
			}case 180:
			{

				if(movement.equalsIgnoreCase("F")) {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX(), robot.getY()+100, time), next_action);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX(), rect.getY()+100, time));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX(), robot_shadow.getY()+100, time));
					moveYU = true;
				} else {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX(), robot.getY()-100, time), next_action);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX(), rect.getY()-100, time));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX(), robot_shadow.getY()-100, time));
					moveYD = true;
				}

				break;
			}case 270:{

				if(movement.equalsIgnoreCase("F")) {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX()-100, robot.getY(), time), next_action);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX()-100, rect.getY(), time));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX()-100, robot_shadow.getY(), time));
					moveXR = true;
				} else {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX()+100, robot.getY(), time), next_action);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX()+100, rect.getY(), time));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX()+100, robot_shadow.getY(), time));
					moveXL = true;
				}

				break;
			}case -180:
			{

				if(movement.equalsIgnoreCase("F")) {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX(), robot.getY()+100, time), next_action);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX(), rect.getY()+100, time));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX(), robot_shadow.getY()+100, time));
					moveYU = true;
				} else{
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX(), robot.getY()-100, time), next_action);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX(), rect.getY()-100, time));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX(), robot_shadow.getY()-100, time));
					moveYD = true;
				}

				break;
			}case -90:
			{

				if(movement.equalsIgnoreCase("F")) {
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX()-100, robot.getY(), time), next_action);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX()-100, rect.getY(), time));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX()-100, robot_shadow.getY(), time));
					moveXR = true;
				} else{
					act_robot_move = new SequenceAction(Actions.moveTo(robot.getX()+100, robot.getY(), time), next_action);
					act_rect_move = new SequenceAction(Actions.moveTo(rect.getX()+100, rect.getY(), time));
					act_shadow_move = new SequenceAction(Actions.moveTo(robot_shadow.getX()+100, robot_shadow.getY(), time));
					moveXL = true;
				}

				break;
			}default:
				break;

		}

		robot.addAction(act_robot_move);
		rect.addAction(act_rect_move);
		robot_shadow.addAction(act_shadow_move);

	}

	private void playSound(String sound_name) {

		// The name is shown and also becomes the asset file name, sound_name plus .mp3 from
		// internal files.
		sound_label.setText(sound_name);

		// A new Timer per step, kept in sound_timer so reset can clear it and hide can stop it.
		sound_timer = new Timer();

		// After 3 s, whatever the clip's length, the label is cleared and the chain moves on.
		sound_timer.scheduleTask(new Timer.Task() {

			@Override
			public void run() {

				resetLabelSound();

				evidenceItem(current_action);
				doAction(current_action);

			}
		}, 3.0f);


		// The previous clip is disposed before the next one loads, so one Music object is held at
		// a time.
		if(sound != null) {
			sound.dispose();
		}
		sound = Gdx.audio.newMusic(Gdx.files.internal(sound_name+".mp3"));
		sound.play();
	}

	/**
	 * LED step. rate picks the blink: 0 ticks every 0.2 s, 1 every 0.4 s, and anything else ticks
	 * once. A Timer runs a task repeatCount+1 times, so rate 0 gives 10 ticks over 1.8 s and rate
	 * 1 gives 8 ticks over 2.8 s. Both finish inside the 3 s before the chain advances. led_name is
	 * only shown in led_label.
	 */
	private void activateLed(final int rate, String led_name) {

		float delay_main = 0;
		int num_time = 0;

		// Rate 3 has no case of its own and lands in default with 2 and any other value; the tick
		// task tells 3 apart.
		switch (rate) {
			case 0: {//FAST
				delay_main = 0.2f;
				num_time = 9;

				break;
			}case 1:{//SLOW
				delay_main = 0.4f;
				num_time = 7;
				break;
			}case 2:
			default:{//FISSO
				delay_main = 0.1f;
				num_time = 0;
				break;
			}

		}

		led_label.setText(led_name);

		count_timer_led = 0;
		Timer t_led = new Timer();

		// Starts at once with delay 0, then repeats every delay_main seconds num_time more times.
		t_led.scheduleTask(new Timer.Task() {

			@Override
			public void run() {

				// Rate 3 keeps the LED off on its single tick. Otherwise ticks alternate on and
				// off by the parity of count_timer_led. The counter starts at 0 for each step, so
				// every blink and the fixed light begin on.
				if(rate == 3) {
					led.setDrawable(skin_sim, "led_off");
				} else {
					if(count_timer_led % 2 == 0) {
						led.setDrawable(skin_sim, "led_on");
					} else {
						led.setDrawable(skin_sim, "led_off");
					}
				}

				count_timer_led++;
			}
		}, 0, delay_main, num_time
				);


		// As in playSound, the chain moves on after a fixed 3 s, whatever the blink did.
		led_timer = new Timer();

		led_timer.scheduleTask(new Timer.Task() {

			@Override
			public void run() {

				resetLabelImageLed();

				evidenceItem(current_action);
				doAction(current_action);

			}
		}, 3.0f);


	}

	/**
	 * Stops all running motions and waiting steps, puts robot, rect and shadow back at the stage
	 * centre, and clears the pan flags, scroll and side labels, so every test starts from the same
	 * state. initTest sets current_action, not this method.
	 */
	private void reset() {

		robot.clearActions();
		rect.clearActions();
		robot_shadow.clearActions();

		robot.setRotation(0);
		// Robot centre at half the stage width and 48 percent of the height below the top: with a
		// 720-high stage PERC_H is 7, so y is 720 - 336 = 384 less half the image height.
		rect.setPosition(STAGE_W/2-rect.getWidth()/2, STAGE_H-48*PERC_H-rect.getHeight()/2);
		robot.setPosition(STAGE_W/2-robot.getWidth()/2, STAGE_H-48*PERC_H-robot.getHeight()/2);
		robot_shadow.setPosition(STAGE_W/2-robot_shadow.getWidth()/2, STAGE_H-48*PERC_H-robot_shadow.getHeight()/2);
		robot_shadow.setOrigin(robot_shadow.getWidth()/2-8.0f, robot_shadow.getHeight()/2-10.0f);

		// clearActions also removed the shadow's spin, fade and scale, so they are added again
		// here.
		robot_shadow.addAction(Actions.forever(Actions.rotateBy(360.0f, 7.0f)));
		robot_shadow.addAction(Actions.alpha(0.2f));
		robot_shadow.addAction(Actions.scaleTo(0.7f, 0.7f));

		count_translate = 0;

		moveYD = false;
		moveYU = false;
		moveXL = false;
		moveXR = false;

		// The pane is laid out before scrolling so its content size is known when the scroll goes
		// back to the top.
		scrollPane_actions.layout();
		scrollPane_actions.setScrollPercentY(0);

		current_high = 0;

		// A sound or LED step still waiting on its timer is dropped, so only the restarted
		// chain runs.
		if(sound_timer != null) {
			sound_timer.clear();
		}

		if(led_timer != null) {
			led_timer.clear();
		}

		resetLabelSound();

		resetLabelImageLed();
	}

	private void resetLabelSound(){
		sound_label.setText("");
	}

	private void resetLabelImageLed(){
		led_label.setText("");
		led.setDrawable(skin_sim, "led_off");
	}

	private void evidenceItem(int index) {

		// The last step's callback calls this with the index one past the end; nothing changes
		// then.
		if(index >= actions.size()) {
			return;
		}

		// Every row is faded first, so only this one stays lit, also when a test restarts at 0.
		for(Table t : backs_yellow) {
			t.addAction(Actions.alpha(0.0f));
		}

		backs_yellow.get(index).addAction(Actions.alpha(1.0f));

		// From the second step on, the scroll moves by a fixed amount for the type of the row just
		// passed: m 130, s 93, anything else 90. With steps m, s, l, lighting step 1 scrolls to
		// 130 and step 2 to 223. Each index is lit once per run, so the sum follows the rows
		// passed.
		if(index != 0) {

			ActionRobot a = actions.get(index-1);

			float offset = 0;

			if(a.getType().equalsIgnoreCase("m")) {
				offset = 130;
			} else if(a.getType().equalsIgnoreCase("s")) {
				offset = 93;
			} else {
				offset = 90;
			}

			current_high += offset;

			scrollPane_actions.layout();
			scrollPane_actions.setScrollY(current_high);

		}

	}
	
	@Override
	public void render(float delta) {

		Gdx.gl.glClearColor( 0, 0, 0, 1f );

		Gdx.gl.glClear( GL20.GL_COLOR_BUFFER_BIT );
		
		// act with no argument advances all actions by the frame's delta time; this drives every
		// animation and callback in the step chain.
		stage.act();
		
		// Each set flag moves the camera 30 units per frame until count_translate reaches
		// CAMERA_H-30 = 930, which takes 31 frames and 930 units. The pan is counted in frames,
		// not seconds, so its speed follows the frame rate.
		if(moveYD) {
			camera.position.add(0, 30, 0);
			count_translate = count_translate + 30;
			if(count_translate >= CAMERA_H-30) {
				moveYD = false;
				count_translate = 0;
			}
		}
		
		if(moveYU) {
			camera.position.add(0, -30, 0);
			count_translate = count_translate + 30;
			if(count_translate >= CAMERA_H-30) {
				moveYU = false;
				count_translate = 0;
			}
		}
		
		if(moveXR) {
			camera.position.add(30, 0, 0);
			count_translate = count_translate + 30;
			if(count_translate >= CAMERA_H-30) {
				moveXR = false;
				count_translate = 0;
			}
		}
		
		if(moveXL) {
			camera.position.add(-30, 0, 0);
			count_translate = count_translate + 30;
			if(count_translate >= CAMERA_H-30) {
				moveXL = false;
				count_translate = 0;
			}
		}
		
		camera.update();
		game.batch.setProjectionMatrix(camera.combined);
		game.batch.begin();

		// Only the grid is drawn with camera; the stage draws through its own viewport afterwards,
		// so the actors stay in place over the panning grid.
		grid.draw(camera, game.batch);

		game.batch.end();

		game.batch.begin();

		stage.draw();

		game.batch.end();
	}

	@Override
	public void resize(int width, int height) {
		super.resize(width, height);

		// Only the viewport follows the new size; STAGE_W, STAGE_H and the layout keep the values
		// from show.
		viewport.update(width, height);
	}
	
	@Override
	public void hide() {
		// Frees what show created and stops the timers held in fields; show must run again before
		// this screen can render.
		super.hide();

		stage.dispose();
		elements_atlas.dispose();
		simulation_atlas.dispose();
		controls_atlas.dispose();
		skin_contr.dispose();
		skin_sim.dispose();
		skin_elem.dispose();
		background_tex.dispose();
		prog_self_atlas.dispose();
		skin_prog_self.dispose();
		back_stack_led_tex.dispose();
		back_stack_sound_tex.dispose();
		back_stack_action_tex.dispose();
		sim_smart_atlas.dispose();
		skin_sim_smart.dispose();
		grid_tex.dispose();
		myFont.dispose();
		font_sound_led.dispose();
		font_title.dispose();
		font_title2.dispose();
		font_title3.dispose();

		if(sound != null) {
			sound.dispose();
		}

		if(sound_timer != null) {
			sound_timer.stop();
		}

		if(led_timer != null) {
			led_timer.stop();
		}
	}

	/**
	 * Speeds 1 to 3 map to 4, 3 and 2 seconds; any other value, including 0 or a negative, gives 1
	 * second.
	 */
	private int getDuration(int coeff) {
		if(coeff==1)
			return 4;
		else if(coeff==2)
			return 3;
		else if(coeff==3)
			return 2;
		else
			return 1;
	}

	InputProcessor backProcessor = new InputAdapter(){
		@Override
		public boolean keyDown(int keycode) {
			// Returns false in every case, so the key event is never marked as handled.
			if((keycode == 131) || (keycode == Input.Keys.BACK)) {
				game.openProgrammingFromSimulation(false);
			}
			return false;
		}
	};
}
