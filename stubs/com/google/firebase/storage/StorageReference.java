/* Stand-in for Firebase Storage's StorageReference: see FirebaseStorage in this folder. */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {
    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        // Joins with "/" and never normalizes, whereas Firebase collapses extra slashes.
        return new StorageReference(root, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public String getPath() {
        return "/" + path;
    }

    /**
     * Writes at once and returns a finished Task, not Firebase's asynchronous UploadTask.
     */
    public Task<Void> putBytes(byte[] bytes) {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> putFile(Uri uri) {
        try {
            return putBytes(Files.readAllBytes(new File(uri.getPath()).toPath()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Uri> getDownloadUrl() {
        File file = new File(root, path);
        if (!file.exists()) {
            return Tasks.forException(new StorageException("Object does not exist at location: " + getPath()));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }
}
