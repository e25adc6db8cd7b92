package com.ixtavik.yaguplayer.video.widget.media;

/**
 * Playback controls shown over a player.
 */
public interface IMediaController {
    void show();

    void show(int timeout);

    void hide();

    void setEnabled(boolean enabled);
}
