/*
 * Handles the result of a single community refresh. On success it copies the refreshed fields of
 * the shared item onto its entry in the activity's list, redraws that row, hides the loading
 * indicator and resets message listeners. On failure it only hides the loading indicator.
 */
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
        int index = task.allCommunities.communities.indexOf(item);
        task.allCommunities.communities.get(index).setMemberCount(item.getMemberCount());
        task.allCommunities.communities.get(index).setLastMessage(item.getLastMessage());
        task.allCommunities.communities.get(index).setLastMessageTime(item.getLastMessageTime());
        task.allCommunities.communities.get(index).setUnreadCount(item.getUnreadCount());
        task.allCommunities.communities.get(index).setLastSender(item.getLastSender());
        task.allCommunities.communityAdapter.notifyItemChanged(index);
        task.allCommunities.hideLoading();
        task.allCommunities.resetMessageListeners();
    }

    @Override
    public void onFailed() {
        task.allCommunities.hideLoading();
    }
}
