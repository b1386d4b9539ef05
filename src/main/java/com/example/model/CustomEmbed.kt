/*
 * Holds an embed's server, URL and quality, mapped to same-named JSON keys with defaults.
 */
package com.example.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CustomEmbed(
    @Json(name = "server") val server: String = "",
    @Json(name = "url") val url: String = "",
    @Json(name = "quality") val quality: String = "HD"
)
