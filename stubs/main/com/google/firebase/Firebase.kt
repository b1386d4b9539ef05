// Stand-in for com.google.firebase.Firebase, written for this project (the real Firebase SDK is not
// available here). It only serves as the receiver of the `auth` and `firestore` extensions.
package com.google.firebase

object Firebase
