/*
 * Declares the controls a video view drives on a media controller: showing and hiding it,
 * anchoring it, and binding a player control.
 */
package tv.danmaku.ijk.media.player.widget;

import android.view.View;
import android.widget.MediaController;

public interface IMediaController {
    void hide();

    boolean isShowing();

    void setAnchorView(View view);

    void setEnabled(boolean enabled);

    void setMediaPlayer(MediaController.MediaPlayerControl player);

    void show(int timeout);

    void show();

    void showOnce(View view);
}
