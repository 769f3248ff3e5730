/*
 * Checks store rules beneath the screens. A SoundsPack must survive JSON save and reload, and a
 * Parcel round trip, both with and without a sounds list. The drawer's Store badge must count the
 * store's packs beyond the seen count kept on the device. The server's buy refusals and credit
 * changes must reach the app through SoundsPackController and CreditController. describe flattens
 * a pack into one pipe-separated string so whole packs compare in a single assertEquals, and
 * refusal turns an expected failed buy into its message.
 */
package com.evrevik.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevik.AppTestCase;
import com.evrevik.MainActivity;
import com.evrevik.R;
import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.controllers.CreditController;
import com.evrevik.api.controllers.SoundsPackController;
import com.evrevik.api.controllers.UsersController;
import com.evrevik.api.models.Sound;
import com.evrevik.api.models.SoundsPack;
import com.evrevik.api.models.User;
import com.evrevik.users.UserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class StoreRulesTest extends AppTestCase {

    /**
     * Fields run id, name, description, icon URL, price, then one entry per sound as id, name,
     * position, URL. A null sounds list appends no sounds instead, so a missing list and an empty
     * one produce different strings.
     */
    static String describe(SoundsPack pack) {
        StringBuilder s = new StringBuilder(pack.getId() + "|" + pack.getName() + "|" + pack.getDescription()
                + "|" + pack.getIconURL() + "|" + pack.getPrice());
        if (pack.getSounds() == null) {
            return s.append("|no sounds").toString();
        }
        for (Sound sound : pack.getSounds()) {
            s.append("|").append(sound.getId()).append(" ").append(sound.getName()).append(" ")
                    .append(sound.getPosition()).append(" ").append(sound.getUrl());
        }
        return s.toString();
    }

    /**
     * Writes the pack into a fresh Parcel and reads it back through CREATOR. The data position
     * must be reset to 0 first, or createFromParcel would start reading past the written data.
     */
    static SoundsPack parcelled(SoundsPack pack) {
        Parcel parcel = Parcel.obtain();
        pack.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SoundsPack copy = SoundsPack.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void soundsPackJsonAndParcelRoundTrips() throws Exception {
        SoundsPack withSounds = new SoundsPack(new JSONObject("{\"id\":3,\"name\":\"Big Crowd\","
                + "\"description\":\"Chants.\",\"iconURL\":\"http://h/i.png\",\"price\":25,\"sounds\":["
                + "{\"id\":6,\"soundURL\":\"/files/6.wav\",\"position\":1,\"name\":\"Chant\"},"
                + "{\"id\":7,\"soundURL\":\"/files/7.wav\",\"position\":2,\"name\":\"Boo\"}]}"));
        String expected = "3|Big Crowd|Chants.|http://h/i.png|25|6 Chant 1 /files/6.wav|7 Boo 2 /files/7.wav";
        assertEquals(expected, describe(withSounds));
        // save() output fed back into the JSON constructor must give an identical pack.
        assertEquals(expected, describe(new SoundsPack(withSounds.save())));
        assertEquals(expected, describe(parcelled(withSounds)));

        // A pack from the list call made with no user carries no sounds; both round trips must
        // keep sounds null rather than turning it into an empty list.
        SoundsPack listed = SoundsPackController.getAll(null).get(0);
        assertTrue(describe(listed).matches("1\\|Classic Cheers\\|The basic crowd sounds, free for everyone\\.\\|http.*\\|0\\|no sounds"));
        assertFalse(listed.save().has("sounds"));
        assertEquals(describe(listed), describe(new SoundsPack(listed.save())));
        assertEquals(describe(listed), describe(parcelled(listed)));
        assertNull(parcelled(listed).getSounds());
    }

    @Test
    public void newPacksAreTheStorePacksMinusTheSeenCountKeptOnTheDevice() throws Exception {
        // The seen count is set before logging in and still reads 2 afterwards, so logging in does
        // not reset it.
        UserManager.init(RuntimeEnvironment.getApplication()).getSoundsPackManager().setSoundsPacksSeen(2);
        logIn("ann@mail.example", "secret1");
        assertEquals(2, UserManager.getInstance().getSoundsPackManager().getSoundsPacksSeen());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView drawer = controller.get().getNavigationDrawerFragment().getListView();
        // Row 7 is the Store row. With 2 packs seen and 3 in the store, the badge shows 3 - 2 = 1.
        waitUntil("one new pack", () -> drawer.getChildCount() > 7 && drawer.getChildAt(7)
                .findViewById(R.id.menu_store_notifications).getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) drawer.getChildAt(7).findViewById(R.id.menu_store_notifications)).getText());

        // More seen than the store has now (a pack was taken away): none is new.
        UserManager.getInstance().getSoundsPackManager().setSoundsPacksSeen(5);
        // Cycles the activity so the badge is worked out again; with 5 seen and 3 packs the
        // difference is negative, and the badge must be hidden.
        controller.pause().resume();
        waitUntil("no new pack", () -> drawer.getChildAt(7) != null && drawer.getChildAt(7)
                .findViewById(R.id.menu_store_notifications).getVisibility() == View.GONE);
    }

    /**
     * Returns the server's refusal message for a buy that should fail; if the buy succeeds, the
     * test fails and names the pack. The null after fail only satisfies the return type.
     */
    static String refusal(SoundsPack pack, User user) {
        try {
            SoundsPackController.buy(pack, user);
        } catch (EvrevikAPI.Exception e) {
            return e.getMessage();
        }
        fail("bought " + pack.getName());
        return null;
    }

    @Test
    public void serverBuyRulesAsTheAppSeesThem() throws Exception {
        // In list order the packs are the free pack, the 20-point pack and the 25-point pack.
        List<SoundsPack> packs = SoundsPackController.getAll(null);
        User ann = UsersController.manualLogin("ann@mail.example", "secret1");
        User bob = UsersController.manualLogin("bob@mail.example", "secret2");

        // The first account already owns pack 1, and pack 0 is free, so both buys are refused.
        // Given a user, getAll returns only the packs that user owns.
        assertEquals("You already own this sounds pack", refusal(packs.get(1), ann));
        assertEquals("This sounds pack is free", refusal(packs.get(0), bob));
        assertEquals("[Classic Cheers, Stadium Horns]", SoundsPackController.getAll(ann).toString());

        // The second account starts with 30 credits, buys the 25-point pack and has 5 left. The
        // 20-point pack is then refused with both numbers in the message, and the balance stays at
        // 5.
        assertEquals("Big Crowd", SoundsPackController.buy(packs.get(2), bob).getName());
        assertEquals(5, CreditController.get(bob).getValue().intValue());
        assertEquals("Not enough credits: the pack costs 20 and you have 5", refusal(packs.get(1), bob));
        assertEquals(5, CreditController.get(bob).getValue().intValue());
        assertEquals("[Classic Cheers, Big Crowd]", SoundsPackController.getAll(bob).toString());
    }
}
