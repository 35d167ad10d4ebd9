/*
 * One preview channel row: the Builder sets fields on a single object that build() returns,
 * toContentValues writes it as a TYPE_PREVIEW channel, and fromCursor reads a row in PROJECTION
 * order. The logo lives only in memory, so fromCursor leaves it null.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.tv.TvContract;
import android.net.Uri;

/**
 * Stand-in for androidx.tvprovider (no registry serves it): a preview channel row of the
 * platform TvProvider, with only the members this app calls.
 */
public final class PreviewChannel {
    static final String[] PROJECTION = {
        TvContract.Channels._ID,
        TvContract.Channels.COLUMN_DISPLAY_NAME,
        TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID,
        TvContract.Channels.COLUMN_APP_LINK_INTENT_URI,
    };

    private long id = -1;
    private CharSequence displayName;
    private String internalProviderId;
    private Uri appLinkIntentUri;
    private Bitmap logo;

    public long getId() { return id; }
    public CharSequence getDisplayName() { return displayName; }
    public String getInternalProviderId() { return internalProviderId; }
    public Uri getAppLinkIntentUri() { return appLinkIntentUri; }
    Bitmap getLogo() { return logo; }

    ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
        values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, displayName == null ? null : displayName.toString());
        values.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, internalProviderId);
        values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, appLinkIntentUri == null ? null : appLinkIntentUri.toString());
        return values;
    }

    static PreviewChannel fromCursor(Cursor cursor) {
        PreviewChannel channel = new PreviewChannel();
        channel.id = cursor.getLong(0);
        channel.displayName = cursor.getString(1);
        channel.internalProviderId = cursor.getString(2);
        String link = cursor.getString(3);
        channel.appLinkIntentUri = link == null ? null : Uri.parse(link);
        return channel;
    }

    public static final class Builder {
        private final PreviewChannel channel = new PreviewChannel();

        public Builder setDisplayName(CharSequence displayName) { channel.displayName = displayName; return this; }
        public Builder setInternalProviderId(String id) { channel.internalProviderId = id; return this; }
        public Builder setAppLinkIntentUri(Uri uri) { channel.appLinkIntentUri = uri; return this; }
        public Builder setLogo(Bitmap logo) { channel.logo = logo; return this; }
        public PreviewChannel build() { return channel; }
    }
}
