/* Stand-in for Firebase Storage's StorageException: see FirebaseStorage in this folder. */
package com.google.firebase.storage;

public class StorageException extends Exception {
    public StorageException(String message) {
        super(message);
    }
}
