/*
 * Lists the sounds of one sounds pack by requesting "/soundsPacks/{id}/sounds", for example
 * "/soundsPacks/5/sounds". Each entry of the "sounds" array becomes a Sound. A request failure
 * propagates as EvrevikAPI.Exception, while malformed JSON is logged and gives null.
 */
package com.evrevik.api.controllers;

import android.util.Log;

import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.models.Sound;
import com.evrevik.api.models.SoundsPack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundsController {

    public static final String path = "/sounds";

    public static List<Sound> getAll(SoundsPack soundsPack) throws EvrevikAPI.Exception {

        List<Sound> list = null;

        try{
            JSONObject jsonResults = new JSONObject(EvrevikAPI.execute(EvrevikAPI.HttpMethod.GET,
                    String.format("/soundsPacks/%d",soundsPack.getId())+SoundsController.path));

            JSONArray jsonSounds = jsonResults.getJSONArray("sounds");

            // A missing "sounds" key leaves the result null. If a later element fails, the sounds
            // already added are returned.
            list = new ArrayList<Sound>();
            for (int i =0; i < jsonSounds.length(); i++ ) {
                list.add(new Sound(jsonSounds.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.e("Kiks", e.getMessage(), e);
        }

        return list;
    }

}
