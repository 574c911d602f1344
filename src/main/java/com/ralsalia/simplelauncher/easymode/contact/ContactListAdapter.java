/*
 * Backs the searchable contact picker list and turns a tapped row into a home-screen shortcut
 * returned as the activity result. setContacts fills the adapter's list and builds a ContactFilter
 * over it; the filter publishes result lists that replace the adapter's list and records the query
 * that getView uses to highlight the matching name and the first matching number. Rows load photos
 * on a thread pool and drop stale results by comparing the image view's tag. The context must be a
 * ContactListActivity, since touch handling, result delivery and the empty-state update all cast
 * it.
 */
package com.ralsalia.simplelauncher.easymode.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.SimpleLauncherApplication;
import com.ralsalia.simplelauncher.permissions.AccountUtils;
import com.ralsalia.simplelauncher.permissions.AppPreferences;
import com.ralsalia.simplelauncher.permissions.ContactLoader;
import com.ralsalia.simplelauncher.permissions.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends BaseAdapter implements Filterable {
    /**
     * Swapped for the filter's result list in publishResults, so after a search this is not the
     * list passed to setContacts.
     */
    private List<ContactItem> contacts = new ArrayList<>();
    private TextAppearanceSpan highlightSpan;
    private Context context;
    private LayoutInflater inflater;
    private ContactFilter filter;
    /**
     * Only one confirmation dialog is kept; confirmAddShortcut dismisses the previous one before
     * replacing it.
     */
    private Dialog dialog;

    public ContactListAdapter(Context context) {
        // The bold span is coloured from the theme's highlightColor attribute, resolved through
        // the application instance rather than the passed context.
        this.highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, 0, ColorStateList.valueOf(SystemUtils.getThemeColor(SimpleLauncherApplication.getInstance(), R.attr.highlightColor)), null);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Clears and refills whichever list the adapter holds at the moment, then builds a fresh
     * filter over that same list, so later searches start from exactly these contacts.
     */
    public void setContacts(List<ContactItem> contacts) {
        this.contacts.clear();
        this.contacts.addAll(contacts);
        this.filter = new ContactFilter(this.contacts);
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Rows are recycled: a new view is inflated only when none is offered, and its ViewHolder
        // is kept in the tag so a reused row skips the findViewById calls.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.favourite_contact_item, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A position at or past the current list size (the list may have been replaced by a filter
        // result) gets no binding; the row is returned as is and a redraw is requested.
        if (position < contacts.size()) {
            final ContactItem contact = (ContactItem) getItem(position);

            String sectionText = contact.sortKey;
            viewHolder.indexView.setText(sectionText);
            // The letter header shows only on the first row of each sort-key run; with keys A, A,
            // B it appears on rows 0 and 2.
            viewHolder.indexView.setVisibility(isFirstInSection(position, sectionText) ? View.VISIBLE : View.GONE);

            // Called on every bind, including recycled rows, so the row's tag moves to the new
            // contact before any older load can finish.
            loadPhoto(viewHolder.favouriteIcon, contact);


            if (contact.getDisplayName() == null) {
                viewHolder.nameView.setText(context.getResources().getString(R.string.nocontact));
            } else if (filter != null && filter.query != null && contact.getDisplayName().toLowerCase().trim().contains(filter.query)) {
                viewHolder.nameView.setText(highlightMatch(contact.getDisplayName(), filter.query));
            } else {
                viewHolder.nameView.setText(contact.getDisplayName());
            }
            if(AccountUtils.isSimAccount(contact.getAccountType())){
                viewHolder.simIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.simIcon.setVisibility(View.GONE);
            }
            // 显示电话号码
            if (filter != null && !TextUtils.isEmpty(filter.query)) {
                List<String> phoneNumbers = contact.getPhoneNumberStrings();
                String matchedNumber = null;
                for(String phoneNumber : phoneNumbers){
                    if(phoneNumber != null && phoneNumber.contains(filter.query)){
                        matchedNumber = phoneNumber;
                        break;
                    }
                }
                if(matchedNumber != null){
                    viewHolder.numberView.setVisibility(View.VISIBLE);
                    viewHolder.numberView.setText(highlightMatch(matchedNumber, filter.query));
                } else {
                    viewHolder.numberView.setVisibility(View.GONE);
                }
            } else {
                viewHolder.numberView.setVisibility(View.GONE);
            }

            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is captured at bind time, while the list may have been replaced
                    // since, so it is checked against the current size before use.
                    if (position < 0 || position >= contacts.size()) {
                        Log.e("ContactListAdapter", "onClick: size:" + contacts.size() +", position:" + position);
                        return;
                    }
                    // SIM contacts ask for confirmation first, unless the user turned the prompt
                    // off through the dialog's checkbox.
                    if(AccountUtils.isSimAccount(contacts.get(position).getAccountType()) && AppPreferences.isSimContactPopup(context)){
                        confirmAddShortcut(position);
                    } else {
                        returnShortcut(position);
                    }
                }
            });

            viewHolder.itemLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(MotionEvent.ACTION_DOWN == motionEvent.getAction()){
                        ((ContactListActivity)context).hideKeyboard();
                    }
                    // Returning false leaves the event unconsumed, so the click listener still
                    // fires after the keyboard is hidden.
                    return false;
                }
            });
        }else{
            this.notifyDataSetChanged();
            return convertView;
        }

        // In a right-to-left layout the name is pushed to the right edge; the gravity is not reset
        // for left-to-right rows.
        if (viewHolder.nameView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            viewHolder.nameView.setGravity(Gravity.RIGHT);
        }

        return convertView;
    }

    /**
     * The dialog is not cancelable, so it closes only through one of its two buttons, and only
     * Continue creates the shortcut.
     */
    private void confirmAddShortcut(final int position){
        dismissDialog();
        AlertDialog confirmDialog = new AlertDialog.Builder(context).create();
        View contentView = LayoutInflater.from(context).inflate(R.layout.common_popup_remind_t1, null);
        CheckBox noMorePromptBox = (CheckBox) contentView.findViewById(R.id.common_popup_no_more);

        confirmDialog.setView(contentView);
        // The preference stores the inverse of the box: ticking it saves false, and the click
        // handler then skips this dialog for SIM contacts.
        noMorePromptBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AppPreferences.setSimContactPopup(context, !isChecked);
        });

        confirmDialog.setTitle(R.string.add_shortcut_title);
        confirmDialog.setCancelable(false);
        noMorePromptBox.setClickable(true);
        confirmDialog.setMessage(context.getString(R.string.sim_shortcut_popup_desc));
        confirmDialog.setButton(Dialog.BUTTON_POSITIVE, context.getString(R.string.btn_continue), (dialogInterface, which) -> {
            returnShortcut(position);
            // dialog is assigned confirmDialog before show, so both buttons dismiss this same dialog.
            dialog.dismiss();
        });
        confirmDialog.setButton( Dialog.BUTTON_NEGATIVE, context.getString(R.string.button_cancel), (dialogInterface, which) -> dialog.dismiss());
        dialog = confirmDialog;
        dialog.show();
    }


    public void dismissDialog(){
        if(dialog != null){
            dialog.dismiss();
        }
    }

    /**
     * Delivers the shortcut to whichever activity asked for it and closes the picker, so the
     * context has to be an Activity.
     */
    private void returnShortcut(final int position) {
        Intent shortcut = createShortcutIntent(position);
        ((Activity) context).setResult(Activity.RESULT_OK, shortcut);
        ((Activity) context).finish();
    }


    /**
     * The span starts at the first match in the lowercased text; for "Anna" and query "nn" start
     * is 1 and the bold run covers indices 1 to 3.
     */
    private SpannableStringBuilder highlightMatch(String text, String query) {
        int start = text.toLowerCase().indexOf(query);
        SpannableStringBuilder highlighted = new SpannableStringBuilder(text);
        highlighted.setSpan(highlightSpan, start, start + query.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return highlighted;
    }

    /**
     * The tag is set before the task starts, so PhotoLoadTask.showBitmap can tell whether the row
     * still shows this contact when the bitmap arrives.
     */
    private void loadPhoto(ImageView imageView, ContactItem contact) {
        imageView.setTag(contact);
        // THREAD_POOL_EXECUTOR lets several rows load photos in parallel instead of one after
        // another on the default serial executor.
        new PhotoLoadTask(imageView, contact).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change when a filter reorders or removes rows.
        return position;
    }

    @Override
    public Filter getFilter() {
        // Created lazily when no setContacts call has built one yet.
        if (filter == null) {
            filter = new ContactFilter(contacts);
        }
        return filter;
    }

    private class ContactFilter extends Filter {
        /**
         * Fixed at construction, so every search runs against the full list given to setContacts,
         * not the previous result.
         */
        private List<ContactItem> contacts;
        /**
         * Written only in publishResults on the main thread and read by getView for highlighting.
         */
        private String query;

        public ContactFilter(List<ContactItem> contacts) {
            this.contacts = contacts;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<ContactItem> filteredContacts = new ArrayList<>();
            // performFiltering runs on a worker thread, so the query getView highlights is set only
            // with the results, in publishResults.
            String query = constraint.toString().toLowerCase().trim();

            Log.d("ContactListAdapter", "performFiltering: constraint:" + constraint);
            Log.d("ContactListAdapter", "performFiltering: original:" + contacts.size());
            FilterResults results = new FilterResults();
            // An empty constraint returns every contact, which is how clearing the search restores
            // the full list.
            if (constraint != null && constraint.length() != 0) {
                for (ContactItem contact : contacts) {
                    String nameLower = contact.getDisplayName().toLowerCase();
                    List<String> phoneNumbers = contact.getPhoneNumberStrings();
                    // A name match is checked first; numbers are searched only when the name
                    // misses, and the first matching number ends the search.
                    if (nameLower.contains(query)) {
                        filteredContacts.add(contact);
                    } else {
                        // 判断电话号码
                        boolean isMatch = false;
                        for(String phoneNumber : phoneNumbers){
                            // The query is lowercased, while numbers are compared as stored, with
                            // their formatting already stripped by the presenter.
                            if(phoneNumber.contains(query)) {
                                isMatch = true;
                                break;
                            }
                        }
                        if(isMatch){
                            filteredContacts.add(contact);
                        }
                    }
                }
            } else {
                filteredContacts.addAll(contacts);
            }
            results.values = filteredContacts;
            results.count = filteredContacts.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            query = constraint.toString().toLowerCase().trim();
            // Replaces the adapter's list with the result list rather than copying into it; the
            // filter's own list stays untouched.
            ContactListAdapter.this.contacts = (List<ContactItem>) results.values;
            notifyDataSetChanged();

            // Update the empty state based on search results
            ((ContactListActivity)context).updateEmptyState(isEmpty());
        }
    }

    class ViewHolder {
        ImageView favouriteIcon;
        ImageView simIcon;
        TextView indexView;
        TextView nameView;
        TextView numberView;
        LinearLayout itemLayout;

        public ViewHolder(View view) {
            favouriteIcon = (ImageView) view.findViewById(R.id.iv_favrtIcon);
            simIcon = (ImageView) view.findViewById(R.id.iv_simIcon);
            indexView = (TextView) view.findViewById(R.id.tv_favrtIndex);
            nameView = (TextView) view.findViewById(R.id.tv_favrtName);
            itemLayout = (LinearLayout) view.findViewById(R.id.favourite_item);
            numberView = (TextView) view.findViewById(R.id.tv_favrtNumber);
        }
    }

    /**
     * Compares sort keys case-insensitively with the previous row in the current list.
     */
    private boolean isFirstInSection(int position, String sectionText) {
        if (position == 0) return true;
        String prevSection = ((ContactItem) getItem(position - 1)).sortKey;
        return !sectionText.equalsIgnoreCase(prevSection);
    }

    /**
     * The shortcut holds a view intent on the contact's lookup URI plus a name and an icon, the
     * usual extras of a legacy create-shortcut result.
     */
    private Intent createShortcutIntent(int position){
        ContactItem contact = this.contacts.get(position);
        String name = contact.getDisplayName();
        Intent shortcut = new Intent();
        Bitmap bitmap;
        Intent viewContactIntent = new Intent(Intent.ACTION_VIEW);

        viewContactIntent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contact.lookupKey));
        viewContactIntent.putExtra("PhotoId",contact.photoFileId);
        viewContactIntent.putExtra("android.provider.extra.MODE", 4);
        viewContactIntent.putExtra("com.android.launcher.intent.extra.shortcut.INGORE_LAUNCH_ANIMATION", "");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, viewContactIntent);

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        // Loaded on the calling thread, here the click handler, so the icon is ready before the
        // result intent is returned.
        bitmap = ContactLoader.loadContactPhoto(context, contact, false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
        return shortcut;
    }

    private class PhotoLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private ImageView imageView;
        private ContactItem contact;

        public PhotoLoadTask(ImageView imageView, ContactItem contact) {
            this.imageView = imageView;
            this.contact = contact;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Runs on a worker thread of the pool; onPostExecute then brings the result back to
            // the main thread.
            return loadBitmap(voids);
        }

        protected Bitmap loadBitmap(Void... voids) {
            if (contact == null) {
                return null;
            }
            return ContactLoader.loadContactPhoto(context, this.contact, true);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }

        protected void showBitmap(Bitmap bitmap) {
            // A row rebound to another contact since this load started keeps its new photo.
            if (bitmap == null || imageView.getTag() != contact) {
                return;
            }
            imageView.setImageBitmap(bitmap);
        }

    }
}
