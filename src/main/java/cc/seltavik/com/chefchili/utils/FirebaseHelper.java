/*
 * Wraps Firebase Auth, Firestore and Storage for the community screens. Reads turn Firestore
 * documents into CommunityItem and CommunityMessage objects through toCommunityItem and toMessage,
 * and results go back through callbacks or returned Tasks. Every newest-message lookup goes
 * through newestMessage, which keeps only messages after a clear timestamp, saves the fetched ones
 * into the local database and falls back to a cached list when the read fails. Member ids and
 * message counts are also written into GlobalApplication. Timestamps are strings of epoch
 * milliseconds, compared as numbers through toLong, where missing or malformed ones count as 0.
 */
package cc.seltavik.com.chefchili.utils;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.ma.cc.salad.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import callbacks.CommunityListCallback;
import callbacks.ErrorCallback;
import callbacks.ListCallback;
import cc.seltavik.com.chefchili.application.GlobalApplication;
import listener.CommunityItemListener;
import listeners.CommunityCreateListener;
import listeners.MessageListener;
import models.CommunityItem;
import models.CommunityMessage;
import uploads.UploadListener;

/**
 * The app's calls to its backend: communities/{id} (with memberIds, isGlobal, isAppCentric), their
 * messages under communities/{id}/messages, follow_requests and users. Callbacks run on the main
 * thread. List arguments are read when the call is made.
 */
public class FirebaseHelper {
    /**
     * Top-level collection names; messages is a subcollection of each community document.
     */
    private static final String COMMUNITIES = "communities";
    private static final String MESSAGES = "messages";
    private static final String FOLLOW_REQUESTS = "follow_requests";
    private static final String USERS = "users";

    public static FirebaseUser getCurrentUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public static String getCurrentUid() {
        FirebaseUser user = getCurrentUser();
        // Null when nobody is signed in.
        return user == null ? null : user.getUid();
    }

    public static String getCurrentUserId() {
        return getCurrentUid();
    }

    public static String getUserId(Context context) {
        // The context is not consulted; the result is the signed-in user's id.
        return getCurrentUid();
    }

    public static boolean isAnonymousUser() {
        FirebaseUser user = getCurrentUser();
        // No signed-in user also counts as anonymous.
        return user == null || user.isAnonymous();
    }

    private static CollectionReference communities() {
        return FirebaseFirestore.getInstance().collection(COMMUNITIES);
    }

    private static CollectionReference messagesOf(String communityId) {
        return communities().document(communityId).collection(MESSAGES);
    }

    /** Ids of the communities the user is a member of. */
    public static void fetchJoinedCommunityIds(ListCallback callback) {
        // A failed query reaches the callback as an empty list, so callers cannot tell it from
        // having joined none.
        communities().whereArrayContains("memberIds", getCurrentUid()).get()
                .addOnSuccessListener(snapshot -> callback.onSuccess(idsOf(snapshot)))
                .addOnFailureListener(e -> callback.onSuccess(new ArrayList<>()));
    }

    /**
     * The communities the user may see (global, app-centric, joined) under one "chats with known"
     * header, with their member ids and message counts cached in GlobalApplication. None gives an
     * empty list.
     */
    public static void fetchCommunities(Context context, ArrayList list, ArrayList<String> joinedIds, CommunityListCallback callback) {
        List<String> joined = new ArrayList<>(joinedIds);
        // Reads every community and filters on the device rather than in the query.
        communities().get().addOnSuccessListener(snapshot -> {
            List<CommunityItem> items = new ArrayList<>();
            List<Task<QuerySnapshot>> counts = new ArrayList<>();
            for (DocumentSnapshot document : snapshot.getDocuments()) {
                CommunityItem item = toCommunityItem(document);
                // Joined ids are matched ignoring case.
                if (item.isGlobal() || item.isAppCentric() || AppUtils.containsIgnoreCase(item.getCommunityId(), joined)) {
                    items.add(item);
                    GlobalApplication.getInstance().setMemberIds(item.getCommunityId(), memberIdsOf(document));
                    // One count read per kept community; when it succeeds, its size is stored as
                    // text under the item's message key.
                    counts.add(messagesOf(item.getCommunityId()).get().addOnSuccessListener(messages ->
                            GlobalApplication.getInstance().setMessageCount(item.getMessageKey(), String.valueOf(messages.size()))));
                }
            }
            // whenAllComplete waits for every count read, failed ones included, so a failed count
            // never holds back the list; that community's count is simply left unset.
            Tasks.whenAllComplete(counts).addOnCompleteListener(done -> {
                // The caller's list is cleared and refilled, and that same object goes to the
                // callback; the header comes first, with userId "0".
                list.clear();
                if (!items.isEmpty()) {
                    CommunityItem header = new CommunityItem();
                    header.setUserId("0");
                    header.setHeader(true);
                    header.setHeaderTitle(context.getString(R.string.chats_with_known));
                    list.add(header);
                    list.addAll(items);
                }
                callback.onSuccess(list);
            });
        }).addOnFailureListener(e -> callback.onFailure());
    }

