package com.dj.musik.remix.munduralon.viral.mothere;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's url is a file name under the playlist's folder in the
 * assets; a URL or live item's url is its address.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from; the words in R.array.Audio617798_track_types name them.
     */
    public enum Source {
        /**
         * fromType and the parcel match these names, so renaming one changes which type words and
         * parcels are accepted.
         */
        ASSET, URL, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * "asset", "url" or "live" (any case); null for any other word.
         */
        static Source fromType(String type) {
            if (type != null) {
                // Surrounding spaces are ignored: " Live " gives LIVE.
                String word = type.trim();
                for (Source source : values()) {
                    if (source.name().equalsIgnoreCase(word))
                        return source;
                }
            }
            return null;
        }
    }

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * An item that stands for no track; it is the same as no real item.
     */
    static AudioItem empty() {
        // An asset with empty url, title and description. Any two items from empty() are isSameAs
        // each other.
        return new AudioItem("", "", "", Source.ASSET);
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * A file on a server that can be fetched: a URL item with an http or https address.
     */
    boolean isDownloadable() {
        return source == Source.URL && url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * True when the url is an address to show (not an asset's file name).
     */
    boolean hasUrl() {
        // An asset never has a url to show, even though its url holds a file name.
        return !isAsset() && url != null && url.length() > 0;
    }

    /**
     * Same track: same source, url and title.
     */
    boolean isSameAs(AudioItem other) {
        // Description, artist, album and year are not compared.
        return other != null && source == other.source && equal(url, other.url) && equal(title, other.title);
    }

    /**
     * Null-safe isSameAs: two nulls are the same, a null and an item are not.
     */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null)
            return a == b;
        return a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Fields are read in the order writeToParcel writes them. Changing one order without the other
     * shifts every field.
     */
    private AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String sourceName = in.readString();
        // A null source stays null. A name that is not a Source constant throws.
        source = sourceName != null ? Source.valueOf(sourceName) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source != null ? source.name() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
