/*
 * Binds each OrderBean to a row showing its number, date, item lines with indented add-ons, total
 * and delivery type, and highlights the row whose order id was set through setDelayedOrderID. The
 * row's button calls reorder, which rebuilds the cart in the shared IWaiterApplication state. It
 * clears the ordered ids and missing lists, then looks each item and add-on up in the loaded menu
 * through findMenuItem and findAddon. Found lines are added to the menu beans' quantities, and
 * titles of missing ones are recorded via missingBean. Only then does it set the flags and switch
 * MainActivity to the new-order fragment.
 */
package com.jalnetro.jalnetro.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.OrderBean;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.Util;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The user's past orders. Reorder puts an order's items and add-on combinations back into the
 * restaurant menu and opens the cart; what the menu no longer has is listed for the cart's
 * missing-items dialog.
 */
public class OrdersListAdapter extends RecyclerView.Adapter<OrdersListAdapter.ViewHolder> {

    private Context mContext;
    private MainActivity mMainActivity;
    private int mLayout;
    private ArrayList<OrderBean> mOrders;
    /**
     * Order id to highlight; every bind compares each order's id against it.
     */
    private int mDelayedOrderId;

    public OrdersListAdapter(Context context, MainActivity mainActivity, int layout, ArrayList<OrderBean> orders) {
        mContext = context;
        mMainActivity = mainActivity;
        mLayout = layout;
        mOrders = orders;
    }

    /**
     * Highlights the order a notification named.
     */
    public void setDelayedOrderID(int orderId) {
        // Rebinding every row clears the old highlight and draws the new one, since the matching
        // row can be at any position.
        mDelayedOrderId = orderId;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(mContext).inflate(mLayout, parent, false));
        holder.reorderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at creation, because the
                // holder is reused for other rows; NO_POSITION means the row has left the
                // adapter's data, so the click is ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    reorder(mOrders.get(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        OrderBean order = mOrders.get(position);
        // The currency comes from the current restaurant, not from the order.
        String currency = IWaiterApplication.getInstance().getRestaurantBean().getCurrency();

