package com.renratro.android.lib.common.http.rest;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes request data as a body.
 */
public interface RequestHandler<T> {

    /**
     * Returns the media type of what write produces, or null when it has none.
     */
    String getContentType();

    void write(T data, OutputStream out) throws IOException;
}
