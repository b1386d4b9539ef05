/*
 * Requests page 1 of TV discovery for one genre id; any exception thrown by the call yields null
 * instead.
 */
package com.example.data

internal suspend fun fetchTvGenrePage1(
    repository: TmdbRepository,
    genreId: String,
): TmdbPagedResponse? = runCatching {
    repository.api.discoverByGenre("/discover/tv", genreId, page = 1)
}.getOrNull()
