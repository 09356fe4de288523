/*
 * Drives the full-screen player activity end to end under Robolectric, with a plain activity
 * registered as the game's activity. Each test calls playVideo, records every reported state and
 * position in lists, then builds the player from the intent that call queued. Helpers act for the
 * device: prepare fires the prepared listener with a shadow MediaPlayer, seekAndLand completes a
 * seek, and idle advances the main looper clock. The states seen are 1 on start, 2 on pause, 0 on
 * teardown and -1 on a media error.
 */
package com.allatra.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    private static final String SOURCE = "https://example.org/film.mp4";

    /**
     * Every state the player reports, in order; the tests compare whole sequences.
     */
    private final List<Integer> states = new ArrayList<>();
    /**
     * Every reported playback position in milliseconds.
     */
    private final List<Integer> positions = new ArrayList<>();
    private Activity unity;
    private VideoPlayer proxy;
    private ActivityController<VideoPlayerActivity> controller;
    private VideoPlayerActivity player;
    private VideoPlayerActivity.VideoView videoView;
    /**
     * The player handed to the prepared listener; seek-complete and info events are fired on it,
     * so prepare must run before seekAndLand or those calls.
     */
    private MediaPlayer mediaPlayer;

    @Before
    public void callPlayVideo() {
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        // Only queues the player's start intent; the player activity does not exist until open
        // builds it.
        proxy = API.playVideo(SOURCE, states::add, positions::add);
    }

    /** Builds the player from the intent that Unity's activity started, as Android would. */
    private void open() {
        // getNextStartedActivity consumes the queued intent, so open works once per test.
        controller = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(unity).getNextStartedActivity()).setup();
        player = controller.get();
        videoView = player.findViewById(R.id.videoView);
    }

    private void prepare() {
        mediaPlayer = new MediaPlayer();
        DataSource source = DataSource.toDataSource(SOURCE);
        // Registering MediaInfo for the source lets the shadow accept it as a data source before
        // prepared fires.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo());
        shadowOf(mediaPlayer).doSetDataSource(source);
        video().getOnPreparedListener().onPrepared(mediaPlayer);
    }

    /** A seek that the device completes. */
    private void seekAndLand(int millis) {
        videoView.seekTo(millis);
        // Fires the seek-complete listener as a device would once the seek lands.
        shadowOf(mediaPlayer).invokeSeekCompleteListener();
    }

    private ShadowVideoView video() {
        return shadowOf(videoView);
    }

    private int visibility(int id) {
        return player.findViewById(id).getVisibility();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void close() {
        // Requires the player to be finishing already, then tears it down and checks that 0 is the
        // last state reported.
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(0, (int) states.get(states.size() - 1));
    }

    @After
    public void destroy() {
        // Skips tests that never opened the player or already destroyed it, so no activity
        // outlives its test.
        if (player != null && !player.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void playVideoOpensTheFullScreenPlayerAndPlays() {
        // peek leaves the intent queued for open.
        Intent started = shadowOf(unity).peekNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(SOURCE, started.getStringExtra("sources"));
        open();
        assertTrue(player.findViewById(R.id.root) instanceof RelativeLayout);
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, visibility(R.id.progressBar));
        assertEquals(View.VISIBLE, visibility(R.id.btnClose));
        assertEquals(SOURCE, video().getVideoURIString());
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        assertEquals(Arrays.asList(1), states);
    }

    @Test
    public void positionIsReportedEvery250MsWhilePlayingOnly() {
        open();
        prepare();
        seekAndLand(1500);
        positions.clear();
        idle(1000);
        // At 250 ms intervals, one second of looper time gives four reports, each at the landed
        // 1500 ms position.
        assertEquals(Arrays.asList(1500, 1500, 1500, 1500), positions);
        proxy.pause();
        idle(1000);
        // After pause, no more positions arrive.
        assertEquals(4, positions.size());
    }

    @Test
    public void onePositionLoopHoweverOftenPlayIsCalledEndedWithThePlayer() {
        open();
        // Calling play while already playing must not start a second loop: there are still four
        // reports per second.
        proxy.play();
        positions.clear();
        idle(1000);
        assertEquals(4, positions.size());
        controller.pause().stop().destroy();
        idle(10000);
        assertEquals(4, positions.size());
        // ZERO means the main looper has no task left scheduled after destroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void proxyCommandsReachThePlayerOnlyWhileItExists() {
        // Commands sent before the player exists are dropped: the subtitle stays empty and no
        // state is reported.
        proxy.pause();
        proxy.stop();
        proxy.setSubtitle("early");
        open();
        prepare();
        assertEquals("", ((TextView) player.findViewById(R.id.subtitles)).getText().toString());
        proxy.pause();
        // A second pause reports nothing new.
        proxy.pause();
        assertEquals(Arrays.asList(1, 2), states);
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
        assertEquals(View.VISIBLE, visibility(R.id.btnClose));
        proxy.play();
        proxy.stop();
        close();
        // After close the proxy's commands reach nothing, so the sequence still ends at 0.
        proxy.play();
        proxy.pause();
        // stop and the teardown in close add 2 and then 0.
        assertEquals(Arrays.asList(1, 2, 1, 2, 0), states);
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-mdpi")
    public void subtitlesShowAtTheBottomSizedByTheLongerSide() {
        open();
        proxy.setSubtitle("Hello");
        TextView subtitles = player.findViewById(R.id.subtitles);
        assertEquals("Hello", subtitles.getText().toString());
        // At mdpi one dp is one pixel, so the longer side is 1920 px; the expected 76.8 px text
        // size is 4% of it, and the 57 px bottom padding is 3% of it, 57.6, with the fraction
        // dropped.
        assertEquals(57, subtitles.getPaddingBottom());
        assertEquals(76.8f, subtitles.getTextSize(), 0.01f);
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) subtitles.getLayoutParams())
                .getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        proxy.clearSubtitle();
        assertEquals("", subtitles.getText().toString());
    }

    @Test
    public void closeButtonClosesThePlayer() {
        open();
        player.findViewById(R.id.btnClose).performClick();
        close();
    }

    @Test
    public void preparedHidesLoadingAndCompletionCloses() {
        open();
        prepare();
        assertEquals(View.GONE, visibility(R.id.progressBar));
        assertEquals(View.GONE, visibility(R.id.btnClose));
        // Completion closes the player just as the close button does.
        video().getOnCompletionListener().onCompletion(mediaPlayer);
        close();
    }

    @Test
    public void mediaErrorReportsErrorThenCloses() {
        open();
        // The error listener returns true, marking the error handled, and reports -1 before
        // closing.
        assertTrue(video().getOnErrorListener().onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertEquals(Arrays.asList(1, -1), states);
        close();
    }

    @Test
    public void seekAndBufferingShowTheProgressBarAndPauseDuringSeekIsIgnored() {
        open();
        prepare();
        ShadowMediaPlayer media = shadowOf(mediaPlayer);
        videoView.seekTo(1000);
        assertEquals(View.VISIBLE, visibility(R.id.progressBar));
        // A pause during a seek is ignored: no state 2 is reported and the video keeps playing.
        proxy.pause();
        assertEquals(Arrays.asList(1), states);
        assertTrue(videoView.isPlaying());
        media.invokeSeekCompleteListener();
        assertEquals(View.GONE, visibility(R.id.progressBar));
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(View.VISIBLE, visibility(R.id.progressBar));
        videoView.seekTo(2000);
        media.invokeSeekCompleteListener();
        // A seek landing while buffering leaves the progress bar up until buffering ends.
        assertEquals(View.VISIBLE, visibility(R.id.progressBar));
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(View.GONE, visibility(R.id.progressBar));
    }

    @Test
    public void closeButtonFollowsTheControllerButStaysWhilePaused() {
        open();
        prepare();
        proxy.pause();
        assertEquals(View.VISIBLE, visibility(R.id.btnClose));
        // While paused, the close button stays visible with no timeout.
        idle(3000);
        assertEquals(View.VISIBLE, visibility(R.id.btnClose));
        controller.pause().resume();
        // Resuming seeks back to the saved position; once that seek lands, playback goes on and
        // the button hides within three seconds.
        shadowOf(mediaPlayer).invokeSeekCompleteListener();
        assertEquals(View.VISIBLE, visibility(R.id.btnClose));
        idle(3000);
        assertEquals(View.GONE, visibility(R.id.btnClose));
    }

    @Test
    public void leavingKeepsThePositionAndComingBackSeeksThereAndPlays() {
        open();
        prepare();
        seekAndLand(4000);
        // Leaving the activity pauses playback and reports 2.
        controller.pause();
        assertEquals(Arrays.asList(1, 2), states);
        assertFalse(videoView.isPlaying());
        // Coming back reports 1, shows the loading bar and close button, and seeks to the kept
        // 4000 ms.
        controller.resume();
        assertEquals(Arrays.asList(1, 2, 1), states);
        assertEquals(View.VISIBLE, visibility(R.id.progressBar));
        assertEquals(View.VISIBLE, visibility(R.id.btnClose));
        assertEquals(4000, videoView.getCurrentPosition());
    }

    @Test
    public void unityPauseAndResumeReachTheOpenPlayerOnly() {
        open();
        prepare();
        seekAndLand(4000);
        // API.onPause and onResume act on the open player like leaving and returning.
        API.onPause();
        assertEquals(Arrays.asList(1, 2), states);
        API.onResume();
        assertEquals(Arrays.asList(1, 2, 1), states);
        assertEquals(View.VISIBLE, visibility(R.id.progressBar));
        assertEquals(4000, videoView.getCurrentPosition());
        proxy.stop();
        close();
        // Once the player is closed, these calls report nothing.
        API.onPause();
        API.onResume();
        assertEquals(0, (int) states.get(states.size() - 1));
    }
}
