package com.jalnetro.jalnetro.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.TextView;

import com.jalnetro.jalnetro.BR;
import com.jalnetro.jalnetro.R;

/**
 * Stands in for the data-binding compiler's output for res/layout/delivery_areas_list_item.xml
 * (no data-binding compiler runs in this build): the variable item (a String, BR.item) is shown as
 * the row's text. The layout is a plain layout, so the view is found with findViewById.
 */
public class DeliveryAreasListItemBinding extends ViewDataBinding {

    private final TextView text;
    private String item;
    private boolean dirty;

    public DeliveryAreasListItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        text = (TextView) root.findViewById(R.id.delivery_areas_list_item_text);
        setRootTag(root);
        invalidateAll();
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == BR.item) {
            setItem((String) variable);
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
        text.setText(item);
    }
}
