package com.renratro.android.lib.common.http;

import java.util.ArrayList;
import java.util.List;

/**
 * A request to a full URL with a method and headers.
 */
public abstract class HttpRequestBase {

    private final String mMethod;
    private final String mUri;
    private final List<Header> mHeaders = new ArrayList<>();

    protected HttpRequestBase(String method, String uri) {
        mMethod = method;
        mUri = uri;
    }

    public String getMethod() {
        return mMethod;
    }

    public String getUri() {
        return mUri;
    }

    public List<Header> getHeaders() {
        return mHeaders;
    }

    /**
     * Replaces every header of the same name, in any letter case, with this one.
     */
    public void setHeader(Header header) {
        for (int i = mHeaders.size() - 1; i >= 0; i--) {
            if (mHeaders.get(i).getName().equalsIgnoreCase(header.getName())) {
                mHeaders.remove(i);
            }
        }
        mHeaders.add(header);
    }
}
