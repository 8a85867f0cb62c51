/*
 * Stand-in for com.danikula.videocache.HttpProxyCacheServer (the AndroidVideoCache library, not
 * served here). The library serves a video through a local proxy while it caches it; this one
 * downloads the video beside the player and hands out the cached file once it is complete.
 */
package com.danikula.videocache;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Caches remote videos in the app's cache folder (cacheDir/video-cache/, each file named by the
 * MD5 of its url plus the url's extension). One instance serves the whole app.
 */
public class HttpProxyCacheServer {

    private static final String TAG = "HttpProxyCacheServer";

    private final File mCacheDir;
    /** The urls being downloaded; a url is downloaded by one task at a time. */
    private final Set<String> mDownloading = new HashSet<>();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "video-cache");
            thread.setDaemon(true);
            return thread;
        }
    });

    public HttpProxyCacheServer(Context context) {
        mCacheDir = new File(context.getCacheDir(), "video-cache");
    }

    /**
     * The absolute path of the cached copy once the video is cached; until then the url itself,
     * while the video is downloaded in the background. Paths and other non-http urls come back
     * as given.
     */
    public String getProxyUrl(final String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return url;
        }
        final File file = getCacheFile(url);
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        synchronized (mDownloading) {
            if (mDownloading.add(url)) {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        download(url, file);
                    }
                });
            }
        }
        return url;
    }

    private File getCacheFile(String url) {
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return new File(mCacheDir, extension.isEmpty() ? name : name + "." + extension);
    }

    /**
     * Writes the video to a temporary file and renames it when complete, so a cached file is
     * always whole. A failed download leaves nothing behind and is tried again on the next call.
     */
    private void download(String url, File file) {
        File temp = new File(file.getPath() + ".download");
        try {
            mCacheDir.mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            } finally {
                connection.disconnect();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Can't rename " + temp + " to " + file);
            }
        } catch (IOException e) {
            Log.w(TAG, "Caching " + url + " failed", e);
            temp.delete();
        } finally {
            synchronized (mDownloading) {
                mDownloading.remove(url);
            }
        }
    }
}
