// Stand-in for Glide's entry point (com.bumptech.glide.Glide): only the members the game calls.
package com.bumptech.glide;

import android.content.Context;

public class Glide {
    public static RequestManager with(Context context) {
        return new RequestManager();
    }
}
