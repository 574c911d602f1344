/*
 * Drives the contact picker screen: onCreate wires the list, search box and buttons and asks for
 * contact permissions if they are missing, and onResume starts a LoadContactsTask whose result
 * fills ContactListAdapter. Each text change hands the query to the adapter's filter, and
 * updateEmptyState swaps the list for the empty text. The presenter reaches the activity only
 * through setPresenter and must be in place before the first resume, because the task calls it
 * from the background thread.
 */
package com.ralsalia.simplelauncher.easymode.contact;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.permissions.PermissionHelper;
import com.ralsalia.simplelauncher.permissions.SystemUtils;

import java.util.List;

/**
 * Lets the user pick a contact for the home screen. Contacts load off the main thread on every
 * resume (so a change made in ContactFilterActivity shows on return); the search box filters by
 * name or number. The pick is returned by ContactListAdapter as RESULT_OK with a shortcut intent.
 */
public class ContactListActivity extends Activity implements ContactListContract.ContactListView, View.OnClickListener {
    /**
     * Request code checked in onRequestPermissionsResult; results with other codes are ignored
     * there.
     */
    private static final int REQUEST_CONTACT_PERMISSIONS = 5;

    private ContactListContract.ContactProvider presenter;
    private ContactListAdapter adapter;
    private ListView listView;
    private TextView emptyView;
    private EditText searchBox;
    private InputMethodManager inputMethodManager;

    @Override
    public void setPresenter(ContactListContract.ContactProvider presenter) {
        this.presenter = presenter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme and window feature are set before setContentView, since requestWindowFeature fails
        // once content is added and the theme must apply to the inflated views.
        setTheme(SystemUtils.isTclBrand() ? R.style.AnimationTheme : R.style.AlcatelAnimationTheme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_list);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Built before any load; the object is not kept here, only what setPresenter receives.
        new ContactListPresenter(this);
        adapter = new ContactListAdapter(this);
        listView = findViewById(R.id.lvFavouritelistview);
        listView.setAdapter(adapter);
        emptyView = findViewById(R.id.tv_empty);
        searchBox = findViewById(R.id.etSearchbox);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke filters again; the adapter's Filter runs the matching off the
                // main thread.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        findViewById(R.id.ivBackView).setOnClickListener(this);
        findViewById(R.id.contact_filter_button).setOnClickListener(this);

        // Asks only when permissions are missing; a denial ends in showPermissionDenied.
        if (!PermissionHelper.hasContactPermissions(this)) {
            PermissionHelper.requestContactPermissions(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading needs only READ_CONTACTS; without it the empty text stands in for the list.
        if (PermissionHelper.hasPermission(this, Manifest.permission.READ_CONTACTS)) {
            new LoadContactsTask().execute();
        } else {
            updateEmptyState(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant needs nothing here: onResume follows the permission dialog and loads.
        if (requestCode == REQUEST_CONTACT_PERMISSIONS && !PermissionHelper.allGranted(grantResults)) {
            showPermissionDenied();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBackView:
                onBackPressed();
                break;
            case R.id.contact_filter_button:
                startActivity(new Intent(this, ContactFilterActivity.class));
                break;
            default:
                break;
        }
    }

    /** May be called on the loading thread. */
    @Override
    public void showPermissionDenied() {
        runOnUiThread(() -> {
            Toast.makeText(this, R.string.no_contact_permission, Toast.LENGTH_SHORT).show();
            updateEmptyState(true);
        });
    }

    public void updateEmptyState(boolean isEmpty) {
        // Exactly one of the two views is visible at a time.
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        listView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    public void hideKeyboard() {
        // Hides the keyboard only when the search box is the view it is serving.
        if (inputMethodManager != null && inputMethodManager.isActive(searchBox)) {
            inputMethodManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the keyboard and closes the adapter's dialog as the window goes away.
        hideKeyboard();
        adapter.dismissDialog();
    }

    /**
     * A new task starts on each resume and none is cancelled here, so onPostExecute checks the
     * activity state itself.
     */
    private class LoadContactsTask extends AsyncTask<Void, Void, List<ContactItem>> {
        @Override
        protected List<ContactItem> doInBackground(Void... voids) {
            return presenter.loadContacts(ContactListActivity.this);
        }

        @Override
        protected void onPostExecute(List<ContactItem> contacts) {
            // A load that ends after the activity is finishing or destroyed is dropped instead of
            // touching its views.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            adapter.setContacts(contacts);
            // setContacts drops the query, so a search typed before the reload is applied again.
            if (TextUtils.isEmpty(searchBox.getText())) {
                // With no query the full list decides the empty state; otherwise the filter run
                // applies the query to the new contacts.
                updateEmptyState(adapter.isEmpty());
            } else {
                adapter.getFilter().filter(searchBox.getText());
            }
        }
    }
}
