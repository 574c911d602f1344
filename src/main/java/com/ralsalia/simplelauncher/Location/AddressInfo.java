package com.ralsalia.simplelauncher.Location;

/**
 * A located position: the address line the Geocoder gave for it and the fix accuracy in metres.
 */
public class AddressInfo {
    private final String address;
    private final float accuracy;

    public AddressInfo(String address, float accuracy) {
        this.address = address;
        this.accuracy = accuracy;
    }

    public String getAddress() {
        return address;
    }

    public float getAccuracy() {
        return accuracy;
    }
}
