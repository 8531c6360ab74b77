package com.jaldator.robot.android.stubs;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.jaldator.robot.android.AndroidLauncher;
import com.jaldator.robot.android.controls.CyberRobotMain;
import com.jaldator.robot.android.screen.RealTimeGyro;
import com.jaldator.robot.android.utility.ContextApplication;
import com.jaldator.robot.android.utility.Utility;
import com.jaldator.robot.android.utility.UtilityConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone that runs the app: Robolectric is the Android host, and this plays the
 * parts it lacks. It starts AndroidLauncher with the user's answers to the permission requests,
 * brings up the GL view with a GL that draws nothing, draws frames while keeping libGDX's and
 * Android's clocks together, passes touches and keys to the GL view, gives the surfaces the app
 * adds (the camera preview) their surface, has a back camera, an accelerometer and a media player
 * that knows the clips' lengths, and types into the text dialogs the app shows.
 */
public class Phone {

    public static final int WIDTH = 720;
    public static final int HEIGHT = 1280;
    static final long FRAME_MS = 20;

    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    public final ActivityController<AndroidLauncher> controller;
    public final AndroidLauncher launcher;
    public final CyberRobotMain game;
    private final AndroidGraphics graphics;
    private final GL10 gl10;
    /**
     * The robot near the phone, if any.
     */
    Robot robot;
    private final Set<View> surfaces = new HashSet<>();

