// Stand-in for Google Play services' com.google.android.gms.tasks (not served as a plain jar).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
