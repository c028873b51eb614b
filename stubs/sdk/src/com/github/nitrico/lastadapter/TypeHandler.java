package com.github.nitrico.lastadapter;

/**
 * Stand-in for LastAdapter 2.x's TypeHandler: chooses the type of each item.
 */
public interface TypeHandler {

    BaseType getItemType(Object item, int position);
}
