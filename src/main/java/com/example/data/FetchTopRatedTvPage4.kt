/*
 * Requests page 4 of top-rated TV through safePaged and returns its response-and-string pair.
 */
package com.example.data

internal suspend fun fetchTopRatedTvPage4(
    repository: TmdbRepository,
): Pair<TmdbPagedResponse?, String?> = repository.safePaged("/tv/top_rated", 4)
