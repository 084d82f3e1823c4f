// UpYun uploader replacement: sends a file's bytes to the replacement server's /stub/upload with the upload secret.
package com.d.a;

import com.upyun.exception.UpYunException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class a_2 {
    /** Uploads the file at path, signed with the secret the API handed out; returns the address it is served at. */
    public static String a(String policy, String signature, String bucket, String path) throws UpYunException {
        String base = System.getProperty("cybevik.api.base", "http://app.api.example");
        File file = new File(path);
        try {
            URL url = new URL(base + "/stub/upload?name=" + URLEncoder.encode(file.getName(), "UTF-8")
                    + "&secret=" + URLEncoder.encode(signature == null ? "" : signature, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                copy(in, out);
            }
            int code = connection.getResponseCode();
            InputStream answer = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (answer != null) copy(answer, body);
            connection.disconnect();
            if (code != 200) throw new UpYunException(code, body.toString("UTF-8"));
            return new org.json.JSONObject(body.toString("UTF-8")).optString("url", null);
        } catch (IOException | org.json.JSONException e) {
            throw new UpYunException(-1, e.toString());
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
    }
}
