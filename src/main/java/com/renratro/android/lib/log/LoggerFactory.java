package com.renratro.android.lib.log;

public final class LoggerFactory {

    /**
     * Returns a logger whose tag is the simple name of the class.
     */
    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getSimpleName());
    }
}
