/*
 * Playback and subtitle commands shared by the activity and its proxy.
 */
package com.allatra.videoplayer;

public interface VideoPlayer {
    void play();
    void pause();
    void stop();

    void setSubtitle(String s);
    void clearSubtitle();
}
