/*
 * Bridges Unity code and the native video player. playVideo stores the listeners and a new proxy
 * in static fields, then starts VideoPlayerActivity. The activity's onCreate takes each of these
 * back through the obtain methods, which clear the field, so the handoff happens once per launch.
 * The activity also registers in onActivityLifecycleListeners so that onPause and onResume here
 * reach it. The remaining helpers use the activity captured by the last playVideo call to read the
 * media volume, check and launch apps by intent action, and read text assets.
 */
package com.allatra.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

public class API {
    private static final String LOG_TAG = "Northwind";

    /**
     * Forwards to every registered listener in insertion order; with none registered it does
     * nothing.
     */
    public static void onPause() {
        for (OnActivityLifecycleListener l : onActivityLifecycleListeners) {
            l.onPause();
        }
    }

    public static void onResume() {
        for (OnActivityLifecycleListener l : onActivityLifecycleListeners) {
            l.onResume();
        }
    }

    /**
     * VideoPlayerActivity implements this, adding itself to the list in onCreate and removing
     * itself in onDestroy.
     */
    interface OnActivityLifecycleListener {
        void onPause();
        void onResume();
    }

    public interface PlaybackStateChangedListener {
        void playbackStateChanged(
                int newState);
    }

    public interface PositionChangedListener {
        void positionChanged(
                int pos);
    }

    /**
     * Hands over the listener set by playVideo and clears the field, so a second call returns null
     * until playVideo runs again; the other two obtain methods work the same way.
     */
    static PlaybackStateChangedListener obtainPlaybackStateChangedListener() {
        PlaybackStateChangedListener res =
                playbackStateChangedListener;
        playbackStateChangedListener = null;

        return res;
    }

    static PositionChangedListener obtainPositionChangedListener() {
        PositionChangedListener res =
                positionChangedListener;
        positionChangedListener = null;

        return res;
    }

    static VideoPlayerActivityProxy obtainVideoPlayerActivityProxy() {
        VideoPlayerActivityProxy res =
                videoPlayerActivityProxy;
        videoPlayerActivityProxy = null;

        return res;
    }

    /**
     * Must run before VideoPlayerActivity is created, since its onCreate reads the values stored
     * here. The returned proxy ignores commands until that onCreate attaches the activity.
     */
    public static synchronized VideoPlayerActivityProxy playVideo(
            String sources,
            PlaybackStateChangedListener stateListener,
            PositionChangedListener positionListener) {
        activity = UnityPlayer.currentActivity;

        playbackStateChangedListener = stateListener;
        positionChangedListener = positionListener;

        videoPlayerActivityProxy =
                new VideoPlayerActivityProxy();

        Intent intent =
                new Intent(activity,
                        VideoPlayerActivity.class);
        // The activity passes this extra to Uri.parse, so sources is expected to be a single URI
        // string.
        intent.putExtra("sources", sources);
        activity.startActivity(intent);

        return videoPlayerActivityProxy;
    }

    /// @return 0..100
    public static synchronized int getVolume() {
        AudioManager am = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The float division keeps the fraction that integer division would drop: volume 7 of max
        // 15 gives 7 / 15 * 100 = 46.67, truncated to 46.
        int percent = (int)((float)volume / maxVolume * 100.0f);
        Log.d(LOG_TAG, "System volume: " + percent);
        return percent;
    }

    /**
     * Set only by playVideo; getVolume, the intent helpers and readFileFromAssets all use it.
     */
    private static Activity activity;

    public static boolean canRunAppByIntentActionName(String intentActionName) {
        return getSafeIntentByIntentActionName(activity, intentActionName) != null;
    }

    /**
     * Returns the intent only if some installed activity can handle the action, so callers never
     * start an intent that resolves to nothing.
     */
    private static Intent getSafeIntentByIntentActionName(Context c, String intentActionName) {
        Intent intent = new Intent(intentActionName);
        return intent.resolveActivity(c.getPackageManager()) != null ? intent : null;
    }

    public static boolean runAppByIntentActionName(String intentActionName) {
        Intent safeIntent = getSafeIntentByIntentActionName(activity, intentActionName);
        if (safeIntent != null) {
            // Launches the target in its own task rather than on top of the Unity activity's task.
            safeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(safeIntent);
            return true;
        } else {
            Log.e(LOG_TAG, String.format("Cannot open %s", intentActionName));
            return false;
        }
    }

    /**
     * Ends every line with "\n", including the last one even if the file has no trailing newline.
     * It returns null if opening or reading fails and an empty string for an empty file.
     */
    public static String readFileFromAssets(String path) {
        StringBuilder returnString = new StringBuilder();
        BufferedReader input = null;
        try {
            Log.v("MY", "Function called");
            // Asset paths are relative, so leading slashes are stripped: "/video/subs.srt" becomes
            // "video/subs.srt".
            path = removeSymbolFromBeginning(path, '/');
            input = new BufferedReader(new InputStreamReader(activity.getAssets().open(path)));
            Log.v("MY", "File opened");
            String line = null;
            while ((line = input.readLine()) != null) {
                returnString.append(line).append("\n");
            }
            Log.v("MY", "Will return " + returnString.toString());
        } catch (IOException e) {
            Log.e(LOG_TAG, e.toString());
            return null;
        } finally {
            // Runs on both success and failure; a close error is only logged and does not change
            // the result.
            if (input != null)
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, e.toString());
                }
        }
        return returnString.toString();
    }

    /**
     * Returns s from its first character that isn't symbol. "//a" gives "a", and "a/" stays "a/".
     * A string made only of symbol gives "", since the loop ends with charCounter equal to the
     * length.
     */
    private static String removeSymbolFromBeginning(String s, char symbol) {
        int charCounter = -1;
        while (++charCounter < s.length()) {
            if (s.charAt(charCounter) != symbol) {
                break;
            }
        }
        return s.substring(charCounter);
    }

    private static VideoPlayerActivityProxy videoPlayerActivityProxy;
    private static PlaybackStateChangedListener playbackStateChangedListener;
    private static PositionChangedListener positionChangedListener;

    /**
     * Static and shared across activity instances; entries come and go with each activity's create
     * and destroy.
     */
    static List<OnActivityLifecycleListener> onActivityLifecycleListeners = new LinkedList<OnActivityLifecycleListener>();
}
