// Stand-in for Firebase Database's com.google.firebase.database.DatabaseError: the members this app calls
// (the stand-in never cancels a read, so it makes none).
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
