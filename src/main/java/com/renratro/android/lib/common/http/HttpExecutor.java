package com.renratro.android.lib.common.http;

import com.renratro.android.lib.common.util.Headers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends requests with OkHttp and hands each response to a ResponseHandler.
 */
public class HttpExecutor {

    // One client for all executors, so they share its connection pool and threads.
    private static final OkHttpClient sClient = new OkHttpClient();

    public <T> T execute(HttpRequestBase request, ResponseHandler<T> responseHandler) throws IOException {

        Request.Builder builder = new Request.Builder().url(request.getUri());
        for (Header header : request.getHeaders()) {
            builder.addHeader(header.getName(), header.getValue());
        }

        builder.method(request.getMethod(), createBody(request));

        try (Response response = sClient.newCall(builder.build()).execute()) {
            return responseHandler.handleResponse(response);
        }
    }

    private static RequestBody createBody(HttpRequestBase request) throws IOException {

        if (!(request instanceof HttpEntityEnclosingRequestBase)) {
            return null;
        }

        HttpEntity entity = ((HttpEntityEnclosingRequestBase) request).getEntity();
        if (entity == null) {
            return RequestBody.create(new byte[0], null);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);

        // OkHttp sends the body's media type as Content-Type, so a caller's header goes into it.
        Header contentType = Headers.getFirstHeader(request.getHeaders(), "Content-Type");
        String type = contentType != null ? contentType.getValue() : entity.getContentType();

        return RequestBody.create(out.toByteArray(), type != null ? MediaType.parse(type) : null);
    }
}
