/*
 * Shared base for the app's screens. Both preference getters return the single private file that
 * GlobalApplication opens, and getPrefsEditor hands out a fresh editor that the caller must apply.
 * setupToolbar and loadBannerAd expect the subclass to have set a content view holding the given
 * toolbar and a view with id adView. requestSignIn runs a modal e-mail and password dialog against
 * FirebaseAuth and reports through a ProgressListener.
 */
package cc.seltavik.com.chefchili.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.ma.cc.salad.R;

import callback.ProgressListener;
import cc.seltavik.com.chefchili.application.GlobalApplication;
import cc.seltavik.com.chefchili.utils.AppUtils;

/**
 * The base of the app's screens: the app's one preferences file, the toolbar, the banner and
 * sign-in.
 */
public class BaseActivity extends AppCompatActivity {

    public SharedPreferences getAppPreferences(Context context) {
        return GlobalApplication.getAppPreferences(context);
    }

    public SharedPreferences getPrefs(Context context) {
        return GlobalApplication.getAppPreferences(context);
    }

    public SharedPreferences.Editor getPrefsEditor(Context context) {
        // Each call returns a new editor, and nothing is saved until the caller calls apply or
        // commit.
        return getPrefs(context).edit();
    }

    /**
     * Makes the toolbar the screen's action bar with the title. With showBack, its back arrow runs
     * backListener, or goes back when that is null.
     */
    protected void setupToolbar(String title, boolean showBack, View.OnClickListener backListener, Toolbar toolbar) {
        setSupportActionBar(toolbar);
        // setSupportActionBar must run first so that getSupportActionBar returns the
        // toolbar-backed bar being titled here.
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(showBack);
        // The click listener is set even when showBack is false; the arrow is then hidden, so it
        // cannot be tapped.
        toolbar.setNavigationOnClickListener(backListener != null ? backListener : v -> onBackPressed());
    }

    protected void setupAds() {
        loadBannerAd();
    }

    /** Shows the banner in the screen's adView. */
    protected void loadBannerAd() {
        // The content view must contain adView, or findViewById returns null and loadAd throws.
        AdView adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Asks for an e-mail and a password and signs in with them. The listener hears start, then
     * finish once signed in, or cancel when the user cancels or sign-in fails.
     */
    protected void requestSignIn(ProgressListener listener) {
        // start is called before the dialog shows, so the listener hears it even if the user
        // cancels at once.
        listener.start();
        EditText email = new EditText(this);
        email.setHint(R.string.email);
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = new EditText(this);
        password.setHint(R.string.password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(email);
        fields.addView(password);
        // The dialog is not cancelable, so it closes only through a button and every path ends in
        // onFinish or onCancel. The e-mail is trimmed, but the password is sent as typed.
        new AlertDialog.Builder(this)
                .setTitle(R.string.sign_in)
                .setView(fields)
                .setCancelable(false)
                .setPositiveButton(R.string.sign_in, (dialog, which) -> FirebaseAuth.getInstance()
                        .signInWithEmailAndPassword(email.getText().toString().trim(), password.getText().toString())
                        .addOnSuccessListener(result -> listener.onFinish())
                        .addOnFailureListener(e -> {
                            // A failed sign-in shows FirebaseAuth's message and then reports
                            // cancel, just as the Cancel button does.
                            AppUtils.showToast(this, e.getMessage());
                            listener.onCancel();
                        }))
                .setNegativeButton(R.string.cancel_title_case, (dialog, which) -> listener.onCancel())
                .show();
    }
}
