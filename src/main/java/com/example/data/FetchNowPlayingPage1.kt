/*
 * Fetches page 1 of the now-playing movie list through safePaged; pages 1 to 4 each have their
 * own helper.
 */
package com.example.data

suspend fun TmdbRepository.fetchNowPlayingPage1() = safePaged("/movie/now_playing", 1)
