/*
 * Gives the communities list screen typed access to its toolbar, follow request panel, empty view,
 * refresh layout and lists. The constructor looks each view up once in the inflated root, and the
 * fields never change afterwards. There are no layout variables or observed fields, so the
 * ViewDataBinding hooks below accept nothing and run nothing.
 */
package bindings;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ma.cc.salad.R;

/**
 * The binding of layout activity_all_communities, as the data binding plugin would generate it:
 * one field per view with an id that the screen uses.
 */
public class AllCommunitiesBinding extends ViewDataBinding {
    public final Toolbar toolbar;
    public final ImageView imgAddCommunity;
    public final ImageView imgBell;
    public final LinearLayout layoutFollowRequests;
    public final RecyclerView rvFollowRequests;
    public final TextView layoutNoFollowRequests;
    public final Button btnViewFollowRequests;
    public final Button btnCloseFollowRequests;
    public final TextView layoutEmpty;
    public final SwipeRefreshLayout swipeRefresh;
    public final RecyclerView rvCommunities;

    public AllCommunitiesBinding(DataBindingComponent bindingComponent, View root) {
        // The 0 tells ViewDataBinding there are no observable local fields, so onFieldChange never
        // has work to do.
        super(bindingComponent, root, 0);
        // Each field is cast to its declared type, so layoutNoFollowRequests and layoutEmpty must
        // be text views in the layout or construction throws ClassCastException; an absent id
        // leaves a field null.
        toolbar = root.findViewById(R.id.toolbar);
        imgAddCommunity = root.findViewById(R.id.imgAddCommunity);
        imgBell = root.findViewById(R.id.imgBell);
        layoutFollowRequests = root.findViewById(R.id.layoutFollowRequests);
        rvFollowRequests = root.findViewById(R.id.rvFollowRequests);
        layoutNoFollowRequests = root.findViewById(R.id.layoutNoFollowRequests);
        btnViewFollowRequests = root.findViewById(R.id.btnViewFollowRequests);
        btnCloseFollowRequests = root.findViewById(R.id.btnCloseFollowRequests);
        layoutEmpty = root.findViewById(R.id.layoutEmpty);
        swipeRefresh = root.findViewById(R.id.swipeRefresh);
        rvCommunities = root.findViewById(R.id.rvCommunities);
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
