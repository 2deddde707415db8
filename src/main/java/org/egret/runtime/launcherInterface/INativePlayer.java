/*
 * The calls a launcher makes on the native player: start it and make it current, show its page,
 * pass on pause, resume, exit and memory trims, clear the game cache, and exchange named interface
 * calls with the game's script.
 */
package org.egret.runtime.launcherInterface;

import android.content.Context;

import java.util.HashMap;

/**
 * the launcher's view of the native player.
 */
public interface INativePlayer {

    void initAndSetCurrent(Context applicationContext, HashMap<String, String> game_options);

    Object getFrameLayout();

    void cleanGameCache();

    void pause();

    void resume();

    void setGameExiting(boolean isExit);

    void setRuntimeInterface(String name, INativeInterface nativeinterface);

    void callEgretInterface(String name, String argument);

    String[] getRuntimeVersions();

    void onTrimMemory(int level);
}
