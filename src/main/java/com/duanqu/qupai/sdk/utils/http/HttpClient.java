/*
 * Performs blocking HTTP GET requests and reports each outcome through a LoadListenner as well as
 * through the return value. Relative paths are appended to a fixed base URL. A 200 body is
 * returned and passed to onLoadEnd, while other statuses and IO errors call onLoadError with
 * Error_HTTP. setLoadListenner has to be called before get, because every branch of get calls the
 * listener.
 */
package com.duanqu.qupai.sdk.utils.http;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpClient {

    private static String BASE_URL = "http://cms.example/sdk-manager/sdk.do?";
    public LoadListenner loadListenner;
    public static final int Error_HTTP = 10065;
    private static String getAbsoluteUrl(String relativeUrl) {
        // Input whose trimmed form starts with "http" is returned untrimmed; anything else is
        // trimmed and appended, e.g. " action=list" becomes BASE_URL + "action=list".
        if (!relativeUrl.trim().startsWith("http"))
            return BASE_URL + relativeUrl.trim();
        else
            return relativeUrl;
    }

    public String get(String url) {
        // Stays empty unless a 200 body was read, so non-OK responses and failed requests return
        // "".
        String temp = "";
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpGet http=new HttpGet(getAbsoluteUrl(url));
                     HttpResponse response = client.execute(http);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Log.d("appinfo", "url" + url);
                 temp = EntityUtils.toString(response.getEntity());
                loadListenner.onLoadEnd(temp, response.getStatusLine().getStatusCode());
            } else {
                Log.d("appinfo", "url" + url);
                loadListenner.onLoadError(Error_HTTP, "");
            }
        } catch (IOException e) {
            loadListenner.onLoadError(Error_HTTP, temp);
            e.printStackTrace();
        } finally {
            // Each call creates its own client, and its connection manager is shut down on
            // success, error status and exception alike.
            client.getConnectionManager().shutdown();
        }

        return temp;
    }


    public interface LoadListenner{

        void onLoadEnd(Object object, int statusCode);
        void onLoadError(int errorCode, Object object);
    }

    public void setLoadListenner(LoadListenner loadListenner) {
        this.loadListenner = loadListenner;
    }
}
