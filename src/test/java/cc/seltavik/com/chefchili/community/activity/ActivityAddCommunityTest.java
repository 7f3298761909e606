/*
 * Robolectric tests that drive the add-community screen the way a user would. Helpers set the
 * guideline preference, grant permissions, answer the image-source dialog, and feed camera or
 * media-store results back. Other helpers fill the name and description fields and press create,
 * and each one runs pending work with settle() before returning. A test chains them in a fixed
 * order: sign in, open the screen, supply both images, type, create, then check Firestore,
 * Storage, messaging topics, toasts, dialogs or field errors. FakeMediaStore's static maps keep
 * picked files between calls, and the list helpers are shared with AllCommunitiesTest.
 */
package cc.seltavik.com.chefchili.community.activity;

import static cc.seltavik.com.chefchili.community.activity.AllCommunitiesTest.openList;
import static cc.seltavik.com.chefchili.community.activity.AllCommunitiesTest.rows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.ma.cc.salad.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import cc.seltavik.com.chefchili.AppTestCase;
import cc.seltavik.com.chefchili.FakeMediaStore;
import cc.seltavik.com.chefchili.activity.GuidelineActivity;
import cc.seltavik.com.chefchili.application.GlobalApplication;

public class ActivityAddCommunityTest extends AppTestCase {

    /**
     * Writes the guideline flag before the activity starts, so the screen already sees it when it
     * launches. With true, create goes straight to validation and upload. Only the test that
     * writes false sees GuidelineActivity started for a result.
     */
    private static ActivityAddCommunity openAddScreen(boolean guidelineRead) {
        GlobalApplication.getAppPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("sp_community_guideline_watch", guidelineRead).apply();
        return start(ActivityAddCommunity.class, new Intent(RuntimeEnvironment.getApplication(), ActivityAddCommunity.class));
    }

    /**
     * Grants on the application shadow, so later permission checks pass without a request. The
     * denial test skips this step and gets a real request to answer instead.
     */
    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Taps a picker and picks the option of the image source dialog. */
    private static void chooseSource(Activity screen, int pickerId, int option) {
        // The picker opens an AlertDialog of image sources. Option 0 is the camera, paired with
        // CAMERA by takePhoto, and option 1 is the library, paired with READ_MEDIA_IMAGES.
        screen.findViewById(pickerId).performClick();
        // Assumes the source dialog is the most recently shown one, so no other dialog may open
        // between the tap and this lookup.
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(null, option, option);
        settle();
    }

    /**
     * CAMERA is granted before the source is chosen, so picking option 0 launches the camera
     * intent at once instead of asking for permission.
     */
    private static void takePhoto(Activity screen, int pickerId) {
        grant(Manifest.permission.CAMERA);
        chooseSource(screen, pickerId, 0);
        // Takes the intent just launched for a result; receiveResult needs that same intent so the
        // reply reaches the request that started it.
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // Answers like a thumbnail capture: RESULT_OK with a 64x48 bitmap under the "data" extra,
        // not a content URI.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        settle();
    }

    /** Picks a file of the media store through the photo picker. */
    private static void pickFromLibrary(Activity screen, int pickerId, String type) throws Exception {
        pickFromLibrary(screen, pickerId, type, true);
    }

    /**
     * With decodable false, the file holds plain text bytes, so decoding fails once
     * ShadowBitmapFactory is told to reject invalid data.
     */
    private static void pickFromLibrary(Activity screen, int pickerId, String type, boolean decodable) throws Exception {
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // The last path segment is the map's current size, so each pick gets a new URI; with two
        // files already stored, it ends in "/2".
        Uri uri = Uri.parse("content://media/external/images/media/" + FakeMediaStore.FILES.size());
        File file = File.createTempFile("picked", ".img");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (decodable) Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            else out.write("not an image".getBytes());
        }
        FakeMediaStore.FILES.put(uri, file);
        // The provider reports this MIME type for the URI; "image/gif" is what makes the screen
        // refuse the pick.
        FakeMediaStore.TYPES.put(uri, type);
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        chooseSource(screen, pickerId, 1);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    private static void type(Activity screen, String name, String description) {
        ((EditText) screen.findViewById(R.id.nameEditText)).setText(name);
        ((EditText) screen.findViewById(R.id.descriptionEditText)).setText(description);
    }

