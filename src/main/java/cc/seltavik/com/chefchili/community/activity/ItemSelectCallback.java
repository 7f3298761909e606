/*
 * Forwards a selected community item to the activity through updateCommunityAt. It replaces the
 * entry at the list position fixed when this callback was built.
 */
package cc.seltavik.com.chefchili.community.activity;

import models.CommunityItem;

import listener.CommunityItemListener;

class ItemSelectCallback implements CommunityItemListener {
    final AllCommunities allCommunities;
    final int position;

    ItemSelectCallback(AllCommunities allCommunities, int position) {
        this.allCommunities = allCommunities;
        this.position = position;
    }

    @Override
    public void onItemSelected(CommunityItem item) {
        allCommunities.updateCommunityAt(position, item);
    }
}
