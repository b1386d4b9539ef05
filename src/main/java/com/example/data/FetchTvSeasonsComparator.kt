/*
 * Builds a comparator that orders episode summaries by ascending episode number.
 */
package com.example.data

fun fetchTvSeasonsComparator(): Comparator<TmdbEpisodeSummary> {
  return compareBy<TmdbEpisodeSummary> { it.episodeNumber }
}
