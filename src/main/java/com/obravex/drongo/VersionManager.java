/*
 * Keeps an in-memory map from resource path to version for hot-updated files, backed by the
 * private "ResVersions" preferences of MainActivity.mainActivity. Call readLocal first so get sees
 * the versions saved at the last run. put only changes memory; nothing reaches the file until
 * save2Local runs.
 */
package com.obravex.drongo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * 热更新资源的版本（相对路径 -> 版本），save2Local() 保存到本地供下次启动使用
 */
public class VersionManager {
    private static VersionManager instance;
    private final Map<String, String> versions = new HashMap<>();

    public static VersionManager single() {
        if (instance == null) {
            instance = new VersionManager();
        }
        return instance;
    }

    /**
     * Needs MainActivity.mainActivity to be set already, since every call asks that activity for
     * the same private preferences file.
     */
    private SharedPreferences local() {
        return MainActivity.mainActivity.getSharedPreferences("ResVersions", Context.MODE_PRIVATE);
    }

    /**
     * 读取上次保存的版本
     */
    public void readLocal() {
        versions.clear();
        for (Map.Entry<String, ?> entry : local().getAll().entrySet()) {
            // String.valueOf keeps the map all strings even if the file holds a value that is not
            // a string.
            versions.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    public String get(String path) {
        return versions.get(path);
    }

    public void put(String path, String version) {
        versions.put(path, version);
    }

    public void save2Local() {
        SharedPreferences.Editor editor = local().edit();
        for (Map.Entry<String, String> entry : versions.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // apply returns at once and writes in the background. Only puts are issued, so keys
        // dropped from the map stay in the file.
        editor.apply();
    }
}
