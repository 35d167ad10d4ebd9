/*
 * Each Builder setter puts its value under the platform preview-program column, URIs as strings;
 * build() and toContentValues() each hand out a copy.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract;
import android.net.Uri;

/**
 * Stand-in for androidx.tvprovider (no registry serves it): a preview program row of the
 * platform TvProvider, with only the members this app calls.
 */
public final class PreviewProgram {
    private final ContentValues values;

    private PreviewProgram(ContentValues values) { this.values = values; }

    ContentValues toContentValues() { return new ContentValues(values); }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder setChannelId(long channelId) { values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId); return this; }
        public Builder setType(int type) { values.put(TvContract.PreviewPrograms.COLUMN_TYPE, type); return this; }
        public Builder setTitle(String title) { values.put(TvContract.PreviewPrograms.COLUMN_TITLE, title); return this; }
        public Builder setInternalProviderId(String id) { values.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id); return this; }
        public Builder setIntentUri(Uri uri) { values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, uri == null ? null : uri.toString()); return this; }
        public Builder setPosterArtUri(Uri uri) { values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, uri == null ? null : uri.toString()); return this; }
        public Builder setPosterArtAspectRatio(int ratio) { values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio); return this; }
        public PreviewProgram build() { return new PreviewProgram(new ContentValues(values)); }
    }
}
