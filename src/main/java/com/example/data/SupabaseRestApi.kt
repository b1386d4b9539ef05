/*
 * Retrofit call that reads media rows from Supabase's REST interface into SupabaseMediaDto items.
 */
package com.example.data

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface SupabaseRestApi {
    /**
     * By default the rows are sorted by rating, highest first.
     */
    @GET("rest/v1/media")
    suspend fun fetchMediaCatalog(
        @Header("apikey") apiKey: String,
        @Header("Authorization") bearer: String? = null,
        @Query("select") select: String = "*",
        @Query("order") order: String = "rating.desc",
    ): List<SupabaseMediaDto>
}
