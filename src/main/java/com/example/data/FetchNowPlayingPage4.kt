/*
 * Requests page 4 of the now-playing movies, the last numbered page here.
 */
package com.example.data

suspend fun TmdbRepository.fetchNowPlayingPage4() = safePaged("/movie/now_playing", 4)
