/*
 * Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult (Google's push service is not
 * served here). A plain stand-in holding the token FirebaseInstanceId made.
 */
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String mToken;

    InstanceIdResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
