/*
 * A GLSurfaceView that hands drawing to an EapilRender and steers the view from touch input and
 * from the rotation-vector sensor. initRenders must run first: until it does, the render is null,
 * and every public mode, picture, cover and setter method returns without effect, as does touch
 * handling. The mode methods store a mode string in current_mode before calling setSensorEnable,
 * which reads that string, so sensor input reaches the renderer only in VRMODE or ORTHMODE.
 * One-finger drags go through a GestureDetector to button down and move calls, two-finger moves
 * become scale calls, and destoryView releases the render and the sensor listener.
 */
package tv.danmaku.ijk.media.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.eapil.lib.EapilRender;

import java.nio.ByteBuffer;

public class EapilRenderView extends GLSurfaceView implements SensorEventListener {
    private EapilRender eapilRender = null;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private float[] rotationMatrix = new float[16];      //定义一个旋转矩阵
    private float[] orientationValues = new float[3];
    private String current_mode;
    private static final int scaleMode = 1;
    private PointF startPoint = new PointF();
    private PointF startMovePoint = new PointF();
    private float baseValue;
    private SensorManager sensorManager = null;
    private Sensor sensor;
    private static final int moveMode = 2;
    private boolean hasTranslateData = true;
    private static final String VRMODE = "VRMODE";
    private static final String NORMALMODE = "NORMALMODE";
    private static final String PLANTMODE = "PLANTMODE";
    private static final String WIDEMODE = "WIDEMODE";
    private static final String ORTHMODE = "ORTHMODE";
    private static final String TWOSCREEN = "TWOEEN";
    private static final String THREESCREEN = "THREESCREEN";
    private static final String FOURSCREEN = "FOURSCREEN";
    private static final String TAG = EapilRenderView.class.getSimpleName();
    static {
        System.loadLibrary("fisheye");
    }

    /**
     * Delegates to the two-argument constructor, so gesture and sensor setup have already run when
     * this log line is reached.
     */
    public EapilRenderView(Context context) {
        this(context, null);
        DebugLog.d(TAG, "VIDEO:  EapilRenderView ");
    }

