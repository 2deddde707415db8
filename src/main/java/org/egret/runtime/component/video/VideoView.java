/*
 * Plays one video through an Android MediaPlayer drawn on this SurfaceView inside a FrameLayout,
 * and reports events to an OnVideoStateListener tagged with playerId. A source set by
 * setVideoFileName or setVideoURL goes through setVideoUri to openVideo, which builds a player
 * only once the surface exists, so surfaceCreated often does the real open and surfaceDestroyed
 * tears it down. currentState tracks what the player has reached and targetState what the caller
 * asked for, so a start or seek requested before preparation is replayed in the prepared callback.
 * layoutVideo turns the default or full-screen rectangle into a display size and margins that
 * onMeasure reads. While playing, a shared Timer runs ProgressTimerTask to push positions, and a
 * broadcast receiver forwards system volume changes.
 */
package org.egret.runtime.component.video;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.egret.runtime.core.AndroidNativePlayer;

/**
 * Implements MediaPlayerControl so the MediaController built in openVideo can call start, pause,
 * seekTo and the query methods here.
 */
public class VideoView extends SurfaceView implements MediaController.MediaPlayerControl {
    private String tag = "VideoView";
    private Uri videoUri;
    /**
     * volume and maxVolume mirror the system music stream, not a per-player level; duration is
     * cached in milliseconds, with -1 meaning not yet known.
     */
    private int volume = 0, duration, maxVolume = 0;
    /**
     * A seek in milliseconds held until the player can accept it; 0 means no pending seek.
     */
    private int seekPosition;
    private MediaPlayer.OnPreparedListener preparedListener; 
    /**
     * currentState is what the player has actually reached, while targetState is the last request
     * from start or pause, applied when preparation finishes.
     */
    private int currentState = STATE_IDLE;
    private int targetState = STATE_IDLE;
    private SurfaceHolder surfaceHolder = null;
    private MediaPlayer mediaPlayer = null;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int bufferPercent;
    private MediaController mediaController = null;
    private MediaPlayer.OnErrorListener errorListener;
    private Button closeButton;
    
    protected Context context = null;
    protected FrameLayout frameLayout = null;
    /**
     * Rectangle used when not full screen; updateLayout and onMeasure fall back to it.
     */
    protected int defaultLeft = 0;
    protected int defaultTop = 0;
    protected int defaultWidth = 0;
    protected int defaultHeight = 0;
    /**
     * Results of layoutVideo: the view's offset in the FrameLayout and the size it measures itself
     * to.
     */
    protected int marginLeft = 0;
    protected int marginTop = 0;
    protected int displayWidth = 0;
    protected int displayHeight = 0;
    protected boolean fullScreen = false;
    /**
     * Set by setVideoVolume so the broadcast caused by this view's own change is swallowed once
     * instead of being reported back.
     */
    protected boolean ignoreVolumeEvent = false;
    protected int fullWidth = 0;
    protected int fullHeight = 0;
    
    private int playerId =0;
    /**
     * Base prepended by setVideoURL to URLs that lack an http or https scheme.
     */
    private String remoteUrl = null;
    private OnVideoStateListener listener;
    private VolumeChangeReceiver volumeReceiver = null;
    /**
     * The Timer is shared and owned by the caller; start schedules progress tasks on it.
     */
    private WeakReference<Timer>  timerRef = null;
    /**
     * At most one live task: start cancels the previous one before scheduling another.
     */
    private ProgressTimerTask  progressTask = null;
    
    /**
     * Set when the view is hidden mid-playback so that showing it again restarts play.
     */
    private boolean wasPlayingBeforeHidden = false;
    
    /**
     * The volume receiver is registered here. closeMediaPlayer and stopPlayback unregister it and
     * null the field; openVideo registers it again with each new player.
     */
    public VideoView(Context ctx, int playerId,Timer timer, AndroidNativePlayer nativePlayer, FrameLayout frameLayout){
        super(ctx);
        this.playerId = playerId;
        this.context = ctx;
        this.frameLayout = frameLayout;
        initView();
        // timerRef is still null during construction, so the weak reference is created on every
        // construction.
        if(timerRef == null)
            timerRef = new WeakReference<Timer>(timer);
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("android.media.VOLUME_CHANGED_ACTION"); // 监听声音
        // Because volumeReceiver is already set, openVideo skips a second registration for the
        // first player.
        volumeReceiver = new VolumeChangeReceiver();
        context.registerReceiver(volumeReceiver, localIntentFilter);
    }
    
