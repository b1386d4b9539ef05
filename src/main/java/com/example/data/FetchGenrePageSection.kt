/*
 * Fetches one page of genre discovery results by querying movies and TV in parallel child
 * coroutines of the caller's scope, then merging them into domain items. Each branch keeps only
 * playable releases and drops repeated ids.
 */
package com.example.data

import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.StreamingGenre
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.fetchGenrePageSection(
    type: MediaType?,
    genre: StreamingGenre,
    repository: TmdbRepository,
    page: Int
): List<MediaItem> {
    // A null type requests both kinds, and a kind whose id map has no entry for the genre sends
    // no request for that kind.
    val movieDeferred = if (type == null || type == MediaType.MOVIE)
        TmdbRepository.MOVIE_GENRE_IDS[genre]?.let { id ->
            async {
                // A failed request becomes an empty list instead of failing this branch.
                runCatching {
                    repository.api.discoverByGenre(endpoint = "/discover/movie", withGenres = id, page = page)
                }
                    .getOrNull()
                    ?.results.orEmpty()
                    .filter { repository.isPlayableRelease(it) }
                    .distinctBy { it.id }
                    .map { repository.toDomain(it, MediaType.MOVIE) }
            }
        } else null
    val tvDeferred = if (type == null || type == MediaType.TV)
        TmdbRepository.TV_GENRE_IDS[genre]?.let { id ->
            async {
                runCatching {
                    repository.api.discoverByGenre(endpoint = "/discover/tv", withGenres = id, page = page)
                }
                    .getOrNull()
                    ?.results.orEmpty()
                    .filter { repository.isPlayableRelease(it) }
                    .distinctBy { it.id }
                    .map { repository.toDomain(it, MediaType.TV) }
            }
        } else null

    // Movies come before TV, so when an id appears in both lists, the movie entry is kept.
    return (movieDeferred?.await().orEmpty() + tvDeferred?.await().orEmpty()).distinctBy { it.id }
}
