/*
 * Reads, posts and deletes kiks attached to an event, always under the event's path, for example
 * "/events/42/kiks". Listing and posting read UserManager for the logged-in user, so its state
 * decides whether a user id is sent and who is set as the poster. Parse errors are logged. Listing
 * then returns null, deleting returns false, and posting rethrows them as EvrevikAPI.Exception.
 */
package com.evrevik.api.controllers;

import android.util.Log;

import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.models.Event;
import com.evrevik.api.models.Kik;
import com.evrevik.users.UserManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KiksController {

    public static final String path = "/kiks";

    public enum Mode {
        Public,
        Friends
    }

    /**
     * Pages by lastId and filters by mode. The user_id parameter is added only when someone is
     * logged in, so anonymous requests send just last_id and mode.
     */
    public static List<Kik> getAll(Event event, Integer lastId, Mode mode) throws EvrevikAPI.Exception {

        List<Kik> list = null;
        try {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("last_id",String.format("%d",lastId)));
            if(UserManager.getInstance().isUserLoggedIn()) {
                params.add(new BasicNameValuePair("user_id", String.format("%d",UserManager.getInstance().getUser().getId())));
            }
            params.add(new BasicNameValuePair("mode", modeToString(mode)));

            JSONObject jsonResults = new JSONObject(EvrevikAPI.execute(EvrevikAPI.HttpMethod.GET,
                    String.format("/events/%d", event.getId()) + KiksController.path,params));

            JSONArray jsonKiks = jsonResults.getJSONArray("kiks");

            list = new ArrayList<Kik>();
            for (int i =0; i < jsonKiks.length(); i++ ) {
                list.add(new Kik(jsonKiks.getJSONObject(i)));
            }
            // Reorders the results by Kik's own natural ordering rather than keeping the server's
            // order.
            Collections.sort(list);
        } catch (JSONException e) {
            Log.e("Kiks", e.getMessage(), e);
        }

        return list;
    }

    public static List<Kik> getAll(Event event, Integer lastId) throws EvrevikAPI.Exception {
        return KiksController.getAll(event, lastId, Mode.Public);
    }

    /**
     * Returns true whenever the reply body parses as a JSON object, and its contents are not
     * inspected. A failed request throws rather than returning false.
     */
    public static boolean delete(Kik kik) throws EvrevikAPI.Exception {

        boolean deleted = true;

        try {
            JSONObject res = new JSONObject(EvrevikAPI.execute(EvrevikAPI.HttpMethod.DELETE,
                    String.format("/events/%d",kik.getEvent_id()) + KiksController.path + String.format("/%d", kik.getId())));
        } catch (JSONException e) {
            Log.e("Kiks", e.getMessage(), e);
            deleted = false;
        }

        return deleted;
    }

    public static Kik sendKik(String filename, Event event) throws EvrevikAPI.Exception {

        try {

            Kik kik = new Kik();

            kik.setUser(UserManager.getInstance().getUser());
            File file = new File(filename);
            // File.lastModified gives 0 when the file cannot be read, which makes the posting time
            // the epoch.
            Date lastModDate = new Date(file.lastModified());
            kik.setPostingTime(lastModDate);

            JSONObject postKik = kik.toJSON();

            JSONObject jsonKik = new JSONObject(EvrevikAPI.uploadFile(
                    String.format("/events/%d", event.getId()) + KiksController.path, filename, postKik));

            // The returned Kik is built from the reply's "kik" object, not from the draft filled
            // in above.
            kik = new Kik(jsonKik.getJSONObject("kik"));

            return kik;
        } catch (JSONException e) {
            Log.e("Kiks", e.getMessage(), e);
            throw new EvrevikAPI.Exception(e);
        }
    }


    /**
     * Maps each mode to the text the server receives, which matches the enum constant names.
     */
    private static String modeToString(Mode mode) {

        String typeStr = "";

        switch (mode) {
            case Public:
                typeStr = "Public";
                break;
            case Friends:
                typeStr = "Friends";
                break;
        }
        return typeStr;
    }
}
