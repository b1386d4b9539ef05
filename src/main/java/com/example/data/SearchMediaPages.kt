/*
 * Runs one page of multi search for a query; a thrown exception or null results both give an empty
 * list.
 */
package com.example.data

import com.example.model.MediaItem
import com.example.model.MediaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

internal suspend fun searchMediaPage(
    repository: TmdbRepository,
    q: String,
    page: Int,
): List<TmdbMediaResult> = runCatching {
    repository.api.searchMulti(query = q, page = page)
}.getOrNull()?.results ?: emptyList()

/*
 * Searches several result pages concurrently and merges them into one ordered, de-duplicated
 * domain list.
 */
// Fetches search pages 1..4 in parallel, then keeps only movie/tv results,
// distinct by (mediaType, id), and maps them through toDomain(item, type).
suspend fun CoroutineScope.searchMediaPages(
    repository: TmdbRepository,
    q: String,
): List<MediaItem> = supervisorScope {
    // supervisorScope keeps one failed page from cancelling its siblings, but awaiting that page
    // rethrows its error.
    val pageJobs: List<Deferred<List<TmdbMediaResult>>> = (1..4).map { p ->
        async { searchMediaPage(repository, q, p) }
    }
    // Awaiting in list order keeps page 1 results first.
    val results = pageJobs.flatMap { it.await() }
    val filtered = results.filter { it.mediaType == "movie" || it.mediaType == "tv" }
    // distinctBy keeps the first occurrence, and the key keeps "movie-10" and "tv-10" as separate
    // items.
    filtered.distinctBy { "${it.mediaType}-${it.id}" }.map { raw ->
        val type = if (raw.mediaType == "tv") MediaType.TV else MediaType.MOVIE
        repository.toDomain(raw, type)
    }
}
