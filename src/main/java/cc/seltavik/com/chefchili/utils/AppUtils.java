/*
 * Gathers stateless helpers used across screens: text formatting, sorting of the sectioned
 * community list, mapping of Firestore change ordinals, connectivity checks with user messages,
 * permission checks and requests that differ by Android version, and image file helpers. Nothing
 * here holds state; each method works only on its arguments and the given Context.
 */
package cc.seltavik.com.chefchili.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.firestore.DocumentChange;
import com.ma.cc.salad.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import models.CommunityItem;

public class AppUtils {
    /** The image types the add screen can preview and upload. */
    private static final List<String> SUPPORTED_IMAGE_TYPES = Arrays.asList("image/jpeg", "image/jpg", "image/png", "image/webp", "image/bmp");

    /** Capitalises the first letter of each word. */
    public static String formatTitle(String title) {
        // Splitting on single spaces keeps empty words, so "chili  soup" becomes "Chili  Soup"
        // with its double space intact; letters after the first are left as they are.
        StringBuilder builder = new StringBuilder();
        for (String word : title.split(" ")) {
            if (builder.length() > 0) builder.append(' ');
            builder.append(word.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return builder.toString();
    }

    public static boolean containsIgnoreCase(String value, Collection<?> values) {
        for (Object item : values) {
            // Null items are skipped and each item is compared by its toString; a null value never
            // matches.
            if (item != null && item.toString().equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    /**
     * Orders the rows of each header's section by newest message first and keeps every header, and
     * so every section, where it is. The list is sorted in place and returned.
     */
    public static ArrayList<CommunityItem> sortCommunities(ArrayList<CommunityItem> communities) {
        int start = 0;
        // Runs up to size inclusive so the rows after the last header are sorted too. Example:
        // [H1, a(5), b(9), H2, c(1), d(3)] becomes [H1, b, a, H2, d, c]; rows before the first
        // header form a section of their own.
        for (int i = 0; i <= communities.size(); i++) {
            if (i == communities.size() || communities.get(i).isHeader()) {
                // Sorting the subList view reorders the backing list in place; the sort is stable,
                // so equal times keep their order.
                communities.subList(start, i).sort((a, b) -> Long.compare(timeOf(b), timeOf(a)));
                // Skips the header so it is never moved into a section.
                start = i + 1;
            }
        }
        return communities;
    }

    private static long timeOf(CommunityItem item) {
        try {
            // A missing or non-numeric timestamp counts as 0, placing that row last in its
            // section.
            return Long.parseLong(item.getRecentMessageTimestamp());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isDocumentAdded(int operation) {
        // Compares against the ordinal of DocumentChange.Type, the same int that FirebaseHelper's
        // message listeners pass on.
        return operation == DocumentChange.Type.ADDED.ordinal();
    }

    public static boolean isDocumentModified(int operation) {
        return operation == DocumentChange.Type.MODIFIED.ordinal();
    }

    public static boolean isDocumentRemoved(int operation) {
        return operation == DocumentChange.Type.REMOVED.ordinal();
    }

    /** With showMessage, a missing connection is also told to the user. */
    public static boolean isNetworkAvailable(Context context, boolean showMessage) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        if (!connected && showMessage) {
            showMessage(context, context.getString(R.string.msg_no_network));
        }
        return connected;
    }

    public static void showToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static void showMessage(Context context, String message) {
        showToast(context, message, Toast.LENGTH_LONG);
    }

    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
    }

    /**
     * 1 when the storage permission is granted, 2 when the media images permission of Android 13
     * and later is, 0 when not.
     */
    public static int getStoragePermissionStatus(Activity activity) {
        // On Android 13 and later only 2 or 0 can come back; below it only 1 or 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED ? 2 : 0;
        }
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ? 1 : 0;
    }

    /** Asks for the two permissions that reading images needs on this Android version. */
    public static void requestStoragePermission(Activity activity, int requestCode) {
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static boolean isPhotoPickerAvailable() {
        return ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable();
    }

    public static boolean isCustomProgressLayoutSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** The folder for the images the camera takes. */
    public static File getImageDirectory(Context context) {
        // External files storage may be unavailable, giving null; the app's internal files folder
        // is used then. mkdirs does nothing when the folder already exists.
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (directory == null) directory = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        directory.mkdirs();
        return directory;
    }

    /** True when the file's type, or else its extension's, is not an image type the screen takes. */
    public static boolean isUnsupportedMedia(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        if (type == null) {
            // When the resolver knows no type, it is guessed from the URI's extension, e.g.
            // "photo.JPG" gives "jpg" and so image/jpeg; no extension gives no type and so counts
            // as unsupported.
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase());
        }
        return type == null || !SUPPORTED_IMAGE_TYPES.contains(type.toLowerCase());
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int height, int width) {
        // Mind the order: height comes first here but createScaledBitmap takes width first.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
