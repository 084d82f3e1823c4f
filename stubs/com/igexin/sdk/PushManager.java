// Stand-in for the getui push client: it registers with the replacement server for a client id, polls for the payloads queued for that id, and hands both to the app's push receiver.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class PushManager {
    /**
     * The broadcast, to this app only, that carries a "clientid" or a "payload" extra.
     */
    public static final String ACTION = "com.igexin.sdk.action.PUSH";
    private static final long POLL_MS = 2000;
    private static final long RETRY_MS = 5000;

    private static PushManager instance;
    private volatile Context context;
    private Thread worker;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public synchronized void initialize(Context context) {
        this.context = context.getApplicationContext();
        if (worker == null) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    work();
                }
            }, "push-client");
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void work() {
        String clientId = null;
        while (true) {
            // The server address is read from the cybevik.api.base system property on every pass,
            // and the client id is registered only once. Unlike the getui SDK, which gets its
            // pushes from getui's own service, this polls that server every two seconds and waits
            // five seconds after any failure.
            String base = System.getProperty("cybevik.api.base", "http://app.api.example");
            try {
                if (clientId == null) {
                    clientId = new JSONObject(request("POST", base + "/stub/push/register"))
                            .getString("clientId");
                    deliver("clientid", clientId);
                }
                JSONArray payloads = new JSONObject(request("GET", base + "/stub/push/poll?clientId="
                        + URLEncoder.encode(clientId, "UTF-8"))).getJSONArray("payloads");
                for (int i = 0; i < payloads.length(); i++) {
                    deliver("payload", payloads.getString(i));
                }
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                try {
                    Thread.sleep(RETRY_MS);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
    }

    private static String request(String method, String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        if ("POST".equals(method)) {
            connection.setDoOutput(true);
            connection.getOutputStream().close();
        }
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
            connection.disconnect();
        }
    }

    private void deliver(final String key, final String value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Context app = context;
                app.sendBroadcast(new Intent(ACTION).setPackage(app.getPackageName()).putExtra(key, value));
            }
        });
    }
}
