/*
 * STAND-IN for LibVLC's native renderer (libvlc / libvlcjni), for Robolectric runs only. It is not
 * LibVLC and renders no video and no sound. LibVLC's own Java classes run unchanged; this shadow
 * answers their native calls: it fetches the media it is given (HTTP GET with the media's
 * User-Agent / Referer options, or reads a local file) on a background thread and reports the
 * MediaPlayer events LibVLC would (Opening, Playing, Paused, Buffering, TimeChanged,
 * PositionChanged, LengthChanged, EndReached, EncounteredError, Stopped) with the time, length,
 * position and state they imply. Time runs on the wall clock while data arrives; with no data
 * for the caching time it stops and Buffering is reported. The length is read from an MP4's
 * 'mvhd' box; any other media has none (as a live stream).
 * Installed by src/test/resources/robolectric.properties (instrumentedPackages + shadows).
 */
package stubs.libvlc;

import android.net.Uri;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

/**
 * nativeSetMedia closes any running session and keeps the media's URI and a copy of the options
 * ShadowMedia collected; nativePlay then runs a Session on its own thread, which opens the source,
 * starts a daemon clock thread after the first read, and reads until end of data, error or close.
 * Player calls lock the shadow and session calls lock the session. Events reach LibVLC's Java side
 * only through dispatch, and a closed session's own events are dropped. Audio and subtitle track
 * calls answer from ids kept here, not from the media.
 */
@Implements(value = MediaPlayer.class, isInAndroidSdk = false)
public class ShadowMediaPlayer {
    // libvlc_state_t
    static final int IDLE = 0, OPENING = 1, PLAYING = 3, PAUSED = 4, STOPPED = 5, ENDED = 6, ERROR = 7;
    /** LibVLC's default network caching: no data for this long empties the buffer. */
    static final long CACHING_MS = 1_500L;
    static final long TICK_MS = 250L;

    @RealObject private MediaPlayer real;
    private String mrl;
    private List<String> options = new ArrayList<>();
    private Session session;
    private int idleState = IDLE;
    private int audioTrack = 1;
    private int spuTrack = -1;
    private final List<String> slaves = new ArrayList<>();

    @Implementation
    protected void nativeSetMedia(IMedia media) {
        close(false);
        mrl = media == null || media.getUri() == null ? null : media.getUri().toString();
        options = media instanceof Media ? new ArrayList<>(((ShadowMedia) Shadow.extract(media)).options) : new ArrayList<>();
        synchronized (this) {
            slaves.clear();
            spuTrack = -1;
        }
    }

    @Implementation
    protected synchronized void nativePlay() {
        // Play on a paused session resumes it, and play while opening or playing does nothing; an
        // ended, failed or closed session is replaced by a new one that reopens the source at the
        // start-time option.
        if (session != null && !session.closed) {
            if (session.state == PAUSED) session.resume();
            if (session.state == OPENING || session.state == PLAYING) return;
        }
        if (mrl == null) return;
        session = new Session(mrl, option(":http-user-agent="), option(":http-referrer="), startMs());
        new Thread(session, "libvlc-stand-in").start();
    }

    @Implementation
    protected void nativeStop() {
        close(true);
    }

    @Implementation
    protected void nativeRelease() {
        close(false);
    }

    @Implementation
    protected synchronized void pause() {
        if (session != null && !session.closed) session.pause();
    }

    @Implementation
    protected synchronized boolean isPlaying() {
        return session != null && !session.closed && session.state == PLAYING;
    }

    @Implementation
    protected synchronized boolean isSeekable() {
        return session != null && session.lengthMs > 0;
    }

    @Implementation
    protected synchronized int getPlayerState() {
        return session == null ? idleState : session.state;
    }

    @Implementation
    protected synchronized long getTime() {
        return session == null ? -1L : session.time(System.currentTimeMillis());
    }

    @Implementation
    protected synchronized long getLength() {
        return session == null ? -1L : session.lengthMs;
    }

    @Implementation
    protected synchronized float getPosition() {
        if (session == null || session.lengthMs <= 0) return 0f;
        return (float) session.time(System.currentTimeMillis()) / session.lengthMs;
    }

    @Implementation
    protected synchronized long nativeSetTime(long time, boolean fast) {
        if (session == null) return -1L;
        session.seek(time);
        return time;
    }

    @Implementation
    protected synchronized void nativeSetPosition(float pos, boolean fast) {
        if (session != null && session.lengthMs > 0) session.seek((long) (pos * session.lengthMs));
    }

    @Implementation
    protected synchronized MediaPlayer.TrackDescription[] nativeGetAudioTracks() {
        // Exactly one audio track, id 1, is reported, and only while playing or paused, whereas
        // LibVLC lists the tracks the media carries; nativeSetAudioTrack accepts only 1 or -1.
        if (session == null || session.state != PLAYING && session.state != PAUSED) return null;
        return new MediaPlayer.TrackDescription[] {track(1, "Track 1")};
    }

