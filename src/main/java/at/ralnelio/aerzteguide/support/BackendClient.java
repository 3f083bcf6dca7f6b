package at.ralnelio.aerzteguide.support;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * Client of the app backend (the one FcmSupport registers with).
 */
public class BackendClient {

    public static final String BASE_URL = "http://push.example:8080/aerztefuehrerapp_backend/";

    private static final BackendClient sAsync = new BackendClient();

    private final AsyncHttpClient mClient = new AsyncHttpClient();

    /**
     * The shared asynchronous client.
     */
    public static BackendClient async() {
        return sAsync;
    }

    /**
     * Posts params to BASE_URL + path; handler receives the response.
     */
    public void post(String path, RequestParams params, ResponseHandlerInterface handler) {
        mClient.post(BASE_URL + path, params, handler);
    }
}
