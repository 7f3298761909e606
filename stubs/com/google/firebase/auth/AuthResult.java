/* Stand-in for Firebase sign-in's AuthResult: see FirebaseAuth in this folder. */
package com.google.firebase.auth;

/**
 * Carries nothing, unlike the real one, which gives the user.
 */
public class AuthResult {
}
