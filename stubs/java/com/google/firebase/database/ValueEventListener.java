// Stand-in for Firebase Database's com.google.firebase.database.ValueEventListener: the members this app calls.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