        holder.number.setText(mContext.getString(R.string.new_order_order) + " #" + order.getOrderId());
        // The order date is in ms since the epoch and is shown as a short date and time in the
        // device's default locale and time zone.
        holder.date.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(order.getDate())));

        StringBuilder items = new StringBuilder();
        // Builds one line per item as "title xqty", with each add-on on its own line below it and
        // a three-space indent, e.g. "Pizza x2\n   + Cheese".
        for (OrderBean.OrderItem item : order.getItems()) {
            if (items.length() > 0) {
                items.append("\n");
            }
            items.append(item.getTitle()).append(" x").append(item.getQty());
            for (OrderBean.OrderAddon addon : item.getAddons()) {
                items.append("\n   + ").append(addon.getTitle());
            }
        }
        holder.items.setText(items.toString());
        holder.total.setText(currency + " " + Util.priceToString(order.getAmount()));
        // Any order that is not delivery shows the takeaway/collection text; isTakeaway is not
        // consulted.
        holder.type.setText(order.isDelivery() ? R.string.my_orders_row_delivery : R.string.delivery_takeaway_collection);

        // The colour is set on every bind, including the transparent case, because a recycled view
        // may still carry the highlight from another order.
        holder.itemView.setBackgroundColor(order.getOrderId() == mDelayedOrderId
                ? mContext.getResources().getColor(R.color.my_orders_row_highlight) : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return mOrders.size();
    }

    private void reorder(OrderBean order) {
        IWaiterApplication application = IWaiterApplication.getInstance();
        // Resets the shared state before filling it, so the ordered ids and missing lists describe
        // only this order; the isEmpty checks below depend on that.
        application.setZeroQuantityInMenu();
        application.getOrderedIds().clear();
        application.getMissingOrderedItem().clear();
        application.getMissingOrderedAddons().clear();

        for (OrderBean.OrderItem orderItem : order.getItems()) {
            MenuItemBean menuItem = findMenuItem(application.getRestaurantMenu(), orderItem.getId());
            if (menuItem == null) {
                // An item no longer in the menu is recorded by title and skipped, and its add-ons
                // are not looked at.
                application.getMissingOrderedItem().add(missingBean(orderItem.getTitle(), MenuItemBean.class));
                continue;
            }
            List<MenuAddonBean.MenuAddonItem> addons = new ArrayList<>();
            for (OrderBean.OrderAddon orderAddon : orderItem.getAddons()) {
                MenuAddonBean.MenuAddonItem addon = findAddon(menuItem, orderAddon.getId());
                // A missing add-on is recorded, but the item is still added with the add-ons that
                // were found.
                if (addon == null) {
                    application.getMissingOrderedAddons().add(missingBean(orderAddon.getTitle(), MenuAddonBean.MenuAddonItem.class));
                } else {
                    addons.add(addon);
                }
            }
            // addItemWithAddon adds to the quantity of an equal combination, so two order lines
            // with the same item and the same add-ons in the same order merge: x2 and x1 become 3.
            menuItem.addItemWithAddon(orderItem.getQty(), addons);
            application.getOrderedIds().add(menuItem.getRestaurantMenuItemId());
        }

        // The flags are derived after the loop, once both missing lists are complete.
        application.setNeedShowDialogMissingItem(!application.getMissingOrderedItem().isEmpty());
        application.setNeedShowDialogMissingAddon(!application.getMissingOrderedAddons().isEmpty());
        application.setMyOrdersDishesSelected(true);
        application.setNeedShowOverviewScreen(true);
        // Switching fragments last lets the new-order screen read the state and flags set just
        // above.
        mMainActivity.selectFragment(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
    }

    /**
     * Linear search through every category; the first item with the id wins, and null means the
     * menu no longer offers it.
     */
    private MenuItemBean findMenuItem(ArrayList<MenuCategoryBean> menu, long id) {
        for (MenuCategoryBean category : menu) {
            for (MenuItemBean menuItem : category.getMenuItems()) {
                if (menuItem.getRestaurantMenuItemId() == id) {
                    return menuItem;
                }
            }
        }
        return null;
    }

    /**
     * Finds the item's add-on by id and gives it the price position and price the add-on panel
     * would give it: orderBy n of a price-level group is level n-1, every other add-on is -1.
     */
    private MenuAddonBean.MenuAddonItem findAddon(MenuItemBean menuItem, long id) {
        for (MenuAddonBean group : menuItem.getMenuAddons()) {
            for (MenuAddonBean.MenuAddonItem addon : group.getMenuAddonItems()) {
                if (addon.getRestaurantMenuAddonItemId() == id) {
                    // Writes the level and price onto the shared menu add-on bean. pricePosition
                    // takes part in equals and hashCode, so it must be set before the add-on
                    // enters the combination used as a map key. Example: orderBy 3 gives level 2
                    // and the item's prices[2], or prices[0] if the item has fewer levels.
                    if (group.isPriceLevelOne()) {
                        int pricePosition = addon.getOrderBy() - 1;
                        addon.setPrice((float) menuItem.getPrice(pricePosition));
                        addon.setPricePosition(pricePosition);
                    } else {
                        // Ordinary add-ons keep their own price; -1 marks them as not choosing a
                        // level.
                        addon.setPricePosition(-1);
                    }
                    return addon;
                }
            }
        }
        // null when no add-on group of this item has the id.
        return null;
    }

    /**
     * A bean that only carries a title, read the way the server's menu is read.
     */
    private static <T> T missingBean(String title, Class<T> type) {
        // Only the title is set and every other field keeps its default, so these beans serve just
        // to carry a name into the missing lists.
        JsonObject json = new JsonObject();
        json.addProperty("title", title);
        return new Gson().fromJson(json, type);
    }

    /**
     * Looks up the row's views and sets their fonts once, when the holder is created, so binding
     * only sets text and colour.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView number;
        TextView date;
        TextView items;
        TextView total;
        TextView type;
        Button reorderBtn;

        ViewHolder(View v) {
            super(v);
            number = (TextView) v.findViewById(R.id.my_orders_row_number_tv);
            date = (TextView) v.findViewById(R.id.my_orders_row_date_tv);
            items = (TextView) v.findViewById(R.id.my_orders_row_items_tv);
            total = (TextView) v.findViewById(R.id.my_orders_row_total_tv);
            type = (TextView) v.findViewById(R.id.my_orders_row_type_tv);
            reorderBtn = (Button) v.findViewById(R.id.my_orders_row_reorder_btn);
            IWaiterFonts fonts = IWaiterFonts.get(v.getContext());
            number.setTypeface(fonts.getDaxCompactBold());
            date.setTypeface(fonts.getDaxCompactMedium());
            items.setTypeface(fonts.getDaxCompactMedium());
            total.setTypeface(fonts.getDaxCompactBold());
            type.setTypeface(fonts.getDaxCompactMedium());
            reorderBtn.setTypeface(fonts.getDaxCompactMedium());
        }
    }
}
