// Stand-in for Firebase Database's com.google.firebase.database.DatabaseReference: the members this app calls.
// Writes are kept at once; a single-value listener is answered on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference {
    private final FirebaseDatabase m_database;
    private final String m_path;

    DatabaseReference(FirebaseDatabase database, String path) {
        m_database = database;
        m_path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(m_database, m_path.isEmpty() ? pathString : m_path + "/" + pathString);
    }

    public String getKey() {
        return m_path.isEmpty() ? null : m_path.substring(m_path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        synchronized (m_database) {
            // Values are kept per exact path string, so unlike the real tree, a read of a parent
            // path does not see its children's values.
            m_database.m_values.put(m_path, value);
        }
        return Tasks.forResult(null);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Object value;
                synchronized (m_database) {
                    value = m_database.m_values.get(m_path);
                }
                listener.onDataChange(new DataSnapshot(getKey(), value));
            }
        });
    }
}
