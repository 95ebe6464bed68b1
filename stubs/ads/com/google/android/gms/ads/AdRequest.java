/*
 * Stand-in for Google's Mobile Ads request (com.google.android.gms.ads): carries nothing, since
 * the stand-in banner loads no ad.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        /**
         * The device id is ignored; the real builder records it as a test device.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
