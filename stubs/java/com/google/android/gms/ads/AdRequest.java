// Stand-in for the Google Mobile Ads SDK's ad request; the stand-in's ads need nothing from it.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        /**
         * Ignores deviceId, which the SDK records.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
