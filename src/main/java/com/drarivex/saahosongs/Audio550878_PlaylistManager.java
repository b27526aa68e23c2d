/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. The current playlist lives in a static
 * field shared across service instances: LOAD and EXPAND set it, and EXPAND and SAVE read it.
 * Every status change goes through setStatus, which also commits it to private SharedPreferences,
 * so the static status checks work from any ContextWrapper even after the service is gone. CANCEL
 * is taken in onStartCommand on the main thread and reaches the worker through volatile fields and
 * the state of the store or expander.
 */
package com.drarivex.saahosongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550878_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives the service instance that loaded it and is seen by later instances and
   * by the static accessors.
   */
  private static Playlist loadedPlaylist = null;
  /**
   * Set only by CANCEL and never reset, so any LOAD or EXPAND this instance handles afterwards
   * reports a cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcaster;
  private volatile Playlist.Expander playlistExpander;
  private volatile Playlist.Store playlistStore;
  /**
   * In-memory copy of the status, kept in step with the preference by setStatus; broadcastError
   * sends it as the reason.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio550878_PlaylistManager()
  {
    super("Audio550878_PlaylistManager");
  }
  
  /**
   * Sends the current status, so callers set the failure status before calling this.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.drarivex.saahosongs.Audio550878.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.drarivex.saahosongs.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.drarivex.saahosongs.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.drarivex.saahosongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.localBroadcaster.sendBroadcast(intent);
  }
  
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.drarivex.saahosongs.Audio550878.PlaylistManager.action.LOAD", null, context, Audio550878_PlaylistManager.class);
    intent.putExtra("com.drarivex.saahosongs.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 turns the staleness check off; a LOAD intent without this extra gets one day
    // instead.
    intent.putExtra("com.drarivex.saahosongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  public static String getActionPrefix()
  {
    return "com.drarivex.saahosongs.Audio550878.PlaylistManager.";
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  /**
   * Reads the persisted status, so it reflects the last status any instance wrote, or UNKNOWN if
   * none was ever written.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns null on a stale, missing, unreadable, failed or cancelled read. Only the stale, fresh,
   * not-found and read-error outcomes set a status; a cancelled or FAILED read leaves the status
   * as the caller set it.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistStore = new Playlist.Store();
    Playlist.Store store = this.playlistStore;
    Playlist playlist = null;
    if (store != null)
    {
      PlaylistStatus failure;
      try
      {
        // The time is taken before the read, so age is measured from when the read started.
        long now = System.currentTimeMillis();
        this.playlistStore.read(this, fileName);
        if ((!this.playlistStore.isCancelled()) && (this.playlistStore.state != Playlist.Store.State.FAILED))
        {
          // Example: now 10,000,000 and saved at 9,000,000 give age 1,000,000, which passes a
          // one-day limit of 86,400,000; a save time after now gives a negative age and is
          // rejected.
          long age = now - this.playlistStore.savedAtMillis;
          // a positive max age rejects files saved too long ago or in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = new Playlist(this.playlistStore, this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService gets the playlist before onHandleIntent sends the LOADED broadcast.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failure);
    }
    return playlist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.drarivex.saahosongs.Audio550878.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
      // valueOf needs an exact constant name, which setStatus writes with name().
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  /**
   * A null playlist, or a null or empty file name, goes straight to ERROR_SAVING with an error
   * broadcast. Otherwise the store is written to an app-private file, opened in MODE_PRIVATE so it
   * replaces any old contents, and success ends in SAVED plus a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistStore = new Playlist.Store(playlist);
      if (this.playlistStore == null) {
        return;
      }
      try
      {
        Playlist.Store store = this.playlistStore;
        // The store state shows a write in progress to onDestroy and to CANCEL.
        store.state = Playlist.Store.State.SAVING;
        DataOutputStream stream = null;
        try
        {
          stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
          store.write(stream);
          store.state = Playlist.Store.State.SAVED;
        }
        catch (IOException e)
        {
          store.state = Playlist.Store.State.FAILED;
          // Rethrown so the outer catch falls through to ERROR_SAVING. The finally still flushes
          // and closes, even when the flush throws, and an IOException from either also ends in
          // ERROR_SAVING.
          throw e;
        }
        finally
        {
          if (stream != null)
          {
            try
            {
              stream.flush();
            }
            finally
            {
              stream.close();
            }
          }
        }
        // Reached only after the write, flush and close have all succeeded.
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.drarivex.saahosongs.Audio550878.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.drarivex.saahosongs.PlaylistManager.extra.FILENAME", fileName);
        this.localBroadcaster.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.drarivex.saahosongs.Audio550878.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", playlistStatus.name());
        // commit writes synchronously, so readStatus in other components sees the new value once
        // this returns.
        editor.commit();
      }
    }
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent is handled, since every outcome path broadcasts through it.
    this.localBroadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // Marks a load or save in progress as cancelled unless the status is SAVING, and cancels an
    // expander that has not finished.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) && ((this.playlistStore.state == Playlist.Store.State.LOADING) || (this.playlistStore.state == Playlist.Store.State.SAVING))) {
      this.playlistStore.state = Playlist.Store.State.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.Expander.State.PENDING) || (this.playlistExpander.state == Playlist.Expander.State.RUNNING))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.drarivex.saahosongs.Audio550878.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.drarivex.saahosongs.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.drarivex.saahosongs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation is checked after the load and overrides its result; an expander cancelled
          // during an earlier EXPAND in this instance counts too.
          if ((this.cancelled) || ((this.playlistStore != null) && (this.playlistStore.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
            return;
          }
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.drarivex.saahosongs.Audio550878.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // Set before the broadcast so receivers calling getLoadedPlaylist see the new
            // playlist.
            loadedPlaylist = playlist;
            loadedIntent.putExtra("com.drarivex.saahosongs.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.drarivex.saahosongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.localBroadcaster.sendBroadcast(loadedIntent);
            return;
          }
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.drarivex.saahosongs.Audio550878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          // The status gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING, or LOADING
          // when the read failed or stopped without setting a status.
          notLoadedIntent.putExtra("com.drarivex.saahosongs.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.drarivex.saahosongs.PlaylistManager.extra.FILENAME", fileName);
          this.localBroadcaster.sendBroadcast(notLoadedIntent);
          return;
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
      }
      else if ("com.drarivex.saahosongs.Audio550878.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist currentPlaylist = loadedPlaylist;
        if (currentPlaylist != null)
        {
          String playlistId = currentPlaylist.id;
          boolean saveAfterExpanding = false;
          int filesResId = intent.getIntExtra("com.drarivex.saahosongs.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.drarivex.saahosongs.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.drarivex.saahosongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.drarivex.saahosongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.drarivex.saahosongs.PlaylistManager.extra.FILENAME");
          // A missing file name is null, which does not equal "", so saving stays enabled and
          // savePlaylist then fails it with ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.drarivex.saahosongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            expandedPlaylist = null;
          }
          else if (currentPlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.playlistExpander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.Expander expander = this.playlistExpander;
                expander.artist = currentPlaylist.artist;
                expander.year = currentPlaylist.year;
                expander.album = currentPlaylist.album;
                expander.genre = currentPlaylist.genre;
                // The expander copies the current playlist's id, name and tag fields before
                // expanding from the four resource arrays.
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Checked after the expansion, so a CANCEL that arrives mid-expansion discards the
          // result even if it was built.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, which loadedPlaylist becomes too.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.drarivex.saahosongs.Audio550878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // Swapped in before the broadcast, as with LOAD.
            loadedPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.drarivex.saahosongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.localBroadcaster.sendBroadcast(expandedIntent);
            // The save comes after the EXPANDED broadcast, so receivers see EXPANDED first, then
            // SAVED or an error.
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // Reached when no playlist has been loaded.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      else if ("com.drarivex.saahosongs.Audio550878.PlaylistManager.action.SAVE".equals(action))
      {
        // The status is set here too, so isSavingOrExpanding is already true while the intent is
        // being handled.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.drarivex.saahosongs.PlaylistManager.extra.FILENAME"));
        return;
      }
      else
      {
        return;
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread as each intent arrives, so CANCEL takes effect at
    // once instead of waiting behind queued work. The intent is still passed to super and queued,
    // and onHandleIntent ignores its unknown action.
    if ((intent != null) && ("com.drarivex.saahosongs.Audio550878.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistStore != null) {
        this.playlistStore.state = Playlist.Store.State.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
