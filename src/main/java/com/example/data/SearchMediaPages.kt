/*
 * Runs one page of multi search for a query; a thrown exception or null results both give an empty
 * list.
 */
package com.example.data

internal suspend fun searchMediaPages(
    repository: TmdbRepository,
    q: String,
    page: Int,
): List<TmdbMediaResult> = runCatching {
    repository.api.searchMulti(query = q, page = page)
}.getOrNull()?.results ?: emptyList()
