/*
 * Gives the add-community screen typed access to its views. The constructor looks each view up
 * once in the inflated root, and the fields never change afterwards. There are no layout variables
 * or observed fields, so the ViewDataBinding hooks below accept nothing and run nothing.
 */
package bindings;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ma.cc.salad.R;

/**
 * The binding of layout activity_add_community, as the data binding plugin would generate it: one
 * field per view with an id that the screen uses.
 */
public class ActivityAddCommunityBinding extends ViewDataBinding {
    public final ImageView profileImageView;
    public final ImageView coverImageView;
    public final Button profileImagePicker;
    public final Button coverImagePicker;
    public final EditText nameEditText;
    public final EditText descriptionEditText;
    public final TextView nameCountText;
    public final TextView descriptionCountText;
    public final ImageButton guidelineIcon;
    public final Button createButton;

    public ActivityAddCommunityBinding(DataBindingComponent bindingComponent, View root) {
        // The 0 tells ViewDataBinding there are no observable local fields to track, which is why
        // onFieldChange never has work to do.
        super(bindingComponent, root, 0);
        // A view missing from the layout leaves its field null, since findViewById returns null
        // for an absent id.
        profileImageView = root.findViewById(R.id.profileImageView);
        coverImageView = root.findViewById(R.id.coverImageView);
        profileImagePicker = root.findViewById(R.id.profileImagePicker);
        coverImagePicker = root.findViewById(R.id.coverImagePicker);
        nameEditText = root.findViewById(R.id.nameEditText);
        descriptionEditText = root.findViewById(R.id.descriptionEditText);
        nameCountText = root.findViewById(R.id.nameCountText);
        descriptionCountText = root.findViewById(R.id.descriptionCountText);
        guidelineIcon = root.findViewById(R.id.guidelineIcon);
        createButton = root.findViewById(R.id.createButton);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Returning false reports that this binding accepts no variable id.
     */
    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    /**
     * With nothing bound, there is never pending work to flush.
     */
    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
