// Stand-in for com.google.firebase.firestore.DocumentId, written for this project (the real Firebase SDK is not
// available here). Marks the field that receives the document id when mapping.
package com.google.firebase.firestore

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class DocumentId
