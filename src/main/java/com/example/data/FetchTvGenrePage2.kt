/*
 * Requests page 2 of TV discovery for one genre id; any exception thrown by the call yields null
 * instead.
 */
package com.example.data

internal suspend fun fetchTvGenrePage2(
    repository: TmdbRepository,
    genreId: String,
): TmdbPagedResponse? = runCatching {
    repository.api.discoverByGenre("/discover/tv", genreId, page = 2)
}.getOrNull()
