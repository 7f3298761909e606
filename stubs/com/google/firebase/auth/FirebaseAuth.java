/*
 * Stand-in for Firebase sign-in (com.google.firebase:firebase-auth), which no registry here serves:
 * anonymous users and users signed in with an e-mail and a password, kept in memory. An e-mail that
 * signs in again gets its own uid back, and only with the password it first signed in with. A new
 * e-mail signed in by an anonymous user keeps that user's uid, as linking the account would.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return FirebaseApp.getInstance().get(FirebaseAuth.class, FirebaseAuth::new);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        currentUser = new FirebaseUser(newUid(), null);
        return Tasks.forResult(new AuthResult());
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("An e-mail address and a password are needed."));
        }
        // Here an unknown e-mail makes a new account, even keeping an anonymous uid, where the
        // real sign-in fails for an account that was never created; real failures are Firebase
        // auth exceptions, not IllegalArgumentException.
        if (!accounts.containsKey(email)) {
            accounts.put(email, new FirebaseUser(currentUser != null && currentUser.isAnonymous() ? currentUser.getUid() : newUid(), email));
            passwords.put(email, password);
        } else if (!passwords.get(email).equals(password)) {
            return Tasks.forException(new IllegalArgumentException("The password is invalid."));
        }
        currentUser = accounts.get(email);
        return Tasks.forResult(new AuthResult());
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }
}
