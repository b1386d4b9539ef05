// Stand-in for com.google.firebase.firestore.DocumentSnapshot, written for this project (the real
// Firebase SDK is not available here). Server timestamps are already resolved when written, so the
// ServerTimestampBehavior argument changes nothing here.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    private val fields: Map<String, Any?>?,
) {
    enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

    val id: String get() = reference.id

    val data: Map<String, Any?>? get() = fields

    fun exists(): Boolean = fields != null

    /**
     * A field stored as null counts as absent here, whereas the SDK's contains reports true for a
     * field that exists with a null value.
     */
    fun contains(field: String): Boolean = fields != null && fieldValue(fields, field) != null

    fun get(field: String): Any? = fields?.let { fieldValue(it, field) }

    fun getString(field: String): String? = typed(field)

    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    fun getDouble(field: String): Double? = typed<Number>(field)?.toDouble()

    fun getBoolean(field: String): Boolean? = typed(field)

    fun getTimestamp(field: String): Timestamp? = typed(field)

    fun <T> toObject(clazz: Class<T>): T? = fields?.let { ObjectMapper.toObject(it, id, clazz) }

    @Suppress("UNUSED_PARAMETER")
    fun <T> toObject(clazz: Class<T>, serverTimestampBehavior: ServerTimestampBehavior): T? = toObject(clazz)

    private inline fun <reified T> typed(field: String): T? = when (val value = get(field)) {
        null -> null
        is T -> value
        else -> throw RuntimeException(
            "Field '$field' is not a ${T::class.java.simpleName} (found ${value.javaClass.simpleName})"
        )
    }

    override fun toString(): String = "DocumentSnapshot(${reference.path}, $fields)"
}
