package com.google.firebase.auth;

/** Stand-in for Firebase Auth's user (a sign-in service, not rebuilt here). */
public class FirebaseUser {

    FirebaseUser() {
    }
}
