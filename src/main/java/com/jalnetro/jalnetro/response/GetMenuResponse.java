/*
 * Gson reads the "menuCategories" key into the list, and the getter returns it as is, or null when
 * the key is absent.
 */
package com.jalnetro.jalnetro.response;

import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.other.ServerResponse;

import java.util.ArrayList;

/**
 * Restaurant/GetMenu: the restaurant's menu categories.
 */
public class GetMenuResponse extends ServerResponse {
    private ArrayList<MenuCategoryBean> menuCategories;

    public ArrayList<MenuCategoryBean> getmMenuCategories() {
        return menuCategories;
    }
}
