/*
 * Persists up to three SOS contacts and two flags in the app's shared preferences file, with one
 * key set per slot numbered 1 to 3. Every save first blanks all three slots and then writes the
 * list from slot 1, so a shorter list leaves no stale slots. loadContacts reads the slots back and
 * skips any slot with an empty name, an empty number or an id of -1. addContact,
 * hasDuplicateNumber and getContactStatus each start from a fresh loadContacts, so they see what
 * was last committed.
 */
package com.ralsalia.simplelauncher.easymode.sos;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralsalia.simplelauncher.easymode.sos.SosContract.SosStore;

import java.util.ArrayList;

public class SosPreferenceStore implements SosStore {
    private SharedPreferences prefs;
    private Context context;

    public SosPreferenceStore(Context c) {
        context = c;
        prefs = context.getSharedPreferences("com.ralsalia.simplelauncher_preferences", Context.MODE_PRIVATE);
    }

    @Override
    public void setNoMore(boolean noMore) {
        // commit writes synchronously and blocks until the value is stored.
        prefs.edit().putBoolean("no_more", noMore).commit();
    }

    @Override
    public boolean isNoMore() {
        return prefs.getBoolean("no_more", false);
    }

    @Override
    public ArrayList<SosContact> loadContacts() {
        ArrayList<SosContact> list = new ArrayList<SosContact>();
        for (int i = 1; i <= 3; i++) {
            String name = prefs.getString("contact_name_" + i, "");
            String num = prefs.getString("contact_num_" + i, "");
            String lookupKey = prefs.getString("contact_lookupKey_" + i, "");
            String photoId = prefs.getString("contact_photoId_" + i, "");
            long contactId = prefs.getLong("contact_id_" + i, -1);
            // A slot counts only with a name, a number and an id. The lookup key and photo id may
            // be empty.
            if (!"".equals(name) && !"".equals(num) && contactId != -1) {//not null
                // The last field is not persisted, so every loaded contact carries -1 there.
                SosContact contact = new SosContact(name, num, lookupKey, photoId, contactId, -1);
                list.add(contact);
            }
        }
        return list;
    }

    @Override
    public synchronized boolean saveContacts(ArrayList<SosContact> list) {
        clearContacts();

        // A null or empty list still leaves all slots blank and returns true.
        if (list == null || list.size() == 0) {
            return true;
        }

        SharedPreferences.Editor editor = prefs.edit();

        for (int i = 0; i < list.size(); i++) {
            // Items past the third are dropped. For example, a list of four writes slots 1 to 3.
            if (i + 1 > 3) {
                //if contacts > max
                break;
            }
            SosContact contact = list.get(i);

            editor.putString("contact_name_" + (i + 1), contact.getName());
            editor.putString("contact_num_" + (i + 1), contact.getNumber());
            editor.putString("contact_lookupKey_" + (i + 1), contact.getLookupKey());
            editor.putString("contact_photoId_" + (i + 1), contact.getPhotoId());
            editor.putLong("contact_id_" + (i + 1), contact.getContactId());
        }
        return editor.commit();
    }

    private boolean clearContacts() {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 1; i <= 3; i++) {
            editor.putString("contact_name_" + i, "");
            editor.putString("contact_num_" + i, "");
            editor.putString("contact_lookupKey_" + i, "");
            editor.putString("contact_photoId_" + i, "");
            editor.putLong("contact_id_" + i, -1);
        }
        return editor.commit();
    }

    @Override
    public boolean hasDuplicateNumber(SosContact newContact) {

        String newNumber = newContact.getNumber();
        String numberFormat = null, storedFormat = null;
        // A null number counts as a duplicate.
        if(newNumber == null){
            return true;
        }
        // Hyphens and spaces are removed from both sides before comparing, so "555-12 34" matches
        // a stored "5551234".
        numberFormat = newNumber.replace("-", "");
        numberFormat = numberFormat.replace(" ", "");

        ArrayList<SosContact> contacts = loadContacts();

        for(int i=0;i<contacts.size();i++){
            String storedNumber = contacts.get(i).getNumber();

            if(storedNumber != null){
                storedFormat = storedNumber.replace("-", "");
                storedFormat = storedFormat.replace(" ", "");

                if(storedFormat.equals(numberFormat)) {
                    return true;//same number
                }
            }
        }
        return false;
    }

    @Override
    public boolean addContact(SosContact contact) {

        ArrayList<SosContact> list = loadContacts();
        // A full store rejects the contact without writing anything.
        if(list.size()>=3){
            return false;
        }
        list.add(contact);

        return saveContacts(list);
    }

    @Override
    public int getContactStatus() {
        ArrayList<SosContact> contacts=loadContacts();
        if(contacts.size()==0){
            return -1;
        }
        if(contacts.size()<3) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public boolean isSosDisplay() {
        // Defaults to true when the flag has never been written.
        return prefs.getBoolean("sos_display", true);
    }

    @Override
    public void setSosDisplay(boolean display) {
        prefs.edit().putBoolean("sos_display", display).commit();
    }


}
