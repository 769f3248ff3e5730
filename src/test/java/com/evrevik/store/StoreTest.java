/*
 * Exercises the store screens against the stub API server. It covers reaching the store from the
 * drawer and from a broadcast tab, the pack list with prices or a downloaded state, the detail
 * view with its sounds grid and play/stop, buying with and without a login, and the error shown
 * when the server is unreachable. The static helpers find the pack list through the
 * SOUNDS_PACK_LIST fragment, flatten its rows into one string so a whole list compares at once,
 * and answer the latest buy confirmation dialog. Most checks go through waitUntil because loading
 * and buying finish asynchronously. addPackWithoutSounds uses reflection to put a pack with no
 * sounds into the server's pack map.
 */
package com.evrevik.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evrevik.AppTestCase;
import com.evrevik.MainActivity;
import com.evrevik.R;
import com.evrevik.api.controllers.EventsController;
import com.evrevik.api.models.Sound;
import com.evrevik.audio.AudioController;
import com.evrevik.broadcast.BroadcastActivity;
import com.evrevik.login.SignUpActivity;
import com.evrevik.store.views.SoundView;
import com.evrevik.users.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import stubapi.StubApiServer;

public class StoreTest extends AppTestCase {

    /**
     * Looks the fragment up by tag on every call, so it always finds whichever list fragment is
     * registered at that moment.
     */
    static ListView list(StoreActivity store) {
        return ((SoundsPackListFragment) store.getSupportFragmentManager()
                .findFragmentByTag("SOUNDS_PACK_LIST")).getListView();
    }