    @Implementation
    protected synchronized int nativeGetAudioTrack() {
        return session == null ? -1 : audioTrack;
    }

    @Implementation
    protected synchronized boolean nativeSetAudioTrack(int id) {
        if (id != 1 && id != -1) return false;
        audioTrack = id;
        return true;
    }

    @Implementation
    protected synchronized MediaPlayer.TrackDescription[] nativeGetSpuTracks() {
        if (slaves.isEmpty()) return null;
        MediaPlayer.TrackDescription[] out = new MediaPlayer.TrackDescription[slaves.size() + 1];
        out[0] = track(-1, "Disable");
        for (int i = 0; i < slaves.size(); i++) out[i + 1] = track(i + 2, Uri.parse(slaves.get(i)).getLastPathSegment());
        return out;
    }

    @Implementation
    protected synchronized int nativeGetSpuTrack() {
        return spuTrack;
    }

    @Implementation
    protected synchronized boolean nativeSetSpuTrack(int id) {
        if (id != -1 && (id < 2 || id >= slaves.size() + 2)) return false;
        spuTrack = id;
        return true;
    }

    @Implementation
    protected synchronized boolean nativeAddSlave(int type, String location, boolean select) {
        // Only subtitle slaves are taken; LibVLC also accepts audio slaves, which return false
        // here. With select, the new slave's id is its count plus 1, e.g. 2 for the first.
        if (type != IMedia.Slave.Type.Subtitle) return false;
        slaves.add(location);
        if (select) spuTrack = slaves.size() + 1;
        return true;
    }

    private void close(boolean reportStopped) {
        Session s;
        synchronized (this) {
            s = session;
            session = null;
            idleState = reportStopped ? STOPPED : IDLE;
        }
        if (s != null) s.close();
        if (reportStopped && s != null) dispatch(MediaPlayer.Event.Stopped, 0L, 0f);
    }

    private String option(String prefix) {
        for (String o : options) if (o.startsWith(prefix)) return o.substring(prefix.length());
        if (prefix.equals(":http-user-agent=") && real.getLibVLC() instanceof LibVLC) {
            return ((ShadowLibVLC) Shadow.extract(real.getLibVLC())).userAgent;
        }
        return null;
    }

    private long startMs() {
        String s = option(":start-time=");
        return s == null ? 0L : (long) (Double.parseDouble(s) * 1000.0);
    }

