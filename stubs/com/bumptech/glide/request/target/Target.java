// Part of the Glide stand-in (see Glide.java): where a loaded resource goes.
package com.bumptech.glide.request.target;

public interface Target<R> {
    void onResourceReady(R resource);

    void onLoadFailed(Exception error);
}
