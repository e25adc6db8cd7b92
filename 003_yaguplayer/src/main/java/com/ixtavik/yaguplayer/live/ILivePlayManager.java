/*
 * Declares one setter per ILivePlayer callback type (completion, prepared, video size change,
 * error, info and snapshot), each taking the listener to be called.
 */
package com.ixtavik.yaguplayer.live;

/**
 * Where a live player's callbacks are set.
 */
public interface ILivePlayManager {

    void setCompleteListener(ILivePlayer.OnCompleteListener listener);

    void setPrepareListener(ILivePlayer.OnPreparedListener listener);

    void setVideoSizeChangedListener(ILivePlayer.OnVideoSizeChangedListener listener);

    void setErrorListener(ILivePlayer.OnErrorListener listener);

    void setInfoListener(ILivePlayer.OnInfoListener listener);

    void setSnapShotListener(ILivePlayer.OnSnapShotListener listener);
}
