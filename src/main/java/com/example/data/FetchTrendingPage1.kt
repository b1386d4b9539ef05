/*
 * Requests page 1 of weekly trending items through safePaged, returning its response-and-string
 * pair.
 */
package com.example.data

internal suspend fun fetchTrendingPage1(
    repository: TmdbRepository,
): Pair<TmdbPagedResponse?, String?> = repository.safePaged("/trending/all/week", 1)
