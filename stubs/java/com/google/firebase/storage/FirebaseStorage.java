// Stand-in for Firebase Storage (com.google.firebase.storage), written from its callers.
// gs://<bucket>/<path> is served from the local file <dir>/<bucket>/<path>, where <dir> is the
// System property "storage.dir" (default "stubs/server", relative to the working directory).
package com.google.firebase.storage;

public class FirebaseStorage {
    private static FirebaseStorage m_singleton;

    public static FirebaseStorage getInstance() {
        if (m_singleton == null)
            m_singleton = new FirebaseStorage();
        return m_singleton;
    }

    public StorageReference getReferenceFromUrl(String url) {
        if (!url.startsWith("gs://"))
            throw new IllegalArgumentException("not a gs:// url: " + url);
        return new StorageReference(url.substring("gs://".length()));
    }
}
