// Stand-in for com.google.firebase.firestore.CollectionReference, written for this project (the real
// Firebase SDK is not available here). A query over every document of one collection path.
package com.google.firebase.firestore

import java.util.UUID

class CollectionReference internal constructor(
    firestore: FirebaseFirestore,
    val path: String,
) : Query(firestore, path, emptyList(), null) {
    init {
        require(path.isNotBlank() && path.split('/').size % 2 == 1) { "Invalid collection path: $path" }
    }

    val id: String get() = path.substringAfterLast('/')

    fun document(documentPath: String): DocumentReference {
        val full = "$path/${documentPath.trim('/')}"
        require(documentPath.isNotBlank() && full.split('/').size % 2 == 0) { "Invalid document path: $full" }
        return DocumentReference(firestore, full)
    }

    /** A reference with a new random id. */
    fun document(): DocumentReference = document(UUID.randomUUID().toString().replace("-", "").take(20))
}
