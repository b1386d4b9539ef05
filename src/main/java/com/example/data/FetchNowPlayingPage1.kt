package com.example.data

// --- Pagination: pages 1 to 4 are fetched separately ---

suspend fun TmdbRepository.fetchNowPlayingPage1() = safePaged("/movie/now_playing", 1)
