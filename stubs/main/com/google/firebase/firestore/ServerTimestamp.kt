// Stand-in for com.google.firebase.firestore.ServerTimestamp, written for this project (the real Firebase SDK is not
// available here). Marks a Timestamp field that is filled with the write time when it is null.
package com.google.firebase.firestore

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class ServerTimestamp
