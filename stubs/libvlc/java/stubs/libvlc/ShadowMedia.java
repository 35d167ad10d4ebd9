/*
 * STAND-IN for LibVLC's native media (libvlc / libvlcjni), for Robolectric runs only; not LibVLC.
 * Keeps the options the app adds to a Media (":http-user-agent=", ":http-referrer=",
 * ":start-time=" ...) for the stand-in renderer, ShadowMediaPlayer.
 */
package stubs.libvlc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.videolan.libvlc.Media;

@Implements(value = Media.class, isInAndroidSdk = false)
public class ShadowMedia {
    final List<String> options = new CopyOnWriteArrayList<>();

    @Implementation
    protected void nativeAddOption(String option) {
        options.add(option);
    }
}
