/*
 * Runs VideoView under Robolectric on the page of a launched LauncherActivity, and plays two
 * outside parts: the engine, which builds the view and records what it reports, and the device,
 * which raises surface callbacks and runs the main looper. Each test checks the view's reports to
 * its OnVideoStateListener as ordered state, size and volume events plus a count of position
 * reports, and its effects on the page, the audio stream and the shadow decoder. The decoder's
 * shadow is caught when the view creates it, so tests can read its data source or fire its
 * completion.
 */
package org.egret.runtime.component.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.egret.runtime.core.AndroidNativePlayer;
import org.egret.runtime.launcherInterface.LauncherActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {

    /** A decoder that reports a 1920x1080 video, for the size rules. */
    @Implements(MediaPlayer.class)
    public static class ShadowFullHdMediaPlayer extends ShadowMediaPlayer {
        @Implementation
        protected int getVideoWidth() {
            return 1920;
        }

        @Implementation
        protected int getVideoHeight() {
            return 1080;
        }
    }

    /** Records what the view reports, as the engine's listener would; positions come from the Timer's thread. */
    static class Recorder implements VideoView.OnVideoStateListener {
        /**
         * Events are kept in arrival order; last() reads the newest, which is what most assertions
         * check after each control call.
         */
        final List<String> events = new ArrayList<String>();
        /**
         * Only counted, not stored, because positions keep arriving; volatile so the test's
         * polling loop on the main thread sees increments made on the Timer's thread.
         */
        volatile int positions = 0;

        /**
         * Synchronized on the recorder so adds from the Timer's thread and reads through last() do
         * not interleave on the list.
         */
        public synchronized void onStateChanged(int playerId, int state) {
            events.add("state " + state);
        }

        public synchronized void onVideoSizeChanged2(int playerId, int width, int height) {
            events.add("size " + width + "x" + height);
        }

        public void onPositionChanged(int playerId, int value) {
            positions++;
        }

        public synchronized void onVolumeChanged(int playerId, int value, int duration, int maxVolume) {
            events.add("volume " + value + " " + duration + " " + maxVolume);
        }

        synchronized String last() {
            return events.get(events.size() - 1);
        }
    }

    private final Recorder listener = new Recorder();
    /**
     * One Timer per test instance, handed to the view in setup and cancelled in stopTimer so its
     * thread stops reporting once the test ends.
     */
    private final Timer timer = new Timer();
    private Context context;
    private FrameLayout page;
    private VideoView videoView;
    private ShadowMediaPlayer decoder;

    @Before
    public void putVideoOnThePage() {
        // Every data source gets MediaInfo(10000, 0): a 10000 ms duration and no preparation
        // delay, which is where the 10000 in the expected volume events comes from.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Each new MediaPlayer replaces the field, so decoder is always the shadow of the player
        // the view created last.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> decoder = shadow);
        // Setup runs the activity's onCreate, which starts the player and makes it current, so
        // getCurrent below returns the player whose page is on screen.
        Robolectric.buildActivity(LauncherActivity.class).setup();

        // The engine's part, as the README shows it.
        AndroidNativePlayer player = AndroidNativePlayer.getCurrent();
        page = player.frameLayout;
        context = page.getContext();
        videoView = new VideoView(context, 1, timer, player, page);
        page.addView(videoView);
        videoView.setOnCompletionListener(listener);
        // Left 10, top 20, width 320, height 180; laysOutTheVideo checks these margins at once and
        // the size only after the looper has run layout.
        videoView.setDefaultLayout(10, 20, 320, 180);
    }

    @After
    public void stopTimer() {
        timer.cancel();
    }

    /** The device's part: the view's surface appears or goes. */
    private void surface(boolean created) {
        // The fake holder keeps the callbacks the view registered; calling each one is how the
        // test makes the surface appear or go, then idle runs whatever the view posted in
        // response.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(videoView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
        idle();
    }

    private String videoFile() throws IOException {
        // A real file is needed because errorsGoToTheListenerElseTheDialog uses a missing path as
        // its failure case.
        File file = new File(context.getFilesDir(), "clip.mp4");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] { 0, 0, 0, 24 });
        out.close();
        return file.getAbsolutePath();
    }

    /**
     * The view is told to start before its surface exists; callers then expect isPlaying as soon
     * as surface(true) returns.
     */
    private void playFile() throws IOException {
        videoView.setVideoFileName(videoFile());
        videoView.start();
        surface(true);
    }

    private void idle() {
        // Runs every task queued on the main looper, including work the view and the decoder
        // shadow post there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsFileAssetAndUrl() throws Exception {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        playFile();
        assertTrue(videoView.isPlaying());
        // Waits up to 500 × 10 ms, 5 seconds in all, for the first position report from the
        // Timer's thread, stopping early once one arrives.
        for (int i = 0; i < 500 && listener.positions == 0; i++) {
            Thread.sleep(10);
        }
        // The first report is the volume: the music stream's current volume, the 10000 ms duration
        // from the media info, and the stream's maximum; the second is state 1, playing.
        assertEquals("volume " + audio.getStreamVolume(AudioManager.STREAM_MUSIC) + " 10000 "
                + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), listener.events.get(0));
        assertEquals("state 1", listener.events.get(1));
        assertTrue(listener.positions > 0);

        // A URL relative to the remote one, right after a file.
        videoView.setRemoteURL("http://localhost/videos/");
        videoView.setVideoURL("Intro.mp4");
        videoView.start();
        idle();
        assertTrue(videoView.isPlaying());
        assertEquals(DataSource.toDataSource(context, Uri.parse("http://localhost/videos/Intro.mp4")),
                decoder.getDataSource());
        // An upper-case scheme with a query is expected to reach the decoder exactly as given, not
        // joined to the remote URL, and without a start call in between.
        videoView.setVideoURL("HTTPS://localhost/Outro.mp4?Id=A");
        idle();
        assertEquals(DataSource.toDataSource(context, Uri.parse("HTTPS://localhost/Outro.mp4?Id=A")),
                decoder.getDataSource());

        // A name under "assets/" is expected to open and play like the file and URLs before it.
        videoView.setVideoFileName("assets/clip.mp4");
        videoView.start();
        idle();
        assertTrue(videoView.isPlaying());
    }

    @Test
    public void controlsReportTheirStates() throws IOException {
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0);
        // A touch before any video is open.
        videoView.onTouchEvent(up);
        playFile();
        videoView.pause();
        // The states the tests expect: 1 playing, 2 paused, 3 stopped, 4 completed, 5 after a seek
        // or restart, 7 after the error dialog is dismissed.
        assertEquals("state 2", listener.last());
        videoView.seekTo(3000);
        idle();
        assertEquals("state 5", listener.last());
        videoView.resumePlayback();
        assertEquals("state 1", listener.last());

        // Robolectric's SystemClock.sleep advances the fake clock by 2000 ms without real waiting,
        // so the position is past 2000 before the restart.
        SystemClock.sleep(2000);
        int reports = listener.events.size();
        videoView.restartPlayback();
        idle();
        assertTrue(videoView.isPlaying());
        assertTrue(videoView.getCurrentPosition() < 2000);
        // A restart must add exactly one event, and that event is state 5 rather than state 1.
        assertEquals(reports + 1, listener.events.size());
        assertEquals("state 5", listener.last());

        // Each touch on a playing video toggles it: the first pauses (state 2), the second resumes
        // (state 1).
        videoView.onTouchEvent(up);
        assertEquals("state 2", listener.last());
        videoView.onTouchEvent(up);
        assertEquals("state 1", listener.last());

        decoder.invokeCompletionListener();
        assertEquals("state 4", listener.last());
        videoView.resumePlayback();
        ((Button) ReflectionHelpers.getField(videoView, "closeButton")).performClick();
        assertEquals("state 4", listener.last());

        videoView.start();
        videoView.stopPlayback();
        assertEquals("state 3", listener.last());
        assertFalse(videoView.isPlaying());
    }

    @Test
    @Config(shadows = ShadowFullHdMediaPlayer.class)
    public void laysOutTheVideo() throws IOException {
        // Margins are set at once from the default layout, while width and height are only known
        // after idle runs measure and layout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        idle();
        assertEquals(320, videoView.getWidth());
        assertEquals(180, videoView.getHeight());

        videoView.setDefaultLayout(0, 0, 800, 600);
        videoView.setKeepRatio(true);
        // With keep-ratio, 1920x1080 fits the 800x600 box as 800 wide and 800 × 1080 / 1920 = 450
        // high, centred with top margin (600 − 450) / 2 = 75.
        playFile();
        params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        assertEquals(800, videoView.getMeasuredWidth());
        assertEquals(450, videoView.getMeasuredHeight());
        assertEquals(75, params.topMargin);

        // A width and height of 0 make the view take the video's own 1920x1080, while the left
        // margin of 30 still applies.
        videoView.setDefaultLayout(30, 40, 0, 0);
        idle();
        assertEquals(1920, videoView.getWidth());
        assertEquals(1080, videoView.getHeight());
        assertEquals(30, ((FrameLayout.LayoutParams) videoView.getLayoutParams()).leftMargin);

        // The same ratio as the video's fills the whole screen.
        videoView.setFullScreen(true, 1280, 720);
        idle();
        assertEquals(View.INVISIBLE, page.getChildAt(0).getVisibility());
        assertEquals(1280, videoView.getWidth());
        assertEquals(720, videoView.getHeight());
        assertEquals(0, ((FrameLayout.LayoutParams) videoView.getLayoutParams()).leftMargin);

        videoView.setFullScreen(false, 0, 0);
        // Leaving full screen is expected to show the engine's surface again at once, without
        // running the looper.
        assertEquals(View.VISIBLE, page.getChildAt(0).getVisibility());
    }

    @Test
    public void volumeChangeOfItsOwnIsNotEchoed() throws IOException {
        playFile();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The view's own volume call sets the music stream directly.
        videoView.setVideoVolume(5);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        int reports = listener.events.size();
        // A volume broadcast right after the view's own change must add no report.
        context.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle();
        assertEquals(reports, listener.events.size());
        // A change made outside the view is reported with the new value 3 and the 10000 ms
        // duration.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        context.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle();
        assertTrue(listener.last().startsWith("volume 3 10000 "));
    }

    @Test
    public void errorsGoToTheListenerElseTheDialog() {
        final List<Integer> handled = new ArrayList<Integer>();
        videoView.setOnErrorListener((player, what, extra) -> handled.add(what));
        // The surface exists first, so setting the file name alone is expected to open it and
        // fail, without a start call.
        surface(true);
        videoView.setVideoFileName("/no/such/clip.mp4");
        assertEquals(1, handled.size());
        assertEquals(MediaPlayer.MEDIA_ERROR_UNKNOWN, (int) handled.get(0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With no error listener, the failure must show a dialog using the platform's VideoView
        // strings, and clicking its button reports state 7 once the looper runs.
        videoView.setOnErrorListener(null);
        videoView.setVideoFileName("/no/such/clip.mp4");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(android.R.string.VideoView_error_title), shadowOf(dialog).getTitle());
        assertEquals(context.getString(android.R.string.VideoView_error_text_unknown), shadowOf(dialog).getMessage());
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(android.R.string.VideoView_error_button), button.getText().toString());
        button.performClick();
        idle();
        assertEquals("state 7", listener.last());
    }

    @Test
    public void playsOnWhenShownAgain() throws IOException {
        playFile();
        // The fake clock moves 1500 ms on; hiding the view and destroying its surface must stop
        // playback.
        SystemClock.sleep(1500);
        videoView.setVisibility(View.INVISIBLE);
        surface(false);
        assertFalse(videoView.isPlaying());

        videoView.setVisibility(View.VISIBLE);
        surface(true);
        assertTrue(videoView.isPlaying());
        // Shown again, playback must continue from at least 1500 ms rather than from the start.
        assertTrue(videoView.getCurrentPosition() >= 1500);
    }
}
