package com.jalnetro.jalnetro.beans;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A group of add-ons of one menu item. A priceLevelOne group chooses the item's price level:
 * its item with orderBy n selects level n - 1.
 */
public class MenuAddonBean {
    private String title;
    private boolean priceLevelOne;
    private List<MenuAddonItem> menuAddonItems;

    public String getTitle() {
        return title;
    }

    public boolean isPriceLevelOne() {
        return priceLevelOne;
    }

    public List<MenuAddonItem> getMenuAddonItems() {
        return menuAddonItems;
    }

    /**
     * price is in currency units: the add-on's own price, or for a level-one add-on the item price
     * at its level once the menu screen has called setPrice. pricePosition is the level chosen by a
     * level-one add-on, -1 for an ordinary add-on; it is set by the app, not read from JSON.
     */
    public static class MenuAddonItem {
        private Long restaurantMenuAddonItemId;
        private String title;
        private int orderBy;
        private double price;
        private transient int pricePosition = -1;

        public Long getRestaurantMenuAddonItemId() {
            return restaurantMenuAddonItemId;
        }

        public String getTitle() {
            return title;
        }

        public int getOrderBy() {
            return orderBy;
        }

        public double getPrice(int pricePosition) {
            return price;
        }

        public void setPrice(float price) {
            // kept to whole cents, so 49.95f reads back as 49.95
            this.price = Math.round(price * 100d) / 100d;
        }

        public int getPricePosition() {
            return pricePosition;
        }

        public void setPricePosition(int pricePosition) {
            this.pricePosition = pricePosition;
        }

        public JSONObject toJSONObject() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", restaurantMenuAddonItemId);
            json.put("price", getPrice(getPricePosition()));
            json.put("title", title);
            return json;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof MenuAddonItem)) {
                return false;
            }
            MenuAddonItem other = (MenuAddonItem) o;
            return pricePosition == other.pricePosition
                    && (restaurantMenuAddonItemId == null ? other.restaurantMenuAddonItemId == null
                    : restaurantMenuAddonItemId.equals(other.restaurantMenuAddonItemId));
        }

        @Override
        public int hashCode() {
            return 31 * (restaurantMenuAddonItemId == null ? 0 : restaurantMenuAddonItemId.hashCode()) + pricePosition;
        }
    }
}
