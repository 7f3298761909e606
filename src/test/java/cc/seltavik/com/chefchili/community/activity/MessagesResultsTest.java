/*
 * Robolectric tests of what the community list (AllCommunities) shows after a community's message
 * screen (ActivityCommunityMessages) finishes. Every test first calls openWithCommunities, which
 * signs in one user, puts three communities in the in-memory Firestore stub and sets the fields me
 * and screen. The test then opens a community from the list, leaves, deletes, clears, joins or
 * backs out on the message screen, and hands that screen's result back to the list. Last, it
 * checks the list's rows, previews and buttons, the server documents, and the timestamps in
 * GlobalApplication's database. The steps must run in that order: act, settle, deliver the result,
 * then assert.
 */
package cc.seltavik.com.chefchili.community.activity;

import static cc.seltavik.com.chefchili.community.activity.AllCommunitiesTest.openList;
import static cc.seltavik.com.chefchili.community.activity.AllCommunitiesTest.row;
import static cc.seltavik.com.chefchili.community.activity.AllCommunitiesTest.rowView;
import static cc.seltavik.com.chefchili.community.activity.AllCommunitiesTest.rows;
import static cc.seltavik.com.chefchili.community.activity.AllCommunitiesTest.tapAndAnimate;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.ma.cc.salad.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import cc.seltavik.com.chefchili.AppTestCase;
import cc.seltavik.com.chefchili.application.GlobalApplication;
import models.CommunityItem;

public class MessagesResultsTest extends AppTestCase {
    /**
     * Uid of the signed-in user, which is also the id of the user's own community, so server(me)
     * reads that document.
     */
    private String me;
    private AllCommunities screen;

    /**
     * "My Kitchen" is the user's own community, with only the user as a member and no messages.
     * "Soup Lovers" is not global, has the user and ann as members, and one message at NOW - 1000.
     * "World Cooks" is global, has bob and the user, and a message at NOW - 500.
     */
    private void openWithCommunities() {
        me = signIn("cook@example.com");
        community(me, "My Kitchen", false, me);
        community("soups", "Soup Lovers", false, me, "ann");
        message("soups", "m1", "Ann", "hello", NOW - 1000);
        community("world", "World Cooks", true, "bob", me);
        message("world", "w1", "Bob", "hi all", NOW - 500);
        screen = openList();
    }

    /**
     * Taps the named row and returns the message activity that the list started from that tap.
     */
    private ActivityCommunityMessages openCommunity(String name) {
        tapAndAnimate(rowView(screen, name));
        return openStarted(screen, ActivityCommunityMessages.class);
    }

    /**
     * Reads a community straight from the Firestore stub, whose tasks are already complete, so
     * getResult is ready at once.
     */
    private static DocumentSnapshot server(String id) {
        return communities().document(id).get().getResult();
    }

    @Test
    public void messagesScreenShowsTheCommunityAndItsMessages() {
        openWithCommunities();
        ActivityCommunityMessages messages = openCommunity("Soup Lovers");
        assertEquals("Soup Lovers", ((TextView) messages.findViewById(R.id.communityName)).getText().toString());
        LinearLayout list = messages.findViewById(R.id.messageList);
        assertEquals("Ann: hello", ((TextView) list.getChildAt(0)).getText().toString());
        // The user is a member here but not the owner, so the screen shows leave and not delete.
        assertEquals(View.VISIBLE, messages.findViewById(R.id.leaveButton).getVisibility());
        assertEquals(View.GONE, messages.findViewById(R.id.deleteButton).getVisibility());
        // Opening the chat stores a last-viewed time for it, keyed by community id.
        assertNotNull(GlobalApplication.getDatabase().getLastViewedTimestamp("soups"));
    }

    @Test
    public void leavingAJoinedCommunityDropsItsRow() {
        openWithCommunities();
        ActivityCommunityMessages messages = openCommunity("Soup Lovers");
        messages.findViewById(R.id.leaveButton).performClick();
        // The leave is written before the result reaches the list. Unlike World Cooks in the next
        // test, the row then goes away.
        settle();
        deliverResult(screen, messages);

        assertNull(row(screen, "Soup Lovers"));
        assertFalse(((List<?>) server("soups").get("memberIds")).contains(me));
    }

    @Test
    public void leavingAGlobalCommunityKeepsItNotJoinedWithTheNewMemberCount() {
        openWithCommunities();
        ActivityCommunityMessages messages = openCommunity("World Cooks");
        messages.findViewById(R.id.leaveButton).performClick();
        settle();
        deliverResult(screen, messages);

        CommunityItem world = row(screen, "World Cooks");
        assertFalse(world.hasJoined());
        // World Cooks had two members, bob and the user; after leaving, 2 - 1 = 1.
        assertEquals(1, world.getParticipantsCount());
        // The preview is emptied rather than kept as "hi all".
        assertEquals("", world.getLastMessage());
    }

