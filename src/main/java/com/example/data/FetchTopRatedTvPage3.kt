/*
 * Requests page 3 of top-rated TV through the repository's safePaged helper, returning its
 * response-and-string pair.
 */
package com.example.data

internal suspend fun fetchTopRatedTvPage3(
    repository: TmdbRepository,
): Pair<TmdbPagedResponse?, String?> = repository.safePaged("/tv/top_rated", 3)
