/*
 * Robolectric tests for follow requests on the community list. openWithRequests seeds one joined
 * community, two other communities and four requests, and only those aimed at the user whose
 * community exists reach the panel. Tests then use the bell, the close button, accept on a panel
 * row, or the separate requests screen. The requests screen's result is handed back with
 * deliverResult, and the tests check the panel, its visibility and the community rows.
 */
package cc.seltavik.com.chefchili.community.activity;

import static cc.seltavik.com.chefchili.community.activity.AllCommunitiesTest.openList;
import static cc.seltavik.com.chefchili.community.activity.AllCommunitiesTest.row;
import static cc.seltavik.com.chefchili.community.activity.AllCommunitiesTest.rows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ma.cc.salad.R;

import org.junit.Test;

import java.util.List;

import cc.seltavik.com.chefchili.AppTestCase;

public class FollowRequestsTest extends AppTestCase {
    private AllCommunities screen;

    /** A joined community and three follow requests from Ann; r3's community no longer exists. */
    private void openWithRequests() {
        // The request for "gone" points at a community that was never created, and the last one is
        // for another user. Both are left out, which leaves 2 panel rows: r1 and r2.
        String me = signIn("cook@example.com");
        community("soups", "Soup Lovers", false, me, "ann");
        community("r1", "Bread Bakers", false, "ann");
        community("r2", "Tea Time", false, "ann");
        followRequest("r1", "ann", me);
        followRequest("gone", "ann", me);
        followRequest("r2", "ann", me);
        followRequest("r1", "ann", "someone-else");
        screen = openList();
    }

    /**
     * Reads a bound holder straight from the adapter position. The panel holds few rows, so both
     * are laid out without scrolling.
     */
    private View requestRow(int position) {
        RecyclerView panel = screen.findViewById(R.id.rvFollowRequests);
        return panel.findViewHolderForAdapterPosition(position).itemView;
    }

    private int panelVisibility() {
        return screen.findViewById(R.id.layoutFollowRequests).getVisibility();
    }

    @Test
    public void panelShowsTheRequestsOfExistingCommunitiesAndTheBellAndCloseSlideIt() {
        openWithRequests();
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.rvFollowRequests)).getAdapter().getItemCount());
        assertEquals("Bread Bakers", ((TextView) requestRow(0).findViewById(R.id.requestCommunityName)).getText().toString());
        // The bell shows its "on" icon while requests are pending, and the panel starts open.
        assertEquals(R.drawable.icn_bell_on, shadowOf(((ImageView) screen.findViewById(R.id.imgBell)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, panelVisibility());

        // The bell toggles the panel closed and open again, and the close button hides it.
        screen.findViewById(R.id.imgBell).performClick();
        assertEquals(View.GONE, panelVisibility());
        screen.findViewById(R.id.imgBell).performClick();
        assertEquals(View.VISIBLE, panelVisibility());
        screen.findViewById(R.id.btnCloseFollowRequests).performClick();
        assertEquals(View.GONE, panelVisibility());
    }

    @Test
    public void acceptingARequestAddsItsCommunityUnderChatsWithKnown() {
        openWithRequests();
        requestRow(0).findViewById(R.id.acceptButton).performClick();
        settle();

        // No "Your community" header appears because the user owns none. The accepted community is
        // marked joined, and the panel drops to 1 row.
        assertEquals(List.of("# Chats with known", "Bread Bakers", "Soup Lovers"), rows(screen));
        assertTrue(row(screen, "Bread Bakers").hasJoined());
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.rvFollowRequests)).getAdapter().getItemCount());
    }

    @Test
    public void acceptingARequestOnAnEmptyListShowsItsCommunity() {
        String me = signIn("cook@example.com");
        community("r1", "Bread Bakers", false, "ann");
        followRequest("r1", "ann", me);
        screen = openList();
        requestRow(0).findViewById(R.id.acceptButton).performClick();
        settle();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.rvCommunities).getVisibility());
        assertEquals(List.of("# Chats with known", "Bread Bakers"), rows(screen));
        // The adapter count of 2 is the header plus the one accepted community.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.rvCommunities)).getAdapter().getItemCount());
    }

    @Test
    public void tappingARequestOpensItsCommunityWithTheSender() {
        openWithRequests();
        // Position 1 is Tea Time's request (r2). Its intent carries the sender's id, so the opened
        // screen knows who invited the user.
        requestRow(1).performClick();

        Intent opened = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("r2", opened.getStringExtra("user_id"));
        assertEquals("Tea Time", opened.getStringExtra("community_name"));
        assertEquals("ann", opened.getStringExtra("request_sender_user_id"));
    }

    @Test
    public void decliningTheSecondOfTwoOnTheRequestsScreenDropsItFromThePanel() {
        openWithRequests();
        screen.findViewById(R.id.btnViewFollowRequests).performClick();
        ActivityCommunityFollowRequests requests = openStarted(screen, ActivityCommunityFollowRequests.class);
        LinearLayout list = requests.findViewById(R.id.requestList);
        // The requests screen lists 3 children for the two requests. Child 2 is Tea Time's, as the
        // Bread Bakers row left in the panel afterwards shows.
        assertEquals(3, list.getChildCount());
        list.getChildAt(2).findViewById(R.id.declineButton).performClick();
        settle();
        requests.onBackPressed();
        // The panel is refreshed from the requests screen's result, which only arrives after back
        // finishes that screen.
        deliverResult(screen, requests);

        RecyclerView panel = screen.findViewById(R.id.rvFollowRequests);
        assertEquals(1, panel.getAdapter().getItemCount());
        assertEquals("Bread Bakers", ((TextView) requestRow(0).findViewById(R.id.requestCommunityName)).getText().toString());
    }

    @Test
    public void acceptingBothOnTheRequestsScreenAddsThemAndEmptiesThePanel() {
        openWithRequests();
        screen.findViewById(R.id.btnViewFollowRequests).performClick();
        ActivityCommunityFollowRequests requests = openStarted(screen, ActivityCommunityFollowRequests.class);
        LinearLayout list = requests.findViewById(R.id.requestList);
        list.getChildAt(2).findViewById(R.id.acceptButton).performClick();
        list.getChildAt(1).findViewById(R.id.acceptButton).performClick();
        settle();
        // Accepting both empties that screen, so its no-requests view shows before going back.
        assertEquals(View.VISIBLE, requests.findViewById(R.id.noRequests).getVisibility());
        requests.onBackPressed();
        deliverResult(screen, requests);

        // Both accepted communities join the list under the known-chats header. The panel hides
        // and the no-follow-requests layout shows.
        assertEquals(List.of("# Chats with known", "Tea Time", "Bread Bakers", "Soup Lovers"), rows(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutNoFollowRequests).getVisibility());
        assertEquals(View.GONE, panelVisibility());
    }
}