    /**
     * Runs pending work after the click, so toasts, field errors and started activities can be
     * checked right away.
     */
    private static void create(Activity screen) {
        screen.findViewById(R.id.createButton).performClick();
        settle();
    }

    /**
     * Walks depth first in child order, so EditTexts come out in layout order; the sign-in test
     * relies on email coming first and password second.
     */
    private static void collectEditTexts(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectEditTexts(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /**
     * The user starts out anonymous, so the add button shows a sign-in dialog instead of opening
     * the add screen; only after an email sign-in does the second tap open it.
     */
    @Test
    public void anonymousUserIsAskedToSignInAndThenCreatesAFirstCommunityThatIsTheirs() {
        FirebaseAuth.getInstance().signInAnonymously();
        GlobalApplication.getAppPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("sp_community_guideline_watch", true).apply();
        AllCommunities list = openList();
        list.findViewById(R.id.imgAddCommunity).performClick();
        // Null here proves the first tap started no activity.
        assertNull(shadowOf(list).getNextStartedActivityForResult());

        AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new java.util.ArrayList<>();
        collectEditTexts(signIn.getWindow().getDecorView(), fields);
        fields.get(0).setText("cook@example.com");
        fields.get(1).setText("secret");
        signIn.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("cook@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());

        // A second tap, now with an email account, starts the add screen; openStarted builds the
        // activity from that started intent.
        list.findViewById(R.id.imgAddCommunity).performClick();
        ActivityAddCommunity screen = openStarted(list, ActivityAddCommunity.class);
        takePhoto(screen, R.id.profileImagePicker);
        takePhoto(screen, R.id.coverImagePicker);
        type(screen, "Chili Friends", "We cook chili every Sunday");
        create(screen);
        // Hands the add screen's result back to the list, which then shows the new community under
        // its own header.
        deliverResult(list, screen);

        assertEquals(List.of("# Your community", "Chili Friends"), rows(list));
        assertEquals(View.VISIBLE, list.findViewById(R.id.rvCommunities).getVisibility());
        // The list hides the join button on a community the user owns.
        assertEquals(View.GONE, AllCommunitiesTest.rowView(list, "Chili Friends").findViewById(R.id.joinButton).getVisibility());
    }

    @Test
    public void countersCountAndTheGuidelineIconOpensTheGuidelineAndLogsIt() {
        signIn("cook@example.com");
        ActivityAddCommunity screen = openAddScreen(true);
        type(screen, "Soups", "Hot soups");
        // "Soups" has 5 characters, so the counter reads "5/50"; "Hot soups" has 9, giving
        // "9/1000".
        assertEquals("5/50", ((TextView) screen.findViewById(R.id.nameCountText)).getText().toString());
        assertEquals("9/1000", ((TextView) screen.findViewById(R.id.descriptionCountText)).getText().toString());

        screen.findViewById(R.id.guidelineIcon).performClick();
        Intent guideline = shadowOf(screen).getNextStartedActivity();
        assertEquals(GuidelineActivity.class.getName(), guideline.getComponent().getClassName());
        assertEquals("Food Community", guideline.getStringExtra("title"));
        // After one click the icon is disabled, so a second tap cannot start the guideline again
        // or log a second event.
        assertFalse(screen.findViewById(R.id.guidelineIcon).isEnabled());
        assertEquals(List.of("Community_guideline_icon_click"),
                com.google.firebase.analytics.FirebaseAnalytics.getInstance(screen).getLoggedEvents());
    }

    @Test
    public void creatingACommunityUploadsBothImagesWritesItAndPutsItAtTheTopOfTheList() throws Exception {
        // "soups" is set up before the list opens, so it later appears under the header that
        // follows the user's own community.
        String me = signIn("cook@example.com");
        community("soups", "Soup Lovers", true, "ann");
        GlobalApplication.getAppPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("sp_community_guideline_watch", false).apply();
        AllCommunities list = openList();
        list.findViewById(R.id.imgAddCommunity).performClick();
        ActivityAddCommunity screen = openStarted(list, ActivityAddCommunity.class);

        takePhoto(screen, R.id.profileImagePicker);
        pickFromLibrary(screen, R.id.coverImagePicker, "image/jpeg");
        android.widget.ImageView profile = screen.findViewById(R.id.profileImageView);
        // Image loading is asynchronous. The loop advances the clock 300 ms at a time, up to 20
        // times (6 s of simulated time), until the profile view has a drawable.
        for (int i = 0; i < 20 && profile.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            settle();
        }
        assertNotNull(profile.getDrawable());
        assertNotNull(((android.widget.ImageView) screen.findViewById(R.id.coverImageView)).getDrawable());
        type(screen, "Chili Friends", "We cook chili every Sunday");
        create(screen);
        // With the flag false, create starts GuidelineActivity for a result before uploading
        // anything.
        Intent guideline = shadowOf(screen).getNextStartedActivityForResult().intent;
        GuidelineActivity guidelineScreen = start(GuidelineActivity.class, guideline);
        guidelineScreen.findViewById(R.id.agreeButton).performClick();
        // The add screen gets a cancelled result with no data; the checks below expect the
        // community to be written and the flag set to true even so.
        shadowOf(screen).receiveResult(guideline, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settle();

        assertTrue(screen.isFinishing());
        // The community document's id is the creator's uid, and the only member is the creator.
        DocumentSnapshot created = communities().document(me).get().getResult();
        assertEquals("Chili Friends", created.getString("name"));
        assertEquals(List.of(me), created.get("memberIds"));
        // Both images are stored under the uid with "_25_Profile_0.jpg" and "_25_Cover_0.jpg"
        // suffixes, so the test can build the exact paths.
        String media = "user_contribution/community_media/" + me;
        assertTrue(FirebaseStorage.getInstance().getReference().child(media + "_25_Profile_0.jpg").getDownloadUrl().isSuccessful());
        assertTrue(FirebaseStorage.getInstance().getReference().child(media + "_25_Cover_0.jpg").getDownloadUrl().isSuccessful());
        // Creating the community subscribes to exactly two topics: the uid and the uid with
        // "_community_joined" appended.
        assertEquals(Set.of(me, me + "_community_joined"), FirebaseMessaging.getInstance().getSubscribedTopics());

        deliverResult(list, screen);
        assertEquals(List.of("# Your community", "Chili Friends", "# Chats with known", "Soup Lovers"), rows(list));
        // Once the user owns a community, the list hides the add button.
        assertEquals(View.GONE, list.findViewById(R.id.imgAddCommunity).getVisibility());
        assertTrue(GlobalApplication.getAppPreferences(list).getBoolean("sp_community_guideline_watch", false));
    }

    @Test
    public void aPickedImageThatCannotBeDecodedEndsTheUploadWithItsMessage() throws Exception {
        // Turns off Robolectric's acceptance of undecodable bytes, so the text file picked below
        // really fails to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        String me = signIn("cook@example.com");
        ActivityAddCommunity screen = openAddScreen(true);
        takePhoto(screen, R.id.profileImagePicker);
        pickFromLibrary(screen, R.id.coverImagePicker, "image/jpeg", false);
        type(screen, "Chili Friends", "We cook chili every Sunday");
        create(screen);

        assertEquals("Upload failed, please try again", ShadowToast.getTextOfLatestToast());
        // The failure path closes the progress dialog and shows the toast, and no document is
        // written.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(communities().document(me).get().getResult().exists());
    }

    @Test
    public void eachInvalidInputGetsItsMessageInOrder() {
        signIn("cook@example.com");
        ActivityAddCommunity screen = openAddScreen(true);
        // The images are checked before any text. With both missing the message names both; with
        // only the cover set, it names the profile photo.
        create(screen);
        assertEquals("Select a profile photo and a cover photo", ShadowToast.getTextOfLatestToast());
        takePhoto(screen, R.id.coverImagePicker);
        create(screen);
        assertEquals("Select a profile photo", ShadowToast.getTextOfLatestToast());
        takePhoto(screen, R.id.profileImagePicker);

        String longName = "n".repeat(51);
        String longDescription = "d".repeat(1001);
        // Rows follow the order of validation: name empty, under 6, over 50, then description
        // blank, under 16, over 1000. "Soup" has 4 characters, "Too short" has 9, and longName has
        // 51.
        String[][] cases = {
                {"", "", "Enter a community name"},
                {"Soup", "", "The name needs at least 6 characters"},
                {longName, "", "The name can have at most 50 characters"},
                {"Chili Friends", "   ", "Enter a community description"},
                {"Chili Friends", "Too short", "The description needs at least 16 characters"},
                {"Chili Friends", longDescription, "The description can have at most 1000 characters"},
        };
        for (String[] input : cases) {
            type(screen, input[0], input[1]);
            ((EditText) screen.findViewById(R.id.nameEditText)).setError(null);
            ((EditText) screen.findViewById(R.id.descriptionEditText)).setError(null);
            create(screen);
            CharSequence nameError = ((EditText) screen.findViewById(R.id.nameEditText)).getError();
            CharSequence descriptionError = ((EditText) screen.findViewById(R.id.descriptionEditText)).getError();
            // Only one field holds an error at a time. The name error is read first, and the
            // description error is used when the name has none.
            assertEquals(input[2], String.valueOf(nameError != null ? nameError : descriptionError));
        }
        // No case got past validation, so no document exists for the user.
        assertFalse(communities().document(FirebaseAuth.getInstance().getCurrentUser().getUid()).get().getResult().exists());
    }

    @Test
    public void anUnsupportedLibraryPickIsRefused() throws Exception {
        signIn("cook@example.com");
        ActivityAddCommunity screen = openAddScreen(true);
        pickFromLibrary(screen, R.id.coverImagePicker, "image/gif");
        assertEquals("This media format is not supported", ShadowToast.getTextOfLatestToast());
        // The refused GIF was not kept as the cover, so create still reports that both photos are
        // missing.
        create(screen);
        assertEquals("Select a profile photo and a cover photo", ShadowToast.getTextOfLatestToast());
    }

    /** Answers the screen's pending permission request with a denial, as the system does. */
    private static void denyLastRequest(Activity screen) {
        // Reads the permission names from the screen's last request and builds an equal-length
        // array with every entry PERMISSION_DENIED.
        String[] permissions = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[permissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, denied);
        // Calls Activity's own dispatch method by reflection with the last request's code, so the
        // screen's permission callback runs with that code and the denial.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, screen, "dispatchRequestPermissionsResult",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, shadowOf(screen).getLastRequestedPermission().requestCode),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        settle();
    }

    @Test
    public void permissionDenialsAreCountedAndTheSecondOpensTheSettingsDialog() {
        signIn("cook@example.com");
        ActivityAddCommunity screen = openAddScreen(true);
        // Option 1, the library, asks for READ_MEDIA_IMAGES when that permission was never
        // granted.
        chooseSource(screen, R.id.profileImagePicker, 1);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        denyLastRequest(screen);
        // The dialog is saved here so the check below can prove the second denial shows a
        // different dialog.
        Dialog beforeSecond = ShadowDialog.getLatestDialog();

        chooseSource(screen, R.id.profileImagePicker, 0);
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        denyLastRequest(screen);
        // Both denials add to the same "storage_permission_deny_count", camera or storage alike;
        // the second one opens the settings dialog.
        assertEquals(2, GlobalApplication.getAppPreferences(screen).getInt("storage_permission_deny_count", 0));
        assertNotSame(beforeSecond, ShadowDialog.getLatestDialog());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Allow the camera and storage permissions"));
    }

    @Test
    public void backWithUnsavedInputAsksFirst() {
        signIn("cook@example.com");
        ActivityAddCommunity screen = openAddScreen(true);
        // Any typed text counts as unsaved input, so back opens a confirmation instead of
        // finishing.
        type(screen, "Chili", "");
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutANetworkNothingIsUploaded() {
        String me = signIn("cook@example.com");
        ActivityAddCommunity screen = openAddScreen(true);
        takePhoto(screen, R.id.profileImagePicker);
        takePhoto(screen, R.id.coverImagePicker);
        type(screen, "Chili Friends", "We cook chili every Sunday");
        android.net.ConnectivityManager connectivity = screen.getSystemService(android.net.ConnectivityManager.class);
        // A null active network makes create stop with a toast; the screen stays open and no
        // profile image is uploaded.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        create(screen);

        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertFalse(FirebaseStorage.getInstance().getReference().child("user_contribution/community_media/" + me + "_25_Profile_0.jpg")
                .getDownloadUrl().isSuccessful());
    }
}
