package com.jalnetro.jalnetro.beans;

import java.util.ArrayList;

/**
 * A menu category; discount is a percent taken off every item of the category.
 */
public class MenuCategoryBean {
    private long id;
    private String title;
    private int discount;
    private ArrayList<MenuItemBean> menuItems;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getDiscount() {
        return discount;
    }

    public ArrayList<MenuItemBean> getMenuItems() {
        return menuItems;
    }
}
