/*
 * Backs the uninstall list, where each row shows an app's icon and name and a delete button that
 * opens the system uninstall screen for that app's package. The adapter owns its own list, filled
 * wholesale by setItems and trimmed by removeItemsByPackage when the activity hears that a package
 * is gone. Both notify the ListView so it redraws, and rows are recycled through a ViewHolder kept
 * in each view's tag.
 */
package com.ralsalia.simplelauncher.easymode.removeapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsalia.simplelauncher.IconCache;
import com.ralsalia.simplelauncher.LauncherAppState;
import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.config.FeatureFlags;
import com.ralsalia.simplelauncher.data.AppItem;
import com.ralsalia.simplelauncher.permissions.StatsLogger;

import java.util.ArrayList;
import java.util.List;

public class RemoveAppAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    private List<AppItem> items = new ArrayList<>();

    public RemoveAppAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * reach the rows.
     */
    public void setItems(List<AppItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        Log.d("RemoveAppListAdapter", "getCount: " + items.size());
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift when rows are removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when there is no recycled view, and its holder caches the child
        // lookups for reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.remove_app_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A position past the end can arrive right after rows were removed, so the recycled view
        // is returned unfilled and a redraw with the new count is requested.
        if (position >= items.size()) {
            notifyDataSetChanged();
            return convertView;
        }
        final AppItem item = (AppItem) getItem(position);
        // With the flag set, the icon comes from the easy-mode icon cache; otherwise it is the
        // bitmap the item already holds.
        if (FeatureFlags.APP_LIST_WITH_SHADOW) {
            holder.icon.setImageBitmap(loadIcon(item));
        } else {
            holder.icon.setImageBitmap(item.getItemIcon());
        }
        holder.name.setText(item.getItemName());
        Log.d("RemoveAppListAdapter", "getView: " + item.getItemName());
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The captured position is checked again at click time, because removals may have
                // shortened the list since the row was bound.
                if (position >= 0 && position < items.size()) {
                    uninstallApp(items.get(position));
                } else
                    Log.e("FavouriteListAdapter", "onClick: size:" + items.size() + ", position:" + position);
            }
        });
        return convertView;
    }

    private Bitmap loadIcon(AppItem item) {
        IconCache iconCache = LauncherAppState.getInstance().getIconCache(LauncherAppState.MODE_EASY);
        return iconCache.getIcon(item.getItemIntentComponent(), item.getUser(),
                item.getLauncherInfo());
    }

    private void uninstallApp(AppItem info) {
        StatsLogger.logEvent("sl_uninstall_app");
        Intent uninstallIntent = new Intent();
        uninstallIntent.setAction(Intent.ACTION_DELETE);
        // Uninstall goes through the system delete screen, and once the package is really removed
        // the activity's receiver takes its rows out.
        uninstallIntent.setData(Uri.parse("package:" + info.getItemIntentComponent().getPackageName()));
        context.startActivity(uninstallIntent);
    }

    /**
     * One package can have several launcher activities and so several rows. For example, with rows
     * [A of p, B of p, C of q] and package p, A is removed at index 0 and i steps back, so B, now
     * at index 0, is checked and removed, and C stays.
     */
    public void removeItemsByPackage(String packageName) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemIntentComponent().getPackageName().equals(packageName)) {
                items.remove(i);
                // stay on this index, the next item has moved into it
                i--;
                notifyDataSetChanged();
            }
        }
    }

    class ViewHolder {

        ImageView icon;
        TextView name;
        ImageView deleteIcon;

        public ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.iv_favrtIcon);
            name = (TextView) view.findViewById(R.id.tv_favrtName);
            deleteIcon = (ImageView) view.findViewById(R.id.iv_delIcon);
        }
    }
}
