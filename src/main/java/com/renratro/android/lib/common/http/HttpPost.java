/*
 * A POST request whose body comes from setEntity, or is empty.
 */
package com.renratro.android.lib.common.http;

public class HttpPost extends HttpEntityEnclosingRequestBase {

    public HttpPost(String uri) {
        super("POST", uri);
    }
}
