package com.drarivex.saahosongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part that Robolectric leaves out: hands each started service intent to the
 * real service (one instance a class, created on first use), and each bind of AudioService and
 * AudioCacheService to that instance's binder. The media player reads every data source as a
 * track of TRACK_MILLIS, as a device would read the app's short tracks.
 */
final class AppHost {
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    AppHost() {
        // A new process: no playlist, cache map or local receiver is left from an earlier run.
        try {
            java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Audio550878_PlaylistManager.setLoadedPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio550878_cache.dat", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bindable(AudioService.class, "com.drarivex.saahosongs.audio.action.START");
        bindable(AudioService.class, "com.drarivex.saahosongs.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.drarivex.saahosongs.AudioCache.action.START");
    }

    /** Robolectric matches a bind by its intent's action and component. */
    private void bindable(Class<? extends Service> serviceClass, String action) {
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(serviceClass).onBind(intent));
    }

    /**
     * Long-presses a row as a user would: the row's context menu, filled by the app, and the item of
     * the given group, as the activity receives it when chosen.
     */
    static android.view.MenuItem rowMenuItem(android.support.v7.widget.RecyclerView list, int row, int group) {
        AppStartTest.rows(list);
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(list.getContext());
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Saves a playlist file as the app would have, with the given tracks, saved now. */
    void writePlaylist(String tracksJson) throws java.io.IOException {
        String json = "{\"savedAtMillis\":" + System.currentTimeMillis() + ",\"key\":\"Audio550878/playlist_993194_683406_550878\",\"items\":" + tracksJson + "}";
        try (java.io.OutputStream out = app.openFileOutput("Audio550878_playlist.json", 0)) {
            out.write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** The running instance of a service class, created as the system would on first use. */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> serviceClass) {
        return (S) services.computeIfAbsent(serviceClass, c -> Robolectric.buildService(serviceClass).create()).get();
    }

    /** The activity the manifest's launcher intent names, started through its lifecycle. */
    ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        pump();
        return controller;
    }

    /** Runs the main thread's due work and delivers started service intents until none is left. */
    @SuppressWarnings("unchecked")
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service(serviceClass);
                ((ServiceController<Service>) services.get(serviceClass)).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until the condition holds, giving the services' worker threads time; fails after 20 s. */
    void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
