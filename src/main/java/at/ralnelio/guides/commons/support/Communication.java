/*
 * Performs blocking HTTP GET requests and returns the response body as one string, with optional
 * Basic authentication and an optional Listener. The Listener is told before the request is sent,
 * then either on a 200 status or on failure. The body is read through streamToString, which drops
 * line breaks. isOnline separately checks whether the device has an active network.
 */
package at.ralnelio.guides.commons.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import net.iharder.Base64;

public class Communication {
    /**
     * Sixty seconds (1000 * 60 ms), used as both the read and the connection timeout by the
     * two-argument overload.
     */
    private static final int CONNECTION_TIMEOUT_MILLIS = 1000 * 60;

    public static String getRequest(URI uri, String user) throws Exception {
        return getRequest(uri, user, CONNECTION_TIMEOUT_MILLIS, CONNECTION_TIMEOUT_MILLIS, null);
    }

    public static String getRequest(URI uri, String user, int readTimeout, int connectionTimeout, Listener listener) throws Exception {
        HttpClient httpclient = new DefaultHttpClient();
        // Both values are in milliseconds: the socket timeout limits waiting for data, and the
        // connection timeout limits setting up the connection.
        httpclient.getParams().setParameter("http.socket.timeout", readTimeout);
        httpclient.getParams().setParameter("http.connection.timeout", connectionTimeout);

        // Prepare a request object
        HttpGet httpGet = new HttpGet(uri);
        if (user != null) {
            // The user string is encoded as given, so it must already hold the "name:password"
            // pair that Basic authentication expects; the bytes use the platform default charset.
            httpGet.setHeader("Authorization", "Basic " + Base64.encodeBytes(user.getBytes()));
        }

        // Execute the request
        if (listener != null) listener.onConnecting(httpGet);
        HttpResponse response = httpclient.execute(httpGet);

        // Examine the response status
        final String result;
        // Any status other than 200, including other 2xx codes, counts as failure. The listener
        // gets the code and reason, then an Exception such as "404: Not Found" is thrown.
        if (!httpGet.isAborted() && response.getStatusLine().getStatusCode() == 200) {
            if (listener != null) listener.onConnected();
            HttpEntity entityResponse = response.getEntity();
            if (entityResponse != null) {
                final InputStream inputStream = entityResponse.getContent();
                // Read response to string
                result = streamToString(inputStream, null);
                inputStream.close();
            } else {
                // A 200 response without an entity returns null rather than an empty string.
                result = null;
            }
        } else {
            if (listener != null) listener.onConnectionFailed(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
            throw new Exception(response.getStatusLine().getStatusCode() + ": " + response.getStatusLine().getReasonPhrase());
        }

        return result;
    }

    // Reads all lines and joins them without line separators
    public static String streamToString(InputStream inputStream, String encoding) throws IOException {
        BufferedReader reader;

        if (encoding == null) {
            reader = new BufferedReader(new InputStreamReader(inputStream));
        } else {
            reader = new BufferedReader(new InputStreamReader(inputStream, encoding));
        }
        final StringBuilder stringBuilder = new StringBuilder();

        String line = null;
        // An empty stream never enters the loop, so the result is "".
        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line);
        }

        return stringBuilder.toString();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // This is also true while the connection is still being set up, and false when there is no
        // active network.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }


    //region == LISTENER ==

    public interface Listener {
        /**
         * The request is handed over before it is executed; if it is aborted, the response is
         * handled as a failure.
         */
        void onConnecting(HttpRequestBase httpRequest);

        void onConnected();

        void onConnectionFailed(int statusCode, String reason);
    }
//endregion
}
