// Stand-in for the Facebook SDK's com.facebook.share.model.ShareLinkContent (share): the members this app calls.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Holds only the content URL, unlike the SDK's class, which also carries a quote.
 */
public class ShareLinkContent {
    private final Uri m_contentUrl;

    private ShareLinkContent(Uri contentUrl) {
        m_contentUrl = contentUrl;
    }

    public Uri getContentUrl() {
        return m_contentUrl;
    }

    public static class Builder {
        private Uri m_contentUrl;

        public Builder setContentUrl(Uri contentUrl) {
            m_contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(m_contentUrl);
        }
    }
}
