/*
 * The data is kept as given and written only when HttpExecutor calls writeTo, with the handler
 * supplying both the bytes and the media type. Each writeTo call writes the data again. Wrapped in
 * a GzipEntity, the entity keeps this media type while its bytes are compressed.
 */
package com.renratro.android.lib.common.http.rest;

import com.renratro.android.lib.common.http.HttpEntity;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A body written from data by a RequestHandler.
 */
public class RequestHandlerEntity<T> implements HttpEntity {

    private final T mData;
    private final RequestHandler<T> mRequestHandler;

    public RequestHandlerEntity(T data, RequestHandler<T> requestHandler) {
        mData = data;
        mRequestHandler = requestHandler;
    }

    @Override
    public String getContentType() {
        return mRequestHandler.getContentType();
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        mRequestHandler.write(mData, out);
    }
}
