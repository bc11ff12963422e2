/*
 * A PATCH request; without an entity HttpExecutor sends an empty body.
 */
package com.renratro.android.lib.common.http;

public class HttpPatch extends HttpEntityEnclosingRequestBase {

    public HttpPatch(String uri) {
        super("PATCH", uri);
    }
}
