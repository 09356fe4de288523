/*
 * Forwards VideoPlayer commands to the activity between onActivityCreated and onActivityDestroyed
 * and ignores them before and after. Callers holding the proxy from API.playVideo therefore need
 * not track the activity's lifecycle.
 */
package com.allatra.videoplayer;

class VideoPlayerActivityProxy implements VideoPlayer {
    @Override
    public void play()
    {
        if (activity != null) {
            activity.play();
        }
    }

    @Override
    public void pause()
    {
        if (activity != null) {
            activity.pause();
        }
    }

    public void stop()
    {
        if (activity != null) {
            activity.stop();
        }
    }

    @Override
    public void setSubtitle(String s)
    {
        if (activity != null) {
            activity.setSubtitle(s);
        }
    }

    @Override
    public void clearSubtitle()
    {
        if (activity != null) {
            activity.clearSubtitle();
        }
    }

    void onActivityCreated(VideoPlayer activity)
    {
        this.activity = activity;
    }

    void onActivityDestroyed()
    {
        activity = null;
    }

    /**
     * Null outside the activity's lifetime.
     */
    private VideoPlayer activity;
}
