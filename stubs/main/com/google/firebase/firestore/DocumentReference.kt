// Stand-in for com.google.firebase.firestore.DocumentReference, written for this project (the real
// Firebase SDK is not available here). Writes go to the in-memory store and complete at once.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp

class DocumentReference internal constructor(
    val firestore: FirebaseFirestore,
    val path: String,
) {
    val id: String get() = path.substringAfterLast('/')

    val parent: CollectionReference get() = CollectionReference(firestore, path.substringBeforeLast('/'))

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/${collectionPath.trim('/')}")

    /** Replaces the whole document with [data] (a Map or an object with fields). */
    fun set(data: Any): Task<Void> = try {
        @Suppress("UNCHECKED_CAST")
        val stored = when (val normalized = normalizeValue(data, Timestamp.now())) {
            is Map<*, *> -> normalized as Map<String, Any?>
            else -> throw IllegalArgumentException("Document data must be a map or an object, got ${data.javaClass.name}")
        }
        firestore.write(parent.path, id, stored)
        Tasks.forResult(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun delete(): Task<Void> {
        firestore.write(parent.path, id, null)
        return Tasks.forResult(null)
    }

    override fun equals(other: Any?): Boolean = other is DocumentReference && other.firestore === firestore && other.path == path

    override fun hashCode(): Int = path.hashCode()

    override fun toString(): String = "DocumentReference($path)"
}
