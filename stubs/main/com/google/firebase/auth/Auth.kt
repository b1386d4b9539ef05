// Stand-in for the `Firebase.auth` extension of com.google.firebase.auth, written for this project
// (the real Firebase SDK is not available here).
package com.google.firebase.auth

import com.google.firebase.Firebase

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
