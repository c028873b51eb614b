/*
 * Shows a restaurant menu as one list of items, with a category header and optional discount line
 * shown on the rows where they apply. The + button adds a plain unit, or sends items with add-ons
 * to the host's add-on panel, which calls back addMenuItemToOrder. The − button removes one unit
 * of the last listed combination. After every change the row's quantity and the host's basket
 * button, basket state and special offer are refreshed. selectDishes drives the same path to order
 * dishes automatically, using a static counter shared with the host.
 */
package com.jalnetro.jalnetro.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.fragment.SelectDishesFragment;
import com.jalnetro.jalnetro.other.AdapterTools;
import com.jalnetro.jalnetro.other.DemoUtils;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu as one list: the items of every category in category order (so positions match the
 * host's category jump), a header on each category's first item, and +/- buttons that change the
 * order held by the items themselves.
 */
public class CategoriesListAdapter extends RecyclerView.Adapter<CategoriesListAdapter.ViewHolder> {

    private Context mContext;
    private int mLayout;
    /**
     * Headers are worked out by comparing each item with the one before it, so the items of a
     * category must be next to each other in this list.
     */
    private ArrayList<MenuItemBean> mItems;
    /**
     * Looked up only for each row's header title and discount. Null entries are skipped.
     */
    private ArrayList<MenuCategoryBean> mMenu;
    private String mCurrency;
    private SelectDishesFragment mHost;

    public CategoriesListAdapter(Context context, int layout, ArrayList<MenuItemBean> items,
                                 ArrayList<MenuCategoryBean> menu, String currency, SelectDishesFragment host) {
        mContext = context;
        mLayout = layout;
        mItems = items;
        mMenu = menu;
        mCurrency = currency;
        mHost = host;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(mContext).inflate(mLayout, parent, false));
        holder.plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder's position is read when clicked, not captured at bind time, because
                // rows move. NO_POSITION means the row is being removed or laid out, so the click
                // is ignored.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                MenuItemBean menuItem = mItems.get(position);
                // Items with add-ons are added from the host's add-on panel, which calls
                // addMenuItemToOrder with the chosen combination.
                if (menuItem.hasAddons()) {
                    // 0 is passed as the starting price position. The holder lets the panel's
                    // callback refresh this row directly.
                    mHost.showAddonsSelectionDialog(CategoriesListAdapter.this, menuItem, holder, menuItem.getMenuAddons(), 0);
                } else {
                    addMenuItemToOrder(menuItem, holder, new ArrayList<MenuAddonBean.MenuAddonItem>());
                }
            }
        });
        holder.minusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                MenuItemBean menuItem = mItems.get(position);
                // Removal is followed by refreshing the row and then the basket, since both read
                // the item's new quantity.
                removeLastCombination(menuItem);
                showQuantity(holder, menuItem);
                updateBasket();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MenuItemBean menuItem = mItems.get(position);
        MenuCategoryBean category = getCategory(menuItem);

        // For example, items with category ids 3, 3, 5 show headers at positions 0 and 2 only.
        boolean isFirstOfCategory = position == 0
                || mItems.get(position - 1).getRestaurantMenuCategoryId() != menuItem.getRestaurantMenuCategoryId();
        // An item whose category is not in mMenu gets no header, even when it starts a run.
        if (isFirstOfCategory && category != null) {
            holder.header.setVisibility(View.VISIBLE);
            holder.separator.setVisibility(View.VISIBLE);
            holder.header.setText(category.getTitle());
        } else {
            holder.header.setVisibility(View.GONE);
            holder.separator.setVisibility(View.GONE);
        }

        holder.title.setText(menuItem.getTitle());
        if (TextUtils.isEmpty(menuItem.getDescription())) {
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(menuItem.getDescription());
        }
        // Price level 0 is the item's default price.
        double price = menuItem.getPrice(0);
        holder.price.setText(mCurrency + " " + Util.priceToString(price));

        // For example, price 12.0 with discount 25 shows "- 25% …" and "- " + currency + " " +
        // Util.priceToString(3.0), since 12.0 × 25 / 100.0 = 3.0.
        if (category != null && category.getDiscount() > 0) {
            holder.discountLt.setVisibility(View.VISIBLE);
            holder.discount.setText(String.format("- %d%% %s", category.getDiscount(), mContext.getString(R.string.new_order_discount)));
            holder.discountPrice.setText("- " + mCurrency + " " + Util.priceToString(price * category.getDiscount() / 100.0));
        } else {
            holder.discountLt.setVisibility(View.GONE);
        }

        showQuantity(holder, menuItem);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Records one unit of the item with the given add-on combination, then refreshes its row and
     * the host's basket. The holder may be null (screen-grab selection) or already show another
     * item; the row is then refreshed through the adapter.
     */
    public void addMenuItemToOrder(MenuItemBean menuItem, ViewHolder holder, List<MenuAddonBean.MenuAddonItem> addons) {
        menuItem.addItemWithAddon(1, addons);
        // One id is added for each unit, and the same list is passed to AdapterTools when a row's
        // quantity is shown.
        mHost.getOrderedIds().add(menuItem.getRestaurantMenuItemId());
        // The item's row is found with indexOf, so by MenuItemBean's equals.
        int position = mItems.indexOf(menuItem);
        // A recycled holder may now show another item. Only a holder still at this item's position
        // is updated directly; otherwise the adapter is asked to rebind the row.
        if (holder != null && holder.getAdapterPosition() == position) {
            showQuantity(holder, menuItem);
        } else {
            notifyItemChanged(position);
        }
        updateBasket();
    }

    /**
     * True when no item has a positive quantity, including when the list is empty. Every item is
     * scanned, so this check costs one pass over the menu.
     */
    public boolean isItemsListEmpty() {
        for (MenuItemBean menuItem : mItems) {
            if (menuItem.getQuantity() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Screen-grab mode: orders dishes from the top of the menu until the host's counter reaches
     * number. Items with add-ons go through the host's add-on panel, which adds them with the
     * preselected add-ons and counts them itself.
     */
    public void selectDishes(int number) {
        for (MenuItemBean menuItem : mItems) {
            // The static counter is checked before each item. For example, with number 3, a
            // counter at 0 and only plain items, the first three items are added and the loop
            // stops at the fourth.
            if (DemoUtils.SELECTED_DISHES_NUMBER >= number) {
                break;
            }
            if (menuItem.hasAddons()) {
                mHost.showAddonsSelectionDialog(this, menuItem, null, menuItem.getMenuAddons(), 0);
            } else {
                addMenuItemToOrder(menuItem, null, new ArrayList<MenuAddonBean.MenuAddonItem>());
                DemoUtils.SELECTED_DISHES_NUMBER++;
            }
        }
    }

    /**
     * The last argument, true, and the empty add-on list ask AdapterTools for the row's quantity
     * across all of the item's combinations.
     */
    private void showQuantity(ViewHolder holder, MenuItemBean menuItem) {
        // A menu row stands for the item over all its add-on combinations.
        AdapterTools.showMinusAndQuantity(menuItem, holder.minusBtn, holder.quantity, mHost.getOrderedIds(),
                new ArrayList<MenuAddonBean.MenuAddonItem>(), true);
    }

    /** One unit of the most recently listed add-on combination is removed. */
    static void removeLastCombination(MenuItemBean menuItem) {
        // Walks the whole ordered-combination set and keeps the last one seen. Nothing is removed
        // when the set is empty, which keeps − harmless at zero. MyFavouritesListAdapter uses this
        // same rule.
        List<MenuAddonBean.MenuAddonItem> lastAddons = null;
        for (List<MenuAddonBean.MenuAddonItem> addons : menuItem.getOrderedAddonsSet()) {
            lastAddons = addons;
        }
        if (lastAddons != null) {
            menuItem.decreaseItemQuantity(lastAddons);
        }
    }

    /**
     * Fullness is recomputed from every item's quantity rather than tracked, so it stays correct
     * after any add or removal.
     */
    private void updateBasket() {
        boolean isFull = !isItemsListEmpty();
        mHost.showShoppingBasketButton(isFull);
        mHost.showFullEmptyBasket(isFull);
        mHost.setSpecialOffer();
    }

    /**
     * Linear search by category id that returns the first match, or null when none matches.
     */
    private MenuCategoryBean getCategory(MenuItemBean menuItem) {
        for (MenuCategoryBean category : mMenu) {
            if (category != null && category.getId() == menuItem.getRestaurantMenuCategoryId()) {
                return category;
            }
        }
        return null;
    }

    /**
     * Public and static so MyFavouritesListAdapter can reuse it. Any layout passed in must contain
     * every view given a typeface below, or the constructor throws a NullPointerException.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        View separator;
        TextView header;
        TextView title;
        TextView description;
        TextView price;
        ImageView plusBtn;
        ImageView minusBtn;
        TextView quantity;
        View discountLt;
        TextView discount;
        TextView discountPrice;

        ViewHolder(View v) {
            super(v);
            separator = v.findViewById(R.id.grey_separator);
            header = (TextView) v.findViewById(R.id.menu_category_header_tv);
            title = (TextView) v.findViewById(R.id.menu_item_tv);
            description = (TextView) v.findViewById(R.id.menu_item_description_tv);
            price = (TextView) v.findViewById(R.id.menu_item_price_tv);
            plusBtn = (ImageView) v.findViewById(R.id.menu_item_plus_btn);
            minusBtn = (ImageView) v.findViewById(R.id.menu_item_minus_btn);
            quantity = (TextView) v.findViewById(R.id.menu_item_quantity_tv);
            discountLt = v.findViewById(R.id.menu_item_discount_lt);
            discount = (TextView) v.findViewById(R.id.menu_item_dicount_tv);
            discountPrice = (TextView) v.findViewById(R.id.menu_item_discount_price_tv);
            IWaiterFonts fonts = IWaiterFonts.get(v.getContext());
            header.setTypeface(fonts.getDaxCompactBold());
            title.setTypeface(fonts.getDaxCompactMedium(), Typeface.BOLD);
            description.setTypeface(fonts.getDaxCompactMedium());
            price.setTypeface(fonts.getDaxCompactMedium());
            quantity.setTypeface(fonts.getDaxCompactMedium());
            discount.setTypeface(fonts.getDaxCompactMedium(), Typeface.BOLD);
            discountPrice.setTypeface(fonts.getDaxCompactMedium());
        }
    }
}
