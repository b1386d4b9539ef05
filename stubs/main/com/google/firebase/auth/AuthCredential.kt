// Stand-in for com.google.firebase.auth.AuthCredential, written for this project (the real
// Firebase SDK is not available here). Carries the tokens handed to signInWithCredential.
package com.google.firebase.auth

open class AuthCredential internal constructor(
    val provider: String,
    internal val idToken: String?,
    internal val accessToken: String?,
)