    private static MediaPlayer.TrackDescription track(int id, String name) {
        try {
            Constructor<MediaPlayer.TrackDescription> c =
                    MediaPlayer.TrackDescription.class.getDeclaredConstructor(int.class, String.class);
            c.setAccessible(true);
            return c.newInstance(id, name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands an event to LibVLC's Java side the way its native code does (VLCObject.dispatchEventFromNative). */
    void dispatch(int type, long arg, float argf) {
        try {
            Method m = Class.forName("org.videolan.libvlc.VLCObject")
                    .getDeclaredMethod("dispatchEventFromNative", int.class, long.class, long.class, float.class, String.class);
            m.setAccessible(true);
            m.invoke(real, type, arg, 0L, argf, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One opened media: the reader on its own thread, the clock ticking on another. */
    final class Session implements Runnable {
        final String location;
        final String userAgent;
        final String referrer;
        volatile boolean closed;
        volatile int state = OPENING;
        volatile long lengthMs;
        private long baseMs;
        /** Wall-clock start of the running clock, or -1 while it stands. */
        private long sinceMs = -1L;
        private boolean buffering;
        private volatile long lastDataAtMs;
        private volatile boolean eof;
        private HttpURLConnection connection;
        private InputStream input;

        Session(String location, String userAgent, String referrer, long startMs) {
            this.location = location;
            this.userAgent = userAgent;
            this.referrer = referrer;
            this.baseMs = startMs;
        }

        synchronized long time(long now) {
            long t = sinceMs < 0 ? baseMs : baseMs + (now - sinceMs);
            return lengthMs > 0 ? Math.min(t, lengthMs) : t;
        }

        synchronized void pause() {
            if (state != PLAYING) return;
            baseMs = time(System.currentTimeMillis());
            sinceMs = -1L;
            state = PAUSED;
            emit(MediaPlayer.Event.Paused, 0L, 0f);
        }

        synchronized void resume() {
            state = PLAYING;
            if (!buffering) sinceMs = System.currentTimeMillis();
            emit(MediaPlayer.Event.Playing, 0L, 0f);
        }

        synchronized void seek(long ms) {
            baseMs = Math.max(0L, lengthMs > 0 ? Math.min(ms, lengthMs) : ms);
            if (sinceMs >= 0) sinceMs = System.currentTimeMillis();
            emit(MediaPlayer.Event.TimeChanged, baseMs, 0f);
        }

        void close() {
            closed = true;
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
            InputStream in = input;
            if (in != null) try { in.close(); } catch (IOException ignored) { }
        }

        private void emit(int type, long arg, float argf) {
            if (!closed) dispatch(type, arg, argf);
        }

        @Override
        public void run() {
            emit(MediaPlayer.Event.Opening, 0L, 0f);
            byte[] buf = new byte[64 * 1024];
            byte[] head = new byte[0];
            try {
                InputStream in = open();
                int n = in.read(buf);
                if (closed) return;
                synchronized (this) {
                    lastDataAtMs = System.currentTimeMillis();
                    eof = n < 0;
                    state = PLAYING;
                    sinceMs = lastDataAtMs;
                }
                emit(MediaPlayer.Event.Buffering, 0L, 100f);
                emit(MediaPlayer.Event.Playing, 0L, 0f);
                Thread clock = new Thread(this::tick, "libvlc-stand-in-clock");
                clock.setDaemon(true);
                clock.start();
                while (n >= 0 && !closed) {
                    lastDataAtMs = System.currentTimeMillis();
                    // Searching stops once the kept head reaches 4 MiB, so a media whose mvhd lies
                    // beyond that stays without length.
                    if (lengthMs == 0 && head.length < 4 * 1024 * 1024) {
                        head = concat(head, buf, n);
                        long len = mp4Length(head);
                        if (len > 0) {
                            lengthMs = len;
                            emit(MediaPlayer.Event.LengthChanged, len, 0f);
                        }
                    }
                    n = in.read(buf);
                }
                eof = true;
            } catch (IOException e) {
                if (closed) return;
                synchronized (this) {
                    state = ERROR;
                    sinceMs = -1L;
                }
                emit(MediaPlayer.Event.EncounteredError, 0L, 0f);
            }
        }

        private InputStream open() throws IOException {
            if (location.startsWith("http://") || location.startsWith("https://")) {
                HttpURLConnection c = (HttpURLConnection) new URL(location).openConnection();
                connection = c;
                c.setConnectTimeout(10_000);
                if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
                if (referrer != null) c.setRequestProperty("Referer", referrer);
                if (c.getResponseCode() >= 400) throw new IOException("HTTP " + c.getResponseCode());
                input = c.getInputStream();
            } else {
                input = new FileInputStream(location.startsWith("file://") ? Uri.parse(location).getPath() : location);
            }
            return input;
        }

        private void tick() {
            while (!closed) {
                try {
                    Thread.sleep(TICK_MS);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.currentTimeMillis();
                synchronized (this) {
                    if (closed || state == ERROR || state == ENDED) return;
                    boolean starved = !eof && now - lastDataAtMs > CACHING_MS;
                    if (starved && !buffering) {
                        buffering = true;
                        if (sinceMs >= 0) baseMs = time(now);
                        sinceMs = -1L;
                        emit(MediaPlayer.Event.Buffering, 0L, 0f);
                    } else if (!starved && buffering) {
                        buffering = false;
                        if (state == PLAYING) sinceMs = now;
                        emit(MediaPlayer.Event.Buffering, 0L, 100f);
                    }
                    if (state != PLAYING || buffering) continue;
                    long t = time(now);
                    emit(MediaPlayer.Event.TimeChanged, t, 0f);
                    if (lengthMs > 0) emit(MediaPlayer.Event.PositionChanged, 0L, (float) t / lengthMs);
                    if (lengthMs > 0 ? t >= lengthMs : eof) {
                        baseMs = t;
                        sinceMs = -1L;
                        state = ENDED;
                        emit(MediaPlayer.Event.EndReached, 0L, 0f);
                        return;
                    }
                }
            }
        }
    }

    private static byte[] concat(byte[] a, byte[] b, int n) {
        byte[] out = new byte[a.length + n];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, n);
        return out;
    }

    /** The duration in an MP4 'mvhd' box found in [head], in ms; 0 when there is none (yet). */
    static long mp4Length(byte[] head) {
        if (head.length < 8 || head[4] != 'f' || head[5] != 't' || head[6] != 'y' || head[7] != 'p') return 0L;
        for (int i = 4; i + 36 <= head.length; i++) {
            if (head[i] != 'm' || head[i + 1] != 'v' || head[i + 2] != 'h' || head[i + 3] != 'd') continue;
            boolean v1 = head[i + 4] == 1;
            long scale = be(head, v1 ? i + 24 : i + 16, 4);
            long duration = be(head, v1 ? i + 28 : i + 20, v1 ? 8 : 4);
            // Duration is in timescale units, e.g. timescale 600 and duration 1_440_000 give
            // 2_400_000 ms; version 1 boxes hold an 8-byte duration at shifted offsets.
            return scale > 0 ? duration * 1000L / scale : 0L;
        }
        return 0L;
    }

    private static long be(byte[] b, int at, int n) {
        long v = 0;
        for (int k = 0; k < n; k++) v = (v << 8) | (b[at + k] & 0xff);
        return v;
    }
}
