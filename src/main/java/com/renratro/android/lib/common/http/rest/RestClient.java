/*
 * Wraps an HttpExecutor in one call per HTTP method. Each verb method funnels through execute,
 * which builds the request with createHttpRequest and hands it to the executor together with a
 * ResponseHandler that turns the response into the return value. Building a request appends any
 * query string to the path and picks the request class from the method name. A body is attached
 * only to request types that enclose an entity, encoded through a RequestHandler or as a string
 * and gzipped when the headers ask for it. Caller headers are applied last.
 */
package com.renratro.android.lib.common.http.rest;

import android.content.Context;
import android.net.Uri;

import com.renratro.android.lib.common.http.ByteArrayEntity;
import com.renratro.android.lib.common.http.Header;
import com.renratro.android.lib.common.http.HttpDelete;
import com.renratro.android.lib.common.http.HttpEntity;
import com.renratro.android.lib.common.http.HttpEntityEnclosingRequestBase;
import com.renratro.android.lib.common.http.HttpExecutor;
import com.renratro.android.lib.common.http.HttpGet;
import com.renratro.android.lib.common.http.HttpHead;
import com.renratro.android.lib.common.http.HttpPatch;
import com.renratro.android.lib.common.http.HttpPost;
import com.renratro.android.lib.common.http.HttpPut;
import com.renratro.android.lib.common.http.HttpRequestBase;
import com.renratro.android.lib.common.http.ResponseHandler;
import com.renratro.android.lib.common.http.StringEntity;
import com.renratro.android.lib.common.util.Headers;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

public class RestClient {

    /**
     * Only the application context is stored, so the client does not hold a reference to a
     * shorter-lived component such as an activity. The field is protected so subclasses can use
     * it.
     */
    protected final Context mContext;
    /**
     * One executor serves every request made through this client.
     */
    private HttpExecutor mHttpExecutor;

    public RestClient(Context context) {

        this(context, new HttpExecutor());
    }

    public RestClient(Context context, HttpExecutor client) {

        // The context must not be null, because getApplicationContext is called on it directly.
        mContext = context.getApplicationContext();
        mHttpExecutor = client;
    }

    public <TReq, TRes> TRes post(String path,
                                  String queryString,
                                  List<Header> headers,
                                  TReq data,
                                  RequestHandler<TReq> requestHandler,
                                  ResponseHandler<TRes> responseHandler) throws IOException {

        return execute("POST", path, queryString, headers, data, requestHandler, responseHandler);
    }

    public <TReq, TRes> TRes put(String path,
                                 String queryString,
                                 List<Header> headers,
                                 TReq data,
                                 RequestHandler<TReq> requestHandler,
                                 ResponseHandler<TRes> responseHandler) throws IOException {

        return execute("PUT", path, queryString, headers, data, requestHandler, responseHandler);
    }

    public <TReq, TRes> TRes patch(String path,
                                   String queryString,
                                   List<Header> headers,
                                   TReq data,
                                   RequestHandler<TReq> requestHandler,
                                   ResponseHandler<TRes> responseHandler) throws IOException {

        return execute("PATCH", path, queryString, headers, data, requestHandler, responseHandler);
    }

    public <TRes> TRes delete(String path,
                              String queryString,
                              List<Header> headers,
                              ResponseHandler<TRes> responseHandler) throws IOException {

        // DELETE, GET and HEAD never send a body: both data and requestHandler are passed as null.
        return execute("DELETE", path, queryString, headers, null, null, responseHandler);
    }

    public <TRes> TRes delete(String path,
                              List<Header> headers,
                              ResponseHandler<TRes> responseHandler) throws IOException {

        // This overload passes a null query string, so the path is used exactly as given.
        return execute("DELETE", path, null, headers, null, null, responseHandler);
    }

    public <TRes> TRes get(String path,
                           String queryString,
                           List<Header> headers,
                           ResponseHandler<TRes> responseHandler) throws IOException {

        return execute("GET", path, queryString, headers, null, null, responseHandler);
    }

