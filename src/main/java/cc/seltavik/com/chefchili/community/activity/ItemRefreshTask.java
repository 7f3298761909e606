/*
 * Refreshes one community entry. It reads the cached member ids and message count from the
 * application and stamps the item with that count and the current time. It then hands the refresh
 * request to the UI thread, and the result comes back through ItemUpdateCallback.
 */
package cc.seltavik.com.chefchili.community.activity;

import cc.seltavik.com.chefchili.application.GlobalApplication;
import cc.seltavik.com.chefchili.utils.FirebaseHelper;

import models.CommunityItem;

import java.util.List;

class ItemRefreshTask implements Runnable {
    final CommunityItem item;
    final AllCommunities allCommunities;

    ItemRefreshTask(AllCommunities allCommunities, CommunityItem item) {
        this.allCommunities = allCommunities;
        this.item = item;
    }

    private void submitItem(CommunityItem item, List<String> memberIds) {
        FirebaseHelper.refreshCommunity(true, false, 0, item, null, memberIds, new ItemUpdateCallback(this, item));
    }

    @Override
    public void run() {
        List<String> memberIdList = GlobalApplication.getInstance().getMemberIds(item.getCommunityId());
        // An empty member list becomes null, so the refresh gets either real ids or null, never an
        // empty list.
        if (memberIdList != null && memberIdList.isEmpty()) {
            memberIdList = null;
        }

        // This is copied into a final local so the lambda below can capture it.
        List<String> finalMemberIdList = memberIdList;
        String messageCount = GlobalApplication.getInstance().getMessageCount(item.getMessageKey());
        // A null or empty count defaults to "0", so a missing lookup stores "0" rather than null.
        if (messageCount == null || messageCount.equalsIgnoreCase("")) {
            messageCount = "0";
        }

        item.setMessageCount(messageCount);
        item.setLastRefreshed(String.valueOf(System.currentTimeMillis()));
        allCommunities.runOnUiThread(() -> submitItem(item, finalMemberIdList));
    }
}
