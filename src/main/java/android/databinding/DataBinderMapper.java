package android.databinding;

import android.view.View;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.databinding.DeliveryAreasListItemBinding;
import com.jalnetro.jalnetro.databinding.FragmentDeliveryAreasBinding;

/**
 * Stands in for the data-binding compiler's output (no data-binding compiler runs in this build):
 * the mapper DataBindingUtil (library 1.3.1) creates to turn an inflated layout into its binding.
 * The two bound layouts are plain layouts here, so they carry no binding tags.
 */
class DataBinderMapper {

    // Read by ViewDataBinding's static initializer: the app's minSdkVersion (14 or more means the
    // binding is kept in the root view's tag R.id.dataBinding).
    static final int TARGET_MIN_SDK = 16;

    private static final String[] BR_NAMES = {"_all", "isHistory", "item"};

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.fragment_delivery_areas) {
            return new FragmentDeliveryAreasBinding(bindingComponent, view);
        }
        if (layoutId == R.layout.delivery_areas_list_item) {
            return new DeliveryAreasListItemBinding(bindingComponent, view);
        }
        return null;
    }

    // Only for layouts with a <merge> root; this app has none.
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    // Only for DataBindingUtil.bind(View) on a tagged layout; this app's layouts carry no tags.
    int getLayoutId(String tag) {
        return 0;
    }

    String convertBrIdToString(int id) {
        if (id < 0 || id >= BR_NAMES.length) {
            return null;
        }
        return BR_NAMES[id];
    }
}
