/*
 * Declares a Retrofit client in which every call issues a GET to the same proxy path. The endpoint
 * query parameter names the TMDB path to forward, and the other arguments become query parameters.
 * Kotlin default arguments send language en-US and page 1 when callers omit them. Paged calls
 * decode into TmdbPagedResponse, while the details calls decode into their own response types.
 */
package com.example.data

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Methods that return a model directly throw on a non-2xx status. getPagedResponse returns the
 * Response wrapper instead, so callers can inspect the status code and error body themselves.
 */
interface TmdbProxyApi {

    /**
     * Generic GET passthrough
     *
     * Forwards the TMDB API path given in [endpoint] (e.g. "/movie/now_playing")
     * through the proxy function.
     */
    @GET("functions/v1/tmdb-proxy")
    suspend fun getPaged(
        @Query("endpoint") endpoint: String,
        @QueryMap params: Map<String, String> = emptyMap(),
        @Query("page") page: Int = 1,
        @Query("language") language: String = "en-US"
    ): TmdbPagedResponse

    /**
     * Raw-response variant of [getPaged].
     */
    @GET("functions/v1/tmdb-proxy")
    suspend fun getPagedResponse(
        @Query("endpoint") endpoint: String,
        @Query("language") language: String = "en-US",
        @Query("page") page: Int = 1
    ): Response<TmdbPagedResponse>

    /**
     * Discovers titles filtered by [withGenres].
     */
    @GET("functions/v1/tmdb-proxy")
    suspend fun discoverByGenre(
        @Query("endpoint") endpoint: String,
        @Query("with_genres") withGenres: String,
        @Query("sort_by") sortBy: String = "popularity.desc",
        @Query("language") language: String = "en-US",
        @Query("page") page: Int = 1
    ): TmdbPagedResponse

    /**
     * GET /search/multi?query={query}
     */
    @GET("functions/v1/tmdb-proxy")
    suspend fun searchMulti(
        @Query("endpoint") endpoint: String = "/search/multi",
        @Query("query") query: String,
        @Query("include_adult") includeAdult: Boolean = false,
        @Query("language") language: String = "en-US",
        @Query("page") page: Int = 1
    ): TmdbPagedResponse

    /**
     * Fetches TV show details.
     */
    @GET("functions/v1/tmdb-proxy")
    suspend fun getTvDetails(
        @Query("endpoint") endpoint: String,
        @Query("language") language: String = "en-US"
    ): TmdbTvDetailsResponse

    /**
     * Fetches specific season details and lists all episodes.
     */
    @GET("functions/v1/tmdb-proxy")
    suspend fun getSeasonDetails(
        @Query("endpoint") endpoint: String,
        @Query("language") language: String = "en-US"
    ): TmdbSeasonDetailsResponse
}
