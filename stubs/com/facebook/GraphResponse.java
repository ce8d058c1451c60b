package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK: a Graph answer, null when the token is not of the device's account.
 */
public class GraphResponse {
    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
