/*
 * Reads the community from the launching intent, shows the actions allowed for this user and keeps
 * a live map of its messages from a Firestore listener. Each listener event updates the map by
 * message id and redraws the whole list in timestamp order. Join, leave and delete wait for
 * FirebaseHelper tasks, while clearing the chat only stores a local timestamp; each outcome ends
 * the screen through finishWith, which adds the community id to the result. The local database
 * also records when the screen was opened and left, and onDestroy removes the listener.
 */
package cc.seltavik.com.chefchili.community.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.firestore.ListenerRegistration;
import com.ma.cc.salad.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cc.seltavik.com.chefchili.activity.BaseActivity;
import cc.seltavik.com.chefchili.application.GlobalApplication;
import cc.seltavik.com.chefchili.utils.AppUtils;
import cc.seltavik.com.chefchili.utils.FirebaseHelper;
import models.CommunityItem;
import models.CommunityMessage;

/**
 * One community and its messages. Members may leave (the owner may not) and clear the chat, the
 * owner may delete it, others may join. Each of these, and going back, hands the list screen what
 * changed.
 */
public class ActivityCommunityMessages extends BaseActivity {
    /**
     * Keyed by message id, so an update replaces its message and a removal needs only the id.
     */
    private final Map<String, CommunityMessage> messages = new HashMap<>();
    private ListenerRegistration registration;
    private String communityId;
    /**
     * joined and memberCount start from the intent and change only after a successful join, and
     * onBackPressed returns them.
     */
    private boolean joined;
    private int memberCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_messages);
        Bundle bundle = getIntent().getExtras();
        // The user_id extra is the community id. The community counts as owned when that id equals
        // the current uid, ignoring case.
        communityId = bundle.getString("user_id");
        joined = bundle.getBoolean("has_joined_community");
        memberCount = bundle.getInt("community_participants_count");
        boolean isOwner = communityId.equalsIgnoreCase(FirebaseHelper.getCurrentUid());
        ((TextView) findViewById(R.id.communityName)).setText(bundle.getString("community_name"));
        ((TextView) findViewById(R.id.communityDescription)).setText(bundle.getString("community_description"));
        // Example: an owner who has joined sees Clear chat and Delete but neither Join nor Leave,
        // while a user who has not joined sees only Join.
        show(R.id.joinButton, !joined, v -> join());
        show(R.id.leaveButton, joined && !isOwner, v -> leave());
        show(R.id.clearChatButton, joined, v -> clearChat());
        show(R.id.deleteButton, isOwner, v -> delete());

        // The clear timestamp stored locally by clearChat is handed to the listener along with the
        // community's created timestamp.
        String clearTimestamp = GlobalApplication.getDatabase().getClearTimestamp(communityId);
        registration = FirebaseHelper.addMessageListener(this, bundle.getBoolean("is_global_community"), communityId,
                clearTimestamp, clearTimestamp, null,
                bundle.getString("community_created_timestamp"), (message, operation) -> {
                    // A removed document deletes its entry; added or modified ones are stored, and
                    // then the list is rebuilt.
                    if (AppUtils.isDocumentRemoved(operation)) messages.remove(message.getMessageId());
                    else messages.put(message.getMessageId(), message);
                    showMessages();
                });
        storeLastViewed();
    }

    private void show(int buttonId, boolean visible, View.OnClickListener listener) {
        findViewById(buttonId).setVisibility(visible ? View.VISIBLE : View.GONE);
        // The listener is attached even when the button is hidden, but a gone view takes no taps.
        findViewById(buttonId).setOnClickListener(listener);
    }

    private List<CommunityMessage> sortedMessages() {
        List<CommunityMessage> sorted = new ArrayList<>(messages.values());
        // Timestamps are compared as numbers, so "900" sorts before "1700", the reverse of plain
        // string order. A non-numeric timestamp throws NumberFormatException.
        sorted.sort((a, b) -> Long.compare(Long.parseLong(a.getTimestamp()), Long.parseLong(b.getTimestamp())));
        return sorted;
    }

    private void showMessages() {
        LinearLayout list = findViewById(R.id.messageList);
        // All rows are removed and rebuilt on every change, so the view always matches the sorted
        // map.
        list.removeAllViews();
        for (CommunityMessage message : sortedMessages()) {
            // Each row's text is derived by setLastMessage on a throwaway CommunityItem rather
            // than read from the message directly.
            CommunityItem preview = new CommunityItem();
            FirebaseHelper.setLastMessage(preview, message);
            TextView row = new TextView(this);
            row.setPadding(0, 8, 0, 8);
            row.setText(message.getSenderName() + ": " + preview.getLastMessage());
            list.addView(row);
        }
    }

    private void storeLastViewed() {
        // Stores the current time as the last viewed time; this runs on open and again when
        // leaving with back.
        GlobalApplication.getDatabase().setLastViewedTimestamp(communityId, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * The member count is fetched only after the join succeeds. A failure in either step shows the
     * retry toast and keeps the screen open.
     */
    private void join() {
        FirebaseHelper.joinCommunity(communityId)
                .onSuccessTask(done -> FirebaseHelper.fetchMemberCount(communityId))
                .addOnSuccessListener(count -> {
                    joined = true;
                    memberCount = count;
                    // With messages, back builds its usual result with the newest message and
                    // joined set to true. Without any, the result carries the join state, the new
                    // count and empty message fields.
                    if (!messages.isEmpty()) onBackPressed();
                    else finishWith(new Intent().putExtra("CommunityJoinStatus", true).putExtra("CommunityJoinCount", memberCount)
                            .putExtra("communityMessageUserName", "").putExtra("communityLastMessage", "")
                            .putExtra("communityLastMessageTimeStamp", ""));
                })
                .addOnFailureListener(e -> AppUtils.showToast(this, getString(R.string.retry)));
    }

    private void leave() {
        // Leaving returns the leave flag with the member count read after the leave succeeded.
        FirebaseHelper.leaveCommunity(communityId)
                .onSuccessTask(done -> FirebaseHelper.fetchMemberCount(communityId))
                .addOnSuccessListener(count -> finishWith(new Intent()
                        .putExtra("isCommunityLeaved", true)
                        .putExtra("CommunityJoinCount", (int) count)))
                .addOnFailureListener(e -> AppUtils.showToast(this, getString(R.string.retry)));
    }

    private void clearChat() {
        // Clearing touches only the local database, storing the current time as this community's
        // clear timestamp.
        GlobalApplication.getDatabase().setClearTimestamp(communityId, String.valueOf(System.currentTimeMillis()));
        finishWith(new Intent().putExtra("isChatCleared", true));
    }

    private void delete() {
        FirebaseHelper.deleteCommunity(communityId)
                .addOnSuccessListener(done -> {
                    // The is_community_created flag is reset only after the delete succeeds.
                    getPrefsEditor(this).putBoolean("is_community_created", false).apply();
                    finishWith(new Intent().putExtra("isCommunityDeleted", true));
                })
                .addOnFailureListener(e -> AppUtils.showToast(this, getString(R.string.retry)));
    }

    private void finishWith(Intent result) {
        // Every exit except back with no messages uses RESULT_OK with the community id added.
        setResult(RESULT_OK, result.putExtra("communityId", communityId));
        finish();
    }

    /**
     * Hands back the newest message with the join state, or, with no message, cancels with the
     * community's id.
     */
    @Override
    public void onBackPressed() {
        // Recorded before finishing, whatever result follows.
        storeLastViewed();
        List<CommunityMessage> sorted = sortedMessages();
        if (sorted.isEmpty()) {
            // With no message, RESULT_CANCELED still carries the community id and an empty
            // timestamp.
            setResult(RESULT_CANCELED, new Intent().putExtra("communityId", communityId)
                    .putExtra("communityLastMessageTimeStamp", ""));
            finish();
            return;
        }
        // Messages sort oldest first, so the last entry is the newest.
        CommunityMessage newest = sorted.get(sorted.size() - 1);
        CommunityItem preview = new CommunityItem();
        FirebaseHelper.setLastMessage(preview, newest);
        finishWith(new Intent()
                .putExtra("isCommunityMessageDoc", preview.isLastMessageMedia())
                .putExtra("communityMessageUserName", preview.getLastMessageUserName())
                .putExtra("communityLastMessage", preview.getLastMessage())
                .putExtra("communityLastMessageTimeStamp", preview.getRecentMessageTimestamp())
                .putExtra("isMessageDeleted", preview.getMessageDeleted())
                .putExtra("CommunityJoinStatus", joined)
                .putExtra("CommunityJoinCount", memberCount));
    }

    @Override
    protected void onDestroy() {
        // Stops the message listener so no later event redraws a destroyed screen.
        registration.remove();
        super.onDestroy();
    }
}
