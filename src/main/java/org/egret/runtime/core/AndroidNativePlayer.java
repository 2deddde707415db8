package org.egret.runtime.core;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.File;
import java.util.HashMap;

import org.egret.runtime.launcherInterface.INativeInterface;

/**
 * build the game page and run the engine in it.
 */
public class AndroidNativePlayer {

    /**
     * the runtime's own version, the same as the pom's.
     */
    public static final String VERSION = "1.0.0";

    private static final String TAG = "AndroidNativePlayer";

    /**
     * Only one player is current: setCurrent replaces it, and getCurrent gives null until one is
     * set.
     */
    private static AndroidNativePlayer current = null;

    /**
     * Static, so it is shared by every player; setting a name again replaces its earlier
     * interface.
     */
    private static HashMap<String, INativeInterface> runtimeInterfaces = new HashMap<String, INativeInterface>();

    /**
     * the game page; child 0 is the engine's surface.
     */
    public FrameLayout frameLayout;

    private Context context;

    public AndroidNativePlayer(Context context, HashMap<String, String> options) {

        this.context = context;
        frameLayout = new FrameLayout(context);
        // Added before any other view, so the engine's surface is child 0 and later views sit
        // above it.
        frameLayout.addView(new SurfaceView(context));
        GameEngine.start(options);
    }

    public static void setCurrent(AndroidNativePlayer player) {

        current = player;
    }

    public static AndroidNativePlayer getCurrent() {

        return current;
    }

    public void pause() {

        GameEngine.pause();
    }

    public void resume() {

        GameEngine.resume();
    }

    public void markGameExiting() {

        GameEngine.exit();
    }

    /**
     * delete all files and folders inside the cache folder "game", and nothing else.
     */
    public void cleanGameCache() {

        deleteContents(new File(context.getCacheDir(), "game"));
    }

    private static void deleteContents(File folder) {

        // listFiles gives null for a missing folder or a plain file, which also ends the recursion
        // at files.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Contents go first, because File.delete fails on a folder that is not empty.
            deleteContents(file);
            file.delete();
        }
    }

    public static void setRuntimeInterface(String name, INativeInterface nativeInterface) {

        runtimeInterfaces.put(name, nativeInterface);
    }

    /**
     * the engine calls this when the game's script calls an android interface.
     */
    static void callRuntimeInterface(String name, String argument) {

        INativeInterface nativeInterface = runtimeInterfaces.get(name);
        // A name nobody set is logged and dropped; the caller gets no error.
        if (nativeInterface == null) {
            Log.w(TAG, "no runtime interface named " + name);
            return;
        }
        nativeInterface.callback(argument);
    }

    /**
     * hand name and argument to the engine, which passes them to the game's script.
     */
    public static void callEgretInterface(String name, String argument) {

        GameEngine.callScriptInterface(name, argument);
    }

    public String[] getRuntimeVersions() {

        // The runtime's version first, then the engine's.
        return new String[] { VERSION, GameEngine.VERSION };
    }
}
