/*
 * Requests page 1 of "/movie/popular", delegating the request to safePaged.
 */
package com.example.data

suspend fun TmdbRepository.fetchPopularMoviesPage1() = safePaged("/movie/popular", 1)
