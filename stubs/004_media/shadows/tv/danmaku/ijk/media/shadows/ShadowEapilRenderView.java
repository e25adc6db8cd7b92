// Stand-in for the native fisheye library behind EapilRenderView, which can't be had: a
// Robolectric shadow. _setRenderInit binds the renderer to the view's native side.
package tv.danmaku.ijk.media.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "tv.danmaku.ijk.media.widget.EapilRenderView", isInAndroidSdk = false)
public class ShadowEapilRenderView extends org.robolectric.shadows.ShadowGLSurfaceView {
    Object mBoundRenderer;

    @Implementation
    protected void _setRenderInit(Object renderer) {
        mBoundRenderer = renderer;
    }
}
