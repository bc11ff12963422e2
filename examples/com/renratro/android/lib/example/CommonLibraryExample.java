/*
 * Exercises the library in two parts. First, RestClient sends a GET and a POST to a loopback
 * HttpServer that echoes each request, and the test prints what a ResponseHandler makes of the
 * answers. Then a ConfigurationChangedHandler registered with ProviderManager is driven by running
 * ConfigurationChangedService on an intent carrying one change.
 */
package com.renratro.android.lib.example;

import android.content.Intent;

import com.renratro.android.lib.common.C;
import com.renratro.android.lib.common.configuration.ConfigurationChangedHandler;
import com.renratro.android.lib.common.configuration.ConfigurationChangedService;
import com.renratro.android.lib.common.configuration.ProviderManager;
import com.renratro.android.lib.common.http.ResponseHandler;
import com.renratro.android.lib.common.http.rest.RestClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;

/**
 * Run with: mvn -B test -Dtest=CommonLibraryExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CommonLibraryExample {

    @Test
    public void run() throws Exception {
        // A tiny server on loopback that echoes the method, path and body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path under the root reaches this handler, which answers with the method, the
        // request URI and the body joined by spaces; a POST to /items with body hello is answered
        // with POST /items hello.
        server.createContext("/", exchange -> {
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // Port 0 let the system choose a free port, so the URL is built from the port actually
        // bound.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items";

        RestClient client = new RestClient(RuntimeEnvironment.getApplication());
        // Turns each response into its status code and body text; for the echo above that gives
        // 200 POST /items hello.
        ResponseHandler<String> text = response -> response.code() + " " + response.body().string();
        try {
            System.out.println("GET answer: " + client.get(url, "page=1", null, text));
            System.out.println("POST answer: " + client.post(url, null, null, "hello", null, text));
        } finally {
            // In finally so the server stops even when a call throws.
            server.stop(0);
        }

        ConfigurationChangedHandler handler = (context, section, value0, value1) ->
                System.out.println("Changed " + section + ": " + value0 + " -> " + value1);
        ProviderManager.getInstance().register(C.id.ConfigurationChangedHandler,
                Collections.singletonList(handler));

        HashMap<String, String[]> changes = new HashMap<>();
        changes.put("theme", new String[] {"light", "dark"});
        // HashMap is Serializable, which is what lets the map travel as an intent extra.
        Intent intent = new Intent().putExtra(
                "com.renratro.android.lib.common.intent.configuration.extra.Changes", changes);
        Robolectric.buildIntentService(ConfigurationChangedService.class, intent).create().handleIntent();
    }
}
