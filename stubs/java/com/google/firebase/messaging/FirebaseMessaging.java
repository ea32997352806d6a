/*
 * STAND-IN for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessaging), only
 * the members the app calls: getInstance(), getToken(), subscribeToTopic(). The real library needs
 * Google Play services and a Firebase project; here the token is a random id kept in preferences
 * and every subscription succeeds. Results come as real play-services-tasks Tasks.
 */
package com.google.firebase.messaging;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

/**
 * A UUID without its dashes, 32 hex digits, kept until app data is cleared, unlike real tokens,
 * which Firebase servers issue and may rotate.
 */
public final class FirebaseMessaging {

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** The real library finds the application by itself; this one asks the running process. */
    public static FirebaseMessaging getInstance() {
        try {
            return new FirebaseMessaging((Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application", e);
        }
    }

    public Task<String> getToken() {
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        String token = prefs.getString("stand_in_token", "");
        if (token == null || token.isEmpty()) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("stand_in_token", token).apply();
        }
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.setResult(token);
        return source.getTask();
    }

    /**
     * The topic is ignored and nothing is sent, whereas the real call registers it with Firebase.
     */
    public Task<Void> subscribeToTopic(String topic) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
