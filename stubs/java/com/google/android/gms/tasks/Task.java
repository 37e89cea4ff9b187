// Stand-in for Google Play services' com.google.android.gms.tasks (not served as a plain jar).
// A task is completed through TaskCompletionSource; listeners are called on the main thread,
// after the call that added them returns, like the real ones.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK's abstract Task, this concrete class is completed only through complete(), which
 * throws on a second call and posts the queued listeners to the main looper.
 */
public class Task<T> {
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> m_pending = new ArrayList<Runnable>();
    private boolean m_complete;
    private T m_result;
    private Exception m_exception;

    Task() {
    }

    synchronized void complete(T result, Exception exception) {
        if (m_complete) {
            throw new IllegalStateException("Task is already complete");
        }
        m_complete = true;
        m_result = result;
        m_exception = exception;
        for (Runnable r : m_pending) {
            m_handler.post(r);
        }
        m_pending.clear();
    }

    private synchronized void whenComplete(Runnable r) {
        if (m_complete) {
            m_handler.post(r);
        } else {
            m_pending.add(r);
        }
    }

    public synchronized boolean isSuccessful() {
        return m_complete && m_exception == null;
    }

    public synchronized Exception getException() {
        return m_exception;
    }

    public synchronized T getResult() {
        if (!m_complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (m_exception != null) {
            throw new RuntimeExecutionException(m_exception);
        }
        return m_result;
    }

    public synchronized <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (m_exception != null && exceptionType.isInstance(m_exception)) {
            throw exceptionType.cast(m_exception);
        }
        return getResult();
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    /**
     * The activity is ignored here, so the listener still runs after that activity stops; the real
     * Task drops activity-scoped listeners when the activity stops.
     */
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        return addOnCompleteListener(listener);
    }

    public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                if (isSuccessful()) {
                    listener.onSuccess(m_result);
                }
            }
        });
        return this;
    }

    public Task<T> addOnFailureListener(final OnFailureListener listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                if (!isSuccessful()) {
                    listener.onFailure(m_exception);
                }
            }
        });
        return this;
    }
}
