/*
 * The libGDX game object: it holds the sprite batch and the phone services the screens use, starts
 * on the main menu and switches between screens. The programming screen is kept in a field, so a
 * screen shown after it can go back to the same instance with its list intact. Opening programming
 * or self-learning builds a new instance each time, and disposeProgrammingSelf disposes of it and
 * drops the reference.
 */
package com.jaldator.robot.android.controls;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.jaldator.robot.android.camera.DeviceCameraControl;
import com.jaldator.robot.android.camera2.DeviceCamera2Control;
import com.jaldator.robot.android.screen.MainMenu;
import com.jaldator.robot.android.screen.ProgrammingSelf;

public class CyberRobotMain extends Game {

    /**
     * Made in create rather than in the constructor, because GL resources need the GL context
     * libGDX only has ready by then; it is null before.
     */
    public SpriteBatch batch;
    public ActionResolver actionResolver;
    public DeviceCameraControl deviceCameraControl;
    public DeviceCamera2Control deviceCamera2Control;

    /**
     * The programming or self-learning screen; kept so the Simulation can return to it.
     */
    private ProgrammingSelf programmingSelf;

    public CyberRobotMain(ActionResolver actionResolver, DeviceCameraControl deviceCameraControl, DeviceCamera2Control deviceCamera2Control) {
        this.actionResolver = actionResolver;
        this.deviceCameraControl = deviceCameraControl;
        this.deviceCamera2Control = deviceCamera2Control;
    }

    @Override
    public void create() {
        batch = new SpriteBatch();
        setScreen(new MainMenu(this));
    }

    public void openProgramming() {
        // The mode code "P" is for programming and "S" for self-learning; ProgrammingSelf acts on
        // it.
        openProgrammingSelf("P");
    }

    public void openSelfLearning() {
        openProgrammingSelf("S");
    }

    private void openProgrammingSelf(String mode_code) {
        // The new screen is stored before it is shown, so a screen switched to from it can already
        // find it.
        programmingSelf = new ProgrammingSelf(this, mode_code, deviceCameraControl, deviceCamera2Control);
        setScreen(programmingSelf);
    }

    /**
     * Shows the same programming screen again; with start true it plays its list on the robot.
     */
    public void openProgrammingFromSimulation(boolean start) {
        // Shows the stored instance again, so its list and state are as the user left them.
        setScreen(programmingSelf);
        if (start) {
            programmingSelf.start();
        }
    }

    /**
     * Expects a programming screen to be held; clearing the field afterwards leaves the game with
     * no reference to the disposed screen.
     */
    public void disposeProgrammingSelf() {
        programmingSelf.dispose();
        programmingSelf = null;
    }
}
