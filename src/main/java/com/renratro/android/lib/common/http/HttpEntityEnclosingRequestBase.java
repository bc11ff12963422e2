package com.renratro.android.lib.common.http;

/**
 * A request that carries a body; HttpExecutor sends an empty one when the entity is null.
 */
public abstract class HttpEntityEnclosingRequestBase extends HttpRequestBase {

    private HttpEntity mEntity;

    protected HttpEntityEnclosingRequestBase(String method, String uri) {
        super(method, uri);
    }

    public HttpEntity getEntity() {
        return mEntity;
    }

    public void setEntity(HttpEntity entity) {
        mEntity = entity;
    }
}
