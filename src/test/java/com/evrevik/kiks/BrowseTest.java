/*
 * Runs the browsing flow through Robolectric against mServer: the launcher, the sports screen's
 * pager and drawer, the single-sport list, and the event screen with its kiks, playback, autoplay,
 * sharing and Up. Most tests start at MainActivity, take the activity it starts, then read lists
 * through their adapters after waiting for loads and settling the main looper. Kiks are posted
 * through the API while a screen is open, and mServer is stopped or restarted, to check what the
 * screens' repeated polls show and which errors they report. Helpers that take the next started
 * intent consume it, so each open step must follow the tap that queued it.
 */
package com.evrevik.kiks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.IActivityClientController;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrevik.AppTestCase;
import com.evrevik.MainActivity;
import com.evrevik.R;
import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.controllers.EventsController;
import com.evrevik.api.controllers.KiksController;
import com.evrevik.api.models.Event;
import com.evrevik.api.models.Kik;
import com.evrevik.api.models.Sport;
import com.evrevik.audio.AudioController;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Browsing sports, events and kiks, each run as a user would, against the stub API server. */
public class BrowseTest extends AppTestCase {
    /**
     * Day, a three-letter word and hh:mm; tests check only this shape, not a given time.
     */
    static final String TIME = "\\d{1,2} \\w{3} \\d\\d:\\d\\d";

    /** Plays the system's part of Up, which Robolectric leaves out: takes the intent the app goes up to. */
    static Intent takeUpIntent(Runnable up) throws Exception {
        // ActivityClient's current controller is not public, so it is fetched by reflection for
        // the proxy to forward to.
        Method current = ActivityClient.class.getDeclaredMethod("getActivityClientController");
        current.setAccessible(true);
        Object system = current.invoke(null);
        Intent[] taken = new Intent[1];
        // The proxy passes every other call to that controller; for navigateUpTo it only keeps the
        // intent, its second argument, and answers true, so the activity treats Up as done.
        IActivityClientController before = ActivityClient.setActivityClientController((IActivityClientController)
                Proxy.newProxyInstance(IActivityClientController.class.getClassLoader(), new Class<?>[] {IActivityClientController.class},
                        (proxy, method, args) -> {
                            if (!method.getName().equals("navigateUpTo")) {
                                return method.invoke(system, args);
                            }
                            taken[0] = (Intent) args[1];
                            return true;
                        }));
        try {
            up.run();
        } finally {
            // Restored in finally so a failing Up leaves the real controller in place for later
            // tests.
            ActivityClient.setActivityClientController(before);
        }
        // Null if the runnable never reached navigateUpTo.
        return taken[0];
    }

    /** Launches the app, which then asks for the Live sports screen. */
    static MainActivity launchMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // peek leaves the Live screen's intent queued, so the caller can still take it.
        waitUntil("the Live screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return main;
    }

    static SportsActivity launch() {
        launchMain();
        return startNext(SportsActivity.class);
    }

