// Stand-in for Firebase Instance ID, which needs Google Play services: it hands out a push token
// that it makes once per process, which stands for one install here.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // Always succeeds, at once, with the same token, while the real task completes
        // asynchronously and can fail.
        return new Task<>(() -> token);
    }
}
