package com.renratro.android.lib.common.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A request body.
 */
public interface HttpEntity {

    /**
     * Returns the media type of the body, or null when it has none.
     */
    String getContentType();

    /**
     * Writes the body to out without closing it.
     */
    void writeTo(OutputStream out) throws IOException;
}
