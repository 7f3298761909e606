/*
 * Carries one community's data between the server and the community list. The full constructor
 * fills what a newly created community needs, and toMap turns that part into the document to
 * store. The no-argument constructor and setters let a row be filled field by field instead. Join
 * state, header state, the global and app-centric flags, the member count and the last-message
 * summary never pass through toMap, so they live only on the object.
 */
package models;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One row of the communities list: a community, or a header (isHeader true, userId "0"). Some facts
 * are read and written under several names; each such name works on the one field of that fact.
 */
public class CommunityItem implements Serializable {
    private String userId;
    private String communityId;
    private boolean header;
    private String headerTitle;
    private String name;
    private String description;
    private String profileImage;
    private String coverImage;
    private boolean joined;
    private boolean global;
    private boolean appCentric;
    private String createdTime;
    private int memberCount;
    private int postCount;
    private String lastMessage;
    private String lastMessageTime;
    private int unreadCount;
    private String lastSender;
    /**
     * Starts equal to communityId in the full constructor, but afterwards only setCommunityKey
     * changes it. setCommunityId leaves it alone, so the two can drift apart.
     */
    private String messageKey;
    private boolean lastMessageIsMedia;
    private int messageDeleted;
    private String clearTimestamp;
    private String lastViewedTimestamp;
    private String messageCount;
    private String lastRefreshed;
    private String ownerEmail;
    private String moderatorTimestamp;

    public CommunityItem() {
    }

    /**
     * messageKey is copied from communityId here. header, global, appCentric, unreadCount,
     * messageDeleted and the message-summary fields keep their defaults: false, 0 or null.
     */
    public CommunityItem(String name, String communityId, String description, String profileImage, String coverImage,
                         String userId, String createdTime, int memberCount, int postCount, boolean joined,
                         String ownerEmail, String moderatorTimestamp) {
        this.name = name;
        this.communityId = communityId;
        this.messageKey = communityId;
        this.description = description;
        this.profileImage = profileImage;
        this.coverImage = coverImage;
        this.userId = userId;
        this.createdTime = createdTime;
        this.memberCount = memberCount;
        this.postCount = postCount;
        this.joined = joined;
        this.ownerEmail = ownerEmail;
        this.moderatorTimestamp = moderatorTimestamp;
    }

    /** The community's fields as the server stores them. */
    public Map<String, Object> toMap() {
        // A new HashMap is built on every call, so changing the returned map never touches this
        // object. Null fields are put as null values rather than skipped, so every one of the ten
        // keys is always present.
        Map<String, Object> map = new HashMap<>();
        map.put("communityId", communityId);
        map.put("userId", userId);
        map.put("name", name);
        map.put("description", description);
        map.put("profileImage", profileImage);
        map.put("coverImage", coverImage);
        map.put("createdTime", createdTime);
        map.put("postCount", postCount);
        map.put("ownerEmail", ownerEmail);
        map.put("moderatorTimestamp", moderatorTimestamp);
        return map;
    }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getCommunityId() { return communityId; }
    public void setCommunityId(String communityId) { this.communityId = communityId; }
    public boolean isHeader() { return header; }
    public void setHeader(boolean header) { this.header = header; }
    public String getHeaderTitle() { return headerTitle; }
    public void setHeaderTitle(String headerTitle) { this.headerTitle = headerTitle; }
    /**
     * The getter is getCommunityName but the setter is setName; both work on name.
     */
    public String getCommunityName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getProfileImage() { return profileImage; }
    public void setProfileImage(String profileImage) { this.profileImage = profileImage; }
    public String getCoverImage() { return coverImage; }
    public void setCoverImage(String coverImage) { this.coverImage = coverImage; }
    /**
     * hasJoined reads joined, which toMap never writes, so join state is only known locally.
     */
    public boolean hasJoined() { return joined; }
    public void setJoined(boolean joined) { this.joined = joined; }
    public boolean isGlobal() { return global; }
    public void setGlobal(boolean global) { this.global = global; }
    public boolean isAppCentric() { return appCentric; }
    public void setAppCentric(boolean appCentric) { this.appCentric = appCentric; }
    /**
     * createdTime is read back through getCreatedTimestamp and stays a string, the same form toMap
     * stores.
     */
    public String getCreatedTimestamp() { return createdTime; }
    public void setCreatedTime(String createdTime) { this.createdTime = createdTime; }

