// Stand-in for the Facebook SDK's com.facebook.share.Sharer (share): the members this app calls.
package com.facebook.share;

public interface Sharer {
    class Result {
        private final String m_postId;

        public Result(String postId) {
            m_postId = postId;
        }

        public String getPostId() {
            return m_postId;
        }
    }
}
