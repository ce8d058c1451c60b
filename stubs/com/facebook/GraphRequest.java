package com.facebook;

import android.os.Bundle;

import com.facebook.login.LoginManager;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK: the Graph "me" request, answered from the account signed in on this device.
 */
public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters;

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Runs on the caller's thread and ignores the parameters; the real request goes to the Graph
     * API in the background.
     */
    public void executeAsync() {
        JSONObject me = LoginManager.getInstance().me(accessToken);
        callback.onCompleted(me, new GraphResponse(me));
    }
}
