/*
 * A request body of fixed bytes with no media type, so HttpExecutor sends only a caller's
 * Content-Type header, if any.
 */
package com.renratro.android.lib.common.http;

import java.io.IOException;
import java.io.OutputStream;

public class ByteArrayEntity implements HttpEntity {

    private final byte[] mContent;

    public ByteArrayEntity(byte[] content) {
        mContent = content;
    }

    @Override
    public String getContentType() {
        return null;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(mContent);
    }
}
