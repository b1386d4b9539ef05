// Part of the stand-in for com.google.firebase.firestore, written for this project (the real Firebase
// SDK is not available here). Maps documents to and from plain classes with Java reflection: the
// class needs a no-arg constructor (a Kotlin data class whose parameters all have defaults has
// one); fields are filled by name, the @DocumentId field gets the document id, and document keys
// with no matching field are ignored.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Date

internal object ObjectMapper {

    private fun fieldsOf(clazz: Class<*>): List<Field> =
        generateSequence(clazz) { it.superclass }
            .takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
            .onEach { it.isAccessible = true }
            .toList()

    fun <T> toObject(data: Map<String, Any?>, documentId: String?, clazz: Class<T>): T {
        val constructor = try {
            clazz.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Could not deserialize object. Class ${clazz.name} does not define a no-argument constructor.", e)
        }
        constructor.isAccessible = true
        val instance = constructor.newInstance()
        for (field in fieldsOf(clazz)) {
            if (field.isAnnotationPresent(DocumentId::class.java)) {
                if (documentId != null && field.type == String::class.java) field.set(instance, documentId)
                continue
            }
            if (!data.containsKey(field.name)) continue
            val value = data[field.name] ?: if (field.type.isPrimitive) continue else null
            field.set(instance, convert(value, field.type, field.name))
        }
        return instance
    }

    @Suppress("UNCHECKED_CAST")
    private fun convert(value: Any?, type: Class<*>, name: String): Any? {
        if (value == null) return null
        fun mismatch(): Nothing =
            throw RuntimeException("Could not deserialize object. Failed to convert value of type ${value.javaClass.name} to ${type.name} (found in field '$name')")
        return when (type) {
            String::class.java -> value as? String ?: mismatch()
            java.lang.Long.TYPE, java.lang.Long::class.java -> (value as? Number ?: mismatch()).toLong()
            java.lang.Integer.TYPE, java.lang.Integer::class.java -> (value as? Number ?: mismatch()).toInt()
            java.lang.Double.TYPE, java.lang.Double::class.java -> (value as? Number ?: mismatch()).toDouble()
            java.lang.Float.TYPE, java.lang.Float::class.java -> (value as? Number ?: mismatch()).toFloat()
            java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> value as? Boolean ?: mismatch()
            Timestamp::class.java -> value as? Timestamp ?: mismatch()
            Date::class.java -> (value as? Timestamp ?: mismatch()).toDate()
            else -> when {
                type.isInstance(value) -> value
                type.isEnum && value is String ->
                    type.enumConstants.firstOrNull { (it as Enum<*>).name == value } ?: mismatch()
                value is Map<*, *> -> toObject(value as Map<String, Any?>, null, type)
                else -> mismatch()
            }
        }
    }

    /** Reads an object's fields into a document map; a null @ServerTimestamp field gets [now]. */
    fun toMap(obj: Any, now: Timestamp): Map<String, Any?> =
        fieldsOf(obj.javaClass)
            .filter { !it.isAnnotationPresent(DocumentId::class.java) }
            .associate { field ->
                val raw = field.get(obj)
                field.name to if (raw == null && field.isAnnotationPresent(ServerTimestamp::class.java)) now else normalizeValue(raw, now)
            }
}