    private Phone(ActivityController<AndroidLauncher> controller) {
        this.controller = controller;
        launcher = controller.get();
        game = (CyberRobotMain) launcher.getApplicationListener();
        graphics = (AndroidGraphics) launcher.getGraphics();
        gl10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, method, args) -> method.getName().equals("glGetString") ? "OpenGL ES 2.0" : answer(method.getReturnType()));
        graphics.setGL20((GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
                        int pname = (Integer) args[1];
                        ((IntBuffer) args[2]).put(0, pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS ? 1 : 0);
                        return null;
                    }
                    return answer(method.getReturnType());
                }));
        // The surface comes up: the game's create() and resize() run.
        graphics.onSurfaceChanged(gl10, WIDTH, HEIGHT);
    }

    private static Object answer(Class<?> type) {
        if (type == int.class) return 1;
        if (type == boolean.class) return false;
        if (type == float.class) return 0f;
        if (type == long.class) return 0L;
        if (type == String.class) return "";
        return null;
    }

    /**
     * Starts the app with Bluetooth on and every permission granted except those named.
     */
    public static Phone start(String... denied) {
        return start(true, denied);
    }

    public static Phone start(boolean bluetoothOn, String... denied) {
        newProcess();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        List<String> granted = new ArrayList<>(Arrays.asList(PERMISSIONS));
        granted.removeAll(Arrays.asList(denied));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted.toArray(new String[0]));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(denied);
        // Its back camera and accelerometer.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Its media player knows each clip's length (the sounds are under a second).
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(340, 0));
        Phone phone = new Phone(Robolectric.buildActivity(AndroidLauncher.class).setup());
        phone.frame();
        return phone;
    }

    /**
     * The user leaves the app and comes back to it: the game's pause and resume, as libGDX's GL
     * thread delivers them.
     */
    public void leaveAndReturn() {
        game.pause();
        game.resume();
        frame();
    }

    /**
     * The app starts in a new process: its static state is as the class loader leaves it.
     */
    private static void newProcess() {
        for (Class<?> c : new Class<?>[]{AndroidLauncher.class, ContextApplication.class, Utility.class,
                UtilityConnection.class, RealTimeGyro.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    try {
                        f.set(null, f.getType() == boolean.class ? false : f.getType() == int.class ? 0 : null);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Holds the phone with its top edge raised by pitch degrees from the horizontal and its left
     * edge lowered by roll degrees: the accelerometer reads gravity (m/s^2) on the phone's axes.
     */
    public void hold(double pitch, double roll) {
        double g = SensorManager.GRAVITY_EARTH;
        double p = Math.toRadians(pitch);
        double r = Math.toRadians(roll);
        SensorManager sensors = sensorManager();
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer)
                .setValues(new float[]{(float) (g * Math.sin(r)), (float) (g * Math.sin(p) * Math.cos(r)), (float) (g * Math.cos(p) * Math.cos(r))})
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .build());
        frame();
    }

    /**
     * Drags one actor onto another: down on the first, then slowly towards where the second shows
     * (it may move once the drag begins), and up on it.
     */
    public void drag(Actor from, Actor to) {
        Vector2 start = screenPoint(from);
        long down = SystemClock.uptimeMillis();
        dispatch(down, MotionEvent.ACTION_DOWN, start.x, start.y);
        Vector2 end = start;
        for (int i = 1; i <= 20; i++) {
            end = screenPoint(to);

            dispatch(down, MotionEvent.ACTION_MOVE, start.x + (end.x - start.x) * i / 20, start.y + (end.y - start.y) * i / 20);
        }
        dispatch(down, MotionEvent.ACTION_UP, end.x, end.y);
    }

    /**
     * A quick swipe of the finger from one screen point to another.
     */
    public void swipe(float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        dispatch(down, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 5; i++) {
            dispatch(down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
        }
        dispatch(down, MotionEvent.ACTION_UP, x2, y2);
    }

    /**
     * Types text into the text dialog the app shows and confirms it.
     */
    public void typeText(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        frame();
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public void pressBack() {
        graphics.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        graphics.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        frame();
    }

    /**
     * A surface view the app adds beside the GL view gets its surface.
     */
    private void createSurfaces() {
        ViewGroup content = launcher.findViewById(android.R.id.content);
        for (int i = 0; content != null && i < content.getChildCount(); i++) {
            View view = content.getChildAt(i);
            if (view instanceof SurfaceView && view != graphics.getView() && surfaces.add(view)) {
                SurfaceHolder holder = ((SurfaceView) view).getHolder();
                for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
            }
        }
    }

    public Screen screen() {
        return game.getScreen();
    }

    /**
     * Draws one frame, then lets the frame's time pass on Android's main looper and in real time.
     */
    public void frame() {
        graphics.onDrawFrame(gl10);
        createSurfaces();
        if (robot != null) {
            robot.tick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
        try {
            Thread.sleep(FRAME_MS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public void run(float seconds) {
        for (long t = 0; t < seconds * 1000; t += FRAME_MS) {
            frame();
        }
    }

    /**
     * Touches an actor of the screen showing now where it shows: its centre, or else the nearest
     * point of it on the screen that no other actor covers.
     */
    public void touchDown(Actor actor) {
        touch(actor, MotionEvent.ACTION_DOWN);
    }

    public void touchUp(Actor actor) {
        touch(actor, MotionEvent.ACTION_UP);
    }

    public void tap(Actor actor) {
        touchDown(actor);
        touchUp(actor);
    }

    private void touch(Actor actor, int action) {
        Vector2 at = screenPoint(actor);
        dispatch(SystemClock.uptimeMillis(), action, at.x, at.y);
    }

    private static Vector2 screenPoint(Actor actor) {
        float[] fractions = {0.5f, 0.35f, 0.65f, 0.2f, 0.8f, 0.08f, 0.92f};
        Stage stage = actor.getStage();
        for (float fy : fractions) {
            for (float fx : fractions) {
                Vector2 at = actor.localToStageCoordinates(new Vector2(actor.getWidth() * fx, actor.getHeight() * fy));
                boolean onScreen = at.x >= 0 && at.y >= 0 && at.x <= stage.getWidth() && at.y <= stage.getHeight();
                Actor hit = stage.hit(at.x, at.y, true);
                if (onScreen && hit != null && actor.isAscendantOf(hit)) {
                    return stage.stageToScreenCoordinates(at);
                }
            }
        }
        return stage.stageToScreenCoordinates(
                actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
    }

    private void dispatch(long downTime, int action, float x, float y) {
        graphics.getView().dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
        frame();
    }

    /**
     * A field of the screen showing now (or of any object), as the screen holds it.
     */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }
}
