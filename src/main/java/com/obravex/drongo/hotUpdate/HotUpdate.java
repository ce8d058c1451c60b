/*
 * Runs a background thread that downloads the remote version.json and then each listed file whose
 * version differs from the one VersionManager read from preferences. Each download is written
 * under the app files dir at the path WebViewClientProxy serves from, and its new version is
 * recorded in memory only. Any network, HTTP or JSON error ends the loop, and files already
 * written are kept. In every case updatedCallBack gets "complete" on the UI thread, and saving the
 * versions is left to VersionManager.save2Local.
 */
package com.obravex.drongo.hotUpdate;

import android.content.Context;
import android.util.Log;

import com.obravex.drongo.MainActivity;
import com.obravex.drongo.VersionManager;
import com.obravex.drongo.utils.SimpleCallBack;
import com.obravex.drongo.utils.SimpleCallBackData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 热更新：读取 remoteResPath 下的 version.json（{"相对路径": "版本"}），下载版本不同的资源到本地，
 * 记录到 VersionManager，然后回调 "complete"（取不到列表时也回调，使用已有资源运行）
 */
public class HotUpdate {
    private static final String TAG = "HotUpdate";
    private static HotUpdate instance;
    public SimpleCallBack updatedCallBack;
    private final OkHttpClient client = new OkHttpClient();

    public static HotUpdate single() {
        if (instance == null) {
            instance = new HotUpdate();
        }
        return instance;
    }

    /**
     * 热更新后的资源文件，path 为相对 assetRoot 的路径
     */
    public static File localFile(Context context, String path) {
        // If assetRoot were bin, the path res/a.txt maps to filesDir/bin/res/a.txt.
        return new File(context.getFilesDir(), MainActivity.mainActivity.assetRoot + "/" + path);
    }

    public void update() {
        MainActivity activity = MainActivity.mainActivity;
        VersionManager versions = VersionManager.single();
        // This runs on the calling thread before the worker starts, so every comparison in the
        // loop sees the saved versions.
        versions.readLocal();
        new Thread(() -> {
            try {
                JSONObject list = new JSONObject(new String(fetch(activity.remotePath + "version.json"), "UTF-8"));
                for (Iterator<String> it = list.keys(); it.hasNext(); ) {
                    String path = it.next();
                    String version = list.getString(path);
                    // A path with no stored version gets null from get, which never equals, so new
                    // entries are always downloaded.
                    if (version.equals(versions.get(path))) {
                        continue;
                    }
                    File file = localFile(activity, path);
                    file.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(fetch(activity.remotePath + path));
                    }
                    // The version is recorded only after the write succeeds, so a file that failed
                    // to download keeps its old version and is fetched again at the next start.
                    versions.put(path, version);
                    Log.d(TAG, "更新资源 " + path + " -> " + version);
                }
            } catch (IOException | JSONException e) {
                Log.w(TAG, "资源列表获取失败，使用本地资源: " + e);
            }
            // This is reached on success and on failure alike, so updatedCallBack must be set
            // before update is called.
            activity.runOnUiThread(() -> updatedCallBack.simpleCallBackHandler(new SimpleCallBackData("complete")));
        }).start();
    }

    private byte[] fetch(String url) throws IOException {
        // try-with-resources closes the response. A status outside 2xx becomes an IOException, and
        // the whole body is read into memory.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(url + ": HTTP " + response.code());
            }
            return response.body().bytes();
        }
    }
}
