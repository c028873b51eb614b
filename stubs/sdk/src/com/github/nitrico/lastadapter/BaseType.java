package com.github.nitrico.lastadapter;

/**
 * Stand-in for LastAdapter 2.x's BaseType (the library is not served): the layout an item is shown
 * with.
 */
public class BaseType {

    private final int layout;

    public BaseType(int layout) {
        this.layout = layout;
    }

    public int getLayout() {
        return layout;
    }
}
