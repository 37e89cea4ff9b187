// Stand-in for Glide's RequestBuilder: fetches the image from its URL off the main thread with
// java.net.URL, decodes it with BitmapFactory and sets it on the view on the main thread; a
// failed fetch or decode leaves the view as it is.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestBuilder {
    private static final String TAG = "Glide";
    private static final ExecutorService m_executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "glide-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private final String m_url;

    RequestBuilder(String url) {
        m_url = url;
    }

    // There is no memory cache here: every request fetches the image again.
    public RequestBuilder skipMemoryCache(boolean skip) {
        return this;
    }

    public void into(final ImageView view) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        m_executor.execute(() -> {
            Bitmap bitmap = null;
            try {
                URLConnection connection = new URL(m_url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Throwable t) {
                Log.w(TAG, "load failed: " + m_url + ": " + t);
            }
            if (bitmap == null) {
                Log.w(TAG, "no image from " + m_url);
                return;
            }
            final Bitmap result = bitmap;
            Log.d(TAG, "loaded " + m_url + " (" + result.getWidth() + "x" + result.getHeight() + ")");
            mainHandler.post(() -> view.setImageBitmap(result));
        });
    }
}
