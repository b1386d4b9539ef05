/*
 * Fetches page 2 of the now-playing movie list through safePaged.
 */
package com.example.data

suspend fun TmdbRepository.fetchNowPlayingPage2() = safePaged("/movie/now_playing", 2)
