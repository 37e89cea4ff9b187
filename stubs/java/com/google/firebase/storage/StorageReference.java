// Stand-in for Firebase Storage (com.google.firebase.storage), written from its callers.
package com.google.firebase.storage;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {
    private final String m_bucketAndPath;

    StorageReference(String bucketAndPath) {
        m_bucketAndPath = bucketAndPath;
    }

    /** A file: URL of the object, or a failed task when the object is absent. */
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<Uri>();
        File file = new File(new File(System.getProperty("storage.dir", "stubs/server")).getAbsoluteFile(), m_bucketAndPath);
        if (file.isFile()) {
            Log.i("FirebaseStorage", "gs://" + m_bucketAndPath + " -> " + file);
            source.setResult(Uri.fromFile(file));
        } else {
            Log.i("FirebaseStorage", "gs://" + m_bucketAndPath + ": object does not exist (" + file + ")");
            source.setException(new FileNotFoundException("Object does not exist at location: gs://" + m_bucketAndPath));
        }
        return source.getTask();
    }
}
