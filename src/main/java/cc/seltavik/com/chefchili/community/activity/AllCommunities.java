package cc.seltavik.com.chefchili.community.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cc.seltavik.com.chefchili.activity.BaseActivity;
import cc.seltavik.com.chefchili.application.GlobalApplication;
import cc.seltavik.com.chefchili.utils.AppUtils;
import cc.seltavik.com.chefchili.utils.FirebaseHelper;
import cc.seltavik.com.chefchili.utils.SessionUtils;

import com.google.firebase.firestore.ListenerRegistration;
import com.ma.cc.salad.R;

import adapters.CommunityAdapter;
import adapters.FollowRequestAdapter;

import models.CommunityItem;
import models.CommunityMessage;

import callbacks.CommunityListCallback;
import callbacks.ErrorCallback;
import callbacks.ListCallback;
import callbacks.StatesCallback;

import listeners.MessageListener;

import bindings.AllCommunitiesBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Lists the user's communities and up to two follow requests. communityAdapter draws the
 * communities list, so every change to that list must be followed by a notify call on the adapter.
 * Header rows are CommunityItem objects with isHeader true and userId "0". When the user goes
 * back, the ids left and newly joined during this visit are returned to the caller.
 */
public class AllCommunities extends BaseActivity {

    // Empty, not null, until the first fetch: onResume walks it on a worker thread before then.
    ArrayList<CommunityItem> communities = new ArrayList<>();
    private AllCommunitiesBinding binding;
    private ArrayList<CommunityItem> followRequests;
    private ArrayList<String> joinedIds;
    private ArrayList<String> newlyJoinedIds;
    private ArrayList<String> leftIds;
    CommunityAdapter communityAdapter;
    private FollowRequestAdapter followRequestAdapter;
    private boolean isCreateBlocked = false;
    private String currentUserId;
    private CommunityAdapter.CommunityClickListener itemClickListener;
    /**
     * true means a tap may start the press animation.
     */
    boolean isAnimating = true;
    private Bundle intentBundle;
    private Context context;
    private ProgressDialog loadingDialog;

    /**
     * -1 means no position is pending. It is set back to -1 after every OK return from the
     * messages screen.
     */
    private int pendingPosition = -1;

