package com.jalnetro.jalnetro.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** MenuItemBean: unit price of an add-on combination, totals with a category discount, ordered combinations. */
public class MenuItemRulesTest {
    private static final String MARGHERITA = "{\"restaurantMenuItemId\": 101, \"title\": \"Margherita\", \"prices\": [79.0, 109.0],"
            + " \"menuAddons\": [{\"title\": \"Size\", \"priceLevelOne\": true, \"menuAddonItems\": ["
            + "{\"restaurantMenuAddonItemId\": 1001, \"title\": \"Medium\", \"orderBy\": 1, \"price\": 0.0},"
            + "{\"restaurantMenuAddonItemId\": 1002, \"title\": \"Large\", \"orderBy\": 2, \"price\": 0.0}]},"
            + "{\"title\": \"Extra toppings\", \"priceLevelOne\": false, \"menuAddonItems\": ["
            + "{\"restaurantMenuAddonItemId\": 1003, \"title\": \"Extra cheese\", \"orderBy\": 1, \"price\": 12.0},"
            + "{\"restaurantMenuAddonItemId\": 1004, \"title\": \"Olives\", \"orderBy\": 2, \"price\": 8.05}]}]}";

    /** Parses the item and prices its level-one add-ons as the menu screen does (orderBy n -> level n - 1). */
    private static MenuItemBean margherita() {
        MenuItemBean item = new Gson().fromJson(MARGHERITA, MenuItemBean.class);
        for (MenuAddonBean.MenuAddonItem level : item.getMenuAddons().get(0).getMenuAddonItems()) {
            level.setPricePosition(level.getOrderBy() - 1);
            level.setPrice((float) item.getPrice(level.getOrderBy() - 1));
        }
        return item;
    }

    private static MenuAddonBean.MenuAddonItem addon(MenuItemBean item, int group, int index) {
        return item.getMenuAddons().get(group).getMenuAddonItems().get(index);
    }

    @Test
    public void combinationPriceIsItemPriceAtChosenLevelPlusOrdinaryAddons() {
        MenuItemBean item = margherita();
        MenuAddonBean.MenuAddonItem medium = addon(item, 0, 0);
        MenuAddonBean.MenuAddonItem large = addon(item, 0, 1);
        MenuAddonBean.MenuAddonItem cheese = addon(item, 1, 0);
        MenuAddonBean.MenuAddonItem olives = addon(item, 1, 1);

        assertEquals(7900, item.getPriceWithAddonWithoutDiscountCents(Collections.<MenuAddonBean.MenuAddonItem>emptyList()), 0);
        assertEquals(7900, item.getPriceWithAddonWithoutDiscountCents(Arrays.asList(medium)), 0);
        // The level-one add-on's own price (the item price at its level) is not added again.
        assertEquals(10900, item.getPriceWithAddonWithoutDiscountCents(Arrays.asList(large)), 0);
        assertEquals(10900 + 1200 + 805, item.getPriceWithAddonWithoutDiscountCents(Arrays.asList(large, cheese, olives)), 0);
        // Without a level-one add-on the default level is used, wherever the add-on stands in the list.
        assertEquals(7900 + 805, item.getPriceWithAddonWithoutDiscountCents(Arrays.asList(olives)), 0);
        assertEquals(10900 + 1200, item.getPriceWithAddonWithoutDiscountCents(Arrays.asList(cheese, large)), 0);
        // A level the item has no price for falls back to the default price.
        MenuAddonBean.MenuAddonItem unknownLevel = new Gson().fromJson("{\"restaurantMenuAddonItemId\": 1009}", MenuAddonBean.MenuAddonItem.class);
        unknownLevel.setPricePosition(4);
        assertEquals(7900, item.getPriceWithAddonWithoutDiscountCents(Arrays.asList(unknownLevel)), 0);
    }

    @Test
    public void totalSumsCombinationsLessCategoryDiscount() {
        MenuItemBean item = margherita();
        item.addItemWithAddon(2, Arrays.asList(addon(item, 0, 1), addon(item, 1, 0)));
        item.addItemWithAddon(1, new ArrayList<MenuAddonBean.MenuAddonItem>());
        assertEquals(2 * 12100 + 7900, item.getTotalPriceCents(0), 0.001);
        assertEquals((2 * 12100 + 7900) * 0.8, item.getTotalPriceCents(20), 0.001);
        assertEquals(0, item.getTotalPriceCents(100), 0.001);
    }

    @Test
    public void orderedCombinationsCountAddAndDecrease() {
        MenuItemBean item = margherita();
        MenuItemBean sameItemAgain = margherita();
        List<MenuAddonBean.MenuAddonItem> largeCheese = new ArrayList<>(Arrays.asList(addon(item, 0, 1), addon(item, 1, 0)));
        item.addItemWithAddon(1, largeCheese);
        // Equal add-ons (same id and level) from another parse are the same combination.
        item.addItemWithAddon(2, Arrays.asList(addon(sameItemAgain, 0, 1), addon(sameItemAgain, 1, 0)));
        // The stored combination is a copy: changing the caller's list afterwards changes nothing.
        largeCheese.add(addon(item, 1, 1));
        item.addItemWithAddon(1, null);
        assertEquals(4, item.getQuantity());
        assertEquals(3, item.getQuantityForOrderedAddons(Arrays.asList(addon(item, 0, 1), addon(item, 1, 0))));
        assertEquals(1, item.getQuantityForOrderedAddons(new ArrayList<MenuAddonBean.MenuAddonItem>()));
        assertEquals(0, item.getQuantityForOrderedAddons(largeCheese));
        assertEquals(2, item.getOrderedAddonsSet().size());

        // The same add-on at another price level is another combination.
        MenuAddonBean.MenuAddonItem otherLevel = new Gson().fromJson("{\"restaurantMenuAddonItemId\": 1002}", MenuAddonBean.MenuAddonItem.class);
        otherLevel.setPricePosition(0);
        assertEquals(0, item.getQuantityForOrderedAddons(Arrays.asList(otherLevel, addon(item, 1, 0))));

        item.decreaseItemQuantity(null);
        assertEquals(1, item.getOrderedAddonsSet().size());
        item.decreaseItemQuantity(Arrays.asList(addon(item, 0, 1), addon(item, 1, 0)));
        assertEquals(2, item.getQuantity());
        // Decreasing a combination that is not ordered leaves the order as it is.
        item.decreaseItemQuantity(Arrays.asList(addon(item, 1, 1)));
        assertEquals(2, item.getQuantity());
        item.decreaseItemQuantity(Arrays.asList(addon(item, 0, 1), addon(item, 1, 0)));
        item.decreaseItemQuantity(Arrays.asList(addon(item, 0, 1), addon(item, 1, 0)));
        assertEquals(0, item.getQuantity());
        assertTrue(item.getOrderedAddonsSet().isEmpty());
    }
}
