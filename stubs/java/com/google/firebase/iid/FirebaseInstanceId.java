/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (Google's push service is not
 * served here). A plain stand-in: the token is made on this device, once per process, and handed
 * out through play-services-tasks' real Task.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final InstanceIdResult mResult = new InstanceIdResult(UUID.randomUUID().toString());

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(mResult);
    }
}
