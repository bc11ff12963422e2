package com.renratro.android.lib.common.http;

import java.io.UnsupportedEncodingException;

/**
 * A text/plain body encoded as UTF-8.
 */
public class StringEntity extends ByteArrayEntity {

    public StringEntity(String content) throws UnsupportedEncodingException {
        super(content.getBytes("UTF-8"));
    }

    /**
     * This overrides the parent's null, so the body goes out as text/plain unless the request sets
     * its own Content-Type header.
     */
    @Override
    public String getContentType() {
        return "text/plain; charset=UTF-8";
    }
}
