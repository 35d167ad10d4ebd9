/*
 * Writes through the context's ContentResolver: publishChannel inserts the row and then writes the
 * logo as PNG to the channel's logo URI, and the program methods insert the builders' values; a
 * null or empty insert URI throws IllegalStateException.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.tv.TvContract;
import android.net.Uri;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for androidx.tvprovider (no registry serves it): publishes preview channels,
 * preview programs and Watch Next programs to the platform TvProvider, with only the members
 * this app calls.
 */
public final class PreviewChannelHelper {
    private final ContentResolver resolver;

    public PreviewChannelHelper(Context context) {
        this.resolver = context.getContentResolver();
    }

    /** Inserts the channel and stores its logo; returns the new channel id. */
    public long publishChannel(PreviewChannel channel) throws IOException {
        Uri uri = resolver.insert(TvContract.Channels.CONTENT_URI, channel.toContentValues());
        if (uri == null || uri.equals(Uri.EMPTY)) throw new IllegalStateException("Channel insertion failed");
        long id = ContentUris.parseId(uri);
        Bitmap logo = channel.getLogo();
        if (logo != null) {
            try (OutputStream out = resolver.openOutputStream(TvContract.buildChannelLogoUri(id))) {
                if (out != null) logo.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return id;
    }

    /** Every preview channel this app has published. */
    public List<PreviewChannel> getAllChannels() {
        List<PreviewChannel> channels = new ArrayList<>();
        try (Cursor cursor = resolver.query(TvContract.Channels.CONTENT_URI, PreviewChannel.PROJECTION, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) channels.add(PreviewChannel.fromCursor(cursor));
        }
        return channels;
    }

    public void deletePreviewChannel(long channelId) {
        resolver.delete(TvContract.buildChannelUri(channelId), null, null);
    }

    public long publishPreviewProgram(PreviewProgram program) {
        return insert(TvContract.PreviewPrograms.CONTENT_URI, program.toContentValues());
    }

    public long publishWatchNextProgram(WatchNextProgram program) {
        return insert(TvContract.WatchNextPrograms.CONTENT_URI, program.toContentValues());
    }

    private long insert(Uri table, android.content.ContentValues values) {
        Uri uri = resolver.insert(table, values);
        if (uri == null || uri.equals(Uri.EMPTY)) throw new IllegalStateException("Insertion into " + table + " failed");
        return ContentUris.parseId(uri);
    }
}
