/*
 * Keeps one process-wide list of recently used sounds, most recent first, plus the pager page last
 * selected, both in the private preferences file "sound". The list is read from a JSON array when
 * getInstance first builds the instance, changed in memory by push, and written back only by
 * saveRecents; the page is written at once by setRecentPage.
 */
package com.evrevik.broadcast.sounds_packs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evrevik.api.models.Sound;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SoundsPackRecentManager extends ArrayList<Sound> {
    private static final String PREFERENCE_NAME = "sound";
    private static final String PREF_PAGE = "recent_page";
    private final static String PREF_RECENTS = "recent_sounds";

    private static final Object LOCK = new Object();

    private Context mContext;
    private static SoundsPackRecentManager sInstance;

    private SoundsPackRecentManager(Context context) {
        // The application context is kept because the single instance outlives any activity passed
        // in.
        mContext = context.getApplicationContext();
        loadRecents();
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static SoundsPackRecentManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new SoundsPackRecentManager(context);
                }
            }
        }

        return sInstance;
    }

    public int getRecentPage() {
        SharedPreferences pref = getPreferences();

        return pref.getInt(PREF_PAGE, 0);
    }

    public void setRecentPage(int page) {
        getPreferences().edit()
                        .putInt(PREF_PAGE, page)
                        .commit();
    }
    /**
     * Moves a sound to the front without duplicating it: with [A, B, C], push(B) gives [B, A, C]
     * and push(D) gives [D, A, B, C]; equality is Sound.equals and the list has no size limit.
     */
    public void push(Sound object) {
        if (contains(object)) {
            super.remove(object);
        }

        add(0, object);
    }

    @Override
    public boolean add(Sound object) {
        return super.add(object);
    }

    @Override
    public void add(int index, Sound object) {
        super.add(index, object);
    }

    @Override
    public boolean remove(Object object) {
        return super.remove(object);
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private void loadRecents() {
        // A missing key reads as an empty array; on a parse error the sounds added before it stay
        // and the rest are dropped.
        String str = getPreferences().getString(PREF_RECENTS, "[]");

        try {
            Log.d("Recent", str);
            JSONArray jsonArray = new JSONArray(str);

            for (int i = 0; i < jsonArray.length(); ++i) {
                add(new Sound(jsonArray.getJSONObject(i)));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the list in its current order with Sound.save, so the order comes back on the
     * next load; apply writes in the background.
     */
    public void saveRecents() {
        JSONArray jsonArray = new JSONArray();
        int count = this.size();

        for (int i = 0; i < count; ++i) {
            Sound sound = this.get(i);
            jsonArray.put(sound.save());
        }

        SharedPreferences prefs = getPreferences();
        prefs.edit().putString(PREF_RECENTS, jsonArray.toString()).apply();
    }
}
