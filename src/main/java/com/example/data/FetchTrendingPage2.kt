/*
 * Requests page 2 of weekly trending items through safePaged, returning its response-and-string
 * pair.
 */
package com.example.data

internal suspend fun fetchTrendingPage2(
    repository: TmdbRepository,
): Pair<TmdbPagedResponse?, String?> = repository.safePaged("/trending/all/week", 2)
