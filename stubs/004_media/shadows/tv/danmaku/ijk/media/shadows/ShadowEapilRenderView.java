// Stand-in for the native fisheye library behind EapilRenderView, which can't be had: a
// Robolectric shadow. There is no native side to bind the renderer to, so _setRenderInit does
// nothing.
package tv.danmaku.ijk.media.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "tv.danmaku.ijk.media.widget.EapilRenderView", isInAndroidSdk = false)
public class ShadowEapilRenderView extends org.robolectric.shadows.ShadowGLSurfaceView {
    @Implementation
    protected void _setRenderInit(Object renderer) {
    }
}
