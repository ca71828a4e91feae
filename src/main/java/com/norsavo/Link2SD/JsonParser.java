/*
 * Opens a connection to the given URL and reads the whole response body into memory in 4 KB
 * chunks. It then decodes the body as UTF-8 and parses it as one JSON object, which it returns.
 * The nested finally blocks release resources in reverse order: the stream is closed first and the
 * connection then disconnected, even when reading or parsing throws.
 */
package com.norsavo.Link2SD;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a JSON object over HTTP GET. The timeouts bound how long the config dialog can stay up.
 */
class JsonParser {

    /**
     * Each timeout is applied on its own, to connecting and to every single read, so a slow but
     * steady response can take longer than 15 s in total.
     */
    static final int TIMEOUT_MS = 15000;

    public JSONObject getJSONFromUrl(String url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                return new JSONObject(body.toString("UTF-8"));
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
