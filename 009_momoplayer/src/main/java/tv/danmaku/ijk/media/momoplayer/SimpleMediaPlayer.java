/*
 * Keeps one slot per playback event listener and gives subclasses protected notify methods that
 * call the current listener with this player as the source, doing nothing when the slot is empty.
 * The final setters write the slots directly, resetListeners clears all of them together, and
 * attachListeners copies most of them onto another IMediaPlayer. Every notify method and
 * resetListeners synchronize on the same private lock, so a reset cannot interleave with a
 * callback that is already running.
 */
package tv.danmaku.ijk.media.momoplayer;

public abstract class SimpleMediaPlayer extends BaseMediaPlayer implements IMediaPlayer {
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private IMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private IMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private IMediaPlayer.OnVideoResolutionChangedListener mOnVideoResolutionChangedListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;
    private IMediaPlayer.OnRenderListener mOnRenderListener;
    private IMediaPlayer.OnBufferingStartListener mOnBufferingStartListener;
    /**
     * Guards listener reads in the notify methods against resetListeners; Java monitors are
     * reentrant, so a listener that calls resetListeners from inside its own callback on the same
     * thread does not block itself.
     */
    private final Object mLock = new Object();

    @Override
    public final void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        this.mOnPreparedListener = listener;
    }

    @Override
    public final void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        this.mOnCompletionListener = listener;
    }

    @Override
    public final void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
        this.mOnBufferingUpdateListener = listener;
    }

    @Override
    public final void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
        this.mOnSeekCompleteListener = listener;
    }

    @Override
    public final void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
        this.mOnVideoSizeChangedListener = listener;
    }

    public final void setOnVideoResolutionChangedListener(IMediaPlayer.OnVideoResolutionChangedListener listener) {
        this.mOnVideoResolutionChangedListener = listener;
    }

    public final void setOnRenderListener(IMediaPlayer.OnRenderListener listener) {
        this.mOnRenderListener = listener;
    }

    public final void setOnBufferingStartListener(IMediaPlayer.OnBufferingStartListener listener) {
        this.mOnBufferingStartListener = listener;
    }

    @Override
    public final void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        this.mOnErrorListener = listener;
    }

    @Override
    public final void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        this.mOnInfoListener = listener;
    }

    /**
     * Clears all ten slots under the lock, so afterwards every notify method finds null and
     * returns without calling anything, with the boolean notifiers answering false.
     */
    public void resetListeners() {
        synchronized(this.mLock) {
            this.mOnPreparedListener = null;
            this.mOnBufferingUpdateListener = null;
            this.mOnCompletionListener = null;
            this.mOnSeekCompleteListener = null;
            this.mOnVideoSizeChangedListener = null;
            this.mOnVideoResolutionChangedListener = null;
            this.mOnErrorListener = null;
            this.mOnInfoListener = null;
            this.mOnRenderListener = null;
            this.mOnBufferingStartListener = null;
        }
    }

    /**
     * Hands mp the listener references held right now, so later setter calls on this player do not
     * reach mp; null slots are passed on as null, and the resolution, render and buffering-start
     * listeners are not forwarded.
     */
    public void attachListeners(IMediaPlayer mp) {
        mp.setOnPreparedListener(this.mOnPreparedListener);
        mp.setOnBufferingUpdateListener(this.mOnBufferingUpdateListener);
        mp.setOnCompletionListener(this.mOnCompletionListener);
        mp.setOnSeekCompleteListener(this.mOnSeekCompleteListener);
        mp.setOnVideoSizeChangedListener(this.mOnVideoSizeChangedListener);
        mp.setOnErrorListener(this.mOnErrorListener);
        mp.setOnInfoListener(this.mOnInfoListener);
    }

    /**
     * Each notifier follows the same pattern: take the lock, test the slot, then call the listener
     * with this as the player argument, so listener code runs while the lock is held and delays
     * any concurrent reset.
     */
    protected final void notifyOnPrepared() {
        synchronized(this.mLock) {
            if(this.mOnPreparedListener != null) {
                this.mOnPreparedListener.onPrepared(this);
            }

        }
    }

    protected final void notifyOnCompletion() {
        synchronized(this.mLock) {
            if(this.mOnCompletionListener != null) {
                this.mOnCompletionListener.onCompletion(this);
            }

        }
    }

    protected final void notifyOnBufferingUpdate(int percent) {
        synchronized(this.mLock) {
            if(this.mOnBufferingUpdateListener != null) {
                this.mOnBufferingUpdateListener.onBufferingUpdate(this, percent);
            }

        }
    }

    protected final void notifyOnSeekComplete() {
        synchronized(this.mLock) {
            if(this.mOnSeekCompleteListener != null) {
                this.mOnSeekCompleteListener.onSeekComplete(this);
            }

        }
    }

    protected final void notifyOnVideoSizeChanged(int width, int height, int sarNum, int sarDen) {
        synchronized(this.mLock) {
            if(this.mOnVideoSizeChangedListener != null) {
                this.mOnVideoSizeChangedListener.onVideoSizeChanged(this, width, height, sarNum, sarDen);
            }

        }
    }

    protected final void notifyOnVideoResolutionChanged(int videoWidth, int videoHeight) {
        synchronized(this.mLock) {
            if(this.mOnVideoResolutionChangedListener != null) {
                this.mOnVideoResolutionChangedListener.onVideoResolutionChanged(this, videoWidth, videoHeight);
            }

        }
    }

    /**
     * Render and buffering-start listeners receive only the values, not the player instance.
     */
    protected final void notifyOnRenderFrame(double pts, long frameNum) {
        synchronized(this.mLock) {
            if(this.mOnRenderListener != null) {
                this.mOnRenderListener.onRenderFrame(pts, frameNum);
            }

        }
    }

    protected final void notifyOnBufferingStart(long bufferTime) {
        synchronized(this.mLock) {
            if(this.mOnBufferingStartListener != null) {
                this.mOnBufferingStartListener.onBufferingStart(bufferTime);
            }

        }
    }

    /**
     * Returns whatever the error listener answers, or false when no listener is set.
     */
    protected final boolean notifyOnError(int what, int extra) {
        synchronized(this.mLock) {
            return this.mOnErrorListener != null?this.mOnErrorListener.onError(this, what, extra):false;
        }
    }

    /**
     * Chooses the callback by the listener's runtime type: a listener that also implements
     * OnErrorListenerWithInfo gets the message through the four-argument onError, any other
     * listener gets the three-argument call and msg is dropped.
     */
    protected final boolean notifyOnError(int what, int extra, String msg) {
        synchronized(this.mLock) {
            if(this.mOnErrorListener instanceof IMediaPlayer.OnErrorListenerWithInfo) {
                OnErrorListenerWithInfo callback = (OnErrorListenerWithInfo)this.mOnErrorListener;
                callback.onError(this, what, extra, msg);
            }else if (this.mOnErrorListener != null) {
                return this.mOnErrorListener.onError(this, what, extra);
            }

            return false;
        }
    }

    protected final boolean notifyOnInfo(int what, int extra) {
        synchronized(this.mLock) {
            return this.mOnInfoListener != null?this.mOnInfoListener.onInfo(this, what, extra):false;
        }
    }

    /**
     * Prefers the four-argument onInfo when the listener implements OnInfoListenerWithInfo and
     * returns its answer; for example a plain OnInfoListener is called as onInfo(this, what,
     * extra) without msg, and with no listener the result is false.
     */
    protected final boolean notifyOnInfo(int what, int extra, String msg) {
        synchronized(this.mLock) {
            if(this.mOnInfoListener instanceof IMediaPlayer.OnInfoListenerWithInfo) {
                OnInfoListenerWithInfo callback = (OnInfoListenerWithInfo)this.mOnInfoListener;
                return callback.onInfo(this, what, extra, msg);
            }

            if(this.mOnInfoListener != null) {
                return this.mOnInfoListener.onInfo(this, what, extra);
            }

            return false;
        }
    }
}
