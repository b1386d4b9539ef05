// Stand-in for com.google.firebase.auth.FirebaseUser, written for this project (the real Firebase
// SDK is not available here). Holds the profile read from the Google ID token at sign-in.
package com.google.firebase.auth

import android.net.Uri

open class FirebaseUser(
    open val uid: String,
    open val displayName: String? = null,
    open val email: String? = null,
    open val photoUrl: Uri? = null,
) {
    override fun toString(): String = "FirebaseUser(uid=$uid, email=$email)"
}
