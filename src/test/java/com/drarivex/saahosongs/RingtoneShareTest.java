/*
 * Robolectric tests that drive the main activity's row context menu and share item, and check what
 * reaches the ringtone service through local broadcasts. start mounts external storage, launches
 * the app through AppHost and waits until the list holds the expected number of rows. It then
 * registers a receiver that records the last segment of each broadcast action in heard, and tests
 * assert on that list, on toasts, on started activities and on requested permissions. choose reads
 * activity and list, so each test must call start first.
 */
package com.drarivex.saahosongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    private final AppHost host = new AppHost();
    /**
     * Action suffixes in arrival order; a test waits on its size to know how many broadcasts have
     * come.
     */
    private final List<String> heard = new ArrayList<>();
    private Audio550878 activity;
    private RecyclerView list;

    /**
     * tracks must match the playlist exactly, not be a minimum, so a wrong row count stalls in
     * waitFor instead of passing.
     */
    private void start(int tracks) throws Exception {
        // Storage must read as mounted before launch; refusalsTheAppChecks later unmounts it on
        // purpose.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = (Audio550878) host.launch().get();
        list = activity.findViewById(R.id.recycler);
        host.waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == tracks);
        IntentFilter filter = new IntentFilter("com.drarivex.saahosongs.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.drarivex.saahosongs.SetRingtoneService.ERROR");
        // Adding the default category lets broadcasts that carry it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, e.g.
                // "...SetRingtoneService.RINGTONE_SET" becomes "RINGTONE_SET".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /**
     * Builds the menu item for a row and menu group and hands it to the activity as if chosen from
     * the long-press menu; groups 1, 2 and 3 are ringtone, notification and alarm, and 4 is share.
     */
    private void choose(int row, int group) {
        activity.onContextItemSelected(AppHost.rowMenuItem(list, row, group));
    }

    /**
     * Sets the write-settings app op to errored for this app's uid and package, so the app sees
     * the right as not granted.
     */
    private void denyWriteSettings() {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void eachSoundIsCopiedAndMadeTheDefault() throws Exception {
        // Installs DeviceMediaStore under the media authority so the app's inserts can be read
        // back from its rows.
        DeviceMediaStore media = Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(4);
        // Pairs each menu group with the RingtoneManager type it should set; folders holds the
        // matching public directories at the same index.
        int[][] cases = { { 1, RingtoneManager.TYPE_RINGTONE }, { 2, RingtoneManager.TYPE_NOTIFICATION }, { 3, RingtoneManager.TYPE_ALARM } };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        for (int i = 0; i < cases.length; i++) {
            choose(1, cases[i][0]);
            int expected = i + 1;
            // expected counts broadcasts so far, so the third pass waits until heard holds three
            // entries.
            host.waitFor("the sound set", () -> heard.size() == expected);
            assertEquals("RINGTONE_SET", heard.get(i));
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "Evening.wav");
            assertEquals("the whole track", 24044, copy.length());
            // The i-th inserted media row must point at the copied file.
            assertEquals(copy.getPath(), media.rows.get(i).getAsString(MediaStore.MediaColumns.DATA));
            // The default URI ends with the row number, e.g. the alarm on the third pass ends in
            // "/audio/media/3".
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, cases[i][1]).toString().endsWith("/audio/media/" + expected));
        }
    }

    /**
     * Checks both grant paths: the write-settings dialog that opens system settings, then the
     * storage permission request.
     */
    @Test
    public void refusedGrantsSetNothing() throws Exception {
        denyWriteSettings();
        start(4);
        choose(0, 2);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        // The settings screen is opened for a result with request code 50.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // A cancelled settings screen stops the flow before storage permission is ever requested.
        assertNull("the user did not grant the right", shadowOf(activity).getLastRequestedPermission());

        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, 3);
        // The permission request code equals the menu group, here 3 for alarm.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
        host.pump();
        assertTrue(heard.isEmpty());
        // Neither a broadcast nor a started ringtone service may follow a denied permission.
        assertTrue(shadowOf(host.app).getAllStartedServices().stream().noneMatch(i -> i.getComponent().getClassName().endsWith("SetRingtoneService")));
    }

    @Test
    public void refusalsTheAppChecks() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One stream row and one asset row, hence start(2).
        host.writePlaylist("[{\"type\":\"STREAM\",\"url\":\"http://127.0.0.1:9/live\",\"title\":\"Radio\"},{\"type\":\"ASSET\",\"url\":\"dawn.wav\",\"title\":\"Dawn\"}]");
        start(2);
        choose(0, 2);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(1, 3);
        assertEquals("Unable to set alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        // Storage is restored so the next step gets as far as the permission check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(1, 1);
        // The phone type changes after the request but before its result, so the check must be
        // made again when the result arrives.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("A ringtone can't be set on a device without a phone", ShadowToast.getTextOfLatestToast());
        // Without a phone, the ringtone item is no longer built for that row.
        assertNull("no ringtone item without a phone", AppHost.rowMenuItem(list, 1, 1));
        host.pump();
        assertTrue(heard.isEmpty());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheTitle() throws Exception {
        start(4);
        // With no row chosen, the shared text names "Songs".
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Songs", share.getStringExtra(Intent.EXTRA_TEXT));

        choose(2, 4);
        assertEquals("Listening to Night", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Sharing opens another activity but must not finish this one.
        assertFalse(activity.isFinishing());
    }
}
