/*
 * Holds a screen's tracks with the current index, shuffle and repeat modes and descriptive fields,
 * and moves through them in list or shuffled order. A Playlist is made only from a Builder: filled
 * by setTracks, by Expander.expand, which replaces listing entries with the tracks the listing
 * names, or by a Store's read. Store writes the same fields back as JSON. The static appContext is
 * shared: Builder(Context) or isExpandable must set it before an Expander reads a listing from the
 * assets.
 */
package com.drarivex.saahosongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen with the current one, the order they play in and the repeat mode.
 */
public class Playlist {
    /** The assets folder the track files of the resource arrays lie in. */
    static final String ASSET_FOLDER = "audio";
    /** The application, for reading listings in the assets while expanding. */
    private static Context appContext;

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Origin { AUTOMATIC }

    /** What moves to the next track: the user, or the end of the track playing. */
    public enum Advance { MANUAL, AUTOMATIC }

    String key;
    String id;
    String title;
    String name;
    String folder;
    String className;
    String artist;
    String album;
    String year;
    String genre;
    Origin origin;
    Builder.Source source;
    RepeatMode repeatMode;
    ShuffleMode shuffleMode;
    /**
     * Not taken from the builder nor saved; every new playlist starts Stopped.
     */
    AudioService.State playerState = AudioService.State.Stopped;
    List<AudioItem> items;
    /**
     * A permutation of 0 to size-1 used as play order while shuffleMode is SHUFFLE.
     */
    List<Integer> shuffleOrder;
    /**
     * May be -1 or outside the list, meaning no current track; getCurrentItem then returns null.
     */
    private int currentIndex;

    private Playlist(Builder builder) {
        this.key = builder.key;
        this.id = builder.id != null ? builder.id : builder.key;
        this.title = builder.title;
        this.name = builder.name;
        this.folder = builder.folder;
        this.className = builder.className;
        this.artist = builder.artist;
        this.album = builder.album;
        this.year = builder.year;
        this.genre = builder.genre;
        this.origin = builder.origin;
        this.source = builder.source;
        this.repeatMode = builder.repeatMode;
        this.shuffleMode = builder.shuffleMode;
        // The builder's list is copied, so later additions to the builder do not reach this
        // playlist.
        this.items = new ArrayList<>(builder.items);
        this.currentIndex = builder.currentIndex;
        // A shuffled playlist gets a new random order each time it is built, also when read from a
        // store, since write does not save the order.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /** The playlist a store has read. */
    Playlist(Store store, Context context) {
        // Requires a read that reached LOADED; before that store.builder is null.
        this(store.builder);
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not checked against the size; advance and previous treat an index not in the order as
        // lying before the first track.
        currentIndex = index;
    }

    /** A track can be played: a listing that was not expanded cannot. */
    public boolean isSelectable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.type != AudioItem.Type.PLAYLIST;
    }

    /** The same playlist, as the screen and the player compare theirs, even when its tracks changed. */
    public boolean matches(Playlist other) {
        // Compares keys only, so a playlist without a key matches none.
        return other != null && key != null && key.equals(other.key);
    }

    /** Items and orders compare by value, so there is nothing to prepare before a comparison. */
    static void prepareComparison() {
    }

