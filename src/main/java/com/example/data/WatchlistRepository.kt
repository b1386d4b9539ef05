/*
 * Reads and writes a signed-in user's watchlist and watch-progress documents in Firestore under
 * users/{uid}. The two observe methods return cold flows that, once collected, confirm the
 * signed-in user matches the requested id and then stream collection snapshots mapped to model
 * lists. The two write methods clean a MediaItem into a map of trimmed and clamped fields, then
 * set or delete one document and report the outcome as a Result. Every operation re-reads the
 * current Firebase Auth user at call time, so a sign-out or account switch between calls makes it
 * fail instead of touching another user's path.
 */
package com.example.data

import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.WatchlistItem
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

class WatchlistRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth = Firebase.auth,
) {
    /**
     * With nobody signed in, error() throws IllegalStateException. The write methods catch it and
     * return Result.failure; the flows throw it to the collector.
     */
    private fun requireUserId(): String =
        auth.currentUser?.uid
            ?: error("User must be signed in with Google before accessing watchlist.")

    /**
     * The body runs only on collection, so the auth check happens for each collector rather than
     * when the flow is built. With ESTIMATE, server timestamps that are still pending get a local
     * estimate, so a just-written createdAt or updatedAt is not null in the first snapshot.
     */
    fun observeWatchlist(userId: String): Flow<List<WatchlistItem>> = flow {
        val authenticatedUserId = requireUserId()
        check(authenticatedUserId == userId) { "Authenticated user mismatch for watchlist observation." }
        val path = "users/$authenticatedUserId/watchlist"
        emitAll(
            db.collection("users").document(authenticatedUserId).collection("watchlist").snapshots()
                .map { snapshot ->
                    snapshot.toObjects(WatchlistItem::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                }
                .catch { error ->
                    val firestoreError = generateSequence<Throwable>(error) { it.cause }.filterIsInstance<FirebaseFirestoreException>().firstOrNull()
                    // The cause chain is searched for a Firestore exception that may be wrapped. A
                    // cancellation with no Firestore cause is rethrown without reporting, so
                    // stopping the collector is not logged as a failure.
                    if (firestoreError == null && error is CancellationException) {
                        throw error
                    }
                    // A Throwable that is not an Exception and has no Firestore cause gives null
                    // here. It is then rethrown without being reported.
                    val exceptionToLog = firestoreError ?: (error as? Exception)
                    // Only report while the same user is still signed in.
                    if (exceptionToLog != null && auth.currentUser?.uid == authenticatedUserId) {
                        handleFirestoreError(exceptionToLog, OperationType.LIST, path)
                    }
                    // Rethrowing ends the flow and passes the failure to the collector, whether or
                    // not it was reported.
                    throw error
                }
        )
    }

    /** Returns the new saved state of the item. */
    suspend fun toggleWatchlist(userId: String, media: MediaItem, currentlySaved: Boolean): Result<Boolean> {
        // Every character other than letters, digits, underscore and hyphen becomes an underscore,
        // and the result is capped at 128 characters, so it forms one path segment. For example,
        // "tv/1399" becomes "tv_1399". An empty id stays empty and is rejected by the require
        // below.
        val safeMediaId = media.id.replace(Regex("[^a-zA-Z0-9_\\-]"), "_").take(128)
        // This path is built from the caller's userId before the auth check and is used only when
        // reporting errors.
        val path = "users/$userId/watchlist/$safeMediaId"
        return try {
            val authenticatedUserId = requireUserId()
            check(authenticatedUserId == userId) { "Signed-in user changed; refusing cross-user write." }
            require(safeMediaId.isNotBlank()) { "Media ID must not be blank" }
            val docRef = db.collection("users").document(authenticatedUserId).collection("watchlist").document(safeMediaId)
            // The document is not read first. Whether to delete or set depends on the flag alone,
            // and the returned Boolean is the new state: false after a delete, true after a set.
            if (currentlySaved) {
                docRef.delete().await()
                Result.success(false)
            } else {
                // The title is trimmed and then cut to 200 characters, and a blank result becomes
                // "Untitled". A rating of 12.5 is stored as 10.0, and a releaseYear of 1850 is
                // stored as 1900L.
                val safeTitle = media.title.trim().take(200).ifBlank { "Untitled" }
                val safeRating = media.rating.coerceIn(0.0, 10.0)
                val safeYear = media.releaseYear.coerceIn(1900, 2100).toLong()
                val safeGenre = media.genre.take(120)
                val safePoster = media.posterUrl.take(1000)

                val payload = mapOf(
                    "userId" to authenticatedUserId,
                    "mediaId" to safeMediaId,
                    "tmdbId" to media.tmdbId.coerceAtLeast(0L),
                    "title" to safeTitle,
                    "mediaType" to media.type.apiValue,
                    "posterUrl" to safePoster,
                    "rating" to safeRating,
                    "releaseYear" to safeYear,
                    "genre" to safeGenre,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp(),
                )
                // set replaces any existing document, so saving again resets createdAt to a new
                // server timestamp.
                docRef.set(payload).await()
                Result.success(true)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The operation type reported follows the same flag that chose between delete and set.
            handleFirestoreError(e, if (currentlySaved) OperationType.DELETE else OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    /**
     * Gives the 25 most recent entries, newest watchedAt first, as WatchedProgress. Each snapshot
     * rebuilds the whole list.
     */
    fun observeWatched(userId: String): Flow<List<WatchedProgress>> = flow {
        val authenticatedUserId = requireUserId()
        check(authenticatedUserId == userId) { "Authenticated user mismatch for watched observation." }
        val path = "users/$authenticatedUserId/watched"
        emitAll(
            db.collection("users").document(authenticatedUserId).collection("watched")
                .orderBy("watchedAt", Query.Direction.DESCENDING)
                .limit(25)
                .snapshots()
                .map { snapshot ->
                    snapshot.documents.mapNotNull { doc ->
                        val mediaId = doc.getString("mediaId") ?: return@mapNotNull null
                        // A document without mediaId is dropped. For the other fields, a missing
                        // value gets a default instead of skipping the document.
                        val title = doc.getString("title") ?: "Untitled"
                        val posterUrl = doc.getString("posterUrl") ?: ""
                        // Defaults used: mediaType "movie", releaseYear 2024, genre "Drama", and 0
                        // for numbers. The backdrop falls back to the poster and the description
                        // repeats the title. Season and episode are at least 1, and a missing watchedAt
                        // gives 0 ms.
                        WatchedProgress(
                            media = MediaItem(
                                id = mediaId,
                                tmdbId = doc.getLong("tmdbId") ?: 0L,
                                title = title,
                                type = MediaType.fromApi(doc.getString("mediaType") ?: "movie"),
                                posterUrl = posterUrl,
                                backdropUrl = (doc.getString("backdropUrl") ?: "").ifBlank { posterUrl },
                                rating = doc.getDouble("rating") ?: 0.0,
                                releaseYear = (doc.getLong("releaseYear") ?: 2024L).toInt(),
                                genre = doc.getString("genre") ?: "Drama",
                                description = title,
                            ),
                            positionMs = (doc.getLong("positionMs") ?: 0L).coerceAtLeast(0L),
                            durationMs = (doc.getLong("durationMs") ?: 0L).coerceAtLeast(0L),
                            season = (doc.getLong("season") ?: 1L).toInt().coerceAtLeast(1),
                            episode = (doc.getLong("episode") ?: 1L).toInt().coerceAtLeast(1),
                            watchedAtMs = doc.getTimestamp("watchedAt")?.toDate()?.time ?: 0L,
                        )
                    }
                }
                .catch { error ->
                    val firestoreError = generateSequence<Throwable>(error) { it.cause }.filterIsInstance<FirebaseFirestoreException>().firstOrNull()
                    // The same error handling as observeWatchlist: cancellation is rethrown
                    // untouched and other failures are reported only for the same signed-in user.
                    if (firestoreError == null && error is CancellationException) {
                        throw error
                    }
                    val exceptionToLog = firestoreError ?: (error as? Exception)
                    // Only report while the same user is still signed in.
                    if (exceptionToLog != null && auth.currentUser?.uid == authenticatedUserId) {
                        handleFirestoreError(exceptionToLog, OperationType.LIST, path)
                    }
                    throw error
                }
        )
    }

    /**
     * Keeps one watched document per cleaned media id. The arguments are clamped: negative
     * position and duration become 0, and season and episode become at least 1.
     */
    suspend fun recordWatchedProgress(
        userId: String,
        media: MediaItem,
        positionMs: Long = 0L,
        durationMs: Long = 0L,
        season: Int = 1,
        episode: Int = 1,
    ): Result<Unit> {
        val safeMediaId = media.id.replace(Regex("[^a-zA-Z0-9_\\-]"), "_").take(128)
        val path = "users/$userId/watched/$safeMediaId"
        return try {
            val authenticatedUserId = requireUserId()
            check(authenticatedUserId == userId) { "Signed-in user changed; refusing cross-user write." }
            require(safeMediaId.isNotBlank()) { "Media ID must not be blank" }
            val docRef = db.collection("users").document(authenticatedUserId).collection("watched").document(safeMediaId)
            // Uses the same title cleaning as toggleWatchlist. In the payload, a blank backdrop
            // falls back to the poster URL before being cut to 1000 characters.
            val safeTitle = media.title.trim().take(200).ifBlank { "Untitled" }

            val payload = mapOf(
                "userId" to authenticatedUserId,
                "mediaId" to safeMediaId,
                "tmdbId" to media.tmdbId.coerceAtLeast(0L),
                "title" to safeTitle,
                "mediaType" to media.type.apiValue,
                "posterUrl" to media.posterUrl.take(1000),
                "backdropUrl" to media.backdropUrl.ifBlank { media.posterUrl }.take(1000),
                "rating" to media.rating.coerceIn(0.0, 10.0),
                "releaseYear" to media.releaseYear.coerceIn(1900, 2100).toLong(),
                "genre" to media.genre.take(120),
                "positionMs" to positionMs.coerceAtLeast(0L),
                "durationMs" to durationMs.coerceAtLeast(0L),
                "season" to season.coerceAtLeast(1),
                "episode" to episode.coerceAtLeast(1),
                "watchedAt" to FieldValue.serverTimestamp(),
            )

            // set overwrites earlier progress completely, so only the latest position is kept. The
            // new server watchedAt puts the entry first in observeWatched.
            docRef.set(payload).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Every failure, including the auth and id checks, is reported as CREATE with the
            // caller-based path and then returned as Result.failure.
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }
}
