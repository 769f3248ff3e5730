/*
 * Checks the fixed rules that browsing depends on, each as its own test. The first test checks how
 * drawer rows line up with sports pages. The second checks which kiks a KiksLoader asks for. The
 * rest check that Event and Kik read their JSON and survive a trip through a Parcel. Each model
 * check reduces the object to one space-separated string with a describe helper, so a single
 * assertEquals compares every field at once.
 */
package com.evrevik.kiks;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.evrevik.AppTestCase;
import com.evrevik.R;
import com.evrevik.api.controllers.EventsController;
import com.evrevik.api.loaders.KiksLoader;
import com.evrevik.api.models.Event;
import com.evrevik.api.models.Kik;
import com.evrevik.api.models.Team;
import com.evrevik.menu.NavigationDrawerFragment;
import com.evrevik.menu.NavigationDrawerType;
import com.evrevik.users.UserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/** The rules that browsing rests on. */
public class RulesTest extends AppTestCase {

    @Test
    public void drawerRowsAndSportsPagesMapOntoEachOther() {
        SportsActivity sports = BrowseTest.launch();
        ListView drawer = sports.getNavigationDrawerFragment().getListView();
        // The drawer adapter is passed to waitUntil before getSportList is read, so the rows exist
        // when they are read.
        waitUntil("the drawer", () -> drawer.getAdapter() != null);
        List<NavigationDrawerType> rows = NavigationDrawerFragment.getSportList();
        List<String> kinds = new ArrayList<>();
        for (NavigationDrawerType row : rows) {
            kinds.add(row.getClass().getSimpleName());
        }
        // The drawer layout is fixed: row 0 Live, row 1 Spacer, rows 2 to 5 the four sports, row 6
        // Spacer, row 7 Store and row 8 Log.
        assertEquals("[Live, Spacer, Sport, Sport, Sport, Sport, Spacer, Store, Log]", kinds.toString());

        // Page k shows the sport of row k + 1 (Live: page 0, row 0) and selects that row.
        ViewPager pager = sports.findViewById(R.id.sports_pager);
        for (int page = 0; page < 5; page++) {
            // The Spacer at row 1 has no page, so every page after Live skips it. For example,
            // page 0 maps to row 0 and page 3 maps to row 4.
            int row = page == 0 ? 0 : page + 1;
            ListView events = BrowseTest.events(sports, page);
            assertEquals(rows.get(row).getName(sports), sports.getTitle().toString());
            assertEquals(row, drawer.getSelectedItemPosition());
            // The page > 0 guard skips the Live page, because row 0 is not a Sport row and the
            // cast below would fail on it.
            for (int i = 0; page > 0 && i < events.getAdapter().getCount(); i++) {
                // The sport id is boxed so assertEquals compares two objects, checking that every
                // listed event belongs to the row's sport.
                assertEquals(Integer.valueOf(((com.evrevik.menu.types.Sport) rows.get(row)).getSport().getId()),
                        ((Event) events.getAdapter().getItem(i)).getSport_id());
            }
        }
        // A tap on row r turns the pager to page r - 1 (Live: page 0).
        for (int row : new int[] {2, 0, 5, 3}) {
            drawer.performItemClick(null, row, row);
            // Row 2 turns to page 1 and row 5 to page 4, while row 0 stays on page 0.
            assertEquals(row == 0 ? 0 : row - 1, pager.getCurrentItem());
            BrowseTest.settle(100);
        }
    }

    @Test
    public void kiksLoaderAsksOnlyForKiksAboveTheLastOne() throws Exception {
        UserManager.init(RuntimeEnvironment.getApplication());
        Event lions = EventsController.get(1);
        KiksLoader loader = new KiksLoader(RuntimeEnvironment.getApplication(), lions, 0);
        // The last argument is the last kik id already held, so 0 asks for every kik of event 1.
        assertEquals("[1, 2, 3, 4]", ids(loader.load()));
        // A second load on the same loader returns nothing, so the loader moves its last id
        // forward after each load.
        assertEquals("[]", ids(loader.load()));
        Kik posted = BrowseTest.post("bob@mail.example", "secret2", 1);
        assertEquals("[" + posted.getId() + "]", ids(loader.load()));
        // A new loader that starts at id 2 gets ids 3 and 4 plus the kik just posted.
        assertEquals("[3, 4, " + posted.getId() + "]", ids(new KiksLoader(RuntimeEnvironment.getApplication(), lions, 2).load()));
        // No last id yet asks for them all.
        assertEquals("[5, 6]", ids(new KiksLoader(RuntimeEnvironment.getApplication(), EventsController.get(4), null).load()));
    }

