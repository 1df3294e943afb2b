// Stand-in for Firebase Storage's StorageReference (Firebase is not served): the path names a file
// under target/storage (system property storage.dir); the download URL is that file's file:// Uri.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.MainThread;

import java.io.File;
import java.nio.file.Files;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String child) {
        return new StorageReference(path.isEmpty() ? child : path + "/" + child);
    }

    private File file() {
        return new File(System.getProperty("storage.dir", "target/storage"), path).getAbsoluteFile();
    }

    public UploadTask putBytes(final byte[] bytes) {
        return new UploadTask(MainThread.task(() -> {
            file().getParentFile().mkdirs();
            Files.write(file().toPath(), bytes);
            return new UploadTask.TaskSnapshot();
        }));
    }

    public Task<Uri> getDownloadUrl() {
        return MainThread.task(() -> {
            if (!file().exists()) {
                // Firebase fails here with a StorageException (ERROR_OBJECT_NOT_FOUND); this stub
                // throws a plain FirebaseException.
                throw new FirebaseException("Object does not exist at location: " + path);
            }
            return Uri.fromFile(file());
        });
    }
}
