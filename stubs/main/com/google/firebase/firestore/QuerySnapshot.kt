// Stand-in for com.google.firebase.firestore.QuerySnapshot, written for this project (the real
// Firebase SDK is not available here). The documents a query matched, in query order.
package com.google.firebase.firestore

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) : Iterable<DocumentSnapshot> {
    val size: Int get() = documents.size

    val isEmpty: Boolean get() = documents.isEmpty()

    override fun iterator(): Iterator<DocumentSnapshot> = documents.iterator()

    fun <T> toObjects(clazz: Class<T>): List<T> = documents.map { it.toObject(clazz)!! }

    fun <T> toObjects(clazz: Class<T>, serverTimestampBehavior: DocumentSnapshot.ServerTimestampBehavior): List<T> =
        documents.map { it.toObject(clazz, serverTimestampBehavior)!! }
}
