/*
 * The two kinds of title, with the lowercase value that the catalogue API, the cache and the
 * watchlist documents use for each.
 */
package com.example.model

enum class MediaType(val apiValue: String) {
    MOVIE("movie"),
    TV("tv");

    companion object {
        /** Unknown or missing values read as a movie. */
        fun fromApi(value: String?): MediaType =
            entries.firstOrNull { it.apiValue.equals(value?.trim(), ignoreCase = true) } ?: MOVIE
    }
}
