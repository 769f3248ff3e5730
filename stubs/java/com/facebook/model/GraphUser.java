// Stand-in for the Facebook SDK's GraphUser (the sign-in service is not rebuilt); see Session.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphUser {
    String getId();

    JSONObject getInnerJSONObject();
}
