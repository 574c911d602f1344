/*
 * Feeds a list or grid of apps and narrows it by a search text. updateItems and clearItems replace
 * the master list allItems and reset the shown list items to all of it. The filter from getFilter
 * matches labels against allItems off the main thread, swaps items when it publishes, then tells
 * the hosting AllAppActivity or AddAppActivity whether anything is left. getView binds icon and
 * label and wires a tap either to returnShortcut in pick mode or to a launch through
 * LauncherUtilities, so the context given must be an Activity.
 */
package com.ralsalia.simplelauncher.easymode.addapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsalia.simplelauncher.LauncherUtilities;
import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.data.AppInfo;
import com.ralsalia.simplelauncher.data.AppItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Apps filterable by label. In pick mode (a list) a tap returns the app as a shortcut to the
 * calling activity; otherwise (a grid) a tap launches the app.
 */
public class AddAppListAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final boolean pickMode;
    private final LayoutInflater inflater;
    /**
     * Every app last supplied; filtering reads it and never changes it.
     */
    private final List<AppItem> allItems = new ArrayList<>();
    /**
     * What getView and getCount see: a copy of allItems or the latest filter result, replaced as a
     * whole rather than edited.
     */
    private List<AppItem> items = new ArrayList<>();
    /**
     * Grid cell width in pixels; zero or less keeps the inflated width.
     */
    private int itemWidth;
    private AppFilter filter;

    public AddAppListAdapter(Context context, boolean pickMode) {
        this.context = context;
        this.pickMode = pickMode;
        this.inflater = LayoutInflater.from(context);
    }

    public void updateItems(List<AppItem> apps) {
        allItems.clear();
        allItems.addAll(apps);
        // A fresh copy, so any active search is dropped until the filter runs again.
        items = new ArrayList<>(allItems);
        notifyDataSetChanged();
    }

    public void clearItems() {
        allItems.clear();
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setItemWidth(int width) {
        itemWidth = width;
        notifyDataSetChanged();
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
        // Positions serve as ids, so an id names a different app once the filter changes items.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(pickMode ? R.layout.add_app_list_item : R.layout.more_app_grid_item,
                    parent, false);
        }
        final AppItem item = items.get(position);
        ((ImageView) convertView.findViewById(R.id.iv_favrtIcon)).setImageBitmap(item.getItemIcon());
        ((TextView) convertView.findViewById(R.id.tv_favrtName)).setText(item.getItemName());
        // Only grid cells are resized; the layout params exist because the view was inflated
        // against parent.
        if (!pickMode && itemWidth > 0) {
            convertView.getLayoutParams().width = itemWidth;
        }
        // The listener is set on every bind so a recycled view acts on its current item, not the
        // one it first showed.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pickMode) {
                    returnShortcut(item);
                } else {
                    LauncherUtilities.startActivitySafely((Activity) context, v, createLaunchIntent(item), item);
                }
            }
        });
        return convertView;
    }

    private Intent createLaunchIntent(AppItem item) {
        return AppInfo.makeLaunchIntent(context, item.getItemIntentComponent(), item.getUser());
    }

    /**
     * context must be the picking Activity. It receives RESULT_OK with the shortcut and closes.
     */
    private void returnShortcut(AppItem item) {
        Intent shortcut = new Intent();
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, createLaunchIntent(item));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, item.getItemName());
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, item.getItemIcon());
        ((Activity) context).setResult(Activity.RESULT_OK, shortcut);
        ((Activity) context).finish();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            // Created once and reused, so every filter call goes through the same Filter instance.
            filter = new AppFilter();
        }
        return filter;
    }

    private class AppFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<AppItem> filtered = new ArrayList<>();
            // Null means no query; an empty string is contained in every label, so all apps match.
            // Example: "  Cam " becomes "cam" and matches "Camera" but not "Clock".
            String query = constraint == null ? "" : constraint.toString().toLowerCase().trim();
            // Iterates over a copy so the loop does not walk the list that updateItems and
            // clearItems change on the main thread.
            for (AppItem item : new ArrayList<>(allItems)) {
                if (item.getItemName().toLowerCase().contains(query)) {
                    filtered.add(item);
                }
            }
            FilterResults results = new FilterResults();
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread; the result list itself becomes items.
            items = (List<AppItem>) results.values;
            notifyDataSetChanged();
            // The screen shows its no-app text in place of the list while nothing matches.
            if (context instanceof AllAppActivity) {
                ((AllAppActivity) context).setEmptyState(isEmpty());
            } else if (context instanceof AddAppActivity) {
                ((AddAppActivity) context).setEmptyVisible(isEmpty());
            }
        }
    }
}
