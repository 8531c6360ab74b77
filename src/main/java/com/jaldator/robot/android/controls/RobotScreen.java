package com.jaldator.robot.android.controls;

import com.badlogic.gdx.Screen;

/**
 * Base of the app's screens: each one is made with the game that shows it.
 */
public abstract class RobotScreen implements Screen {

    public RobotScreen(CyberRobotMain game) {
    }

    @Override
    public void show() {
    }

    @Override
    public void render(float delta) {
    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void hide() {
    }

    @Override
    public void dispose() {
    }
}
