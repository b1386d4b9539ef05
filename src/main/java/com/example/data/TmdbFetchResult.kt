/*
 * Outcome of a catalog fetch: a loaded bundle or a failure reason.
 */
package com.example.data

sealed interface TmdbFetchResult {
    data class Success(val bundle: TmdbCatalogBundle) : TmdbFetchResult
    data class Failure(val reason: String) : TmdbFetchResult
}
