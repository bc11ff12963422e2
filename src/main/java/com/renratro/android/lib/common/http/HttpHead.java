/*
 * A HEAD request with no entity, so it is sent without a body.
 */
package com.renratro.android.lib.common.http;

public class HttpHead extends HttpRequestBase {

    public HttpHead(String uri) {
        super("HEAD", uri);
    }
}
