// Stand-in for Unity Ads 3.x (com.unity3d.ads:unity-ads): called members only.
package com.unity3d.ads.metadata;

import android.content.Context;
import android.util.Log;

/** Consent and other metadata are only logged. */
public class MetaData {
    private final StringBuilder m_entries = new StringBuilder();

    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        m_entries.append(' ').append(key).append('=').append(value);
    }

    public void commit() {
        Log.d("UnityAdsStub", "metadata" + m_entries);
    }
}
