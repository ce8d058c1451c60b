/*
 * Answers WebView requests whose path contains "/" + assetRoot + "/" from the hot-update file at
 * the same relative path, or else from the APK asset of that name. A null return lets WebView
 * fetch the URL itself. The path it reads is the one HotUpdate.localFile gives, so files the
 * updater writes take precedence over the bundled assets.
 */
package com.obravex.drongo;

import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obravex.drongo.hotUpdate.HotUpdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * 拦截网页的资源请求：优先使用热更新的资源，其次是 assetRoot 下的本地资源，否则交给 WebView 加载；
 * exclude 中的文件不拦截
 */
public class WebViewClientProxy extends WebViewClient {
    public static Set<String> exclude = new HashSet<>();

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        MainActivity activity = MainActivity.mainActivity;
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // For example, if assetRoot were bin and the path /x/bin/res/a.txt, root is /bin/ and at
        // is 2, so the relative path becomes res/a.txt.
        String root = "/" + activity.assetRoot + "/";
        int at = path == null ? -1 : path.indexOf(root);
        // exclude is matched against the last path segment only, so an excluded file name is
        // skipped in every folder.
        if (!activity.isIntercept || at < 0 || exclude.contains(uri.getLastPathSegment())) {
            return null;
        }
        path = path.substring(at + root.length());
        // The mime type comes from the URL's extension; an unknown extension gives null.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
        try {
            File file = HotUpdate.localFile(activity, path);
            // The hot-update file wins when it exists. A name that is in neither place makes the
            // asset open throw, and the catch returns null.
            InputStream in = file.isFile() ? new FileInputStream(file) : activity.getAssets().open(activity.assetRoot + "/" + path);
            return new WebResourceResponse(mime, "UTF-8", in);
        } catch (IOException e) {
            return null;
        }
    }
}
