/*
 * Adapts the store list and filters it by category. stores is the full list handed in, and it is
 * never replaced. items is what the rows show: it starts as that same list and is swapped for each
 * filter result. Each filter pass therefore starts again from the full list, not from the last
 * result. getItems gives callers the shown subset, in the same order as the row positions.
 */
package com.jalvero.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvero.R;
import com.jalvero.application.YoApplication;
import com.jalvero.models.StoreModel;
import com.jalvero.utils.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The store list's rows (icon, name, a mark when subscribed). Its filter keeps the stores of a
 * category; "All Categories" (any case) keeps them all.
 */
public class StoreListAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private final List<StoreModel> stores;
    /**
     * Points at stores until the first filter result is published. After that it is a separate
     * list, so later changes to stores no longer appear in the rows.
     */
    private List<StoreModel> items;

    public StoreListAdapter(Context context, List<StoreModel> stores) {
        this.context = context;
        this.stores = stores;
        this.items = stores;
    }

    /** The stores shown, in order. */
    public List<StoreModel> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a fresh row.
        View row = LayoutInflater.from(context).inflate(R.layout.store_row_layout, parent, false);
        StoreModel store = items.get(position);
        ((TextView) row.findViewById(R.id.store_row_name)).setText(store.getName());
        row.findViewById(R.id.store_row_subscribed).setVisibility(store.isSubscribed() ? View.VISIBLE : View.GONE);
        // The icon is decoded at the application's image size, and 120 is passed as loadImage's
        // corner radius.
        ActivityUtils.loadImage(context, store.getIconUrl(), (ImageView) row.findViewById(R.id.store_row_icon),
                YoApplication.imageWidth, YoApplication.imageHeight, 120);
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence category) {
                // Filter runs this step on a worker thread, so it builds a new list and never
                // touches items; only publishResults changes items, on the main thread.
                List<StoreModel> kept = new ArrayList<StoreModel>();
                for (StoreModel store : stores) {
                    // Only the all-categories word ignores case. Other categories must match
                    // exactly, so "Games" keeps a store listing "Games" but not one listing
                    // "games". The category passed in must not be null.
                    if ("All Categories".equalsIgnoreCase(category.toString()) || store.getCategories().contains(category.toString())) {
                        kept.add(store);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = kept;
                results.count = kept.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence category, FilterResults results) {
                // The cast holds because performFiltering always stores a List<StoreModel> in
                // values.
                items = (List<StoreModel>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
