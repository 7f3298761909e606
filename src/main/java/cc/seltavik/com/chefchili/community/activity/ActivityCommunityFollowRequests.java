/*
 * Loads the current user's follow requests once in onCreate and adds one inflated row per request
 * to a LinearLayout, skipping requests with no community name. Accept and Decline both go through
 * answer, which waits for the Firebase task, records the community id in joinedIds or removedIds,
 * drops the row and rechecks the empty view. The two id lists live only in this activity and are
 * returned as result extras when the user goes back.
 */
package cc.seltavik.com.chefchili.community.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.ma.cc.salad.R;

import java.util.ArrayList;

import callbacks.CommunityListCallback;
import cc.seltavik.com.chefchili.activity.BaseActivity;
import cc.seltavik.com.chefchili.utils.AppUtils;
import cc.seltavik.com.chefchili.utils.FirebaseHelper;
import models.CommunityItem;

/**
 * All the user's follow requests, each with Accept (join) and Decline. Going back hands the list
 * screen the ids joined and the ids declined.
 */
public class ActivityCommunityFollowRequests extends BaseActivity {
    /**
     * Ids of requests answered successfully during this visit; failed answers add nothing.
     */
    private final ArrayList<String> joinedIds = new ArrayList<>();
    private final ArrayList<String> removedIds = new ArrayList<>();
    private LinearLayout requestList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_follow_requests);
        requestList = findViewById(R.id.requestList);
        FirebaseHelper.fetchFollowRequests(FirebaseHelper.getCurrentUid(), new CommunityListCallback() {
            @Override
            public void onSuccess(ArrayList list) {
                for (Object request : list) {
                    // Items arrive untyped through CommunityListCallback and are cast to
                    // CommunityItem here.
                    if (((CommunityItem) request).getCommunityName() != null) addRow((CommunityItem) request);
                }
                showEmptyState();
            }

            @Override
            public void onFailure() {
                // A failed fetch adds no rows and only updates the empty view.
                showEmptyState();
            }
        });
    }

    private void addRow(CommunityItem request) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_follow_request, requestList, false);
        ((TextView) row.findViewById(R.id.requestCommunityName)).setText(request.getCommunityName());
        ((TextView) row.findViewById(R.id.requestSender)).setText(getString(R.string.request_from, request.getUserId()));
        row.findViewById(R.id.acceptButton).setOnClickListener(v ->
                answer(row, FirebaseHelper.joinCommunity(request.getCommunityId()), joinedIds, request.getCommunityId()));
        row.findViewById(R.id.declineButton).setOnClickListener(v ->
                answer(row, FirebaseHelper.declineFollowRequest(request.getCommunityId()), removedIds, request.getCommunityId()));
        requestList.addView(row);
    }

    /**
     * On failure the row stays, so the user can tap again. On success the id goes to whichever
     * list the caller passed.
     */
    private void answer(View row, Task<Void> answer, ArrayList<String> ids, String communityId) {
        answer.addOnSuccessListener(done -> {
            ids.add(communityId);
            requestList.removeView(row);
            showEmptyState();
        }).addOnFailureListener(e -> AppUtils.showToast(this, getString(R.string.retry)));
    }

    private void showEmptyState() {
        // The placeholder's visibility depends only on how many children requestList holds, and it
        // is rechecked after loading and after each answered row.
        findViewById(R.id.noRequests).setVisibility(requestList.getChildCount() == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Always RESULT_OK, even when both lists are empty.
        setResult(RESULT_OK, new Intent().putExtra("commsJoined", joinedIds).putExtra("commsRemoved", removedIds));
        finish();
    }
}
