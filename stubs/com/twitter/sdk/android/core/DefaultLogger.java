// Stand-in for Twitter Kit (not served by any registry): the kit's logger, writing to the
// Android log from the given level up.
package com.twitter.sdk.android.core;

import android.util.Log;

public class DefaultLogger {

    private final int level;

    public DefaultLogger(int level) {
        this.level = level;
    }

    void log(String tag, String message) {
        if (level <= Log.INFO) Log.i(tag, message);
    }
}