    static void settle(long millis) {
        // Runs the main-looper tasks due within that many milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The events list of a page of the sports screen, once loaded and laid out. */
    static ListView events(Activity sports, int page) {
        ((ViewPager) sports.findViewById(R.id.sports_pager)).setCurrentItem(page, false);
        // Switching without animation, then settling, lets the pager build the page before its
        // list is looked up.
        settle(100);
        // Page 0 uses ids[0] and page n uses ids[n + 1], the offset the drawer has with its spacer
        // row, e.g. page 2, Basketball, uses ids[3].
        ListView list = sports.findViewById(SportsFragment.ids[page == 0 ? 0 : page + 1]).findViewById(android.R.id.list);
        waitUntil("the events of page " + page, () -> list.getAdapter() != null);
        settle(100);
        return list;
    }

    static String rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view builds every row, including those not laid out on
            // screen.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.kik_textView_username) + " " + text(row, R.id.kik_textView_time));
        }
        return rows.toString();
    }

    static String names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(list.getAdapter().getItem(i).toString());
        }
        return names.toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A finger tap on the screen where the view shows, so it reaches whatever is drawn on top. */
    static void touch(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates, sent to the decor view, so the window's own hit
        // testing picks the target.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // Down and up 50 ms apart at one point make a tap; uptimeMillis is the clock MotionEvent
        // times use.
        long t = SystemClock.uptimeMillis();
        View screen = activity.getWindow().getDecorView();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an event of the Live page and returns its event screen, kiks loaded. */
    static ActivityController<KikListActivity> openLiveEvent(SportsActivity sports, int row) {
        ListView live = events(sports, 0);
        // The row view, its position and id are passed as a list tap would; the intent it starts
        // then builds the event screen.
        live.performItemClick(live.getChildAt(row), row, row);
        ActivityController<KikListActivity> screen = Robolectric.buildActivity(KikListActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        waitUntil("the kiks", () -> list(screen.get()).getAdapter() != null);
        settle(100);
        return screen;
    }

    static ListView list(Activity screen) {
        return screen.findViewById(android.R.id.list);
    }

    interface Call {
        void run() throws Exception;
    }

    /**
     * Only EvrevikAPI.Exception is caught; other exceptions propagate, and a call that succeeds
     * fails the test.
     */
    static String errorOf(Call call) throws Exception {
        try {
            call.run();
        } catch (EvrevikAPI.Exception e) {
            return e.getMessage();
        }
        throw new AssertionError("no error");
    }

    String kikUrl(int id) {
        // The address mServer serves a kik's audio at, used to register media info for that source
        // so the shadow player knows its duration.
        return "http://127.0.0.1:" + mServer.getPort() + "/files/kiks/" + id + ".wav";
    }

    /** Posts a kik as that user, as the record screen would. */
    static Kik post(String email, String password, int eventId) throws Exception {
        logIn(email, password);
        // A 4-byte file in the cache dir is enough for the upload; logging in first makes the kik
        // that user's.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "kik.m4a");
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
        return KiksController.sendKik(file.getPath(), EventsController.get(eventId));
    }

    /**
     * Drawer row 5 opens the sports screen on page 4, and the screen follows the pager: page 3
     * titles it Tennis, drawer row 2 goes to page 1, and the spacer at row 1 changes nothing.
     */
    @Test
    public void drawerOpensASportPageThatFollowsSwipesAndTaps() {
        MainActivity main = launchMain();
        // Takes and drops the Live screen's intent so the next one taken is the drawer's.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Cricket's id, 200, is above the range of ids that Java keeps one Integer for.
        main.getNavigationDrawerFragment().getListView().performItemClick(null, 5, 5);
        SportsActivity sports = startNext(SportsActivity.class);
        ViewPager pager = sports.findViewById(R.id.sports_pager);
        settle(100);
        assertEquals("Cricket", sports.getTitle().toString());
        assertEquals(4, pager.getCurrentItem());

        ListView drawer = sports.getNavigationDrawerFragment().getListView();
        // The sports screen's own drawer fills its adapter later and must have it before its rows
        // are tapped.
        waitUntil("the sports screen's drawer", () -> drawer.getAdapter() != null);
        pager.setCurrentItem(3);
        assertEquals("Tennis", sports.getTitle().toString());

        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Football", sports.getTitle().toString());
        // A tap on the spacer between Live and the sports does nothing.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        assertEquals(1, pager.getCurrentItem());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    /**
     * Basketball, page 2, holds one event without teams and one with teams, in different layouts
     * and backgrounds; Cricket, page 4, has none, and its empty view offers a mail to suggest a
     * game.
     */
    @Test
    public void sportPagesListTheirEventsAndAnEmptySportSuggestsAGame() {
        SportsActivity sports = launch();
        ListView basketball = events(sports, 2);
        assertEquals("[Street Ball Finals, Hawks vs Bears]", names(basketball));
        View noTeams = basketball.getChildAt(0);
        View teams = basketball.getChildAt(1);
        assertEquals("Street Ball Finals 1", text(noTeams, R.id.event_view_name) + " " + text(noTeams, R.id.event_kiks_count));
        assertEquals("Hawks Bears 2", text(teams, R.id.event_team1_name) + " " + text(teams, R.id.event_team2_name)
                + " " + text(teams, R.id.event_kiks_count));
        assertTrue(text(noTeams, R.id.event_time).matches(TIME));
        assertTrue(text(teams, R.id.event_time).matches(TIME));
        // Team logos load after the rows, so the test waits for both images.
        waitUntil("the team logos", () -> ((ImageView) teams.findViewById(R.id.event_team1_picture)).getDrawable() != null
                && ((ImageView) teams.findViewById(R.id.event_team2_picture)).getDrawable() != null);
        assertEquals(sports.getColor(R.color.white_semi_transparent), ((ColorDrawable) noTeams.getBackground()).getColor());
        assertEquals(sports.getColor(R.color.white_transparent), ((ColorDrawable) teams.getBackground()).getColor());

        ListView cricket = events(sports, 4);
        assertEquals(0, cricket.getAdapter().getCount());
        ViewGroup empty = (ViewGroup) cricket.getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        empty.getChildAt(2).performClick();
        // The started intent is a chooser; the mail intent sits inside it under EXTRA_INTENT.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@mail.example?subject=Game+Suggestion", mail.getDataString());
    }

    /**
     * mServer stops after the launcher has asked for the sports screen, so the drawer load fails
     * with a toast, yet every page still opens and the drawer keeps the rows the pages were built
     * from.
     */
    @Test
    public void aFailedDrawerLoadKeepsTheRowsThePagesWereBuiltFrom() {
        launchMain();
        mServer.stop();
        SportsActivity sports = startNext(SportsActivity.class);
        waitUntil("the failed drawer load", () -> ShadowToast.getTextOfLatestToast() != null);
        // Visiting pages 1 to 4 ends on page 4, hence the Cricket title.
        for (int page = 1; page < 5; page++) {
            events(sports, page);
        }
        assertEquals("Cricket", sports.getTitle().toString());
        assertEquals("[Live, -, Football, Basketball, Tennis, Cricket, -, Store, Log in]",
                com.evrevik.StartTest.rows(sports).toString());
    }

    /**
     * The single-sport list shows its title and events, stays put when its drawer loads, opens an
     * event, suggests a game when empty, survives recreation without a sport, and shows a load
     * error as a toast instead of the empty view.
     */
    @Test
    public void eventListScreenListsASportAndOpensAnEvent() throws Exception {
        Sport tennis = new Sport(new JSONObject("{\"id\":3,\"name\":\"Tennis\"}"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventListActivity.class).putExtra("sport", tennis);
        EventListActivity screen = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
        assertEquals("Tennis", screen.getTitle().toString());
        ListView list = list(screen);
        waitUntil("the events", () -> list.getAdapter() != null);
        assertEquals("[Open Final, Indoor Masters]", names(list));
        // Its drawer loads meanwhile; the screen stays.
        waitUntil("the drawer", () -> screen.getNavigationDrawerFragment().getListAdapter() != null);
        // Half a second more gives the drawer load time to start anything it would; nothing may be
        // started.
        settle(500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(KikListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Indoor Masters", ((Event) open.getParcelableExtra("event")).getName());

        // A sport without events suggests a game here too.
        Sport cricket = new Sport(new JSONObject("{\"id\":200,\"name\":\"Cricket\"}"));
        // Cricket's id 200 gives no events; the copied intent keeps the component and replaces
        // only the sport.
        EventListActivity empty = Robolectric.buildActivity(EventListActivity.class,
                new Intent(intent).putExtra("sport", cricket)).setup().get();
        waitUntil("no events", () -> list(empty).getAdapter() != null);
        ((ViewGroup) list(empty).getEmptyView()).getChildAt(2).performClick();
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());

        // Opened without a sport, the screen can be turned.
        Robolectric.buildActivity(EventListActivity.class).setup().recreate();

        // With the server gone, the list shows the load error's message, and not "No games".
        mServer.stop();
        // The expected text is the error the same API call gives with mServer down.
        String message = errorOf(() -> EventsController.getAll(false, tennis));
        EventListActivity offline = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
        waitUntil("the error", () -> list(offline).getAdapter() != null);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, offline.findViewById(android.R.id.empty).getVisibility());
    }

    /**
     * Event screen for the Live page's second row: header, kiks newest first, no polling while
     * paused, the next poll adding a new kik at the top, and one copy of each fragment after
     * recreation.
     */
    @Test
    public void eventScreenShowsTheEventAndItsKiksNewestFirstAndPollsForNewOnes() throws Exception {
        ActivityController<KikListActivity> controller = openLiveEvent(launch(), 1);
        KikListActivity screen = controller.get();
        assertEquals("Lions vs Tigers", screen.getTitle().toString());
        View header = screen.findViewById(R.id.team_view);
        assertEquals("Lions Tigers 4", text(header, R.id.event_team1_name) + " " + text(header, R.id.event_team2_name)
                + " " + text(header, R.id.event_kiks_count));
        assertTrue(text(header, R.id.event_time).matches(TIME));
        assertEquals(View.GONE, header.findViewById(R.id.event_autoplay_button).getVisibility());
        ListView list = list(screen);
        assertEquals("[ann 5m, cid 12m, bob 20m, ann 25m]", rows(list));
        waitUntil("the pictures", () -> ((ImageView) list.getChildAt(0).findViewById(R.id.kik_imageView_picture)).getDrawable() != null);

        // The user steps away to record while bob posts a kik: no poll while away; back, it shows.
        controller.pause();
        // Posted while the screen is only paused; 5.5 s of real time pass and the list must still
        // hold 4.
        post("bob@mail.example", "secret2", 1);
        long away = System.currentTimeMillis() + 5500;
        waitUntil("5.5 s away", () -> System.currentTimeMillis() > away);
        assertEquals(4, list.getAdapter().getCount());
        controller.stop().restart().start().resume();
        waitUntil("bob's kik", () -> list.getAdapter().getCount() > 4);
        // The new kik's age depends on how long the test has run, so it is normalised before
        // comparing.
        assertEquals("[bob 0s, ann 5m, cid 12m, bob 20m, ann 25m]", rows(list).replaceAll("bob \\d+m?s", "bob 0s"));

        // A kik that reaches the server meanwhile shows at the next poll.
        post("cid@mail.example", "secret3", 1);
        // No lifecycle step happens here, so the new kik can only arrive through a repeated poll.
        waitUntil("the next poll", () -> list.getAdapter().getCount() > 5);
        assertEquals("cid 6", ((Kik) list.getAdapter().getItem(0)).getUser().getUsername() + " " + list.getAdapter().getCount());

        // Turned, the screen shows the event and its kiks once.
        controller.recreate();
        // One child in each container means the recreated screen did not add its fragments on top
        // of the restored ones.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.kiks_fragment_event_view)).getChildCount());
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.kik_list_fragment)).getChildCount());
    }

    /**
     * An event with no kiks shows the empty view and no toast; with mServer down, a failing poll
     * toasts and keeps the empty view; back up, the next kik appears with no further error.
     */
    @Test
    public void eventWithoutKiksShowsAnEmptyListAndALostServerOnlyAMessage() throws Exception {
        KikListActivity screen = openLiveEvent(launch(), 3).get();
        assertEquals("Eagles vs Sharks", screen.getTitle().toString());
        assertEquals(0, list(screen).getAdapter().getCount());
        assertEquals(View.VISIBLE, list(screen).getEmptyView().getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());

        mServer.stop();
        // The expected text is the error an API call gives with mServer down.
        String message = errorOf(() -> KiksController.getAll(EventsController.get(2), 0));
        waitUntil("the failed poll", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, list(screen).getEmptyView().getVisibility());

        // The server is back: the next kik shows, and the error is not told again.
        restartServer();
        // Toasts are reset so the null check below sees only what comes after the restart.
        ShadowToast.reset();
        post("bob@mail.example", "secret2", 2);
        waitUntil("bob's kik", () -> list(screen).getAdapter().getCount() == 1);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Play and stop on a kik row, leaving the screen mid-play, then autoplay from both kinds of
     * event row, including a new kik arriving while autoplay runs.
     */
    @Test
    public void playButtonPlaysAndStopsAndAutoplayGoesOnToTheNextKik() throws Exception {
        for (int id = 1; id <= 7; id++) {
            // Registers a 1000 ms duration with no preparation delay for each kik URL, so the
            // shadow player can prepare and finish every kik.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(kikUrl(id)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        SportsActivity sports = launch();
        ActivityController<KikListActivity> lions = openLiveEvent(sports, 1);
        View row = list(lions.get()).getChildAt(1);
        row.findViewById(R.id.kik_button_play).performClick();
        settle(10);
        assertEquals(R.drawable.icn_stop, icon(row, R.id.kik_button_play));
        assertTrue(AudioController.getInstance().isPlaying());
        assertEquals(kikUrl(3), AudioController.getInstance().getDatasource());
        settle(500);
        ProgressBar progress = row.findViewById(R.id.kik_progressBar);
        assertEquals(1000, progress.getMax());
        // 500 ms in, a progress of at least 300 out of the 1000 maximum allows for late ticks.
        assertTrue(progress.getProgress() >= 300);
        row.findViewById(R.id.kik_button_play).performClick();
        assertEquals(R.drawable.icn_play_event, icon(row, R.id.kik_button_play));
        assertFalse(AudioController.getInstance().isPlaying());

        // Leaving the screen while a kik plays leaves its row as a stop tap does; back, one tap plays.
        row.findViewById(R.id.kik_button_play).performClick();
        settle(300);
        lions.pause();
        assertFalse(AudioController.getInstance().isPlaying());
        assertEquals(R.drawable.icn_play_event + " 0", icon(row, R.id.kik_button_play) + " " + progress.getProgress());
        lions.resume();
        row.findViewById(R.id.kik_button_play).performClick();
        settle(10);
        assertTrue(AudioController.getInstance().isPlaying());
        lions.pause();

        // Autoplay from an event row without teams, then from one with teams.
        ListView basketball = events(sports, 2);
        touch(sports, basketball.getChildAt(0).findViewById(R.id.event_autoplay_button));
        // Taken with getNextStartedActivity, so the second touch's screen is the next one started.
        Intent noTeams = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the autoplay button of a row without teams opens nothing", noTeams);
        assertEquals("Street Ball Finals", ((Event) noTeams.getParcelableExtra("event")).getName());
        assertTrue(noTeams.getBooleanExtra("autoplay", false));
        touch(sports, basketball.getChildAt(1).findViewById(R.id.event_autoplay_button));
        KikListActivity hawks = startNext(KikListActivity.class);
        // Autoplay starts with kik 5 in the lower row and, once its 1000 ms end within the 1100 ms
        // settle, moves to kik 6 in the row above, playing toward newer kiks.
        waitUntil("autoplay", () -> AudioController.getInstance().isPlaying());
        assertEquals(kikUrl(5), AudioController.getInstance().getDatasource());
        settle(1100);
        assertTrue(AudioController.getInstance().isPlaying());
        assertEquals(kikUrl(6), AudioController.getInstance().getDatasource());
        assertEquals(R.drawable.icn_stop, icon(list(hawks).getChildAt(0), R.id.kik_button_play));
        assertEquals(R.drawable.icn_play_event, icon(list(hawks).getChildAt(1), R.id.kik_button_play));

        // A kik posted meanwhile comes first at the next poll: the one playing plays on, then the new one.
        Kik cids = post("cid@mail.example", "secret3", 4);
        // The new kik's URL is only known after posting, so its duration is registered then.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cids.getUrl()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        waitUntil("cid's kik", () -> list(hawks).getAdapter().getCount() == 3);
        settle(100);
        // The poll adds the new kik at row 0 and moves the playing kik 6 to row 1 without stopping
        // it; after its remaining time the new kik plays.
        assertEquals(kikUrl(6), AudioController.getInstance().getDatasource());
        assertEquals(R.drawable.icn_stop, icon(list(hawks).getChildAt(1), R.id.kik_button_play));
        settle(1000);
        assertEquals(cids.getUrl(), AudioController.getInstance().getDatasource());
        assertEquals(R.drawable.icn_stop, icon(list(hawks).getChildAt(0), R.id.kik_button_play));
        // One player at a time: each one before the last was released.
        for (MediaPlayer player : players.subList(0, players.size() - 1)) {
            // END is the shadow player's state after release.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    /**
     * A 10 s kik keeps playing across a poll, keeping its stop icon and progress in its new row;
     * stop and replay work on that row, and the screen's timers end with it.
     */
    @Test
    public void aPollKeepsThePlayingRowAndItsProgressWithOnePlayer() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(kikUrl(3)), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ActivityController<KikListActivity> lions = openLiveEvent(launch(), 1);
        ListView list = list(lions.get());
        list.getChildAt(1).findViewById(R.id.kik_button_play).performClick();
        settle(500);
        post("bob@mail.example", "secret2", 1);
        waitUntil("bob's kik", () -> list.getAdapter().getCount() == 5);
        settle(100);
        // The new kik at the top pushes the playing kik from row 1 to row 2.
        View row = list.getChildAt(2);
        assertEquals(R.drawable.icn_stop, icon(row, R.id.kik_button_play));
        assertTrue(((ProgressBar) row.findViewById(R.id.kik_progressBar)).getProgress() >= 500);
        assertEquals(R.drawable.icn_play_event, icon(list.getChildAt(1), R.id.kik_button_play));

        // One tap stops it, the next plays it alone; no timer outlives the screen.
        row.findViewById(R.id.kik_button_play).performClick();
        assertFalse(AudioController.getInstance().isPlaying());
        row.findViewById(R.id.kik_button_play).performClick();
        settle(100);
        assertTrue(AudioController.getInstance().isPlaying());
        lions.pause().stop().destroy();
        // A timer outliving the destroyed screen would run within this second.
        settle(1000);
    }

    @Test
    public void shareButtonOffersTheKiksLink() {
        // Row 1 holds kik 3, whose mServer link is offered inside a chooser intent.
        list(openLiveEvent(launch(), 1).get()).getChildAt(1).findViewById(R.id.kik_button_share).performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://127.0.0.1:" + mServer.getPort() + "/mobile/kiks/3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Up from an event opened on the Tennis page yields the intent for the sports screen, which
     * then reopens that page.
     */
    @Test
    public void upFromTheEventScreenReturnsToTheSportsScreen() throws Exception {
        MainActivity main = launchMain();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        main.getNavigationDrawerFragment().getListView().performItemClick(null, 4, 4);
        ActivityController<SportsActivity> sports = Robolectric.buildActivity(SportsActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        ListView tennis = events(sports.get(), 3);
        tennis.performItemClick(tennis.getChildAt(0), 0, 0);
        KikListActivity screen = startNext(KikListActivity.class);
        // The sports screen is paused and stopped as it would be under the event screen.
        sports.pause().stop();

        Intent up = takeUpIntent(() -> assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home)));
        assertEquals(SportsActivity.class.getName(), up.getComponent().getClassName());
        // The sports screen is singleTop: the system hands the intent to the one below.
        sports.newIntent(up).restart().start().resume();
        settle(100);
        assertEquals("Tennis", sports.get().getTitle().toString());
        assertEquals(3, ((ViewPager) sports.get().findViewById(R.id.sports_pager)).getCurrentItem());
    }

    /**
     * API calls on their own: get for a known and an unknown event, and delete, which lowers the
     * event's count and fails for a kik already deleted.
     */
    @Test
    public void eventsGetAndKiksDeleteAnswerLikeTheServer() throws Exception {
        Event hawks = EventsController.get(4);
        assertEquals("Hawks vs Bears", hawks.getName());
        assertEquals("Bears", hawks.getTeam2().getName());
        assertEquals(Integer.valueOf(2), hawks.getKiks_count());
        assertEquals("Event not found", errorOf(() -> EventsController.get(99)));

        com.evrevik.users.UserManager.init(RuntimeEnvironment.getApplication());
        Kik first = KiksController.getAll(hawks, 0).get(0);
        assertTrue(KiksController.delete(first));
        assertEquals(Integer.valueOf(1), EventsController.get(4).getKiks_count());
        assertEquals("[6]", RulesTest.ids(KiksController.getAll(hawks, 0)));
        assertEquals("Kik not found", errorOf(() -> KiksController.delete(first)));
    }
}
