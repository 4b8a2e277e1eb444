package com.galvonex.keelungtruck;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens a URL and reads its whole reply. Any failure (bad URL, no connection, a status other than
 * 200) throws, so callers treat an exception as "no connection".
 */
public class SSLSelfSender {

    public StringBuilder send(Context context, String url) throws Exception {
        StringBuilder sb = new StringBuilder();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new Exception("HTTP " + conn.getResponseCode());
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String data;
        while ((data = reader.readLine()) != null) {
            sb.append(data);
        }
        reader.close();
        return sb;
    }
}
