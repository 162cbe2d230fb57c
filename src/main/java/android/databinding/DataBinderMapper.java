package android.databinding;

import android.view.View;

/**
 * The app's binder mapper (the role the data binding compiler's generated class plays):
 * DataBindingUtil creates this class and it hands every lookup to the app's DataBinderMapperImpl.
 */
public class DataBinderMapper {
    /** Read by ViewDataBinding: the app's minSdkVersion. */
    static final int TARGET_MIN_SDK = 16;

    private DataBinderMapper impl;

    private DataBinderMapper impl() {
        if (impl == null) {
            impl = new com.pelmeren.aimp.rc.DataBinderMapperImpl();
        }
        return impl;
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        return impl().getDataBinder(bindingComponent, view, layoutId);
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return impl().getDataBinder(bindingComponent, views, layoutId);
    }

    public int getLayoutId(String tag) {
        return impl().getLayoutId(tag);
    }

    public String convertBrIdToString(int id) {
        return null;
    }
}
