/*
 * Drives the sounds panel of the recording screen. Tests open the screen, wait until the pager
 * holds the recents page plus one page per pack, then tap tabs and sounds and read the pages back.
 * Helpers index the tab strip and find a pager page by its adapter position, because the strip
 * interleaves separators and the pager's children need not be in position order. AudioController
 * plays the tapped sound and the recents singleton records it; the restart step clears both
 * singletons by reflection so the next screen reloads from what the app saved.
 */
package com.evrevik.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.evrevik.AppTestCase;
import com.evrevik.R;
import com.evrevik.api.controllers.EventsController;
import com.evrevik.api.models.Event;
import com.evrevik.api.models.Sound;
import com.evrevik.api.models.SoundsPack;
import com.evrevik.audio.AudioController;
import com.evrevik.broadcast.sounds_packs.SoundsPackRecentManager;
import com.evrevik.store.StoreActivity;
import com.evrevik.users.SoundsPackManager;
import com.evrevik.users.UserManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The sound-packs panel under the record button. */
public class SoundsPacksPanelTest extends AppTestCase {

    static ViewPager pager(Activity activity) {
        return (ViewPager) activity.findViewById(R.id.sounds_packs_pager);
    }

    /** Tab strip: store, separator, recents, then a separator and a tab for each pack. */
    static View tab(Activity activity, int index) {
        ViewGroup strip = (ViewGroup) activity.findViewById(R.id.sounds_packs_tab);
        // Index 0 is the store tab at child 0; every other tab sits at child 2 * index after a
        // separator, e.g. index 1 (recents) is child 2 and index 3 (second pack) is child 6.
        return strip.getChildAt(index == 0 ? 0 : 2 * index);
    }

    static int packTabs(Activity activity) {
        // Takes away the store, first separator and recents children and halves the rest: with two
        // packs the strip has 7 children, so (7 - 3) / 2 = 2.
        return (((ViewGroup) activity.findViewById(R.id.sounds_packs_tab)).getChildCount() - 3) / 2;
    }

    static void waitForPacks(Activity activity, int packs) {
        // The adapter counts the recents page as well, so two packs means a count of 3.
        waitUntil(packs + " packs", () -> pager(activity).getAdapter().getCount() == packs + 1);
        assertEquals(packs, packTabs(activity));
    }

