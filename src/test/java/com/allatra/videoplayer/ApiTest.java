/*
 * Checks the static API helpers against a Robolectric activity registered as the game's activity.
 * Before every test, playVideo runs once and its start intent is drained, so each test sees only
 * the activity starts its own calls cause. The tests then cover the music volume as a percent,
 * starting other apps by intent action, and reading asset text.
 */
package com.allatra.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private static final String ACTION = "org.example.action.VIEW_FILM";

    private Activity unity;

    @Before
    public void callPlayVideo() {
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        API.playVideo("https://example.org/film.mp4", state -> { }, position -> { });
        // Consumes the player's start intent so that the later assertNull sees no leftover start.
        shadowOf(unity).getNextStartedActivity();
    }

    @Test
    public void volumeIsTheMusicStreamInPercent() {
        unity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // Music stream level 7 must read as 46, a whole percent of that stream's range.
        assertEquals(46, API.getVolume());
    }

    @Test
    public void otherAppsStartByActionOnlyWhenOneHandlesIt() {
        // No handler is registered for the action yet, so both calls report false and nothing is
        // started.
        assertFalse(API.canRunAppByIntentActionName(ACTION));
        assertFalse(API.runAppByIntentActionName(ACTION));
        assertNull(shadowOf(unity).getNextStartedActivity());

        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.viewer";
        viewer.activityInfo.name = "org.example.viewer.FilmActivity";
        // Registering a resolver for a bare intent with this action is what lets the package
        // manager resolve it.
        shadowOf(unity.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION), viewer);

        assertTrue(API.canRunAppByIntentActionName(ACTION));
        assertTrue(API.runAppByIntentActionName(ACTION));
        Intent started = shadowOf(unity).getNextStartedActivity();
        assertEquals(ACTION, started.getAction());
        // The launch must carry FLAG_ACTIVITY_NEW_TASK as well as the action.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void assetsAreReadLineByLineWithoutLeadingSlashes() {
        // Leading slashes are dropped, and the expected text ends each line, the last included,
        // with a newline; a missing asset yields null.
        assertEquals("first\nsecond\n", API.readFileFromAssets("//lines.txt"));
        assertNull(API.readFileFromAssets("/missing.txt"));
    }
}
