// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk): called members only.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Not part of the SDK: the shared behaviour of the interstitial and rewarded video stand-ins.
 * loadAd answers posted on the main looper: an empty placement id gets onError (no fill), any
 * other is loaded. show() uses the ad up and runs the shown callbacks posted on the main looper,
 * as if the user watched and closed it; with System property "ads.skip_reward" true the user closes
 * a rewarded video before it completes. After destroy() no callback runs.
 */
public abstract class StubFullScreenAd<L extends AdListener> implements Ad {
    protected static final String TAG = "AudienceNetworkStub";

    private static final Handler s_handler = new Handler(Looper.getMainLooper());

    private final String m_placementId;
    protected L m_listener;
    private boolean m_isLoaded;
    private boolean m_isDestroyed;

    protected StubFullScreenAd(String placementId) {
        m_placementId = placementId;
    }

    public boolean isAdLoaded() {
        return m_isLoaded;
    }

    public void destroy() {
        Log.d(TAG, "destroy '" + m_placementId + "'");
        m_isDestroyed = true;
        m_isLoaded = false;
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(LoadConfig config) {
        m_listener = config.m_configListener;
        post(new Runnable() {
            @Override
            public void run() {
                if (m_placementId != null && !m_placementId.isEmpty()) {
                    Log.d(TAG, "loaded '" + m_placementId + "'");
                    m_isLoaded = true;
                    m_listener.onAdLoaded(StubFullScreenAd.this);
                } else {
                    Log.d(TAG, "no fill for '" + m_placementId + "'");
                    m_listener.onError(StubFullScreenAd.this, new AdError("No fill"));
                }
            }
        });
    }

    public void show() {
        Log.d(TAG, "show '" + m_placementId + "'");
        m_isLoaded = false;
        post(new Runnable() {
            @Override
            public void run() {
                shown();
            }
        });
    }

    protected abstract void shown();

    private void post(final Runnable r) {
        s_handler.post(new Runnable() {
            @Override
            public void run() {
                if (!m_isDestroyed)
                    r.run();
            }
        });
    }

    // A builder whose build() result goes to loadAd.
    public class LoadConfigBuilder {
        private L m_builderListener;

        public LoadConfigBuilder withAdListener(L listener) {
            m_builderListener = listener;
            return this;
        }

        public LoadConfig build() {
            return new LoadConfig(m_builderListener);
        }
    }

    public class LoadConfig {
        final L m_configListener;

        LoadConfig(L listener) {
            m_configListener = listener;
        }
    }
}