    public EapilRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGLSurfaceView();
    }

    private void initGLSurfaceView() {
        DebugLog.d(TAG, "VIDEO: initGLSurfaceView ");
        initSensor();                                                                              //初始化并且获取传感器管理者
    }

    private void initSensor() {
        // The detector forwards single-finger input to MotionGestureListener. getDefaultSensor
        // returns null on devices without a rotation-vector sensor, so sensor may be null.
        mGestureDetector = new GestureDetector(getContext().getApplicationContext(), new MotionGestureListener());
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Starts in NORMALMODE, which matches the ball view that initRenders selects last.
        current_mode = NORMALMODE;
    }

    private void initHandlerThread() {
        if (decodeHandler == null) {
            decodeThread = new HandlerThread("MainActivity_S");
            decodeThread.start();
            decodeHandler = new Handler(decodeThread.getLooper());
        }
    }

    /**
     * The EGL client version and context factory are set before setRenderer, because GLSurfaceView
     * rejects both once a renderer is set.
     */
    public void initRenders(final Bitmap logo) {
        if (eapilRender != null) {
            // GLSurfaceView takes its renderer only once, so an existing renderer stays.
            return;
        }
        eapilRender = new EapilRender(getContext().getApplicationContext());
        eapilRender.initRender();
        setEGLContextClientVersion(2);
        setEGLContextFactory(eapilRender.new EapilGLContextFactory());
        eapilRender.renderSetIsShowLogo(false);
        // A non-null logo is loaded as raw pixel bytes but kept hidden; setWaterMark later makes
        // it visible and places it.
        if (logo != null) {
            byte[] pixels = getPixelsBGRA(logo);
            eapilRender.renderSetUserLogoFileData(pixels, logo.getWidth(), logo.getHeight());

            eapilRender.renderSetUserLogoVisiable(false);
        }
        setRenderer(eapilRender.new EapilGLSurfaceRender());
        eapilRender.renderSetShowSubtitleState(true);
        eapilRender.renderSetSubtitlePosSize(4, 4, 1, 12, 4, 364, 34);
        eapilRender.renderBallType();
        eapilRender.renderSetBallPosRange(0.5f, 3.0f, 2.0f);
    }


    /**
     * True only for landscape; portrait and undefined orientations both give false, so the sensor
     * code treats them alike.
     */
    private boolean getCurrOrientation() {
        int ori = this.getResources().getConfiguration().orientation;

        if (ori == Configuration.ORIENTATION_LANDSCAPE)
            return true;
        else if (ori == Configuration.ORIENTATION_PORTRAIT)
            return false;
        return false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Sensor samples are ignored outside VRMODE and ORTHMODE, even if a listener is still
        // registered.
        if (!current_mode.equals(VRMODE) && !current_mode.equals(ORTHMODE)) {
            return;
        } else {
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {                                //请求旋转矢量传感器数据
                sensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);                //将旋转矢量传感器的数据传递给旋转矩阵
                sensorManager.getOrientation(rotationMatrix, orientationValues);                        //将旋转矩阵传递给屏幕方向
                // getOrientation fills azimuth, pitch and roll in radians at indexes 0, 1 and 2;
                // here they become degrees named x, y and z.
                float xAngle = (float) Math.toDegrees(orientationValues[0]);
                float yAngle = (float) Math.toDegrees(orientationValues[1]);
                float zAngle = (float) Math.toDegrees(orientationValues[2]);
                if (eapilRender != null) {
                    if (current_mode.equals(VRMODE)) {
                        // In landscape, roll plus 90 drives the first axis and azimuth the second.
                        // A roll of -90 degrees gives 0.
                        if (getCurrOrientation()) {
                            eapilRender.renderRotateVR(zAngle + 90, xAngle, 0);
                        } else {
                            // In portrait the angles go through renderGetEuler first; a null
                            // result skips this sample, so the renderer keeps its last pose.
                            float[] eulerAngles = eapilRender.renderGetEuler(xAngle, yAngle, zAngle, 0);
                            if (eulerAngles == null) {
                                return;
                            }
                            eapilRender.renderRotateVR(eulerAngles[2], -eulerAngles[0], 0);
                        }
                    } else if (current_mode.equals(ORTHMODE)) {
                        // Uses the pitch's distance from vertical as the third axis: a pitch of 30
                        // or -30 degrees gives -60.
                        eapilRender.renderRotateVR(zAngle + 90, xAngle, Math.abs(yAngle) - 90);
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Gesture state shared by onTouchEvent and onScroll. It is 0 until the first pinch, scaleMode
     * from a two-finger move until the next ACTION_UP, and moveMode after that.
     */
    private int currentMode;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (eapilRender == null) {
            return true;
        }
        //处理多点触摸
        if (event.getAction() == MotionEvent.ACTION_MOVE && !current_mode.equals(VRMODE) && event.getPointerCount() == 2) {
            // Pinch scaling is off in VRMODE, where the sensor drives the view. Two-finger moves
            // never reach the gesture detector.
            currentMode = scaleMode;
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            DebugLog.dfmt(TAG, "onTouchEvent x:%f   ====   y:%f  ", x, y);
            float value = (float) Math.sqrt(x * x + y * y);// 计算两点的距离
            //计算两手指间的距离并赋值给全局变量
            if (baseValue == 0) {
                // The first two-finger move after onDown fixes the base distance. Later moves
                // compare against that base, not against the previous move.
                baseValue = value;
            } else if (value - baseValue >= 10 || value - baseValue <= -10) {
                // Distances within 10 pixels of the base are ignored. Example: base 200 and
                // current 260 give scale 1.3 and an argument of 130; current 150 gives 0.75 and
                // -75, where the sign marks a shrink.
                float scale = value / baseValue;// 当前两点间的距离除以手指落下时两点间的距离就是需要缩放的比例。
                if (scale > 1f) {
                    eapilRender.renderButtonScale((short) (scale * 100));// 记录缩放比例 参数为实际大小的百分比
                } else {
                    eapilRender.renderButtonScale((short) (-scale * 100));
                }
            }
            return true;
            //处理多点触摸以外的触摸
        } else {
            // Only single-pointer events reach the detector, so its onDown resets baseValue at the
            // start of each new touch.
            if (event.getPointerCount() < 2) {
                mGestureDetector.onTouchEvent(event);
            }
            // ACTION_UP comes only when the last finger lifts. A pinch therefore stays in
            // scaleMode after its first finger lifts, which keeps onScroll from panning with the
            // remaining finger.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                eapilRender.renderButtonUp();
                if (currentMode == scaleMode) {
                    currentMode = moveMode;
                }
            }
            return true;
        }
    }

    private GestureDetector mGestureDetector;

    /**
     * Turns single-finger gestures into renderer button calls: onDown starts a press and onScroll
     * moves it, while onTouchEvent sends the release on ACTION_UP.
     */
    private class MotionGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (eapilRender != null) {
                //处理只有一个点布置在做的操作
                if (current_mode.equals(VRMODE) || currentMode == scaleMode) {
                    // No panning in VRMODE, or while a pinch is still in scaleMode.
                    return true;
                } else {
                    float x = e2.getX();
                    float y = e2.getY();
                    startMovePoint.x = x;
                    startMovePoint.y = y;
                    // Passes the current absolute touch position, not the scroll distance,
                    // truncated to whole pixels.
                    eapilRender.renderButtonMove((int) x, (int) y);

                }
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            if (eapilRender == null) {
                return true;
            }
            // Clearing baseValue makes the next pinch measure its own starting distance.
            baseValue = 0;
            float x = startPoint.x = startMovePoint.x = e.getX();
            float y = startPoint.y = startMovePoint.y = e.getY();              //记录一个点

            eapilRender.renderButtonDown((int) x, (int) y);
            return true;
        }
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        // Returns false, so trackball input is left unconsumed by this view.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Applies the template through setVideoTemplate first. It then pushes the bitmap, scaled to
     * lWidth by lHeight without filtering, as raw pixel bytes.
     */
    public void setVideoCover(final Bitmap srcBitmap, final int lWidth, final int lHeight, String appkey) {
        if (eapilRender != null) {
            DebugLog.dfmt(TAG, "renderTranslateRGBData : entry  %d    %d  appkey: %s",lWidth,lHeight,appkey);
            setVideoTemplate(appkey);
            Bitmap b = Bitmap.createScaledBitmap(srcBitmap, lWidth, lHeight, false);
            byte[] lRGBAData = getPixelsBGRA(b);
            eapilRender.renderTranslateRGBAData(lRGBAData, lWidth, lHeight);
        }
    }

    public void renderBall() {
        if (eapilRender != null) {
            // Each mode switch sets current_mode before setSensorEnable, because that method
            // decides registration from the stored mode; with false it only unregisters.
            current_mode = NORMALMODE;
            eapilRender.renderSetBallPosRange(0.5f, 3.0f, 2.0f);
            setSensorEnable(false);
            eapilRender.renderBallType();
        }
    }
    public void renderWideScreen() {
        if (eapilRender != null) {
            current_mode = WIDEMODE;
            eapilRender.renderSetBallPosRange(0.5f, 3.0f, 2.0f);
            setSensorEnable(false);
            eapilRender.renderWideScreen();
        }
    }


    public void renderSmallPlant() {
        if (eapilRender != null) {
            current_mode = PLANTMODE;
            setSensorEnable(false);
            eapilRender.renderSmallPlant();
        }
    }

    public void renderVR() {
        if (eapilRender != null) {
            // VRMODE must be stored first so that setSensorEnable(true) registers the listener at
            // SENSOR_DELAY_GAME.
            current_mode = VRMODE;
            setSensorEnable(true);
            eapilRender.renderVR();
        }
    }

    public void renderFourScreen() {
        if (eapilRender != null) {
            current_mode = FOURSCREEN;
            setSensorEnable(false);
            eapilRender.renderSetBallPosRange(0.5f, 3.0f, 1.0f);
            eapilRender.renderFourScreenType();
        }
    }

    public void takePicture(final String filePath, final boolean isSaveWide) {
        if (eapilRender != null) {
            eapilRender.renderSaveScreenShot(filePath, isSaveWide);
        }
    }

    public void attitudeAction(final float data) {
        if (eapilRender != null) {
            // A full turn of 360 is sent as 0, so both give the same camera pose; any other value,
            // including one above 360, passes unchanged.
            float convertAngle = data == 360 ? 0 : data;
            eapilRender.renderInitCameraAttribute(0, convertAngle, 0);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private byte[] getPixelsBGRA(Bitmap image) {
        // calculate how many bytes our image consists of
        int bytes = image.getByteCount();
        // getByteCount sizes the buffer exactly for the bitmap's own config layout. For example, a
        // 100 by 50 ARGB_8888 bitmap gives 20000 bytes, copied unchanged.
        ByteBuffer buffer = ByteBuffer.allocate(bytes);          // Create a new buffer
        image.copyPixelsToBuffer(buffer);                       // Move the byte data to the buffer
        return buffer.array();                                   // Get the underlying array containing the data.
    }

    private void setRenderInit(EapilRender render) {
        DebugLog.dfmt(TAG, "setRenderInit ===================");
        _setRenderInit(render);
    }

    private native void _setRenderInit(Object render);

    private void setSensorEnable(boolean flag) {
        // Always unregisters first, so repeated calls never leave two registrations. Registering
        // again needs both a true flag and a sensor-driven mode.
        sensorManager.unregisterListener(this);
        if (flag) {
            if (current_mode.equals(VRMODE) || current_mode.equals(ORTHMODE)) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);//注册监听
            }
        }
    }

    public void destoryView() {
        hasTranslateData = false;
        DebugLog.dfmt(TAG, "destoryView ===================");
        // After this the render is null, so touch input and every mode and setter call become
        // no-ops.
        sensorManager.unregisterListener(this);
        if (eapilRender != null) {
            eapilRender.unInitRender();
            eapilRender = null;
        }
        if (decodeHandler != null) {
            if (decodeThread != null) {
                decodeThread.getLooper().quit();
            }
        }
    }

    public void setWaterMark(Bitmap bitmap,float centerX,float centerY,float size) {
        if (eapilRender != null) {
            // Shows and positions the logo that initRenders loaded; if initRenders got no logo,
            // nothing was loaded to show.
            eapilRender.renderSetUserLogoVisiable(true);
            eapilRender.renderSetUserLogoCenterSize(centerX, centerY, size);
        }
    }

    public void setVideoTemplate(String appkey) {
        if (eapilRender == null){
            return;
        }
        // Runs native setup on the render each time, before the video type is set.
        setRenderInit(eapilRender);
        eapilRender.setVideoType("111111111", appkey);
    }

    public void setRenderTurnedOver(boolean isTurned) {
        if (eapilRender != null) {
            eapilRender.renderSetImageTurnedOverState(isTurned);
        }
    }

    public int getEapilRenderView() {
        // Reports 1 while a renderer exists, and 0 before initRenders or after destoryView.
        return eapilRender == null ? 0 : 1;
    }
}
