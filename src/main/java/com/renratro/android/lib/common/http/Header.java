/*
 * An immutable header name and value; HttpRequestBase and Headers compare names ignoring letter
 * case.
 */
package com.renratro.android.lib.common.http;

public class Header {

    private final String mName;
    private final String mValue;

    public Header(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
