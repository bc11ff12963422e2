/*
 * Checks RestClient against a JDK HttpServer on a free loopback port. The server's one handler
 * stores the method, path with query, X-Caller, Content-Type and body of each request in mSeen,
 * ungzipping the body when the request says gzip, and answers 201 with the text "answer". Each
 * test calls RestClient, then compares its result, formatted by ANSWER, and mSeen with expected
 * strings.
 */
package com.renratro.android.lib.common.http.rest;

import static org.junit.Assert.assertEquals;

import com.renratro.android.lib.common.http.Header;
import com.renratro.android.lib.common.http.ResponseHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    /**
     * Turns a response into code:body, so the server's reply reads "201:answer".
     */
    private static final ResponseHandler<String> ANSWER = r -> r.code() + ":" + r.body().string();

    private HttpServer mServer;
    private String mUrl;
    private RestClient mClient;
    // What the server saw: method, path with query, X-Caller, Content-Type, body.
    private volatile String mSeen;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; mUrl is built from the port actually bound.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::answer);
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mClient = new RestClient(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        // Compared ignoring case because one test sends GZIP in upper case.
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        mSeen = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                + exchange.getRequestHeaders().getFirst("X-Caller") + " "
                + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        byte[] answer = "answer".getBytes(StandardCharsets.UTF_8);
        // The answer's length is sent up front, and closing the body stream in try-with-resources
        // ends the exchange.
        exchange.sendResponseHeaders(201, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    @Test
    public void postSendsQueryHeadersAndBodyAndReturnsTheAnswer() throws IOException {
        // The query is appended with & because the URL already has ?x=1, the lower-case
        // content-type header reaches the server as Content-Type, and the UTF-8 body é
        // round-trips.
        String answer = mClient.post(mUrl + "/a?x=1", "y=2",
                Arrays.asList(new Header("X-Caller", "c"), new Header("content-type", "text/x-a")),
                "hé", null, ANSWER);

        assertEquals("201:answer", answer);
        assertEquals("POST /a?x=1&y=2 c text/x-a hé", mSeen);
    }

    @Test
    public void getJoinsQueryWithQuestionMarkAndDropsBody() throws IOException {
        // A GET takes its query after ? and drops the string body, so the server sees no
        // Content-Type and an empty body, hence the trailing space.
        mClient.execute("GET", mUrl + "/a", "y=2", null, "data", null, ANSWER);

        assertEquals("GET /a?y=2 null null ", mSeen);
    }

    @Test
    public void requestHandlerWinsOverStringAndGzipsWhenAsked() throws IOException {
        RequestHandler<String> handler = new RequestHandler<String>() {
            @Override
            public String getContentType() {
                return "text/x-h";
            }

            @Override
            public void write(String data, OutputStream out) throws IOException {
                out.write(("handled " + data).getBytes(StandardCharsets.UTF_8));
            }
        };

        // The handler's content type and output replace the plain string body; with the GZIP
        // header the body is expected to arrive gzipped, which the server undoes.
        mClient.put(mUrl + "/b", null, Arrays.asList(new Header("content-encoding", "GZIP")),
                "data", handler, ANSWER);

        assertEquals("PUT /b null text/x-h handled data", mSeen);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownMethodIsRejected() throws IOException {
        // Method names are case-sensitive: lower-case get is expected to throw
        // IllegalArgumentException.
        mClient.execute("get", mUrl, null, null, null, null, ANSWER);
    }
}
