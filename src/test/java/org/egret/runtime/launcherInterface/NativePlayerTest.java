/*
 * Drives a NativePlayer through LauncherActivity under Robolectric and checks each launcher call
 * against what GameEngine keeps: the start options, the paused and exiting flags, the trim count
 * and the script interfaces. A fresh activity is set up before each test, so the engine has always
 * just been started and the page shown. GameEngine's fields are static and outlive a single test,
 * which is why the trim test compares against a count read first instead of zero.
 */
package org.egret.runtime.launcherInterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.egret.runtime.core.AndroidNativePlayer;
import org.egret.runtime.core.GameEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NativePlayerTest {

    private ActivityController<LauncherActivity> controller;
    private LauncherActivity activity;

    @Before
    public void startLauncher() {
        // setup runs create, start and resume, so the engine has been started and is not paused
        // when a test begins.
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void startShowsThePageAndStartsTheEngine() {
        FrameLayout page = (FrameLayout) activity.nativePlayer.getFrameLayout();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(page, content.getChildAt(0));
        // Child 0 of the page is the SurfaceView the AndroidNativePlayer constructor adds before
        // starting the engine.
        assertTrue(page.getChildAt(0) instanceof SurfaceView);
        assertSame(page, AndroidNativePlayer.getCurrent().frameLayout);
        assertEquals("http://localhost/game/index.html", GameEngine.options.get("gameUrl"));
        assertFalse(GameEngine.paused);
    }

    @Test
    public void lifeCyclePausesAndResumesTheGame() {
        controller.pause();
        assertTrue(GameEngine.paused);
        controller.resume();
        assertFalse(GameEngine.paused);
    }

    @Test
    public void setGameExitingMarksTheGame() {
        // Every start resets exiting to false, so this holds even after an earlier test marked the
        // game exiting.
        assertFalse(GameEngine.exiting);
        activity.nativePlayer.setGameExiting(true);
        assertTrue(GameEngine.exiting);
    }

    @Test
    public void cleanGameCacheDeletesOnlyInsideTheGameFolder() throws IOException {
        File game = new File(activity.getCacheDir(), "game");
        File nested = new File(game, "res/img");
        // A nested folder with a file, a file directly in "game", and a file beside "game" in the
        // cache folder.
        assertTrue(nested.mkdirs());
        assertTrue(new File(nested, "a.png").createNewFile());
        assertTrue(new File(game, "index.js").createNewFile());
        File beside = new File(activity.getCacheDir(), "other.txt");
        assertTrue(beside.createNewFile());

        activity.nativePlayer.cleanGameCache();

        // The "game" folder itself stays, now empty, and the file beside it is untouched.
        assertEquals(0, game.list().length);
        assertTrue(beside.exists());
    }

    @Test
    public void runtimeInterfaceIsCalledByTheGameScript() {
        final List<String> messages = new ArrayList<String>();
        activity.nativePlayer.setRuntimeInterface("share", new INativeInterface() {
            @Override
            public void callback(String message) {
                messages.add(message);
            }
        });
        GameEngine.callRuntimeInterface("share", "score=3");
        // An unknown name is logged and dropped, so only the "share" call reaches the callback.
        GameEngine.callRuntimeInterface("unknown", "score=4");
        assertEquals(1, messages.size());
        assertEquals("score=3", messages.get(0));
    }

    @Test
    public void callEgretInterfaceReachesTheGameScript() {
        final List<String> messages = new ArrayList<String>();
        GameEngine.addScriptInterface("onBack", new INativeInterface() {
            @Override
            public void callback(String message) {
                messages.add(message);
            }
        });
        // The call goes through GameEngine.callScriptInterface to the interface the script added
        // under "onBack".
        activity.nativePlayer.callEgretInterface("onBack", "pressed");
        assertEquals(1, messages.size());
        assertEquals("pressed", messages.get(0));
    }

    @Test
    public void runtimeVersionsAreTheRuntimesAndTheEngines() {
        assertArrayEquals(new String[] { AndroidNativePlayer.VERSION, GameEngine.VERSION },
                activity.nativePlayer.getRuntimeVersions());
    }

    @Test
    public void onlyLowAndCriticalMemoryTrim() {
        int trims = GameEngine.trims;
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertEquals(trims, GameEngine.trims);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(trims + 2, GameEngine.trims);
    }
}
