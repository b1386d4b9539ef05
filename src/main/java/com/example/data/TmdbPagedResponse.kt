/*
 * Wraps a list of media results plus optional status_message and error strings, each defaulting
 * when absent.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TmdbPagedResponse(
    val results: List<TmdbMediaResult>? = emptyList(),
    @Json(name = "status_message") val statusMessage: String? = null,
    val error: String? = null
)
