/*
 * Tests how EvrevikAPI handles raw HTTP answers, using a throwaway JDK HttpServer on the port in
 * the evrevik.api.url setting, so EvrevikAPI reaches it. The server records each request's
 * Content-Type and body. It answers paths ending in /gateway with a 502 HTML page and all others
 * with 204 No Content. The test checks that a 502 becomes an exception, that an empty 204 reads as
 * an empty string, and how a POST form body is encoded.
 */
package com.evrevik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evrevik.AppTestCase;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** EvrevikAPI against answers that the stub API server never gives, as a proxy or another server may. */
@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {

    @Test
    public void errorsWithoutJsonAnswersWithoutBodyAndFormBodies() throws Exception {
        List<String> received = new ArrayList<>();
        // serverPort sets evrevik.api.url if no earlier test did, and this server takes that port
        // in place of the stub server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", AppTestCase.serverPort()), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (exchange.getRequestURI().getPath().endsWith("/gateway")) {
                // A proxy's error page: no JSON and no Content-Type.
                byte[] page = "<h1>Bad Gateway</h1>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(502, page.length);
                exchange.getResponseBody().write(page);
            } else {
                // A length of -1 tells the JDK server to send no body at all.
                exchange.sendResponseHeaders(204, -1);
            }
            exchange.close();
        });
        server.start();
        // The locale is sent with requests as locale_ios, as the form body checked below shows;
        // fixing it keeps that value at en_US.
        EvrevikAPI.locale = Locale.US;
        try {
            // Both GET overloads, without and with a null parameter list, must turn the 502 into
            // an exception carrying the status 502 and the message "Bad Gateway".
            for (int overload = 0; overload < 2; overload++) {
                try {
                    if (overload == 0) {
                        EvrevikAPI.execute(EvrevikAPI.HttpMethod.GET, "/gateway");
                    } else {
                        EvrevikAPI.execute(EvrevikAPI.HttpMethod.GET, "/gateway", (List<NameValuePair>) null);
                    }
                    fail("no error");
                } catch (EvrevikAPI.Exception e) {
                    assertEquals("502 Bad Gateway", e.getHttpErrorCode() + " " + e.getMessage());
                }
            }
            // A 204 with no body comes back as an empty string, not an error.
            assertEquals("", EvrevikAPI.execute(EvrevikAPI.HttpMethod.DELETE, "/events/1/kiks/2"));

            List<NameValuePair> pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair("username", "Zoë"));
            EvrevikAPI.execute(EvrevikAPI.HttpMethod.POST, "/users/signupManual", pairs);
            // The form body is UTF-8 and percent-encoded, so "Zoë" becomes Zo%C3%AB, and the
            // locale pair follows the caller's pairs.
            assertEquals("application/x-www-form-urlencoded; charset=UTF-8 username=Zo%C3%AB&locale_ios=en_US",
                    received.get(received.size() - 1));
        } finally {
            // Stopping with no delay frees the port right away.
            server.stop(0);
        }
    }
}
