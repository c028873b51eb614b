package com.jalnetro.jalnetro.response;

import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.other.ServerResponse;

import java.util.ArrayList;

/**
 * User/GetFavoriteMenuItems: the menu categories holding only the user's favourite items.
 */
public class GetFavoritesResponse extends ServerResponse {
    private ArrayList<MenuCategoryBean> menuCategories;

    public ArrayList<MenuCategoryBean> getMyFavouritesDishesList() {
        return menuCategories;
    }
}
