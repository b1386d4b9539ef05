/*
 * Turns a watchlist stream failure into one Error state for the collector. When a Firestore
 * exception appears anywhere in the cause chain, that exception is the one reported.
 */
package com.example.ui.viewmodel

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Normalizes Firestore-origin failures into one explicit stream state.
 * Cancellation coming only from local coroutine shutdown is not swallowed.
 */
internal class CloudWatchlistErrorHandler {
    suspend fun handle(
        collector: FlowCollector<WatchlistStreamState>,
        error: Throwable,
    ) {
        // Walks from the error through each nested cause and keeps the first Firestore exception
        // found.
        val firestoreError = generateSequence(error) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()
        // A plain cancellation is rethrown, while a cancellation that wraps a Firestore error
        // becomes an Error state.
        if (firestoreError == null && error is CancellationException) {
            throw error
        }
        val rootError = firestoreError ?: error
        Log.w("GlobalFlixVM", "Error observing watchlist", rootError)
        // A null message falls back to fixed text.
        val message = rootError.message ?: "Failed to load watchlist"
        collector.emit(WatchlistStreamState.Error(message))
    }
}