    /**
     * One item per follow request to the user: the community's data, its id in communityId and the
     * sender in userId.
     */
    public static void fetchFollowRequests(String userId, CommunityListCallback callback) {
        FirebaseFirestore.getInstance().collection(FOLLOW_REQUESTS).whereEqualTo("receiverId", userId).get()
                .addOnSuccessListener(snapshot -> {
                    // One read per request, in the order of the request documents.
                    List<Task<DocumentSnapshot>> reads = new ArrayList<>();
                    for (DocumentSnapshot request : snapshot.getDocuments()) {
                        reads.add(communities().document(request.getString("communityId")).get());
                    }
                    // whenAllSuccess returns results in task order, which lets index i pair
                    // request i with its community. A single failed read fails the whole call.
                    Tasks.whenAllSuccess(reads).addOnSuccessListener(communityDocuments -> {
                        ArrayList<CommunityItem> requests = new ArrayList<>();
                        for (int i = 0; i < communityDocuments.size(); i++) {
                            DocumentSnapshot request = snapshot.getDocuments().get(i);
                            DocumentSnapshot community = (DocumentSnapshot) communityDocuments.get(i);
                            // A request to a community that no longer exists still yields an item,
                            // holding only the two ids.
                            CommunityItem item = community.exists() ? toCommunityItem(community) : new CommunityItem();
                            item.setCommunityId(request.getString("communityId"));
                            item.setUserId(request.getString("senderId"));
                            requests.add(item);
                        }
                        callback.onSuccess(requests);
                    }).addOnFailureListener(e -> callback.onFailure());
                })
                .addOnFailureListener(e -> callback.onFailure());
    }

    /** Ids of the communities that exist. */
    public static void fetchFollowRequestIds(ListCallback callback) {
        // Lists the id of every community document; a failure gives an empty list through
        // onSuccess.
        communities().get()
                .addOnSuccessListener(snapshot -> callback.onSuccess(idsOf(snapshot)))
                .addOnFailureListener(e -> callback.onSuccess(new ArrayList<>()));
    }

    /**
     * The newest message after the clear timestamp as the item's last message, or null when there
     * is none. The server's answer wins and is cached; the cached messages stand in when it fails.
     */
    public static void fetchMessages(int limit, boolean isOlder, String communityId, boolean isGlobal, String clearTimestamp,
                                     DocumentSnapshot lastDocument, List<CommunityMessage> messages, String createdTimestamp,
                                     CommunityItemListener listener) {
        newestMessage(communityId, clearTimestamp, messages, message -> {
            if (message == null) {
                listener.onItemSelected(null);
                return;
            }
            // The item handed on carries only the community id and the last-message fields.
            CommunityItem item = new CommunityItem();
            item.setCommunityId(communityId);
            setLastMessage(item, message);
            listener.onItemSelected(item);
        });
    }

    /** Sets the community's newest message on it and hands it back in a list. */
    public static void fetchMessagesForCommunity(boolean isOlder, boolean isGlobal, int limit, CommunityItem item,
                                                 DocumentSnapshot lastDocument, List<CommunityMessage> messages,
                                                 CommunityListCallback callback) {
        // idOf falls back to the item's userId when it has no community id.
        newestMessage(idOf(item), item.getClearTimestamp(), messages, message -> {
            // With no message after the clear timestamp the item is passed on unchanged.
            if (message != null) setLastMessage(item, message);
            ArrayList<CommunityItem> list = new ArrayList<>();
            list.add(item);
            callback.onSuccess(list);
        });
    }

