/*
 * Fetches page one of movie discovery for a genre, returning null on failure.
 */
package com.example.data

internal suspend fun TmdbRepository.fetchFirstGenrePage(genreId: String): TmdbPagedResponse? =
    runCatching {
        api.discoverByGenre(endpoint = "/discover/movie", withGenres = genreId, page = 1)
    }.getOrNull()
