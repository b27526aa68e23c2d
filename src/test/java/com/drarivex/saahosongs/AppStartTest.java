/*
 * Starts the app through its launcher intent on a fresh AppHost and checks the first screen once
 * the playlist's four tracks reach the list. The helpers rows and text are shared:
 * AppHost.rowMenuItem calls rows to lay out the list before reading its children.
 */
package com.drarivex.saahosongs;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Throws if the id is absent under root or names a view that is not a TextView.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row titles the list shows, after a layout pass. */
    static String rows(RecyclerView list) {
        // Without a measure and layout pass the RecyclerView has no children; the fixed 480 by
        // 2000 size binds only the rows that fit in that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.append(i > 0 ? "," : "").append(text(list.getChildAt(i), R.id.row_title));
        }
        return titles.toString();
    }

    @Test
    public void launcherShowsTitleTracksAndControls() throws Exception {
        AppHost host = new AppHost();
        Audio550878 activity = (Audio550878) host.launch().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The tracks load asynchronously, so the test pumps until all four are in the adapter
        // before it asserts.
        host.waitFor("the tracks", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);

        assertEquals("Songs", activity.getSupportActionBar().getTitle());
        assertEquals("Morning,Evening,Night,Dawn", rows(list));
        // With no track chosen yet the player shows its placeholder title, a zero time and play
        // without pause.
        assertEquals("No track", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }
}
