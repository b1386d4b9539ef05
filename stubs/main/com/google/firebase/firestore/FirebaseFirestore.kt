// Stand-in for com.google.firebase.firestore.FirebaseFirestore, written for this project (the real
// Firebase SDK is not available here). Documents live in memory, one store per database id per
// process. Each collection path holds a MutableStateFlow of its documents (id -> field map), so
// every write is seen by all open snapshots() flows on that collection.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class FirebaseFirestore private constructor(val databaseId: String) {

    private val collections = ConcurrentHashMap<String, MutableStateFlow<Map<String, Map<String, Any?>>>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath.trim('/'))

    internal fun documentsOf(collectionPath: String): StateFlow<Map<String, Map<String, Any?>>> = flowOf(collectionPath)

    /** Stores [data] (already normalized) under [collectionPath]/[id]; null deletes the document. */
    internal fun write(collectionPath: String, id: String, data: Map<String, Any?>?) {
        flowOf(collectionPath).update { docs ->
            when {
                data != null -> docs + (id to data)
                id in docs -> docs - id
                else -> docs
            }
        }
    }

    internal fun read(collectionPath: String, id: String): Map<String, Any?>? = flowOf(collectionPath).value[id]

    private fun flowOf(collectionPath: String) = collections.getOrPut(collectionPath) { MutableStateFlow(emptyMap()) }

    companion object {
        private const val DEFAULT_DATABASE_ID = "(default)"
        private val instances = ConcurrentHashMap<String, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = getInstance(DEFAULT_DATABASE_ID)

        @JvmStatic
        fun getInstance(databaseId: String): FirebaseFirestore =
            instances.getOrPut(databaseId) { FirebaseFirestore(databaseId) }

        /** Test hook: forgets every document in every database. */
        internal fun resetForTests() {
            instances.values.forEach { it.collections.clear() }
        }
    }
}

/** Turns caller values into stored values: server timestamps resolved, integers as Long, objects as maps. */
internal fun normalizeValue(value: Any?, now: Timestamp): Any? = when (value) {
    null, is String, is Boolean, is Long, is Double, is Timestamp, is DocumentReference -> value
    is FieldValue -> now
    is Int -> value.toLong()
    is Short -> value.toLong()
    is Byte -> value.toLong()
    is Float -> value.toDouble()
    is Number -> value.toDouble()
    is java.util.Date -> Timestamp(value)
    is Enum<*> -> value.name
    is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to normalizeValue(v, now) }
    is Iterable<*> -> value.map { normalizeValue(it, now) }
    is Array<*> -> value.map { normalizeValue(it, now) }
    else -> ObjectMapper.toMap(value, now)
}
