// Stand-in for com.google.firebase.firestore.Query, written for this project (the real Firebase SDK
// is not available here). Sorts by the orderBy fields (nulls last; then booleans, numbers,
// Timestamps, strings) with the document id as the final tie-break, and applies limit.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

open class Query internal constructor(
    val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val orderings: List<Pair<String, Direction>>,
    private val limitCount: Long?,
) {
    enum class Direction { ASCENDING, DESCENDING }

    @JvmOverloads
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(firestore, collectionPath, orderings + (field to direction), limitCount)

    fun limit(limit: Long): Query {
        require(limit > 0) { "Invalid Query. Query limit ($limit) is invalid. Limit must be positive." }
        return Query(firestore, collectionPath, orderings, limit)
    }

    /** Builds the snapshot this query gives over the given documents of its collection. */
    internal fun snapshotOf(docs: Map<String, Map<String, Any?>>): QuerySnapshot {
        var comparator: Comparator<Map.Entry<String, Map<String, Any?>>> = Comparator { _, _ -> 0 }
        for ((field, direction) in orderings) {
            comparator = comparator.then { a, b ->
                val va = fieldValue(a.value, field)
                val vb = fieldValue(b.value, field)
                when {
                    va == null && vb == null -> 0
                    va == null -> 1
                    vb == null -> -1
                    else -> compareValues(va, vb).let { if (direction == Direction.DESCENDING) -it else it }
                }
            }
        }
        comparator = comparator.then { a, b -> a.key.compareTo(b.key) }
        val sorted = docs.entries.sortedWith(comparator)
        val limited = limitCount?.let { sorted.take(it.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()) } ?: sorted
        val collection = CollectionReference(firestore, collectionPath)
        return QuerySnapshot(limited.map { DocumentSnapshot(collection.document(it.key), it.value) })
    }

    private fun rank(v: Any): Int = when (v) {
        is Boolean -> 0
        is Number -> 1
        is Timestamp -> 2
        is String -> 3
        else -> 4
    }

    private fun compareValues(a: Any, b: Any): Int {
        val ra = rank(a)
        val rb = rank(b)
        if (ra != rb) return ra.compareTo(rb)
        return when (a) {
            is Boolean -> a.compareTo(b as Boolean)
            is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
            is Number -> a.toDouble().compareTo((b as Number).toDouble())
            is Timestamp -> a.compareTo(b as Timestamp)
            is String -> a.compareTo(b as String)
            else -> a.toString().compareTo(b.toString())
        }
    }
}

/** Reads a possibly dotted field path ("a.b") out of a document map. */
internal fun fieldValue(data: Map<String, Any?>, field: String): Any? {
    if (data.containsKey(field)) return data[field]
    var current: Any? = data
    for (part in field.split('.')) {
        current = (current as? Map<*, *>)?.get(part) ?: return null
    }
    return current
}
