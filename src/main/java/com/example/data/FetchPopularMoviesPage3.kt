/*
 * Requests page 3 of "/movie/popular" through the shared safePaged helper.
 */
package com.example.data

suspend fun TmdbRepository.fetchPopularMoviesPage3() = safePaged("/movie/popular", 3)
