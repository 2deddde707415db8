/*
 * Stand-in for the native game engine (script VM and renderer), which this project does not rebuild.
 * It runs no game: it keeps what the player tells it (options, paused, exiting, memory trims) and
 * passes interface calls between the player and the game's script.
 */
package org.egret.runtime.core;

import java.util.HashMap;

import org.egret.runtime.launcherInterface.INativeInterface;

public class GameEngine {

    public static final String VERSION = "0.0.0-stand-in";

    public static HashMap<String, String> options = null;
    public static boolean paused = false;
    public static boolean exiting = false;
    public static int trims = 0;

    private static HashMap<String, INativeInterface> scriptInterfaces = new HashMap<String, INativeInterface>();

    public static void start(HashMap<String, String> gameOptions) {
        options = gameOptions;
        paused = false;
        exiting = false;
    }

    public static void pause() {
        paused = true;
    }

    public static void resume() {
        paused = false;
    }

    public static void exit() {
        exiting = true;
    }

    /**
     * counts the requests: the stand-in holds nothing to free.
     */
    public static void trimMemory() {
        trims++;
    }

    /**
     * the game's script offers an interface by name.
     */
    public static void addScriptInterface(String name, INativeInterface scriptInterface) {
        scriptInterfaces.put(name, scriptInterface);
    }

    /**
     * the player calls an interface of the game's script; a name the script did not offer is ignored.
     */
    public static void callScriptInterface(String name, String argument) {
        INativeInterface scriptInterface = scriptInterfaces.get(name);
        if (scriptInterface != null) {
            scriptInterface.callback(argument);
        }
    }

    /**
     * the game's script calls an android interface.
     */
    public static void callRuntimeInterface(String name, String argument) {
        AndroidNativePlayer.callRuntimeInterface(name, argument);
    }
}
