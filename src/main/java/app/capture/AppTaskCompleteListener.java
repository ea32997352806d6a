/*
 * Records the results of asynchronous Play services tasks in the private "obletro" preferences,
 * with an action code picking the meaning. Code 0 expects a task whose result is a token string
 * and hands it to registration on success. Code 1 and any other code store whether a topic
 * subscription succeeded, each under its own boolean key.
 */
package app.capture;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import core.AppServices;
import online.obletro.lite.ObleTroApp;

public final class AppTaskCompleteListener implements OnCompleteListener {

    public final int action;
    public final ObleTroApp app;

    public AppTaskCompleteListener(ObleTroApp app, int action) {
        this.action = action;
        this.app = app;
    }

    @Override
    public final void onComplete(Task task) {
        switch (this.action) {
            case 0:
                if (task.isSuccessful()) {
                    // getResult is read only after isSuccessful is true, because reading it on a
                    // failed task throws.
                    AppServices.registerFcmToken(this.app, (String) task.getResult(), "init");
                    return;
                } else {
                    // On failure the stored hash is blanked and the registered flag cleared. Later
                    // reads then see no registered token and a failure status rather than an
                    // earlier success.
                    this.app.getSharedPreferences("obletro", Context.MODE_PRIVATE).edit().putString("fcm_token_hash", "").putBoolean("fcm_token_registered_ok", false).putString("fcm_token_register_status", "token_task_failed").apply();
                    return;
                }
            case 1:
                this.app.getSharedPreferences("obletro", Context.MODE_PRIVATE).edit().putBoolean("fcm_topic_updates_subscribed", task.isSuccessful()).apply();
                return;
            default:
                this.app.getSharedPreferences("obletro", Context.MODE_PRIVATE).edit().putBoolean("fcm_topic_custom_subscribed", task.isSuccessful()).apply();
                return;
        }
    }
}
