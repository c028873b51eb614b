/*
 * Checks money rules built on a two-category menu parsed from JSON written with single quotes. The
 * first test orders add-on combinations, then totals them through NewOrderFragment's static
 * methods after createOrderedMenu, and checks the promo code's cent results. The second puts a
 * restaurant, the menu and a delivery fee into the Robolectric application and reads the fee as
 * the stored order total changes; order() sets that total directly from precomputed figures
 * instead of having it calculated.
 */
package com.jalnetro.jalnetro.fragment;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalnetro.jalnetro.beans.MenuAddonBean.MenuAddonItem;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.models.PromoCode;
import com.jalnetro.jalnetro.other.IWaiterApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The money rules the cart and checkout rest on: totals with category discounts, the
 * promo code's rounding, the delivery fee and where it is added.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTotalsTest {
    private static final Gson GSON = new Gson();
    /**
     * Category 1 has no discount and holds Margherita with two price levels; category 2 takes 20%
     * off Caesar and Greek. Large's add-on has no price, so the test sets it.
     */
    private static final String MENU = "[{'id': 1, 'discount': 0, 'menuItems': [{'restaurantMenuItemId': 101,"
            + " 'title': 'Margherita', 'prices': [79.0, 109.0], 'menuAddons': ["
            + "{'title': 'Size', 'priceLevelOne': true, 'menuAddonItems': [{'restaurantMenuAddonItemId': 1002, 'title': 'Large', 'orderBy': 2}]},"
            + "{'title': 'Extra', 'priceLevelOne': false, 'menuAddonItems': [{'restaurantMenuAddonItemId': 1003, 'title': 'Cheese', 'orderBy': 1, 'price': 12.0}]}]}]},"
            + "{'id': 2, 'discount': 20, 'menuItems': [{'restaurantMenuItemId': 201, 'title': 'Caesar',"
            + " 'prices': [75.0], 'menuAddons': [{'title': 'Dressing', 'priceLevelOne': false, 'menuAddonItems': [{'restaurantMenuAddonItemId': 2001,"
            + " 'title': 'Dressing', 'orderBy': 1, 'price': 5.0}]}]},"
            + "{'restaurantMenuItemId': 202, 'title': 'Greek', 'prices': [69.0]}]}]";
    /**
     * Free delivery from 300, and one special offer of type 1 with a 200 minimum.
     */
    private static final String RESTAURANT = "{'id': 1, 'currency': 'DKK', 'freeDeliveryAmount': 300.0,"
            + " 'specialOffers': [{'specialOfferId': 1, 'offerTypeId': 1, 'minimumAmount': 200.0}]}";

    @Test
    public void totalsCountEachCombinationWithItsCategoryDiscountAndRoundThePromoCodeToCents() {
        ArrayList<MenuCategoryBean> menu = menu();
        MenuItemBean margherita = menu.get(0).getMenuItems().get(0);
        MenuItemBean caesar = menu.get(1).getMenuItems().get(0);
        // as the add-on panel prepares them: the level-one add-on carries the item's level price
        MenuAddonItem large = margherita.getMenuAddons().get(0).getMenuAddonItems().get(0);
        // Level index 1 with the item's second price, 109, as the panel would set it.
        large.setPricePosition(1);
        large.setPrice(109f);
        MenuAddonItem cheese = margherita.getMenuAddons().get(1).getMenuAddonItems().get(0);
        MenuAddonItem dressing = caesar.getMenuAddons().get(0).getMenuAddonItems().get(0);
        margherita.addItemWithAddon(1, Arrays.asList(large, cheese)); // 109 + 12
        margherita.addItemWithAddon(2, Collections.<MenuAddonItem>emptyList()); // 2 x 79
        // 75 + 5 = 80, less 20% = 64, twice = 12800 cents.
        caesar.addItemWithAddon(2, Collections.singletonList(dressing)); // 2 x 80, 20% off

        ArrayList<MenuCategoryBean> ordered = NewOrderFragment.createOrderedMenu(menu);
        // Large with cheese 109 + 12 = 12100, two plain 2 x 7900 = 15800, Caesar 12800.
        assertEquals(40700f, NewOrderFragment.calculateTotalSumCents(ordered), 0.001f); // 12100 + 15800 + 12800

        // The expected values are the exact results with the fraction dropped: 1999 less 20% is
        // 1599.2, 1995 less 10% is 1795.5.
        assertEquals(1599f, NewOrderFragment.calculateTotalSumCentsWithPromoCodeDiscount(1999f, promoCode(20)), 0f);
        assertEquals(1795f, NewOrderFragment.calculateTotalSumCentsWithPromoCodeDiscount(1995f, promoCode(10)), 0f);
        assertEquals(1999f, NewOrderFragment.calculateTotalSumCentsWithPromoCodeDiscount(1999f, null), 0f);
    }

    @Test
    public void deliveryFeeIsFreeFromTheOfferOrTheThresholdAndAddedLast() {
        // State set on the application here is shared by every call below.
        IWaiterApplication app = (IWaiterApplication) RuntimeEnvironment.getApplication();
        RestaurantBean restaurant = GSON.fromJson(RESTAURANT, RestaurantBean.class);
        app.setRestaurantBean(restaurant);
        ArrayList<MenuCategoryBean> menu = menu();
        app.setRestaurantMenu(menu);
        // Its category's 20% discount applies, so each costs 55.20.
        MenuItemBean greek = menu.get(1).getMenuItems().get(1); // 69 less 20% = 55.20
        app.setDeliveryFee(19);

        // 3 x 55.20 = 165.60, under the offer's 200 minimum, so the set fee remains.
        order(app, greek, 3, 165.60);
        assertEquals(19.0, app.getDeliveryFee(), 0); // under the offer's minimum (200)
        order(app, greek, 4, 220.80);
        assertEquals(0.0, app.getDeliveryFee(), 0); // the offer's free delivery, though under 300
        app.setTotalOrderSum(198.72); // less a 10% promo code: the offer still counts, as the checkout shows it
        assertEquals(0.0, app.getDeliveryFee(), 0);

        // Without offers only the 300 threshold is left, and 198.72 is under it.
        restaurant.setSpecialOffers(null);
        assertEquals(19.0, app.getDeliveryFee(), 0);
        // 6 x 55.20 = 331.20 reaches 300.
        order(app, greek, 6, 331.20);
        assertEquals(0.0, app.getDeliveryFee(), 0); // the free-delivery amount (300)

        order(app, greek, 3, 149.04); // 165.60 less 10%
        app.setWantDelivery(true);
        // 149.04 is under 300 and there are no offers, so the 19 fee is added: 168.04.
        assertEquals(168.04, app.getTotalOrderSumWithFees(), 1e-9);
        app.setWantDelivery(false);
        assertEquals(149.04, app.getTotalOrderSumWithFees(), 1e-9);
    }

    private static void order(IWaiterApplication app, MenuItemBean item, int quantity, double total) {
        // Clearing first makes the quantity replace the earlier order instead of adding to it;
        // null add-ons order the plain item.
        item.clearOrdered();
        item.addItemWithAddon(quantity, null);
        app.setTotalOrderSum(total);
    }

    private static ArrayList<MenuCategoryBean> menu() {
        // The TypeToken carries the list's element type, which a plain class literal would lose to
        // erasure.
        return GSON.fromJson(MENU, new TypeToken<ArrayList<MenuCategoryBean>>() { }.getType());
    }

    private static PromoCode promoCode(int percent) {
        return GSON.fromJson("{'id': 1, 'code': 'CODE', 'discountPercent': " + percent + "}", PromoCode.class);
    }
}
