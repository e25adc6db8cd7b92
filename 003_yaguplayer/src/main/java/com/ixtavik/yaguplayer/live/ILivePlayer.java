/*
 * Declares a live player that plays from a URL or from a Uri with request headers, can stop, pause
 * and resume, and sets render rotation and aspect ratio. It also takes snapshots, exposes its
 * render view and binds a media controller. The nested listener types carry the player that made
 * the call.
 */
package com.ixtavik.yaguplayer.live;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.ixtavik.yaguplayer.video.widget.media.IMediaController;

import java.util.Map;

/**
 * A live player: play control, render settings, snapshot, and the callbacks it makes. The int
 * results are 1221 on success or a negative code.
 */
public interface ILivePlayer {

    int setRenderRotation(RenderRotation rotation);

    /**
     * Takes one of IRenderView's AR_ constants, as the adapter tests pass it.
     */
    int setAspectRatio(int aspectRatio);

    int startPlay(String url);

    int startPlay(Uri uri, Map<String, String> headers);

    int stopPlay();

    boolean isPlaying();

    int pause();

    int resume();

    /**
     * The bitmap arrives through OnSnapShotListener, not through the return value, which only
     * reports the result code.
     */
    int snapShot();

    void destroy();

    View getRenderView();

    void bindRenderView();

    void bindMediaController(IMediaController controller);

    /** Rotation of the rendered picture, clockwise. */
    enum RenderRotation {
        /**
         * getRotation gives the degrees, e.g. ROTATION_90 gives 90, the form a render view's
         * setVideoRotation takes.
         */
        ROTATION_0(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);

        private final int mRotation;

        RenderRotation(int rotation) {
            mRotation = rotation;
        }

        public int getRotation() {
            return mRotation;
        }
    }

    interface OnCompleteListener {
        void onCompletion(ILivePlayer player);
    }

    interface OnPreparedListener {
        void onPrepared(ILivePlayer player);
    }

    interface OnErrorListener {
        boolean onError(ILivePlayer player, int what, int extra, String msg);
    }

    interface OnInfoListener {
        boolean onInfo(ILivePlayer player, int what, int extra, String msg);
    }

    interface OnVideoSizeChangedListener {
        /**
         * sarNum over sarDen is the sample aspect ratio, which a render view multiplies into width
         * over height.
         */
        void onVideoSizeChanged(ILivePlayer player, int width, int height, int sarNum, int sarDen);
    }

    interface OnSnapShotListener {
        void onSnapShot(Bitmap bitmap);
    }

    interface LiveListener {
        void onSnapShotComplete(ILivePlayer player, Bitmap bitmap);
    }
}
