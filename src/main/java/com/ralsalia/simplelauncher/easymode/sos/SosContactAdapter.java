/*
 * Shows the saved SOS contacts in a list. Each row has an avatar, a name, a number and an action
 * button. What the button does depends on callMode. On the call screen it selects the contact
 * through the hosting SosCallActivity. On the settings screen it deletes the contact, saves the
 * shorter list through the data source and asks SosSettingsActivity to refresh. The list is taken
 * from the SosDataSource once, at construction, and is then changed in place by deletes and
 * addContact, so the Context passed in must be the activity that matches callMode for the casts to
 * work. PhotoLoadTask builds the avatars off the main thread and sets them on the row's ImageView
 * when each finishes.
 */
package com.ralsalia.simplelauncher.easymode.sos;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsalia.simplelauncher.LauncherUtilities;
import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.easymode.sos.SosContract.SosDataSource;
import com.ralsalia.simplelauncher.permissions.AvatarUtils;
import com.ralsalia.simplelauncher.permissions.DrawableUtils;

import java.util.ArrayList;

public class SosContactAdapter extends BaseAdapter {
    /**
     * Rows in display order. Deletes keep this list in step with the store by calling
     * saveContacts, and addContact appends to it only after the data source has accepted the new
     * contact.
     */
    ArrayList<SosContact> contacts = new ArrayList<>();
    public boolean enabled = true;
    // true when shown on the SOS call screen, false on the settings screen
    private boolean callMode = false;
    private Context context;
    private SosDataSource dataSource;
    private LayoutInflater inflater;

    @Override
    public Object getItem(int position) {
        return getContact(position);
    }