    /**
     * Builds "name: state" for each child row, joined by a comma and space with nothing after the
     * last row. A row whose switcher shows child 1 reads downloaded; any other row reads the buy
     * button's text, giving for example "Classic Cheers: downloaded, Big Crowd: 25 points".
     */
    static String rows(StoreActivity store) {
        StringBuilder rows = new StringBuilder();
        ListView list = list(store);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            boolean downloaded = ((ViewSwitcher) row.findViewById(R.id.sounds_pack_switcher)).getDisplayedChild() == 1;
            rows.append(((TextView) row.findViewById(R.id.sounds_pack_name)).getText()).append(": ")
                    .append(downloaded ? "downloaded" : ((Button) row.findViewById(R.id.sounds_pack_buy_button)).getText())
                    .append(i < list.getChildCount() - 1 ? ", " : "");
        }
        return rows.toString();
    }

    static String credits(StoreActivity store) {
        return ((Button) store.findViewById(R.id.user_credits_button)).getText().toString();
    }

    /**
     * True only once a BitmapDrawable that holds a bitmap has been set; any other drawable reads
     * false.
     */
    static boolean hasBitmap(ImageView image) {
        return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
    }

    /**
     * Passes the row index as both position and id, then waits until the detail fragment occupies
     * the store_list container.
     */
    static void tapRow(StoreActivity store, int position) {
        list(store).performItemClick(list(store).getChildAt(position), position, position);
        waitUntil("the detail", () -> store.getSupportFragmentManager().findFragmentById(R.id.store_list)
                instanceof SoundsPackDetailFragment);
    }

    /**
     * Checks that the latest dialog is a buy confirmation, clicks the given button, then idles the
     * main looper so the click's handlers run before the caller goes on.
     */
    static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Buy"));
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void storeRowAndPanelTabOpenStoreWithPacksCreditsAndClearNewCount() throws Exception {
        logIn("ann@mail.example", "secret1");
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        ListView drawer = main.getNavigationDrawerFragment().getListView();
        // Index of the Store row in the drawer list.
        int storeRow = 7;
        // One-element array so the lambda can hand back the badge it found, since a lambda cannot
        // assign a local variable.
        TextView[] badge = new TextView[1];
        waitUntil("the new packs on the Store row", () -> {
            badge[0] = drawer.getChildCount() > storeRow
                    ? (TextView) drawer.getChildAt(storeRow).findViewById(R.id.menu_store_notifications) : null;
            return badge[0] != null && badge[0].getVisibility() == View.VISIBLE;
        });
        // None of the three store packs has been seen yet, so all three count as new.
        assertEquals("3", badge[0].getText().toString());

        drawer.performItemClick(drawer.getChildAt(storeRow), storeRow, storeRow);
        StoreActivity store = startNext(StoreActivity.class);
        // Packs this account owns read downloaded; the others show their price.
        waitUntil("the packs, ann's downloaded", () -> rows(store).equals(
                "Classic Cheers: downloaded, Stadium Horns: downloaded, Big Crowd: 25 points"));
        waitUntil("ann's credits", () -> credits(store).equals("10 points"));
        assertEquals("ann", ((TextView) store.findViewById(R.id.user_credits_username)).getText().toString());
        waitUntil("the icon", () -> hasBitmap(list(store).getChildAt(2).findViewById(R.id.sounds_pack_logo)));

        // Opening the store cleared the new count, so once the drawer screen resumes, its badge is
        // hidden.
        mainController.pause().resume();
        waitUntil("no new packs", () -> drawer.getChildAt(storeRow) != null && drawer.getChildAt(storeRow)
                .findViewById(R.id.menu_store_notifications).getVisibility() == View.GONE);

        // The broadcast screen takes its event from the intent extra; tapping its store tab must
        // start the store activity, which startNext expects next.
        Intent onEvent = new Intent(main, BroadcastActivity.class).putExtra(BroadcastActivity.ARG_EVENT, EventsController.get(1));
        Robolectric.buildActivity(BroadcastActivity.class, onEvent).setup().get()
                .findViewById(R.id.sounds_packs_tab_0_store).performClick();
        startNext(StoreActivity.class);

        // With the server unreachable, the store tells why and lists nothing.
        mServer.stop();
        StoreActivity offline = Robolectric.buildActivity(StoreActivity.class).setup().get();
        // Lets the failed load finish before the error dialog is looked for.
        waitForBackgroundWork();
        // The message ends with the connection error, and the list adapter exists but holds no
        // rows.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Connection refused"));
        assertEquals(0, list(offline).getAdapter().getCount());
    }

    @Test
    public void packDetailShowsHeaderAndSoundsThatPlayAndStop() throws Exception {
        // Pack 4 has no sounds, so its detail later shows the empty view.
        addPackWithoutSounds(4, "Quiet Corner");
        UserManager.init(RuntimeEnvironment.getApplication());
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        // With no login, the rows still begin with the free pack downloaded.
        waitUntil("the rows", () -> rows(store).startsWith("Classic Cheers: downloaded, Stadium Horns"));

        tapRow(store, 2);
        assertEquals("Big Crowd", ((TextView) store.findViewById(R.id.sounds_pack_view_title)).getText().toString());
        assertEquals("Chants of a full stadium.",
                ((TextView) store.findViewById(R.id.sounds_pack_view_description)).getText().toString());
        assertEquals("25 points", ((Button) store.findViewById(R.id.sounds_pack_view_buy_button)).getText().toString());
        waitUntil("the pack's icon", () -> hasBitmap(store.findViewById(R.id.sounds_pack_view_icon)));
        GridView grid = ((SoundsPackDetailFragment) store.getSupportFragmentManager()
                .findFragmentById(R.id.store_list)).getGridView();
        // The grid fills asynchronously; the server data gives this pack four sounds.
        waitUntil("the sounds", () -> grid.getChildCount() == 4);
        assertEquals("Chant", ((TextView) grid.getChildAt(0).findViewById(R.id.sound_name)).getText().toString());
        assertEquals("Wave", ((TextView) grid.getChildAt(3).findViewById(R.id.sound_name)).getText().toString());
        assertEquals(View.GONE, store.findViewById(android.R.id.empty).getVisibility());

        Sound chant = (Sound) grid.getAdapter().getItem(0);
        // Robolectric's media player must have info registered for a data source before it can
        // play it; this sets a 5000 ms duration for the first sound's URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chant.getUrl()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        SoundView cell = (SoundView) grid.getChildAt(0);
        // The first click starts playback and turns the cell icon into a stop icon; a second click
        // on the same cell stops it at once and brings back the play icon.
        grid.performItemClick(cell, 0, 0);
        waitUntil("the chant playing", () -> AudioController.getInstance().isPlaying());
        assertEquals(R.drawable.icn_stop, shadowOf(cell.getImageView().getDrawable()).getCreatedFromResId());
        grid.performItemClick(cell, 0, 0);
        assertFalse(AudioController.getInstance().isPlaying());
        assertEquals(R.drawable.icn_play_event, shadowOf(cell.getImageView().getDrawable()).getCreatedFromResId());

        // Back returns to the list, and the detail title must then be gone from the view tree.
        store.onBackPressed();
        waitUntil("the list again", () -> list(store) != null && list(store).getChildCount() == 4);
        assertNull(store.findViewById(R.id.sounds_pack_view_title));

        tapRow(store, 0);
        // Pack 0 is already downloaded, so the header switcher shows child 1 instead of the buy
        // button.
        assertEquals(1, ((ViewSwitcher) store.findViewById(R.id.sounds_pack_header_view_pager)).getDisplayedChild());
        store.onBackPressed();
        waitUntil("the list again", () -> list(store) != null && list(store).getChildCount() == 4);

        tapRow(store, 3);
        // The pack without sounds leaves the grid empty, so the empty view appears.
        waitUntil("the empty view", () -> store.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void buyingTakesCreditsDownloadsAndRefusesWhenShort() throws Exception {
        UserManager.init(RuntimeEnvironment.getApplication());
        ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class).setup();
        StoreActivity store = controller.get();
        waitUntil("the rows", () -> rows(store).equals(
                "Classic Cheers: downloaded, Stadium Horns: 20 points, Big Crowd: 25 points"));
        // With no login, the credits area is hidden.
        assertEquals(View.GONE, store.findViewById(R.id.store_user_credits).getVisibility());

        // Logged out, a buy opens the sign-up screen; once signed up, the store asks again.
        list(store).getChildAt(2).findViewById(R.id.sounds_pack_buy_button).performClick();
        // With no user, a buy starts sign-up instead of showing a dialog.
        Intent signUp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
        logIn("bob@mail.example", "secret2");
        controller.pause().resume();
        // After the login, the store shows this account's 30 credits, and the positive answer buys
        // the 25-point pack.
        waitUntil("bob's credits", () -> credits(store).equals("30 points"));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The rows show bob's packs: his free one downloaded too.
        waitUntil("the bought pack downloaded", () -> rows(store).equals(
                "Classic Cheers: downloaded, Stadium Horns: 20 points, Big Crowd: downloaded"));
        // 30 - 25 = 5 credits left.
        waitUntil("credits taken", () -> credits(store).equals("5 points"));

        tapRow(store, 1);
        Button buy = store.findViewById(R.id.sounds_pack_view_buy_button);
        buy.performClick();
        // Answering no must leave the button enabled, so the pack can be bought again.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(buy.isEnabled());
        buy.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The 20-point pack costs more than the 5 credits left, so the server refuses and the
        // store shows its message in a dialog; the header then goes back to the buy button, child
        // 0, and the balance stays the same.
        waitUntil("the server's refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Not enough"));
        assertEquals("Not enough credits: the pack costs 20 and you have 5",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        waitUntil("the header redrawn", () -> store.findViewById(R.id.sounds_pack_view_buy_button).isEnabled());
        assertEquals(0, ((ViewSwitcher) store.findViewById(R.id.sounds_pack_header_view_pager)).getDisplayedChild());
        assertEquals("5 points", credits(store));

        store.onBackPressed();
        waitUntil("the list again", () -> list(store) != null && list(store).getChildCount() == 3);
        // Back on the list, the bought pack's detail shows the downloaded state.
        tapRow(store, 2);
        assertEquals(1, ((ViewSwitcher) store.findViewById(R.id.sounds_pack_header_view_pager)).getDisplayedChild());
    }

    /** A pack whose sounds are not there yet: the seed has none, so it is put into the server's state. */
    @SuppressWarnings("unchecked")
    private void addPackWithoutSounds(int id, String name) throws Exception {
        // Reads the server's private packs map and builds an instance of its nested Pack class
        // through its first declared constructor; the arguments must keep the order id, name,
        // description, price, sounds.
        Field packs = StubApiServer.class.getDeclaredField("packs");
        packs.setAccessible(true);
        Constructor<?> pack = Class.forName("stubapi.StubApiServer$Pack").getDeclaredConstructors()[0];
        pack.setAccessible(true);
        ((Map<Integer, Object>) packs.get(mServer)).put(id, pack.newInstance(id, name, "Soon.", 15, List.of()));
    }
}
