/*
 * Fetches events from the backend and turns the JSON replies into Event objects, either one event
 * by id or a filtered list. A failed request reaches the caller as EvrevikAPI.Exception. A reply
 * that cannot be parsed is logged and gives null.
 */
package com.evrevik.api.controllers;

import android.util.Log;

import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.models.Event;
import com.evrevik.api.models.Sport;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsController {

    public static final String path = "/events";

    public static Event get(Integer eventId) throws EvrevikAPI.Exception {

        Event event = null;
        try {
            JSONObject jsonEvent = new JSONObject(EvrevikAPI.execute(EvrevikAPI.HttpMethod.GET,
                    EventsController.path + String.format("/%d", eventId)));
            event = new Event(jsonEvent);
        } catch (JSONException e) {
            Log.e("Users", e.getMessage(), e);
        }

        return event;
    }

    /**
     * Builds optional query parameters, then reads the "events" array. With live true and a sport
     * of id 3, the request carries live=true and sport_id=3. With live false and no sport, it
     * carries no filters.
     */
    public static List<Event> getAll(Boolean live, Sport sport) throws EvrevikAPI.Exception {

        List<Event> list = null;

        try {

            List<NameValuePair> params = new ArrayList<NameValuePair>();

            if(live) {
                params.add(new BasicNameValuePair("live","true"));
            }

            if(sport != null) {
                params.add(new BasicNameValuePair("sport_id", String.format("%d", sport.getId())));
            }

            JSONObject jsonResults = new JSONObject(EvrevikAPI.execute(EvrevikAPI.HttpMethod.GET,
                    EventsController.path,params));

            JSONArray jsonEvents = jsonResults.getJSONArray("events");

            // A missing "events" key returns null. If a later element fails, the events already
            // added are returned.
            list = new ArrayList<Event>();
            for (int i =0; i < jsonEvents.length(); i++ ) {
                list.add(new Event(jsonEvents.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

}
