package com.renratro.android.lib.common.http.rest;

import com.renratro.android.lib.common.http.HttpEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzips the wrapped body. The request's Content-Encoding: gzip header comes from the caller.
 */
public class GzipEntity implements HttpEntity {

    private final HttpEntity mEntity;

    public GzipEntity(HttpEntity entity) {
        mEntity = entity;
    }

    @Override
    public String getContentType() {
        return mEntity.getContentType();
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // finish, not close: the caller's stream stays open.
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        mEntity.writeTo(gzip);
        gzip.finish();
    }
}
