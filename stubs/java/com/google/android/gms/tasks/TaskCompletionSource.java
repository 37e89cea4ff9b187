// Stand-in for Google Play services' com.google.android.gms.tasks (not served as a plain jar).
package com.google.android.gms.tasks;

/** Completes the task it hands out, once; listeners then run on the main thread. */
public class TaskCompletionSource<T> {
    private final Task<T> m_task = new Task<T>();

    public Task<T> getTask() {
        return m_task;
    }

    public void setResult(T result) {
        m_task.complete(result, null);
    }

    public void setException(Exception e) {
        m_task.complete(null, e);
    }
}
