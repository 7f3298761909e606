/*
 * Robolectric tests for the community list screen. Each one seeds Firestore through AppTestCase
 * helpers, opens the list and checks the rows the activity keeps in its communities field. Static
 * helpers are shared with the other community tests: openList starts the screen, rows flattens it
 * to header titles and names, row finds an item, and rowView scrolls so a holder gets bound.
 * Server changes made after the list opens are picked up once settle() runs, which lets tests
 * check live updates, refresh, back results and cache handling.
 */
package cc.seltavik.com.chefchili.community.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;
import com.ma.cc.salad.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cc.seltavik.com.chefchili.AppTestCase;
import cc.seltavik.com.chefchili.application.GlobalApplication;
import cc.seltavik.com.chefchili.notifications.fcmNotification.FcmIntentService;
import models.CommunityItem;

public class AllCommunitiesTest extends AppTestCase {
    /**
     * Uid of the signed-in user. Set by seedCommunities and openWithPasta, and used in refresh
     * tests to add the user as a member.
     */
    private String me;

    /** The user's own community, a joined one with messages, a global one and one the user may not see. */
    private void seedCommunities() {
        me = signIn("cook@example.com");
        community(me, "My Kitchen", false, me);
        community("soups", "Soup Lovers", false, me, "ann");
        message("soups", "m1", "Ann", "first", NOW - 2000);
        message("soups", "m2", "Ann", "hello", NOW - 1000);
        community("world", "World Cooks", true, "bob");
        message("world", "w1", "Bob", "hi all", NOW - 500);
        community("secret", "Secret Club", false, "ann");
    }

    static AllCommunities openList() {
        return start(AllCommunities.class, new Intent(RuntimeEnvironment.getApplication(), AllCommunities.class));
    }

    /**
     * Headers are prefixed with "# " so a header title can't be confused with a community name in
     * the expected lists.
     */
    static List<String> rows(AllCommunities screen) {
        List<String> rows = new ArrayList<>();
        for (CommunityItem item : screen.communities) {
            rows.add(item.isHeader() ? "# " + item.getHeaderTitle() : item.getCommunityName());
        }
        return rows;
    }

    /**
     * Returns the first item with that name, or null. Tests use null to show that a row was
     * dropped.
     */
    static CommunityItem row(AllCommunities screen, String name) {
        for (CommunityItem item : screen.communities) {
            if (name.equals(item.getCommunityName())) return item;
        }
        return null;
    }

    /**
     * Scrolls to the position first, because RecyclerView has no holder for a position that is not
     * laid out and findViewHolderForAdapterPosition would return null.
     */
    static View rowView(AllCommunities screen, String name) {
        RecyclerView list = screen.findViewById(R.id.rvCommunities);
        list.scrollToPosition(screen.communities.indexOf(row(screen, name)));
        settle();
        return list.findViewHolderForAdapterPosition(screen.communities.indexOf(row(screen, name))).itemView;
    }

    /**
     * Lets 500 ms pass after the click, so anything run after the row's click animation has
     * happened before the test checks.
     */
    static void tapAndAnimate(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle();
    }

    @Test
    public void firstStartSignsInAnonymouslyAndOpensTheListAgain() {
        // With no signed-in user, the first start signs in anonymously, finishes and starts the
        // list again; the test then opens that second intent itself.
        AllCommunities first = Robolectric.buildActivity(AllCommunities.class).setup().get();
        settle();
        assertTrue(first.isFinishing());
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AllCommunities.class.getName(), again.getComponent().getClassName());

