/*
 * Sends one JSON body by POST and parses the reply, with 15 s connect and read timeouts, a UTF-8
 * body, and the connection disconnected in finally on every path. Network failures, timeouts and a
 * 200 reply that is not a JSON object reach the caller as exceptions, while any other status gives
 * null.
 */
package com.vivo.vcodeimpl.net;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts JSON to the analytics backend.
 */
public class HttpPoster {
    /**
     * @return the JSON answer of an HTTP 200, or null for any other status
     */
    public static JSONObject postJson(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            // Closing the stream ends the request body before the status is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Any status but 200, including other 2xx codes such as 204, returns null without
            // reading the reply body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                // read gives -1 at end of stream; each chunk of up to 4096 bytes is appended.
                while ((read = in.read(buffer)) != -1) {
                    answer.write(buffer, 0, read);
                }
            }
            // The whole reply is decoded as UTF-8 whatever charset the server names.
            return new JSONObject(new String(answer.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            conn.disconnect();
        }
    }
}
