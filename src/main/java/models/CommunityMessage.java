/*
 * Carries a single community message between the server and the app as a serializable bean. It
 * holds the text, optional image, audio and video links, and shared contacts.
 */
package models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One message of a community, as the server stores it under communities/{id}/messages.
 * timestamp is epoch milliseconds in a string.
 */
public class CommunityMessage implements Serializable {
    private String communityId;
    private String messageId;
    private String text;
    private String senderId;
    private String senderName;
    /**
     * Because the value is a string, comparing two timestamps as strings matches numeric order
     * only when both have the same number of digits; parse them to compare reliably.
     */
    private String timestamp;
    private String imageUrl;
    private String audioUrl;
    private String videoUrl;
    /**
     * Both contact lists start empty rather than null, so a message without contacts can be
     * iterated as is. The getters return the live list, so edits through them change this message,
     * and the setters swap in the given list object itself.
     */
    private List<String> contacts = new ArrayList<>();
    private List<String> contactFileNames = new ArrayList<>();
    private int deletedStatus;

    public String getCommunityId() { return communityId; }
    public void setCommunityId(String communityId) { this.communityId = communityId; }
    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getSenderId() { return senderId; }
    public void setSenderId(String senderId) { this.senderId = senderId; }
    public String getSenderName() { return senderName; }
    public void setSenderName(String senderName) { this.senderName = senderName; }
    public String getTimestamp() { return timestamp; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public String getAudioUrl() { return audioUrl; }
    public void setAudioUrl(String audioUrl) { this.audioUrl = audioUrl; }
    public String getVideoUrl() { return videoUrl; }
    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
    public List<String> getContacts() { return contacts; }
    public void setContacts(List<String> contacts) { this.contacts = contacts; }
    public List<String> getContactFileNames() { return contactFileNames; }
    public void setContactFileNames(List<String> contactFileNames) { this.contactFileNames = contactFileNames; }
    public int getDeletedStatus() { return deletedStatus; }
    public void setDeletedStatus(int deletedStatus) { this.deletedStatus = deletedStatus; }
}