    /**
     * Each callback carries playerId so one listener can serve several views; onStateChanged
     * receives 0 ready, 1 playing, 2 paused, 3 stopped, 4 complete, 5 seek complete or 7 error.
     */
    public interface OnVideoStateListener {
        void onStateChanged(int playerId, int state);
        void onVideoSizeChanged2(int playerId, int width, int height);
        void onPositionChanged(int playerId, int value);
        void onVolumeChanged(int playerId, int value,int duration, int maxVolume);

    }
    
    /**
     * Inner class so it can read and clear the outer view's volume fields and flag.
     */
    class VolumeChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                // Refreshes the cached level first; outside a playback state getVideoVolume leaves
                // the last cached value in place.
                getVideoVolume();
                // One flag absorbs exactly one broadcast, after which later changes, such as
                // hardware key presses, are reported again.
                if (ignoreVolumeEvent) {
                    ignoreVolumeEvent = false;
                } else {
                    listener.onVolumeChanged(playerId, volume, duration, maxVolume);
                }
            }
        }
    }
    
    public void setRemoteURL(String url){
        this.remoteUrl = url;
    }
    
    /**
     * Ignores the parent's measure specs: once the video size is known it uses the size computed
     * by layoutVideo, otherwise the default size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(videoWidth != 0 && videoHeight != 0){
            setMeasuredDimension(displayWidth, displayHeight);
        }else{
            setMeasuredDimension(defaultWidth, defaultHeight);
        }
    }

    /**
     * Applies the rectangle at once, even while full screen; the next updateLayout restores
     * whichever mode is set.
     */
    public void setDefaultLayout(int left, int top, int width, int height) {
        defaultLeft = left;
        defaultTop = top;
        defaultWidth = width;
        defaultHeight = height;
        layoutVideo(defaultLeft, defaultTop, defaultWidth, defaultHeight);
    }

    public void setFullScreen(boolean fullScreen,int fullWidth, int fullHeight) {
        // Layout is redone only when the mode flips; a zero width or height keeps the previously
        // stored full-screen size.
        if(this.fullScreen != fullScreen){
            this.fullScreen = fullScreen;
            if(fullWidth != 0 && fullHeight != 0){
                this.fullWidth = fullWidth;
                this.fullHeight = fullHeight;
            }
            updateLayout();
        }
        
        // Runs on every call, not only when the mode changes: the layout's first child is hidden
        // while full screen and shown otherwise.
        if (fullScreen) {
            frameLayout.getChildAt(0).setVisibility(SurfaceView.INVISIBLE);
        } else {
            frameLayout.getChildAt(0).setVisibility(SurfaceView.VISIBLE);
        }
    }
    
    @Override
    public void setVisibility(int visibility) {
        // remember playback state when hidden, resume when shown again
        if (visibility == INVISIBLE) {
            // isPlaying is false when no player exists, so hiding an idle view records false and
            // later showing it does nothing.
            wasPlayingBeforeHidden = isPlaying();
            if (wasPlayingBeforeHidden) {
                seekPosition = getCurrentPosition();
            }
        } else if (wasPlayingBeforeHidden) {
            start();
            wasPlayingBeforeHidden = false;
        }
        super.setVisibility(visibility);
    }
    private void initView(){
        videoWidth = 0;
        videoHeight = 0;
        // This callback drives opening and closing the player as the surface appears and
        // disappears.
        getHolder().addCallback(surfaceCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        currentState = STATE_IDLE;
        targetState = STATE_IDLE;
    } 
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_MASK strips the pointer index, so a lift of any finger counts as a tap.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            if(isPlaying()){
                pause();
            }else if(currentState == STATE_PAUSED ){
                resumePlayback();
            }
        }
        
        if (mediaController != null)
            mediaController.show();
        // Consuming every event keeps the gesture coming to this view, so the ACTION_UP arrives.
        return true;
    }
    
    /**
     * Together with videoUri these pick one of three sources: an asset (isAssetPath true, filePath
     * relative to the assets folder), a local file (absolute filePath) or a URI (filePath null).
     */
    private String filePath = null;
    private boolean isAssetPath = false;
    /**
     * The "assets/" prefix is dropped, so "assets/clips/intro.mp4" opens "clips/intro.mp4" from
     * the asset manager; any name not starting with "/" is treated as an asset, and names starting
     * with "/" are opened as files.
     */
    public void setVideoFileName(String fileName){
        if(fileName.startsWith("assets/"))
            fileName = fileName.substring("assets/".length());
        
        if(fileName.startsWith("/")){
            filePath = fileName;
            isAssetPath = false;
            setVideoUri(Uri.parse(fileName), null);
        }
        else{
            filePath = fileName;
            isAssetPath = true;
            setVideoUri(Uri.parse(fileName), null);
        }

    }

    public void setVideoURL(String url){
        String lowerUrl = url.toLowerCase();
        // A URL without an http or https scheme, in any case, is appended to remoteUrl. The URL
        // itself keeps its case.
        if(lowerUrl.indexOf("http://") != 0 && lowerUrl.indexOf("https://") != 0){
            url = this.remoteUrl + url;
            
        }
        // Clearing both file fields makes openVideo use setDataSource with videoUri.
        filePath = null;
        isAssetPath = false;
        setVideoUri(Uri.parse(url), null);
    }

    /**
     * Resets the pending seek and the known video size, so layout falls back to the default
     * rectangle until the new video reports its size. If no surface exists yet, openVideo returns
     * at once and surfaceCreated opens the source later.
     */
    private void setVideoUri(Uri uri, Map<String, String> headers) {
        videoUri = uri;
        seekPosition = 0;
        videoWidth = 0;
        videoHeight = 0;
        openVideo();
        requestLayout();
        invalidate();
    }
    
    /**
     * Stops and frees the player but, unlike closeMediaPlayer, leaves the volume receiver
     * registered and the controller in place.
     */
    public void release(){
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            targetState = STATE_IDLE;

            if (progressTask != null)
                progressTask.cancel();
        }
    }
    
    private void openVideo() {
        // Both a surface and a source are required; for asset playback only filePath matters.
        if (surfaceHolder == null || (isAssetPath ? (filePath == null) : (videoUri == null))) {
            return;
        }
        Log.i(tag,"java openVideo");
        // Asks a music player listening for this broadcast to pause before video audio begins.
        Intent i = new Intent("com.android.music.musicservicecommand");     
        i.putExtra("command", "pause");
        context.sendBroadcast(i);
        // Passing false keeps targetState, so a start requested before this open still takes
        // effect after preparation. closeMediaPlayer also unregisters the volume receiver, which
        // is why it may be registered again below.
        closeMediaPlayer(false);
        try {
            // closeMediaPlayer leaves mediaPlayer null, so a fresh player, controller and close
            // button are built on every open.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(preparedInternalListener);
                mediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
                mediaPlayer.setOnCompletionListener(completionListener);
                mediaPlayer.setOnErrorListener(errorInternalListener);
                mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
                mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
                // Safe because the guard above returned when surfaceHolder was null.
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setScreenOnWhilePlaying(true);
                if (volumeReceiver == null) {
                    volumeReceiver = new VolumeChangeReceiver();
                    context.registerReceiver(volumeReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
                }
                
                mediaController = new MediaController(context);
                mediaController.setMediaPlayer(this);
                mediaController.setEnabled(true);
                mediaController.setAnchorView(this);
                mediaController.show();
                
                closeButton = new Button(context);
                FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                buttonParams.gravity = Gravity.RIGHT;
                buttonParams.topMargin = 20;
                buttonParams.rightMargin = 20;
                closeButton.setWidth(150);
                closeButton.setHeight(150);
                closeButton.setText("X");
                closeButton.setTextColor(Color.WHITE);
                // mutate gives this button its own drawable state, so making the background
                // transparent does not affect other views sharing that drawable.
                closeButton.getBackground().mutate().setAlpha(0);
                mediaController.addView(closeButton,buttonParams);
                
                closeButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // Leaves full screen (storing a 1x1 full size if the mode flips), shrinks
                        // the view to 1x1 at the top left, rewinds while paused, and then reports
                        // code 4, the same code as natural completion.
                        setFullScreen(false, 1, 1);
                        layoutVideo(0,0,1,1);
                        pause();
                        seekTo(0);
                        listener.onStateChanged(playerId, 4); // complete
                    }
                });

            }
            // -1 makes getDuration query the new player once it is ready.
            duration = -1;
            bufferPercent = 0;
            if(isAssetPath){
                // openFd throws an IOException for an asset stored compressed, which lands in the
                // catch below.
                AssetFileDescriptor afd = context.getAssets().openFd(filePath);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows closing the descriptor as soon as setDataSource returns.
                afd.close();
            }
            else if(filePath == null){
                mediaPlayer.setDataSource(context, videoUri);
            }
            else{
                File f = new File(filePath);
                FileInputStream fis = new FileInputStream(f);
                mediaPlayer.setDataSource(fis.getFD());
                fis.close();
            }
            // Returns immediately; preparedInternalListener runs when the player is ready, and
            // until then the PREPARING state keeps every playback call from touching the player.
            mediaPlayer.prepareAsync();
            currentState = STATE_PREPARING;
        } catch (IOException ex) {
            Log.w(tag, "Unable to open content: " + videoUri, ex);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            // Open failures go through the same handler as player errors, so callers see one error
            // path.
            errorInternalListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0); 
        } catch (IllegalArgumentException ex) {
            Log.w(tag, "Unable to open content: " + videoUri, ex);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            errorInternalListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } 
    }
    private boolean keepRatio = false;
    public void setKeepRatio(boolean keepRatio){
        this.keepRatio = keepRatio;
        updateLayout();
    }

    /**
     * Re-applies whichever rectangle matches the current mode; called when the mode, the ratio
     * setting or the known video size changes.
     */
    public void updateLayout() {
        if(fullScreen) {
            layoutVideo(0,0,fullWidth,fullHeight);
        } else {
            layoutVideo(defaultLeft, defaultTop, defaultWidth, defaultHeight);
        }
    }
    
    /**
     * Example with keepRatio on: a 1920x1080 video in a 1000x1000 box at (0,0) takes the first
     * branch, giving 1000x562 (1080*1000/1920 = 562 after integer division) with marginTop
     * (1000-562)/2 = 219 and marginLeft 0.
     */
    public void layoutVideo (int left, int top, int width, int height) {
        // Before the video size is known the rectangle is stored as given; onMeasure still uses
        // the default size in that case.
        if (videoWidth == 0 || videoHeight == 0) {
            marginLeft = left;
            marginTop = top;
            displayWidth = width;
            displayHeight = height;
        } else {
            if (width != 0 && height != 0) {
                if (keepRatio) {
                    // Cross-multiplying compares the video's aspect ratio with the box's without
                    // division: if the video is relatively wider, width is the limit.
                    if (videoWidth * height > videoHeight * width) {
                        displayWidth = width;
                        displayHeight = videoHeight * width / videoWidth;
                    } else {
                        displayWidth = videoWidth * height / videoHeight;
                        displayHeight = height;
                    }
                    marginLeft = (width - displayWidth) / 2 + left;
                    marginTop = (height - displayHeight) / 2 + top;                    
                } else {
                    marginLeft = left;
                    marginTop = top;
                    displayWidth = width;
                    displayHeight = height;
                }

            } else {
                marginLeft = left;
                marginTop = top;
                displayWidth = videoWidth;
                displayHeight = videoHeight;
            }

        }
        // The buffer gets the display size; the layout params only place the view by margins from
        // the parent's top left corner, and onMeasure supplies the size.
        getHolder().setFixedSize(displayWidth, displayHeight);
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        videoParams.leftMargin = marginLeft;
        videoParams.topMargin = marginTop;
        videoParams.gravity = Gravity.TOP | Gravity.LEFT;
        setLayoutParams(videoParams);
    }
    MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (listener != null) {
                listener.onStateChanged(playerId, 5); // seek complete
            }
        }
    };
    
    /**
     * The player's getters are read instead of the arguments; the holder is sized to the native
     * video but layout is not redone here, so the display rectangle changes only at the next
     * updateLayout.
     */
    protected MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            if (videoWidth != 0 && videoHeight != 0) {
                getHolder().setFixedSize(videoWidth, videoHeight);
            }
            if (listener != null) {
                listener.onVideoSizeChanged2(playerId,videoWidth,videoHeight);
            }
        }
    };
    
    MediaPlayer.OnPreparedListener preparedInternalListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            currentState = STATE_PREPARED;
            if (preparedListener != null) {
                // The external listener receives the view's player field rather than the callback
                // argument.
                preparedListener.onPrepared(mediaPlayer);
            }
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            // The player is now in a playback state, so seekTo seeks right away and clears
            // seekPosition.
            if (seekPosition != 0) {
                seekTo(seekPosition);
            }
            if (videoWidth != 0 && videoHeight != 0) {
                updateLayout();
            }
            // Applies a start requested before preparation finished.
            if (targetState == STATE_PLAYING){
                start();
            }

            // When playback auto-starts, start already reported playing, so ready and the size are
            // reported only when playback does not start here.
            if (listener != null && targetState != STATE_PLAYING) {
                listener.onVideoSizeChanged2(playerId,videoWidth,videoHeight);
                listener.onStateChanged(playerId, 0); // ready
            }
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // STATE_END still counts as a playback state, so start can play again from the end.
            currentState = STATE_END;
            targetState = STATE_END;
            if (listener != null) {
                listener.onStateChanged(playerId, 4); // complete
            }
        }
    };
    
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }
    
    /**
     * Despite the name, this sets the listener for every state, size, position and volume
     * callback.
     */
    public void setOnCompletionListener(OnVideoStateListener l) {
        listener = l;
    }
    
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        errorListener = l;
    }

    private MediaPlayer.OnErrorListener errorInternalListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
            Log.d(tag, "Error: " + framework_err + "," + impl_err);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;

            /* If an error handler has been supplied, use it and finish. */
            if (errorListener != null) {
                // A supplied handler returning true suppresses the dialog and with it the code 7
                // report.
                if (errorListener.onError(mediaPlayer, framework_err, impl_err)) {
                    return true;
                }
            }

            /* Otherwise, pop up an error dialog so the user knows that
             * something bad has happened. Only try and pop up the dialog
             * if we're attached to a window. When we're going away and no
             * longer have a window, don't bother showing the user an error.
             */
            if (getWindowToken() != null) {
                // Message, title and button text are looked up by name among the platform's own
                // string resources.
                Resources r = context.getResources();
                int messageId;

                if (framework_err == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
                    messageId = r.getIdentifier("VideoView_error_text_invalid_progressive_playback", "string", "android");
                } else {
                    messageId = r.getIdentifier("VideoView_error_text_unknown", "string", "android");
                }
                
                int titleId = r.getIdentifier("VideoView_error_title", "string", "android");
                int buttonId = r.getIdentifier("VideoView_error_button", "string", "android");

                // The dialog cannot be cancelled, so the state listener hears about the error only
                // when its button is pressed.
                new AlertDialog.Builder(context)
                        .setTitle(r.getString(titleId))
                        .setMessage(messageId)
                        .setPositiveButton(r.getString(buttonId),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        /* Inform the state listener that playback failed. */
                                        if (listener != null) {
                                            listener.onStateChanged(playerId, 7); // error
                                        }
                                    }
                                })
                        .setCancelable(false)
                        .show();
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        }
    };

    private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // Only stored; the MediaController reads it through getBufferPercentage.
            bufferPercent = percent;
            Log.i(tag, "java-buffering=" + bufferPercent);
        }
    };

    /**
     * reset is true when the surface is destroyed, forgetting what the caller wanted; openVideo
     * passes false to keep targetState across a reopen.
     */
    private void closeMediaPlayer(boolean reset) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            if (reset) {
                targetState = STATE_IDLE;
            }
            if (progressTask != null)
                progressTask.cancel();
            
            // Once unregistered here the field is null, so openVideo registers a new receiver for
            // the next player.
            if(volumeReceiver!= null){
                context.unregisterReceiver(volumeReceiver);
                volumeReceiver = null;
            }
            
            mediaController= null;
        }

    }

    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // When playback is wanted and the surface matches the video size, a pending seek is
            // applied.
            boolean isValidState = (targetState == STATE_PLAYING);
            boolean hasValidSize = (videoWidth == w && videoHeight == h);
            if (mediaPlayer != null && isValidState && hasValidSize) {
                if (seekPosition != 0) {
                    seekTo(seekPosition);
                }
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Sources set before the surface existed are opened here.
            surfaceHolder = holder;
            openVideo();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Clearing the holder first makes any openVideo call return until a new surface is
            // created.
            surfaceHolder = null;
            closeMediaPlayer(true);
        }
    };
    
    /**
     * These internal values are separate from the codes sent to the listener: STATE_PAUSED is 4
     * here, while the listener's 4 means complete.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_END = 5;

    /**
     * True for PREPARED, PLAYING, PAUSED and END with a live player.
     */
    public boolean isInPlaybackState() {
        return (mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE && currentState != STATE_PREPARING);
    }

    @Override
    public void start() {
        // When not ready, only targetState is recorded and the prepared callback starts playback
        // later.
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
            
            if (listener != null) {
                // Refreshes the cached duration and volumes so the volume report below carries
                // current values.
                getDuration();
                getVideoVolume();
                getVideoMaxVolume();
                
                if(progressTask != null)
                    progressTask.cancel();
                progressTask = new ProgressTimerTask(mediaPlayer);
                // First run is immediate, then every 20 ms, about 50 position reports per second
                // until cancelled.
                timerRef.get().schedule(progressTask, 0, 20);
                listener.onVolumeChanged(playerId,volume,duration,maxVolume);
                listener.onStateChanged(playerId, 1); // playing
            }
        }
        targetState = STATE_PLAYING;
    }

    /**
     * Runs on the Timer's background thread, so onPositionChanged is called off the UI thread.
     */
    public class ProgressTimerTask extends TimerTask{
        private WeakReference<MediaPlayer> playerRef;
        protected ProgressTimerTask(MediaPlayer player){
            playerRef = new WeakReference<MediaPlayer>(player);
        }
        @Override
        public void run() {
            // The weak reference only decides whether to report; the position itself comes from
            // the view's current player through getCurrentPosition, which returns 0 outside a
            // playback state.
            if(playerRef != null && playerRef.get() != null){
                int position = getCurrentPosition();
                
                if (listener != null) {                
                    listener.onPositionChanged(playerId, position);
                }
                
            }else{
                Log.i(tag,"playerRef.get() == null");
            }
        }
    }
    
    @Override
    public void pause() {
        // A player that is prepared but not playing is not paused here, yet targetState still
        // becomes PAUSED, so the prepared callback will not auto-start. The progress task is not
        // cancelled and keeps reporting positions.
        if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                int position = getCurrentPosition();
                currentState = STATE_PAUSED;
                
                if (listener != null) {                
                    listener.onPositionChanged(playerId, position);
                    listener.onStateChanged(playerId, 2); // paused
                }
            }
        }
        targetState = STATE_PAUSED;
    }
    
    /**
     * The volume receiver is always unregistered, but the player is released and code 3 reported
     * only if it is actually playing; a paused player stays as it is.
     */
    public void stopPlayback() {
        if(volumeReceiver!= null){
            context.unregisterReceiver(volumeReceiver);
            volumeReceiver = null;
        }
        if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                release();
                if (listener != null) {                
                    listener.onStateChanged(playerId, 3); // stopped
                }
            }

        }
    }

    public void resumePlayback() {
        if (isInPlaybackState()) {
            // Resumes without rescheduling the progress task, since pause left it running.
            if (currentState == STATE_PAUSED) {
                mediaPlayer.getCurrentPosition();
                mediaPlayer.start();
                currentState = STATE_PLAYING;
                targetState = STATE_PLAYING;
                if (listener != null) {
                    listener.onStateChanged(playerId, 1); // playing
                }
            } else if (currentState == STATE_PREPARED) {
                start();
            }
        }
    }

    /**
     * Rewinds and plays without notifying the listener and without scheduling progress reports.
     */
    public void restartPlayback() {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            currentState = STATE_PLAYING;
            targetState = STATE_PLAYING;
        }
    }
    // cache duration for faster access
    @Override
    public int getDuration() {
        if (isInPlaybackState()) {
            if (duration > 0) {
                return duration;
            }
            duration = mediaPlayer.getDuration();
            return duration;
        }
        duration = -1;
        return duration;
    }

    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }
    /**
     * Reads the system music stream level, shared with other apps; outside a playback state the
     * last cached value is returned.
     */
    public int getVideoVolume() {
        if (isInPlaybackState()) {
            AudioManager audioManager =  (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            volume = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );

        }
        return volume;
    }
    public int getVideoMaxVolume() {
        if (isInPlaybackState()) {
            AudioManager audioManager =  (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            maxVolume = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );

        }
        return maxVolume;
    }

    /**
     * value is a stream index from 0 up to getVideoMaxVolume; flags of 0 change the level without
     * showing the system volume UI. Outside a playback state the call does nothing.
     */
    public void setVideoVolume(int value) {
        if (isInPlaybackState()) {
            AudioManager audioManager =  (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            volume = value;
            ignoreVolumeEvent = true;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    }

    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            seekPosition = 0;
        } else {
            seekPosition = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return (isInPlaybackState() && mediaPlayer.isPlaying());
    }

    @Override
    public int getBufferPercentage() {
        if (mediaPlayer != null) {
            return bufferPercent;
        }
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }
}
