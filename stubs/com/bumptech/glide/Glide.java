// Stand-in for Glide (served, but it needs androidx libraries that no registry here serves). It
// really loads http(s) URLs, files and drawable ids into bitmaps on a background thread, and
// reports failures. into() delivers on the main thread; submit() returns a future.
package com.bumptech.glide;

import android.content.Context;

public class Glide {
    private final Context context;

    private Glide(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Glide with(Context context) {
        return new Glide(context);
    }

    public RequestBuilder asBitmap() {
        return new RequestBuilder(context);
    }
}
