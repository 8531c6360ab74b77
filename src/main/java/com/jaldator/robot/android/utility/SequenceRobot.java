package com.jaldator.robot.android.utility;

import java.util.ArrayList;

/**
 * A saved sequence: its name and its actions. The no-argument constructor lets libGDX Json read it
 * back.
 */
public class SequenceRobot {

    String name;
    ArrayList<ActionRobot> actions = new ArrayList<ActionRobot>();

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setActions(ArrayList<ActionRobot> actions) {
        this.actions = actions;
    }

    public ArrayList<ActionRobot> getActions() {
        return this.actions;
    }

}
