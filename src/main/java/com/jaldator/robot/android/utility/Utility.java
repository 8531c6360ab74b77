/*
 * Singleton that keeps the ProgrammingSelf screen and the screen size in static fields, saves and
 * loads the sequence list as JSON in SharedPreferences, and builds font generators. The preference
 * methods reach storage through the Activity held by ContextApplication, so they throw if that
 * context was never set.
 */
package com.jaldator.robot.android.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.utils.Json;
import com.jaldator.robot.android.screen.ProgrammingSelf;

import java.util.ArrayList;

public class Utility {

    private static Utility mInstance;
    private static ProgrammingSelf progSelfScreen;
    private static int screen_width;
    private static int screen_height;

    private Utility() {}

    public static Utility getInstance(){
        if(mInstance == null) {
            mInstance = new Utility();
        }
        return mInstance;
    }

    public void setProgSelfScreen(ProgrammingSelf progSS) {
        progSelfScreen = progSS;
    }

    public ProgrammingSelf getProgSelfScreen() {
        return progSelfScreen;
    }

    /**
     * The whole list is written as one JSON string under key "array" in the private "my_pref"
     * file, replacing any earlier value; commit writes it before returning.
     */
    public void setArraySequences(ArrayList list) {
        SharedPreferences prefs = ContextApplication.getInstance().getContext().getSharedPreferences("my_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("array", new Json().toJson(list));
        ed.commit();
    }

    /**
     * A missing key yields the empty default, so the result is an empty list with no parsing;
     * otherwise each element is read back as SequenceRobot.
     */
    public ArrayList getArraySequences() {
        SharedPreferences savedPreff = ContextApplication.getInstance().getContext().getSharedPreferences("my_pref", Context.MODE_PRIVATE);
        String jsonList = savedPreff.getString("array", "");
        ArrayList listRet = new ArrayList();
        if(!jsonList.equalsIgnoreCase("")) {
            listRet.addAll(new Json().fromJson(ArrayList.class, SequenceRobot.class, jsonList));
        }
        return listRet;
    }

    public int getScreenHeight() {
        return screen_height;
    }

    public void setScreenHeight(int height) {
        this.screen_height = height;
    }

    public int getScreenWidth() {
        return screen_width;
    }

    public void setScreenWidth(int width) {
        this.screen_width = width;
    }

    /**
     * Each call opens a new generator on the bundled TTF asset, which the caller must dispose.
     */
    public FreeTypeFontGenerator getFontGenerator() {
        return new FreeTypeFontGenerator(Gdx.files.internal("Minecraftia-Regular.TTF"));
    }
}
