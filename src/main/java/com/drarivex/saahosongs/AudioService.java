/*
 * Plays a playlist's tracks with one MediaPlayer at a time, taking for each the cached download,
 * the asset under the playlist's folder, or the url itself. Commands arrive as start intents or
 * through the bound service; a PLAY for another playlist sends the caller's load intent and waits
 * until onPlaylistLoaded receives that list. Each state change, track change, seek and error goes
 * out as a local broadcast, and the state is also copied onto the playlist. When a track ends, the
 * playlist's advance chooses the next one, or the player stops.
 */
package com.drarivex.saahosongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: an asset under the playlist's folder, a file,
 * the cached copy of a download, or the url itself, streamed. It reports its state, the track
 * playing and seeks by local broadcasts, and at the end of a track moves on as the playlist's
 * repeat and shuffle modes say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is the starting state and also
     * follows every error.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.drarivex.saahosongs.audio.action.";
    private static final String BROADCAST = "com.drarivex.saahosongs.broadcast.";
    private static final String EXTRA = "com.drarivex.saahosongs.extra.";
    /** The cache file the screens keep their downloads in. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, to which the playlist manager hands the playlists it loads. */
    private static AudioService instance;

    /** The index a playlist handed over by setPlaylist starts playing at, when autoplay is on. */
    public int startIndex;
    private boolean autoPlay;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Set from the player in onPrepared and reset to -1 whenever a new track is started.
     */
    private int duration = -1;
    /** A PLAY waiting for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * The track a waiting PLAY asked for; these are read only when the loaded list's id matches
     * pendingPlaylistId.
     */
    private int pendingIndex;
    private String pendingTitle;
    private LocalBroadcastManager broadcaster;
    /**
     * The static callbacks post here so that the pending fields are read and changed on the main
     * thread, where onStartCommand also runs.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Only a list whose id matches the waiting PLAY is taken, and nothing happens when no service
     * is running. The track is then found by index and title: pendingIndex 3 with title B, where
     * track 3 is A and track 5 is B, plays track 5.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.mainHandler.post(() -> {
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    // The wait is cleared before playing, so a second delivery of the same list is
                    // not taken again.
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.findTrack(service.pendingIndex, service.pendingTitle));
                }
            });
        }
    }

    /** An expansion replaces the list a waiting PLAY would load, so its index no longer holds. */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.mainHandler.post(() -> {
                // Only the wait is dropped; the expanded list is not installed and nothing plays.
                if (expanded.id != null && expanded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here so that the static callbacks can reach the running service.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The check leaves a newer instance registered when an older one is destroyed after it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            String title = intent.getStringExtra(EXTRA + "TITLE");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // The list is loaded only when an id and a load intent are given and the id differs
            // from the current list's; otherwise the track is chosen in the current list, and play
            // does nothing when there is none.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingTitle = title;
                try {
                    // The loaded list arrives later through onPlaylistLoaded; if the intent was
                    // cancelled, the wait is dropped and nothing plays.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else {
                play(findTrack(index, title));
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                // play resumes rather than restarts when this index is that of the paused track.
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // When advance reports no next track, the current playback is left as it is.
            if (playlist != null && playlist.advance(Playlist.Advance.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /** The index, unless a title is given and the track there has another: then that title's track. */
    private int findTrack(int index, String title) {
        // A null title returns the index as given, and so does a title found nowhere: index 7 in a
        // five-track list with an unknown title returns 7, which play turns into 0.
        if (playlist != null && title != null) {
            AudioItem item = playlist.getItem(index);
            if (item == null || !title.equals(item.title)) {
                for (int i = 0; i < playlist.size(); i++) {
                    if (title.equals(playlist.getItem(i).title)) {
                        return i;
                    }
                }
            }
        }
        return index;
    }

    /** Plays the track at index, or resumes it when it is the paused one; an unknown index plays the first. */
    void play(int index) {
        // With no list or an empty one nothing happens and nothing is broadcast.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Resuming keeps the player and its position; a different index, or any other state,
        // starts over with a new player.
        if (state == State.Paused && player != null && index == playlist.getCurrentIndex()) {
            player.start();
            setState(State.Playing);
            return;
        }
        // A PLAY without TRACK_INDEX gives -1, which lands here and plays the first track.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // The old player is released first so that only one exists, and the duration is reset so
        // the old track's length is not reported.
        releasePlayer();
        duration = -1;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A missing asset or an unusable url throws here; fail then stops and reports the
            // error.
            setSource(currentItem);
            // prepareAsync returns at once and onPrepared starts playback later, so the track
            // broadcasts go out while the state is Preparing.
            player.prepareAsync();
            setState(State.Preparing);
            Intent trackChanged = new Intent(BROADCAST + "TRACK_CHANGED");
            trackChanged.putExtra(EXTRA + "TRACK_INDEX", index);
            broadcaster.sendBroadcast(trackChanged);
            broadcaster.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle()));
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
        }
    }

    private void setSource(AudioItem item) throws IOException {
        streaming = false;
        // A download on disk is preferred over every track type, assets included.
        String cached = getCachedPath(item.url);
        if (cached != null) {
            player.setDataSource(cached);
        } else if (item.isAsset()) {
            String folder = playlist.folder;
            // Folder songs and url a.mp3 open songs/a.mp3; an empty or null folder opens the url
            // alone.
            AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
        } else {
            // Only a REMOTE or STREAM item that is not cached counts as streaming; FILE urls are
            // set the same way with the flag false.
            streaming = item.isRemote();
            player.setDataSource(item.url);
        }
    }

    /** The downloaded copy of url when the cache has one on disk, else null. */
    static String getCachedPath(String url) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        // No registered map, a url not marked as cached, or a file gone from disk all give null,
        // and the track is then played from its own source.
        if (map != null && url != null && map.isCached(url)) {
            String path = map.getPath(url);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The length is read only once the player is prepared, since it is not known before.
        duration = mediaPlayer.getDuration();
        mediaPlayer.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // AUTOMATIC lets the playlist apply its repeat and shuffle modes; when it reports no next
        // track, playback stops.
        if (playlist != null && playlist.advance(Playlist.Advance.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("what " + what + ", extra " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /** Stops, then reports the error, so that the message stays shown after the stop. */
    private void fail(String reason) {
        // The title is taken before stop, and the ERROR broadcast follows the Stopped one.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcaster.sendBroadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, title, reason)));
    }

    void pause() {
        if (state == State.Playing && player != null) {
            player.pause();
            setState(State.Paused);
        }
    }

    void stop() {
        // currentItem is kept, so hasTrack turns false through the state alone.
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void seekTo(int position) {
        // Seeks while Preparing or Stopped are ignored and not broadcast.
        if (player != null && (state == State.Playing || state == State.Paused)) {
            player.seekTo(position);
            broadcaster.sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Copied onto the playlist so that whoever holds the list sees the player's state.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // PLAYER_TYPE is sent as 0 with every state change.
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcaster.sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // A null list is accepted without stopping the player; otherwise the repeat mode is taken
        // from the list, and the list only plays at once when autoPlay is on.
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
            if (autoPlay) {
                play(startIndex);
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Kept both here and on the playlist, so the two agree while a list is set.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL stands in while no list is set.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The position in milliseconds, or -1 when nothing is playing or paused. */
    public int getCurrentPosition() {
        // While preparing or stopped there is no position to read, hence -1.
        return player != null && (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    /** The length of the track in milliseconds, or -1 while it is unknown. */
    public int getDuration() {
        return duration;
    }

    public boolean hasTrack() {
        return currentItem != null && state != State.Stopped;
    }

    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title falls back to the url.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPreparing() {
        return state == State.Preparing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStreaming() {
        // After stop the player is null, so this is false even when the last track was streamed.
        return streaming && player != null;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
