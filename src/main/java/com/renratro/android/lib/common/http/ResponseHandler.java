package com.renratro.android.lib.common.http;

import java.io.IOException;

import okhttp3.Response;

/**
 * Turns a response into a result. The response is closed after handleResponse returns.
 */
public interface ResponseHandler<T> {

    T handleResponse(Response response) throws IOException;
}