    public <TRes> TRes head(String path,
                            String queryString,
                            List<Header> headers,
                            ResponseHandler<TRes> responseHandler) throws IOException {

        return execute("HEAD", path, queryString, headers, null, null, responseHandler);
    }

    /**
     * This is the single point every verb method goes through, and it is protected so subclasses
     * can change how requests are built or sent. IOException from building or sending propagates
     * to the caller.
     */
    protected <TReq, TRes> TRes execute(String method,
                                        String path,
                                        String queryString,
                                        List<Header> headers,
                                        TReq data,
                                        RequestHandler<TReq> requestHandler,
                                        ResponseHandler<TRes> responseHandler) throws IOException {

        HttpRequestBase httpRequest = createHttpRequest(
                method,
                path,
                queryString,
                headers,
                data,
                requestHandler);

        return mHttpExecutor.execute(httpRequest, responseHandler);
    }

    private <T> HttpRequestBase createHttpRequest(String method,
                                                  String path,
                                                  String queryString,
                                                  List<Header> headers,
                                                  T data,
                                                  RequestHandler<T> requestHandler) throws IOException {

        // The query string is appended exactly as given, without encoding. For example, /items
        // with a=2 becomes /items?a=2, and /items?x=1 with a=2 becomes /items?x=1&a=2.
        if (queryString != null) {

            String join;
            // Uri.parse reports an existing query, which decides whether the new part joins with &
            // or starts with ?.
            if (Uri.parse(path).getQuery() != null) {

                join = "&";
            } else {

                join = "?";
            }

            // Locale.US keeps the formatting independent of the device locale.
            path = String.format(Locale.US, "%s%s%s", path, join, queryString);
        }

        HttpRequestBase httpRequest;

        // The method name must match one of these uppercase strings exactly, so get or any unknown
        // name throws IllegalArgumentException before anything is sent.
        switch (method) {

            case "GET":
                httpRequest = new HttpGet(path);
                break;

            case "POST":
                httpRequest = new HttpPost(path);
                break;

            case "PATCH":
                httpRequest = new HttpPatch(path);
                break;

            case "PUT":
                httpRequest = new HttpPut(path);
                break;

            case "DELETE":
                httpRequest = new HttpDelete(path);
                break;

            case "HEAD":
                httpRequest = new HttpHead(path);
                break;

            default:
                throw new IllegalArgumentException("Unexpected HttpMethod: " + method);
        }

        // Data is ignored for request types that cannot hold a body, and for a null data value no
        // entity is set at all.
        if (httpRequest instanceof HttpEntityEnclosingRequestBase && data != null) {

            HttpEntityEnclosingRequestBase requestWithData = (HttpEntityEnclosingRequestBase) httpRequest;
            HttpEntity entity = null;

            // A supplied RequestHandler takes precedence over the String case. Data that is not a
            // String and has no handler leaves entity null, so setEntity is called with null.
            if (requestHandler != null) {
                entity = new RequestHandlerEntity<T>(data, requestHandler);
            } else if (data instanceof String) {

                String stringData = (String) data;

                try {

                    entity = new StringEntity(stringData);

                } catch (UnsupportedEncodingException uee) {

                    // When StringEntity reports an unsupported encoding, the string is sent as
                    // bytes in the platform default charset instead.
                    entity = new ByteArrayEntity(stringData.getBytes());
                }
            }

            // if gzip encoding try gzipping the data
            if (entity != null) {
                Header contentEncoding = Headers.getFirstHeader(headers, "Content-Encoding");
                // Only the first Content-Encoding header is checked, and only the value gzip, in
                // any letter case, wraps the body. That header is still sent with the request.
                if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.getValue())) {
                    entity = new GzipEntity(entity);
                }
            }

            requestWithData.setEntity(entity);
        }

        // add any headers to request--after entity for any header overrides
        // (such as content-type)
        if (headers != null) {
            for (Header header : headers) {
                // Headers are applied in list order after the entity is set, so a Content-Type
                // given here is applied after any default from the entity; a null list adds none.
                httpRequest.setHeader(header);
            }
        }

        return httpRequest;
    }
}
