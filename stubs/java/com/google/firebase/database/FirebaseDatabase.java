// Stand-in for Firebase Database's com.google.firebase.database.FirebaseDatabase: the members this app calls.
// Values are kept by path ("users/<uid>/<app>/<key>") in memory for the life of the process.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase s_instance;

    final Map<String, Object> m_values = new HashMap<String, Object>();

    public static synchronized FirebaseDatabase getInstance() {
        if (s_instance == null) {
            s_instance = new FirebaseDatabase();
        }
        return s_instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }
}
