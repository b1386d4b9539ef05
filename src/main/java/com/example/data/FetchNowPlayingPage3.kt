/*
 * Requests page 3 of "/movie/now_playing" by passing that page number to safePaged.
 */
package com.example.data

suspend fun TmdbRepository.fetchNowPlayingPage3() = safePaged("/movie/now_playing", 3)
