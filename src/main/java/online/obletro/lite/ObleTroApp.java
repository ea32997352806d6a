/*
 * Sets up push messaging at launch: the token fetch and the topic subscriptions run
 * asynchronously, each reporting to an AppTaskCompleteListener tagged 0, 1 or 2. Pending feedback
 * is flushed on a named background thread.
 */
package online.obletro.lite;

import android.app.Application;

import app.capture.AppTaskCompleteListener;
import app.feedback.FeedbackSupport;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Gets the push token and subscribes the update topics at start; the results land in
 * AppTaskCompleteListener. Feedback that could not be sent earlier is retried off the main thread.
 */
public final class ObleTroApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.getToken().addOnCompleteListener(new AppTaskCompleteListener(this, 0));
        messaging.subscribeToTopic("updates").addOnCompleteListener(new AppTaskCompleteListener(this, 1));
        // The optional topic is trimmed before use; a blank or whitespace-only value skips the
        // third subscription.
        String topic = getSharedPreferences("obletro", MODE_PRIVATE).getString("fcm_custom_topic", "");
        if (topic != null && !topic.trim().isEmpty()) {
            messaging.subscribeToTopic(topic.trim()).addOnCompleteListener(new AppTaskCompleteListener(this, 2));
        }
        // Runs off the main thread so onCreate returns without waiting for the flush.
        new Thread(() -> FeedbackSupport.flushPendingFeedback(this), "obletro-feedback-flush").start();
    }
}
