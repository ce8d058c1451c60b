package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's sign-in. It answers as a device with no Facebook account (an error), unless a
 * test's own call of setDeviceAccount gives it one; then it signs that account in.
 */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private AccessToken deviceAccount;
    private String deviceAccountName;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void setDeviceAccount(AccessToken account, String name) {
        deviceAccount = account;
        deviceAccountName = name;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Calls back before returning, with no sign-in screen, and never uses the CallbackManager.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (deviceAccount == null) {
            callback.onError(new FacebookException("No Facebook account on this device"));
            return;
        }
        AccessToken.setCurrentAccessToken(deviceAccount);
        callback.onSuccess(new LoginResult(deviceAccount));
    }

    public void logOut() {
        // Clears only the current token; the device account stays until setDeviceAccount(null,
        // null).
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * The Graph "me" answer for a token: the device's account, or null for any other token.
     */
    public JSONObject me(AccessToken token) {
        if (deviceAccount == null || !deviceAccount.getToken().equals(token.getToken())) {
            return null;
        }
        try {
            return new JSONObject().put("id", deviceAccount.getUserId()).put("name", deviceAccountName);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