        AllCommunities screen = start(AllCommunities.class, again);
        assertEquals("Communities", screen.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imgAddCommunity).getVisibility());
        assertEquals(R.drawable.icn_bell_off, shadowOf(((ImageView) screen.findViewById(R.id.imgBell)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void premiumUserSeesNoBanner() {
        signIn("cook@example.com");
        GlobalApplication.getAppPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("is_premium_user", true).apply();
        assertEquals(View.GONE, openList().findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void listShowsOwnCommunityFirstThenVisibleOnesWithNewestMessages() {
        seedCommunities();
        AllCommunities screen = openList();

        // The user's own community comes first under its header. After it come the joined "soups"
        // and the global "world", and the unrelated private one is not shown.
        assertEquals(List.of("# Your community", "My Kitchen", "# Chats with known", "Soup Lovers", "World Cooks"), rows(screen));
        assertTrue(row(screen, "Soup Lovers").hasJoined());
        assertFalse(row(screen, "World Cooks").hasJoined());
        // The preview puts the sender before the text of the newest message, m2, in the "Ann:
        // hello" form.
        assertEquals("Ann: hello", ((TextView) rowView(screen, "Soup Lovers").findViewById(R.id.lastMessage)).getText().toString());
        // Owning a community hides the add button, the same rule the add-screen test checks.
        assertEquals(View.GONE, screen.findViewById(R.id.imgAddCommunity).getVisibility());
    }

    @Test
    public void emptyServerShowsTheEmptyView() {
        signIn("cook@example.com");
        AllCommunities screen = openList();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutEmpty).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.rvCommunities).getVisibility());
    }

    @Test
    public void messagesAddedAndRemovedOnTheServerUpdateTheRow() {
        seedCommunities();
        AllCommunities screen = openList();

        // Dated a minute ahead of the real clock, so it is newer than every seeded message and
        // counts as unread.
        message("soups", "m3", "Ann", "new one", System.currentTimeMillis() + 60_000);
        settle();
        CommunityItem soups = row(screen, "Soup Lovers");
        assertEquals("new one", soups.getLastMessage());
        assertEquals(1, soups.getNewMessageCount());
        assertEquals("1", ((TextView) rowView(screen, "Soup Lovers").findViewById(R.id.unreadCount)).getText().toString());

        // Removing the message on the server takes the count back to 0 and brings back the older
        // "hello" preview.
        communities().document("soups").collection("messages").document("m3").delete();
        settle();
        assertEquals(0, soups.getNewMessageCount());
        assertEquals("hello", soups.getLastMessage());
    }

    @Test
    public void tappingARowOpensItsMessagesScreen() {
        seedCommunities();
        AllCommunities screen = openList();
        tapAndAnimate(rowView(screen, "Soup Lovers"));

        Intent opened = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ActivityCommunityMessages.class.getName(), opened.getComponent().getClassName());
        Bundle bundle = opened.getExtras();
        assertEquals("soups", bundle.getString("user_id"));
        assertEquals("Soup Lovers", bundle.getString("community_name"));
        assertTrue(bundle.getBoolean("has_joined_community"));
        // The participant count of 2 is the user plus Ann.
        assertEquals(2, bundle.getInt("community_participants_count"));
    }

    @Test
    public void tappingACommunityAPushReportedDeletedAnnouncesItAndDropsTheRow() {
        seedCommunities();
        AllCommunities screen = openList();
        Bundle push = new Bundle();
        push.putString("type", "community_deleted");
        push.putString("communityId", "soups");
        // The push goes through FcmIntentService, which records "soups" as deleted. Only the later
        // tap acts on it.
        Robolectric.setupService(FcmIntentService.class).onMessageReceived(new RemoteMessage(push));

        tapAndAnimate(rowView(screen, "Soup Lovers"));
        assertEquals("Soup Lovers community is deleted", ShadowToast.getTextOfLatestToast());
        assertNull(row(screen, "Soup Lovers"));
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        // Handling the tap also clears the recorded deleted ids, so the same id is not announced
        // again.
        assertTrue(GlobalApplication.getInstance().getDeletedCommunityIds().isEmpty());
    }

    @Test
    public void joiningAGlobalRowMarksItJoinedWithItsMembersAndPreview() {
        seedCommunities();
        AllCommunities screen = openList();
        rowView(screen, "World Cooks").findViewById(R.id.joinButton).performClick();
        settle();

        CommunityItem world = row(screen, "World Cooks");
        assertTrue(world.hasJoined());
        // Joining adds the user to Bob, making 2 members, and the preview fills in from the
        // server's newest message.
        assertEquals(2, world.getMemberCount());
        assertEquals("hi all", world.getLastMessage());
        assertEquals("Bob", world.getLastMessageUserName());
    }

    @Test
    public void pullToRefreshAddsACommunityJoinedElsewhere() {
        seedCommunities();
        AllCommunities screen = openList();
        community("pies", "Pie Makers", false, "ann", me);
        message("pies", "p1", "Ann", "apple pie", NOW - 300);

        assertFalse(pullToRefresh(screen).isRefreshing());
        // The community joined elsewhere appears after the refresh under the known-chats header,
        // with its own newest message as the preview.
        assertEquals(List.of("# Your community", "My Kitchen", "# Chats with known", "Pie Makers", "Soup Lovers", "World Cooks"), rows(screen));
        assertEquals("apple pie", row(screen, "Pie Makers").getLastMessage());
    }

    /**
     * setRefreshing(true) on its own does not call the refresh listener, so the listener is read
     * from the private mListener field and called directly. The layout is returned so callers can
     * check that the spinner stopped.
     */
    private static androidx.swiperefreshlayout.widget.SwipeRefreshLayout pullToRefresh(AllCommunities screen) {
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = screen.findViewById(R.id.swipeRefresh);
        refresh.setRefreshing(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) org.robolectric.util.ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        settle();
        return refresh;
    }

    @Test
    public void pullToRefreshOnAnEmptyListShowsACommunityJoinedElsewhere() {
        me = signIn("cook@example.com");
        AllCommunities screen = openList();
        community("pies", "Pie Makers", false, "ann", me);
        pullToRefresh(screen);

        // A refresh on an empty list must also reveal the RecyclerView, not just fill its data.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rvCommunities).getVisibility());
        assertEquals("Pie Makers", ((TextView) rowView(screen, "Pie Makers").findViewById(R.id.communityName)).getText().toString());
    }

    @Test
    public void backReturnsTheCommunitiesJoinedDuringTheVisit() {
        seedCommunities();
        AllCommunities screen = openList();
        rowView(screen, "World Cooks").findViewById(R.id.joinButton).performClick();
        settle();
        screen.onBackPressed();

        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result lists only the ids joined during this visit, here just "world".
        assertEquals(List.of("world"), shadowOf(screen).getResultIntent().getSerializableExtra("communitiesJoined"));
    }

    @Test
    public void aListHandedInFromHomeIsShownWithFreshPreviews() {
        seedCommunities();
        ArrayList<CommunityItem> handed = new ArrayList<>();
        CommunityItem soups = new CommunityItem();
        soups.setUserId("soups");
        soups.setName("Soup Lovers");
        soups.setJoined(true);
        soups.setLastMessage("stale");
        CommunityItem world = new CommunityItem();
        world.setUserId("world");
        world.setName("World Cooks");
        world.setGlobal(true);
        handed.add(world);
        handed.add(soups);
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_community_intent_from_home", true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllCommunities.class)
                .putExtra("BUNDLE", bundle)
                .putExtra("community_list", handed)
                .putStringArrayListExtra("community_joined_list", new ArrayList<>(List.of("soups")));
        AllCommunities screen = start(AllCommunities.class, intent);

        assertEquals(List.of("Soup Lovers", "World Cooks"), rows(screen));
        assertEquals("hello", row(screen, "Soup Lovers").getLastMessage());
    }

    /** A joined community whose newest message, from Omar, was there before the list opened. */
    private AllCommunities openWithPasta() {
        me = signIn("cook@example.com");
        community("pasta", "Pasta Club", false, me, "omar", "lina");
        message("pasta", "p1", "Lina", "fresh tagliatelle", NOW - 2000);
        message("pasta", "p2", "Omar", "carbonara tonight", NOW - 1000);
        return openList();
    }

    private static String preview(AllCommunities screen) {
        return ((TextView) rowView(screen, "Pasta Club").findViewById(R.id.lastMessage)).getText().toString();
    }

    /**
     * p3 and p4 are dated after the real clock, making p4 the newest. Marking it deleted must show
     * "Message deleted" until the document is removed; after p3 and p4 are removed, the preview
     * goes back to p2.
     */
    @Test
    public void aNewestMessageMarkedDeletedSaysSoUntilItIsRemoved() {
        AllCommunities screen = openWithPasta();
        long sent = System.currentTimeMillis();
        message("pasta", "p3", "Lina", "leftover lasagne", sent + 60_000);
        message("pasta", "p4", "Omar", "pesto recipe", sent + 61_000);
        settle();
        markDeletedThenRemove(screen, "p4", "p3");
        assertEquals("Omar: carbonara tonight", preview(screen));

        // The second round does the same to p2, which existed before the list opened; after it is
        // removed, the preview goes back to p1.
        markDeletedThenRemove(screen, "p2");
        assertEquals("Lina: fresh tagliatelle", preview(screen));
    }

    private static void markDeletedThenRemove(AllCommunities screen, String newest, String... others) {
        CollectionReference messages = communities().document("pasta").collection("messages");
        // The update sets deletedStatus to 1, and the row takes that value as its message-deleted
        // flag.
        messages.document(newest).update("deletedStatus", 1);
        settle();
        assertEquals(1, row(screen, "Pasta Club").getMessageDeleted());
        assertEquals("Message deleted", preview(screen));
        messages.document(newest).delete();
        for (String other : others) {
            messages.document(other).delete();
        }
        settle();
    }

    @Test
    public void removingAnExistingNewestMessageBringsBackTheOneBefore() {
        AllCommunities screen = openWithPasta();
        communities().document("pasta").collection("messages").document("p2").delete();
        settle();
        assertEquals("Lina: fresh tagliatelle", preview(screen));
    }

    @Test
    public void aNewMessageIsCountedOnceAcrossPauseAndResume() {
        me = signIn("cook@example.com");
        community("pasta", "Pasta Club", false, me, "omar");
        ActivityController<AllCommunities> controller = Robolectric.buildActivity(AllCommunities.class,
                new Intent(RuntimeEnvironment.getApplication(), AllCommunities.class)).setup();
        settle();
        message("pasta", "p3", "Omar", "dinner at eight", System.currentTimeMillis() + 60_000);
        settle();
        for (int i = 0; i < 2; i++) {
            // Two pause and resume cycles must not count the same new message again, so the unread
            // count stays at 1.
            controller.pause().resume();
            settle();
        }
        assertEquals(1, row(controller.get(), "Pasta Club").getNewMessageCount());
    }

    @Test
    public void reopeningShowsTheServersNewestMessageOverTheCache() {
        openWithPasta();
        // The first opening stored both pasta messages in the local database.
        assertEquals(2, GlobalApplication.getDatabase().getMessages("pasta").size());
        communities().document("pasta").collection("messages").document("p2").delete();

        // A second list opened after p2 was removed on the server shows p1, so server data
        // replaces the cached newest message.
        assertEquals("Lina: fresh tagliatelle", preview(openList()));
    }
}
