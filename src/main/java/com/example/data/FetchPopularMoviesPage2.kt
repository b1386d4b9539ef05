/*
 * Fetches page 2 of popular movies, reusing safePaged with page number 2.
 */
package com.example.data

suspend fun TmdbRepository.fetchPopularMoviesPage2() = safePaged("/movie/popular", 2)
