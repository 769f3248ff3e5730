package com.evrevik.users;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.models.Sound;
import com.evrevik.api.models.SoundsPack;
import com.evrevik.api.models.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The sound packs downloaded on this device for one user (null means logged out), kept in private
 * preferences as JSON; their files live in one folder per pack under the app's files.
 */
public class SoundsPackManager {
	private static final String PREFER_NAME = "EvrevikSoundsPacks";
	private static final String KEY_PACKS = "packs_";
	private static final String KEY_SEEN = "seen";

	/**
	 * Ids of the packs being downloaded, shared by every instance.
	 */
	private static final Set<Integer> sDownloading = Collections.synchronizedSet(new HashSet<Integer>());

	private Context mContext;
	private SharedPreferences mPref;
	private String mUserKey;
	private volatile List<SoundsPack> mLocalSoundsPacks = new ArrayList<SoundsPack>();

	public SoundsPackManager(Context context, User user) {
		mContext = context;
		mPref = context.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
		mUserKey = KEY_PACKS + (user == null ? null : user.getId());

		try {
			JSONArray jPacks = new JSONArray(mPref.getString(mUserKey, "[]"));
			for (int i = 0; i < jPacks.length(); i++) {
				mLocalSoundsPacks.add(new SoundsPack(jPacks.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getPath(SoundsPack soundsPack) {
		File dir = new File(mContext.getFilesDir(), "soundsPacks/" + soundsPack.getId());
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public SoundsPack.Status getStatus(SoundsPack soundsPack) {
		if (sDownloading.contains(soundsPack.getId().intValue())) {
			return SoundsPack.Status.Downloading;
		}
		for (SoundsPack local : mLocalSoundsPacks) {
			if (local.getId().intValue() == soundsPack.getId().intValue()) {
				return SoundsPack.Status.Downloaded;
			}
		}
		return SoundsPack.Status.NotDownloaded;
	}

	/**
	 * The downloaded packs of this user, ordered by id.
	 */
	public List<SoundsPack> getLocalSoundsPack() {
		return mLocalSoundsPacks;
	}

	/**
	 * Saves every sound of the pack beside the others of that pack, points the sounds at their
	 * local files and keeps the pack. Blocks: call it off the main thread.
	 */
	public void download(SoundsPack soundsPack) throws EvrevikAPI.Exception {
		int id = soundsPack.getId().intValue();
		if (!sDownloading.add(id)) {
			return;
		}
		try {
			for (Sound sound : soundsPack.getSounds()) {
				String destination = sound.getLocaleURL(sound, soundsPack);
				if (!EvrevikAPI.download(sound.getUrl(), destination)) {
					throw new EvrevikAPI.Exception(String.format("Could not download the sound %s of %s", sound.getName(), soundsPack.getName()));
				}
				sound.setUrl(destination);
			}
			addLocalSoundsPack(soundsPack);
		} finally {
			sDownloading.remove(id);
		}
	}

	private synchronized void addLocalSoundsPack(SoundsPack soundsPack) {
		List<SoundsPack> packs = new ArrayList<SoundsPack>();
		JSONArray jPacks = new JSONArray();
		for (SoundsPack local : mLocalSoundsPacks) {
			if (local.getId().intValue() != soundsPack.getId().intValue()) {
				packs.add(local);
			}
		}
		packs.add(soundsPack);
		Collections.sort(packs, new Comparator<SoundsPack>() {
			@Override
			public int compare(SoundsPack a, SoundsPack b) {
				return a.getId().intValue() - b.getId().intValue();
			}
		});
		for (SoundsPack pack : packs) {
			jPacks.put(pack.save());
		}
		mPref.edit().putString(mUserKey, jPacks.toString()).commit();
		mLocalSoundsPacks = packs;
	}

	public void setSoundsPacksSeen(int count) {
		mPref.edit().putInt(KEY_SEEN, count).commit();
	}

	public int getSoundsPacksSeen() {
		return mPref.getInt(KEY_SEEN, 0);
	}
}
