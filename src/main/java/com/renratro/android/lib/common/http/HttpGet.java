/*
 * A GET request with no entity; HttpExecutor passes a null body.
 */
package com.renratro.android.lib.common.http;

public class HttpGet extends HttpRequestBase {

    public HttpGet(String uri) {
        super("GET", uri);
    }
}
