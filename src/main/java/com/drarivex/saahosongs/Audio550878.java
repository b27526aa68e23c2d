/*
 * Lists a playlist's tracks in a RecyclerView and drives playback through a bound AudioService,
 * with downloads handled by a bound AudioCacheService. The playlist is either built from
 * string-array resources in onCreate or loaded or expanded by the Audio550878_PlaylistManager
 * service, whose local broadcasts reach PlaylistManagerReceiver, which swaps in the list and
 * reconciles it with the service's list. onStart binds both services and registers the receivers,
 * and onStop undoes all of it. Shuffle and repeat modes persist in a named preferences file and
 * are copied onto both playlists. Context-menu items carry the action as group id and the row as
 * item id.
 */
package com.drarivex.saahosongs;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the transport and mode buttons and as the row-click and
 * context-menu listener. updatePlaylistView passes this same instance for all three adapter roles,
 * so adapter events arrive at onItemClick and onCreateItemContextMenu below.
 */
public class Audio550878 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Static, so one helper serves every instance. It is read only by isParentReachable, which
     * asks whether the "material" theme is supported.
     */
    private static AndromoActivity.ThemeHelper sThemeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the
     * receivers, so onStart relies on onCreate having run first.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is absent. Several paths
     * compare it with the no_track string to decide whether a real title is showing, and it
     * survives recreation under the "StatusText" key.
     */
    private String statusText;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The list this screen shows. It may be a different object from the service's playlist, or
     * unrelated to it; isPlaylistActive uses matches to decide whether they count as the same. It
     * stays null until onCreate builds it or a manager broadcast delivers it, so most users check
     * for null.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Permission request in flight: 1, 2 or 3 for ringtone, notification or alarm, and -1 for
     * none. The same value is passed as the runtime-permission request code, so
     * onRequestPermissionsResult can switch on it.
     */
    private int pendingRequestCode;
    /**
     * Row index the pending request applies to, or -1 when none. It is set and cleared together
     * with pendingRequestCode.
     */
    private int pendingTrack;
    /**
     * showToast reuses this one Toast, setting new text on it instead of creating a toast per
     * message.
     */
    private Toast toast;
    private int toolbarSwatchColor;
    /**
     * Both tints start as the same translucent white and are recomputed by applyToolbarTheme.
     * tintColor colours the controls and the "on" look of the shuffle and repeat indicators;
     * activeTintColor marks their "off" look.
     */
    private int tintColor;
    private int activeTintColor;
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound;
    /**
     * Set when bindService is issued and cleared only in onStop after a bind has completed, so
     * onStart and playTrack do not bind a second time while a connection is pending.
     */
    private boolean serviceBinding;
    /**
     * These four switches start true and gate both the context-menu entries and their handlers in
     * onContextItemSelected, so turning one off hides the action and disables it together.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true, the item is pinned to the
     * toolbar with a share icon.
     */
    private boolean shareMenuVisible;
    /**
     * Toggled by each run of the blink task. The next run shows the time view when this is true
     * and hides it when false.
     */
    private boolean blinkState;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. showTrackInfo
     * uses it because loader callbacks may arrive on another thread.
     */
    private final Handler mainHandler;
    /**
     * Whether the refresh menu item is kept. It is set for expandable playlists and saved across
     * recreation, so the rebuilt menu matches.
     */
    private boolean needRefreshAction;
    /**
     * Holds the refresh item only while needRefreshAction is true. It is null otherwise and before
     * the menu exists, which is why startRefreshAnimation defers through progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for while no menu item existed;
     * onCreateOptionsMenu sees it and starts the animation once the item is there.
     */
    private boolean progressWhenReady;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
     * once both a playlist and the service are present, by onServiceConnected or
     * updatePlaylistView, whichever comes second.
     */
    private int autoPlayTrack;
    /**
     * Asks for row 0 to be played once the playlist and service are both ready; autoPlayTrack
     * takes precedence over it.
     */
    private boolean pendingAutoPlay;
    /**
     * True when Playlist.isExpandable reports that the manager service builds the list. It
     * controls loading in onCreate, re-expansion or reload in onRestart and saving in onStop, and
     * it is saved across recreation.
     */
    private boolean playlistExpandable;
    /* Track Info */
    private View trackInfoView;
    /**
     * True while the track-info dialog (id 2) is meant to be showing; the dialog's OK and cancel
     * clear it. onCreate uses it to request a playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's text. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it after the dialog is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the multi-line stream status block (online flag, listener counts, bitrate) built in
     * showTrackInfo; it is empty for other tracks.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. Group 6 of the context menu sets it before
     * showDialog(3), and onPrepareDialog(3) reads it to start a loader. It is saved as a
     * parcelable, so a recreated activity resumes the fetch.
     */
    AudioItem pendingItem;
    /**
     * Task currently fetching details, or null. The progress dialog's cancel, showTrackInfo,
     * clearTrackInfo and onDestroy all drop it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Declared volatile so that a write on one thread is seen by others. isNotLastBadUrl compares
     * against it, and onSaveInstanceState and onCreate carry it across recreation.
     */
    volatile String lastBadUrl;
    /* Audio Cache */
    private AudioCacheService audioCacheService;
    /**
     * True from the cache connection's onServiceConnected until the unbind in onStop or a
     * disconnect.
     */
    private boolean cacheBound;
    /**
     * At most one sync task is kept here. startCacheSync cancels the previous task before starting
     * another, and onStop cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheControl pendingLoader;
    /* State Persistence */
    private boolean retainingInstance;
    /**
     * Position of this class in the activity_000_classes array, or -1 if it is absent. The share
     * fallback text uses it to look up a title.
     */
    int activityIndex;
    /**
     * Display rotation captured in onCreate; it stays -1 when the display could not be read.
     */
    private int displayRotation;
    /**
     * Kept as a field so the same connection object goes to bindService and later to
     * unbindService, which needs the identical instance.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkController blinkController;
    /**
     * Updates the seek bar and time once per second while playing. It reposts itself only while
     * the service reports playing, so a pause ends the loop.
     */
    private Runnable progressUpdater;
    /**
     * Read from PodcastPreferences at every onStart; it starts as STREAM.
     */
    private PlaybackMode playbackMode;

    /**
     * Sets the -1 sentinels for "no request", "no track" and "unknown index" and turns every
     * feature switch on. It builds the service connections and runnables as fields, so they live
     * as long as the activity.
     */
    public Audio550878() {
        this.activityIndex = -1;
        this.pendingRequestCode = -1;
        this.pendingTrack = -1;
        this.playbackMode = PlaybackMode.STREAM;
        this.toast = null;
        this.tintColor = 0xDFFFFFFF;
        this.activeTintColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuVisible = true;
        this.blinkState = false;
        this.mainHandler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder exposes its service through serviceReference. The result is stored
                // even if it reads null, which the checks below account for.
                Audio550878.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio550878.this.serviceBound = true;
                // Refreshes the controls first, so they show the service's state before the
                // playlists are reconciled.
                Audio550878.this.updateNowPlayingUi();
                // A paused service playing this list makes the elapsed time blink, matching what
                // the Paused broadcast does.
                if (Audio550878.this.audioService != null && Audio550878.this.isPlaylistActive() && Audio550878.this.audioService.getState() == AudioService.State.Paused) {
                    Audio550878.this.startBlink();
                }
                if (Audio550878.this.playlist != null && Audio550878.this.audioService != null) {
                    final Playlist playlist = Audio550878.this.audioService.getPlaylist();
                    // Reconciles the two lists. If the service already holds a non-empty list that
                    // matches this one, the screen adopts the service's object so both share one
                    // current index and state, and the adapter is pointed at it. A non-empty
                    // service list that does not match is left alone.
                    if (playlist != null && playlist.size() != 0) {
                        if (Audio550878.this.playlist.matches(playlist)) {
                            Audio550878.this.playlist = playlist;
                            Audio550878.this.audioService.startIndex = 0;
                            Audio550878.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio550878.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        // A service with no list, or an empty one, is handed this screen's list.
                        // startIndex is reset to 0 and autoplay is turned off each time a list is
                        // handed over.
                        Audio550878.this.audioService.setPlaylist(Audio550878.this.playlist);
                        Audio550878.this.audioService.startIndex = 0;
                        Audio550878.this.audioService.setAutoPlay(false);
                    }
                    // Auto-play runs here once the service and the list are both ready. Example:
                    // launched with AutoPlayTrack 3, row 3 plays and both flags are cleared, so
                    // updatePlaylistView does not play it again.
                    if (Audio550878.this.autoPlayTrack >= 0) {
                        Audio550878.this.playTrack(Audio550878.this.autoPlayTrack);
                        Audio550878.this.autoPlayTrack = -1;
                        Audio550878.this.pendingAutoPlay = false;
                    }
                    else if (Audio550878.this.pendingAutoPlay) {
                        Audio550878.this.playTrack(0);
                        Audio550878.this.pendingAutoPlay = false;
                    }
                }
                // The indicators follow the stored modes, which may differ from the modes the
                // service's list carried.
                Audio550878.this.updateShuffleIndicator(Audio550878.this.getShuffleMode());
                Audio550878.this.updateRepeatIndicator(Audio550878.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared. audioService keeps its last reference, so a null check
                // alone does not reveal a lost connection.
                Audio550878.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio550878.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio550878.this.cacheBound = true;
                // Makes "audio_cache.dat" the service's active cache file. With no map loaded, it
                // switches straight to that file. With a map loaded under another non-empty name,
                // the map is registered and saved under the old name before switching, so its
                // entries are kept. With a map but no current name, it switches with the flag set
                // to true.
                final AudioCacheService cacheService = Audio550878.this.audioCacheService;
                if (cacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.switchCacheFile("audio_cache.dat", true);
                        }
                        else {
                            AudioCacheService.registerCacheMap(cacheService.currentFile, cacheService.cacheMap);
                            cacheService.saveCache(cacheService.currentFile);
                            cacheService.switchCacheFile("audio_cache.dat", false);
                        }
                    }
                }
                else {
                    cacheService.switchCacheFile("audio_cache.dat", false);
                }
                // If a screen-specific "Audio550878_cache.dat" exists (isNotFound returns false)
                // and is not already active, AudioCacheLoader is started with MERGE_AND_DELETE
                // set, so its entries are folded into the active cache.
                if (!AudioCacheService.isNotFound(cacheService, "Audio550878_cache.dat") && !"Audio550878_cache.dat".equals(cacheService.currentFile)) {
                    final Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra("com.drarivex.saahosongs.extra.FILENAME", "Audio550878_cache.dat");
                    intent.putExtra("com.drarivex.saahosongs.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
                // The sync needs both the cache service and the list, so it is started here as
                // well as from updatePlaylistView; whichever runs second finds both present.
                Audio550878.this.startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio550878.this.cacheBound = false;
                // Drops the loader reference so it is not used against a disconnected service.
                Audio550878.this.pendingLoader = null;
            }
        };
        this.blinkController = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // The blink step does nothing until the time view has been looked up. Traced from
                // the start: blinkState false hides the view and flips to true, so the next step
                // shows the view again.
                if (Audio550878.this.currentTimeView != null) {
                    Audio550878.this.currentTimeView.setVisibility(Audio550878.this.blinkState ? View.VISIBLE : View.INVISIBLE);
                    Audio550878.this.blinkState = !Audio550878.this.blinkState;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio550878.this.audioService != null && Audio550878.this.seekBar != null) {
                    final int position = Audio550878.this.audioService.getCurrentPosition();
                    // A position of -1 is the service's "unknown" value and is shown as 0:00
                    // instead of being formatted.
                    if (position != -1) {
                        Audio550878.this.seekBar.setProgress(position);
                        Audio550878.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        Audio550878.this.seekBar.setProgress(position);
                        Audio550878.this.setCurrentTime("0:00");
                    }
                    // Rescheduling only while playing ends the loop after a pause or stop;
                    // updateNowPlayingUi restarts it.
                    if (Audio550878.this.audioService.isPlaying()) {
                        Audio550878.this.seekBar.postDelayed(Audio550878.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Maps a sound type to its label. The types are 1, 2 and 4, not the request codes 1, 2 and 3.
     * Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        String s;
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                s = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                s = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                s = this.getString(R.string.alarm_sound);
                break;
            }
        }
        return s;
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)", and a remote item appends a space and its URL. With no title
     * the URL alone is used, and with neither, an empty text still goes through the listening_to
     * format.
     */
    private String formatNowPlaying(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final StringBuilder details = new StringBuilder();
                if (item.artist != null && item.artist.length() > 0) {
                    details.append(item.artist);
                }
                if (item.album != null && item.album.length() > 0) {
                    if (details.length() > 0) {
                        details.append(", ");
                    }
                    details.append(item.album);
                }
                if (item.year != null && item.year.length() > 0) {
                    if (details.length() > 0) {
                        details.append(", ");
                    }
                    details.append(item.year);
                }
                if (details.length() > 0) {
                    title = title + " (" + details + ")";
                }
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.url;
                }
                else {
                    text = title;
                }
            }
            else if (item.url != null && item.url.length() > 0) {
                text = item.url;
            }
        }
        return this.getString(R.string.listening_to, new Object[] { text });
    }

    /**
     * Second step of setting a sound, after the settings check. It records the request, then
     * either asks for WRITE_EXTERNAL_STORAGE, through a rationale dialog when the platform
     * suggests one, with the request code as the permission request code, or applies the sound at
     * once if access is already granted. Example: code 3 with track 5 calls setAsSound(5, 4).
     */
    private void handleStoragePermission(final int pendingRequestCode, final int pendingTrack) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrack = pendingTrack;
        // Any result other than PERMISSION_GRANTED means storage access is still missing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Any button other than BUTTON_POSITIVE clears the pending request, so
                            // a later result cannot act on it.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio550878.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio550878.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio550878.this.pendingRequestCode = -1;
                                Audio550878.this.pendingTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio550878.this.pendingRequestCode = -1;
                        Audio550878.this.pendingTrack = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt is shown and onRequestPermissionsResult
            // finishes the job.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            return;
        }
        // Request codes 1, 2 and 3 become sound types 1, 2 and 4; any other code does nothing
        // before the pending state is cleared.
        switch (pendingRequestCode) {
            case 1: {
                this.setAsSound(pendingTrack, 1);
                break;
            }
            case 2: {
                this.setAsSound(pendingTrack, 2);
                break;
            }
            case 3: {
                this.setAsSound(pendingTrack, 4);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrack = -1;
    }

    /**
     * Used to hide the ringtone context-menu item, and to refuse ringtones in setAsSound, on
     * devices that report no phone radio.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager counts as having telephony, so the ringtone option stays
        // offered.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Decides whether a sound request goes straight to the storage check or first passes through
     * the system write-settings screen via requestSettingsPermission.
     */
    private boolean canWriteSettings() {
        // WRITE_SETTINGS needs an explicit user grant only from API 23 (M); earlier versions
        // always return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True only when the service is known, this screen has a list, and the service's list matches
     * it. Most UI updates and broadcast handling depend on it, so playback of another list is not
     * shown on this screen.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Returns false for a missing service or an empty URL. Otherwise it checks the file system on
     * the calling thread, which for CacheSyncTask is its background thread.
     */
    private boolean isCachedFile(final String url) {
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getCachePath(url)).exists();
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. List position and player
     * state use the activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.drarivex.saahosongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored name with OFF as the default, so the playlist, then the service, then OFF
     * are consulted only when preferences are unavailable. Enum.valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences preferences = this.getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, under the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences preferences = this.getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, redraws the
     * indicator and stores the mode. message is toasted only when non-empty, and menu callers pass
     * null to stay silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderCopied = false;
                // Reuse this playlist's shuffle order so both lists play in the same order.
                if (this.playlist != null && this.playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before any later
                // read in the same call chain.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and on this list, redraws the indicator and stores the
     * mode under "REPEAT_MODE". message is toasted only when non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Asks the manager service to load the playlist from its JSON file, passing the max age
     * through. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter makes PlaylistManagerReceiver expand the list from resources instead.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.drarivex.saahosongs.Audio550878.PlaylistManager.action.LOAD", null, this, Audio550878_PlaylistManager.class);
        intent.putExtra("com.drarivex.saahosongs.PlaylistManager.extra.FILENAME", "Audio550878_playlist.json");
        // maxAgeMillis is the maximum age passed to the manager. Callers pass one day
        // (DAY_IN_MILLIS) or 0.
        intent.putExtra("com.drarivex.saahosongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void expandPlaylist() {
        final Intent intent = new Intent("com.drarivex.saahosongs.Audio550878.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio550878_PlaylistManager.class);
        // A shell playlist with key, origin, modes and class name goes into the manager's static
        // slot before the service starts, and the manager fills it from the four resource arrays.
        // It must be stored first because the manager reads that shared slot.
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio550878/playlist_993194_683406_550878";
        builder.origin = Playlist.Origin.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = this.getClass().getName();
        Audio550878_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.drarivex.saahosongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550878_track_files);
        intent.putExtra("com.drarivex.saahosongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550878_track_titles);
        intent.putExtra("com.drarivex.saahosongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550878_track_descriptions);
        intent.putExtra("com.drarivex.saahosongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550878_track_types);
        intent.putExtra("com.drarivex.saahosongs.PlaylistManager.extra.FILENAME", "Audio550878_playlist.json");
        // The expanded list is written back to the JSON file, so the next loadPlaylist can read
        // it. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        intent.putExtra("com.drarivex.saahosongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Plays a row. The row's item is taken from the adapter's list, and nothing happens when the
     * adapter has no such item or the service reference is null. Otherwise the service receives
     * this list and a play intent with the index, and the UI is refreshed now or, if the service
     * is not bound, after binding.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem item = playlistAdapter != null ? (playlistAdapter.playlist != null ? playlistAdapter.playlist.getItem(currentIndex) : null) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.drarivex.saahosongs.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Dropping the cached title view makes updateNowPlayingUi treat the title as unset and
            // copy the new track's title from the service.
            this.trackTitleView = null;
            // Once connected, onServiceConnected refreshes the UI, so only the already-bound case
            // refreshes here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            }
            else {
                this.updateNowPlayingUi();
            }
        }
    }

    /**
     * Records the request and asks the user to allow changing system settings. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there; cancel or dismissal clears the pending state.
     */
    private void requestSettingsPermission(final int pendingRequestCode, final int pendingTrack) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrack = pendingTrack;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.drarivex.saahosongs"));
                        Audio550878.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio550878.this.pendingRequestCode = -1;
                        Audio550878.this.pendingTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio550878.this.pendingRequestCode = -1;
                Audio550878.this.pendingTrack = -1;
            }
        });
    }

    /**
     * Puts this list in the manager's shared slot before starting the SAVE action, so the manager
     * writes the list as it is at this moment.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.drarivex.saahosongs.Audio550878.PlaylistManager.action.SAVE", null, this, Audio550878_PlaylistManager.class);
        intent.putExtra("com.drarivex.saahosongs.PlaylistManager.extra.FILENAME", "Audio550878_playlist.json");
        Audio550878_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Hands the playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                // The two lists count as the same when they are one object or when all ten
                // compared fields are equal. A null screen list always counts as different.
                Playlist.prepareComparison();
                boolean same = true;
                if (this.playlist != current) {
                    if (this.playlist != null) {
                        final Playlist other = this.playlist;
                        if (!EqualsUtil.areEqual(current.key, other.key) || !EqualsUtil.areEqual(current.id, other.id)
                                || !EqualsUtil.areEqual(current.title, other.title) || !EqualsUtil.areEqual(current.folder, other.folder)
                                || !EqualsUtil.areEqual(current.shuffleMode, other.shuffleMode) || !EqualsUtil.areEqual(current.origin, other.origin)
                                || !EqualsUtil.areEqual(current.repeatMode, other.repeatMode) || !EqualsUtil.areEqual(current.source, other.source)
                                || !EqualsUtil.areEqual(current.items, other.items) || !EqualsUtil.areEqual(current.shuffleOrder, other.shuffleOrder)) {
                            same = false;
                        }
                    }
                    else {
                        same = false;
                    }
                }
                if (!same) {
                    // A list that differs from the service's and does not match it is not handed
                    // over; the method returns without touching the service.
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // Carries the service's current track into the new list. The old index is kept
                    // when its item is still the service's current item. Otherwise the new list is
                    // searched first with equals, then by case-insensitive URL. Example: a current
                    // URL "X.mp3" found at row 4 of the new list gives index 4.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                final int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                final String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    final int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index still -1 after both searches leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, so savePlaybackState records it.
                newPlaylist.playerState = this.audioService.getState();
            }
            // This is also reached when the service had no list, so in that case the new list is
            // handed over without comparison.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Stores the first fully visible row and, when a list exists, its player state and current
     * index in the activity's preferences. It runs from onPause and before a manual refresh, and
     * does nothing until the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            final int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex;
            // NO_POSITION, meaning no fully visible row, is stored as 0, so the restore in
            // updatePlaylistView scrolls to the top.
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            else {
                listIndex = firstCompletelyVisibleItemPosition;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * track is the track index and soundType the sound type (1, 2 or 4). Checks run in this order:
     * storage mounted, playlist present, valid index, not a live stream, and telephony for
     * ringtones. Each failure shows a long toast and stops.
     */
    private void setAsSound(final int track, final int soundType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            // An out-of-range index gives no item and ends in the "could not get selected item"
            // toast.
            final AudioItem item = this.playlist.isValidIndex(track) ? this.playlist.getItem(track) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.hasTelephony() && soundType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The service receives the item, the list's folder and the sound type. Its outcome
                // comes back as RINGTONE_SET or ERROR broadcasts, for which onStart registers a
                // receiver.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.drarivex.saahosongs.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.drarivex.saahosongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.drarivex.saahosongs.SetRingtoneService.RINGTONE_TYPE", soundType);
                this.startService(intent);
                return;
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached. onStop does not clear this one, so it stays bound
     * to the same layout for the activity's life.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text is kept for saving and
     * comparisons even when the view is missing.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Also resets the time label, even when no seek bar is found.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Both buttons share one listener, which tells them apart through its which argument.
     * Dismissing by back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener);
        final CharSequence negativeText = builder.getContext().getText(android.R.string.cancel);
        builder.setNegativeButton(negativeText, onClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Called when a loader finishes, possibly off the UI thread, so the dialog work is posted to
     * mainHandler. It closes the progress dialog (id 3) and opens the info dialog (id 2). Loader
     * and pending item are cleared first, so a state save after this point does not restart the
     * fetch.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.trackInfoLoader = null;
        this.pendingItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio550878.this.removeDialog(3);
                    String string;
                    // Real metadata appends the stream title after a blank line and builds five
                    // status lines. Both null and the empty() instance, compared by identity, fall
                    // back to the item title alone.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (trackMetadata.getStreamTitle().length() > 0) {
                            Audio550878.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getStreamTitle();
                        }
                        else {
                            Audio550878.this.trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status counts as online.
                        string = Audio550878.this.getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + Audio550878.this.getString(R.string.metadata_current_listeners, new Object[] { trackMetadata.currentListeners, trackMetadata.uniqueListeners })
                                + lineSeparator + Audio550878.this.getString(R.string.metadata_peak_listeners, new Object[] { trackMetadata.peakListeners })
                                + lineSeparator + Audio550878.this.getString(R.string.metadata_max_listeners, new Object[] { trackMetadata.maxListeners })
                                + lineSeparator + Audio550878.this.getString(R.string.metadata_bitrate, new Object[] { trackMetadata.bitrate });
                    }
                    else {
                        Audio550878.this.trackInfoTitle = audioItem.title;
                        string = "";
                    }
                    Audio550878.this.trackInfoShoutcast = string;
                    // Metadata lookups fill only the title, the status block and the description.
                    // Artist, album and year are blanked, so sections from an earlier track stay
                    // hidden.
                    Audio550878.this.trackInfoArtist = "";
                    Audio550878.this.trackInfoAlbum = "";
                    Audio550878.this.trackInfoYear = "";
                    Audio550878.this.trackInfoDescription = audioItem.description;
                    Audio550878.this.trackInfoScrollY = 0;
                    Audio550878.this.showingTrackInfo = true;
                    Audio550878.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Empty or null text is ignored.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * The flag is set first and cleared only once the spinner could be installed, so a request
     * made before the menu exists is replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        this.progressWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, new android.widget.ProgressBar(this));
            this.progressWhenReady = false;
        }
    }

    /**
     * The running flag keeps a second call from posting the blink task twice.
     */
    private void startBlink() {
        if (this.blinkController != null) {
            final BlinkController controller = this.blinkController;
            if (!controller.running) {
                controller.handler.postDelayed(controller.task, controller.interval);
                controller.running = true;
            }
        }
    }

    /**
     * Nothing happens until the time view has been looked up. Otherwise the task is removed, the
     * flag cleared, and the view left visible whatever phase the blink was in.
     */
    void stopBlink() {
        if (this.blinkController != null && this.currentTimeView != null) {
            final BlinkController controller = this.blinkController;
            controller.handler.removeCallbacks(controller.task);
            controller.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also clears any deferred request, so a later menu rebuild does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Clears what the info dialog showed, and the request that filled it, before a new result.
     */
    void clearTrackInfo() {
        this.trackInfoLoader = null;
        this.pendingItem = null;
        this.trackInfoTitle = "";
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoShoutcast = "";
        this.trackInfoDescription = "";
        this.trackInfoScrollY = 0;
    }

    /**
     * An info dialog kept from an earlier request shows the new text from its top.
     */
    void refreshTrackInfoDisplay() {
        if (this.trackInfoView != null) {
            this.trackInfoView.scrollTo(0, this.trackInfoScrollY);
        }
    }

    /**
     * A null URL returns false, so such a live stream shows its plain title without a remote
     * fetch.
     */
    private boolean isNotLastBadUrl(final String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * A color of -1 means taking the primary text colour of the toolbar theme; if that theme
     * attribute does not resolve, tintColor keeps its previous value. activeTintColor becomes the
     * theme's secondary text colour, or tintColor when there is no theme, and both are then
     * applied to the control views.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
                this.tintColor = color;
            }
        }
        else {
            this.tintColor = color;
        }
        this.activeTintColor = this.tintColor;
        final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.activeTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), this.tintColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.tintColor);
        }
        final TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.tintColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.tintColor);
        }
    }

    /**
     * Looks the seek bar up again each time, since onStop drops the cached one. With this list
     * active, it takes maximum, position, time labels and play/pause state from the service and
     * starts the one-second updater while playing. Otherwise it disables the seek bar, resets the
     * labels to 0:00, shows the no_track title, stops blinking and redraws the rows.
     */
    private void updateNowPlayingUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title replaces the current one only when the view was not
                    // cached, nothing was set, or the no_track text is showing, so a now-playing
                    // text from a broadcast is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTime(currentTime);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // User drags seek the service only while this list is active; the time label
                // follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio550878.this.audioService != null) {
                            if (Audio550878.this.isPlaylistActive()) {
                                Audio550878.this.audioService.seekTo(progress);
                            }
                            Audio550878.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * b is the caller's idea of playing, and it is combined with isPlaylistActive before choosing
     * which button to show.
     */
    private void updatePlayPauseButtons(final boolean b) {
        // Play and pause are mutually exclusive. Pause is shown only while this list is playing,
        // and play otherwise.
        final boolean playing = b && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Makes the adapter show this.playlist, creating the adapter once and pointing it at the new
     * list afterwards, and restores the stored scroll row. It also starts the cache sync and runs
     * any pending auto-play when the service is ready.
     */
    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        this.startCacheSync();
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null && this.layoutManager != null) {
            this.layoutManager.scrollToPosition(preferences.getInt("listIndex", 0));
        }
        if (this.playlist != null && this.audioService != null) {
            // Plays the requested row only when the service is preparing, or is paused on another
            // list. autoPlayTrack is cleared either way, so a service already playing this list is
            // left alone. With no service yet, both flags survive for onServiceConnected.
            if (this.autoPlayTrack >= 0) {
                final boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.pendingAutoPlay) {
                    return;
                }
                final boolean matches2 = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !matches2)) {
                    this.playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * OFF shows the plain repeat icon in the dimmer activeTintColor. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending in tintColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.activeTintColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.tintColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.tintColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon in activeTintColor. SHUFFLE keeps the current icon and
     * only switches to tintColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.activeTintColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.tintColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Queues a download without playing, skipping non-cacheable items and live streams. With the
     * cache service bound it calls the service directly; otherwise it starts the service with a
     * DOWNLOAD intent and AUTOPLAY off.
     */
    private void cacheDownload(final int position) {
        if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadIfAbsent(item.url);
                    return;
                }
                final Intent intent = new Intent("com.drarivex.saahosongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.drarivex.saahosongs.extra.FROM_URI", item.url);
                intent.putExtra("com.drarivex.saahosongs.extra.AUTOPLAY", false);
                this.startService(intent);
            }
        }
    }

    /**
     * Deletes a row's cached file, directly when the service is bound or through a DELETE intent
     * otherwise. Unlike the download paths, it does not check that the item is cacheable.
     */
    private void cacheRemove(final int position) {
        if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteFile(item.url);
                    return;
                }
                final Intent intent = new Intent("com.drarivex.saahosongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.drarivex.saahosongs.extra.FROM_URI", item.url);
                this.startService(intent);
            }
        }
    }

    /**
     * Downloads the track and plays it once cached; returns whether the request was handed on.
     */
    private boolean cacheStartDownload(final int position) {
        if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(position);
            if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
                return false;
            }
            // Each PendingIntent gets a fresh code from RequestCodeGenerator. Android hands back
            // an existing PendingIntent for an equal intent with the same request code even when
            // only the extras differ, so fresh codes keep each one's own extras.
            final int next = RequestCodeGenerator.next();
            final Playlist playlist = this.playlist;
            final String title = item.title;
            final Intent intent = new Intent("com.drarivex.saahosongs.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.drarivex.saahosongs.extra.TRACK_INDEX", position);
            intent.putExtra("com.drarivex.saahosongs.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
                intent.putExtra("com.drarivex.saahosongs.extra.PLAYLIST_ID", playlist.id);
            }
            intent.putExtra("com.drarivex.saahosongs.extra.PLAYLIST_MANAGER_PREFIX", Audio550878_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
                intent.putExtra("com.drarivex.saahosongs.extra.TITLE", title);
            }
            final Intent loadIntent = Audio550878_PlaylistManager.createLoadIntent(this, "Audio550878_playlist.json");
            // The play intent carries a pending intent that reloads this list, plus the list id
            // and the manager prefix, so the service can resolve the track when the download
            // finishes.
            intent.putExtra("com.drarivex.saahosongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
            final PendingIntent service = PendingIntent.getService(this, next, intent, 0);
            // If no PendingIntent could be made, the user is told and nothing is queued.
            if (service == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return false;
            }
            if (this.audioCacheService != null) {
                this.audioCacheService.download(item.url, false, true, service);
            }
            else {
                final Intent intent2 = new Intent("com.drarivex.saahosongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent2.putExtra("com.drarivex.saahosongs.extra.FROM_URI", item.url);
                intent2.putExtra("com.drarivex.saahosongs.extra.AUTOPLAY", true);
                intent2.putExtra("com.drarivex.saahosongs.extra.AUTOPLAY_INTENT", service);
                this.startService(intent2);
            }
            return true;
        }
        return false;
    }

    /**
     * Cancels only a queued or downloading entry, and only while the cache service is bound. The
     * cancel goes to FileDownloader with the URL, the current time and the service's active cache
     * file name.
     */
    private void cacheStopDownload(final int position) {
        if (this.playlist != null && this.audioCacheService != null) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                final AudioCacheService audioCacheService = this.audioCacheService;
                final String url = item.url;
                if (audioCacheService.cacheMap != null && url != null && url.length() > 0) {
                    final CacheItem.CacheStatus status = audioCacheService.cacheMap.getStatus(url);
                    if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                        final Intent intent = new Intent("com.drarivex.saahosongs.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                        intent.putExtra("com.drarivex.saahosongs.extra.FROM_URI", url);
                        intent.putExtra("com.drarivex.saahosongs.extra.TIMESTAMP", System.currentTimeMillis());
                        intent.putExtra("com.drarivex.saahosongs.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
                        audioCacheService.startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
    }

    /**
     * Each entry carries its action as the group id and the row as the item id, which
     * onContextItemSelected decodes. Groups used: 6 for info, 1 to 3 for sounds, 4 for share, and
     * 11 to 19 for cache and playback. A row out of range gets an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache actions (groups 11 to 19) apply to a track that can be downloaded.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                // Without the cache service the status counts as NONE and downloaded as false, so
                // the download entries are offered.
                final CacheItem.CacheStatus status = this.audioCacheService != null ? this.audioCacheService.getCacheItem(item.url).status : CacheItem.CacheStatus.NONE;
                final boolean downloading = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
                final boolean downloaded = this.audioCacheService != null && this.audioCacheService.isDownloaded(item.url);
                final boolean current = this.isPlaylistActive() && this.playlist.getCurrentIndex() == position;
                if (!downloaded && !downloading) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // current is true only when isPlaylistActive holds, which guarantees audioService
                // is non-null here. Play is offered unless this row is the one now playing, in
                // which case Pause is offered instead.
                if (!(current && this.audioService.isPlaying())) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                else {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (current && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Reset position is offered for every cacheable, non-live row, while Remove
                // appears only for downloaded ones.
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                if (downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_remove_download);
                }
            }
        }
    }

    /**
     * Brings the rows' cache entries in line with the files on disk and the player, once the cache
     * service and the playlist are both there.
     */
    private void startCacheSync() {
        if (this.audioCacheService != null && this.playlist != null) {
            // cancel(true) stops the older task between rows, since its loop checks isCancelled,
            // and onPostExecute then drops its result.
            if (this.cacheSyncTask != null) {
                this.cacheSyncTask.cancel(true);
            }
            this.cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads the activity's fields
            // through it.
            this.cacheSyncTask.owner = this;
            this.cacheSyncTask.execute();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio550878_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only under the "material" theme.
        return Audio550878.sThemeHelper.supportsTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed and a request
     * is pending, the storage step continues; if not, the pending request is dropped. Every result
     * still reaches super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrack != -1) {
                    this.handleStoragePermission(this.pendingRequestCode, this.pendingTrack);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar. Play hands this list to the service and plays its current index,
     * or 0 without a list. Pause and stop go to the service. Prev and next go to the service only
     * when this list is active; otherwise they move this list's own index and redraw.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.drarivex.saahosongs.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.drarivex.saahosongs.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.Advance.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each step.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Item id -1 carries no row and goes to super. Handled groups return true even when a guard
     * stops the action, and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 6: {
                // Stores the item and opens the progress dialog; onPrepareDialog(3) then starts
                // the actual lookup.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            case 1: {
                // Codes 1, 2 and 3 become sound types 1, 2 and 4 further on. Without settings
                // permission the write-settings screen comes first, then the storage step.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(1, itemId);
                    }
                    else {
                        this.requestSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(2, itemId);
                    }
                    else {
                        this.requestSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(3, itemId);
                    }
                    else {
                        this.requestSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item2 = this.playlist.getItem(itemId);
                        if (item2 != null) {
                            final String text = this.formatNowPlaying(item2);
                            // The fallback text uses this screen's title, looked up through
                            // activityIndex.
                            final String shareText = text.length() == 0 ? this.getString(R.string.listening_to, new Object[] { ActivityTitles.getTitle(this, this.activityIndex) }) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                this.cacheStartDownload(itemId);
                break;
            }
            case 12: {
                this.cacheDownload(itemId);
                break;
            }
            case 13: {
                this.cacheStopDownload(itemId);
                break;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                break;
            }
            case 16: {
                // Pause and stop act only on this list's own playback and only for a selectable
                // row; startIndex and autoplay are reset first.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isSelectable(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isSelectable(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                // With this list active and the row selectable, the player seeks to 0 and the
                // cached progress is cleared. Otherwise only the cached progress is cleared, which
                // needs the cache service. The rows are redrawn only when something was reset.
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isSelectable(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                        }
                        reset = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                this.cacheRemove(itemId);
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Builds the screen in order: controls stub, button listeners, list view, activityIndex, saved
     * state, the auto-play extra, and then the playlist. When the manager service is busy loading
     * or expanding, no list is built here; the result arrives later as a broadcast to the receiver
     * registered in onStart.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio550878_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with whatever id the root of its own layout carries.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Finds this class in activity_000_classes by comparing the full class name with the
        // package name, a dot and each entry. The first match wins, and -1 means the class is not
        // listed.
        if (this.activityIndex == -1) {
            final String[] stringArray = this.getResources().getStringArray(R.array.activity_000_classes);
            final String name = this.getClass().getName();
            final String prefix = this.getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < stringArray.length; i++) {
                if (name.equals(prefix + stringArray[i])) {
                    index = i;
                    break;
                }
            }
            this.activityIndex = index;
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was in flight, so it is treated like an open
            // info dialog when choosing the max age below.
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.pendingAutoPlay = false;
        if (!Audio550878_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is one day normally, and 0 when the track info dialog
                // is being shown or restored.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the stored modes, and shown at once without the manager service.
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio550878/playlist_993194_683406_550878";
                builder.source = Playlist.Builder.Source.RESOURCES;
                final Resources resources = this.getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio550878_track_files),
                        resources.getStringArray(R.array.Audio550878_track_titles),
                        resources.getStringArray(R.array.Audio550878_track_descriptions),
                        resources.getStringArray(R.array.Audio550878_track_types));
                builder.origin = Playlist.Origin.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.className = this.getClass().getName();
                this.playlist = builder.build();
                this.updatePlaylistView();
            }
        }
        else {
            // With saved state the restored flags are kept; on a fresh start they are recomputed.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio550878_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation is read through the window service, and a null display leaves
        // displayRotation at -1.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarTheme to derive the tint from the toolbar theme;
        // onToolbarSwatchReady passes a concrete colour later.
        this.applyToolbarTheme(-1);
    }

    /**
     * Id 3 is the indeterminate "getting track info" dialog and id 2 the info dialog; other ids go
     * to super. Creating dialog 2 inflates a fresh info view into trackInfoView, which
     * onPrepareDialog fills.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog back = null;
        switch (id) {
            default: {
                back = super.onCreateDialog(id);
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running loader and removes
                        // dialog 3, so the next request creates that dialog afresh.
                        if (Audio550878.this.trackInfoLoader != null) {
                            Audio550878.this.trackInfoLoader.cancel(true);
                            Audio550878.this.trackInfoLoader = null;
                            Audio550878.this.pendingItem = null;
                            Audio550878.this.removeDialog(3);
                        }
                    }
                });
                back = progressDialog;
                break;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(builder.getContext().getText(R.string.track_info_dialog_title));
                back = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio550878.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio550878.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
        }
        return back;
    }

    /**
     * Inflates the options menu and removes share or refresh when they are disabled. When refresh
     * stays, its item is kept for the spinner and any deferred spinner request is honoured.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference, so late callbacks see no service.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * b tells whether this screen handled the item, and super is asked when it is false. Refresh
     * first saves the list position, then expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = true;
        switch (menuItem.getItemId()) {
            default: {
                b = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    b = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    b = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    b = false;
                }
                break;
            }
            case R.id.share: {
                String text = "";
                // The service's current track comes first: the text is its title in the
                // listening_to format, followed by the URL for remote items. Without a track the
                // list's current row is formatted, and with nothing at all the screen title is
                // used.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[] { trackTitle });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.formatNowPlaying(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[] { ActivityTitles.getTitle(this, this.activityIndex) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
        }
        return b || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saving here keeps list position and player state in preferences even if the activity is not
     * resumed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the stored fields: the title, or track_has_no_title when it is
     * empty, then artist, album, year, stream status and description. Each of these sections has
     * its heading, rule and text hidden when the value is empty. Dialog 3 starts the lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                // The album, year, status and description sections follow the same show-or-hide
                // pattern as artist.
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, once the text's height is
                        // known; ScrollView clamps a scroll to the content present at the time.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio550878.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // Remote metadata is fetched only when the url differs from lastBadUrl.
                    // Otherwise the dialog shows the plain title at once.
                    if (this.isNotLastBadUrl(pendingItem.url)) {
                        this.pendingItem = pendingItem;
                        final TrackInfoTask.Listener remoteListener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfoLoaded(final TrackMetadata trackMetadata) {
                                Audio550878.this.showTrackInfo(pendingItem, trackMetadata);
                            }
                        };
                        // Live streams are queried remotely. The listener forwards the result to
                        // showTrackInfo, and the task is stored so it can be cancelled.
                        final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(remoteListener, new RemoteTrackInfoCallback(this, pendingItem), new TrackInfoErrorRunnable(this));
                        this.trackInfoLoader = remoteTask;
                        remoteTask.execute(new String[] { pendingItem.url });
                        return;
                    }
                    this.showTrackInfo(pendingItem, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                // Asset tracks are opened from the app's assets, prefixed with the list's folder
                // when that is non-empty. Example: folder "music" and url "a.mp3" give
                // "music/a.mp3".
                if (pendingItem.isAsset()) {
                    final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new TrackTagsInfoCallback(this, pendingItem));
                    this.trackInfoLoader = assetTask;
                    try {
                        final String url = pendingItem.url;
                        final String folder = this.playlist.folder;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoLoader = null;
                        this.pendingItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new PlainTrackInfoRunnable(this, pendingItem));
                        }
                        return;
                    }
                }
                // Any other track is read from its URL by a local tag reader.
                final LocalTrackInfoTask localTask = new LocalTrackInfoTask(new TrackTagsInfoCallback(this, pendingItem));
                this.trackInfoLoader = localTask;
                localTask.execute(new String[] { pendingItem.url });
                return;
            }
            // With no pending item, for example after a cancel, removal of the progress dialog is
            // posted so it runs after this preparation has finished.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio550878.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries for the stored shuffle and repeat modes every time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final MenuItem checkedShuffleItem = shuffleMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedRepeatItem = repeatMenu.findItem(checkedId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 apply sound types 1, 2 and 4 to pendingTrack. The pending state is cleared
     * after any code, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // An empty grantResults array means the request was interrupted. Only an explicit
                // PERMISSION_GRANTED applies the sound, and the pending state is cleared in every
                // case.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrack, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrack, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrack, 4);
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrack = -1;
    }

    /**
     * For expandable lists the manager's stored status decides: EXPANDED expands again, SAVED
     * reloads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio550878_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the live view only while the info dialog is showing;
     * otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service and the cache service and registers the three receivers, each only
     * once, then refreshes the controls. onStop drops the bindings and unregisters the receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlaybackMode(this);
        // The two flags prevent a second bind while one is pending or active.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // Bound with the START action and player type 0.
            final Intent intent = new Intent("com.drarivex.saahosongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.drarivex.saahosongs.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent("com.drarivex.saahosongs.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.drarivex.saahosongs.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.drarivex.saahosongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.drarivex.saahosongs.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.drarivex.saahosongs.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.drarivex.saahosongs.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.drarivex.saahosongs.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.drarivex.saahosongs.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter("com.drarivex.saahosongs.Audio550878.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.drarivex.saahosongs.Audio550878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.drarivex.saahosongs.Audio550878.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.drarivex.saahosongs.Audio550878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.drarivex.saahosongs.Audio550878.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        this.updateNowPlayingUi();
    }

    /**
     * Saves an expandable list unless the manager is busy with it, then cancels the cache sync,
     * unbinds both services and unregisters the receivers. It drops the cached views so the next
     * onStart looks them up afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio550878_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the control bar's background alone. The text colour always goes to
     * applyToolbarTheme, where -1 means deriving it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout the base activity inflates.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the sound service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED replace this.playlist with the loaded
     * list, keep the stored modes, reconcile with the service and redraw. NOT_LOADED triggers an
     * expansion, and ERROR stops the spinner for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.drarivex.saahosongs.Audio550878.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // switchService is computed before this.playlist is replaced. It records whether
                // the service held no playlist or one matching the previous list, and only then is
                // the service switched to the loaded one below.
                final boolean switchService = Audio550878.this.audioService != null && (Audio550878.this.audioService.getPlaylist() == null || Audio550878.this.audioService.getPlaylist().matches(Audio550878.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio550878.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio550878.this.getShuffleMode();
                // The list comes from the manager's static slot, not from the intent; a null slot
                // leaves the screen unchanged.
                final Playlist playlist = Audio550878_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio550878.this.playlist = playlist;
                    // The stored modes override whatever modes the file carried.
                    Audio550878.this.playlist.repeatMode = repeatMode;
                    Audio550878.this.playlist.shuffleMode = shuffleMode;
                    Audio550878.this.syncServicePlaylist(Audio550878.this.playlist);
                    Audio550878.this.updatePlaylistView();
                    Audio550878.this.updateShuffleIndicator(Audio550878.this.getShuffleMode());
                    Audio550878.this.updateRepeatIndicator(Audio550878.this.getRepeatMode());
                    // Saving right after a load writes the stored modes back to the file.
                    Audio550878.this.savePlaylist();
                    if (switchService) {
                        Audio550878.this.audioService.setPlaylist(Audio550878.this.playlist);
                        Audio550878.this.audioService.startIndex = 0;
                    }
                    Audio550878.this.updateNowPlayingUi();
                    // Starts blinking if the service is paused on this list, as onServiceConnected
                    // does.
                    if (Audio550878.this.audioService != null && Audio550878.this.isPlaylistActive() && Audio550878.this.audioService.getState() == AudioService.State.Paused) {
                        Audio550878.this.startBlink();
                    }
                }
            }
            else if ("com.drarivex.saahosongs.Audio550878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio550878.this.expandPlaylist();
            }
            else if ("com.drarivex.saahosongs.Audio550878.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As above, switchService is taken against the old playlist before it is replaced.
                final boolean switchService = Audio550878.this.audioService != null && (Audio550878.this.audioService.getPlaylist() == null || Audio550878.this.audioService.getPlaylist().matches(Audio550878.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio550878.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio550878.this.getShuffleMode();
                final Playlist playlist = Audio550878_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio550878.this.playlist = playlist;
                    Audio550878.this.playlist.repeatMode = repeatMode;
                    Audio550878.this.playlist.shuffleMode = shuffleMode;
                    Audio550878.this.syncServicePlaylist(Audio550878.this.playlist);
                    Audio550878.this.updatePlaylistView();
                    Audio550878.this.updateShuffleIndicator(Audio550878.this.getShuffleMode());
                    Audio550878.this.updateRepeatIndicator(Audio550878.this.getRepeatMode());
                    if (switchService) {
                        Audio550878.this.audioService.setPlaylist(Audio550878.this.playlist);
                        Audio550878.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no list was delivered.
                Audio550878.this.stopRefreshAnimation();
            }
            else if ("com.drarivex.saahosongs.Audio550878.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.drarivex.saahosongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus lacks.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio550878.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles player broadcasts and ignores all of them while this list is not the one the service
     * plays.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio550878.this.isPlaylistActive()) {
                return;
            }
            if ("com.drarivex.saahosongs.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.drarivex.saahosongs.extra.STATE");
                // Preparing shows the pause button at once and resets the time. Stopped resets the
                // seek bar and buttons and blanks any real title. Playing refreshes everything
                // from the service, and Paused shows play and starts blinking. The rows are
                // redrawn after every state change, and valueOf throws for a missing or unknown
                // state name.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing: {
                        if (Audio550878.this.audioService != null) {
                            Audio550878.this.setTrackTitle(Audio550878.this.audioService.getTrackTitle());
                        }
                        Audio550878.this.updatePlayPauseButtons(true);
                        Audio550878.this.stopBlink();
                        if (Audio550878.this.seekBar != null) {
                            Audio550878.this.seekBar.setProgress(0);
                        }
                        Audio550878.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio550878.this.resetSeekBar();
                        Audio550878.this.updatePlayPauseButtons(false);
                        Audio550878.this.stopBlink();
                        if (Audio550878.this.statusText != null && !Audio550878.this.statusText.equals(Audio550878.this.getString(R.string.no_track))) {
                            Audio550878.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio550878.this.updateNowPlayingUi();
                        Audio550878.this.updatePlayPauseButtons(true);
                        Audio550878.this.stopBlink();
                        break;
                    }
                    case Paused: {
                        Audio550878.this.updatePlayPauseButtons(false);
                        Audio550878.this.startBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio550878.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.drarivex.saahosongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio550878.this.seekBar != null) {
                    // A missing position extra reads as 0.
                    final int position = intent.getIntExtra("com.drarivex.saahosongs.extra.SEEK_POSITION", 0);
                    Audio550878.this.seekBar.setProgress(position);
                    Audio550878.this.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.drarivex.saahosongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.drarivex.saahosongs.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. With the service stopped and a real title on
                // screen, the text is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio550878.this.getString(R.string.no_track);
                }
                else if (Audio550878.this.audioService != null && Audio550878.this.audioService.getState() == AudioService.State.Stopped && Audio550878.this.statusText != null && !Audio550878.this.statusText.equals(Audio550878.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio550878.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.drarivex.saahosongs.broadcast.ERROR".equals(action)) {
                // The error text replaces the title line.
                final String errorMessage = intent.getStringExtra("com.drarivex.saahosongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio550878.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Works in the background to bring every row's cache entry in line with the disk and the
     * player, and reports whether anything changed. With the service known it also marks the
     * current row PLAYING, STREAMING or PAUSED and stale rows STOPPED; without it, only the disk
     * state is checked.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio550878 owner;

        @Override
        protected final Boolean doInBackground(final Void... array) {
            boolean changed = false;
            if (this.owner.playlist != null && this.owner.audioCacheService != null) {
                final String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts, since cached files only need to be read.
                final boolean storageAvailable = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
                final boolean autoDownload = CacheSettings.isAutoDownload();
                if (this.owner.audioService != null) {
                    final boolean matches = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (matches) {
                        currentItem = this.owner.audioService.getCurrentItem();
                    }
                    else {
                        // With another list playing, a placeholder item stands in for the current
                        // one, and the later current-row checks also require matches.
                        currentItem = AudioItem.empty();
                    }
                    final int size = this.owner.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.url;
                        boolean isCurrent;
                        if (currentItem != null && item.url != null && currentItem.url != null) {
                            // Both URLs are normalised and compared case-insensitively; a null URL
                            // on either side counts as not current.
                            isCurrent = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                        }
                        else {
                            isCurrent = false;
                        }
                        if (this.owner.audioCacheService.hasEntry(url)) {
                            final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(url);
                            // A row flagged cached loses the flag when storage is gone or the file
                            // is missing. A row marked DOWNLOADED but not flagged is flagged when
                            // the file exists and reset to NONE when it does not; either case
                            // counts as a change.
                            if (cacheItem.cached) {
                                if (!(storageAvailable && this.owner.isCachedFile(url))) {
                                    this.owner.audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (storageAvailable && this.owner.isCachedFile(url)) {
                                    this.owner.audioCacheService.setCached(url, true);
                                }
                                else {
                                    this.owner.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheStatus status = cacheItem.status;
                            // With auto-download on, queued rows are requested again through
                            // downloadIfAbsent, skipping live streams and non-cacheable items.
                            if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    this.owner.audioCacheService.downloadIfAbsent(item.url);
                                }
                            }
                            else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!matches || !isCurrent)) {
                                this.owner.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row gets the player's live status. If the player is neither
                        // playing nor paused, the row is left as it is and not counted as a
                        // change.
                        if (matches && isCurrent) {
                            if (this.owner.audioService.isPlaying()) {
                                CacheItem.CacheStatus cacheStatus;
                                if (this.owner.audioService.isStreaming()) {
                                    cacheStatus = CacheItem.CacheStatus.STREAMING;
                                }
                                else {
                                    cacheStatus = CacheItem.CacheStatus.PLAYING;
                                }
                                this.owner.audioCacheService.setStatus(url, cacheStatus);
                            }
                            else {
                                if (!this.owner.audioService.isPaused()) {
                                    continue;
                                }
                                this.owner.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a known player only disk consistency is checked, using the same
                    // rules as above.
                    final int size = this.owner.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.url;
                        if (this.owner.audioCacheService.hasEntry(url)) {
                            final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                if (storageAvailable && this.owner.isCachedFile(url)) {
                                    continue;
                                }
                                this.owner.audioCacheService.setCached(url, false);
                            }
                            else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && this.owner.isCachedFile(url)) {
                                    this.owner.audioCacheService.setCached(url, true);
                                }
                                else {
                                    this.owner.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean b) {
            // A cancelled task, or one whose list view is gone, does not redraw; otherwise rows
            // are redrawn only when an entry changed.
            if (!this.isCancelled() && b && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
