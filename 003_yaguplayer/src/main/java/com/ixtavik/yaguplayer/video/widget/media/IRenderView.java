/*
 * Declares a view that video is drawn on. It accepts the video size, sample aspect ratio, rotation
 * and aspect mode, and hands its drawing surface to registered callbacks through a holder.
 */
package com.ixtavik.yaguplayer.video.widget.media;

import android.graphics.SurfaceTexture;
import androidx.annotation.NonNull;

/**
 * A view the video is drawn on, sized from the video it is told about.
 */
public interface IRenderView {
    /**
     * Aspect modes for setAspectRatio: fit inside the parent, fill it and crop, the video's own
     * size, stretch to the parent, or fit at a fixed 16:9 or 4:3.
     */
    int AR_ASPECT_FIT_PARENT = 0;
    int AR_ASPECT_FILL_PARENT = 1;
    int AR_ASPECT_WRAP_CONTENT = 2;
    int AR_MATCH_PARENT = 3;
    int AR_16_9_FIT_PARENT = 4;
    int AR_4_3_FIT_PARENT = 5;

    /**
     * Tells whether the caller has to wait for a resize before drawing; TextureRenderView answers
     * false.
     */
    boolean shouldWaitForResize();

    void setVideoSize(int videoWidth, int videoHeight);

    void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen);

    void setVideoRotation(int degree);

    void setAspectRatio(int aspectRatio);

    void addRenderCallback(@NonNull IRenderCallback callback);

    void removeRenderCallback(@NonNull IRenderCallback callback);

    interface ISurfaceHolder {
        @NonNull
        IRenderView getRenderView();

        SurfaceTexture getSurfaceTexture();
    }

    /**
     * Surface lifecycle events, each passing a holder that leads back to the view and its
     * SurfaceTexture.
     */
    interface IRenderCallback {
        void onSurfaceCreated(@NonNull ISurfaceHolder holder, int width, int height);

        void onSurfaceChanged(@NonNull ISurfaceHolder holder, int format, int width, int height);

        void onSurfaceUpdated(@NonNull ISurfaceHolder holder);

        void onSurfaceDestroyed(@NonNull ISurfaceHolder holder);
    }
}
