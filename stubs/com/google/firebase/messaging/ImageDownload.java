// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): messages and
// tokens come from Google's servers through Play services, which can't be had here.
package com.google.firebase.messaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Downloads a notification image over HTTP on the executor it is started on; the task gives the
 * decoded bitmap, or fails with what went wrong.
 */
public class ImageDownload implements Closeable {

    private final URL url;
    private final TaskCompletionSource<Bitmap> result = new TaskCompletionSource<>();
    private volatile Future<?> future;

    private ImageDownload(URL url) {
        this.url = url;
    }

    /**
     * Null when there is no URL or it is malformed.
     */
    public static ImageDownload create(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            return new ImageDownload(new URL(url));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public void start(ExecutorService executor) {
        future = executor.submit(() -> {
            try {
                result.trySetResult(download());
            } catch (Exception e) {
                result.trySetException(e);
            }
        });
    }

    public Task<Bitmap> getTask() {
        return result.getTask();
    }

    private Bitmap download() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The image is read with no size limit here, while FCM's download stops once an image
        // passes 1 MiB.
        try (InputStream in = connection.getInputStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Failed to decode image from " + url);
            }
            return bitmap;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Stops a download still running.
     */
    @Override
    public void close() {
        Future<?> running = future;
        if (running != null) {
            running.cancel(true);
        }
    }
}
