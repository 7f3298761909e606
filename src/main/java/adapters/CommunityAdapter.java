/*
 * Binds a list of CommunityItem entries that are each either a header or a community, and
 * getItemViewType picks the layout from isHeader. One RowHolder class serves both layouts, so
 * header rows fill only the name view and the other holder views may be absent. Tapping a row
 * reports its current position and the image Uri fetched for it. Join calls
 * FirebaseHelper.joinCommunity behind the shared loading dialog and, on success, tells the hosting
 * AllCommunities screen. The adapter reads the caller's list directly, so the caller must notify
 * it after changing that list.
 */
package adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ma.cc.salad.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import cc.seltavik.com.chefchili.community.activity.ActivityAddCommunity;
import cc.seltavik.com.chefchili.community.activity.AllCommunities;
import cc.seltavik.com.chefchili.utils.AppUtils;
import cc.seltavik.com.chefchili.utils.CircleTransform;
import cc.seltavik.com.chefchili.utils.FirebaseHelper;
import models.CommunityItem;

/**
 * Header rows and community rows of the communities list. A community row shows its name, its last
 * message with the sender ("Message deleted" when it was deleted), its unread count and its profile
 * image; rows not joined have a Join button.
 */
public class CommunityAdapter extends RecyclerView.Adapter<CommunityAdapter.RowHolder> {
    /**
     * View type codes returned by getItemViewType and tested in onCreateViewHolder; any value
     * other than TYPE_HEADER inflates the community layout.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_COMMUNITY = 1;

    /** A tap on a row, with the row's view, its position and its profile image Uri. */
    public interface CommunityClickListener {
        void onClick(View itemView, int position, Uri uri);
    }

    /**
     * Used to inflate rows and read strings, and join casts it to AllCommunities, so it must be
     * that activity for a successful join.
     */
    private final Context context;
    private final ProgressDialog loadingDialog;
    private final ArrayList<CommunityItem> communities;
    private final CommunityClickListener listener;

    public CommunityAdapter(Context context, ProgressDialog loadingDialog, ArrayList<CommunityItem> communities,
                            CommunityClickListener listener) {
        this.context = context;
        this.loadingDialog = loadingDialog;
        this.communities = communities;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return communities.get(position).isHeader() ? TYPE_HEADER : TYPE_COMMUNITY;
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? R.layout.item_community_header : R.layout.item_community;
        return new RowHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        CommunityItem item = communities.get(position);
        // Header layouts lack the community views, so findViewById left those holder fields null,
        // and returning here keeps them untouched.
        if (item.isHeader()) {
            holder.name.setText(item.getHeaderTitle());
            return;
        }
        holder.name.setText(item.getCommunityName());
        String message = item.getLastMessage() == null ? "" : item.getLastMessage();
        String sender = item.getLastMessageUserName();
        // Example: a deleted flag of 1 shows the message_deleted string. Message "Hi" with sender
        // "A" shows "A: Hi". An empty or null sender shows just "Hi", and a null message shows an
        // empty line.
        holder.lastMessage.setText(item.getMessageDeleted() == 1 ? context.getString(R.string.message_deleted)
                : message.isEmpty() || sender == null || sender.isEmpty() ? message : sender + ": " + message);
        // A count of 0 hides the badge, but its text is set either way.
        holder.unreadCount.setVisibility(item.getNewMessageCount() > 0 ? View.VISIBLE : View.GONE);
        holder.unreadCount.setText(String.valueOf(item.getNewMessageCount()));
        holder.joinButton.setVisibility(item.hasJoined() ? View.GONE : View.VISIBLE);
        holder.joinButton.setOnClickListener(v -> join(item));
        // Holders are recycled, so the previous community's Uri and image are cleared before the
        // asynchronous lookup; until that lookup succeeds, a tap passes a null Uri.
        holder.uri = null;
        holder.image.setImageDrawable(null);
        if (item.getProfileImage() != null) {
            FirebaseHelper.getDownloadUrl(ActivityAddCommunity.getCommunityMediaPath() + item.getProfileImage())
                    .addOnSuccessListener(uri -> {
                        holder.uri = uri;
                        Picasso.get().load(uri).transform(new CircleTransform(false)).into(holder.image);
                    });
        }
        // Position and Uri are read at tap time, not bind time, so the listener gets the row's
        // current adapter position and whatever Uri has loaded by then.
        holder.itemView.setOnClickListener(v -> listener.onClick(holder.itemView, holder.getAdapterPosition(), holder.uri));
    }

    private void join(CommunityItem item) {
        loadingDialog.show();
        // Falls back to the item's user id when it carries no community id.
        String communityId = item.getCommunityId() != null ? item.getCommunityId() : item.getUserId();
        FirebaseHelper.joinCommunity(communityId)
                .addOnSuccessListener(done -> {
                    // Both outcomes dismiss the dialog that was shown before the request.
                    loadingDialog.dismiss();
                    ((AllCommunities) context).onJoinStatusChanged(true, communityId);
                })
                .addOnFailureListener(e -> {
                    loadingDialog.dismiss();
                    AppUtils.showToast(context, context.getString(R.string.retry));
                });
    }

    @Override
    public int getItemCount() {
        return communities.size();
    }

    /**
     * Serves both layouts. name takes headerTitle when the view has one and communityName
     * otherwise, and uri is the profile image download Uri set asynchronously in onBindViewHolder.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView lastMessage;
        final TextView unreadCount;
        final Button joinButton;
        final ImageView image;
        Uri uri;

        RowHolder(View view) {
            super(view);
            TextView header = view.findViewById(R.id.headerTitle);
            name = header != null ? header : view.findViewById(R.id.communityName);
            lastMessage = view.findViewById(R.id.lastMessage);
            unreadCount = view.findViewById(R.id.unreadCount);
            joinButton = view.findViewById(R.id.joinButton);
            image = view.findViewById(R.id.communityImage);
        }
    }
}
