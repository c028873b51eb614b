/*
 * Lists a user's favourite dishes under their category headers, each row with + and − buttons. At
 * construction every favourite is paired with the menu item of the same id in the restaurant menu,
 * or with itself when there is no menu or no match. The buttons change that paired item's
 * quantity. After each change, checkOrderedItems builds the ordered menu through
 * NewOrderFragment.createOrderedMenu and tells the listener whether anything is ordered.
 * setListener must therefore be called before any click.
 */
package com.jalnetro.jalnetro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.fragment.NewOrderFragment;
import com.jalnetro.jalnetro.other.AdapterTools;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.Util;

import java.util.ArrayList;

/**
 * The favourite dishes by category, with +/- buttons. The quantities are changed on the matching
 * item of the restaurant menu (the cart reads that menu); without a menu, on the favourite itself.
 */
public class MyFavouritesListAdapter extends RecyclerView.Adapter<CategoriesListAdapter.ViewHolder> {

    /**
     * Receives the result of each +/− click. The ordered list is the one built by
     * NewOrderFragment.createOrderedMenu, and onNothingOrdered is called when that list is empty.
     */
    public interface OnDishOrderedListener {
        void onIfAtLeastOneDishOrdered(ArrayList<MenuCategoryBean> orderedList);

        void onNothingOrdered();
    }

    private Context mContext;
    private int mLayout;
    private ArrayList<MenuCategoryBean> mFavourites;
    /**
     * May be null. When it is, quantities are changed on the favourites, and the ordered list is
     * built from them.
     */
    private ArrayList<MenuCategoryBean> mRestaurantMenu;
    private OnDishOrderedListener mListener;
    /** One row per favourite item: its category, the favourite and the item whose quantity changes. */
    private ArrayList<Row> mRows = new ArrayList<>();

    public MyFavouritesListAdapter(Context context, int layout, ArrayList<MenuCategoryBean> favourites,
                                   ArrayList<MenuCategoryBean> restaurantMenu) {
        mContext = context;
        mLayout = layout;
        mFavourites = favourites;
        mRestaurantMenu = restaurantMenu;
        for (MenuCategoryBean category : favourites) {
            // Reset for each category, so only the first favourite of a category carries the
            // header. A category without items adds no rows.
            boolean isFirst = true;
            for (MenuItemBean favourite : category.getMenuItems()) {
                // The pairing is fixed here, so a restaurant menu that changes later is not picked
                // up by existing rows.
                mRows.add(new Row(category, favourite, findInMenu(favourite), isFirst));
                isFirst = false;
            }
        }
    }

    public void setListener(OnDishOrderedListener listener) {
        mListener = listener;
    }

    public void checkOrderedItems() {
        ArrayList<MenuCategoryBean> orderedList = NewOrderFragment.createOrderedMenu(
                mRestaurantMenu != null ? mRestaurantMenu : mFavourites);
        if (orderedList.isEmpty()) {
            // mListener is used without a null check.
            mListener.onNothingOrdered();
        } else {
            mListener.onIfAtLeastOneDishOrdered(orderedList);
        }
    }

    @Override
    public CategoriesListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final CategoriesListAdapter.ViewHolder holder = new CategoriesListAdapter.ViewHolder(LayoutInflater.from(mContext).inflate(mLayout, parent, false));
        holder.plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                MenuItemBean menuItem = mRows.get(position).ordered;
                // Unlike the menu screen, + here always adds a unit with no add-ons and never
                // opens an add-on panel.
                menuItem.addItemWithAddon(1, new ArrayList<MenuAddonBean.MenuAddonItem>());
                showQuantity(holder, menuItem);
                checkOrderedItems();
            }
        });
        holder.minusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                MenuItemBean menuItem = mRows.get(position).ordered;
                // The same rule as the menu screen: one unit of the last listed combination is
                // removed.
                CategoriesListAdapter.removeLastCombination(menuItem);
                showQuantity(holder, menuItem);
                checkOrderedItems();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(CategoriesListAdapter.ViewHolder holder, int position) {
        Row row = mRows.get(position);
        if (row.isFirstOfCategory) {
            holder.header.setVisibility(View.VISIBLE);
            holder.separator.setVisibility(View.VISIBLE);
            holder.header.setText(row.category.getTitle());
        } else {
            holder.header.setVisibility(View.GONE);
            holder.separator.setVisibility(View.GONE);
        }
        holder.title.setText(row.favourite.getTitle());
        if (TextUtils.isEmpty(row.favourite.getDescription())) {
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(row.favourite.getDescription());
        }
        // Title, description and price come from the favourite itself. The quantity comes from the
        // paired menu item.
        holder.price.setText(IWaiterApplication.getInstance().getRestaurantBean().getCurrency() + " "
                + Util.priceToString(row.favourite.getPrice(0)));
        showQuantity(holder, row.ordered);
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    private void showQuantity(CategoriesListAdapter.ViewHolder holder, MenuItemBean menuItem) {
        // The application's ordered-id list is passed here, while this adapter's + adds nothing to
        // that list.
        AdapterTools.showMinusAndQuantity(menuItem, holder.minusBtn, holder.quantity,
                IWaiterApplication.getInstance().getOrderedIds(), new ArrayList<MenuAddonBean.MenuAddonItem>(), true);
    }

    /**
     * Matches by restaurantMenuItemId and returns the first match in menu order. Without a menu,
     * or without a match, the favourite itself is returned.
     */
    private MenuItemBean findInMenu(MenuItemBean favourite) {
        if (mRestaurantMenu != null) {
            for (MenuCategoryBean category : mRestaurantMenu) {
                for (MenuItemBean menuItem : category.getMenuItems()) {
                    if (menuItem.getRestaurantMenuItemId() == favourite.getRestaurantMenuItemId()) {
                        return menuItem;
                    }
                }
            }
        }
        return favourite;
    }

    /**
     * One favourite row: its category, the favourite shown, the item whose quantity changes, and
     * whether it carries the category header.
     */
    private static class Row {
        MenuCategoryBean category;
        MenuItemBean favourite;
        MenuItemBean ordered;
        boolean isFirstOfCategory;

        Row(MenuCategoryBean category, MenuItemBean favourite, MenuItemBean ordered, boolean isFirstOfCategory) {
            this.category = category;
            this.favourite = favourite;
            this.ordered = ordered;
            this.isFirstOfCategory = isFirstOfCategory;
        }
    }
}
