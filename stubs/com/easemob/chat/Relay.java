// Chat replacement: HTTP calls to the replacement server's chat relay and file upload.
package com.easemob.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

class Relay {
    /** An answer other than 2xx, with the server's error text. */
    static class RelayException extends IOException {
        final int code;

        RelayException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static String base() {
        return System.getProperty("cybevik.api.base", "http://app.api.example");
    }

    static String enc(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Posts a form made of name, value pairs. */
    static JSONObject post(String path, String... form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            if (i > 0) body.append('&');
            body.append(enc(form[i])).append('=').append(enc(form[i + 1]));
        }
        return call(path, "application/x-www-form-urlencoded", body.toString().getBytes("UTF-8"));
    }

    static JSONObject get(String pathAndQuery) throws IOException {
        return call(pathAndQuery, null, null);
    }

    /** Sends a file's bytes to the upload relay and returns the address it is served at. */
    static String upload(String path) throws IOException {
        File file = new File(path);
        byte[] bytes;
        try (InputStream in = new FileInputStream(file)) {
            bytes = readAll(in);
        }
        JSONObject answer = call("/stub/upload?name=" + enc(file.getName()) + "&secret=media",
                "application/octet-stream", bytes);
        return answer.optString("url");
    }

    static void download(String url, File to) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
            out.write(readAll(in));
        } finally {
            connection.disconnect();
        }
    }

    private static JSONObject call(String path, String type, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base() + path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : new String(readAll(in), "UTF-8");
            JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                json = new JSONObject();
            }
            if (code >= 300) throw new RelayException(code, json.optString("error", "HTTP " + code));
            return json;
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
