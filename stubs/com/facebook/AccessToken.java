package com.facebook;

/**
 * Stand-in for the Facebook SDK (a sign-in service): the access token of the account signed in on this device.
 */
public class AccessToken {
    private static AccessToken current;
    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Never expires here, unlike a real token.
     */
    public boolean isExpired() {
        return false;
    }
}
