package org.egret.runtime.launcherInterface;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.util.HashMap;

/**
 * The launcher's part, as a launcher app does it: start the player, show its page and hand it the
 * life cycle.
 */
public class LauncherActivity extends Activity {

    public NativePlayer nativePlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HashMap<String, String> options = new HashMap<String, String>();
        options.put("gameUrl", "http://localhost/game/index.html");
        nativePlayer = new NativePlayer();
        // getFrameLayout is read only after this call.
        nativePlayer.initAndSetCurrent(getApplicationContext(), options);
        // getFrameLayout returns Object, so the cast is needed.
        setContentView((View) nativePlayer.getFrameLayout());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // GameEngine.paused follows these calls, as NativePlayerTest checks.
        nativePlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativePlayer.resume();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Every level is passed on; the player decides which ones trim.
        nativePlayer.onTrimMemory(level);
    }
}
