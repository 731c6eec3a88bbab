// Part of the Glide stand-in (see Glide.java): one bitmap request.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RequestBuilder {
    /**
     * Every request decodes afresh on these two daemon threads. Nothing is cached in memory or on
     * disk, unlike Glide, which reuses earlier results.
     */
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "glide-loader");
        t.setDaemon(true);
        return t;
    });

    private final Context context;
    private Object model;
    private RequestListener<Bitmap> listener;

    RequestBuilder(Context context) {
        this.context = context;
    }

    public RequestBuilder load(Object model) {
        this.model = model;
        return this;
    }

    public RequestBuilder listener(RequestListener<Bitmap> listener) {
        this.listener = listener;
        return this;
    }

    public <T extends Target<Bitmap>> T into(T target) {
        Handler main = new Handler(Looper.getMainLooper());
        LOADER.execute(() -> {
            try {
                Bitmap bitmap = decode();
                main.post(() -> {
                    // REMOTE is passed for every model, drawable ids and files included, where
                    // Glide reports a local source for those.
                    if (listener == null || !listener.onResourceReady(bitmap, model, target, DataSource.REMOTE, true)) {
                        target.onResourceReady(bitmap);
                    }
                });
            } catch (GlideException e) {
                main.post(() -> {
                    if (listener == null || !listener.onLoadFailed(e, model, target, true)) {
                        target.onLoadFailed(e);
                    }
                });
            }
        });
        return target;
    }

    public Future<Bitmap> submit() {
        return LOADER.submit(this::decode);
    }

    private Bitmap decode() throws GlideException {
        try {
            Bitmap bitmap;
            if (model instanceof Integer) {
                Drawable drawable = context.getDrawable((Integer) model);
                if (drawable instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                } else {
                    int w = Math.max(1, drawable.getIntrinsicWidth());
                    int h = Math.max(1, drawable.getIntrinsicHeight());
                    bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    drawable.setBounds(0, 0, w, h);
                    drawable.draw(new Canvas(bitmap));
                }
            } else if (model instanceof String && ((String) model).matches("(?i)https?://.*")) {
                byte[] bytes = fetch((String) model);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } else if (model instanceof String && !((String) model).isEmpty()) {
                bitmap = BitmapFactory.decodeFile(((String) model).replaceFirst("^file://", ""));
            } else {
                // Also reached when load() was never called. Glide throws IllegalArgumentException
                // from into() in that case instead of reporting a failed load.
                throw new GlideException("Received null or empty model: " + model);
            }
            if (bitmap == null) {
                throw new GlideException("Failed to decode " + model);
            }
            return bitmap;
        } catch (GlideException e) {
            throw e;
        } catch (Exception e) {
            throw new GlideException("Failed to load " + model + ": " + e);
        }
    }

    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new GlideException("HTTP " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}
