/*
 * Tracks whether a user is signed in through the shared FirebaseAuth instance, and reopens a
 * screen after an anonymous sign-in.
 */
package cc.seltavik.com.chefchili.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;

/**
 * The sign-in session. state is 0 when no user is signed in, 1 otherwise.
 */
public class SessionUtils {
    public static int state;

    public static void refresh() {
        state = FirebaseAuth.getInstance().getCurrentUser() == null ? 0 : 1;
    }

    /** Signs in anonymously, then opens the screen again. */
    public static void restart(Activity activity) {
        Context context = activity.getApplicationContext();
        // NEW_TASK is needed because the start goes through the application context rather than
        // the activity. The screen opens only when the anonymous sign-in succeeds, because no
        // failure listener is attached, so a failed sign-in starts nothing.
        Intent intent = new Intent(context, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        FirebaseAuth.getInstance().signInAnonymously().addOnSuccessListener(result -> context.startActivity(intent));
    }
}