    // Launcher for the community messages screen
    private final ActivityResultLauncher<Intent> joinLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            AllCommunities.this::onCommunityActivityResult);

    // Launcher for the add community screen
    private final ActivityResultLauncher<Intent> createLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            AllCommunities.this::onCommunityCreated);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A failed session check restarts the session and finishes this screen before any view is
        // bound.
        if (checkSessionAndExit()) return;
        initBinding();

    }

    /*
    Finishes the screen and relaunches when the session check fails
    * */
    private boolean checkSessionAndExit() {
        // The state is refreshed first so the check below reads the current value.
        SessionUtils.refresh();
        if (SessionUtils.state == 0) {
            SessionUtils.restart(this);
            finish();
            return true;
        }
        return false;
    }
    private void initBinding() {
        binding = DataBindingUtil.setContentView(this, R.layout.activity_all_communities);
        String title = AppUtils.formatTitle(getResources().getString(R.string.title_all_communities));
        setupToolbar(title, true, null, binding.toolbar);
        setupScreen();
    }

        /**
         * The steps run in order for these reasons. context is needed by showBellOn. The intent
         * bundle must be read before handleHomeIntent. The progress dialog must exist before any
         * hideLoading call, because hideLoading does not check for null. currentUserId must be set
         * before handleHomeIntent compares rows against it.
         */
        private void setupScreen() {
            context = this;
            readIntentBundle();
            initEmptyState();
            showProgressDialog();
            // Ads are set up only for users who are not premium. Any exception from the ad setup
            // is printed and the screen carries on.
            boolean b=  GlobalApplication.isPremiumUser(GlobalApplication.getAppPreferences(context));
            if(!b) {
                try {
                    setupAds();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The stored flag avoids a server check. When it is set, the add button is shown only
            // to anonymous users, and tapping it leads to sign-in.
            boolean result = getPrefs(this).getBoolean("is_community_created", false);
            if (!result) {
                checkCreatedCommunity();
            } else setAddButtonVisible(FirebaseHelper.isAnonymousUser());
            setupCommunityList();
            setupFollowRequestList();
            currentUserId = FirebaseHelper.getCurrentUserId();

            // Posting the fetch lets it start after this method and onCreate return, once the
            // listeners are in place.
            new Handler().postDelayed(this::fetchFollowRequests, 10);

            handleHomeIntent();
            setupListeners();
        }

    /*
        fetch follow requests
      * */
        private void fetchFollowRequests() {
            FirebaseHelper.fetchFollowRequests(currentUserId, new CommunityListCallback() {
                @Override
                public void onSuccess(ArrayList v) {
                    // The callback may run before the list exists.
                    ensureFollowRequests();
                    followRequests.addAll(v);
                    if (!followRequests.isEmpty()) {
                        fetchFollowRequestsFromFirebase();
                    } else {
                        updateFollowRequestsVisibility();
                    }
                }

                @Override
                public void onFailure() {
                    hideFollowRequestsPanel();
                    showBellOff();
                    binding.btnViewFollowRequests.setVisibility(View.GONE);
                    binding.btnCloseFollowRequests.setVisibility(View.GONE);
                    binding.layoutNoFollowRequests.setVisibility(View.VISIBLE);
                    hideLoading();
                }
            });



        }

    /*
        ensure follow requests is not null
    * */
    private void ensureFollowRequests() {
        if (followRequests == null) {
            followRequests = new ArrayList<>();
        }
    }



    /**
     * With requests, a new adapter is bound to followRequests and the panel and bell are shown as
     * on. Otherwise the empty state is shown.
     */
    private void updateFollowRequestsVisibility() {
        if (followRequests != null && !followRequests.isEmpty()) {
            setupFollowRequestAdapter();
            showBellOn();
            binding.btnViewFollowRequests.setVisibility(View.VISIBLE);
            binding.btnCloseFollowRequests.setVisibility(View.VISIBLE);
            binding.layoutNoFollowRequests.setVisibility(View.GONE);
        } else {
            hideFollowRequestsPanel();
            showBellOff();
            binding.btnViewFollowRequests.setVisibility(View.GONE);
            binding.btnCloseFollowRequests.setVisibility(View.GONE);
            binding.layoutNoFollowRequests.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps only the requests whose community id matches a fetched id, ignoring case, and keeps at
     * most the first two. Example: 5 requests with 3 matches keep the first 2 matches, in their
     * original order. An empty id list leaves the requests as they are.
     */
    private void fetchFollowRequestsFromFirebase() {


            FirebaseHelper.fetchFollowRequestIds(new ListCallback() {
                @Override
                public void onSuccess(ArrayList v) {
                    if (!v.isEmpty()) {
                        ArrayList<CommunityItem> matchedFollowRequests = new ArrayList<>();
                        for (CommunityItem community : followRequests) {
                            for (String value : (ArrayList<String>) v) {
                                if (community.getCommunityId().equalsIgnoreCase(value)) {
                                    matchedFollowRequests.add(community);
                                }
                            }
                        }
                        // A new list is made so the adapter built next holds only the filtered
                        // requests.
                        followRequests.clear();
                        followRequests = new ArrayList<>();

                        // At most two requests are shown
                        if (matchedFollowRequests.size() > 2) {
                            followRequests.add(matchedFollowRequests.get(0));
                            followRequests.add(matchedFollowRequests.get(1));
                        } else {
                            followRequests.addAll(matchedFollowRequests);
                        }

                        updateFollowRequestsVisibility();
                    } else {
                        updateFollowRequestsVisibility();
                    }
                }
            });


    }

    /*
        Fetch all Communities
      * */
    private void fetchCommunities() {
        System.out.println("AllCommunities : Fetching Community From Firebase : Called");
        ArrayList fetchedCommunities = new ArrayList();
        showLoading();

        FirebaseHelper.fetchJoinedCommunityIds( new ListCallback() {
            @Override
            public void onSuccess(ArrayList v) {
                ensureJoinedLists();
                joinedIds.addAll(v);
                System.out.println("AllCommunities : Fetching Community From Firebase : Joined List : Success : Size : "+joinedIds.size());

                FirebaseHelper.fetchCommunities( AllCommunities.this,
                        fetchedCommunities, joinedIds, new CommunityListCallback() {
                            @Override
                            public void onSuccess(ArrayList v) {

                                System.out.println("AllCommunities : Fetching Community From Firebase : Fetch Comm List : Success : Size : "+v.size());
                                if (!v.isEmpty()) {


                                    // Find the community created by the current user
                                    int index = -1;
                                    boolean found = false;
                                    // The loop does not break, so if several communities share the
                                    // current user id, the last one found is moved to the top.
                                    for (int i = 0; i < v.size(); i++) {
                                        if (((CommunityItem) v.get(i)).getUserId().equalsIgnoreCase(FirebaseHelper.getCurrentUserId())) {
                                            index = i;
                                            found = true;

                                        }
                                    }
                                    ArrayList<CommunityItem> newList=new ArrayList<>();
                                    // When the user owns a community, it and a "your community"
                                    // header are put first, at positions 1 and 0. The delete
                                    // branch of onCommunityActivityResult relies on that layout.
                                    if(found){
                                        CommunityItem headerItem = new CommunityItem();
                                        headerItem.setUserId("0");
                                        headerItem.setHeader(true);
                                        headerItem.setHeaderTitle(getResources().getString(R.string.your_community));
                                        newList.add(0, headerItem); // header at index 0
                                        newList.add(1, (CommunityItem) v.get(index)); // the user's own community right below it

                                        v.remove(index); // remove the found item from its original position
                                        newList.addAll(v);

                                        // Initialize communities list if null
                                        ensureCommunityList();

                                        // Add items to communities list
                                        communities.addAll(newList);
                                    }
                                    else {

                                        ensureCommunityList();
                                        communities.addAll(v);
                                    }
                                    // A header left at the end with nothing under it is dropped.
                                    if (!communities.isEmpty()) {
                                        removeFooter();
                                        markJoinedCommunities();
                                        // The states need database reads, so they are computed off
                                        // the UI thread. The adapter is rebuilt on the UI thread
                                        // afterwards.
                                        updateCommunityStatesAsync(m -> runOnUiThread(() -> refreshCommunityAdapter()));
                                    }
                                }
                                else{
                                    // An empty result still goes through refreshCommunityAdapter,
                                    // which shows the empty view when there are no rows.
                                    refreshCommunityAdapter();
                                }

                                // The dialog is hidden here, while the state update may still be
                                // running. The last-message walk shows its own loading state
                                // later.
                                hideLoading();
                            }

                            @Override
                            public void onFailure() {
                                refreshCommunityAdapter();
                                hideLoading();
                            }
                        });

            }
        });



    }
    /**
     * Runs on a worker thread from fetchMessagesOneByOne. It reads the cached messages for the row
     * and then fetches its latest message.
     */
    private void fetchCommunityMessages(int position) {

            List<CommunityMessage> messages = getMessages(position);


            fetchMessages(position, messages);

    }
    @Nullable
    private List<CommunityMessage> getMessages(int position) {
        List<CommunityMessage> messages =
                GlobalApplication.getDatabase().getMessages(communities.get(position).getUserId());
        return messages;
    }

    /*
        Apply the fetched last message to an item and continue with the next one
      */
    final void updateCommunityAt(int position, CommunityItem item) {
        if (item != null) {
            communities.get(position).setLastMessageIsMedia(item.isLastMessageMedia());
            communities.get(position).setLastMessage(item.getLastMessage());
            communities.get(position).setLastMessageUserName(item.getLastMessageUserName());
            communities.get(position).setRecentMessageTimestamp(item.getRecentMessageTimestamp());
            communities.get(position).setMessageDeleted(item.getMessageDeleted());
            communityAdapter.notifyItemChanged(position);

            System.out.println("notifyDataSetChanged : after fetching messages");
            // In a list of 5 rows, finishing position 3 continues with 4, and
            // finishing 4 ends the walk.
            int at = position + 1;
            int count = communities.size();

            if (at < count) {
                System.out.println("PCOS : fetchMessagesOneByOne : after fetching messages");
                fetchMessagesOneByOne(at);
            } else {
                System.out.println("PCOS : checkLastViewedTimeStampForJoinedCommunities : 4");
                refreshCommunityList();
            }
        }
        else{
            int at = position + 1;
            int count = communities.size();

            if (at < count) {
                fetchMessagesOneByOne(at);
            } else {
                System.out.println("PCOS : checkLastViewedTimeStampForJoinedCommunities : 45");
                refreshCommunityList();
            }
        }


    }

    /**
     * Walks the list one joined community at a time. Headers and communities that are not joined
     * are skipped. If the walk passes the end while skipping, it only hides the loading dialog.
     * Callers must pass a valid position, and 0 only when the list is not empty.
     */
    private void fetchMessagesOneByOne(int position) {
           System.out.println("fetchMessagesOneByOne : position : "+position);
        if (communities.get(position).isHeader() || !communities.get(position).hasJoined()) {
            int nextPosition = position + 1;
            if (nextPosition < communities.size())
                fetchMessagesOneByOne(nextPosition);
            else {

                System.out.println("PCOS : checkLastViewedTimeStampForJoinedCommunities : 3");
                hideLoading();
            }
        } else {

            // The cached messages come from the local database, so the read is done off the UI
            // thread.
            Executors.newSingleThreadExecutor().execute(() -> fetchCommunityMessages(position));
        }
    }

    /**
     * Cached messages are passed to the fetch when there are any; otherwise null is passed. The
     * two cases report through different callback classes.
     */
    private void fetchMessages(int position, List<CommunityMessage> messages) {
        if (messages != null && !messages.isEmpty()) {
            FirebaseHelper.fetchMessages(
                    1,
                    false,
                    communities.get(position).getUserId(),
                    communities.get(position).isGlobal(),
                    communities.get(position).getClearTimestamp(),
                    null,
                    messages,
                    communities.get(position).getCreatedTimestamp(),
                    new ItemTapCallback(this,position));

        } else {
            FirebaseHelper.fetchMessages(
                    1,
                    false,
                    communities.get(position).getUserId(),
                    communities.get(position).isGlobal(),
                    communities.get(position).getClearTimestamp(),
                    null,
                    null,
                    communities.get(position).getCreatedTimestamp(),
                    new ItemSelectCallback(this,position));

        }
    }

    /*
    Sort the fetched communities and attach a new adapter
  * */
    private void refreshCommunityAdapter() {
        if (communities != null && !communities.isEmpty()) {
            ArrayList<CommunityItem> copy = new ArrayList<>();
            copy.addAll(communities);

            communities.clear();
            communities = AppUtils.sortCommunities(
                    copy);
            initItemClickListener();

            showCommunityList();

            hideEmptyView();

            communityAdapter = new CommunityAdapter(
                    AllCommunities.this,
                    loadingDialog,
                    communities,
                    itemClickListener);

            binding.rvCommunities.setAdapter(communityAdapter);


            // This starts the one-at-a-time last-message walk, which ends in refreshCommunityList.
            fetchMessagesOneByOne(0);

        } else {

            hideCommunityList();
            showEmptyView();
        }
        resetMessageListeners();
    }
    private void ensureJoinedLists() {
        if (newlyJoinedIds == null) newlyJoinedIds = new ArrayList<>();
        if (joinedIds == null) joinedIds = new ArrayList<>();
    }
    private void updateCommunityStatesAsync(StatesCallback callback) {
        Executors.newSingleThreadExecutor().execute(() ->
                updateCommunityStates(callback));
    }

    /**
     * Runs on a worker thread because it reads the local database. The user's own community is
     * always marked joined. Joined rows get last-viewed and clear timestamps from the database.
     * All other rows get last-viewed "0" and an unread count of 0. The callback always gets true.
     */
    private void updateCommunityStates(StatesCallback callback) {
        for (int i = 0; i < communities.size(); i++) {
            // Falls back to the community id when a row has no userId.
            String userId = (communities.get(i).getUserId() != null) ? communities.get(i).getUserId() : communities.get(i).getCommunityId();

                if (userId.equalsIgnoreCase(currentUserId))
                    communities.get(i).setJoined(true);

            if (!communities.get(i).isHeader() && communities.get(i).hasJoined()) {
                communities.get(i).setLastViewedTimestamp("");
                String lastviewedtimeStamp = GlobalApplication.getDatabase().getLastViewedTimestamp(userId);
                String timeStamp = GlobalApplication.getDatabase().getClearTimestamp(userId);
                // No stored last-viewed time means now, so messages from before this screen opened
                // are not counted as new.
                if (lastviewedtimeStamp == null || lastviewedtimeStamp.equalsIgnoreCase("")) {
                    System.out.println("PCOS : AllComm : Last TimeStamp : " + (lastviewedtimeStamp != null ? "not null" : "null"));
                    lastviewedtimeStamp = String.valueOf(System.currentTimeMillis());
                }

                communities.get(i).setLastViewedTimestamp(lastviewedtimeStamp);
                // A missing, empty or literal "null" clear timestamp becomes "0", so no messages
                // are treated as cleared.
                if (timeStamp == null || timeStamp.equalsIgnoreCase("") ||
                        timeStamp.equalsIgnoreCase("null"))
                    timeStamp = "0";

                communities.get(i).setClearTimestamp(timeStamp);
                if(userId.equalsIgnoreCase("uaCbniqVMLaqfdiAWuTcp6RsOjG3")) {
                    System.out.println("PCOS : AllComm 1 : Last TimeStamp : " + communities.get(i).getLastViewedTimestamp());
                    System.out.println("PCOS : AllComm 1 : Clear TimeStamp : " + communities.get(i).getClearTimestamp());
                }

                if (communities.get(i).getUserId().equalsIgnoreCase(
                        communities.get(communities.size() - 1).getUserId())) {
                    System.out.println("AllCommunities : Fetch community messages : through home intent 1");
                }
            } else {

                communities.get(i).setLastViewedTimestamp("0");
                if(communities.get(i).getUserId().equalsIgnoreCase("uaCbniqVMLaqfdiAWuTcp6RsOjG3")) {
                    System.out.println("PCOS : Else 2 : AllComm : Last TimeStamp : " + communities.get(i).getLastViewedTimestamp());
                    System.out.println("PCOS : Else 2 : AllComm : Clear TimeStamp : " + communities.get(i).getClearTimestamp());
                }
                communities.get(i).setNewMessageCount(0);
                if (communities.get(i).getUserId().equalsIgnoreCase(
                        communities.get(communities.size() - 1).getUserId())) {
                    System.out.println("AllCommunities : Fetch community messages : not home intent");
                }
            }
        }
        callback.onComplete(true);
    }

    private void ensureCommunityList() {
        if (communities == null) communities = new ArrayList<>();
    }


    /**
     * Marks as joined every row whose userId matches a joined id, ignoring case. With no joined
     * ids, the rows are left unchanged.
     */
    private void markJoinedCommunities() {

        if (!joinedIds.isEmpty()) {
            for (CommunityItem community : communities) {
                for (String joinedId : joinedIds) {
                    if (communities.get(communities.indexOf(community)).getUserId().equalsIgnoreCase(joinedId)) {
                        communities.get(communities.indexOf(community)).setJoined(true);
                    }

                }
            }
        }



    }
    /**
     * Removes one trailing header row. The list must not be empty.
     */
    private void removeFooter() {
        if (communities.get(communities.size()-1).isHeader()) {
            communities.remove(communities.size()-1);

        }
    }

    private void initEmptyState() {
        hideFollowRequestsPanel();
        showBellOff();
        setAddIcon();

    }

    private void setupListeners() {
        setupAddClick();
        setupItemClick();
        setupRefreshListener();
        setupCloseClick();
        setupFollowRequestsClick();
    }

    private void setupAddClick() {
        binding.imgAddCommunity.setOnClickListener(v -> onAddClick(v));
    }
    /**
     * Anonymous users are asked to sign in first. Signed-in users go to the add screen.
     */
    private void onAddClick(View v) {
        if(FirebaseHelper.isAnonymousUser()) {
            requestSignIn(new ProgressCallback(this));
        }
        else{
            Intent i = new Intent(
                    this, ActivityAddCommunity.class);
            createLauncher.launch(i);
        }

    }

    /**
     * Handles the return from the add screen. The "community_list" extra holds the created
     * community at index 0.
     */
    private void onCommunityCreated(ActivityResult result) {

        System.out.println("ActivityCommunity : Activity result : "+result.getResultCode());
        if (result.getResultCode() == RESULT_OK) {
            ArrayList<CommunityItem> communityList = new ArrayList<>();
            Intent intent = result.getData();
            communityList = (ArrayList<CommunityItem>) intent.getSerializableExtra("community_list");

            ensureJoinedLists();

            System.out.println("Community Created : communityId : "+communityList.get(0).getCommunityId());
            System.out.println("Community Created : userId : "+communityList.get(0).getUserId());
            // When communities were left during this visit, the new id is only taken off leftIds
            // and is not added to the joined lists.
            if(leftIds!=null && !leftIds.isEmpty() ){
                if (AppUtils.containsIgnoreCase(
                        communityList.get(0).getUserId(), leftIds)) {
                    leftIds.remove(communityList.get(0).getUserId());
                }
            }
            else {
                newlyJoinedIds.add(communityList.get(0).getUserId());
                joinedIds.add(communityList.get(0).getUserId());
            }

            // All three branches put a header and the new community at positions 0 and 1, matching
            // the layout fetchCommunities builds. Without an adapter yet, one is made for the list.
            if(communities==null) {
                communities = new ArrayList<>();
                ArrayList<CommunityItem> newList = new ArrayList<>();
                CommunityItem headerItem = new CommunityItem();
                headerItem.setUserId("0");
                headerItem.setHeader(true);
                headerItem.setHeaderTitle(getResources().getString(R.string.your_community));

                newList.add(0, headerItem);
                newList.add(1, communityList.get(0));
                communities.addAll(0, newList);
            }
            else if(communityAdapter==null){
                ArrayList<CommunityItem> newList = new ArrayList<>();

                CommunityItem headerItem = new CommunityItem();
                headerItem.setUserId("0");
                headerItem.setHeader(true);
                headerItem.setHeaderTitle(getResources().getString(R.string.your_community));

                newList.add(0, headerItem);
                newList.add(1, communityList.get(0));
                communities.addAll(0, newList);
                refreshCommunityAdapter();
            }
            else {
                ArrayList<CommunityItem> newList = new ArrayList<>();

                CommunityItem headerItem = new CommunityItem();
                headerItem.setUserId("0");
                headerItem.setHeader(true);
                headerItem.setHeaderTitle(getResources().getString(R.string.your_community));

                newList.add(0, headerItem);
                newList.add(1, communityList.get(0));
                communities.addAll(0, newList);
                // The range covers the two inserted rows, header and community.
                communityAdapter.notifyItemRangeInserted(0, newList.size());
            }

            // The states are refreshed off the UI thread and the result is ignored.
            updateCommunityStatesAsync(
                    mm -> AllCommunities.ignoreResult(mm));
            // The new community is now in the list, so this check finds it, hides the add button
            // and stores the created flag.
            checkCreatedCommunity();
        }
    }

    /**
     * Handles the return from the messages screen. The flags are checked in this order: deleted,
     * chat cleared, left. If none is set, the return is treated as a message update.
     */
    private void onCommunityActivityResult(ActivityResult result) {

        System.out.println("ActivityCommunity : Activity result : "+result.getResultCode());

        if (result.getResultCode() == RESULT_OK) {
            Intent intent = result.getData();

            boolean isLeaved = intent.getBooleanExtra("isCommunityLeaved", false);
            boolean isChatCleared = intent.getBooleanExtra("isChatCleared", false);
            boolean isCommunityDeleted = intent.getBooleanExtra("isCommunityDeleted", false);
            String itemId = intent.getStringExtra("communityId");
            if(isCommunityDeleted){
                if(leftIds==null) leftIds = new ArrayList<>();
                leftIds.add(itemId);
                // In the delete branch, the user's own community is assumed to sit at position 1
                // under its header at 0, which is where fetchCommunities and onCommunityCreated
                // put it. Removing 1 before 0 keeps the second index valid, and the notified range
                // (0, 2) covers both rows.
                communities.remove(1);
                communities.remove(0);
                communityAdapter.notifyItemRangeRemoved(0, 2);
                // The user no longer owns a community, so creating one is offered again.
                setAddButtonVisible(true);
                updateTimestampsAsync();
            }
            else if(isChatCleared){
                // Rows are matched on community id when it is set, otherwise on userId. Only the
                // first match is reset.
                for (CommunityItem community : communities) {
                    if (community.getCommunityId() != null && !community.getCommunityId().equalsIgnoreCase("")) {
                        if (community.getCommunityId().equalsIgnoreCase(itemId)) {
                            communities.get(communities.indexOf(community)).setNewMessageCount(
                                    0);
                            communities.get(communities.indexOf(community)).setLastMessageUserName(
                                    "");

                            communities.get(communities.indexOf(community)).setLastMessageIsMedia(
                                    false);

                            communities.get(communities.indexOf(community)).setLastMessage("");

                            communities.get(communities.indexOf(community)).setRecentMessageTimestamp("");

                            communityAdapter.notifyDataSetChanged();
                            break;
                        }

                    } else {
                        if (community.getUserId().equalsIgnoreCase(itemId)) {

                            communities.get(communities.indexOf(community)).setNewMessageCount(
                                    0);
                            communities.get(communities.indexOf(community)).setLastMessageUserName(
                                    "");

                            communities.get(communities.indexOf(community)).setLastMessageIsMedia(
                                    false);

                            communities.get(communities.indexOf(community)).setLastMessage("");

                            communities.get(communities.indexOf(community)).setRecentMessageTimestamp("");

                            communityAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                updateTimestampsAsync();
            }
            else if(isLeaved){
                if(leftIds==null) leftIds = new ArrayList<>();
                leftIds.add(itemId);

                // The last non-header row whose userId matches is the one acted on.
                int deletePosition=-1;
                boolean flag=false;
                for (int i=0;i<communities.size();i++) {
                    if (!communities.get(i).isHeader()) {
                        if (communities.get(i).getUserId().equalsIgnoreCase(itemId)) {
                            deletePosition=i;
                            flag = true;
                        }
                    }
                }

                if (flag && deletePosition >= 0) {

                    // Global communities stay in the list, marked as not joined. The member count
                    // comes from the result, and the row's current count is used when the result
                    // has none.
                    if (communities.get(deletePosition).isGlobal()) {

                        communities.get(deletePosition).setJoined(false);

                        int count = intent.getIntExtra(
                                "CommunityJoinCount",
                                communities.get(deletePosition).getParticipantsCount());

                            System.out.println("Members Count Before : " + communities.get(deletePosition).getParticipantsCount());


                            System.out.println("Members Count After : " + count);
                            communities.get(deletePosition).setParticipantsCount(count);

                            communities.get(
                                    deletePosition).setLastMessageIsMedia(
                                    false);

                            communities.get(
                                    deletePosition).setLastMessage("");
                            communities.get(
                                    deletePosition).setNewMessageCount(0);

                        communityAdapter.notifyItemChanged(deletePosition);
                    } else {

                        // Other communities are removed. If that leaves a header at the end, the
                        // header is removed too and the range starts one row earlier. Example:
                        // rows [H, A, H2, B]. Leaving B at 3 removes B and H2, and
                        // notifyItemRangeRemoved(2, 2) covers both.
                        communities.remove(deletePosition);


                            if (communities.get(communities.size()-1).isHeader()) {
                                communities.remove(communities.size()-1);

                                deletePosition = deletePosition - 1;
                                communityAdapter.notifyItemRangeRemoved(deletePosition, 2);

                            } else {

                                communityAdapter.notifyItemRangeRemoved(deletePosition, 1);
                            }

                    }
                } else {
                    // When the id is not in the community list, it is treated as a follow request
                    // and removed from that list by community id.
                    for (int i=0;i<followRequests.size();i++) {
                        if (itemId.equalsIgnoreCase(
                                followRequests.get(i).getCommunityId())) {
                            followRequests.remove(i);
                            followRequestAdapter.notifyDataSetChanged();
                            break;
                        }
                    }

                    if (followRequests == null || followRequests.size() == 0) {

                        showNoCommunitiesState();
                    }
                }
                updateTimestampsAsync();
            }
            else {
                // Message-update branch. The row for communityId is found by community id when
                // set, otherwise by userId. The last match wins.
                boolean isMessageAdded = intent.getBooleanExtra("isCommunityMessageDoc", false);
                String communityId = intent.getStringExtra("communityId");
                String communityMessageUserName = intent.getStringExtra(
                        "communityMessageUserName");
                String communityLastMessage = intent.getStringExtra(
                        "communityLastMessage");
                String communityLastMessageTimeStamp = intent.getStringExtra(
                        "communityLastMessageTimeStamp");
                int isMessageDeleted = intent.getIntExtra("isMessageDeleted", 0);

                int position = -1;
                boolean foundIt = false;


                System.out.println("Community Id : "+communityId);
                for (int i=0;i<communities.size();i++) {
                    if (communities.get(i).getCommunityId() != null) {
                        System.out.println("Community Id Community : "+communities.get(i).getCommunityId());
                        String communityUserId = communities.get(i).getCommunityId();


                        if (communityUserId.equalsIgnoreCase(communityId)) {
                            position = i;
                            foundIt = true;
                        }
                    }
                    else{
                        String communityUserId = communities.get(i).getUserId();


                        if (communityUserId.equalsIgnoreCase(communityId)) {
                            position = i;
                            foundIt = true;
                        }
                    }
                }
                // Index errors in the update below are caught and printed, so the pending-position
                // check after it still runs.
                try {
                    if (position >= 0) {

                        communities.get(position).setMessageDeleted(
                                isMessageDeleted);

                        communities.get(position).setNewMessageCount(0);

                        communities.get(position).setLastViewedTimestamp(
                                communityLastMessageTimeStamp);
                        if(communities.get(position).getUserId().equalsIgnoreCase("uaCbniqVMLaqfdiAWuTcp6RsOjG3")) {
                            System.out.println("PCOS : AllComm ML : Last TimeStamp : " + communities.get(position).getLastViewedTimestamp());
                            System.out.println("PCOS : AllComm ML : Clear TimeStamp : " + communities.get(position).getClearTimestamp());
                        }

                    }

                    // Global and app-centric communities can be joined from the messages screen. A
                    // join is recorded in newlyJoinedIds and removes the matching follow request.
                    if (foundIt) {
                        if (communities.get(
                                position).isGlobal() ||
                                communities.get(
                                        position).isAppCentric()) {


                            boolean isCommunityJoined = intent.getBooleanExtra("CommunityJoinStatus", false);

                            // When the join flag is false, the row's joined state is left
                            // unchanged.
                            if (isCommunityJoined) {
                                ensureJoinedLists();
                                  newlyJoinedIds.add(communityId);

                                if (followRequests != null) {
                                    for (int i = 0; i < followRequests.size(); i++) {
                                        if (communityId.equalsIgnoreCase(
                                                followRequests.get(i).getCommunityId())) {
                                            followRequests.remove(i);
                                            followRequestAdapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }
                                }

                                if (followRequests == null || followRequests.isEmpty())
                                    showNoCommunitiesState();
                                communities.get(position).setJoined(isCommunityJoined);
                            }
                            communities.get(
                                    position).setNewMessageCount(0);
                            communities.get(
                                    position).setLastMessageUserName(
                                    communityMessageUserName);

                            communities.get(
                                    position).setLastMessageIsMedia(
                                    isMessageAdded);

                            communities.get(
                                    position).setLastMessage(communityLastMessage);

                            communities.get(
                                    position).setRecentMessageTimestamp(
                                    communityLastMessageTimeStamp);

                            communities.get(
                                    position).setLastViewedTimestamp(
                                    communityLastMessageTimeStamp);
                            communityAdapter.notifyItemChanged(
                                    position);



                        }
                        else {


                                communities.get(position).setNewMessageCount(0);

                                communities.get(position).setLastMessageUserName(
                                        communityMessageUserName);

                                communities.get(position).setLastMessageIsMedia(
                                        isMessageAdded);

                                communities.get(position).setLastMessage(communityLastMessage);

                                communities.get(position).setRecentMessageTimestamp(
                                        communityLastMessageTimeStamp);

                                communities.get(position).setLastViewedTimestamp(
                                        communityLastMessageTimeStamp);

                                communityAdapter.notifyItemChanged(position);



                        }
                        updateTimestampsAsync();
                    }
                    else{

                        // The community is not in the list. If it was joined from a follow
                        // request, it is fetched and added through addJoinedCommunity.
                        boolean joinStatus = intent.getBooleanExtra("CommunityJoinStatus",false);


                        if(joinStatus){
                            for (int i = 0; i < followRequests.size(); i++) {
                                if (communityId.equalsIgnoreCase(followRequests.get(i).getCommunityId())) {
                                    followRequests.remove(i);
                                    followRequestAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }

                            if (followRequests == null || followRequests.size() == 0)
                                showNoCommunitiesState();

                            addJoinedCommunity(communityId);

                        }
                    }

                    communityAdapter.notifyDataSetChanged();

                    updateTimestampsAsync();
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                // -1 means no position is pending. Otherwise the join state and member count from
                // the result are applied when the join state differs.
                if (pendingPosition != -1) {
                    boolean isJoinStatus = intent.getBooleanExtra("CommunityJoinStatus", communities.get(pendingPosition).hasJoined());

                    int joinCount = intent.getIntExtra("CommunityJoinCount", communities.get(pendingPosition).getParticipantsCount());

                    System.out.println("ActivityCommunity : Activity result : isJoined : " + isJoinStatus);
                    if (isJoinStatus != communities.get(pendingPosition).hasJoined()) {

                        communities.get(pendingPosition).setJoined(isJoinStatus);
                        communities.get(pendingPosition).setParticipantsCount(joinCount);
                        communityAdapter.notifyItemChanged(pendingPosition);

                    }
                }
            }

            // Cleared after every OK return, so a pending position applies to one result only.
            pendingPosition = -1;
        } else if (result.getResultCode() == RESULT_CANCELED) {
            Intent intent = result.getData();
            String communityId = intent.getStringExtra("communityId");
            String communityLastMessageTimeStamp = intent.getStringExtra(
                    "communityLastMessageTimeStamp");

            int position = -1;
            boolean foundIt = false;


            System.out.println("Community Id : "+communityId);
            for (int i=0;i<communities.size();i++) {
                if (communities.get(i).getCommunityId() != null) {
                    System.out.println("Community Id Community : "+communities.get(i).getCommunityId());
                    String communityUserId = communities.get(i).getCommunityId();


                    if (communityUserId.equalsIgnoreCase(communityId)) {
                        position = i;
                        foundIt = true;
                    }
                }
                else{
                    String communityUserId = communities.get(i).getUserId();


                    if (communityUserId.equalsIgnoreCase(communityId)) {
                        position = i;
                        foundIt = true;
                    }
                }
            }

            if (foundIt) {

                communities.get(position).setMessageDeleted(0);


                communities.get(position).setNewMessageCount(0);

                communities.get(position).setLastMessageUserName("");
                communities.get(position).setLastMessageIsMedia(false);

                communities.get(position).setLastMessage("");

                communities.get(position).setRecentMessageTimestamp(communityLastMessageTimeStamp);

                communities.get(
                        position).setLastViewedTimestamp(
                        communityLastMessageTimeStamp);

                communityAdapter.notifyItemChanged(position);


            }
        }
    }
    private void updateTimestampsAsync() {
        Executors.newSingleThreadExecutor().execute(() ->
                updateTimestamps());
    }
    /**
     * Reloads the last-viewed and clear timestamps of joined rows from the database, off the UI
     * thread. It also resets the rows that are not joined. Unlike updateCommunityStates, it does
     * not mark the user's own community as joined, and it does not map a literal "null" clear
     * timestamp.
     */
    private void updateTimestamps() {
        for (int i = 0; i < communities.size(); i++) {

            if (!communities.get(i).isHeader() && communities.get(i).hasJoined()) {
                String userId = (communities.get(i).getUserId() != null) ? communities.get(i).getUserId() : communities.get(i).getCommunityId();
                String lastviewedtimeStamp = GlobalApplication.getDatabase().getLastViewedTimestamp(userId);
                String timeStamp = GlobalApplication.getDatabase().getClearTimestamp(userId);
                // An empty or missing last-viewed value means now, the same rule
                // updateCommunityStates applies.
                if(lastviewedtimeStamp==null || lastviewedtimeStamp.equalsIgnoreCase(""))
                lastviewedtimeStamp = String.valueOf(System.currentTimeMillis());

                communities.get(i).setLastViewedTimestamp(lastviewedtimeStamp);
                if(communities.get(i).getUserId().equalsIgnoreCase("uaCbniqVMLaqfdiAWuTcp6RsOjG3")) {
                    System.out.println("PCOS : AllComm 8 : Last TimeStamp : " + communities.get(i).getLastViewedTimestamp());
                    System.out.println("PCOS : AllComm 8 : Clear TimeStamp : " + communities.get(i).getClearTimestamp());
                }
                // An empty or missing clear timestamp becomes "0".
                if(timeStamp==null || timeStamp.equalsIgnoreCase(""))
                    timeStamp = "0";

                communities.get(i).setClearTimestamp(timeStamp);

                // The message listeners are reset on the UI thread once the loop reaches a row
                // whose userId equals the last row's. That is normally the final row.
                if (communities.get(i).getUserId().equalsIgnoreCase(
                        communities.get(communities.size() - 1).getUserId())) {
                    System.out.println("AllCommunities : Fetch community messages : through home intent");
                    runOnUiThread(this::resetMessageListenersHome);
                }
            } else {

                communities.get(i).setLastViewedTimestamp("0");
                if(communities.get(i).getUserId().equalsIgnoreCase("uaCbniqVMLaqfdiAWuTcp6RsOjG3")) {
                    System.out.println("PCOS : AllComm 9 : Last TimeStamp : " + communities.get(i).getLastViewedTimestamp());
                    System.out.println("PCOS : AllComm 9 : Clear TimeStamp : " + communities.get(i).getClearTimestamp());
                }
                communities.get(i).setNewMessageCount(0);


                if (communities.get(i).getUserId().equalsIgnoreCase(
                        communities.get(communities.size() - 1).getUserId())) {
                    System.out.println("AllCommunities : Fetch community messages : not home intent");
                    runOnUiThread(this::resetMessageListenersOther);
                }
            }
        }
    }

    private void resetMessageListenersHome() {

        resetMessageListeners();
    }

    private void resetMessageListenersOther() {
        resetMessageListeners();
    }



    /**
     * Sorts the list again, notifies the adapter (or makes one when there is none yet) and
     * re-registers the listeners. It also always stops the loading dialog and the pull-to-refresh
     * indicator.
     */
    private void refreshCommunityList() {
        if (communities != null && !communities.isEmpty()) {

            communities = AppUtils.sortCommunities(
                    communities);

            initItemClickListener();

            showCommunityList();

            hideEmptyView();

            if (communityAdapter == null) refreshCommunityAdapter(); else communityAdapter.notifyDataSetChanged();
        } else {

            hideCommunityList();

            showEmptyView();
        }

        resetMessageListeners();


        hideLoading();
        binding.swipeRefresh.setRefreshing(false);
    }
    /**
     * Fetches the given community's messages and inserts the result just below the "chats with
     * known" header. If that header is missing, a new one is appended at the end together with the
     * rows.
     */
    private void addCommunityAndFetch(CommunityItem item, List<CommunityMessage> messages) {
        showLoading();

            FirebaseHelper.fetchMessagesForCommunity(
                false,
                false,
                0,
                item,
                null,
                messages == null || messages.isEmpty() ? null : messages,
                new CommunityListCallback() {
                    @Override
                    public void onSuccess(ArrayList v) {

                        String headerTitle=getResources().getString(R.string.chats_with_known);
                        boolean found=false;
                        int idx=0;
                        for (CommunityItem  community : communities) {
                            if (community.getHeaderTitle() != null && community.getHeaderTitle().equalsIgnoreCase(headerTitle)) {
                                idx = communities.indexOf(community);
                                found=true;
                                break;
                            }
                        }

                        if (found){
                            communities.addAll(idx+1, v);

                        } else {
                            CommunityItem headerItem = new CommunityItem();
                            headerItem.setUserId("0");
                            // Headers get userId "0", so loops that call getUserId on every row
                            // also work on header rows.
                            headerItem.setHeader(true);
                            headerItem.setHeaderTitle(getResources().getString(R.string.chats_with_known));
                            communities.add(headerItem);
                            communities.addAll(v);
                        }


                        // If the fetch returned no rows, a header added at the end is taken back
                        // off.
                        removeFooter();
                        if (communityAdapter == null) refreshCommunityAdapter(); else communityAdapter.notifyDataSetChanged();

                        // Listeners are reset only after the new rows have their timestamps,
                        // because registration reads them.
                        updateCommunityStatesAsync(
                                mm -> resetMessageListeners());

                        hideLoading();
                    }

                    @Override
                    public void onFailure() {
                        hideLoading();
                    }
                });
    }
    /**
     * The refresh runs on a worker thread, and the loading dialog is shown until it finishes.
     */
    private void refreshCommunity(CommunityItem item) {
        showLoading();
        Executors.newSingleThreadExecutor().execute(
                new ItemRefreshTask(this,item));
    }
    /**
     * Opens a community after the tap animation. If its id was reported deleted, the user is told,
     * the id is taken out of the deleted list, and the row is removed the same way as after
     * leaving. Otherwise the messages screen opens.
     */
    final void openCommunity(final int position, final Uri uri) {

        ArrayList deletedIds = GlobalApplication.getInstance().getDeletedCommunityIds();

        if (deletedIds != null && !deletedIds.isEmpty()) {

            if(AppUtils.containsIgnoreCase(communities.get(position).getUserId(), deletedIds)) {
                AppUtils.showToast(this, communities.get(position).getCommunityName() + " " + getResources().getString(R.string.msg_abc_community_is_deleted));
                // Removing the id means a later tap on the same community does not report the
                // deletion again.
                GlobalApplication.getInstance().removeDeletedCommunityId(communities.get(position).getUserId());


                    if (leftIds == null)
                        leftIds = new ArrayList<>();
                    leftIds.add(communities.get(position).getUserId());
                    int deletePosition = -1;
                    boolean flag = false;
                    for (int i = 0; i < communities.size(); i++) {
                        if (!communities.get(i).isHeader()) {
                            if (communities.get(i).getUserId().equalsIgnoreCase(communities.get(position).getUserId())) {
                                deletePosition = i;
                                flag = true;
                            }
                        }
                    }
                    if (flag && deletePosition >= 0) {


                        if (communities.get(deletePosition).isGlobal()) {

                            communities.get(deletePosition).setJoined(false);

                            System.out.println("Members Count Before : " + communities.get(deletePosition).getParticipantsCount());


                            communities.get(deletePosition).setLastMessageIsMedia(false);

                            communities.get(deletePosition).setLastMessage("");

                            communityAdapter.notifyItemChanged(deletePosition);
                        } else {

                            communities.remove(deletePosition);

                            if (communities.get(communities.size()-1).isHeader()) {
                                communities.remove(communities.size()-1);

                                deletePosition = deletePosition - 1;
                                communityAdapter.notifyItemRangeRemoved(deletePosition, 2);

                            } else {

                                communityAdapter.notifyItemRangeRemoved(deletePosition, 1);
                            }

                        }
                    } else {
                        for (int i = 0; i < followRequests.size(); i++) {
                            if (communities.get(position).getUserId().equalsIgnoreCase(followRequests.get(i).getCommunityId())) {
                                followRequests.remove(i);
                                followRequestAdapter.notifyDataSetChanged();
                                break;
                            }
                        }

                        if (followRequests == null || followRequests.size() == 0) {

                            showNoCommunitiesState();
                        }
                    }
                    updateTimestampsAsync();


            }
            else {
                Intent i = null;

                try {

                    Bundle b = new Bundle();
                    i = new Intent(
                            this, ActivityCommunityMessages.class);
                    b.putString("user_id", communities.get(position).getUserId());
                    b.putString("community_name", communities.get(position).getCommunityName());
                    b.putBoolean("has_joined_community", communities.get(position).hasJoined());
                    b.putString("community_description", communities.get(position).getDescription());
                    b.putInt("community_participants_count", communities.get(position).getParticipantsCount());
                    b.putString("community_profile_image", communities.get(position).getProfileImage());
                    b.putString("community_cover_image", communities.get(position).getCoverImage());
                    b.putBoolean("is_global_community", communities.get(position).isGlobal());
                    // A null uri is sent as the text "null", because String.valueOf is used.
                    b.putString("community_profile_uri", String.valueOf(uri));
                    b.putInt("community_new_message_count", communities.get(position).getNewMessageCount());
                    b.putString("community_recent_message_timestamp", communities.get(position).getRecentMessageTimestamp());
                    b.putString("community_created_timestamp", communities.get(position).getCreatedTimestamp());
                    i.putExtras(b);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (IndexOutOfBoundsException indexError) {
                        indexError.printStackTrace();
                        return;
                    }
                }
                try {
                    joinLauncher.launch(i);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

            }
        }
        else {
                // The same bundle as above, used when no deleted ids are stored.
                Intent i = null;

                try {

                    Bundle b = new Bundle();
                    i = new Intent(
                            this, ActivityCommunityMessages.class);
                    b.putString("user_id", communities.get(position).getUserId());
                    b.putString("community_name", communities.get(position).getCommunityName());
                    b.putBoolean("has_joined_community", communities.get(position).hasJoined());
                    b.putString("community_description", communities.get(position).getDescription());
                    b.putInt("community_participants_count", communities.get(position).getParticipantsCount());
                    b.putString("community_profile_image", communities.get(position).getProfileImage());
                    b.putString("community_cover_image", communities.get(position).getCoverImage());
                    b.putBoolean("is_global_community", communities.get(position).isGlobal());
                    b.putString("community_profile_uri", String.valueOf(uri));
                    b.putInt("community_new_message_count", communities.get(position).getNewMessageCount());
                    b.putString("community_recent_message_timestamp", communities.get(position).getRecentMessageTimestamp());
                    b.putString("community_created_timestamp", communities.get(position).getCreatedTimestamp());
                    i.putExtras(b);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (IndexOutOfBoundsException indexError) {
                        indexError.printStackTrace();
                        return;
                    }
                }
                try {
                    joinLauncher.launch(i);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
        }


    }
    /**
     * Rows are bound to the tap animation, which opens the community when the animation ends.
     */
    private void initItemClickListener() {
        itemClickListener = this::animateCommunityClick;
    }
    private void setupItemClick() {
        binding.imgBell.setOnClickListener(v -> onPanelToggleClick(v));
    }
    private void onPanelToggleClick(View v) {
        if (AppUtils.isNetworkAvailable(this, true)) {
            if (followRequests != null && followRequests.size() > 0) {

                Transition transition = new Slide(Gravity.TOP);
                transition.setDuration(500);
                transition.addTarget(binding.layoutFollowRequests);
                TransitionManager.beginDelayedTransition(binding.layoutFollowRequests, transition);

            }
        }
        if (binding.layoutFollowRequests.getVisibility() == View.VISIBLE) {

            Transition transition = new Slide(Gravity.TOP);
            transition.setDuration(500);
            transition.addTarget(binding.layoutFollowRequests);
            TransitionManager.beginDelayedTransition(binding.layoutFollowRequests, transition);
            hideFollowRequestsPanel();
        } else {

            Transition transition = new Slide(Gravity.TOP);
            transition.setDuration(500);
            transition.addTarget(binding.layoutFollowRequests);
            TransitionManager.beginDelayedTransition(binding.layoutFollowRequests, transition);
            showFollowRequestsPanel();
        }

    }
    /**
     * A refresh runs only with a network connection. Without one, the indicator is stopped at
     * once.
     */
    private void setupRefreshListener() {
    binding.swipeRefresh.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    if (AppUtils.isNetworkAvailable(
                            AllCommunities.this, true)) {
                        refreshCommunities();
                    } else binding.swipeRefresh.setRefreshing(false);
                    // The indicator colours are set again on every refresh.
                    binding.swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                            android.R.color.holo_orange_light, android.R.color.holo_red_light);
                }
            });
}
    private void refreshCommunities() {
        System.out.println("All Communities : Refresh : refreshCommunities()");
        ArrayList newlyJoinedCommunities = new ArrayList();
        // Communities joined elsewhere are the joined ids that no row holds yet.
        FirebaseHelper.fetchJoinedCommunityIds(new ListCallback() {
            @Override
            public void onSuccess(ArrayList v) {
                for (Object id : v) {
                    boolean listed = false;
                    for (CommunityItem community : communities) listed |= community.getUserId().equalsIgnoreCase((String) id);
                    if (!listed) newlyJoinedCommunities.add(id);
                }
                if (!newlyJoinedCommunities.isEmpty()) {
                    ensureJoinedLists();
                    joinedIds.addAll(newlyJoinedCommunities);
                    refreshNewlyJoined(newlyJoinedCommunities);
                }
                binding.swipeRefresh.setRefreshing(false);
            }
        });
    }
    /**
     * Adds communities that were joined elsewhere. The ids are deduplicated in place, so the
     * caller's list changes. Matching follow requests are dropped, the communities are fetched and
     * marked joined, and then their messages are loaded.
     */
    private void refreshNewlyJoined(ArrayList joined) {

            System.out.println("Newly Joined : refreshNewlyJoinedCommunities : Size : "+joined.size());
            uniqueList(joined);
            removeLeftCommunities(joined);
            showLoading();
            FirebaseHelper.fetchAppCentricCommunitiesFromFirebase(
                    joined,
                    new CommunityListCallback() {
                        @Override
                        public void onSuccess(ArrayList v) {
                            System.out.println("Newly Joined : refreshNewlyJoinedCommunities : fetchAppCentricCommunitiesFromFirebase : Size : "+v.size());
                            if (!v.isEmpty()) {

                                // Last-viewed is set to now, so messages from before the join are
                                // not counted as new.
                                for (CommunityItem item : (ArrayList<CommunityItem>) v) {
                                    item.setJoined(true);
                                    item.setLastViewedTimestamp(
                                            String.valueOf(System.currentTimeMillis()));

                                    if(item.getUserId().equalsIgnoreCase("uaCbniqVMLaqfdiAWuTcp6RsOjG3")) {
                                        System.out.println("PCOS : AllComm 7 : Last TimeStamp : ");

                                    }
                                }

                                // The clear timestamps come from the local database, so they are
                                // read off the UI thread. The message fetch then continues on the
                                // UI thread.
                                Executors.newSingleThreadExecutor().execute(() -> {
                                    for (int i = 0; i < v.size(); i++) {
                                        String timeStamp = GlobalApplication.getDatabase().getClearTimestamp(((CommunityItem) v.get(i)).getCommunityId());
                                        if (timeStamp == null || timeStamp.equalsIgnoreCase(""))
                                            timeStamp = "0";
                                        ((CommunityItem) v.get(i)).setClearTimestamp(timeStamp);
                                    }

                                    runOnUiThread(() -> fetchNewlyJoinedMessages(v));
                                });
                            }
                        }

                        @Override
                        public void onFailure() {
                            hideLoading();
                        }
                    });


    }

    /*
        Fetch newly Joined Community Messages
      * */
    private void fetchNewlyJoinedMessages(final ArrayList joinedCommunities) {
        System.out.println("Newly Joined : fetchCommunityMessageForNewJoined : Size : "+joinedCommunities.size());
        showLoading();
        if (!joinedCommunities.isEmpty())

            FirebaseHelper.fetchCommunityMessages(
                    0, 0,
                    false,
                    joinedCommunities,
                    null,
                    new CommunityListCallback() {
                        @Override
                        public void onSuccess(ArrayList fetched) {

                            System.out.println("Newly Joined : fetchCommunityMessageForNewJoined : fetchCommunityMessages : Size : "+fetched.size());

                            ArrayList<CommunityItem> arr = new ArrayList<>();
                            arr.addAll(fetched);


                            // The header is matched by its title string, so the match follows the
                            // current resource text.
                            String headerTitle=getResources().getString(R.string.chats_with_known);
                            boolean found=false;
                            int idx=0;
                            for (CommunityItem  community : arr) {
                                if (community.getHeaderTitle() != null && community.getHeaderTitle().equalsIgnoreCase(headerTitle)) {
                                    idx = arr.indexOf(community);
                                    found=true;
                                    break;
                                }
                            }

                            if (found){
                                communities.addAll(idx+1, arr);
                            }
                            else{
                                boolean foundInCommunities=false;
                                int indexInCommunities=0;
                                for (CommunityItem  community : communities) {
                                    if (community.getHeaderTitle() != null && community.getHeaderTitle().equalsIgnoreCase(headerTitle)) {
                                        indexInCommunities = communities.indexOf(community);
                                        foundInCommunities=true;
                                        break;
                                    }
                                }

                                if (foundInCommunities){
                                    communities.addAll(indexInCommunities+1, arr);
                                }
                                else {
                                    CommunityItem headerItem = new CommunityItem();
                                    headerItem.setUserId("0");
                                    headerItem.setHeader(true);
                                    headerItem.setHeaderTitle(getResources().getString(R.string.chats_with_known));
                                    communities.add(headerItem);
                                    communities.addAll(arr);

                                }
                            }

                            System.out.println("Newly Joined : fetchCommunityMessageForNewJoined : total : Size : "+communities.size());
                            // A header left at the end because nothing was added under it is
                            // dropped before sorting.
                            removeFooter();

                            refreshCommunityList();

                            updateTimestampsAsync();

                            arr.clear();
                            hideLoading();
                            binding.swipeRefresh.setRefreshing(false);

                        }

                        @Override
                        public void onFailure() {
                            refreshCommunityList();

                            hideLoading();
                            binding.swipeRefresh.setRefreshing(false);
                        }
                    });
    }

    /**
     * Removes duplicates in place and keeps the first occurrence of each value in its order. The
     * same list object is returned. Example: [a, b, a, c] becomes [a, b, c]. The comparison is
     * case-sensitive, so "A" and "a" are both kept.
     */
    public static ArrayList uniqueList(ArrayList joined) {
        Set<String> uniqueValues = new LinkedHashSet<>(joined);
        joined.clear();
        joined.addAll(uniqueValues);
        return joined;
    }

    /**
     * A grid with span 1 lays the rows out as a single column.
     */
    private void setupCommunityList() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
        binding.rvCommunities.setHasFixedSize(true);
        binding.rvCommunities.setLayoutManager(gridLayoutManager);

    }

    /**
     * Removes every earlier registration before the map is replaced, so each joined community has
     * at most one live listener. Registration walks the list from position 0.
     */
    final void resetMessageListeners() {
        if (messageListeners != null && !messageListeners.isEmpty()) {
            for (ListenerRegistration reg : messageListeners.keySet()) {
                reg.remove();
            }
        }
        messageListeners = new HashMap<>();
        if (communities != null && !communities.isEmpty())
            registerMessageListeners(0, 0);
    }
    /**
     * Headers and communities that are not joined get no listener. The walk skips them recursively
     * until a joined row or the end of the list is reached.
     */
    private void registerMessageListeners(int previous, int position) {
        if (!communities.get(position).isHeader() && communities.get(position).hasJoined()) {
            registerMessageListener(previous, position);
        } else {
            int nextPosition = position + 1;
            if (nextPosition < communities.size())
                registerMessageListeners(previous, nextPosition);
        }
    }
    /**
     * Maps each live listener registration to the userId of its community. It is rebuilt only in
     * resetMessageListeners.
     */
    private HashMap<ListenerRegistration, String> messageListeners;

    /**
     * Registers one Firestore listener for the community at position, then continues the walk from
     * the next position. The listener's start time is fixed when it is registered; later changes
     * to the row's last-viewed value do not affect it.
     */
    private void registerMessageListener(int previous, int position) {
        boolean globalCommunity = communities.get(position).isGlobal();
        String userId = communities.get(position).getUserId();
        String deletedTimestamp = communities.get(position).getClearTimestamp();
        String lastviewedtimeStamp = communities.get(position).getLastViewedTimestamp();
        // An unset or "0" last-viewed value falls back to now. The listener then treats only
        // messages after registration as new.
        final String listenerTimeStamp = (lastviewedtimeStamp == null || lastviewedtimeStamp.equalsIgnoreCase("") ||lastviewedtimeStamp.equalsIgnoreCase("0"))
                ? String.valueOf(System.currentTimeMillis()) : lastviewedtimeStamp;

        ListenerRegistration messageReg =
                FirebaseHelper.addMessageListener(
                        AllCommunities.this,
                        globalCommunity,
                userId,
                deletedTimestamp,
                        listenerTimeStamp,
                        communities.get(position).getRecentMessageTimestamp(),
                        communities.get(position).getCreatedTimestamp(),
                        new MessageListener() {
                            @Override
                            public void onMessage(CommunityMessage item, int operation) {
                                String communityId = item.getCommunityId();
                                String messageId = item.getMessageId();
                                System.out.println("All Community Listener : Community Id : "+communityId+" : "+messageId);
                                if (AppUtils.isDocumentRemoved(operation)) {
                                    System.out.println("All Community Listener : Document Deleted");

                                    for (CommunityItem community : communities) {

                                        if (!community.isHeader() && community.hasJoined()) {

                                            String userId;
                                            if (communities.get(communities.indexOf(
                                                    community)).getCommunityId() != null) {
                                                userId = communities.get(communities.indexOf(
                                                        community)).getCommunityId();
                                            } else {
                                                userId = communities.get(communities.indexOf(
                                                        community)).getUserId();
                                                // The community id is filled in from the userId
                                                // here, so later matches and updateLastMessage can
                                                // compare on getCommunityId.
                                                communities.get(communities.indexOf(
                                                        community)).setCommunityId(userId);
                                            }

                                            if (userId.equalsIgnoreCase(
                                                    item.getCommunityId())) {

                                                // Timestamps are epoch-millisecond numbers held in
                                                // strings, so they are parsed to long before they
                                                // are compared.
                                                long listenerStart= Long.parseLong(listenerTimeStamp);
                                                long timeStamp = Long.parseLong(item.getTimestamp());

                                                long latestTimeStamp= Long.parseLong(communities.get(
                                                        communities.indexOf(
                                                                community)).getRecentMessageTimestamp().equalsIgnoreCase("") ? "0" : communities.get(communities.indexOf(community)).getRecentMessageTimestamp());

                                                // Only a removed message newer than the listener
                                                // start was counted as new, so only then is the
                                                // count lowered, and never below 0. For example, a
                                                // count of 1 with two such removals ends at 0.
                                                if(timeStamp>listenerStart) {


                                                    int newMessageCount = communities.get(
                                                            communities.indexOf(
                                                                    community)).getNewMessageCount() - 1;


                                                    communities.get(communities.indexOf(
                                                            community)).setNewMessageCount(
                                                            newMessageCount >= 0 ? newMessageCount : 0);
                                                }


                                                communityAdapter.notifyItemChanged(communities.indexOf(
                                                        community));

                                                System.out.println("Deleted TimeStamp : Listener Item TimeStamp : " + timeStamp);
                                                System.out.println("Deleted TimeStamp : Listener LastItem TimeStamp : " + latestTimeStamp);
                                                // If the removed message was the row's latest (same
                                                // timestamp), the preview is fetched again so it
                                                // shows the message before it.
                                                if (timeStamp == latestTimeStamp)
                                                    updateLastMessage(
                                                            community);
                                                break;
                                            }
                                        }
                                    }
                                } else if (AppUtils.isDocumentAdded(operation)) {
                                    System.out.println("All Community Listener : Document Added");
                                    for (CommunityItem community : communities) {

                                        if (!community.isHeader() && community.hasJoined()) {

                                            String userId;
                                            if (communities.get(communities.indexOf(
                                                    community)).getCommunityId() != null) {
                                                userId = communities.get(communities.indexOf(
                                                        community)).getCommunityId();
                                            } else {
                                                userId = communities.get(communities.indexOf(
                                                        community)).getUserId();
                                            }
                                            if (userId.equalsIgnoreCase(
                                                    item.getCommunityId())) {


                                                // The preview label is picked in this order: audio,
                                                // image, video, contacts, then plain text. A message
                                                // that has both audio and an image shows "Audio".
                                                if (item.getAudioUrl() != null && !item.getAudioUrl().isEmpty()) {

                                                    communities.get(communities.indexOf(
                                                            community)).setLastMessageIsMedia(true);
                                                    communities.get(communities.indexOf(
                                                            community)).setLastMessage("Audio");

                                                } else if (item.getImageUrl() != null && !item.getImageUrl().isEmpty()) {

                                                    communities.get(communities.indexOf(
                                                            community)).setLastMessageIsMedia(true);
                                                    communities.get(communities.indexOf(
                                                            community)).setLastMessage("Image");

                                                } else if (item.getVideoUrl() != null && !item.getVideoUrl().isEmpty()) {

                                                    communities.get(communities.indexOf(
                                                            community)).setLastMessageIsMedia(true);
                                                    communities.get(communities.indexOf(
                                                            community)).setLastMessage("Video");

                                                } else if (item.getContacts() != null && !item.getContacts().isEmpty()) {
                                                    communities.get(communities.indexOf(
                                                            community)).setLastMessageIsMedia(true);

                                                    // Contact name is made of the file name parts after the third underscore
                                                    String contact = "";
                                                    // Contact name example: a file name
                                                    // "a_b_c_John_Smith" splits into six parts. Parts
                                                    // from index 3 on are joined with "_", which gives
                                                    // "John_Smith". A name with three or fewer parts
                                                    // gives "".
                                                    String[] split = ((String) item.getContactFileNames().get(0)).split("_");
                                                    int index = 0;
                                                    for (String fileName : split) {
                                                        if (index > 2) {
                                                            if (index == 3)
                                                                contact = split[index];
                                                            else
                                                                contact = contact.concat("_").concat(
                                                                        split[index]);
                                                        }
                                                        index++;
                                                    }

                                                    communities.get(communities.indexOf(
                                                            community)).setLastMessage(contact);
                                                } else {
                                                    communities.get(communities.indexOf(
                                                            community)).setLastMessageIsMedia(false);
                                                    communities.get(communities.indexOf(
                                                            community)).setLastMessage(item.getText());
                                                }
                                                communities.get(communities.indexOf(
                                                        community)).setLastMessageUserName(item.getSenderName());


                                                communities.get(communities.indexOf(
                                                        community)).setRecentMessageTimestamp(item.getTimestamp());


                                                int newMessageCount = communities.get(
                                                        communities.indexOf(community)).getNewMessageCount();
                                                System.out.println("Observer : new msg count : previous : "+String.valueOf(newMessageCount));
                                                // Every added message raises the unread count by
                                                // one. Opening the community resets it to 0 through
                                                // the result handler.
                                                communities.get(communities.indexOf(
                                                        community)).setNewMessageCount(newMessageCount + 1);


                                                communities.get(communities.indexOf(community)).setMessageDeleted(item.getDeletedStatus());
                                                communityAdapter.notifyItemChanged(communities.indexOf(community));
                                                break;


                                            }
                                        }
                                    }
                                } else if (AppUtils.isDocumentModified(operation)) {
                                    System.out.println("All Community Listener : Document Modified");
                                    for (CommunityItem community : communities) {

                                        if (!community.isHeader()&&community.hasJoined()) {

                                            String userId;
                                            if (communities.get(communities.indexOf(
                                                    community)).getCommunityId() != null) {
                                                userId = communities.get(communities.indexOf(
                                                        community)).getCommunityId();
                                            } else {
                                                userId = communities.get(communities.indexOf(
                                                        community)).getUserId();
                                                communities.get(communities.indexOf(community)).setCommunityId(userId);
                                            }
                                            System.out.println(
                                                    "All Community Listener : Community Id : "+
                                                            userId);

                                            System.out.println(
                                                    "All Community Listener : Community Id Modified : "+
                                                            item.getCommunityId());
                                            if (userId.equalsIgnoreCase(
                                                    item.getCommunityId())) {

                                                long listenerStart= Long.parseLong(listenerTimeStamp);
                                                long timeStamp = Long.parseLong(item.getTimestamp());
                                                long latestTimeStamp= Long.parseLong(
                                                        communities.get(communities.indexOf(community)).getRecentMessageTimestamp().equalsIgnoreCase("") ? "0" : communities.get(communities.indexOf(community)).getRecentMessageTimestamp());
                                                // The deleted status is copied only when the
                                                // modified message is at least as new as the row's
                                                // latest message. An empty latest timestamp counts
                                                // as "0", so any modification applies then.
                                                if(timeStamp>=latestTimeStamp){

                                                    communities.get(communities.indexOf(community)).setMessageDeleted(item.getDeletedStatus());
                                                }

                                                communityAdapter.notifyItemChanged(communities.indexOf(community));

                                                System.out.println("Deleted TimeStamp : Listener Item TimeStamp : " + timeStamp);
                                                System.out.println("Deleted TimeStamp : Listener LastItem TimeStamp : " + latestTimeStamp);
                                                break;
                                            }
                                        }
                                    }

                                }

                            }
                        });

        messageListeners.put(messageReg, userId);



        // Each registration starts the walk for the next position, so one call from position 0
        // covers the whole list.
        int nextPosition = position + 1;
        if (nextPosition < communities.size()) {
            registerMessageListeners(previous, nextPosition);
        }
    }

    /**
     * Fetches the newest remaining message of a community and rewrites its preview row. The same
     * type order used for added messages decides the preview label.
     */
    private void updateLastMessage(final CommunityItem community) {
        FirebaseHelper.fetchLastMessage(
                0, false,
                community, null,
                new MessageListener() {
                    @Override
                    public void onMessage(CommunityMessage item, int operation) {


                                for (CommunityItem idCommunity : communities) {
                                    if (!idCommunity.isHeader() && idCommunity.hasJoined()) {
                                        // Matching uses getCommunityId, which the removal branch
                                        // fills in before it calls this method.
                                        if (communities.get(communities.indexOf(
                                                idCommunity)).getCommunityId().equalsIgnoreCase(
                                                item.getCommunityId())) {


                                            if (item.getAudioUrl() != null && !item.getAudioUrl().isEmpty()) {

                                                communities.get(communities.indexOf(
                                                        idCommunity)).setLastMessageIsMedia(true);
                                                communities.get(communities.indexOf(
                                                        idCommunity)).setLastMessage("Audio");

                                            } else if (item.getImageUrl() != null && !item.getImageUrl().isEmpty()) {

                                                communities.get(communities.indexOf(
                                                        idCommunity)).setLastMessageIsMedia(true);
                                                communities.get(communities.indexOf(
                                                        idCommunity)).setLastMessage("Image");

                                            } else if (item.getVideoUrl() != null && !item.getVideoUrl().isEmpty()) {

                                                communities.get(communities.indexOf(
                                                        idCommunity)).setLastMessageIsMedia(true);
                                                communities.get(communities.indexOf(
                                                        idCommunity)).setLastMessage("Video");

                                            } else if (item.getContacts() != null && !item.getContacts().isEmpty()) {
                                                communities.get(communities.indexOf(
                                                        idCommunity)).setLastMessageIsMedia(true);

                                                // Contact name is made of the file name parts after the third underscore
                                                String contact = "";
                                                String[] split = ((String) item.getContactFileNames().get(0)).split("_");
                                                int index = 0;
                                                for (String fileName : split) {
                                                    if (index > 2) {
                                                        if (index == 3)
                                                            contact = split[index];
                                                        else
                                                            contact = contact.concat("_").concat(
                                                                    split[index]);
                                                    }
                                                    index++;
                                                }

                                                communities.get(communities.indexOf(
                                                        idCommunity)).setLastMessage(contact);
                                            } else {
                                                communities.get(communities.indexOf(
                                                        idCommunity)).setLastMessageIsMedia(false);
                                                communities.get(communities.indexOf(
                                                        idCommunity)).setLastMessage(item.getText());
                                            }
                                            communities.get(communities.indexOf(
                                                    idCommunity)).setLastMessageUserName(item.getSenderName());


                                            communities.get(communities.indexOf(
                                                    idCommunity)).setRecentMessageTimestamp(item.getTimestamp());
                                            communities.get(communities.indexOf(idCommunity)).setMessageDeleted(item.getDeletedStatus());

                                            communityAdapter.notifyItemChanged(communities.indexOf(
                                                    idCommunity));
                                            break;

                                        }

                                    }
                                }


                    }
                });

    }
    private void hideEmptyView() {
        binding.layoutEmpty.setVisibility(View.GONE);
    }
    private void showEmptyView() {
        binding.layoutEmpty.setVisibility(View.VISIBLE);
    }

    private void hideCommunityList() {
        binding.rvCommunities.setVisibility(View.GONE);
    }
    private void showCommunityList() {
        binding.rvCommunities.setVisibility(View.VISIBLE);
    }

    private void hideFollowRequestsPanel() {
        binding.layoutFollowRequests.setVisibility(View.GONE);
    }
    private void showFollowRequestsPanel() {
        binding.layoutFollowRequests.setVisibility(View.VISIBLE);
    }
    private void showBellOn() {
        binding.imgBell.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_bell_on));
    }
    private void showBellOff() {
        binding.imgBell.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.icn_bell_off));
    }


    private void setAddIcon() {
        binding.imgAddCommunity.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.icn_add_icon));
    }
    private void setAddButtonVisible(boolean val) {
        if(val)
        binding.imgAddCommunity.setVisibility(View.VISIBLE);
        else
        binding.imgAddCommunity.setVisibility(View.GONE);
    }
    private void saveCreatedFlag(boolean isCreated) {
        getPrefsEditor(this).putBoolean("is_community_created", isCreated).apply();
    }
    /**
     * Looks for the user's own community in the loaded list first and asks the server only when it
     * is not found there.
     */
    private void checkCreatedCommunity() {
        boolean isCreatedCommunity = false;
        if (communities == null || communities.isEmpty())
            checkCommunityCreateStatus();
        else {
            for (CommunityItem item : communities) {
                if (item.getUserId().
                        equalsIgnoreCase(FirebaseHelper.getCurrentUserId())) {
                    isCreatedCommunity = true;
                    saveCreatedFlag(true);
                    setAddButtonVisible(false);
                    break;
                }
                }
            if(!isCreatedCommunity){
                checkCommunityCreateStatus();
            }

        }
    }

    /**
     * Result codes: 1 means the user already has a community, so the add button is hidden and the
     * flag is stored. 4 sets isCreateBlocked and still shows the button. 0, any other code and
     * errors show the button.
     */
    private void checkCommunityCreateStatus() {
        FirebaseHelper.checkCommunityCreated(
                FirebaseHelper.getCurrentUserId(),
                new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        isCreateBlocked = false;
                        setAddButtonVisible(true);
                    }

                    @Override
                    public void onResult(int errorCode) {
                        if (errorCode == 1) {
                            isCreateBlocked = false;
                            setAddButtonVisible(false);
                            saveCreatedFlag(true);
                        }else if(errorCode == 0) {
                            isCreateBlocked = false;
                            setAddButtonVisible(true);
                        } else if(errorCode == 4){
                            isCreateBlocked = true;
                            setAddButtonVisible(true);
                        }
                        else {
                            isCreateBlocked = false;
                            setAddButtonVisible(true);
                        }
                    }
                });
    }

    /**
     * Resets the follow request area to its empty state: panel hidden, bell off, list and buttons
     * hidden.
     */
    public void showNoCommunitiesState() {
        hideFollowRequestsPanel();
        showBellOff();
        binding.rvFollowRequests.setVisibility(View.GONE);
        binding.btnViewFollowRequests.setVisibility(View.GONE);
        binding.btnCloseFollowRequests.setVisibility(View.GONE);
        binding.layoutNoFollowRequests.setVisibility(View.VISIBLE);
    }


   private void setupCloseClick() {
        binding.btnCloseFollowRequests.setOnClickListener(v -> onCloseFollowPanelClick(v));
    }
    /**
     * Slides the follow request panel up over 500 ms and then hides it.
     */
    private void onCloseFollowPanelClick(View v) {
        Transition transition = new Slide(Gravity.TOP);
        transition.setDuration(500);
        transition.addTarget(binding.layoutFollowRequests);
        TransitionManager.beginDelayedTransition(binding.layoutFollowRequests, transition);
        hideFollowRequestsPanel();
    }
    private void setupFollowRequestsClick() {
       binding.btnViewFollowRequests.setOnClickListener(v -> onFollowRequestsClick(v));
    }
    private void onFollowRequestsClick(View v) {
        if (AppUtils.isNetworkAvailable(this, true)) {
            if (followRequests != null && followRequests.size() > 0) {
                Intent i = new Intent(
                        this, ActivityCommunityFollowRequests.class);
                followRequestLauncher.launch(i);
            }
        }
    }
    // Receives the joined and removed community ids from the follow requests screen
    private final ActivityResultLauncher<Intent> followRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult input) {
                    handleResult(input);
                }

                // The extras are read into locals with the same names as the fields. The field
                // joinedIds is reached through AllCommunities.this.
                public void handleResult(ActivityResult result) {
                    System.out.println("ActivityCommunity : Activity result : "+result.getResultCode());
                    if (result.getResultCode() == RESULT_OK) {
                        Intent intent = result.getData();


                        ArrayList joinedIds = (ArrayList) intent.getSerializableExtra(
                                "commsJoined");

                        ArrayList leftIds = (ArrayList) intent.getSerializableExtra(
                                "commsRemoved");
                        showLoading();

                        // Left ids are deduplicated and their follow requests removed before any
                        // joined ids are processed.
                        if (leftIds != null && !leftIds.isEmpty()) {
                            removeLeftCommunities(
                                    uniqueList(leftIds));
                        }
                        if (joinedIds != null && !joinedIds.isEmpty()) {
                            ensureJoinedLists();
                            newlyJoinedIds.addAll(joinedIds);
                            // The ids are copied into both field lists before the extras are
                            // cleared below.
                            AllCommunities.this.joinedIds.addAll(joinedIds);
                            refreshNewlyJoined(
                                    joinedIds);

                        } else {
                            hideLoading();
                        }
                        leftIds.clear();
                        joinedIds.clear();


                    }
                }
            });

    /**
     * Drops the follow requests whose community id is in leftIds. An empty result shows the empty
     * follow request state. followRequests must not be null.
     */
    public void removeLeftCommunities(ArrayList leftIds) {
        followRequests.removeIf(item -> leftIds.contains(item.getCommunityId()));
        if (followRequests != null && !followRequests.isEmpty())
            followRequestAdapter.notifyDataSetChanged();
        else
            showNoCommunitiesState();
    }


    private void setupFollowRequestList() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
        binding.rvFollowRequests.setHasFixedSize(true);
        binding.rvFollowRequests.setLayoutManager(gridLayoutManager);
    }



    /**
     * Building the adapter also opens the panel.
     */
    private void setupFollowRequestAdapter() {
        showFollowRequestsPanel();
        followRequestAdapter = new FollowRequestAdapter(AllCommunities.this,
                this,
                followRequests,
                loadingDialog);

        binding.rvFollowRequests.setAdapter(followRequestAdapter);

    }

    /**
     * Requires the dialog created in setupScreen.
     */
    final void hideLoading() {
        if (loadingDialog.isShowing()) loadingDialog.dismiss();
    }

    /**
     * The existing dialog is reused. A new one is created only if none exists.
     */
    private void showLoading() {
        if (loadingDialog == null) showProgressDialog();
        else loadingDialog.show();
    }

    private void showProgressDialog() {

        loadingDialog = new ProgressDialog(this, R.style.CircularDialogTheme);
        // Back cancels the dialog; touching outside it does not.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }

    private void readIntentBundle() {
        intentBundle = getIntent().getBundleExtra("BUNDLE");
    }

    /**
     * When opened from home with the flag set, the list and joined ids passed in the intent are
     * used instead of fetching. An empty or missing list falls back to fetching.
     */
    private void handleHomeIntent() {

        if(intentBundle!=null && intentBundle.getBoolean("is_community_intent_from_home", false)) {

            // The home intent is expected to carry both "community_joined_list" and
            // "community_list".
            joinedIds=getIntent().getStringArrayListExtra("community_joined_list");
            communities=(ArrayList<CommunityItem>) getIntent().getSerializableExtra("community_list");
            joinedIds = uniqueList(joinedIds);
            communities = AppUtils.sortCommunities(
                    communities);

            if(followRequests!=null && !joinedIds.isEmpty()) {

                for (CommunityItem communityItem : communities) {

                    if (communityItem.isAppCentric() ||
                            communityItem.isGlobal())
                        communities.get(communities.indexOf(communityItem)).setJoined(false);

                    // Only the first joined id is compared
                    Iterator<String> iterator = joinedIds.iterator();
                    if (iterator.hasNext()) {
                        String joinedId = iterator.next();
                        if (communityItem.getUserId().equalsIgnoreCase(joinedId)) {

                            communities.get(communities.indexOf(communityItem)).setJoined(true);
                        }
                    }
                }
            }

            if (communities != null && !communities.isEmpty()) {
                removeFooter();

                for (int i = 0; i < communities.size(); i++) {
                    String userId = (communities.get(i).getUserId() != null) ? communities.get(i).getUserId() : communities.get(i).getCommunityId();


                    // The user's own community is always treated as joined.
                    if (userId.equalsIgnoreCase(currentUserId))
                        communities.get(i).setJoined(true);
                        // Joined rows lose their passed-in preview so the last-message walk fills
                        // it in fresh.
                        if (!communities.get(i).isHeader()&&communities.get(i).hasJoined()) {

                            communities.get(i).setNewMessageCount(0);

                            communities.get(i).setLastMessageUserName("");

                            communities.get(i).setLastMessageIsMedia(false);

                            communities.get(i).setLastMessage("");

                            communities.get(i).setRecentMessageTimestamp("");

                        }


                }

                // The states are computed off the UI thread. The adapter is then built on the UI
                // thread, which starts the last-message walk.
                updateCommunityStatesAsync(
                        m -> runOnUiThread(() -> refreshCommunityListOnUi()));
            } else {
                System.out.println("AllCommunities : Fetching Community From Firebase : Called : Home Intent : True");
                fetchCommunities();
            }
        }else {
            System.out.println("AllCommunities : Fetching Community From Firebase : Called : Home Intent : False");
            fetchCommunities();
        }
    }
    private void refreshCommunityListOnUi() {

        refreshCommunityAdapter();
    }
    /**
     * Records the id as joined and fetches the community through the same path as other newly
     * joined ids.
     */
    public void addJoinedCommunity(String userId) {
        ArrayList<String> joined = new ArrayList<>();
        joined.add(userId);
        ensureJoinedLists();
        newlyJoinedIds.add(userId);
        joinedIds.add(userId);
        refreshNewlyJoined(joined);
    }
    /**
     * Opens the messages screen for a follow request. user_id carries the community id, the
     * sender's id goes in request_sender_user_id, and the community is always sent as not global
     * with an empty uri.
     */
    public void openFollowRequest(int position) {

        Intent i = null;

        try {

            Bundle b = new Bundle();
            i = new Intent(
                    this,
                    ActivityCommunityMessages.class);
            b.putString("user_id", followRequests.get(position).getCommunityId());
            b.putString("community_name", followRequests.get(position).getCommunityName());
            b.putBoolean("has_joined_community", followRequests.get(position).hasJoined());
            b.putString("community_description", followRequests.get(position).getDescription());
            b.putInt("community_participants_count", followRequests.get(
                    position).getParticipantsCount());
            b.putString("community_profile_image", followRequests.get(position).getProfileImage());
            b.putString("community_cover_image", followRequests.get(position).getCoverImage());
            b.putString("request_sender_user_id", followRequests.get(position).getUserId());
            b.putString("community_created_timestamp", followRequests.get(position).getCreatedTimestamp());
            b.putString("community_profile_uri", "");
            b.putBoolean("is_global_community", false);
            i.putExtras(b);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (IndexOutOfBoundsException indexError) {
                indexError.printStackTrace();
                return;
            }
        }
        try {
            joinLauncher.launch(i);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }


    }
    /**
     * Records the id as newly joined whatever isJoined is, and takes it off leftIds. The id must
     * be in the list. The last row matching it by community id, or by userId when community id is
     * unset, is updated and refreshed.
     */
    public void onJoinStatusChanged(boolean isJoined, String userId) {
        ensureJoinedLists();
            newlyJoinedIds.add(userId);
        if(leftIds!=null && !leftIds.isEmpty()) {
            if(leftIds.contains(userId))
                leftIds.remove(userId);
        }
        System.out.println("Community Id : "+userId);
                int position = -1;

        for (int i = 0; i < communities.size(); i++) {

                    if (communities.get(i).getCommunityId() != null) {
                        System.out.println("Community Id Community : "+communities.get(i).getCommunityId());
                        String communityUserId = communities.get(i).getCommunityId();


                        if (communityUserId.equalsIgnoreCase(userId)) {
                            position = i;
                        }
                    }
                    else{
                        String communityUserId = communities.get(i).getUserId();


                        if (communityUserId.equalsIgnoreCase(userId)) {
                            position = i;
                        }
                    }

                }

                communities.get(position).setJoined(isJoined);

                refreshCommunity(communities.get(position));



    }

    /**
     * Plays a press animation on the row, scaling from 1 down to 0.9 and back to 1 over 400 ms.
     * The listener then opens the community at position. Taps are ignored while isAnimating is
     * false.
     */
    private void animateCommunityClick(final View itemView, final int position, final Uri uri) {


        if (AppUtils.isNetworkAvailable(this, true) && isAnimating) {
            try {
                // Cleared before the animation starts so a second tap cannot start another one.
                // This method sets it back to true only when starting the animation throws.
                isAnimating = false;
                ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(
                        itemView, View.SCALE_X, 1f, 0.9f, 1f);
                ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(
                        itemView, View.SCALE_Y, 1f, 0.9f, 1f);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(scaleDownX, scaleDownY);
                animatorSet.addListener(new ImageAnimatorListener(
                        this,
                        position,
                        uri));
                animatorSet.setDuration(400);
                animatorSet.setInterpolator(new AccelerateInterpolator(1.0f));
                animatorSet.start();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                isAnimating = true;
            }
        }
    }

    /**
     * Records the id as joined and fetches that community on its own.
     */
    public void addFollowedCommunity(String userId) {
        ensureJoinedLists();
        newlyJoinedIds.add(userId);
        joinedIds.add(userId);
        fetchCommunityById(userId);
    }
    /**
     * Fetches one community and takes the first returned item. It is marked joined, with the
     * stored clear timestamp (default "0") and a last-viewed time of now. The database reads run
     * off the UI thread.
     */
    private void fetchCommunityById(String communityUserId) {
            showLoading();

            FirebaseHelper.fetchCommunityById(
                    communityUserId,
                    new CommunityListCallback() {
                        @Override
                        public void onSuccess(ArrayList v) {
                            Executors.newSingleThreadExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    String clearTimeStamp = GlobalApplication.getDatabase().getClearTimestamp(communityUserId);
                                    if (clearTimeStamp == null || clearTimeStamp.equalsIgnoreCase(""))
                                        clearTimeStamp = "0";
                                    CommunityItem item = (CommunityItem) v.get(0);
                                    item.setJoined(true);
                                    String timeStamp = String.valueOf(System.currentTimeMillis());

                                    item.setClearTimestamp(clearTimeStamp);
                                    item.setLastViewedTimestamp(timeStamp);
                                    List<CommunityMessage> messages = GlobalApplication.getDatabase().getMessages(communityUserId);
                                    runOnUiThread(() -> addCommunityAndFetch(item, messages));
                                }

                            });

                        }

                        @Override
                        public void onFailure() {
                            hideLoading();
                        }
                    });
    }



    /**
     * The timestamps are reloaded on every resume, so changes made on other screens show in the
     * unread state.
     */
    @Override
    protected void onResume() {
        updateTimestampsAsync();

        super.onResume();
    }

    private static void ignoreResult(boolean ignore) {
    }

    /**
     * With nothing joined or left during this visit, the screen returns RESULT_CANCELED with no
     * data. Otherwise it returns RESULT_OK with both id lists, and either list may be null.
     */
    @Override
    public void onBackPressed() {
        if((leftIds==null || leftIds.isEmpty()) && (newlyJoinedIds==null || newlyJoinedIds.isEmpty())){
            setResult(RESULT_CANCELED);
            finish();
        }
        else{
            Intent intent = new Intent();
            intent.putExtra("communitiesLeaved", leftIds);
            intent.putExtra("communitiesJoined", newlyJoinedIds);
            setResult(RESULT_OK, intent);
            finish();
        }


    }


}
