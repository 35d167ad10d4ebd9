/*
 * STAND-IN for LibVLC's native instance (libvlc / libvlcjni), for Robolectric runs only; not
 * LibVLC. Keeps the "--http-user-agent=" the app starts LibVLC with, which the stand-in renderer
 * (ShadowMediaPlayer) sends when a media names none.
 */
package stubs.libvlc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.videolan.libvlc.LibVLC;

@Implements(value = LibVLC.class, isInAndroidSdk = false)
public class ShadowLibVLC {
    volatile String userAgent;

    @Implementation
    protected void nativeNew(String[] options, String homePath) {
        for (String o : options) if (o.startsWith("--http-user-agent=")) userAgent = o.substring("--http-user-agent=".length());
    }

    @Implementation
    protected void nativeSetUserAgent(String name, String http) {
        userAgent = http;
    }
}
