// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads): called members only.
package com.google.android.gms.ads;

import android.os.Bundle;

/** The request only carries network extras (for example "npa"); the stand-in ignores them. */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
