/*
 * Lists sounds packs, either all of them or those under one user, and posts a purchase of a pack
 * for a user, parsing the JSON replies into SoundsPack objects. The class also extends
 * ArrayList<SoundsPack>. Its static methods still return plain ArrayLists, and its overrides only
 * pass through to the parent. JSON errors are logged and give null, while request errors surface
 * as EvrevikAPI.Exception.
 */
package com.evrevik.api.controllers;

import android.util.Log;

import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.models.SoundsPack;
import com.evrevik.api.models.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundsPackController extends ArrayList<SoundsPack> {

    public static final String path = "/soundsPacks";

    public static List<SoundsPack> getAll(User user) throws EvrevikAPI.Exception {

        List<SoundsPack> list = null;
        try {

            JSONObject jsonResults;
            // With a user the path is "/users/{id}/soundsPacks", for example
            // "/users/7/soundsPacks". A user whose id is null puts the text "(null)" in place of
            // the number. Without a user, the "/soundsPacks" list is fetched instead.
            if(user!=null){
                String userId;
                if(user.getId() == null) {
                    userId = "(null)";
                } else {
                    userId = user.getId().toString();
                }
                jsonResults = new JSONObject(EvrevikAPI.execute(EvrevikAPI.HttpMethod.GET, String.format("/users/%s",userId) + SoundsPackController.path));
            } else {
                jsonResults = new JSONObject(EvrevikAPI.execute(EvrevikAPI.HttpMethod.GET, SoundsPackController.path));
            }

            JSONArray jsonSoundPacks = jsonResults.getJSONArray("soundsPacks");

            list = new ArrayList<SoundsPack>();
            for (int i =0; i < jsonSoundPacks.length(); i++ ) {
                list.add(new SoundsPack(jsonSoundPacks.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.e("Users", e.getMessage(), e);
        }

        return list;

    }

    /**
     * Sends the body {"soundsPack":{"id":...}}, so only the pack's id goes to the server, and
     * returns the pack parsed from the reply's "soundsPack" object.
     */
    public static SoundsPack buy(SoundsPack soundsPack, User user) throws EvrevikAPI.Exception {

        SoundsPack bought = null;
        try {
            JSONObject params = new JSONObject();

            JSONObject jsonSoundsPack = new JSONObject();
            jsonSoundsPack.put("id",soundsPack.getId());

            params.put("soundsPack", jsonSoundsPack);

            JSONObject jsonResult = new JSONObject(EvrevikAPI.execute(EvrevikAPI.HttpMethod.POST,
                    String.format("/users/%d",user.getId())+SoundsPackController.path, params));

            bought = new SoundsPack(jsonResult.getJSONObject("soundsPack"));
        } catch (JSONException e) {
            Log.e("Users", e.getMessage(), e);
        }

        return bought;
    }

    @Override
    public boolean add(SoundsPack object) {
        return super.add(object);
    }

    @Override
    public void add(int index, SoundsPack object) {
        super.add(index, object);
    }

    @Override
    public boolean remove(Object object) {
        return super.remove(object);
    }
}
