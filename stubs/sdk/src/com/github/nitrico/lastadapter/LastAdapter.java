/*
 * Binds a list to a RecyclerView: each position's layout id, from the TypeHandler when it gives
 * one or else from the class map, serves as view type and is inflated through data binding. The
 * item is set as the binding variable, and an ObservableList is followed only while the adapter is
 * attached.
 */
package com.github.nitrico.lastadapter;

import android.databinding.DataBindingUtil;
import android.databinding.ObservableList;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for LastAdapter 2.x (com.github.nitrico.lastadapter, not served by any registry): a
 * RecyclerView adapter that inflates each item's layout through data binding, sets the item as the
 * binding variable and follows the list when it is an ObservableList. The handler's type wins over
 * the class map.
 */
public class LastAdapter extends RecyclerView.Adapter<Holder<ViewDataBinding>> {

    private final List list;
    private final int variableId;
    private final Map<Class, BaseType> map = new HashMap<>();
    private TypeHandler handler;

    private final ObservableList.OnListChangedCallback<ObservableList> callback = new ObservableList.OnListChangedCallback<ObservableList>() {
        @Override
        public void onChanged(ObservableList sender) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(ObservableList sender, int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeInserted(ObservableList sender, int positionStart, int itemCount) {
            notifyItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(ObservableList sender, int fromPosition, int toPosition, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(ObservableList sender, int positionStart, int itemCount) {
            notifyItemRangeRemoved(positionStart, itemCount);
        }
    };

    public LastAdapter(List list, int variableId) {
        this.list = list;
        this.variableId = variableId;
    }

    public LastAdapter handler(TypeHandler handler) {
        this.handler = handler;
        return this;
    }

    public LastAdapter map(Class clazz, int layout) {
        map.put(clazz, new BaseType(layout));
        return this;
    }

    public LastAdapter into(RecyclerView recyclerView) {
        recyclerView.setAdapter(this);
        return this;
    }

    private BaseType getType(int position) {
        Object item = list.get(position);
        BaseType type = handler == null ? null : handler.getItemType(item, position);
        return type != null ? type : map.get(item.getClass());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getType(position).getLayout();
    }

    @Override
    public Holder<ViewDataBinding> onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), viewType, parent, false);
        return new Holder<>(binding);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(Holder<ViewDataBinding> holder, int position) {
        BaseType type = getType(position);
        if (!holder.created) {
            holder.created = true;
            if (type instanceof ItemType) {
                ((ItemType) type).onCreate(holder);
            }
        }
        holder.getBinding().setVariable(variableId, list.get(position));
        holder.getBinding().executePendingBindings();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        if (list instanceof ObservableList) {
            ((ObservableList) list).addOnListChangedCallback(callback);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if (list instanceof ObservableList) {
            ((ObservableList) list).removeOnListChangedCallback(callback);
        }
    }
}