    /** A new random order of all tracks. */
    public void shuffle() {
        List<Integer> order = listOrder();
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The tracks in list order. */
    private List<Integer> listOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The order is redone when the track count changed since it was made, so it covers
            // every index.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        return listOrder();
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it, and after
     * the last one only ALL_TRACKS wraps to the first; the user's next always wraps. Returns false
     * when there is no track to move to.
     */
    public boolean advance(Advance advance) {
        if (size() == 0) {
            return false;
        }
        // ONE_TRACK holds only on an automatic advance with a valid current track; a user's next
        // still moves on.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when currentIndex is not in the order, e.g. -1, so next is 0 and the
        // first track in play order is chosen. With 3 tracks in list order and currentIndex 2,
        // next is 3, past the end: an automatic advance returns false and stays on 2 unless repeat
        // is ALL_TRACKS, which wraps to 0.
        int next = order.indexOf(currentIndex) + 1;
        if (next >= order.size()) {
            if (advance == Advance.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = order.get(next);
        return true;
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public void previous() {
        if (size() > 0) {
            List<Integer> order = playOrder();
            // From the first track, or from an index not in the order (-1 gives -2), this wraps to
            // the last track in play order.
            int previous = order.indexOf(currentIndex) - 1;
            currentIndex = order.get(previous < 0 ? order.size() - 1 : previous);
        }
    }

    /** Whether the app's track data lists another playlist, which the playlist manager expands. */
    static boolean isExpandable(Context context) {
        // Side effect: stores the application context for later listing reads.
        appContext = context.getApplicationContext();
        for (String type : context.getResources().getStringArray(R.array.Audio550878_track_types)) {
            if (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing array or one shorter than files gives an empty string, so titles, descriptions and
     * types may be shorter than the file list.
     */
    private static String at(String[] values, int index) {
        return values != null && index < values.length ? values[index] : "";
    }

    /**
     * Reads the whole stream as UTF-8 and closes it even when reading fails.
     */
    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    public static class Builder {
        public enum Source { RESOURCES }

        String key;
        String id;
        String title;
        String name;
        String folder = ASSET_FOLDER;
        String className;
        String artist;
        String album;
        String year;
        String genre;
        Origin origin = Origin.AUTOMATIC;
        Source source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * -1 means no current track.
         */
        int currentIndex = -1;
        final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            // Only the application context is kept, in the shared static field, for listing reads.
            appContext = context.getApplicationContext();
        }

        /**
         * Leaves appContext as it is; Store and Expander build with this one.
         */
        Builder() {
        }

        /** One track for each file, with the title, description and type of the same index. */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Adds to any tracks already in the builder.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(AudioItem.Type.parse(at(types, i)), files[i], at(titles, i), at(descriptions, i)));
            }
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Reads and writes a playlist as JSON with the time it was saved.
     */
    public static class Store {
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * read checks this between tracks, so setting CANCELLED during a read stops it.
         */
        volatile State state = State.IDLE;
        long savedAtMillis;
        private Playlist playlist;
        private Builder builder;

        public Store() {
        }

        public Store(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when it is damaged. */
        public void read(Context context, String fileName) throws IOException {
            state = State.LOADING;
            // An error opening or reading the file propagates with state left at LOADING; only the
            // JSON and enum errors below set FAILED.
            String text = readText(context.openFileInput(fileName));
            try {
                JSONObject json = new JSONObject(text);
                Builder read = new Builder();
                // savedAtMillis, key and items are required: getLong, getString and getJSONArray
                // throw JSONException when they are missing.
                savedAtMillis = json.getLong("savedAtMillis");
                read.key = json.getString("key");
                read.id = json.optString("id", read.key);
                // In Android's org.json, put with a null value removes the name, so write leaves
                // null fields out and these fallbacks restore them; id falls back to key.
                read.title = json.optString("title", null);
                read.name = json.optString("name", null);
                read.folder = json.optString("folder", ASSET_FOLDER);
                read.className = json.optString("className", null);
                read.artist = json.optString("artist", null);
                read.album = json.optString("album", null);
                read.year = json.optString("year", null);
                read.genre = json.optString("genre", null);
                // Enum names go through valueOf, so an unknown name throws
                // IllegalArgumentException and the file counts as damaged.
                read.source = json.has("source") ? Builder.Source.valueOf(json.getString("source")) : null;
                read.origin = Origin.valueOf(json.optString("origin", Origin.AUTOMATIC.name()));
                read.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                read.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                read.currentIndex = json.optInt("currentIndex", -1);
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.Type.valueOf(track.getString("type")), track.getString("url"),
                            track.optString("title", ""), track.optString("description", ""));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    read.items.add(item);
                }
                // A cancelled read keeps the previous builder and leaves state CANCELLED.
                if (!isCancelled()) {
                    builder = read;
                    state = State.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("damaged playlist file " + fileName, e);
            }
        }

        /**
         * Needs a store made with a playlist; writes one UTF-8 JSON text and leaves closing the
         * stream to the caller.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // The save time is stamped here, not taken from the store's savedAtMillis.
                json.put("savedAtMillis", System.currentTimeMillis());
                json.put("key", playlist.key);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("className", playlist.className);
                json.put("artist", playlist.artist);
                json.put("album", playlist.album);
                json.put("year", playlist.year);
                json.put("genre", playlist.genre);
                // A null source or origin drops the name, so read gives back a null source and an
                // AUTOMATIC origin.
                json.put("source", playlist.source != null ? playlist.source.name() : null);
                json.put("origin", playlist.origin != null ? playlist.origin.name() : null);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("type", item.type.name()).put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("items", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the resource arrays as setTracks does, but puts the tracks a listing
     * entry (.m3u in the assets folder or at a url) names in its place.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * expand checks this before each entry, so cancel stops it between entries.
         */
        volatile State state = State.PENDING;
        /**
         * These four are copied into every expanded builder, so set them before expand.
         */
        String artist;
        String year;
        String album;
        String genre;
        private final String id;
        private final String name;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Each call makes a new Builder with key and id both the expander's id, no current
            // track and source RESOURCES.
            state = State.RUNNING;
            Builder builder = new Builder();
            builder.key = id;
            builder.id = id;
            builder.name = name;
            builder.title = name;
            builder.artist = artist;
            builder.year = year;
            builder.album = album;
            builder.genre = genre;
            builder.source = Builder.Source.RESOURCES;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.parse(at(types, i));
                if (type == AudioItem.Type.PLAYLIST) {
                    try {
                        // The listing's description goes to every track it adds, at the listing's
                        // place in the order.
                        readListing(files[i], at(descriptions, i), builder);
                    } catch (IOException e) {
                        // An unreadable listing is left out; the other tracks still play.
                        e.printStackTrace();
                    }
                } else {
                    builder.items.add(new AudioItem(type, files[i], at(titles, i), at(descriptions, i)));
                }
            }
            // A cancelled expansion still returns the tracks gathered so far, with state CANCELLED
            // for the caller to check.
            if (!isCancelled()) {
                state = State.DONE;
            }
            return builder;
        }

        /** Adds the entries of an extended m3u listing; a relative entry lies beside the listing. */
        private void readListing(String file, String description, Builder builder) throws IOException {
            // A listing at an http or https url is fetched; any other name is an asset under the
            // builder's folder, which needs appContext set.
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            String text = readText(remote ? new URL(file).openStream() : appContext.getAssets().open(builder.folder + "/" + file));
            // base is everything up to the last slash, or empty: for "sets/a.m3u" the entry
            // "x.mp3" becomes "sets/x.mp3", and a remote listing's relative entries resolve
            // against its url's folder the same way.
            String base = file.substring(0, file.lastIndexOf('/') + 1);
            String title = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    // The title is the text after the first comma, e.g. "#EXTINF:215,Song" gives
                    // "Song"; with no comma the whole trimmed line is taken. It applies only to
                    // the next entry.
                    title = line.substring(line.indexOf(',') + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    boolean absolute = line.startsWith("http://") || line.startsWith("https://");
                    String url = absolute ? line : base + line;
                    // A relative entry of a remote listing is remote too; anything else is an
                    // asset.
                    boolean remoteEntry = absolute || remote;
                    // With no #EXTINF title, the last path segment of the url is the title.
                    String entryTitle = title != null ? title : url.substring(url.lastIndexOf('/') + 1);
                    builder.items.add(new AudioItem(remoteEntry ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET, url, entryTitle, description));
                    title = null;
                }
            }
        }
    }
}
