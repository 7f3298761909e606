/*
 * Stand-in for Firebase Storage (com.google.firebase:firebase-storage), which no registry here
 * serves, and for its server: uploaded bytes are kept as files under the app's files folder, at
 * the path the app gives, and their download URL is that file's Uri.
 */
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
    private final File root = new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "firebase-storage");

    public static FirebaseStorage getInstance() {
        return FirebaseApp.getInstance().get(FirebaseStorage.class, FirebaseStorage::new);
    }

    public StorageReference getReference() {
        return new StorageReference(root, "");
    }
}
