// Stand-in for the Facebook SDK's com.facebook.share.Sharer (share): the members this app calls.
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
