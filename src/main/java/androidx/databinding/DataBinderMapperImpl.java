/*
 * Maps layout ids to binding classes for DataBindingUtil: activity_all_communities and
 * activity_add_community get their bindings. Every other layout, multi-root view array, tag or BR
 * id lookup yields null or 0.
 */
package androidx.databinding;

import android.view.View;

import com.ma.cc.salad.R;

import bindings.ActivityAddCommunityBinding;
import bindings.AllCommunitiesBinding;

/**
 * The mapper that DataBindingUtil looks up, as the data binding plugin would generate it: it binds
 * the app's two data-bound layouts to their binding classes.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.activity_all_communities) {
            return new AllCommunitiesBinding(bindingComponent, view);
        }
        if (layoutId == R.layout.activity_add_community) {
            return new ActivityAddCommunityBinding(bindingComponent, view);
        }
        // Any other layout id gets no binding.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
