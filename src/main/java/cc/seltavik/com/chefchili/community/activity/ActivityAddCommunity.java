/*
 * Lets the user build a community from a profile image, a cover image, a name and a description,
 * then uploads both images and writes the community record. Tapping a picker sets
 * isProfileImageSelected and opens showImageSourceDialog. The camera launcher, the photo-picker
 * launcher or the legacy chooser (request 532) then fills the matching path and Uri fields and
 * calls showSelectedImage. The create button runs validateAndSubmit either directly or after the
 * guideline screen returns, and uploadImages starts both uploads. Whichever upload succeeds second
 * calls createCommunityWithNewId, which writes the record, returns it to the caller in the result
 * Intent and finishes.
 */
package cc.seltavik.com.chefchili.community.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;

import cc.seltavik.com.chefchili.activity.BaseActivity;
import cc.seltavik.com.chefchili.activity.GuidelineActivity;
import cc.seltavik.com.chefchili.application.GlobalApplication;
import cc.seltavik.com.chefchili.notifications.fcmNotification.FcmIntentService;
import cc.seltavik.com.chefchili.utils.FirebaseHelper;
import cc.seltavik.com.chefchili.utils.AppUtils;
import cc.seltavik.com.chefchili.utils.AnalyticsHelper;
import cc.seltavik.com.chefchili.utils.ScalingUtilities;

import com.ma.cc.salad.R;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import models.CommunityItem;
import uploads.UploadListener;

/**
 * All form state lives in instance fields, because dialogs, result launchers and upload listeners
 * run at different times and each one reads the values current when it fires.
 */
public class ActivityAddCommunity extends BaseActivity {
    private bindings.ActivityAddCommunityBinding binding;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private ProgressDialog progressDialog;
    private String userId;
    /**
     * Set once in initViews, so the camera file prefix, the created time and the moderator
     * timestamp of the record all carry the moment the screen opened, not the moment of
     * submission.
     */
    private long timestamp;
    /**
     * Stays null until an image is chosen for that slot. validateAndSubmit treats null and ""
     * alike as not selected, while onBackPressed checks only for null.
     */
    private String profileImagePath = null;
    private String coverImagePath = null;

    /**
     * Set only by library picks; the camera result resets both Uris to null. When uploadImages
     * sees a non-null Uri it re-encodes from the Uri, otherwise it uploads the file at the path.
     */
    private Uri profileImageUri;
    private Uri coverImageUri;

    private String communityName;
    private String  communityDescription;
    /**
     * True after the profile picker is tapped and false after the cover picker. Every result
     * handler reads it to decide which path and Uri pair to fill, so it must be set before the
     * source dialog opens.
     */
    private boolean isProfileImageSelected = false;
    /**
     * Each flag is set only by its own upload's success callback. A failed upload leaves its flag
     * false, so the community is not created in that run.
     */
    private boolean isProfileImageUploaded = false;
    private boolean isCoverImageUploaded = false;

    /**
     * These codes must match the cases in onRequestPermissionsResult, which resumes the
     * interrupted action when permission is granted.
     */
    private final int CAMERA_REQUEST_CODE = 101;
    private final int STORAGE_REQUEST_CODE = 102;

