/*
 * Builds the add-on panel of one menu item as a flat list of rows, one per group title and one per
 * add-on. The constructor flattens the groups into those rows and restores ticks carried over from
 * an earlier panel. Clicking a check box stores the tick in its row. Clicking a price-level choice
 * other than the current one only reports the new index to the feedback and does not change this
 * panel's state. getAddons hands the groups and current ticks to the rebuilt panel, and
 * getSelectedAddons reads the final choice from the rows.
 */
package com.jalnetro.jalnetro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The add-on panel of one menu item: each group's title followed by its add-ons. A price-level
 * group is a single choice whose item at index pricePosition is selected; picking another one is
 * reported to the feedback, which rebuilds the panel with that position from getAddons(), ticks
 * kept. Other add-ons are check boxes.
 */
public class AddonsAdapter extends RecyclerView.Adapter<AddonsAdapter.ViewHolder> {

    /**
     * Receives the index within the price-level group of the choice the user picked; it is never
     * called for the choice already selected.
     */
    public interface AddonInterface {
        void updateAddons(int pricePosition);
    }

    private static final int TYPE_GROUP = 0;
    private static final int TYPE_ADDON = 1;

    private Context mContext;
    private List<MenuAddonBean> mAddons;
    private AddonInterface mFeedback;
    /**
     * This one index is shared by every price-level group: in each of them, the item at this index
     * is shown checked and selected.
     */
    private int mPricePosition;
    /**
     * Group rows have a null item and index -1. Add-on rows hold their index within the group, so
     * a row's position is not its index.
     */
    private ArrayList<Row> mRows = new ArrayList<>();

    public AddonsAdapter(Context context, List<MenuAddonBean> addons, AddonInterface feedback, int pricePosition) {
        mContext = context;
        mAddons = addons;
        mFeedback = feedback;
        mPricePosition = pricePosition;
        for (MenuAddonBean group : addons) {
            mRows.add(new Row(group, null, -1));
            List<MenuAddonBean.MenuAddonItem> items = group.getMenuAddonItems();
            for (int i = 0; i < items.size(); i++) {
                Row row = new Row(group, items.get(i), i);
                // Ticks are restored only when the list came from getAddons. Items are matched
                // with contains, so by their equals.
                row.checked = addons instanceof TickedAddons && ((TickedAddons) addons).ticked.contains(row.item);
                mRows.add(row);
            }
        }
    }

    /** The groups, handed to the panel that a price-level change rebuilds, with this panel's ticks. */
    public List<MenuAddonBean> getAddons() {
        // The new list holds the same group objects, and its ticked list refers to the same item
        // objects that the rows hold.
        TickedAddons addons = new TickedAddons(mAddons);
        for (Row row : mRows) {
            if (row.checked) {
                addons.ticked.add(row.item);
            }
        }
        return addons;
    }

    /**
     * The chosen price-level add-on first (its price and price position were set by the host),
     * then the checked ordinary add-ons in list order.
     */
    public List<MenuAddonBean.MenuAddonItem> getSelectedAddons() {
        List<MenuAddonBean.MenuAddonItem> selected = new ArrayList<>();
        for (Row row : mRows) {
            // A price-level group with fewer items than mPricePosition adds nothing. For example,
            // position 2 in a group of two items selects none of them.
            if (row.item != null && row.group.isPriceLevelOne() && row.index == mPricePosition) {
                selected.add(row.item);
            }
        }
        for (Row row : mRows) {
            if (row.item != null && !row.group.isPriceLevelOne() && row.checked) {
                selected.add(row.item);
            }
        }
        return selected;
    }

    @Override
    public int getItemViewType(int position) {
        return mRows.get(position).item == null ? TYPE_GROUP : TYPE_ADDON;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_GROUP ? R.layout.addon_group_item_layout : R.layout.addon_item_layout;
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(mContext).inflate(layout, parent, false));
        if (viewType == TYPE_ADDON) {
            holder.radioBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    // The row's index, not its adapter position, is reported. For example, the
                    // first add-on of the first group is at position 1 but has index 0.
                    if (position != RecyclerView.NO_POSITION && mRows.get(position).index != mPricePosition) {
                        mFeedback.updateAddons(mRows.get(position).index);
                    }
                }
            });
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // Storing the tick in the row keeps it when the view is recycled, and it
                        // is what getSelectedAddons and getAddons read.
                        mRows.get(position).checked = holder.checkBox.isChecked();
                    }
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Row row = mRows.get(position);
        if (row.item == null) {
            holder.title.setText(row.group.getTitle());
            return;
        }
        // The price text is the restaurant's currency, a space, and Util.priceToString of the
        // item's getPrice(-1).
        String price = IWaiterApplication.getInstance().getRestaurantBean().getCurrency() + " "
                + Util.priceToString(row.item.getPrice(-1));
        if (row.group.isPriceLevelOne()) {
            holder.radioBtn.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
            holder.radioBtn.setText(row.item.getTitle());
            holder.radioBtn.setChecked(row.index == mPricePosition);
            holder.price.setText(price);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.radioBtn.setVisibility(View.GONE);
            holder.checkBox.setText(row.item.getTitle());
            holder.checkBox.setChecked(row.checked);
            // Ordinary add-ons show their price with a leading "+ " as an extra cost. Price-level
            // choices show the bare price.
            holder.price.setText("+ " + price);
        }
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    /**
     * Carries the ticks through the feedback into the next adapter's constructor, which recognises
     * it with instanceof.
     */
    private static class TickedAddons extends ArrayList<MenuAddonBean> {
        final List<MenuAddonBean.MenuAddonItem> ticked = new ArrayList<>();

        TickedAddons(List<MenuAddonBean> addons) {
            super(addons);
        }
    }

    /**
     * One row of the panel: a group header when item is null, otherwise one add-on with its index
     * in the group and its tick.
     */
    private static class Row {
        MenuAddonBean group;
        MenuAddonBean.MenuAddonItem item;
        int index;
        boolean checked;

        Row(MenuAddonBean group, MenuAddonBean.MenuAddonItem item, int index) {
            this.group = group;
            this.item = item;
            this.index = index;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        RadioButton radioBtn;
        CheckBox checkBox;
        TextView price;

        ViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.addon_group_title_tv);
            radioBtn = (RadioButton) v.findViewById(R.id.addon_item_radio_btn);
            checkBox = (CheckBox) v.findViewById(R.id.addon_item_check_box);
            price = (TextView) v.findViewById(R.id.addon_item_price_tv);
            IWaiterFonts fonts = IWaiterFonts.get(v.getContext());
            // The two layouts are told apart by whether a group title view was found. When none
            // is, the radio button, check box and price views must all exist, or setting their
            // typefaces throws.
            if (title != null) {
                title.setTypeface(fonts.getDaxCompactBold());
            } else {
                radioBtn.setTypeface(fonts.getDaxCompactMedium());
                checkBox.setTypeface(fonts.getDaxCompactMedium());
                price.setTypeface(fonts.getDaxCompactMedium());
            }
        }
    }
}
