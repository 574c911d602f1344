/*
 * Holds one contact's identity, photo, sort and account data together with its phone numbers, as
 * built by the presenter from contact data rows. The constructor normalizes whatever phone value
 * it gets into a mutable list, and addPhoneNumber grows that list as later rows for the same
 * contact arrive, skipping exact duplicates. indexOfType maps a raw phone type to its slot in
 * PhoneTypes.TYPES.
 */
package com.ralsalia.simplelauncher.easymode.contact;

import java.util.ArrayList;
import java.util.List;

public class ContactItem {
    protected long contactId;
    protected String lookupKey;
    protected String photoId;
    protected String photoFileId;
    protected String sortKey;
    private String displayName;
    private List<PhoneNumber> phoneNumbers;
    protected String accountType;
    /**
     * Starts at -1 and is not read or written by any method shown here.
     */
    private int position = -1;

    public static class PhoneNumber {
        public String number;
        public int type;

        public PhoneNumber(String number, int type) {
            this.number = number;
            this.type = type;
        }
    }

    /**
     * phoneNumber may be a single PhoneNumber, a List of them, or anything else, including null,
     * which gives an empty list. A PhoneNumber with a null or empty number also gives an empty
     * list, so the list never starts with a blank entry. A List is copied into a new ArrayList, so
     * later changes to the caller's list do not reach this item.
     */
    public ContactItem(long contactId, String displayName, String sortKey, String lookupKey, String photoId, String photoFileId, String accountType, Object phoneNumber) {
        this.contactId = contactId;
        this.displayName = displayName;
        this.sortKey = sortKey;
        this.lookupKey = lookupKey;
        this.photoId = photoId;
        this.photoFileId = photoFileId;
        this.accountType = accountType;
        if (phoneNumber instanceof PhoneNumber) {
            PhoneNumber number = (PhoneNumber) phoneNumber;
            if(number.number == null || "".equals(number.number)){
                phoneNumbers = new ArrayList<>();
            } else {
                phoneNumbers = new ArrayList<>();
                phoneNumbers.add(number);
            }
        } else if (phoneNumber instanceof List) {
            phoneNumbers = new ArrayList<>((List<PhoneNumber>) phoneNumber);
        } else {
            phoneNumbers = new ArrayList<>();
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public String getPhotoId() {
        return photoId;
    }

    public String getAccountType() {
        return accountType;
    }

    public long getContactId() {
        return contactId;
    }

    /**
     * Null items and null or empty numbers are ignored. Duplicates are found by exact string
     * equality, so "5551234" and "555-1234" would both be kept; the presenter strips formatting
     * before calling this so that such pairs collapse.
     */
    public void addPhoneNumber(PhoneNumber phoneNumber) {
        if(phoneNumber == null || phoneNumber.number == null || "".equals(phoneNumber.number)){
            // 什么也不做
        } else {
            // 判断以前存在没，没有添加，有这个号码不添加
            boolean isExist = false;
            for(int i = 0; i < phoneNumbers.size(); i++){
                PhoneNumber storedNumber = phoneNumbers.get(i);
                if(storedNumber.number != null && storedNumber.number.equals(phoneNumber.number)){
                    isExist = true;
                    break;
                }
            }
            if(!isExist){
                phoneNumbers.add(phoneNumber);
            }
        }
    }

    /**
     * Returns the item's own list, not a copy, so changes made by a caller change this contact.
     */
    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    /**
     * Builds a new list of the number strings in stored order; the filter and getView search it
     * for the query.
     */
    public List<String> getPhoneNumberStrings() {
        List<String> phoneNumberStrings = new ArrayList<>();
        for(int i = 0; i < phoneNumbers.size(); i++){
            phoneNumberStrings.add(phoneNumbers.get(i).number);
        }
        return phoneNumberStrings;
    }

    /**
     * Linear search for type in PhoneTypes.TYPES; a type that is not present maps to the last
     * index, so with five entries an unknown type gives 4. An empty TYPES array would give -1.
     */
    public static int indexOfType(int type){
        int count = PhoneTypes.TYPES.length;
        for(int i = 0; i < count; i++){
            if(PhoneTypes.TYPES[i] == type){
                return i;
            }
        }
        return PhoneTypes.TYPES.length -1;
    }
}