    /** Sets each community's newest message on it and hands them back. */
    public static void fetchCommunityMessages(int start, int limit, boolean isOlder, ArrayList items,
                                              DocumentSnapshot lastDocument, CommunityListCallback callback) {
        ArrayList<CommunityItem> list = new ArrayList<>(items);
        // Works on a copy of the list, but the items in it are the caller's objects and are
        // changed in place.
        fetchCommunityMessages(list, 0, callback);
    }

    private static void fetchCommunityMessages(ArrayList<CommunityItem> list, int index, CommunityListCallback callback) {
        // Reads run one at a time: each finished lookup starts the next, and the callback fires
        // after the last; an empty list answers at once.
        if (index >= list.size()) {
            callback.onSuccess(list);
            return;
        }
        CommunityItem item = list.get(index);
        // No cached messages are given, so a failed read leaves that item's last message as it
        // was.
        newestMessage(idOf(item), item.getClearTimestamp(), null, message -> {
            if (message != null) setLastMessage(item, message);
            fetchCommunityMessages(list, index + 1, callback);
        });
    }

    /**
     * The community's newest message after its clear timestamp, as added; with none, an empty
     * message of that community.
     */
    public static void fetchLastMessage(int limit, boolean isOlder, CommunityItem community, DocumentSnapshot lastDocument,
                                        MessageListener listener) {
        String communityId = idOf(community);
        newestMessage(communityId, community.getClearTimestamp(), null, message -> {
            // A placeholder with blank text, sender name and timestamp is reported instead of
            // null.
            if (message == null) {
                message = new CommunityMessage();
                message.setCommunityId(communityId);
                message.setText("");
                message.setSenderName("");
                message.setTimestamp("");
            }
            // Reported with the ADDED ordinal whether a message was found or not.
            listener.onMessage(message, DocumentChange.Type.ADDED.ordinal());
        });
    }

    /**
     * Reports each message newer than the clear timestamp as it is changed or removed, and as added
     * when it is also newer than startTimestamp and recentTimestamp (the newest message the caller
     * already holds), existing ones first. The registration stops it.
     */
    public static ListenerRegistration addMessageListener(Context context, boolean isGlobal, String communityId,
                                                          String clearTimestamp, String startTimestamp,
                                                          String recentTimestamp, String createdTimestamp,
                                                          MessageListener listener) {
        long clear = toLong(clearTimestamp);
        // Example: clear 100, start 0 and recent 500 give after 500.
        long after = Math.max(Math.max(toLong(startTimestamp), toLong(recentTimestamp)), clear);
        return messagesOf(communityId).addSnapshotListener((snapshot, error) -> {
            // On a listener error the snapshot is null and nothing is reported.
            if (snapshot == null) return;
            for (DocumentChange change : snapshot.getDocumentChanges()) {
                CommunityMessage message = toMessage(communityId, change.getDocument());
                // Added messages must be newer than after, other changes only newer than clear.
                // With clear 100 and after 500, a message stamped 300 is skipped when added but
                // reported when modified or removed; the first snapshot delivers existing messages
                // as added changes.
                if (toLong(message.getTimestamp()) > (change.getType() == DocumentChange.Type.ADDED ? after : clear)) {
                    listener.onMessage(message, change.getType().ordinal());
                }
            }
        });
    }

    /**
     * Reads the community and its messages again onto the item: member count, newest message and
     * the unread count since it was last viewed (none when it never was).
     */
    public static void refreshCommunity(boolean withMembers, boolean isOlder, int limit, CommunityItem item,
                                        DocumentSnapshot lastDocument, List<String> memberIds,
                                        listener.CommunityListCallback callback) {
        String communityId = idOf(item);
        communities().document(communityId).get().addOnSuccessListener(document -> {
            // A community that no longer exists is reported as a failure.
            if (!document.exists()) {
                callback.onFailed();
                return;
            }
            GlobalApplication.getInstance().setMemberIds(communityId, memberIdsOf(document));
            item.setMemberCount(memberIdsOf(document).size());
            messagesOf(communityId).get().addOnSuccessListener(snapshot -> {
                // Messages after the item's clear timestamp, newest first, so index 0 is the
                // latest.
                List<CommunityMessage> messages = newestFirst(communityId, snapshot, toLong(item.getClearTimestamp()));
                long lastViewed = toLong(item.getLastViewedTimestamp());
                int unread = 0;
                for (CommunityMessage message : messages) {
                    // Example: last viewed 1000 and messages at 900, 1100 and 1200 give 2 unread;
                    // a last viewed of 0 keeps the count at 0.
                    if (lastViewed > 0 && toLong(message.getTimestamp()) > lastViewed) unread++;
                }
                // With no messages left after the clear timestamp the item keeps its previous last
                // message.
                if (!messages.isEmpty()) setLastMessage(item, messages.get(0));
                item.setUnreadCount(unread);
                // The stored count is the full snapshot size, messages before the clear timestamp
                // included.
                GlobalApplication.getInstance().setMessageCount(item.getMessageKey(), String.valueOf(snapshot.size()));
                ArrayList<CommunityItem> list = new ArrayList<>();
                list.add(item);
                callback.onLoaded(list);
            }).addOnFailureListener(e -> callback.onFailed());
        }).addOnFailureListener(e -> callback.onFailed());
    }

