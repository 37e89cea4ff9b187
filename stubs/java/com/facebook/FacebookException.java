// Stand-in for the Facebook SDK's com.facebook.FacebookException (core): the members this app calls.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
