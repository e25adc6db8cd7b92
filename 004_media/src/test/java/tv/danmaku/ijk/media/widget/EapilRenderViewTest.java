/*
 * Drives EapilRenderView against the EapilRender it binds and reads the renderer's private fields
 * to check several behaviours. These are each display mode, the rotation-vector sensor that only
 * VR mode keeps registered, pinch zoom, the video cover, the watermark, saving a picture and
 * teardown. The single test is ordered: later steps depend on the renderer bound by the first
 * initRenders call and on the mode the step before left.
 */
package tv.danmaku.ijk.media.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.eapil.lib.EapilRender;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EapilRenderViewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads a private field of the renderer; the result type is inferred from where the value is
     * used.
     */
    private static <T> T state(EapilRender render, String field) {
        return ReflectionHelpers.getField(render, field);
    }

    /**
     * Builds a two-finger event with pointer 0 at the origin and pointer 1 at (distance, 0), so
     * the span between the fingers equals distance.
     */
    private static MotionEvent pinch(int action, float distance) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[1].x = distance;
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void modesSensorTouchCoverWaterMarkAndPicture() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        EapilRenderView view = new EapilRenderView(context);
        // This 4x4 ARGB bitmap becomes the logo: 4 × 4 pixels × 4 bytes gives the 64-byte array
        // checked below.
        view.initRenders(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        EapilRender render = ReflectionHelpers.getField(view, "eapilRender");
        // When called again, even with null, the view keeps its first renderer instead of binding
        // a new one.
        view.initRenders(null);
        assertSame("a second init keeps the bound renderer", render, ReflectionHelpers.getField(view, "eapilRender"));
        assertEquals(1, view.getEapilRenderView());
        assertEquals("ball", state(render, "mMode"));
        assertEquals(64, ReflectionHelpers.<byte[]>getField(render, "mLogo").length);
        assertFalse(state(render, "mLogoVisible"));

        view.renderVR();
        assertEquals("vr", state(render, "mMode"));
        assertTrue(shadowOf(sensors).hasListener(view));
        // A rotation-vector sample holds the axis scaled by the sine of half the angle, followed
        // by the cosine of half the angle. So sin 15° on x with cos 15° describes a 30 degree turn
        // about the x axis.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)).setTimestamp(1)
                .setValues(new float[] {(float) Math.sin(Math.toRadians(15)), 0, 0, (float) Math.cos(Math.toRadians(15))})
                .build());
        float[] rotation = state(render, "mRotation");
        assertEquals("a 30 degree tilt turns the VR view by 30 degrees", 30f, Math.abs(rotation[1]), 0.01f);
        assertEquals(0f, rotation[0], 0.01f);
        view.renderWideScreen();
        assertEquals("wide", state(render, "mMode"));
        // Leaving VR unregisters the view from the sensor manager.
        assertFalse(shadowOf(sensors).hasListener(view));
        view.renderSmallPlant();
        assertEquals("smallPlant", state(render, "mMode"));
        view.renderFourScreen();
        assertEquals("fourScreen", state(render, "mMode"));
        view.renderBall();
        assertFalse(shadowOf(sensors).hasListener(view));

        // Spans of 200 and 205 differ by 5 pixels, inside the dead zone, so the scale stays 0; the
        // larger spans after them set 150 and then -50.
        view.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 200));
        view.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 205));
        assertEquals("inside the 10-pixel dead zone", (short) 0, (short) state(render, "mScale"));
        view.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 300));
        assertEquals((short) 150, (short) state(render, "mScale"));
        view.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 100));
        assertEquals((short) -50, (short) state(render, "mScale"));

        Bitmap cover = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.RED);
        // The frame takes the 4 × 2 size passed here, not the bitmap's 8 × 8: 4 × 2 pixels × 4
        // bytes gives the 32-byte frame.
        view.setVideoCover(cover, 4, 2, "app-key");
        assertEquals(4, (int) state(render, "mFrameWidth"));
        assertEquals(32, ReflectionHelpers.<byte[]>getField(render, "mFrame").length);
        assertEquals("app-key", state(render, "mAppKey"));
        // A null logo still turns the watermark on and stores the centre x, the centre y and the
        // size.
        view.setWaterMark(null, 0.5f, 0.25f, 0.1f);
        assertTrue(state(render, "mLogoVisible"));
        assertArrayEquals(new float[] {0.5f, 0.25f, 0.1f}, state(render, "mLogoCenterSize"), 0f);

        File picture = new File(tmp.getRoot(), "shot.png");
        // The picture is saved at the cover's 4 × 2 frame size.
        view.takePicture(picture.getPath(), false);
        Bitmap saved = BitmapFactory.decodeFile(picture.getPath());
        assertEquals(4, saved.getWidth());
        assertEquals(2, saved.getHeight());

        // VR is entered again so that the destroy below must also unregister the sensor.
        view.renderVR();
        view.destoryView();
        assertFalse("destroy stops the sensor", shadowOf(sensors).hasListener(view));
        assertEquals(0, view.getEapilRenderView());
        assertFalse(state(render, "mInitialized"));
        assertNull(ReflectionHelpers.getField(view, "eapilRender"));
    }
}
