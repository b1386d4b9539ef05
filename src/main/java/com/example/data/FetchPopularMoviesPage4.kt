/*
 * Fetches page 4 of popular movies, the highest popular page requested here.
 */
package com.example.data

suspend fun TmdbRepository.fetchPopularMoviesPage4() = safePaged("/movie/popular", 4)
