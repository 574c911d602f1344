/*
 * A city as the geoposition search returns it, read through getters only: each getter hands back
 * its stored field unchanged, so a key missing from the answer shows up here as null.
 */
package com.ralsalia.simplelauncher.easymode.weather.data.city;

import java.util.List;

/**
 * City found by the geoposition search; fields are named as the JSON keys.
 */
public class CityBean {
    private String Key;
    private String LocalizedName;
    private List<AreaBean> SupplementalAdminAreas;
    private AreaBean AdministrativeArea;

    public String getKey() {
        return Key;
    }

    public String getLocalizedName() {
        return LocalizedName;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<AreaBean> getSupplementalAdminAreas() {
        return SupplementalAdminAreas;
    }

    public AreaBean getAdministrativeArea() {
        return AdministrativeArea;
    }

    public static class AreaBean {
        private String LocalizedName;

        public String getLocalizedName() {
            return LocalizedName;
        }
    }
}
