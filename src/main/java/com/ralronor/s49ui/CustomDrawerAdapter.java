/*
 * Turns a list of DrawerItem objects into drawer rows by inflating one row layout and filling in
 * its icon and name views. ArrayAdapter keeps the list, and getView reuses any recycled row it is
 * handed.
 */
package com.ralronor.s49ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Builds the left drawer rows from DrawerItems, each row showing the item's icon and name.
 */
public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {
    /**
     * This layout is inflated for each new row. It must contain the drawer_icon and
     * drawer_itemName views that getView fills in.
     */
    private int layoutResID;

    public CustomDrawerAdapter(Context context, int layoutResourceID, List<DrawerItem> listItems) {
        super(context, layoutResourceID, listItems);
        this.layoutResID = layoutResourceID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // The adapter inflates only when the list has no recycled row to offer. A reused row keeps
        // its views and only gets new contents below.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResID, parent, false);
        }
        DrawerItem item = getItem(position);
        ((ImageView) row.findViewById(R.id.drawer_icon)).setImageResource(item.getImgResID());
        ((TextView) row.findViewById(R.id.drawer_itemName)).setText(item.getItemName());
        return row;
    }
}
