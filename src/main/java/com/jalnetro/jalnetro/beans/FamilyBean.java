/*
 * Holds the family's name and restaurant list; the getter returns the stored list itself, so a
 * caller's changes to it reach the bean.
 */
package com.jalnetro.jalnetro.beans;

import java.util.ArrayList;

/**
 * Restaurant/GetFamilyById: the family (chain) and its restaurants.
 */
public class FamilyBean {
    private String name;
    private ArrayList<RestaurantBean> restaurants;

    public String getName() {
        return name;
    }

    public ArrayList<RestaurantBean> getRestaurants() {
        return restaurants;
    }
}
