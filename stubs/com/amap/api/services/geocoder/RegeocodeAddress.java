// Stand-in for the AMap search SDK (no JVM build): a reverse-geocoded address.
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
    private String formatAddress;

    public String getFormatAddress() {
        return formatAddress;
    }

    public void setFormatAddress(String formatAddress) {
        this.formatAddress = formatAddress;
    }
}
