/*
 * Each Builder setter puts its value under the platform Watch Next column, URIs as strings;
 * build() and toContentValues() each hand out a copy of the values.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract;
import android.net.Uri;

/**
 * Stand-in for androidx.tvprovider (no registry serves it): a Watch Next row of the platform
 * TvProvider, with only the members this app calls.
 */
public final class WatchNextProgram {
    private final ContentValues values;

    private WatchNextProgram(ContentValues values) { this.values = values; }

    ContentValues toContentValues() { return new ContentValues(values); }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder setType(int type) { values.put(TvContract.WatchNextPrograms.COLUMN_TYPE, type); return this; }
        public Builder setWatchNextType(int type) { values.put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, type); return this; }
        public Builder setTitle(String title) { values.put(TvContract.WatchNextPrograms.COLUMN_TITLE, title); return this; }
        public Builder setInternalProviderId(String id) { values.put(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, id); return this; }
        public Builder setLastEngagementTimeUtcMillis(long ms) { values.put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, ms); return this; }
        public Builder setIntentUri(Uri uri) { values.put(TvContract.WatchNextPrograms.COLUMN_INTENT_URI, uri == null ? null : uri.toString()); return this; }
        public Builder setPosterArtUri(Uri uri) { values.put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI, uri == null ? null : uri.toString()); return this; }
        public Builder setPosterArtAspectRatio(int ratio) { values.put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio); return this; }
        public WatchNextProgram build() { return new WatchNextProgram(new ContentValues(values)); }
    }
}
