/*
 * Listens for push messages, records deleted communities on the app object, and lets callers
 * subscribe the device to a topic.
 */
package cc.seltavik.com.chefchili.notifications.fcmNotification;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cc.seltavik.com.chefchili.application.GlobalApplication;

/**
 * Receives the app's pushes. A push of type "community_deleted" names the deleted community in
 * "communityId"; the list screen announces it when the user opens that community.
 */
public class FcmIntentService extends FirebaseMessagingService {

    public static void subscribeToTopic(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String communityId = remoteMessage.getData().get("communityId");
        // Both a matching type and a community id are needed; any other push is ignored here.
        if ("community_deleted".equals(remoteMessage.getData().get("type")) && communityId != null) {
            GlobalApplication.getInstance().addDeletedCommunityId(communityId);
        }
    }
}
