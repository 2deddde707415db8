package org.egret.runtime.launcherInterface;

import android.content.ComponentCallbacks2;
import android.content.Context;

import java.util.HashMap;

import org.egret.runtime.component.device.MemoryUsageInfo;
import org.egret.runtime.core.AndroidNativePlayer;

/**
 * create the android native player,and run egret engine, 
 * that can manage the life cycle of player and page.
 */
public class NativePlayer implements INativePlayer {

    /**
     * Null until initAndSetCurrent runs, so the methods that dereference it throw
     * NullPointerException if called earlier.
     */
    private AndroidNativePlayer player;

    /**
     * create the android native player,and run egret engine
     * @param applicationContext the application context
     * @param game_options Start parameter
     */
    public void initAndSetCurrent(Context applicationContext, HashMap<String, String> game_options) {

        player = new AndroidNativePlayer(applicationContext, game_options);
        // Registers the new player as the current one; calling again replaces both this field and
        // the current player.
        AndroidNativePlayer.setCurrent(player);
    }
    /**
     * get Engine Page,to show on the container.
     * @return return the  frame layout of egret page
     */
    public Object getFrameLayout() {

        return player.frameLayout;
    }
    /**
     * clean the caches of game.
     */
    public void cleanGameCache() {

        player.cleanGameCache();
    }
    /**
     * pause the game	 
     */
    public void pause() {

        player.pause();
    }
    /**
     * resume game
     */
    public void resume() {

        player.resume();
    }

	/**
	 * set the game exiting statue 
	 */
	public void setGameExiting(boolean isExit) {
		if (isExit)
			player.markGameExiting();
		
	}

    /**
     * set runtime interface by name.
     * @param name interface name
     * @param nativeinterface interface java object
     */
    public void setRuntimeInterface(String name, INativeInterface nativeinterface) {

        // Static call on AndroidNativePlayer, so it works even before initAndSetCurrent has run.
        AndroidNativePlayer.setRuntimeInterface(name, nativeinterface);
    }

	/**
     * android  call a interface in egret core
     * @param name egret core interface name.
     * @param argument a string argument to send to engine.
     */
    public void callEgretInterface(String name, String argument) {

        AndroidNativePlayer.callEgretInterface(name, argument);
    }

    /**
     * get egret runtime versions.
     */
    @Override
    public String[] getRuntimeVersions() {
        
        return player.getRuntimeVersions();
    }

    @Override
    public void onTrimMemory(int level) {

        switch (level) {
            // Only these two levels trim memory; moderate, UI-hidden, background and other levels
            // fall to default and do nothing.
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:	
            	 MemoryUsageInfo.trimMemory();
                break;
            default:
                break;
        }
    }

}
