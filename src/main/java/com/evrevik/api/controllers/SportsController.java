/*
 * Loads the full list of sports from "/sports" and maps each entry of the "sports" array to a
 * Sport. Malformed JSON is logged and returns null, and request errors throw EvrevikAPI.Exception.
 */
package com.evrevik.api.controllers;

import android.util.Log;

import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.models.Sport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SportsController {

    public static final String path = "/sports";

    public static List<Sport> getAll() throws EvrevikAPI.Exception {

        List<Sport> list = null;

        try{
            JSONObject jsonResults = new JSONObject(EvrevikAPI.execute(EvrevikAPI.HttpMethod.GET,
                    SportsController.path));

            JSONArray jsonSports = jsonResults.getJSONArray("sports");

            // A missing "sports" key gives null. If a later element fails, the sports already
            // added are returned.
            list = new ArrayList<Sport>();
            for (int i =0; i < jsonSports.length(); i++ ) {
                list.add(new Sport(jsonSports.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.e("Users", e.getMessage(), e);
        }

        return list;
    }
}
