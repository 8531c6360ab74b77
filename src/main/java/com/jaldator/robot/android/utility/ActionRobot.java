/*
 * Plain data holder for one robot action: a type, a drawable name, a movement type, a speed and an
 * index, each read and written only through matching getters and setters.
 */
package com.jaldator.robot.android.utility;

public class ActionRobot {

    String type;
    String drawable;
    String type_mov;
    int speed;
    int index;

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public void setTypeMov(String type_mov) {
        this.type_mov = type_mov;
    }

    public String getTypeMov() {
        return this.type_mov;
    }

    public void setDrawable(String drawable) {
        this.drawable = drawable;
    }

    public String getDrawable() {
        return this.drawable;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getSpeed() {
        return this.speed;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }

}
