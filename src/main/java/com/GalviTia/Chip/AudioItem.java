package com.GalviTia.Chip;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: an episode, a live stream, or (before expansion) a podcast feed.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        AUDIO,
        LIVE_STREAM,
        /** A feed address, which the playlist expander turns into episode items. */
        PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String date;
    /** Seconds. */
    public int duration;
    public TrackType type;

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String album;
        public String artist;
        public String date;
        public int duration;
        /**
         * Every other field starts null or 0, so a bare build() gives an AUDIO item with no
         * address.
         */
        public TrackType type = TrackType.AUDIO;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.album = album;
            item.artist = artist;
            item.date = date;
            item.duration = duration;
            item.type = type;
            return item;
        }
    }

    private AudioItem() {
    }

    /**
     * An item with no address, which is the same track as no other item.
     */
    public static AudioItem empty() {
        // Its null uri makes sameTrack false even against itself, so empty() matches no item,
        // another empty one included.
        return new Builder().build();
    }

    public boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isLocalFile() {
        return uri != null && (uri.startsWith("file://") || uri.startsWith("/"));
    }

    /**
     * Neither remote nor a local file: a path under the playlist's asset folder.
     */
    public boolean isAsset() {
        return uri != null && !isRemote() && !isLocalFile();
    }

    public boolean isLiveStream() {
        return type != null && type.isLiveStream();
    }

    public boolean isSameTrack(AudioItem other) {
        return sameTrack(this, other);
    }

    public boolean isSameItem(AudioItem other) {
        return sameTrack(this, other);
    }

    /**
     * Two items are the same track when they have the same address.
     */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // Only the uri is compared; two items with one address but different titles are the same
        // track, yet not equals().
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return duration == other.duration
                && type == other.type
                && Objects.equals(uri, other.uri)
                && Objects.equals(title, other.title)
                && Objects.equals(description, other.description)
                && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist)
                && Objects.equals(date, other.date);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal items give equal hashes.
        return Objects.hash(uri, title, description, album, artist, date, duration, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order must match createFromParcel below exactly, as a Parcel carries no field
        // names.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(date);
        out.writeInt(duration);
        // The enum goes by name; valueOf in the creator must find the same constant.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
