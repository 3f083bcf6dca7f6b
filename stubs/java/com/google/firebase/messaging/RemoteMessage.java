/*
 * Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage (Google's push service is not
 * served here). A plain stand-in: a sender and a data map, made by the host.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String mFrom;
    private final Map<String, String> mData;

    public RemoteMessage(String from, Map<String, String> data) {
        mFrom = from;
        mData = data;
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
