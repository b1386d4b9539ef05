package com.example.model

/** Metadata for one season of a TV show. */
data class SeasonInfo(
    val seasonNumber: Int,
    val episodeCount: Int,
    val episodeTitles: List<String> = emptyList()
)
