/*
 * Builds a comparator that orders episode summaries by ascending episode number.
 */
package com.example.data

fun fetchSeasonEpisodesComparator(): Comparator<TmdbEpisodeSummary> {
  return compareBy<TmdbEpisodeSummary> { it.episodeNumber }
}
