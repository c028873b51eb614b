package com.github.nitrico.lastadapter;

import android.databinding.ViewDataBinding;

/**
 * Stand-in for LastAdapter 2.x's ItemType: a BaseType with a callback run once for each new holder.
 */
public class ItemType<B extends ViewDataBinding> extends BaseType {

    public ItemType(int layout) {
        super(layout);
    }

    /**
     * Called once per holder, before it is first bound.
     */
    public void onCreate(Holder<B> holder) {
    }
}
