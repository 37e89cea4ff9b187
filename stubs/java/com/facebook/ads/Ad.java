// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk): called members only.
package com.facebook.ads;

/** What the listeners receive; the app reads nothing from it. */
public interface Ad {
}
