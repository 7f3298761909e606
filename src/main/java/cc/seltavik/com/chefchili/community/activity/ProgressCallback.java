/*
 * Supplies a ProgressListener whose start, progress, finish and cancel handlers all do nothing, so
 * progress reports sent here have no effect on the activity.
 */
package cc.seltavik.com.chefchili.community.activity;

import callback.ProgressListener;

class ProgressCallback implements ProgressListener {
    final AllCommunities allCommunities;

    ProgressCallback(AllCommunities allCommunities) {
        this.allCommunities = allCommunities;
    }

    @Override
    public void start() {

    }

    @Override
    public void onProgress(int progress, int maxSize) {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onCancel() {

    }
}
