/*
 * Starts every stand-in server on free loopback ports and points the app's ralrelor.*.url system
 * properties at them; used by tests and the README's start command. None of these is a real
 * service. Data is read from the classpath (stubs/servers/data is a test resource root).
 *
 *   StandIns s = StandIns.start();   // in a test, before the app reads the properties
 *   ... s.iptv.portalUrl(), s.iptv.username, s.google.approve(code) ...
 *   s.close();                       // stops them and restores the properties
 */
package stubs;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StandIns implements AutoCloseable {
    public final IptvServer iptv;
    public final LicencePortal licence;
    public final BackupServer backup;
    public final UpdateFiles update;
    public final GuideService guide;
    public final GoogleServer google;
    public final JellyfinServer jellyfin;
    public final PlexServer plex;
    public final CatalogServer catalog;
    public final OpenSubtitlesServer subtitles;
    public final LetterboxdServer letterboxd;

    /** Property name -> value as it was before start (null = unset). */
    private final Map<String, String> previous = new LinkedHashMap<>();

    private StandIns(int firstPort) {
        int p = firstPort;
        iptv = IptvServer.start(next(p, 0));
        licence = LicencePortal.start(next(p, 1));
        backup = BackupServer.start(next(p, 2));
        update = UpdateFiles.start(next(p, 3));
        guide = GuideService.start(next(p, 4));
        google = GoogleServer.start(next(p, 5));
        jellyfin = JellyfinServer.start(next(p, 6));
        plex = PlexServer.start(next(p, 7));
        catalog = CatalogServer.start(next(p, 8));
        subtitles = OpenSubtitlesServer.start(next(p, 9));
        letterboxd = LetterboxdServer.start(next(p, 10));
        properties().forEach((k, v) -> {
            previous.put(k, System.getProperty(k));
            System.setProperty(k, v);
        });
    }

    private static int next(int first, int offset) {
        return first == 0 ? 0 : first + offset;
    }

    /** Starts them all on free ports. */
    public static StandIns start() {
        return new StandIns(0);
    }

    /** Starts them all on consecutive ports from [firstPort] (0 = free ports). */
    public static StandIns start(int firstPort) {
        return new StandIns(firstPort);
    }

    /** The system properties the app reads, with this run's values. */
    public Map<String, String> properties() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("ralrelor.license.url", licence.baseUrl());
        m.put("ralrelor.backup.url", backup.baseUrl());
        m.put("ralrelor.update.url", update.baseUrl());
        m.put("ralrelor.guide.url", guide.baseUrl());
        m.put("ralrelor.google.oauth.url", google.baseUrl());
        m.put("ralrelor.google.api.url", google.baseUrl());
        m.put("ralrelor.google.openid.url", google.baseUrl());
        m.put("ralrelor.plex.url", plex.baseUrl());
        m.put("ralrelor.catalog.url", catalog.catalogUrl());
        m.put("ralrelor.catalog.streams.url", catalog.streamsPrefix());
        m.put("ralrelor.opensubtitles.url", subtitles.apiUrl());
        m.put("ralrelor.duckduckgo.url", letterboxd.baseUrl());
        m.put("ralrelor.letterboxd.url", letterboxd.baseUrl());
        return m;
    }

    @Override
    public void close() {
        for (AutoCloseable c : new AutoCloseable[] {iptv, licence, backup, update, guide, google, jellyfin, plex, catalog, subtitles, letterboxd}) {
            try {
                c.close();
            } catch (Exception ignored) {
                // keep closing the others
            }
        }
        previous.forEach((k, v) -> {
            if (v == null) System.clearProperty(k);
            else System.setProperty(k, v);
        });
    }

    /** Starts all stand-ins (optionally from a first port) and prints their URLs until stopped. */
    public static void main(String[] args) throws Exception {
        StandIns s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(s::close));
        System.out.println("Stand-in servers (not the real services):");
        System.out.println("  IPTV portal (Xtream)  " + s.iptv.portalUrl() + "   user " + s.iptv.username + " / " + s.iptv.password);
        System.out.println("  M3U with credentials  " + s.iptv.m3uUrl());
        System.out.println("  Plain M3U + XMLTV     " + s.iptv.plainM3uUrl() + "   " + s.iptv.epgUrl());
        System.out.println("  Stalker portal        " + s.iptv.portalUrl() + "/portal.php   MAC " + s.iptv.mac);
        System.out.println("  Jellyfin / Emby       " + s.jellyfin.baseUrl() + "   user " + s.jellyfin.userName() + " / "
                + s.jellyfin.password() + ", API key " + s.jellyfin.apiKey());
        System.out.println("  Plex link page        " + s.plex.baseUrl() + "/link");
        System.out.println("  Google device page    " + s.google.baseUrl() + "/device");
        System.out.println("App settings (pass as -D to the JVM that runs the app):");
        s.properties().forEach((k, v) -> System.out.println("  -D" + k + "=" + v));
        Thread.currentThread().join();
    }
}
