package cc.seltavik.com.chefchili.community.activity;

import models.CommunityItem;

import listener.CommunityItemListener;

/**
 * Passes a tapped community item to the activity through updateCommunityAt. It overwrites the
 * entry at the position captured at construction.
 */
class ItemTapCallback implements CommunityItemListener {
    final AllCommunities allCommunities;
    final int position;

    ItemTapCallback(AllCommunities allCommunities, int position) {
        this.allCommunities = allCommunities;
        this.position = position;
    }

    @Override
    public void onItemSelected(CommunityItem item) {
        allCommunities.updateCommunityAt(position, item);
    }
}
