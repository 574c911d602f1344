package com.ralsalia.simplelauncher.easymode.sos;

/**
 * One SOS contact as stored in SosPreferenceStore's numbered slots. id is the raw contact id of a
 * freshly picked contact (-1 for stored ones); the number doubles as the phone number dialled.
 */
public class SosContact {
    private String name;
    private String number;
    private String lookupKey;
    private String photoId;
    private long contactId;
    private long id;
    private boolean calling = false;

    public SosContact(String name, String number, String lookupKey, String photoId, long contactId,
            long rawContactId) {
        this.name = name;
        this.number = number;
        this.lookupKey = lookupKey;
        this.photoId = photoId;
        this.contactId = contactId;
        this.id = rawContactId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPhoneNumber() {
        return number;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public String getPhotoId() {
        return photoId;
    }

    public long getContactId() {
        return contactId;
    }

    public long getId() {
        return id;
    }

    public void markCalling() {
        calling = true;
    }
}
