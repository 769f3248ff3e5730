/*
 * Drives the app's start under Robolectric against the server that AppTestCase runs. MainActivity
 * shows its splash, the drawer fills, and the app asks for SportsActivity, which lists the live
 * events. The rows helper is public so that StartApp can print the same drawer rows.
 */
package com.evrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevik.api.models.Event;
import com.evrevik.kiks.SportsActivity;
import com.evrevik.menu.NavigationDrawerType;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class StartTest extends AppTestCase {

    public static List<String> rows(MainActivity activity) {
        ListAdapter adapter = activity.getNavigationDrawerFragment().getListAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            String name = ((NavigationDrawerType) adapter.getItem(i)).getName(activity);
            // Rows whose name is null show as "-", so the whole drawer compares as one string.
            rows.add(name == null ? "-" : name);
        }
        return rows;
    }

    @Test
    public void startShowsSplashThenDrawerThenLiveEvents() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("SPLASH_FRAGMENT"));

        waitUntil("the drawer", () -> main.getNavigationDrawerFragment().getListAdapter() != null);
        assertEquals("[Live, -, Football, Basketball, Tennis, Cricket, -, Store, Log in]", rows(main).toString());

        // startNext launches the activity that MainActivity asked for, since Robolectric does not
        // start it on its own.
        SportsActivity sports = startNext(SportsActivity.class);
        // Reads the live-count badge from the first drawer row, the Live row in the expected list.
        TextView liveCount = main.getNavigationDrawerFragment().getListView().getChildAt(0).findViewById(R.id.menu_live_notifications);
        assertEquals("4", liveCount.getText().toString());
        assertEquals("Live", sports.getTitle().toString());
        ListView list = sports.findViewById(R.id.sports_pager_0).findViewById(android.R.id.list);
        // The adapter is set only once the events arrive on the main thread, so the test waits
        // instead of reading it at once.
        waitUntil("the live events", () -> list.getAdapter() != null);
        List<String> events = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            events.add(((Event) list.getAdapter().getItem(i)).getName());
        }
        assertEquals("[Hawks vs Bears, Lions vs Tigers, Open Final, Eagles vs Sharks]", events.toString());
    }
}
