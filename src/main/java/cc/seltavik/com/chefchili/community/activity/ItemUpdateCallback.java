package cc.seltavik.com.chefchili.community.activity;

import models.CommunityItem;

import listener.CommunityListCallback;

import java.util.ArrayList;

class ItemUpdateCallback implements CommunityListCallback {
    final ItemRefreshTask task;
    final CommunityItem item;

    ItemUpdateCallback(ItemRefreshTask task, CommunityItem item) {
        this.task = task;
        this.item = item;
    }

    @Override
    public void onLoaded(ArrayList list) {
        // Copy the refreshed values onto the matching entry in the activity's list
        int indexOf = task.allCommunities.communities.indexOf(item);
        // Precondition: item must still be in communities (matched by equals). Otherwise indexOf
        // returns -1 and get throws.
        task.allCommunities.communities.get(indexOf).setMemberCount(item.getMemberCount());
        task.allCommunities.communities.get(indexOf).setLastMessage(item.getLastMessage());
        task.allCommunities.communities.get(indexOf).setLastMessageTime(item.getLastMessageTime());
        task.allCommunities.communities.get(indexOf).setUnreadCount(item.getUnreadCount());
        task.allCommunities.communities.get(indexOf).setLastSender(item.getLastSender());
        task.allCommunities.communityAdapter.notifyItemChanged(indexOf);
        task.allCommunities.hideLoading();
        task.allCommunities.resetMessageListeners();
    }

    @Override
    public void onFailed() {
        // On failure the list entry stays unchanged and message listeners are not reset; only the
        // loading indicator is hidden.
        task.allCommunities.hideLoading();
    }
}
