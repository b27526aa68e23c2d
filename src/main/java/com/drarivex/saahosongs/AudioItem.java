package com.drarivex.saahosongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where its audio is (url, by type) and what is shown of it.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem(Type.FILE, "", "", "");

    /** Where a track's audio comes from. The names are the values of the track types array. */
    public enum Type {
        /** a file in the app's assets, under the playlist's folder */
        ASSET,
        /** a file on the device */
        FILE,
        /** a file at an http(s) url */
        REMOTE,
        /** a live stream at an http(s) url */
        STREAM,
        /** a listing of other tracks (.m3u), which the playlist expands */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public Type type;
    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(Type type, String url, String title, String description) {
        this.type = type;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    /** Only a file at a url can be downloaded into the cache. */
    public boolean isCacheable() {
        return type == Type.REMOTE && url != null && url.length() > 0;
    }

    /** The url without surrounding blanks or a trailing slash, so that spellings of one address compare equal. */
    static String normalizeUrl(String url) {
        String result = url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** Whether two items name the same audio. */
    static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.type == b.type && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return type == item.type && EqualsUtil.areEqual(url, item.url) && EqualsUtil.areEqual(title, item.title)
                && EqualsUtil.areEqual(description, item.description) && EqualsUtil.areEqual(artist, item.artist)
                && EqualsUtil.areEqual(album, item.album) && EqualsUtil.areEqual(year, item.year);
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type.name());
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
