/*
 * Extends the Android Address with two flags, both false by default: whether routing uses public
 * transit, and whether the address needs an update. convertAddress builds one from a plain Address
 * by copying its fields.
 */
package de.mirorix.objects;

import android.location.Address;

import java.util.Locale;

public class RoutingAddress extends Address {

    private boolean isOepnvRouting = false;
    private boolean mNeedsUpdate = false;

    public RoutingAddress(Locale locale) {
        super(locale);
    }

    public boolean isOepnvRouting() {
        return isOepnvRouting;
    }

    public void setOepnvRouting(boolean isOepnvRouting) {
        this.isOepnvRouting = isOepnvRouting;
    }

    public void setNeedsUpdate(boolean update) {
        this.mNeedsUpdate = update;
    }

    public boolean needsUpdate() {
        return mNeedsUpdate;
    }

    /**
     * Converts an android address to a RoutingAddress.
     *
     * @param address
     *            the address to convert
     * @return an RoutingAddress object with the values of the converted address (only its first address line)
     */
    public static RoutingAddress convertAddress(Address address) {
        RoutingAddress routingAddress = new RoutingAddress(Locale.getDefault());
        routingAddress.setAddressLine(0, address.getAddressLine(0));
        routingAddress.setAdminArea(address.getAdminArea());
        routingAddress.setCountryCode(address.getCountryCode());
        routingAddress.setCountryName(address.getCountryName());
        routingAddress.setExtras(address.getExtras());
        routingAddress.setFeatureName(address.getFeatureName());
        // Address.getLatitude and getLongitude throw IllegalStateException when the source has no
        // coordinates, so the source must carry both.
        routingAddress.setLatitude(address.getLatitude());
        routingAddress.setLocality(address.getLocality());
        routingAddress.setLongitude(address.getLongitude());
        routingAddress.setPhone(address.getPhone());
        routingAddress.setPostalCode(address.getPostalCode());
        routingAddress.setPremises(address.getPremises());
        routingAddress.setSubAdminArea(address.getSubAdminArea());
        routingAddress.setSubLocality(address.getSubLocality());
        routingAddress.setSubThoroughfare(address.getSubThoroughfare());
        routingAddress.setThoroughfare(address.getThoroughfare());
        routingAddress.setUrl(address.getUrl());

        return routingAddress;
    }

}
