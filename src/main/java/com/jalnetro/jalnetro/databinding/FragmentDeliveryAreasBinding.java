package com.jalnetro.jalnetro.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

import com.jalnetro.jalnetro.BR;
import com.jalnetro.jalnetro.R;

/**
 * Stands in for the data-binding compiler's output for res/layout/fragment_delivery_areas.xml
 * (no data-binding compiler runs in this build): the variable isHistory (a boolean, BR.isHistory)
 * shows the history header while the list holds saved postcodes. The layout is a plain layout, so
 * the view is found with findViewById.
 */
public class FragmentDeliveryAreasBinding extends ViewDataBinding {

    private final View historyHeader;
    private boolean isHistory;
    private boolean dirty;

    public FragmentDeliveryAreasBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        historyHeader = root.findViewById(R.id.delivery_areas_history_header);
        setRootTag(root);
        invalidateAll();
    }

    public void setIsHistory(boolean isHistory) {
        this.isHistory = isHistory;
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == BR.isHistory) {
            setIsHistory((Boolean) variable);
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }

    // No observable fields are bound.
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        dirty = false;
        historyHeader.setVisibility(isHistory ? View.VISIBLE : View.GONE);
    }
}
