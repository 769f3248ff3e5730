package com.evrevik.api.controllers;

import android.util.Log;

import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.models.Credit;
import com.evrevik.api.models.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the credit of one user from the credits resource nested under that user.
 */
public class CreditController {

    public static final String path = "/credits";

    public static Credit get(User user) throws EvrevikAPI.Exception {

        Credit credit = null;
        try {
            JSONObject jsonCredit = new JSONObject(EvrevikAPI.execute(EvrevikAPI.HttpMethod.GET,
                    String.format("/users/%d", user.getId()) + CreditController.path));

            credit = new Credit(jsonCredit);

        } catch (JSONException e) {
            Log.e("Users", e.getMessage(), e);
        }

        // Null when the response body is not valid JSON; request failures reach the caller as
        // EvrevikAPI.Exception instead.
        return credit;
    }

}
