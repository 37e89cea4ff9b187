// Stand-in for Google Play services' com.google.android.gms.common.api.ApiException: the members this app calls.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int m_statusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        m_statusCode = statusCode;
    }

    public int getStatusCode() {
        return m_statusCode;
    }
}
