/*
 * Binds the follow requests held in the caller's list, one item_follow_request row each, and
 * reports back to the AllCommunities screen. Tapping a row hands the screen the row's current
 * adapter position. Accept joins the community through FirebaseHelper under the shared loading
 * dialog. A successful accept removes the request from the list itself, notifies the adapter, then
 * tells the screen which community was joined; once the list is empty it asks the screen for its
 * empty state.
 */
package adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ma.cc.salad.R;

import java.util.ArrayList;

import cc.seltavik.com.chefchili.community.activity.AllCommunities;
import cc.seltavik.com.chefchili.utils.AppUtils;
import cc.seltavik.com.chefchili.utils.FirebaseHelper;
import models.CommunityItem;

/**
 * The follow requests panel of the communities list: the community and who sent the request. A tap
 * opens the request; Accept joins the community and drops the row.
 */
public class FollowRequestAdapter extends RecyclerView.Adapter<FollowRequestAdapter.RequestHolder> {
    private final Context context;
    private final AllCommunities allCommunities;
    private final ArrayList<CommunityItem> requests;
    private final ProgressDialog loadingDialog;

    public FollowRequestAdapter(Context context, AllCommunities allCommunities, ArrayList<CommunityItem> requests,
                                ProgressDialog loadingDialog) {
        this.context = context;
        this.allCommunities = allCommunities;
        this.requests = requests;
        this.loadingDialog = loadingDialog;
    }

    @NonNull
    @Override
    public RequestHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RequestHolder(LayoutInflater.from(context).inflate(R.layout.item_follow_request, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RequestHolder holder, int position) {
        CommunityItem request = requests.get(position);
        holder.communityName.setText(request.getCommunityName());
        // The sender line formats request_from with the request's user id.
        holder.sender.setText(context.getString(R.string.request_from, request.getUserId()));
        // Decline is never offered in this panel; only Accept and the row tap are wired.
        holder.declineButton.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(v -> allCommunities.openFollowRequest(holder.getAdapterPosition()));
        holder.acceptButton.setOnClickListener(v -> accept(request));
    }

    private void accept(CommunityItem request) {
        loadingDialog.show();
        FirebaseHelper.joinCommunity(request.getCommunityId())
                .addOnSuccessListener(done -> {
                    loadingDialog.dismiss();
                    // The position is looked up when the join succeeds rather than taken at bind
                    // time, since other rows may have been removed meanwhile.
                    int position = requests.indexOf(request);
                    requests.remove(position);
                    notifyItemRemoved(position);
                    // The screen is told after the row is gone, and the empty check comes last, so
                    // both see the shortened list.
                    allCommunities.addFollowedCommunity(request.getCommunityId());
                    if (requests.isEmpty()) {
                        allCommunities.showNoCommunitiesState();
                    }
                })
                .addOnFailureListener(e -> {
                    loadingDialog.dismiss();
                    AppUtils.showToast(context, context.getString(R.string.retry));
                });
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    /**
     * Holds the row views, found once per inflated row.
     */
    static class RequestHolder extends RecyclerView.ViewHolder {
        final TextView communityName;
        final TextView sender;
        final Button acceptButton;
        final Button declineButton;

        RequestHolder(View view) {
            super(view);
            communityName = view.findViewById(R.id.requestCommunityName);
            sender = view.findViewById(R.id.requestSender);
            acceptButton = view.findViewById(R.id.acceptButton);
            declineButton = view.findViewById(R.id.declineButton);
        }
    }
}
