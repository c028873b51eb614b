package com.jalnetro.jalnetro;

/**
 * Stands in for the data-binding compiler's output (no data-binding compiler runs in this build):
 * the ids of the layouts' binding variables, in alphabetical order from 1 (0 is _all, which nothing
 * reads here): isHistory of fragment_delivery_areas and item of delivery_areas_list_item.
 */
public class BR {
    public static final int isHistory = 1;
    public static final int item = 2;
}