    /**
     * Lists kik ids in loaded order, such as "[1, 2]", so whole results compare as one string.
     */
    static String ids(List<Kik> kiks) {
        List<Integer> ids = new ArrayList<>();
        for (Kik kik : kiks) {
            ids.add(kik.getId());
        }
        return ids.toString();
    }

    static <T extends Parcelable> T parcel(T object, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        object.writeToParcel(parcel, 0);
        // Rewinds the parcel after writing. Otherwise the creator would start reading at the end
        // of the written data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void eventsReadTheirJsonAndComeBackFromAParcel() throws Exception {
        Event teams = new Event(new JSONObject("{\"id\":4,\"name\":\"Hawks vs Bears\",\"kiks_count\":2,\"sport_id\":2,"
                + "\"start_time\":\"2026-12-18 20:00:00+0000\",\"team1\":{\"name\":\"Hawks\",\"logo_url\":\"http://h/1.png\"},"
                + "\"team2\":{\"name\":\"Bears\",\"logo_url\":\"http://h/2.png\"}}"));
        // The expected time is built from an Instant, so the "+0000" offset in start_time must be
        // honoured whatever the default zone is.
        String expected = "4 Hawks vs Bears 2 2 " + Instant.parse("2026-12-18T20:00:00Z").toEpochMilli()
                + " Hawks http://h/1.png Bears http://h/2.png";
        assertEquals(expected, describe(teams));
        assertEquals(expected, describe(parcel(teams, Event.CREATOR)));

        Event noTeams = new Event(new JSONObject("{\"id\":5,\"name\":\"Street Ball Finals\",\"kiks_count\":1,"
                + "\"sport_id\":2,\"start_time\":\"2026-12-16 13:10:00+0200\"}"));
        // An offset of +0200 moves 13:10 local back to 11:10 UTC. The event has no team1 or team2,
        // so both print as "-".
        expected = "5 Street Ball Finals 1 2 " + Instant.parse("2026-12-16T11:10:00Z").toEpochMilli() + " - -";
        assertEquals(expected, describe(noTeams));
        assertEquals(expected, describe(parcel(noTeams, Event.CREATOR)));
    }

    static String describe(Event e) {
        return e.getId() + " " + e.getName() + " " + e.getKiks_count() + " " + e.getSport_id() + " "
                + e.getStart_time().getTime() + " " + team(e.getTeam1()) + " " + team(e.getTeam2());
    }

    static String team(Team team) {
        // A null team prints as "-", which lets events without teams still be described.
        return team == null ? "-" : team.getName() + " " + team.getLogo_url();
    }

    @Test
    public void kiksReadTheirJsonWriteItBackAndComeBackFromAParcel() throws Exception {
        Kik kik = new Kik(new JSONObject("{\"id\":4,\"url\":\"http://h/k/4.wav\",\"event_id\":1,"
                + "\"posting_time\":\"2026-12-18 12:00:00\",\"user\":{\"id\":1,\"username\":\"ann\","
                + "\"email\":\"ann@mail.example\",\"picture\":\"http://h/u/1.png\"}}"));
        // posting_time carries no zone. It is formatted back with a default-zone SimpleDateFormat,
        // so it matches only when it was parsed in that same zone.
        String expected = "4 http://h/k/4.wav 1 2026-12-18 12:00:00 1 ann http://h/u/1.png";
        assertEquals(expected, describe(kik));
        // Rebuilding from toJSON must give the same description, so toJSON writes back every field
        // the constructor reads.
        assertEquals(expected, describe(new Kik(kik.toJSON())));
        assertEquals(expected, describe(parcel(kik, Kik.CREATOR)));
    }

    static String describe(Kik k) {
        return k.getId() + " " + k.getUrl() + " " + k.getEvent_id() + " "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(k.getPosting_time()) + " "
                + k.getUser().getId() + " " + k.getUser().getUsername() + " " + k.getUser().getPicture();
    }
}
