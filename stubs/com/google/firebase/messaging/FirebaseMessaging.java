/*
 * Plain stand-in for Firebase Cloud Messaging (push messaging is not rebuilt here): it records the
 * topics the app subscribes to, and getSubscribedTopics lets a check read them.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return FirebaseApp.getInstance().get(FirebaseMessaging.class, FirebaseMessaging::new);
    }

    /**
     * Records the topic only and returns a finished task, unlike Firebase's asynchronous server
     * subscription.
     */
    public synchronized Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public synchronized Set<String> getSubscribedTopics() {
        return new LinkedHashSet<>(topics);
    }
}