    /**
     * Holds the camera thumbnail until saveBitmapToFile writes it to disk. That method recycles it
     * after writing, and the next camera result replaces it.
     */
    private Bitmap previewBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be ready before the layout is built, because initViews reads them for
        // the premium check.
        initPreferences();
        setUpLayout();
    }

    private void initPreferences(){
        preferences = getAppPreferences(this);
        preferencesEditor = preferences.edit();
    }

    private void setUpLayout() {
        binding = DataBindingUtil.setContentView(this, R.layout.activity_add_community);
        initViews();
        setUpListeners();
    }

    private void initViews() {
        // The banner is loaded only for non-premium users, and any exception from it is swallowed
        // so that ad problems never stop the screen from setting up.
        if(!GlobalApplication.isPremiumUser(preferences)){
            try {
                loadBannerAd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        timestamp = System.currentTimeMillis();
        userId = FirebaseHelper.getUserId(this);
        // The dialog is not cancelable, so it stays up during uploads until a failure path, the
        // offline branch or a successful creation dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        if (AppUtils.isCustomProgressLayoutSupported()) {
            progressDialog.setContentView(R.layout.post_upload_progress_bar);
        }
        progressDialog.setMessage(getResources().getString(R.string.msg_creating_community));
    }

    private void setUpListeners() {
        setUpProfileImagePicker();
        setUpCoverImagePicker();
        setUpNameWatcher();
        setUpDescriptionWatcher();
        setUpCreateButton();
        setUpGuidelineIcon();
    }

    private void onGuidelineIconClick(View v) {
        // The icon is disabled and re-enabled 1200 ms later, so rapid repeated taps cannot stack
        // several guideline screens.
        binding.guidelineIcon.setEnabled(false);
        new Handler().postDelayed(()->enableGuidelineIcon(),1200);
        startActivity(getGuidelineIntent());
        AnalyticsHelper.getInstance(this).logEvent("Community guideline icon click");
    }

    private void setUpGuidelineIcon() {
        binding.guidelineIcon.setOnClickListener(this::onGuidelineIconClick);
    }

    private void setUpCreateButton() {
        binding.createButton.setOnClickListener(this::onCreateClick);
    }

    private void setUpProfileImagePicker() {
        binding.profileImagePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the dialog opens, so whichever result path follows routes
                // the image into the profile slot.
                isProfileImageSelected = true;
                showImageSourceDialog();
            }
        });
    }

    private void setUpCoverImagePicker() {
        binding.coverImagePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the profile picker, but routes the result into the cover slot.
                isProfileImageSelected = false;
                showImageSourceDialog();
            }
        });
    }


    private void showImageSourceDialog() {
        final CharSequence[] items = {getString(R.string.take_photo), getString(R.string.choose_from_library),
                getString(R.string.cancel_title_case)};

        // onImageOptionSelected tells the choice apart by comparing the tapped label with these
        // strings, not by position.
        new AlertDialog.Builder(this).setTitle(R.string.add_image_msg).setItems(items, (dialog, item) -> onImageOptionSelected(items, dialog, item)).show();
    }


    private void setUpNameWatcher() {
        binding.nameEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter shows the raw length, including spaces, while the stored name is
                // trimmed. For example, "  Spicy Food  " shows 14/50 but stores the 10-character
                // "Spicy Food".
                String charLength = s.length() + "" + "/50";

                binding.nameCountText.setText(charLength);

                // validateAndSubmit checks this trimmed value against its 6 to 50 character range.
                communityName = s.toString().trim();
            }
        });
    }

    private void setUpDescriptionWatcher() {
        binding.descriptionEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // As with the name, the counter uses the raw length while validateAndSubmit checks
                // the trimmed description against 16 to 1000 characters.
                String postCharLength=s.length()+""+"/1000";

                binding.descriptionCountText.setText(postCharLength);
                communityDescription=s.toString().trim();
            }

        });
    }

    private void openCamera() {
        // No output Uri is attached, so the camera returns only a small bitmap in the "data"
        // extra, which cameraLauncher reads.
        Intent cameraIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        cameraLauncher.launch(cameraIntent);
    }

    private void onImageOptionSelected(CharSequence[] items, DialogInterface dialog, int item) {
        // Without camera permission the request goes out, and openCamera is called later from the
        // CAMERA_REQUEST_CODE case once it is granted.
        if (items[item].equals(getString(R.string.take_photo))) {

            if (AppUtils.hasCameraPermission(this)) {
                System.out.println("Contribute update : image view clicked : Below M");
                openCamera();
            } else {
                AppUtils.requestCameraPermission(this, CAMERA_REQUEST_CODE);
                System.out.println("Contribute update : image view clicked : permission check done");
            }

        }
        else if (items[item].equals(getString(R.string.choose_from_library))) {
            int permissionResult = AppUtils.getStoragePermissionStatus(this);
            // Status values 1 and 2 both count as allowed; any other value asks for storage
            // permission first.
            if (permissionResult == 1 || permissionResult == 2) {
                // The system photo picker delivers its result to libraryLauncher. The fallback
                // ACTION_PICK chooser delivers to onActivityResult under request 532.
                if (AppUtils.isPhotoPickerAvailable()) {
                    libraryLauncher.launch(new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                            .build());

                } else {
                    Intent photoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    photoIntent.setType("image/*");
                    startActivityForResult(Intent.createChooser(photoIntent, getString(R.string.select_file_msg)), 532);


                }
            } else {
                AppUtils.requestStoragePermission(this, STORAGE_REQUEST_CODE);
                System.out.println("Contribute update : image view clicked : permission check done");
            }

        }
        else if (items[item].equals(getString(R.string.cancel_title_case))) {
            dialog.dismiss();
        }
    }

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    System.out.println("ActivityAddCommunity : mediaFromLibraryLauncher : "+result.getResultCode());
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        try {
                            // Only results carrying extras are handled, since the thumbnail
                            // arrives as the "data" extra.
                            if (result.getData() != null && result.getData().getExtras() != null) {
                                // Both Uris are cleared, not just the one for the current slot.
                                // After a camera shot, uploadImages therefore sends even an
                                // earlier library image with uploadFile from its resolved path.
                                profileImageUri = null;
                                coverImageUri = null;
                                String imageName = "IMG_" + timestamp + "_";
                                File storageDir = AppUtils.getImageDirectory(ActivityAddCommunity.this);

                                try {
                                    // createTempFile appends its own unique part to the timestamp
                                    // prefix, so repeated shots in one session get distinct files.
                                    // If it throws, the path field keeps its earlier value.
                                    File image = File.createTempFile(imageName, ".jpg", storageDir);
                                    if (isProfileImageSelected) {
                                        profileImagePath = image.getAbsolutePath();
                                    } else {
                                        coverImagePath = image.getAbsolutePath();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                previewBitmap = (Bitmap) result.getData().getExtras().get("data");
                                if (isProfileImageSelected) {
                                    // The thumbnail is written as a JPEG into the new temp file,
                                    // so the preview and the upload both work from a file path
                                    // like the library images do.
                                    saveBitmapToFile(profileImagePath);
                                } else {
                                    saveBitmapToFile(coverImagePath);
                                }
                                showSelectedImage();
                                // The media scan broadcast covers the file of whichever slot was
                                // just filled.
                                scanMediaFile();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
    );

    /**
     * Both callers pass true, so the camera and storage message is the one shown.
     */
    private void showPermissionSettingsDialog(boolean isForCamera) {
        String message = "";
        if (isForCamera) {
            message = getResources().getString(R.string.msg_custom_permission_camera_storage);
        } else {
            message = getResources().getString(R.string.msg_permission_to_record_audio);
        }

        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        // A custom title view gives a centred, white-on-action-bar-colour heading instead of the
        // default dialog title.
        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.text_permission_required));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setBackgroundColor(getResources().getColor(R.color.action_bar_color));
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        builder.setCancelable(false).setCustomTitle(title).setMessage(Html.fromHtml(message))
                .setPositiveButton(getResources().getString(R.string.open_setting), (dialog, id) -> openAppSettings(dialog, id))
                .setNegativeButton(getResources().getString(R.string.cancel_title_case), (dialog, id) -> dismissDialog(dialog, id));

        AlertDialog alertDialog = builder.show();

        // The buttons and message view are looked up only after show(), because the dialog's views
        // are created when it is shown. A null transformation method keeps the button labels in
        // their original case.
        Button positiveButton = alertDialog.findViewById(android.R.id.button1);
        positiveButton.setTransformationMethod(null);
        Button negativeButton = alertDialog.findViewById(android.R.id.button2);
        negativeButton.setTransformationMethod(null);
        TextView messageView = alertDialog.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);

        alertDialog.show();
    }

    /**
     * Opens this app's own details page in system settings, addressed through a package: Uri built
     * from getPackageName(), so the user can grant the denied permission there.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Does a bounds-only pass, derives a sample size, then decodes. The profile image is shown
     * through Picasso with CircleTransform; the cover is shown from the decoded bitmap after
     * AppUtils.resizeBitmap.
     */
    private void showSelectedImage() {
        // The target size for both slots comes from the profile image view.
        int targetW = binding.profileImageView.getWidth();
        int targetH = binding.profileImageView.getHeight();
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
        // no pixels.
        bmOptions.inJustDecodeBounds = true;

        if(isProfileImageSelected){
            BitmapFactory.decodeFile(profileImagePath, bmOptions);
        }else {
            BitmapFactory.decodeFile(coverImagePath, bmOptions);
        }

        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        int scaleFactor = 1;
        if (targetW > 0 || targetH > 0) {
            // For a 1200x900 photo and a 300x300 view this gives min(4, 3) = 3. The decoder rounds
            // an inSampleSize down to a power of two, so 3 becomes 2.
            scaleFactor = Math.min(photoW / targetW, photoH / targetH);
        }
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;
        Bitmap bitmap = null;

        // Only the cover branch below uses this bitmap; the profile image is reloaded from the
        // file by Picasso.
        if (isProfileImageSelected)
            bitmap = BitmapFactory.decodeFile(profileImagePath, bmOptions);
        else
            bitmap = BitmapFactory.decodeFile(coverImagePath, bmOptions);


        if (isProfileImageSelected) {
            if (new File(profileImagePath).exists()) {
                try {
                    // The previous image is cleared before the new one loads, so a failed load
                    // does not leave the old picture showing.
                    binding.profileImageView.destroyDrawingCache();
                    binding.profileImageView.setImageResource(0);
                    // Picasso loads the file asynchronously and applies CircleTransform before
                    // setting it on the profile view.
                    Picasso.get()
                            .load(new File(profileImagePath))
                            .transform(new cc.seltavik.com.chefchili.utils.CircleTransform(true))
                            .into(binding.profileImageView);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (StaleDataException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (new File(coverImagePath).exists()) {
                try {
                    binding.coverImageView.destroyDrawingCache();
                    binding.coverImageView.setImageResource(0);
                    // Passes the sampled bitmap along with the original full height and width read
                    // in the bounds pass, in height-then-width order.
                    binding.coverImageView.setImageBitmap(AppUtils.resizeBitmap(bitmap, photoH, photoW));
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * PickVisualMedia hands back the chosen Uri, or null when the user leaves without choosing;
     * null leaves the current selection unchanged.
     */
    ActivityResultLauncher<PickVisualMediaRequest> libraryLauncher = registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(),
            uri -> {
                if (uri != null) {
                    System.out.println("VideoPicker: Selected URI: " + uri);
                    handlePickedImage(uri);
                } else {
                    System.out.println("VideoPicker: No media selected");
                }

            }
    );

    /**
     * Shared by the photo picker and the legacy chooser. It stores both the resolved file path and
     * the Uri for the current slot, and stores nothing when the media type is unsupported.
     */
    private void handlePickedImage(Uri uri) {
        if (uri != null) {
            // The path is resolved before the format check, so the MediaStore query runs even for
            // media that is then rejected.
            String picturePath = getRealPath(uri, ActivityAddCommunity.this);

            System.out.println("Photo Uri : "+uri);

            if (AppUtils.isUnsupportedMedia(this, uri)) {
                AppUtils.showMessage(this, getResources().getString(R.string.msg_unsupported_media_format));
            } else {
                if (isProfileImageSelected) {
                    profileImagePath = picturePath;
                    profileImageUri = uri;
                } else {
                    coverImagePath = picturePath;
                    coverImageUri = uri;
                }
                showSelectedImage();
            }
        }
    }

    /**
     * Queries the MediaStore DATA column for the Uri and returns the first row's value. The cursor
     * comes from managedQuery, which ties it to the activity's lifecycle, so it is not closed
     * here.
     */
    private String getRealPath(Uri contentUri, Activity activity) {
        Cursor cursor = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        cursor = managedQuery(contentUri, proj, null, null, null);
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(columnIndex);
    }

    /**
     * Whatever result code the guideline screen returns, the callback goes on to submission.
     */
    ActivityResultLauncher<Intent> guidelineLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onGuidelineResult(result)
    );

    private void onGuidelineResult(ActivityResult  result) {
        // Validation is posted 50 ms later on a new Handler instead of running inside the result
        // callback itself.
        new Handler().postDelayed(()->validateAndSubmit(),50);
    }

    private void onCreateClick(View v) {
        // When this stored flag is true, submission runs immediately. Otherwise the guideline
        // screen opens first, and submission follows through guidelineLauncher.
        if (preferences.getBoolean("sp_community_guideline_watch", false))
            validateAndSubmit();
        else
            guidelineLauncher.launch(getGuidelineIntent());
    }

    /**
     * Uses previewBitmap when it is set. Otherwise it decodes the file, scales it to width 320
     * with the aspect ratio kept, writes a quality-100 JPEG back over the same path, and recycles
     * the bitmap.
     */
    private void saveBitmapToFile(String imagePath) {
        try {
            Bitmap tempBitmap = previewBitmap;
            if (tempBitmap == null) {
                Bitmap decodedBitmap = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, halving the memory
                // for the decode.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                int targetWidth = 320;
                int targetH = 320;
                // An empty path skips the direct decode, which leaves only the ScalingUtilities
                // fallback below.
                if (!imagePath.equalsIgnoreCase("")) {
                    try {
                        if (binding.profileImageView != null) {
                            binding.profileImageView.destroyDrawingCache();
                        }
                        decodedBitmap = BitmapFactory.decodeFile(imagePath, options);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Reached when the direct decode failed or was skipped; ScalingUtilities decodes
                // to fit within 320x320.
                if (decodedBitmap == null) {

                    decodedBitmap = ScalingUtilities.decodeScaledBitmap(imagePath, targetWidth, targetH, ScalingUtilities.ScalingLogic.FIT);
                }

                // keep the aspect ratio at a width of 320
                int desiredHeight = decodedBitmap.getHeight() * targetWidth / decodedBitmap.getWidth();
                // For a 1280x960 decode, desiredHeight is 960 * 320 / 1280 = 240, so the result is
                // 320x240. Multiplying before dividing keeps integer precision.
                tempBitmap = scaleBitmap(decodedBitmap, desiredHeight, targetWidth);
                // The source is recycled straight after scaling. If scaling handed back the same
                // object, tempBitmap is recycled too, and the check below skips the write.
                decodedBitmap.recycle();
            }
            if (!tempBitmap.isRecycled()) {
                File f = new File(imagePath);
                try {
                    FileOutputStream out = new FileOutputStream(f);
                    // Overwrites the file at imagePath. For camera shots this is the temp file
                    // created in cameraLauncher.
                    tempBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!tempBitmap.isRecycled()) {
                    // When tempBitmap is previewBitmap, this recycles the field's bitmap; the next
                    // camera result replaces it.
                    tempBitmap.recycle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales by separate x and y factors to the exact destination size, without filtering. For
     * example, 1280x960 to 320x240 uses 0.25 on both axes.
     */
    public Bitmap scaleBitmap(Bitmap source, int destHeight, int destWidth) {
        int width = source.getWidth();
        int height = source.getHeight();
        float scaleWidth = ((float) destWidth) / width;
        float scaleHeight = ((float) destHeight) / height;
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(source, 0, 0, width, height, matrix, false);
    }

    private void enableGuidelineIcon() {
        binding.guidelineIcon.setEnabled(true);
    }

    private Intent getGuidelineIntent() {
        // Also used by the guideline icon, so both entry points open the same screen with the same
        // title extra.
        Intent guidelineIntent = new Intent(ActivityAddCommunity.this, GuidelineActivity.class);
        guidelineIntent.putExtra("title", "Food Community");
        return guidelineIntent;
    }

    private void scanMediaFile() {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // Scans the profile file or the cover file depending on the slot flag, matching the file
        // cameraLauncher just wrote.
        scanIntent.setData(Uri.fromFile(isProfileImageSelected ? new File(profileImagePath) : new File(coverImagePath)));
        sendBroadcast(scanIntent);
    }


    /**
     * The checks run in a fixed order and only the first failure is reported: images, then name,
     * then description. For example, a 5-character name such as "Chili" stops at the
     * minimum-length error.
     */
    private void validateAndSubmit() {
        // When both images are missing, one combined message is shown instead of two separate
        // ones.
        if((profileImagePath==null || profileImagePath.equalsIgnoreCase(""))&&(coverImagePath==null || coverImagePath.equalsIgnoreCase(""))) {
            AppUtils.showMessage(this,getResources().getString(R.string.community_profile_cover_photo_not_selected));
        }
        else if(profileImagePath==null || profileImagePath.equalsIgnoreCase("")) {
            AppUtils.showMessage(this,getResources().getString(R.string.community_profile_photo_not_selected));
        }
        else if(coverImagePath==null || coverImagePath.equalsIgnoreCase("")) {
            AppUtils.showMessage(this,getResources().getString(R.string.community_cover_photo_not_selected));
        }
        else if(communityName==null || communityName.equalsIgnoreCase("")){
            binding.nameEditText.setError(getResources().getString(R.string.enter_valid_community_name));
        }
        else if(communityName!=null && communityName.length()<6) {
            binding.nameEditText.setError(getResources().getString(R.string.enter_community_name_length_error_msg));
        }
        else if(communityName!=null && communityName.length()>50) {
            binding.nameEditText.setError(getResources().getString(R.string.enter_community_name_length_exceed_error_msg));
        }
        else if(communityDescription==null || communityDescription.equalsIgnoreCase("")){
            binding.descriptionEditText.setError(getResources().getString(R.string.enter_valid_community_description));
        }else if(communityDescription!=null && communityDescription.length()<16) {
            binding.descriptionEditText.setError(getResources().getString(R.string.enter_community_description_length_error_msg));
        }
        else if(communityDescription!=null && communityDescription.length()>1000) {
            binding.descriptionEditText.setError(getResources().getString(R.string.enter_community_description_length_exceed_error_msg));
        }else {

            hideKeyboard();

            // The progress dialog appears before the network check, and the offline branch
            // dismisses it again.
            progressDialog.show();
            if (AppUtils.isNetworkAvailable(this, true))
                uploadImages();
             else {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    private void hideKeyboard() {
        // Hiding the keyboard needs the window token of the focused view, so nothing happens when
        // no view has focus.
        View view=this.getCurrentFocus();
        if(view!=null){
            InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),0);
        }
    }

    /**
     * Storage folder prefix; uploadImages appends the image names to it.
     */
    public static String getCommunityMediaPath() {
        return "user_contribution/community_media/";
    }

    // Uploads both images; the community is created once both uploads have succeeded
    private void uploadImages(){
        try {
            // The two uploads start independently and may finish in either order; the paired
            // flags, not a counter, decide when creation runs.
            if (profileImagePath != null) {
                File photoFile = new File(profileImagePath);
                if (photoFile.exists()) {
                    // The name depends only on the current uid, so every upload by the same user
                    // targets the same object path for this slot.
                    String mediaName = getProfileImageName(true);
                    String mediaPath = getCommunityMediaPath() + mediaName;

                    // Library picks are re-encoded from the Uri into in-memory JPEG bytes. Camera
                    // shots, which have no Uri, are uploaded as the saved file.
                    if (profileImageUri != null) {
                        compressImage(profileImageUri, new callbacks.ByteArrayCallback() {
                            @Override
                            public void onResult(byte[] data) {
                                FirebaseHelper.uploadBytes(GlobalApplication.getAppContext(), mediaPath, data, new UploadListener() {
                                    @Override
                                    public void onFailure(Exception exception) {
                                        // A failure dismisses the dialog and leaves this slot's
                                        // flag false. The other upload may still succeed, but it
                                        // will not trigger creation.
                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        AppUtils.showToast(ActivityAddCommunity.this,
                                                getResources().getString(R.string.upload_photo_video_failed_text),
                                                Toast.LENGTH_SHORT);
                                    }

                                    @Override
                                    public void onSuccess() {
                                        // Each success sets its own flag and then checks the
                                        // other, so whichever success arrives second finds both
                                        // set and creates the community.
                                        isProfileImageUploaded = true;
                                        if (isCoverImageUploaded) {
                                            createCommunityWithNewId();
                                        }
                                    }

                                    @Override
                                    public void onProgress(int percentage) {

                                    }
                                });
                            }
                        });
                    } else {
                        FirebaseHelper.uploadFile(mediaPath, photoFile, new UploadListener() {
                            @Override
                            public void onFailure(Exception exception) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                AppUtils.showToast(ActivityAddCommunity.this,
                                        getResources().getString(R.string.upload_photo_video_failed_text), Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void onSuccess() {
                                isProfileImageUploaded = true;
                                if (isCoverImageUploaded) {
                                    createCommunityWithNewId();
                                }
                            }

                            @Override
                            public void onProgress(int percentage) {

                            }
                        });

                    }

                }
            }

            // The cover upload mirrors the profile upload, with the flag roles swapped.
            if (coverImagePath != null) {
                File photoFile = new File(coverImagePath);
                if (photoFile.exists()) {
                    String mediaName = getCoverImageName(true);
                    String mediaPath = getCommunityMediaPath() + mediaName;

                    if (coverImageUri != null) {
                        compressImage(coverImageUri, new callbacks.ByteArrayCallback() {
                            @Override
                            public void onResult(byte[] data) {
                                FirebaseHelper.uploadBytes(GlobalApplication.getAppContext(), mediaPath, data, new UploadListener() {
                                    @Override
                                    public void onFailure(Exception exception) {
                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        AppUtils.showToast(ActivityAddCommunity.this,
                                                getResources().getString(R.string.upload_photo_video_failed_text),
                                                Toast.LENGTH_SHORT);
                                    }

                                    @Override
                                    public void onSuccess() {
                                        isCoverImageUploaded = true;
                                        if (isProfileImageUploaded) {
                                            createCommunityWithNewId();
                                        }
                                    }

                                    @Override
                                    public void onProgress(int percentage) {

                                    }
                                });
                            }
                        });
                    } else {
                        FirebaseHelper.uploadFile(mediaPath, photoFile, new UploadListener() {
                            @Override
                            public void onFailure(Exception exception) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                AppUtils.showToast(ActivityAddCommunity.this,
                                        getResources().getString(R.string.upload_photo_video_failed_text), Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void onSuccess() {
                                isCoverImageUploaded = true;
                                if (isProfileImageUploaded) {
                                    createCommunityWithNewId();
                                }
                            }

                            @Override
                            public void onProgress(int percentage) {

                            }
                        });

                    }

                }
            }
        } catch (Exception e) {
            // compressImage runs synchronously on this thread, so a decode or encode exception
            // thrown while starting either upload lands here and ends the attempt with the failure
            // toast.
            e.printStackTrace();
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AppUtils.showToast(this, getResources().getString(R.string.upload_photo_video_failed_text), Toast.LENGTH_SHORT);
        }

    }

    /**
     * Opens the Uri read-only, decodes it at full resolution with no sampling, encodes it as JPEG
     * at quality 50 in memory, and passes the bytes to the callback before returning.
     */
    private void compressImage(Uri uri, callbacks.ByteArrayCallback callback) {
        Bitmap bitmap = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ParcelFileDescriptor parcelFileDescriptor;
        try {
            parcelFileDescriptor = getContentResolver()
                    .openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] data = baos.toByteArray();
        callback.onResult(data);
    }

    private void createCommunityWithNewId(){
        // The community id is the current user's uid, the same value embedded in both image names.
        createCommunity(FirebaseHelper.getCurrentUid());
    }

    private void createCommunity(String communityId) {
        // The names are rebuilt exactly as in uploadImages, so the record points at the objects
        // that were just uploaded.
        String profileName=getProfileImageName(true);
        String coverName=getCoverImageName(true);

        String email = FirebaseHelper.getCurrentUser().getEmail();

        // An empty or all-whitespace email becomes null, a null email stays null, and any other
        // value is kept untrimmed.
        String ownerEmail = (email != null && email.trim().length() == 0) ? null : email;

        CommunityItem communityItem=new CommunityItem(communityName,communityId,communityDescription,profileName,coverName,
                userId,String.valueOf(timestamp),1,0,true,ownerEmail,String.valueOf(timestamp));

        FirebaseHelper.createCommunity(this,communityItem.toMap(), new listeners.CommunityCreateListener() {
            @Override
            public void onFailure(Exception exception) {
                AppUtils.showMessage(ActivityAddCommunity.this,getResources().getString(R.string.retry));
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onSuccess() {
                // RESULT_OK is set here, and the extra that carries the new community is added to
                // this same Intent further down.
                Intent returnIntent=new Intent();
                setResult(RESULT_OK, returnIntent);

                // A local copy of the new community is built from the same values, so the caller
                // can show it without fetching it again.
                CommunityItem createdCommunityItem=new CommunityItem();
                createdCommunityItem.setCommunityId(communityId);
                createdCommunityItem.setCommunityKey(communityId);
                createdCommunityItem.setCoverImage(coverName);
                createdCommunityItem.setProfileImage(profileName);
                createdCommunityItem.setName(communityName);
                createdCommunityItem.setDescription(communityDescription);
                createdCommunityItem.setPostCount(0);
                createdCommunityItem.setFollowerCount(1);
                createdCommunityItem.setCreatedTime(String.valueOf(timestamp));
                createdCommunityItem.setUserId(userId);
                createdCommunityItem.setOwnerEmail(ownerEmail);
                createdCommunityItem.setModeratorTimestamp(String.valueOf(timestamp));

                ArrayList<CommunityItem> communityList=new ArrayList<>();
                communityList.add(createdCommunityItem);

                // The caller reads a one-element list of CommunityItem under "community_list".
                returnIntent.putExtra("community_list",communityList);

                // Subscribes to two topics for the new community: its id with "_community_joined"
                // appended, and the plain id.
                FcmIntentService.subscribeToTopic(communityId+"_community_joined");
                FcmIntentService.subscribeToTopic(communityId);

                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                finish();

            }
        });

    }

    /**
     * Every caller passes true, so the returned name always ends in ".jpg".
     */
    private String getProfileImageName(boolean isSmall) {
        String mediaName = FirebaseHelper.getCurrentUid() + "_25_Profile_0";
        if (isSmall) {
            mediaName = mediaName.concat(".jpg");
        }
        return mediaName;
    }

    private String getCoverImageName(boolean isSmall) {
        String mediaName = FirebaseHelper.getCurrentUid() + "_25_Cover_0";
        if (isSmall) {
            mediaName = mediaName.concat(".jpg");
        }
        return mediaName;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Only the legacy chooser's request 532 with RESULT_OK is handled here. Exceptions,
        // including any from the path query in handlePickedImage, are caught and printed.
        if(requestCode==532 && resultCode==RESULT_OK){
            try{

                Uri uri = data.getData();
                if(data.getData()!=null){
                    handlePickedImage(uri);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onBackPressed(){
        // Leaves at once only when neither image is set and the trimmed name and description are
        // empty; a name of only spaces counts as empty. Otherwise it asks for confirmation.
        if(profileImagePath==null && coverImagePath==null && (communityDescription==null || communityDescription.equalsIgnoreCase(""))&&(communityName==null || communityName.equalsIgnoreCase(""))){
            super.onBackPressed();
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.first_post_back_press_msg))
                    .setTitle(getResources().getString(R.string.alert_title))
                    .setCancelable(false).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            ActivityAddCommunity.this.finish();
                        }
                    }).setNegativeButton(getResources().getString(R.string.cancel_title_case), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * A grant resumes the interrupted action, either the camera or the library picker. On Android
     * Q and later, a denial increments a stored counter, and from the second denial on the
     * settings dialog is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case CAMERA_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
                else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
                    // Camera and storage denials share the "storage_permission_deny_count" key, so
                    // one of each already reaches the threshold of 2.
                    int deniedPermissionCount = preferences.getInt("storage_permission_deny_count", 0);
                    deniedPermissionCount++;
                    preferencesEditor.putInt("storage_permission_deny_count", deniedPermissionCount).apply();
                    System.out.println("Contribute update : fragment : place : denied");
                    if (deniedPermissionCount >= 2) {
                        showPermissionSettingsDialog(true);
                    }
                }
                return;
            }

            case STORAGE_REQUEST_CODE: {
                // The library path opens only when the first two results are both granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    if (AppUtils.isPhotoPickerAvailable()) {
                        libraryLauncher.launch(new PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                .build());

                    } else {
                        Intent photoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        photoIntent.setType("image/*");
                        startActivityForResult(Intent.createChooser(photoIntent, getString(R.string.select_file_msg)), 532);


                    }
                }else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
                    int deniedPermissionCount = preferences.getInt("storage_permission_deny_count", 0);
                    deniedPermissionCount++;
                    preferencesEditor.putInt("storage_permission_deny_count", deniedPermissionCount).apply();
                    System.out.println("Contribute update : fragment : place : denied");
                    if (deniedPermissionCount >= 2) {
                        showPermissionSettingsDialog(true);
                    }
                }
                return;
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
    }
}
