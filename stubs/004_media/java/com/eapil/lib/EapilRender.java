// Stand-in for the vendor's panorama renderer com.eapil.lib.EapilRender (a native fisheye renderer
// that no registry serves). It renders nothing: it keeps the mode, logo, frame, rotation, scale and
// app key it is told and ignores the rest, renderGetEuler computes from its arguments, and
// renderSaveScreenShot writes the last frame it was given to the path as a PNG. Its inner classes
// are the EGL context factory and the (empty) GL renderer that GLSurfaceView needs.
package com.eapil.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class EapilRender {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    private boolean mInitialized;
    private String mMode;
    private byte[] mLogo;
    private boolean mLogoVisible;
    private final float[] mLogoCenterSize = new float[3];
    private byte[] mFrame;
    private int mFrameWidth, mFrameHeight;
    private final float[] mRotation = new float[3];
    private short mScale;
    private String mAppKey;

    public EapilRender(Context context) {
    }

    public void initRender() {
        mInitialized = true;
    }

    public void unInitRender() {
        mInitialized = false;
        mFrame = null;
    }

    public void renderSetIsShowLogo(boolean show) {
    }

    public void renderSetUserLogoFileData(byte[] pixels, int width, int height) {
        mLogo = pixels;
    }

    public void renderSetUserLogoVisiable(boolean visible) {
        mLogoVisible = visible;
    }

    public void renderSetUserLogoCenterSize(float centerX, float centerY, float size) {
        mLogoCenterSize[0] = centerX;
        mLogoCenterSize[1] = centerY;
        mLogoCenterSize[2] = size;
    }

    public void renderSetShowSubtitleState(boolean show) {
    }

    public void renderSetSubtitlePosSize(int x, int y, int line, int fontSize, int spacing, int width, int height) {
    }

    public void renderSetBallPosRange(float min, float max, float current) {
    }

    public void renderBallType() {
        mMode = "ball";
    }

    public void renderWideScreen() {
        mMode = "wide";
    }

    public void renderSmallPlant() {
        mMode = "smallPlant";
    }

    public void renderVR() {
        mMode = "vr";
    }

    public void renderFourScreenType() {
        mMode = "fourScreen";
    }

    public void renderRotateVR(float x, float y, float z) {
        mRotation[0] = x;
        mRotation[1] = y;
        mRotation[2] = z;
    }

    public void renderInitCameraAttribute(float x, float y, float z) {
    }

    /**
     * Turns the device orientation (azimuth, pitch, roll in degrees, rotations about z, x and y)
     * into the camera's Euler angles {pitch about x, yaw about y, roll about z} in degrees, through
     * the rotation matrix they make. Null at a pitch of +-90 degrees, where yaw and roll are not
     * defined.
     */
    public float[] renderGetEuler(float azimuth, float pitch, float roll, int order) {
        double[][] m = multiply(multiply(rotation(2, Math.toRadians(azimuth)), rotation(0, Math.toRadians(pitch))),
                rotation(1, Math.toRadians(roll)));
        if (Math.abs(m[1][2]) > 0.9999) return null;
        return new float[] {(float) Math.toDegrees(Math.asin(-m[1][2])),
                (float) Math.toDegrees(Math.atan2(m[0][2], m[2][2])),
                (float) Math.toDegrees(Math.atan2(m[1][0], m[1][1]))};
    }

    private static double[][] rotation(int axis, double angle) {
        double[][] m = new double[3][3];
        int i = (axis + 1) % 3, j = (axis + 2) % 3;
        m[axis][axis] = 1;
        m[i][i] = m[j][j] = Math.cos(angle);
        m[i][j] = -Math.sin(angle);
        m[j][i] = Math.sin(angle);
        return m;
    }

    private static double[][] multiply(double[][] a, double[][] b) {
        double[][] m = new double[3][3];
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                for (int k = 0; k < 3; k++) m[r][c] += a[r][k] * b[k][c];
        return m;
    }

    public void renderButtonDown(int x, int y) {
    }

    public void renderButtonMove(int x, int y) {
    }

    public void renderButtonUp() {
    }

    public void renderButtonScale(short percent) {
        mScale = percent;
    }

    public void renderTranslateRGBAData(byte[] rgba, int width, int height) {
        mFrame = rgba;
        mFrameWidth = width;
        mFrameHeight = height;
    }

    public void renderSetImageTurnedOverState(boolean turned) {
    }

    public void setVideoType(String type, String appKey) {
        mAppKey = appKey;
    }

    /** Writes the last frame as a PNG; without a frame nothing is written. */
    public void renderSaveScreenShot(String path, boolean isSaveWide) {
        if (mFrame == null) return;
        Bitmap bitmap = Bitmap.createBitmap(mFrameWidth, mFrameHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(mFrame));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException("can't write " + path, e);
        }
    }

    public class EapilGLContextFactory implements GLSurfaceView.EGLContextFactory {
        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                    new int[] {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    /** Draws nothing: the fisheye rendering is the vendor's native code. */
    public class EapilGLSurfaceRender implements GLSurfaceView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            gl.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        }
    }
}
