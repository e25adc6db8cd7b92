/*
 * Forwards a TextureView's surface events to any number of registered callbacks, each with a
 * holder that leads back to this view. The view also measures itself from the video settings. Each
 * setter stores its value and requests layout, so the size changes only on the next onMeasure.
 * Rotation turns the whole view, and onMeasure works in the unrotated frame, so a video at 90 or
 * 270 degrees still fits the space it ends up in.
 */
package com.ixtavik.yaguplayer.video.widget.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import androidx.annotation.NonNull;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A TextureView whose SurfaceTexture events reach the registered callbacks, and which measures
 * itself from the video size, sample aspect ratio, rotation and aspect ratio it is given.
 */
public class TextureRenderView extends TextureView implements IRenderView {
    /**
     * Copy-on-write, so a callback may add or remove callbacks while a surface event is being
     * dispatched.
     */
    private final CopyOnWriteArrayList<IRenderCallback> mCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Zero means not yet known. onMeasure uses the video size only when both sides are positive,
     * and the sample ratio only when both parts are.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private int mVideoSarNum;
    private int mVideoSarDen;
    private int mVideoRotation;
    private int mAspectRatio = AR_ASPECT_FIT_PARENT;

    public TextureRenderView(Context context) {
        super(context);
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                for (IRenderCallback callback : mCallbacks) callback.onSurfaceCreated(holder(), width, height);
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
                // The TextureView listener reports no pixel format, so 0 is passed.
                for (IRenderCallback callback : mCallbacks) callback.onSurfaceChanged(holder(), 0, width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                for (IRenderCallback callback : mCallbacks) callback.onSurfaceDestroyed(holder());
                // Returning true lets the TextureView release the SurfaceTexture itself once the
                // callbacks have run.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
                for (IRenderCallback callback : mCallbacks) callback.onSurfaceUpdated(holder());
            }
        });
    }

    /**
     * Builds a new holder on each call; its getSurfaceTexture reads the view's texture at the
     * moment it is asked.
     */
    private ISurfaceHolder holder() {
        return new ISurfaceHolder() {
            @NonNull
            @Override
            public IRenderView getRenderView() {
                return TextureRenderView.this;
            }

            @Override
            public SurfaceTexture getSurfaceTexture() {
                return TextureRenderView.this.getSurfaceTexture();
            }
        };
    }

    /** A TextureView follows its size changes without a new surface. */
    @Override
    public boolean shouldWaitForResize() {
        return false;
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        requestLayout();
    }

    @Override
    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        mVideoSarNum = videoSarNum;
        mVideoSarDen = videoSarDen;
        requestLayout();
    }

    @Override
    public void setVideoRotation(int degree) {
        mVideoRotation = degree;
        setRotation(degree);
        requestLayout();
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        mAspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    public void addRenderCallback(@NonNull IRenderCallback callback) {
        mCallbacks.add(callback);
        // A callback added after the surface exists is told about it at once, with the view's
        // current size.
        if (getSurfaceTexture() != null) callback.onSurfaceCreated(holder(), getWidth(), getHeight());
    }

    @Override
    public void removeRenderCallback(@NonNull IRenderCallback callback) {
        mCallbacks.remove(callback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean quarterTurn = mVideoRotation == 90 || mVideoRotation == 270;
        if (quarterTurn) {
            // At 90 or 270 degrees the view is rotated after layout, so the width and height
            // limits are swapped to measure in the video's frame.
            int spec = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = spec;
        }
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mAspectRatio == AR_MATCH_PARENT) {
            width = maxWidth;
            height = maxHeight;
        } else if (mVideoWidth > 0 && mVideoHeight > 0) {
            float videoAspect = (float) mVideoWidth / mVideoHeight;
            // Applies the sample aspect ratio: 720×576 with 16:15 gives 1.25 × 16 / 15 ≈ 1.333.
            if (mVideoSarNum > 0 && mVideoSarDen > 0) videoAspect = videoAspect * mVideoSarNum / mVideoSarDen;
            // The fixed modes replace the video's own shape.
            if (mAspectRatio == AR_16_9_FIT_PARENT) videoAspect = quarterTurn ? 9f / 16 : 16f / 9;
            if (mAspectRatio == AR_4_3_FIT_PARENT) videoAspect = quarterTurn ? 3f / 4 : 4f / 3;
            // Tells whether the video is wider than the available box; e.g. 1600×900 (1.778) in
            // 1000×500 (2.0) is not.
            boolean wider = videoAspect > (float) maxWidth / maxHeight;
            if (mAspectRatio == AR_ASPECT_WRAP_CONTENT) {
                width = Math.min(Math.round(mVideoHeight * videoAspect), maxWidth);
                height = Math.min(mVideoHeight, maxHeight);
            } else if (wider == (mAspectRatio != AR_ASPECT_FILL_PARENT)) {
                width = maxWidth;
                height = Math.round(maxWidth / videoAspect);
            } else {
                height = maxHeight;
                width = Math.round(maxHeight * videoAspect);
            }
        }
        setMeasuredDimension(width, height);
    }
}
