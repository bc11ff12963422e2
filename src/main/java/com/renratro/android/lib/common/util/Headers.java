package com.renratro.android.lib.common.util;

import com.renratro.android.lib.common.http.Header;

import java.util.List;

public final class Headers {

    /**
     * Returns the first header whose name matches in any letter case, or null; a null list has
     * no headers.
     */
    public static Header getFirstHeader(List<Header> headers, String name) {
        if (headers != null) {
            for (Header header : headers) {
                if (header.getName().equalsIgnoreCase(name)) {
                    return header;
                }
            }
        }
        return null;
    }
}
