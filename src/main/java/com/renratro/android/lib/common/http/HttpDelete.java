/*
 * A DELETE request; it has no entity, so HttpExecutor sends no body.
 */
package com.renratro.android.lib.common.http;

public class HttpDelete extends HttpRequestBase {

    public HttpDelete(String uri) {
        super("DELETE", uri);
    }
}