    @Test
    public void clearingAChatEmptiesItsPreview() {
        openWithCommunities();
        ActivityCommunityMessages messages = openCommunity("Soup Lovers");
        messages.findViewById(R.id.clearChatButton).performClick();
        // The result is handed back directly, with no settle first, so the deletion below happens
        // before queued work runs; the Firestore stub posts its snapshot events to the main
        // thread.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(started.intent, shadowOf(messages).getResultCode(), shadowOf(messages).getResultIntent());
        // A message removed before the listeners are registered again reaches the emptied row.
        communities().document("soups").collection("messages").document("m1").delete();
        settle();

        // The row stays empty, and a clear time is stored for the chat.
        assertEquals("", row(screen, "Soup Lovers").getLastMessage());
        assertNotNull(GlobalApplication.getDatabase().getClearTimestamp("soups"));
    }

    @Test
    public void deletingTheOwnCommunityRemovesItAndItsHeaderAndOffersAddAgain() {
        openWithCommunities();
        ActivityCommunityMessages messages = openCommunity("My Kitchen");
        // As owner, the user sees no leave button.
        assertEquals(View.GONE, messages.findViewById(R.id.leaveButton).getVisibility());
        messages.findViewById(R.id.deleteButton).performClick();
        settle();
        deliverResult(screen, messages);

        // Both the own-community header and its row are gone. World Cooks, with the newer message
        // (NOW - 500 against NOW - 1000), still comes before Soup Lovers.
        assertEquals(List.of("# Chats with known", "World Cooks", "Soup Lovers"), rows(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imgAddCommunity).getVisibility());
        // The own community's document, whose id is me, is gone from the server.
        assertFalse(server(me).exists());
    }

    @Test
    public void backingOutUpdatesThePreviewOrEmptiesItWithoutMessages() {
        openWithCommunities();
        ActivityCommunityMessages messages = openCommunity("Soup Lovers");
        // Dated from the real clock plus 60 000 ms rather than from NOW; after back it must be the
        // row's preview, with sender Ann.
        message("soups", "m2", "Ann", "soup is ready", System.currentTimeMillis() + 60_000);
        settle();
        messages.onBackPressed();
        deliverResult(screen, messages);
        assertEquals("soup is ready", row(screen, "Soup Lovers").getLastMessage());
        assertEquals("Ann", row(screen, "Soup Lovers").getLastMessageUserName());

        // My Kitchen has no messages, so backing out leaves its preview as the empty string.
        messages = openCommunity("My Kitchen");
        messages.onBackPressed();
        deliverResult(screen, messages);
        assertEquals("", row(screen, "My Kitchen").getLastMessage());
    }

    @Test
    public void joiningAGlobalCommunityWithNoMessagesMarksItsRowJoined() {
        openWithCommunities();
        // Tea House is global, with bob as its only member and no messages. It is added after the
        // list opened, so the list is opened again.
        community("tea", "Tea House", true, "bob");
        screen = openList();
        ActivityCommunityMessages messages = openCommunity("Tea House");
        messages.findViewById(R.id.joinButton).performClick();
        settle();
        deliverResult(screen, messages);

        assertTrue(row(screen, "Tea House").hasJoined());
        assertEquals(View.GONE, rowView(screen, "Tea House").findViewById(R.id.joinButton).getVisibility());
    }

    @Test
    public void joiningFromAFollowRequestWithNoMessagesAddsThatCommunity() {
        openWithCommunities();
        // Bread Bakers is not global and has only ann; the request from ann to the user is the
        // panel's first item.
        community("r1", "Bread Bakers", false, "ann");
        followRequest("r1", "ann", me);
        screen = openList();
        ((RecyclerView) screen.findViewById(R.id.rvFollowRequests)).findViewHolderForAdapterPosition(0).itemView.performClick();
        ActivityCommunityMessages messages = openStarted(screen, ActivityCommunityMessages.class);
        messages.findViewById(R.id.joinButton).performClick();
        settle();
        deliverResult(screen, messages);

        // The joined community is appended at the end of the Chats with known section.
        assertEquals(List.of("# Your community", "My Kitchen", "# Chats with known", "World Cooks", "Soup Lovers", "Bread Bakers"), rows(screen));
        assertTrue(row(screen, "Bread Bakers").hasJoined());
    }

    @Test
    public void joiningFromAFollowRequestAddsThatCommunity() {
        openWithCommunities();
        community("r1", "Bread Bakers", false, "ann");
        message("r1", "b1", "Ann", "fresh loaf", NOW - 200);
        followRequest("r1", "ann", me);
        screen = openList();
        RecyclerView panel = screen.findViewById(R.id.rvFollowRequests);
        panel.findViewHolderForAdapterPosition(0).itemView.performClick();
        ActivityCommunityMessages messages = openStarted(screen, ActivityCommunityMessages.class);
        messages.findViewById(R.id.joinButton).performClick();
        settle();
        deliverResult(screen, messages);

        assertTrue(row(screen, "Bread Bakers").hasJoined());
        assertEquals("fresh loaf", row(screen, "Bread Bakers").getLastMessage());
        // With its only request used, the panel shows its empty-state layout.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutNoFollowRequests).getVisibility());
    }
}
