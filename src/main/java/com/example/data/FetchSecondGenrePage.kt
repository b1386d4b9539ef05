package com.example.data

// Fetch page 2 of movies for a genre via /discover/movie; null on any failure
suspend fun TmdbRepository.fetchSecondGenrePage(genreId: String): TmdbPagedResponse? =
    runCatching { api.discoverByGenre("/discover/movie", genreId, page = 2) }.getOrNull()