    /** The communities with these ids that exist. */
    public static void fetchAppCentricCommunitiesFromFirebase(ArrayList ids, CommunityListCallback callback) {
        List<Task<DocumentSnapshot>> reads = new ArrayList<>();
        // Reads are issued over a copy of the ids; results keep that order.
        for (Object id : new ArrayList<>(ids)) {
            reads.add(communities().document((String) id).get());
        }
        Tasks.whenAllSuccess(reads).addOnSuccessListener(documents -> {
            ArrayList<CommunityItem> items = new ArrayList<>();
            for (Object document : documents) {
                // Ids with no document are dropped, so the result can be shorter than the input;
                // any failed read fails the whole call.
                if (((DocumentSnapshot) document).exists()) items.add(toCommunityItem((DocumentSnapshot) document));
            }
            callback.onSuccess(items);
        }).addOnFailureListener(e -> callback.onFailure());
    }

    public static void fetchCommunityById(String communityId, CommunityListCallback callback) {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(communityId);
        fetchAppCentricCommunitiesFromFirebase(ids, new CommunityListCallback() {
            @Override
            public void onSuccess(ArrayList list) {
                // No matching document is turned into a failure, so onSuccess always brings
                // exactly one item.
                if (list.isEmpty()) callback.onFailure();
                else callback.onSuccess(list);
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });
    }

    /** onResult(1) when the user owns a community, 4 when blocked from creating one, else 0. */
    public static void checkCommunityCreated(String userId, ErrorCallback callback) {
        // The user owns a community when one exists with the user's id as its document id.
        communities().document(userId).get().addOnSuccessListener(community -> {
            if (community.exists()) {
                callback.onResult(1);
                return;
            }
            // Only then is the users document read; a missing or false blocked flag gives 0.
            FirebaseFirestore.getInstance().collection(USERS).document(userId).get()
                    .addOnSuccessListener(user -> callback.onResult(Boolean.TRUE.equals(user.getBoolean("blocked")) ? 4 : 0))
                    .addOnFailureListener(callback::onError);
        }).addOnFailureListener(callback::onError);
    }

    /** Writes the community, with its creator as its one member. */
    public static void createCommunity(Context context, Map<String, Object> community, CommunityCreateListener listener) {
        // Copies the map, so the caller's map is left untouched.
        Map<String, Object> data = new HashMap<>(community);
        // These three entries override any the map held: the creator becomes the only member and
        // both flags start false.
        data.put("memberIds", new ArrayList<>(Collections.singletonList(getCurrentUid())));
        data.put("isGlobal", false);
        data.put("isAppCentric", false);
        // The document id is the map's communityId entry; set replaces any document already at
        // that id.
        communities().document((String) community.get("communityId")).set(data)
                .addOnSuccessListener(done -> listener.onSuccess())
                .addOnFailureListener(listener::onFailure);
    }

    public static void uploadBytes(Context context, String path, byte[] data, UploadListener listener) {
        report(FirebaseStorage.getInstance().getReference().child(path).putBytes(data), listener);
    }

    public static void uploadFile(String path, File file, UploadListener listener) {
        report(FirebaseStorage.getInstance().getReference().child(path).putFile(Uri.fromFile(file)), listener);
    }

    private static void report(Task<Void> upload, UploadListener listener) {
        // Progress is reported once, as 100, only when the upload succeeds; failures go straight
        // to onFailure.
        upload.addOnSuccessListener(done -> {
            listener.onProgress(100);
            listener.onSuccess();
        }).addOnFailureListener(listener::onFailure);
    }

    /** The download Uri of a file in storage. */
    public static Task<Uri> getDownloadUrl(String path) {
        return FirebaseStorage.getInstance().getReference().child(path).getDownloadUrl();
    }

    /** Makes the user a member and drops the user's follow requests to that community. */
    public static Task<Void> joinCommunity(String communityId) {
        // arrayUnion adds the uid only when absent, so joining twice leaves one entry. The
        // returned task fails if either the update or the request cleanup fails.
        return communities().document(communityId).update("memberIds", FieldValue.arrayUnion(getCurrentUid()))
                .onSuccessTask(done -> declineFollowRequest(communityId));
    }

    public static Task<Void> leaveCommunity(String communityId) {
        // arrayRemove drops every copy of the uid; leaving a community the user is not in changes
        // nothing.
        return communities().document(communityId).update("memberIds", FieldValue.arrayRemove(getCurrentUid()));
    }

    /** Deletes the community's messages, then the community. */
    public static Task<Void> deleteCommunity(String communityId) {
        return messagesOf(communityId).get().onSuccessTask(snapshot -> {
            // The returned task follows only the community delete; these message deletes are not
            // waited on.
            for (DocumentSnapshot message : snapshot.getDocuments()) {
                messagesOf(communityId).document(message.getId()).delete();
            }
            return communities().document(communityId).delete();
        });
    }

    /** Deletes the user's follow requests to the community. */
    public static Task<Void> declineFollowRequest(String communityId) {
        CollectionReference requests = FirebaseFirestore.getInstance().collection(FOLLOW_REQUESTS);
        // Matches on both community and receiver, so other users' requests to the same community
        // stay.
        return requests.whereEqualTo("communityId", communityId).whereEqualTo("receiverId", getCurrentUid()).get()
                .onSuccessTask(snapshot -> {
                    List<Task<Void>> deletes = new ArrayList<>();
                    for (DocumentSnapshot request : snapshot.getDocuments()) {
                        deletes.add(requests.document(request.getId()).delete());
                    }
                    // With no matching requests, whenAll of an empty list succeeds at once.
                    return Tasks.whenAll(deletes);
                });
    }

    /** The community's member count on the server. */
    public static Task<Integer> fetchMemberCount(String communityId) {
        DocumentReference community = communities().document(communityId);
        // A missing document or memberIds field gives 0.
        return community.get().onSuccessTask(document -> Tasks.forResult(memberIdsOf(document).size()));
    }

    private static void newestMessage(String communityId, String clearTimestamp, List<CommunityMessage> cached,
                                      Consumer<CommunityMessage> result) {
        long clear = toLong(clearTimestamp);
        CommunityMessage newestCached = null;
        if (cached != null) {
            // The cached newest is picked before the read, over a copy of the list; it is used
            // only when the server read fails.
            for (CommunityMessage message : new ArrayList<>(cached)) {
                long time = toLong(message.getTimestamp());
                // Example: clear 100 and cached messages at 90 and 150 make 150 the fallback.
                if (time > clear && (newestCached == null || time > toLong(newestCached.getTimestamp()))) newestCached = message;
            }
        }
        CommunityMessage fallback = newestCached;
        messagesOf(communityId).get().addOnSuccessListener(snapshot -> {
            List<CommunityMessage> fetched = newestFirst(communityId, snapshot, clear);
            for (CommunityMessage message : fetched) {
                // Every message after the clear timestamp is written to the local database,
                // replacing rows with the same ids.
                GlobalApplication.getDatabase().saveMessage(message);
            }
            // A successful read with nothing after the clear timestamp gives null even when the
            // cache held newer messages.
            result.accept(fetched.isEmpty() ? null : fetched.get(0));
        }).addOnFailureListener(e -> result.accept(fallback));
    }

    private static List<CommunityMessage> newestFirst(String communityId, QuerySnapshot snapshot, long after) {
        List<CommunityMessage> messages = new ArrayList<>();
        for (DocumentSnapshot document : snapshot.getDocuments()) {
            CommunityMessage message = toMessage(communityId, document);
            // Strictly newer: a message stamped exactly at after is dropped, and with after 0 so
            // is one without a timestamp.
            if (toLong(message.getTimestamp()) > after) messages.add(message);
        }
        // Descending by numeric time, so index 0 is the newest.
        messages.sort((a, b) -> Long.compare(toLong(b.getTimestamp()), toLong(a.getTimestamp())));
        return messages;
    }

    /** The preview of a message: its text, or for media its kind, or a contact's name. */
    public static void setLastMessage(CommunityItem item, CommunityMessage message) {
        String preview = message.getText();
        boolean media = true;
        // Priority is audio, then image, then video, then contacts, whose preview is the name from
        // the first contact file name; only plain text leaves media false.
        if (notEmpty(message.getAudioUrl())) preview = "Audio";
        else if (notEmpty(message.getImageUrl())) preview = "Image";
        else if (notEmpty(message.getVideoUrl())) preview = "Video";
        else if (!message.getContacts().isEmpty()) preview = contactName(message.getContactFileNames().get(0));
        else media = false;
        item.setLastMessage(preview);
        item.setLastMessageIsMedia(media);
        item.setLastMessageUserName(message.getSenderName());
        item.setRecentMessageTimestamp(message.getTimestamp());
        item.setMessageDeleted(message.getDeletedStatus());
    }

    /** A contact file name holds the contact's name after its third underscore. */
    private static String contactName(String fileName) {
        String[] parts = fileName.split("_");
        // Example: "a_b_c_d_e" gives "d_e", keeping underscores inside the name; fewer than four
        // parts give an empty string.
        return parts.length > 3 ? String.join("_", Arrays.copyOfRange(parts, 3, parts.length)) : "";
    }

    private static boolean notEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    private static CommunityItem toCommunityItem(DocumentSnapshot document) {
        CommunityItem item = new CommunityItem();
        // The document id doubles as community id, user id and community key.
        item.setCommunityId(document.getId());
        item.setUserId(document.getId());
        item.setCommunityKey(document.getId());
        item.setName(document.getString("name"));
        item.setDescription(document.getString("description"));
        item.setProfileImage(document.getString("profileImage"));
        item.setCoverImage(document.getString("coverImage"));
        item.setCreatedTime(document.getString("createdTime"));
        item.setOwnerEmail(document.getString("ownerEmail"));
        item.setGlobal(Boolean.TRUE.equals(document.getBoolean("isGlobal")));
        item.setAppCentric(Boolean.TRUE.equals(document.getBoolean("isAppCentric")));
        item.setMemberCount(memberIdsOf(document).size());
        return item;
    }

    @SuppressWarnings("unchecked")
    private static List<String> memberIdsOf(DocumentSnapshot document) {
        Object ids = document.get("memberIds");
        // A copy of the stored list; a missing or non-list field gives an empty list.
        return ids instanceof List ? new ArrayList<>((List<String>) ids) : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private static CommunityMessage toMessage(String communityId, DocumentSnapshot document) {
        CommunityMessage message = new CommunityMessage();
        message.setCommunityId(communityId);
        message.setMessageId(document.getId());
        message.setText(document.getString("text"));
        message.setSenderId(document.getString("senderId"));
        message.setSenderName(document.getString("senderName"));
        message.setTimestamp(document.getString("timestamp"));
        message.setImageUrl(document.getString("imageUrl"));
        message.setAudioUrl(document.getString("audioUrl"));
        message.setVideoUrl(document.getString("videoUrl"));
        // Contact fields are set only when stored as lists; otherwise the new message keeps what
        // it starts with.
        if (document.get("contacts") instanceof List) message.setContacts((List<String>) document.get("contacts"));
        if (document.get("contactFileNames") instanceof List) message.setContactFileNames((List<String>) document.get("contactFileNames"));
        Long deleted = document.getLong("deletedStatus");
        // A missing deletedStatus reads as 0.
        message.setDeletedStatus(deleted == null ? 0 : deleted.intValue());
        return message;
    }

    private static ArrayList<String> idsOf(QuerySnapshot snapshot) {
        ArrayList<String> ids = new ArrayList<>();
        for (DocumentSnapshot document : snapshot.getDocuments()) ids.add(document.getId());
        return ids;
    }

    private static String idOf(CommunityItem item) {
        // Falls back to userId when the item has no community id.
        return item.getCommunityId() != null ? item.getCommunityId() : item.getUserId();
    }

    private static long toLong(String timestamp) {
        try {
            return Long.parseLong(timestamp);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
