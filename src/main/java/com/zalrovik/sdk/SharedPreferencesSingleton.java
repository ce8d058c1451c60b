/*
 * A shared wrapper over the login preferences file named by YRELoginActivity.LOGIN_INFO. Each
 * getInstance rebinds it to the given context, and all the reads and writes go through that file.
 */
package com.zalrovik.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 账号信息，保存在 LoginInfo 中（logout 时清空）
 */
public class SharedPreferencesSingleton {
    private static SharedPreferencesSingleton instance;
    private SharedPreferences preferences;

    public static SharedPreferencesSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreferencesSingleton();
        }
        // Rebinding on every call means the instance always uses the file through the latest
        // context passed in.
        instance.preferences = context.getSharedPreferences(YRELoginActivity.LOGIN_INFO, Context.MODE_PRIVATE);
        return instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void saveBoolean(String key, boolean value) {
        // apply updates memory at once and the disk later, so a getBoolean right after this
        // already sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public void saveString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
