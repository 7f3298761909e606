/*
 * Bridges an animation to the community screen: when the animation ends it opens the community
 * captured at construction, using its list position and image Uri. It also sets the activity's
 * isAnimating flag at the start and at the end.
 */
package cc.seltavik.com.chefchili.community.activity;

import android.animation.Animator;
import android.net.Uri;

class ImageAnimatorListener implements Animator.AnimatorListener {
    final AllCommunities allCommunities;
    final int position;
    final Uri uri;

    ImageAnimatorListener(AllCommunities allCommunities, int position, Uri uri) {
        this.allCommunities = allCommunities;
        this.position = position;
        this.uri = uri;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        allCommunities.isAnimating = false;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The community is opened before the flag is set, so openCommunity still sees the value
        // written at start.
        allCommunities.openCommunity(position, uri);
        allCommunities.isAnimating = true;
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
