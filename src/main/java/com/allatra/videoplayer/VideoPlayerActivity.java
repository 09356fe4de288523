/*
 * Plays a fullscreen video from the URI in the "sources" extra and reports state and position back
 * through listeners collected from API. onCreate takes the proxy and listeners from API, then
 * doCreate builds the views, wires the MediaPlayer callbacks and starts playback. The nested
 * VideoView adds hooks around pause, start and seeking. The activity uses these to toggle the
 * progress bar and media controller and to report state changes, while a Handler loop reports the
 * position every 250 ms. Pausing and resuming the activity save and restore the position, and
 * onDestroy reports stopped and detaches from the proxy and API.
 */
package com.allatra.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class VideoPlayerActivity extends Activity implements VideoPlayer, API.OnActivityLifecycleListener {
    private static final String LOG_TAG = "Northwind";

    /**
     * Extends the platform VideoView to expose pause, start and seek events as Runnables and to
     * track whether a seek or buffering is in progress.
     */
    public static class VideoView extends android.widget.VideoView
    {
        public VideoView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setOnSeekStartListener(Runnable listener)
        {
            onSeekStart = listener;
        }
        public void setOnPauseListener(Runnable listener)
        {
            onPause = listener;
        }

        public void setOnStartListener(Runnable r) {
            onStart = r;
        }

        public void setOnSeekedToBufferedPlaceListener(Runnable onSeekedToBufferedPlace) {
            this.onSeekedToBufferedPlace = onSeekedToBufferedPlace;
        }

        /**
         * Skipped while a seek is under way, so neither the player nor the onPause hook runs until
         * onSeekComplete clears isSeeking.
         */
        @Override
        public void pause() {
            Log.i(LOG_TAG, "Video pause");

            if (!isSeeking) {
                Log.i(LOG_TAG, "Video do pause");
                super.pause();

                if (onPause != null) {
                    onPause.run();
                }
            }
        }

        @Override
        public void start() {
            Log.i(LOG_TAG, "Video started");

            super.start();

            if (onStart != null) {
                onStart.run();
            }
        }

        /**
         * Sets isSeeking before delegating, so pause calls made during the seek are ignored; the
         * onSeekStart hook, which here shows the progress bar, runs first.
         */
        @Override
        public void seekTo(int milliseconds)
        {
            isSeeking = true;
            if (onSeekStart != null) {
                onSeekStart.run();
            }

            super.seekTo(milliseconds);
        }

        /**
         * Not an override; the activity calls it from the MediaPlayer's seek-complete listener.
         * The hook runs only when no buffering is in progress; otherwise the BUFFERING_END info
         * hides the progress bar later.
         */
        public void onSeekComplete() {
            Log.i(LOG_TAG, "Video seeked");
            isSeeking = false;

            if (!isBuffering() && onSeekedToBufferedPlace != null) {
                onSeekedToBufferedPlace.run();
            }
        }

        private Runnable onSeekStart;
        private Runnable onSeekedToBufferedPlace;
        private Runnable onPause;
        private Runnable onStart;
        private boolean isSeeking;
        private boolean isBuffering;

        public boolean isBuffering() {
            return isBuffering;
        }

        /**
         * Set from MEDIA_INFO_BUFFERING_START and MEDIA_INFO_BUFFERING_END in the activity's info
         * listener.
         */
        public void setBuffering(boolean buffering) {
            isBuffering = buffering;
        }
    }

    @Override
    public void play()
    {
        videoView.start();

        // Report the position every 250 ms while playing; one loop, however often play is called
        if (reportPositionHandler != null) {
            return;
        }
        reportPositionHandler = new Handler();
        // Reposts itself every 250 ms until onDestroy removes it. A tick while not playing reports
        // nothing.
        reportPositionHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView.isPlaying()) {
                    reportPosition();
                }

                if (reportPositionHandler != null) {
                    reportPositionHandler.postDelayed(this, 250);
                }
            }
        });
    }

    @Override
    public void pause()
    {
        videoView.pause();
    }

    @Override
    public void stop()
    {
        // Finishing leads to onDestroy, which reports the stopped state.
        finish();
    }

    @Override
    public void setSubtitle(String s)
    {
        subtitlesView.setText(s);
    }

    @Override
    public void clearSubtitle()
    {
        subtitlesView.setText(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // These obtain calls return values only after API.playVideo has stored them, and each call
        // clears the stored value.
        videoPlayerActivityProxy =
                API.obtainVideoPlayerActivityProxy();

        // Until this call, the proxy returned by playVideo ignores every command.
        videoPlayerActivityProxy.onActivityCreated(this);
        API.onActivityLifecycleListeners.add(this);

        playbackStateChangedListener = API.obtainPlaybackStateChangedListener();
        positionChangedListener = API.obtainPositionChangedListener();

        String sources = getIntent().getExtras()
                .getString("sources");
        uri = Uri.parse(sources);

        doCreate();
    }

    /**
     * Also an API.OnActivityLifecycleListener method, so it runs from the platform lifecycle and
     * from API.onPause. It saves the position so onResume can seek back to it.
     */
    @Override
    public void onPause() {
        Log.i("MY", "Video onPause");
        pausePosition = videoView.getCurrentPosition();
        videoView.pause();
        super.onPause();
    }

    public void onClosePressed(View v)
    {
        finish();
    }

    /**
     * Acts only when onPause saved a position, then clears it so a resume without a pause does
     * nothing. The play call adds no second report loop, because the handler already exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i("MY", "Video onResume");
        if (pausePosition != null) {
            mc.show();
            videoView.seekTo(pausePosition);
            play();
            pausePosition = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Reports stopped unless that was already the last reported state.
        reportState(PlaybackState.PlaybackStateStopped);
        videoPlayerActivityProxy.onActivityDestroyed();
        API.onActivityLifecycleListeners.remove(this);
        // Removes the pending position tick; setting the field to null also stops a tick that is
        // running from reposting.
        reportPositionHandler.removeCallbacksAndMessages(null);
        reportPositionHandler = null;
        super.onDestroy();
    }

    // Resources are looked up by name at runtime
    protected void doCreate() {
        setContentView(getResources().getIdentifier("activity_video_player", "layout", getPackageName()));

        videoView = findViewById(
                getResources().getIdentifier("videoView", "id", getPackageName()));
        progressBar = findViewById(
                getResources().getIdentifier("progressBar", "id", getPackageName()));
        subtitlesView = findViewById(
                getResources().getIdentifier("subtitles", "id", getPackageName()));
        btnClose = findViewById(
                getResources().getIdentifier("btnClose", "id", getPackageName()));

        // Uses the longer screen side so subtitle sizes are the same in either orientation.
        placeSubtitles(
                getGreaterScreenDimension());

        mc = new ExtendedMediaController(this);
        mc.setAnchorView(videoView);
        mc.setMediaPlayer(videoView);
        videoView.setMediaController(mc);

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN);

        videoView.setOnSeekStartListener(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        videoView.setOnSeekedToBufferedPlaceListener(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });

        // Hides the progress bar shown before the first playback, and the close button. The
        // seek-complete and buffering listeners are set here because this callback hands over the
        // MediaPlayer.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                progressBar.setVisibility(View.GONE);
                btnClose.setVisibility(View.GONE);

                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                        videoView.onSeekComplete();
                    }
                });

                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {

                        switch (what) {
                            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                                videoView.setBuffering(true);
                                progressBar.setVisibility(View.VISIBLE);
                                break;

                            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                                videoView.setBuffering(false);
                                progressBar.setVisibility(View.GONE);
                                break;
                        }

                        // Returning false tells the platform the info event was not handled here.
                        return false;
                    }
                });
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.i(LOG_TAG, "Video error");
                // Reports the error first; the stopped report from onDestroy follows as a separate
                // change.
                reportState(PlaybackState.PlaybackStateError);
                finish();
                // Handled
                return true;
            }
        });

        // A real pause shows the media controller, which also shows the close button.
        videoView.setOnPauseListener(new Runnable() {
            public void run() {
                mc.show();
                reportState(PlaybackState.PlaybackStatePaused);
            }
        });

        videoView.setOnStartListener(new Runnable() {
            public void run() {
                reportState(PlaybackState.PlaybackStatePlaying);
            }
        });

        videoView.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Finishing on completion makes onDestroy report the stopped state.
                        finish();
                    }
                });

        // Show buffering progress for first playback
        progressBar.setVisibility(View.VISIBLE);

        videoView.setVideoURI(uri);
        play();
    }

    /**
     * Ties the close button to the controller: it shows whenever the controller shows, and it
     * hides with the controller only while the video plays, so it stays visible when paused.
     */
    private class ExtendedMediaController extends MediaController
    {
        public ExtendedMediaController(Context context) {
            super(context);
        }

        @Override
        public void show() {
            super.show();
            btnClose.setVisibility(View.VISIBLE);
        }

        @Override
        public void hide() {
            super.hide();
            if (videoView.isPlaying()) {
                btnClose.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For a 1920 by 1080 screen, longerSide is 1920, so the padding is (int)(1920 * 0.03) = 57 px
     * on each side and the text size is 1920 * 0.04 = 76.8 px.
     */
    private void placeSubtitles(int longerSide)
    {
        final float relPadding = 0.03f;
        int absPadding = (int)(longerSide * relPadding);
        subtitlesView.setPadding(
                absPadding,
                absPadding,
                absPadding,
                absPadding);

        subtitlesView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                longerSide * 0.04f);

        vAlignSubtitles(
                VAlign.BOTTOM);
    }

    /**
     * Calls the listener only when the state differs from the last one. currentState starts null,
     * so the first report always goes through. Two pauses in a row report Paused once.
     */
    private void reportState(PlaybackState state) {
        if (state != currentState) {
            playbackStateChangedListener.playbackStateChanged(state.getValue());
        }

        currentState = state;
    }

    /**
     * The position is in milliseconds, as VideoView.getCurrentPosition returns it.
     */
    private void reportPosition() {
        positionChangedListener.positionChanged(videoView.getCurrentPosition());
    }

    private enum VAlign {
        TOP,
        MIDDLE,
        BOTTOM
    }

    private void vAlignSubtitles(VAlign vAlign) {
        RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams)subtitlesView.getLayoutParams();

        switch (vAlign) {
            case BOTTOM:
            case MIDDLE:
            case TOP:
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                break;
            default:
                break;
        }
    }

    private int getGreaterScreenDimension()
    {
        DisplayMetrics m = getResources().
                getDisplayMetrics();

        return Math.max(
                m.widthPixels,
                m.heightPixels);
    }

    private API.PlaybackStateChangedListener playbackStateChangedListener;
    private API.PositionChangedListener positionChangedListener;
    private VideoPlayerActivityProxy videoPlayerActivityProxy;
    private VideoView videoView;
    private TextView subtitlesView;
    private Button btnClose;
    private ProgressBar progressBar;
    private MediaController mc;
    private Uri uri;
    private Integer pausePosition;
    private Handler reportPositionHandler;
    private PlaybackState currentState;

    /**
     * getValue gives the integer passed to the listener: -1 for Error, and 0 to 5 for the others.
     */
    public enum PlaybackState {
        PlaybackStateStopped(0),
        PlaybackStatePlaying(1),
        PlaybackStatePaused(2),
        PlaybackStateInterrupted(3),
        PlaybackStateSeekingForward(4),
        PlaybackStateSeekingBackward(5),
        PlaybackStateError(-1);

        private final int state;

        PlaybackState(int state) {
            this.state = state;
        }

        public int getValue() {
            return state;
        }
    }
}
