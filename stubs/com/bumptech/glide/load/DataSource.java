// Part of the Glide stand-in (see Glide.java): where a resource came from.
package com.bumptech.glide.load;

public enum DataSource {
    LOCAL, REMOTE
}
