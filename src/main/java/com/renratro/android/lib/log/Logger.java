package com.renratro.android.lib.log;

import android.util.Log;

import java.util.Locale;

/**
 * Formats messages with String.format and writes them through android.util.Log under one tag.
 */
public class Logger {

    private final String mTag;

    Logger(String tag) {
        mTag = tag;
    }

    public void error(String format, Throwable t, Object... args) {
        Log.e(mTag, String.format(Locale.US, format, args), t);
    }
}
