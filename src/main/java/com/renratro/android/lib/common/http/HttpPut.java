/*
 * A PUT request; a null entity is sent as an empty body.
 */
package com.renratro.android.lib.common.http;

public class HttpPut extends HttpEntityEnclosingRequestBase {

    public HttpPut(String uri) {
        super("PUT", uri);
    }
}
