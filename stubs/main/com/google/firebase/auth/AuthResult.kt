// Stand-in for com.google.firebase.auth.AuthResult, written for this project (the real Firebase
// SDK is not available here). The outcome of a successful sign-in.
package com.google.firebase.auth

interface AuthResult {
    val user: FirebaseUser?
}

internal class SignedInResult(override val user: FirebaseUser?) : AuthResult
