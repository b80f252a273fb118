package com.obromex.dd.networking;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.obromex.dd.UBIApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The app's one way to the server: the session's "url" preference plus a path, with the session's
 * "auth_key" in the X-Auth-Key header. Bodies and answers are JSON (Gson). An answer outside 2xx
 * throws an IOException, so the request that made the call fails.
 */
public final class ServerClient {
    public static final Gson GSON = new Gson();

    private ServerClient() {
    }

    /** Sends a JSON body (null for none) and parses the answer into type. */
    public static <T> T call(String method, String path, Object body, Class<T> type) throws IOException {
        return call(UBIApplication.getPreferences(), method, path, body, type);
    }

    public static <T> T call(SharedPreferences session, String method, String path, Object body, Class<T> type)
            throws IOException {
        byte[] json = body == null ? null : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        return GSON.fromJson(send(session, method, path, json, "application/json"), type);
    }

    /** Sends raw bytes (null for none) and returns the answer's text. */
    public static String send(String method, String path, byte[] body, String contentType) throws IOException {
        return send(UBIApplication.getPreferences(), method, path, body, contentType);
    }

    public static String send(SharedPreferences session, String method, String path, byte[] body,
                              String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(session.getString("url", "") + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("X-Auth-Key", session.getString("auth_key", ""));
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + method + " " + path + ": "
                        + read(connection.getErrorStream()));
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
