/*
 * Holds process-wide state reached through static accessors. onCreate sets the application
 * instance and creates the CommunityDatabase, so those getters return null if called before it
 * runs. The caches are instance maps and a list guarded by methods synchronized on the application
 * object, so callers on different threads reach them one at a time.
 */
package cc.seltavik.com.chefchili.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cc.seltavik.com.chefchili.database.CommunityDatabase;

/**
 * The application: its preferences, the local database, the member ids and message counts that
 * FirebaseHelper caches per community, and the ids of communities that a push reported deleted.
 */
public class GlobalApplication extends Application {
    /**
     * Name of the single private preferences file that every getAppPreferences call opens.
     */
    private static final String PREFERENCES = "chef_chili_preferences";
    private static GlobalApplication instance;
    private static CommunityDatabase database;

    private final Map<String, List<String>> memberIds = new HashMap<>();
    private final Map<String, String> messageCounts = new HashMap<>();
    private final ArrayList<String> deletedCommunityIds = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        database = new CommunityDatabase(this);
        FirebaseApp.initializeApp(this);
    }

    public static GlobalApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static CommunityDatabase getDatabase() {
        return database;
    }

    public static SharedPreferences getAppPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * A purchase check: only a completed premium purchase, stored under "is_premium_user", makes a
     * user premium.
     */
    public static boolean isPremiumUser(SharedPreferences preferences) {
        // Reads the is_premium_user flag, and a missing key counts as false.
        return preferences.getBoolean("is_premium_user", false);
    }

    public synchronized List<String> getMemberIds(String communityId) {
        return memberIds.get(communityId);
    }

    /**
     * Stores a copy, so later changes to the caller's list do not reach the cache. getMemberIds,
     * though, returns the stored list itself, or null for an unknown community.
     */
    public synchronized void setMemberIds(String communityId, List<String> ids) {
        memberIds.put(communityId, new ArrayList<>(ids));
    }

    public synchronized String getMessageCount(String messageKey) {
        return messageCounts.get(messageKey);
    }

    public synchronized void setMessageCount(String messageKey, String count) {
        messageCounts.put(messageKey, count);
    }

    /**
     * Returns a copy, so callers can iterate while other threads add ids.
     */
    public synchronized ArrayList<String> getDeletedCommunityIds() {
        return new ArrayList<>(deletedCommunityIds);
    }

    /**
     * Duplicates are kept. removeDeletedCommunityId drops every match, ignoring case, so removing
     * "abc" also drops "ABC".
     */
    public synchronized void addDeletedCommunityId(String communityId) {
        deletedCommunityIds.add(communityId);
    }

    public synchronized void removeDeletedCommunityId(String communityId) {
        deletedCommunityIds.removeIf(id -> id.equalsIgnoreCase(communityId));
    }
}
