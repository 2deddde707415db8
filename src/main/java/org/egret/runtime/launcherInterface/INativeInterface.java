package org.egret.runtime.launcherInterface;

/**
 * an android interface that the game's script calls by name.
 */
public interface INativeInterface {

    /**
     * called when the game's script calls this interface.
     * @param message the argument of the script
     */
    void callback(String message);
}
