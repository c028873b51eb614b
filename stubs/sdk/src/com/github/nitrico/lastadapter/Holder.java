package com.github.nitrico.lastadapter;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * Stand-in for LastAdapter 2.x's Holder: a ViewHolder of the binding's root view (itemView).
 */
public class Holder<B extends ViewDataBinding> extends RecyclerView.ViewHolder {

    private final B binding;
    boolean created;

    public Holder(B binding) {
        super(binding.getRoot());
        this.binding = binding;
    }

    public B getBinding() {
        return binding;
    }
}
