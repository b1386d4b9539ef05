/*
 * What a failed Firestore call was doing, and the one place that reports such a failure with its
 * operation and document path. Callers decide themselves whether to rethrow or return a failure.
 */
package com.example.data

import android.util.Log

enum class OperationType { CREATE, DELETE, LIST }

internal fun handleFirestoreError(error: Exception, operation: OperationType, path: String) {
    Log.w("WatchlistRepository", "Firestore $operation failed at $path: ${error.message}", error)
}
