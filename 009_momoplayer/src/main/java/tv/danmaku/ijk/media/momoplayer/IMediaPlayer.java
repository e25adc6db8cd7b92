/*
 * Declares the momo player's listener setters and the callback types a player calls.
 * `IjkVodMediaPlayer` tests use these through `SimpleMediaPlayer`.
 */
package tv.danmaku.ijk.media.momoplayer;

/**
 * The momo player API: the listener setters a player takes and the listener types it calls.
 */
public interface IMediaPlayer {

    /**
     * Seven listener types have setters here; the resolution, render and buffering-start listeners
     * are set through the player class.
     */
    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }

    interface OnVideoResolutionChangedListener {
        void onVideoResolutionChanged(IMediaPlayer mp, int videoWidth, int videoHeight);
    }

    /**
     * The boolean from `onError` is what `notifyOnError` returns to its caller.
     */
    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    /**
     * Adds a variant with a message string. Implementers must write both overloads, and a notify
     * call that carries a message goes to this one.
     */
    interface OnErrorListenerWithInfo extends OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra, String msg);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    /**
     * As with errors, a notify call with a message reaches this overload; a plain `OnInfoListener`
     * receives the call without the message.
     */
    interface OnInfoListenerWithInfo extends OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra, String msg);
    }

    interface OnRenderListener {
        void onRenderFrame(double pts, long frameNum);
    }

    interface OnBufferingStartListener {
        void onBufferingStart(long bufferTime);
    }
}