    /**
     * When the data source reports no contacts, the empty list is kept, so getCount returns zero.
     */
    public SosContactAdapter(Context context, SosDataSource dataSource, boolean callMode) {
        this.context = context;
        this.dataSource = dataSource;
        this.callMode = callMode;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (this.dataSource.hasContacts()) {
            contacts = this.dataSource.getContacts();
        } else {
            contacts.clear();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled. A new view gets a ViewHolder stored as its tag, and a reused view
        // hands back the same holder, so the findViewById lookups run once per row view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sos_contact_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A position past the end of the list leaves the recycled view unfilled and asks the list
        // to redraw with the current count.
        if (position >= contacts.size()) {
            notifyDataSetChanged();
            return convertView;
        }
        SosContact contact = contacts.get(position);
        loadPhoto(holder.avatar, contact);
        // An empty or null name or number is shown as a placeholder string instead.
        if (contact.getName() != null && !"".equals(contact.getName())) {
            holder.nameView.setText(contact.getName());
        } else {
            holder.nameView.setText(context.getString(R.string.nocontact));
        }
        if (contact.getNumber() != null && !"".equals(contact.getNumber())) {
            holder.numberView.setText(contact.getNumber());
        } else {
            holder.numberView.setText(context.getString(R.string.no_num));
        }
        // The button is hidden only on the settings screen outside edit mode. The call screen
        // always shows it.
        if (!dataSource.isEditMode() && !callMode) {
            holder.actionButton.setVisibility(View.GONE);
        } else {
            holder.actionButton.setVisibility(View.VISIBLE);
        }
        if (callMode) {
            holder.actionButton.setImageResource(R.drawable.ic_phone_green);
            holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.sos_call_name_color));
        } else {
            holder.actionButton.setImageResource(R.drawable.ic_delete_sos_contact);
            holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.sos_text_color));
            // Only the settings screen sets a background, so call-screen rows keep the layout's
            // own background.
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.sos_settings_bg_white));
        }
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position was captured when the row was bound, so it is checked against the
                // current size. For example, with two contacts left, a late click on position 2
                // only logs the error.
                if (position >= 0 && position < contacts.size()) {
                    if (callMode) {
                        ((SosCallActivity) context).selectContact(position);
                    } else {
                        // Order matters: remove the contact, persist the list, let the host
                        // reload, then redraw and update the visibility of the host's views.
                        contacts.remove(position);
                        dataSource.saveContacts(contacts);
                        ((SosSettingsActivity) context).refreshContactList();
                        notifyDataSetChanged();
                        ((SosSettingsActivity) context).updateViewVisibility();
                    }
                    return;
                }
                Log.e("SosContactListAdapter", "onClick: size:" + contacts.size() + ", position:" + position);
            }
        });
        return convertView;
    }

    private void loadPhoto(ImageView imageView, SosContact contact) {
        // The serial executor runs the photo tasks one at a time, in the order the rows asked for
        // them.
        new PhotoLoadTask(imageView, contact).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
    }

    /**
     * getPhotoId() must hold a decimal long, because parseLong throws otherwise. A positive id
     * loads the stored photo, with the tinted default icon when none can be read. Zero or less
     * gives a letter avatar from the name, or from the lookup key when the name is empty.
     */
    private Bitmap loadContactBitmap(SosContact contact) {
        Bitmap bitmap;
        if (Long.parseLong(contact.getPhotoId()) > 0L) {
            Bitmap photo = dataSource.loadContactPhoto(context, contact.getContactId());
            bitmap = photo == null ? getDefaultBitmap() : LauncherUtilities.createContactIcon(photo, context, true);
        } else {
            String lookupKey = contact.getLookupKey();
            String text = TextUtils.isEmpty(contact.getName()) ? lookupKey : contact.getName();
            bitmap = AvatarUtils.createLetterAvatar(context, text, true);
        }
        return bitmap;
    }

    /**
     * Converts the default contact drawable to a bitmap and puts it on a background in the default
     * photo color.
     */
    private Bitmap getDefaultBitmap() {
        return LauncherUtilities.createColoredBackgroundIcon(
                DrawableUtils.drawableToBitmap(context.getDrawable(R.drawable.ic_contact_default)), context,
                ContextCompat.getColor(context, R.color.default_photo_color), true);
    }

    /**
     * Returns null for a position at or past the end. A negative position makes ArrayList.get
     * throw.
     */
    public SosContact getContact(int position) {
        if (position < contacts.size()) {
            return contacts.get(position);
        }
        return null;
    }

    /**
     * The contact is appended locally only when the data source accepts it. SosPresenter's store
     * refuses once three contacts are saved, and then nothing is redrawn.
     */
    public boolean addContact(SosContact contact) {
        if (dataSource.addContact(contact)) {
            contacts.add(contact);
            notifyDataSetChanged();
            ((SosSettingsActivity) context).refreshContactList();
            ((SosSettingsActivity) context).updateViewVisibility();
            return true;
        }
        return false;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so after a delete every later row's id shifts down by one.
        return position;
    }

    /**
     * Builds the bitmap in doInBackground and sets it on the main thread in onPostExecute. A null
     * contact or a null bitmap leaves the ImageView unchanged.
     */
    private class PhotoLoadTask extends AsyncTask {
        private SosContact contact;
        private ImageView imageView;

        public PhotoLoadTask(ImageView iv, SosContact contact) {
            imageView = iv;
            this.contact = contact;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadBitmap((Void[]) params);
        }

        protected Bitmap loadBitmap(Void... params) {
            if (contact == null) return null;
            return loadContactBitmap(contact);
        }

        @Override
        protected void onPostExecute(Object result) {
            showBitmap((Bitmap) result);
        }

        protected void showBitmap(Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Holds a row's child views, found once by id when the row view is created.
     */
    class ViewHolder {
        ImageView avatar;
        TextView nameView;
        TextView numberView;
        ImageView actionButton;
        LinearLayout itemLayout;

        public ViewHolder(View view) {
            avatar = (ImageView) view.findViewById(R.id.iv_sos_contact_item_image);
            nameView = (TextView) view.findViewById(R.id.tv_sos_contact_item_name);
            numberView = (TextView) view.findViewById(R.id.tv_sos_contact_item_num);
            actionButton = (ImageView) view.findViewById(R.id.iv_sos_contact_item_btn);
            itemLayout = (LinearLayout) view.findViewById(R.id.sos_contact_item);
        }
    }
}
