/*
 * Keeps the app's account and display preferences in memory and moves them to and from the private
 * "settings" SharedPreferences file. Load reads every field, with a default for a first run.
 * updateLoginPassword writes only the account fields and save writes only the display and
 * behaviour flags, so each writer leaves the other's keys as they were.
 */
package com.evtavik.evtavik_map;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
    String Login;
    String Password;
    boolean Logged;
    long id;
    boolean screenOn;
    boolean showPOI;
    boolean rotateMap;
    boolean TTSenable;
    boolean AutoStartUSB;
    boolean AutoStartAC;
    int Router;
    /**
     * Base address of the server; requests go to Server + "l/….php".
     */
    String Server;

    App app;
    /**
     * Needs the App object, whose getSharedPreferences all three methods use.
     */
    Settings(App application){
        this.app=application;
    }

    void Load() {
        SharedPreferences mSettings;
        mSettings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        Login = mSettings.getString("login", "guest");
        Password = mSettings.getString("password", "123456");
        Logged = mSettings.getBoolean("logged", false);
        id = mSettings.getLong("id", 0);
        screenOn = mSettings.getBoolean("screenon", true);
        showPOI = mSettings.getBoolean("showPOI", true);
        rotateMap = mSettings.getBoolean("rotateMap", true);
        TTSenable = mSettings.getBoolean("TTSenable", true);
        AutoStartAC = mSettings.getBoolean("AutoStartAC", false);
        AutoStartUSB = mSettings.getBoolean("AutoStartUSB", false);
        // The router choice defaults to RouteManager's OSRM constant, so a stored value uses the
        // same numbering as that class.
        Router = mSettings.getInt("Router", RouteManager.OSRM);
        Server = mSettings.getString("server", "https://maps.example/app/");
    }

    void updateLoginPassword() {
        SharedPreferences mSettings;
        mSettings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString("login", Login);
        editor.putString("password", Password);
        editor.putBoolean("logged", Logged);
        editor.putLong("id", id);
        // apply queues the write in the background and returns at once, while the fields already
        // hold the new values.
        editor.apply();
    }

    void save() {
        SharedPreferences mSettings;
        mSettings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean("showPOI", showPOI);
        editor.putBoolean("rotateMap", rotateMap);
        editor.putBoolean("screenon", screenOn);
        editor.putBoolean("TTSenable", TTSenable);
        editor.putBoolean("AutoStartAC", AutoStartAC);
        editor.putBoolean("AutoStartUSB", AutoStartUSB);
        editor.putInt("Router", Router);
        editor.apply();
    }
}
