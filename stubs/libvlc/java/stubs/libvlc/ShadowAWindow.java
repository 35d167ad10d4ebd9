/*
 * STAND-IN for LibVLC's native video output, for Robolectric runs only; not LibVLC. The stand-in
 * renderer (ShadowMediaPlayer) draws nothing, so playback never waits for the video surfaces to
 * be created (Robolectric creates none).
 */
package stubs.libvlc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.videolan.libvlc.AWindow;

@Implements(value = AWindow.class, isInAndroidSdk = false)
public class ShadowAWindow {
    @Implementation
    protected boolean areSurfacesWaiting() {
        return false;
    }
}