    /** The grid that the pager holds as that page. */
    static GridView page(Activity activity, int position) throws Exception {
        ViewPager pager = pager(activity);
        // Idling first lets the pager build its pages after the latest tab change.
        shadowOf(Looper.getMainLooper()).idle();
        // The page position is a non-public field of ViewPager.LayoutParams, so reflection reads
        // it from each child.
        Field field = ViewPager.LayoutParams.class.getDeclaredField("position");
        field.setAccessible(true);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (field.getInt(pager.getChildAt(i).getLayoutParams()) == position) {
                return (GridView) pager.getChildAt(i);
            }
        }
        // A page the pager has not built as a child is not found and fails the test.
        throw new AssertionError("page " + position + " is not shown");
    }

    static String names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(grid.getAdapter().getItem(i).toString());
        }
        return names.toString();
    }

    static String icon(TextView sound) {
        // Index 0 of getCompoundDrawables is the left drawable, the play or stop icon; its source
        // resource id gives names such as icn_stop.
        return sound.getResources().getResourceEntryName(shadowOf(sound.getCompoundDrawables()[0]).getCreatedFromResId());
    }

    static TextView tap(GridView grid, int index) {
        TextView sound = (TextView) grid.getChildAt(index);
        sound.performClick();
        // Idle runs the work the click posted so the icons show the new state.
        shadowOf(Looper.getMainLooper()).idle();
        return sound;
    }

    static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // With a static field the target object is null; the next getInstance then builds a new
        // singleton, as a new process would.
        field.set(null, null);
    }

    /**
     * Logged in with two packs: their files are saved under each pack's path, the store tab opens
     * the store, sounds play one at a time, recents list the latest first, and after a restart the
     * packs and chosen page return without waiting.
     */
    @Test
    public void packsAreDownloadedPlayedAndRecentsKept() throws Exception {
        // Every source reports a 2000 ms duration and no preparation delay, so taps play at once;
        // the create listener keeps every player for the one-playing check.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        logIn("ann@mail.example", "secret1");
        Event event = EventsController.get(1);
        ActivityController<BroadcastActivity> controller = BroadcastTest.open(event);
        BroadcastActivity activity = controller.get();
        waitForPacks(activity, 2);

        // Each pack's sounds are saved in its folder and the packs are kept for ann.
        SoundsPackManager manager = UserManager.getInstance().getSoundsPackManager();
        for (SoundsPack pack : manager.getLocalSoundsPack()) {
            for (Sound sound : pack.getSounds()) {
                assertEquals(manager.getPath(pack), new File(sound.getUrl()).getParent());
                assertTrue(new File(sound.getUrl()).length() > 0);
            }
        }

        tab(activity, 0).performClick();
        assertEquals(StoreActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());

        tab(activity, 2).performClick();
        assertEquals(1, pager(activity).getCurrentItem());
        assertTrue(tab(activity, 2).isSelected());
        assertFalse(tab(activity, 1).isSelected());
        GridView cheers = page(activity, 1);
        assertEquals("[Cheer, Whistle, Applause]", names(cheers));

        TextView cheer = tap(cheers, 0);
        assertTrue(AudioController.getInstance().isPlaying());
        assertEquals(manager.getLocalSoundsPack().get(0).getSounds().get(0).getUrl(), AudioController.getInstance().getDatasource());
        assertEquals("icn_stop", icon(cheer));
        TextView whistle = tap(cheers, 1);
        assertEquals("icn_play_small", icon(cheer));
        assertEquals("icn_stop", icon(whistle));
        // Tapping a second sound stops the first: of all players created, just one is playing.
        assertEquals(1, players.stream().filter(MediaPlayer::isPlaying).count());
        tap(cheers, 1);
        assertEquals("icn_play_small", icon(whistle));
        assertFalse(AudioController.getInstance().isPlaying());

        tab(activity, 1).performClick();
        assertTrue(tab(activity, 1).isSelected());
        assertEquals("[Whistle, Cheer]", names(page(activity, 0)));
        tab(activity, 3).performClick();
        assertEquals("[Air Horn, Drum Roll]", names(page(activity, 2)));

        // A restart: the process starts again, the packs are not fetched again.
        controller.pause().stop().destroy();
        clearStatic(SoundsPackRecentManager.class, "sInstance");
        clearStatic(AudioController.class, "mInstance");
        UserManager.init(RuntimeEnvironment.getApplication());
        activity = BroadcastTest.open(event).get();
        // Checked without waiting: the recents page and both packs come from what was saved, and
        // page 2, the last one chosen, is selected again.
        assertEquals(3, pager(activity).getAdapter().getCount());
        assertEquals(2, pager(activity).getCurrentItem());

        // Cheer tapped again goes to the front of recents, not in twice.
        tab(activity, 2).performClick();
        tap(page(activity, 1), 0);
        assertEquals("[Cheer, Whistle]", names(page(activity, 0)));
    }

    /**
     * Packs follow the account: logged out, one free pack; logged in, two, even when the first
     * logged-in screen is destroyed before its downloads run; offline, an error dialog and the
     * packs already on the phone.
     */
    @Test
    public void panelHoldsFreePacksLoggedOutAndBoughtOnesLoggedIn() throws Exception {
        Event event = EventsController.get(6);
        UserManager.init(RuntimeEnvironment.getApplication());
        Activity loggedOut = BroadcastTest.open(event).get();
        waitForPacks(loggedOut, 1);
        assertEquals("[Cheer, Whistle, Applause]", names(page(loggedOut, 1)));

        logIn("ann@mail.example", "secret1");
        // Left while ann's packs download, the panel shows them the next time.
        PausedExecutorService downloads = new PausedExecutorService();
        // Background AsyncTask work goes to this paused executor, which queues it without running
        // it, so the screen can be destroyed while the downloads wait.
        ShadowPausedAsyncTask.overrideExecutor(downloads);
        ActivityController<BroadcastActivity> left = BroadcastTest.open(event);
        waitUntil("the downloads", downloads::hasQueuedTasks);
        left.pause().stop().destroy();
        // The default executor is restored before runAll so later tasks run normally; the queued
        // downloads then run with no screen to receive them.
        ShadowPausedAsyncTask.overrideExecutor(null);
        downloads.runAll();
        waitForBackgroundWork();
        Activity ann = BroadcastTest.open(event).get();
        waitForPacks(ann, 2);
        tab(ann, 3).performClick();
        assertEquals("[Air Horn, Drum Roll]", names(page(ann, 2)));

        // With the server unreachable the panel tells why and keeps the packs on the phone.
        mServer.stop();
        Activity offline = BroadcastTest.open(event).get();
        waitUntil("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Connection refused"));
        assertEquals(2, packTabs(offline));
    }
}
