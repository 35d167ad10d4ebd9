/*
 * Stand-in for the app update download folder (ralrelor.update.url: android_<form>_version.txt and
 * app-<form>-<abi>-release.apk), used by tests and the README's start; not the real service.
 * Serves the version in data/update/version.txt and an APK-named file (a small zip built at start)
 * with Range, as update/AppUpdater.kt and ResumableHttpDownloader read them.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpdateFiles extends StandIn {
    private static final Pattern VERSION = Pattern.compile("/android_(phone|tv)_version\\.txt");
    private static final Pattern APK = Pattern.compile("/app-(phone|tv)-(arm64-v8a|armeabi-v7a|x86_64|x86)-release\\.apk");

    public volatile String version = dataText("update/version.txt").trim();
    final byte[] apk;

    private UpdateFiles(int port) {
        super(port);
        apk = buildApk(version);
        route("/", ex -> {
            String path = ex.getRequestURI().getPath();
            Matcher apkName = APK.matcher(path);
            if (VERSION.matcher(path).matches()) {
                ex.getResponseHeaders().set("Cache-Control", "no-cache");
                text(ex, 200, "text/plain; charset=utf-8", version + "\n");
            } else if (apkName.matches()) {
                sendRanged(ex, "application/vnd.android.package-archive", apk);
            } else {
                notFound(ex);
            }
        });
    }

    public static UpdateFiles start() {
        return start(0);
    }

    public static UpdateFiles start(int port) {
        UpdateFiles s = new UpdateFiles(port);
        s.begin();
        return s;
    }

    /** A small zip standing where a release APK would. */
    private static byte[] buildApk(String version) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry("stand-in.txt"));
            byte[] filler = ("Stand-in update package, version " + version + "\n").repeat(512).getBytes(StandardCharsets.UTF_8);
            z.setLevel(0);
            z.write(filler);
            z.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        UpdateFiles s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Update files: " + s.baseUrl() + " (version " + s.version + ")");
        Thread.currentThread().join();
    }
}
