/*
 * Base class for app tests. Before each test it registers the image loader's provider. It seeds
 * communities, messages and follow requests through the same FirebaseFirestore and FirebaseAuth
 * instances the app reads, so screens started afterwards see that data. Helpers that start screens
 * or deliver results call settle, so a test can inspect the screen as soon as they return.
 */
package cc.seltavik.com.chefchili;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Runs the app under Robolectric; writes to the server stand-in and waits for the app's work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Fixed once when the class loads, so all seeded times in a run share one base. Community
     * creation times sit 100 seconds before it.
     */
    protected static final long NOW = System.currentTimeMillis();

    /** Starts the manifest's content provider, as the device does when the app starts. */
    @Before
    public void startProviders() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.ma.cc.salad.com.squareup.picasso");
    }

    /** Runs the main thread until the worker threads' posts have been handled. */
    protected static void settle() {
        // Forty rounds of idle plus a 5 ms sleep give background work roughly 200 ms to post back.
        // Anything posted later is left unhandled when settle returns.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of cutting the wait short silently.
                throw new AssertionError(e);
            }
        }
    }

    protected static String signIn(String email) {
        // Every account signs in with the same password. The uid of whoever is current afterwards
        // is returned, for use in memberIds and follow requests.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret");
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    protected static CollectionReference communities() {
        return FirebaseFirestore.getInstance().collection("communities");
    }

    /**
     * Writes a community document whose userId equals its id, with a description built from the
     * name, so "Soups" gives "Soups talk about food". No member ids give an empty list. set
     * replaces any earlier document with the same id.
     */
    protected static void community(String id, String name, boolean global, String... memberIds) {
        Map<String, Object> data = new HashMap<>();
        data.put("communityId", id);
        data.put("userId", id);
        data.put("name", name);
        data.put("description", name + " talk about food");
        data.put("createdTime", String.valueOf(NOW - 100_000));
        data.put("isGlobal", global);
        data.put("isAppCentric", false);
        data.put("memberIds", Arrays.asList(memberIds));
        communities().document(id).set(data);
    }

    /**
     * senderId is the sender name in lower case, so "Chef" gives "chef". The timestamp is stored
     * as a string of epoch milliseconds, the form CommunityMessage keeps.
     */
    protected static void message(String communityId, String id, String sender, String text, long timestamp) {
        Map<String, Object> data = new HashMap<>();
        data.put("text", text);
        data.put("senderId", sender.toLowerCase());
        data.put("senderName", sender);
        data.put("timestamp", String.valueOf(timestamp));
        data.put("deletedStatus", 0);
        // The message goes into the messages subcollection of its community. Firestore accepts
        // this write even if the community document does not exist.
        communities().document(communityId).collection("messages").document(id).set(data);
    }

    protected static void followRequest(String communityId, String senderId, String receiverId) {
        Map<String, Object> data = new HashMap<>();
        data.put("communityId", communityId);
        data.put("senderId", senderId);
        data.put("receiverId", receiverId);
        // add gives each request a generated id, so calling twice with the same arguments makes
        // two requests.
        FirebaseFirestore.getInstance().collection("follow_requests").add(data);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, resume and the rest of the visible lifecycle, and settle then
        // lets loaded data reach the screen.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Opens the screen that caller started for a result. */
    protected static <T extends Activity> T openStarted(Activity caller, Class<T> type) {
        // peek leaves the request queued so that deliverResult can take the same one later; call
        // openStarted before deliverResult.
        ShadowActivity.IntentForResult started = shadowOf(caller).peekNextStartedActivityForResult();
        return start(type, started.intent);
    }

    /** Hands the finished screen's result back to the screen that started it. */
    protected static void deliverResult(Activity caller, Activity finished) {
        // get removes the oldest pending request. The result code and data come from whatever the
        // finished screen set through setResult.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        settle();
    }
}
