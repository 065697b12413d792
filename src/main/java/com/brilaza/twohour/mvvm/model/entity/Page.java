/*
 * Pairs a fragment with a title and an icon, and on construction adds a matching item to the given
 * menu. The static counter is pre-incremented, so the first Page gets itemId 1, the next 2, and so
 * on. One counter is shared by every menu for the life of the process, and the same id is stored
 * in itemId and given to the menu item.
 */
package com.brilaza.twohour.mvvm.model.entity;

import android.view.Menu;

import app.base.BaseFragment;

public class Page {
    public BaseFragment fragment;
    public String title;
    public int iconResId;
    public int itemId;

    private static int nextItemId;

    public Page(BaseFragment fragment, String title, int iconResId, Menu menu) {
        this.fragment = fragment;
        this.title = title;
        this.iconResId = iconResId;

        itemId = ++nextItemId;

        // Uses Menu.NONE for both group and order, so items keep the order in which the Pages are
        // constructed.
        menu.add(Menu.NONE, itemId, Menu.NONE, title).setIcon(iconResId);
    }

    @Override
    public String toString() {
        return "\"Page\":{" +
                "\"fragment\":" + fragment +
                ", title='" + title + '\'' +
                ", \"iconResId\":" + iconResId +
                ", \"itemId\":" + itemId +
                '}';
    }
}