    /**
     * One count under several names. setMemberCount, setFollowerCount and setParticipantsCount all
     * overwrite memberCount, so setFollowerCount(12) makes both getMemberCount and
     * getParticipantsCount return 12.
     */
    public int getMemberCount() { return memberCount; }
    public void setMemberCount(int memberCount) { this.memberCount = memberCount; }
    public void setFollowerCount(int followerCount) { this.memberCount = followerCount; }
    public int getParticipantsCount() { return memberCount; }
    public void setParticipantsCount(int participantsCount) { this.memberCount = participantsCount; }

    /**
     * Within this class, postCount is read only by toMap.
     */
    public void setPostCount(int postCount) { this.postCount = postCount; }
    public String getLastMessage() { return lastMessage; }
    public void setLastMessage(String lastMessage) { this.lastMessage = lastMessage; }

    /**
     * lastMessageTime has two names. setRecentMessageTimestamp("500") makes getLastMessageTime
     * return "500", and the reverse also holds.
     */
    public String getLastMessageTime() { return lastMessageTime; }
    public void setLastMessageTime(String lastMessageTime) { this.lastMessageTime = lastMessageTime; }
    public String getRecentMessageTimestamp() { return lastMessageTime; }
    public void setRecentMessageTimestamp(String recentMessageTimestamp) { this.lastMessageTime = recentMessageTimestamp; }

    /**
     * setNewMessageCount(3) followed by getUnreadCount() returns 3, since both names write
     * unreadCount.
     */
    public int getUnreadCount() { return unreadCount; }
    public void setUnreadCount(int unreadCount) { this.unreadCount = unreadCount; }
    public int getNewMessageCount() { return unreadCount; }
    public void setNewMessageCount(int newMessageCount) { this.unreadCount = newMessageCount; }

    /**
     * getLastMessageUserName and getLastSender return the same lastSender value, whichever setter
     * wrote it last.
     */
    public String getLastSender() { return lastSender; }
    public void setLastSender(String lastSender) { this.lastSender = lastSender; }
    public String getLastMessageUserName() { return lastSender; }
    public void setLastMessageUserName(String lastMessageUserName) { this.lastSender = lastMessageUserName; }

    /**
     * The reader is getMessageKey but the writer is setCommunityKey; neither touches communityId.
     */
    public String getMessageKey() { return messageKey; }
    public void setCommunityKey(String communityKey) { this.messageKey = communityKey; }
    public boolean isLastMessageMedia() { return lastMessageIsMedia; }
    public void setLastMessageIsMedia(boolean lastMessageIsMedia) { this.lastMessageIsMedia = lastMessageIsMedia; }
    public int getMessageDeleted() { return messageDeleted; }
    public void setMessageDeleted(int messageDeleted) { this.messageDeleted = messageDeleted; }
    public String getClearTimestamp() { return clearTimestamp; }
    public void setClearTimestamp(String clearTimestamp) { this.clearTimestamp = clearTimestamp; }
    public String getLastViewedTimestamp() { return lastViewedTimestamp; }
    public void setLastViewedTimestamp(String lastViewedTimestamp) { this.lastViewedTimestamp = lastViewedTimestamp; }
    /**
     * These four have no getters here. ownerEmail and moderatorTimestamp leave the object only
     * through toMap.
     */
    public void setMessageCount(String messageCount) { this.messageCount = messageCount; }
    public void setLastRefreshed(String lastRefreshed) { this.lastRefreshed = lastRefreshed; }
    public void setOwnerEmail(String ownerEmail) { this.ownerEmail = ownerEmail; }
    public void setModeratorTimestamp(String moderatorTimestamp) { this.moderatorTimestamp = moderatorTimestamp; }
}
