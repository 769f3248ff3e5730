/*
 * Checks the storage rules with no screen. It covers SoundsPackManager's per-account folders,
 * download status and kept pack list, SoundsPackRecentManager's order and persistence, and Sound's
 * JSON, Parcel and sort. Managers are built directly from a context and a user or null.
 * Persistence is shown by a second manager, or a cleared singleton, reading back what the first
 * saved.
 */
package com.evrevik.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.evrevik.AppTestCase;
import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.controllers.SoundsController;
import com.evrevik.api.controllers.SoundsPackController;
import com.evrevik.api.controllers.UsersController;
import com.evrevik.api.models.Sound;
import com.evrevik.api.models.SoundsPack;
import com.evrevik.api.models.User;
import com.evrevik.broadcast.sounds_packs.SoundsPackRecentManager;
import com.evrevik.users.SoundsPackManager;
import com.evrevik.users.UserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules under the panel: kept packs, recents and the Sound model. */
public class SoundsRulesTest extends AppTestCase {

    /**
     * Uses the id as the position too, so sounds built here sort in id order.
     */
    static Sound sound(int id, String url, String name) throws Exception {
        return new Sound(new JSONObject().put("id", id).put("soundURL", url).put("position", id).put("name", name));
    }

    static String names(List<?> items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) {
            names.add(item.toString());
        }
        return names.toString();
    }

    static String packs(SoundsPackManager manager) {
        return names(manager.getLocalSoundsPack());
    }

    @Test
    public void soundsPackManagerStatusPathsAndKeptPacks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UserManager.init(context);
        User ann = UsersController.manualLogin("ann@mail.example", "secret1");
        // Indexes 0 to 2 of the server's pack list give the three packs used below.
        List<SoundsPack> all = SoundsPackController.getAll(null);
        SoundsPack classic = all.get(0), horns = all.get(1), crowd = all.get(2);
        SoundsPackManager manager = new SoundsPackManager(context, ann);

        File folder = new File(manager.getPath(classic));
        // The folder is filesDir/soundsPacks/<pack id> and already exists as a directory.
        assertEquals(new File(context.getFilesDir(), "soundsPacks/1"), folder);
        assertTrue(folder.isDirectory());
        assertEquals(SoundsPack.Status.NotDownloaded, manager.getStatus(classic));

        // A download that stalls is Downloading for every instance; when it fails, nothing is kept.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            horns.setSounds(Collections.singletonList(
                    sound(4, "http://127.0.0.1:" + stalled.getLocalPort() + "/4.wav", "Air Horn")));
            EvrevikAPI.Exception[] failure = new EvrevikAPI.Exception[1];
            // The download runs on its own thread so the test can read the status while it hangs;
            // the exception comes back through the one-element array.
            Thread download = new Thread(() -> {
                try {
                    manager.download(horns);
                } catch (EvrevikAPI.Exception e) {
                    failure[0] = e;
                }
            });
            download.start();
            Socket connection = stalled.accept();
            // Read after accept, so the request is under way; a new logged-out manager also sees
            // Downloading, so the status is not held per instance.
            assertEquals(SoundsPack.Status.Downloading, manager.getStatus(horns));
            assertEquals(SoundsPack.Status.Downloading, new SoundsPackManager(context, null).getStatus(horns));
            connection.close();
            stalled.close();
            download.join(10000);
            assertNotNull(failure[0]);
            assertEquals("Could not download the sound Air Horn of Stadium Horns", failure[0].getMessage());
        }
        // A failed download leaves the pack NotDownloaded, not Downloading.
        assertEquals(SoundsPack.Status.NotDownloaded, manager.getStatus(horns));

        // Big Crowd is downloaded before Classic Cheers, yet the kept list puts Classic Cheers
        // first, so the list is not in download order.
        for (SoundsPack pack : new SoundsPack[] {crowd, classic}) {
            pack.setSounds(SoundsController.getAll(pack));
            manager.download(pack);
        }
        assertEquals("[Classic Cheers, Big Crowd]", packs(manager));
        assertEquals(SoundsPack.Status.Downloaded, manager.getStatus(crowd));
        // The third sound of the second kept pack; its URL now names the local file in the pack's
        // folder, and the file starts with the RIFF header of a WAV file.
        Sound goal = manager.getLocalSoundsPack().get(1).getSounds().get(2);
        assertEquals(manager.getPath(crowd) + "/8.wav", goal.getUrl());
        assertEquals("RIFF", new String(Files.readAllBytes(new File(goal.getUrl()).toPath()), 0, 4));
        manager.setSoundsPacksSeen(3);

        // A fresh manager for the same user reads back the saved packs, sounds, local paths,
        // status and seen count; one with no user gets none of them.
        SoundsPackManager again = new SoundsPackManager(context, ann);
        assertEquals("[Classic Cheers, Big Crowd]", packs(again));
        assertEquals("[Chant, Boo, Goal, Wave]", names(again.getLocalSoundsPack().get(1).getSounds()));
        assertEquals(goal.getUrl(), again.getLocalSoundsPack().get(1).getSounds().get(2).getUrl());
        assertEquals(SoundsPack.Status.Downloaded, again.getStatus(classic));
        assertEquals(3, again.getSoundsPacksSeen());
        SoundsPackManager loggedOut = new SoundsPackManager(context, null);
        assertEquals("[]", packs(loggedOut));
        assertEquals(SoundsPack.Status.NotDownloaded, loggedOut.getStatus(classic));
    }

    @Test
    public void recentsPushToTheFrontAndAreKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Sound cheer = sound(1, "/a/1.wav", "Cheer"), whistle = sound(2, "/a/2.wav", "Whistle"), horn = sound(4, "/b/4.wav", "Air Horn");
        SoundsPackRecentManager recents = SoundsPackRecentManager.getInstance(context);
        // push puts a sound first and drops its earlier entry: cheer, whistle, horn, cheer gives
        // cheer, horn, whistle.
        recents.push(cheer);
        recents.push(whistle);
        recents.push(horn);
        recents.push(cheer);
        assertEquals("[Cheer, Air Horn, Whistle]", names(recents));
        // A copy rebuilt from save() counts as the same sound, so entries are not matched by
        // object identity.
        recents.push(new Sound(whistle.save()));
        assertEquals("[Whistle, Cheer, Air Horn]", names(recents));
        recents.setRecentPage(2);
        recents.saveRecents();

        // Clearing the static instance makes getInstance build a new manager, which must load what
        // saveRecents stored, order, URLs and recent page included.
        java.lang.reflect.Field instance = SoundsPackRecentManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        SoundsPackRecentManager restarted = SoundsPackRecentManager.getInstance(context);
        assertEquals("[Whistle, Cheer, Air Horn]", names(restarted));
        assertEquals("/b/4.wav", restarted.get(2).getUrl());
        assertEquals(2, restarted.getRecentPage());
    }

    /**
     * Both copies, one from save() JSON and one from a Parcel, keep id, URL, position and name;
     * sorting follows position, not id or list order.
     */
    @Test
    public void soundJsonAndParcelRoundTripsAndSoundsSortByPosition() throws Exception {
        Sound horn = new Sound(new JSONObject("{\"id\":4,\"soundURL\":\"http://host/files/sounds/4.wav\","
                + "\"position\":1,\"name\":\"Air Horn\"}"));
        Parcel parcel = Parcel.obtain();
        horn.writeToParcel(parcel, 0);
        // Rewinds the parcel to 0 after writing so createFromParcel reads from the start.
        parcel.setDataPosition(0);
        for (Sound copy : new Sound[] {new Sound(horn.save()), Sound.CREATOR.createFromParcel(parcel)}) {
            assertEquals(4, copy.getId().intValue());
            assertEquals("http://host/files/sounds/4.wav", copy.getUrl());
            assertEquals(1, copy.getPosition().intValue());
            assertEquals("Air Horn", copy.getName());
        }
        parcel.recycle();

        List<Sound> band = new ArrayList<>();
        // Each string is id,position,name: Trumpet has position 2, Tuba 1 and Cymbal 3, so the
        // sorted order is Tuba, Trumpet, Cymbal.
        for (String sound : new String[] {"1,2,Trumpet", "2,1,Tuba", "3,3,Cymbal"}) {
            String[] f = sound.split(",");
            band.add(new Sound(new JSONObject("{\"id\":" + f[0] + ",\"soundURL\":\"u\",\"position\":" + f[1] + ",\"name\":\"" + f[2] + "\"}")));
        }
        Collections.sort(band);
        assertEquals("[Tuba, Trumpet, Cymbal]", band.toString());
    }
}
