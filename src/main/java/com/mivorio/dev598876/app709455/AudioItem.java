/*
 * Holds a track's address, text and Type. uri, title, description and type are fixed at
 * construction, while artist, album and year can be filled in later. Identity for playback
 * comparisons is type, uri and title only, so items that differ just in description or metadata
 * count as the same. The parcel writes the seven strings in field order, with the type by name.
 */
package com.mivorio.dev598876.app709455;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It is Parcelable so it can travel in Bundles and Intents.
 */
public class AudioItem implements Parcelable {
    /**
     * The values of the *_track_types resource arrays.
     */
    public enum Type {
        ASSET("asset"),
        REMOTE("remote"),
        LIVE("live"),
        PLAYLIST("playlist");

        /**
         * Matched case-insensitively, so "Live" and "LIVE" both give LIVE.
         */
        final String resourceName;

        Type(String resourceName) {
            this.resourceName = resourceName;
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * An unknown name gives ASSET, the type of a plain bundled file.
         */
        static Type fromResourceName(String name) {
            for (Type type : values()) {
                if (type.resourceName.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Uses empty strings rather than null and the type ASSET, so isWebUrl and isDownloadable are
     * false.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isWebUrl() {
        // Only http and https count, matched case-sensitively; a null uri gives false.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Remote files and streams can be fetched into the audio cache; bundled assets cannot.
     */
    public boolean isDownloadable() {
        return (type == Type.REMOTE || type == Type.LIVE) && isWebUrl();
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same through a == b, but a null and an item do not.
        return a == b || (a != null && a.isSameAs(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, matching the write order of uri, title,
            // description and type. A type name not in the enum throws from valueOf.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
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
