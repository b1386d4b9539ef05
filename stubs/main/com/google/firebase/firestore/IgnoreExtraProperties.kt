// Stand-in for com.google.firebase.firestore.IgnoreExtraProperties, written for this project (the real Firebase SDK is not
// available here). Document keys with no matching field are always ignored by this stand-in.
package com.google.firebase.firestore

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class IgnoreExtraProperties
