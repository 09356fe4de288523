package com.allatra.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The start: does Unity's part, and no more, under Robolectric, the Android stand-in. It is no
 * test and asserts nothing; the README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoExample {
    @Test
    public void run() {
        String source = System.getProperty("video.source", "https://example.org/film.mp4");
        String subtitle = System.getProperty("video.subtitle", "Hello from Unity");

        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        VideoPlayer player = API.playVideo(source,
                state -> System.out.println("state " + state),
                position -> System.out.println("position " + position));

        // Android builds the activity that Unity's activity started; the device prepares the video.
        ActivityController<VideoPlayerActivity> android = Robolectric.buildActivity(
                VideoPlayerActivity.class, shadowOf(unity).getNextStartedActivity()).setup();
        VideoPlayerActivity activity = android.get();
        VideoPlayerActivity.VideoView videoView = activity.findViewById(R.id.videoView);
        shadowOf(videoView).getOnPreparedListener().onPrepared(new MediaPlayer());

        player.setSubtitle(subtitle);
        TextView subtitles = activity.findViewById(R.id.subtitles);
        System.out.println("subtitles view: " + subtitles.getText());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        player.pause();
        player.play();
        player.stop();
        System.out.println("finishing: " + activity.isFinishing());
        android.pause().stop().destroy();
    }
}
