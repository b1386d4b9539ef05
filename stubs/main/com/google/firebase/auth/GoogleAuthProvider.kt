// Stand-in for com.google.firebase.auth.GoogleAuthProvider, written for this project (the real
// Firebase SDK is not available here). Wraps Google tokens into an AuthCredential.
package com.google.firebase.auth

object GoogleAuthProvider {
    const val PROVIDER_ID: String = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential(PROVIDER_ID, idToken, accessToken)
}
