/*
 * Stand-in for evolaris' evolaris.platform.android.HttpCommunication (not served anywhere). A small
 * working replacement of postRequest.
 */
package evolaris.platform.android;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpCommunication {

    /**
     * Posts the key/value pairs (key1, value1, key2, value2, ...) as one JSON object.
     *
     * @throws IOException when the request fails or the response code is not 2xx
     */
    public static void postRequest(String url, String... keysAndValues) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2)
                json.put(keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) throw new IOException("POST " + url + ": HTTP " + code);
        } finally {
            connection.disconnect();
        }
    }
}
