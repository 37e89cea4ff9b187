// Stand-in for Google Play services' com.google.android.gms.common.api.ApiException: the members this app calls.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
    }
}
