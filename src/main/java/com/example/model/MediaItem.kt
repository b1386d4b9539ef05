/*
 * Represents a playable movie or TV title and derives a genre list and an embed URL from its
 * fields. Genre matching goes through getResolvedGenres, so items that only have the single genre
 * string can still match. URL building first looks for a custom embed at the server index. It then
 * falls back to built-in hosts chosen by media type and index.
 */
package com.example.model

import com.example.core.R

/**
 * A media item (movie or TV show) that can be played through the embed servers
 * or through its own custom embed URLs.
 */
data class MediaItem(
    val id: String,                           // unique string ID
    val tmdbId: Long,                         // TMDB id
    val title: String,
    val type: MediaType,
    val posterUrl: String = "",
    val backdropUrl: String = "",
    val localPosterRes: Int = R.drawable.img_hero_nebula,
    val localBackdropRes: Int = R.drawable.img_hero_nebula,
    val rating: Double,
    val releaseYear: Int,
    val genre: String,
    val genres: List<String> = emptyList(),
    val qualityBadge: String = "4K",
    val runtimeLabel: String = "2h 14m",
    val description: String,
    val customEmbeds: List<CustomEmbed> = emptyList(),
    val seasons: List<SeasonInfo> = emptyList(),
    val isTrending: Boolean = false,
    val isFeatured: Boolean = false,
    val isNewRelease: Boolean = false
) {
    /**
     * Returns the resolved genre list.
     *
     * • If [genres] is populated, it is returned as is.
     * • Otherwise the [genre] string (e.g. "Sci‑Fi • Action") is split on
     *   common delimiters, trimmed, and blank parts are dropped.
     */
    fun getResolvedGenres(): List<String> =
        if (genres.isEmpty() && genre.isNotBlank()) {
            // Example: "Action/Adventure, Drama" splits to ["Action", "Adventure", "Drama"], and a
            // string of only delimiters yields an empty list.
            genre.split("•", ",", "/")
                .map { it.trim() }
                .filter { it.isNotBlank() }
        } else {
            // Reached when genres is non-empty, or when both fields are empty or blank, in which
            // case the result is an empty list.
            genres
        }

    /**
     * Returns true if this item belongs to the given [StreamingGenre].
     * Uses [getResolvedGenres] to support items that only
     * have the [genre] string field set.
     */
    fun matchesGenre(target: StreamingGenre): Boolean {
        // ALL is checked first, so it matches even items with no resolved genres.
        if (target == StreamingGenre.ALL) return true
        val resolvedGenres = getResolvedGenres()
        // Because contains also covers equality, any genre containing a keyword case-insensitively
        // matches, and an empty genre list returns false.
        return resolvedGenres.any { g ->
            target.keywords.any { kw ->
                g.equals(kw, ignoreCase = true) || g.contains(kw, ignoreCase = true)
            }
        }
    }

    /**
     * Build the embed URL for a given server index; indexes other than
     * 0 and 1 use the last server.
     */
    fun buildEmbedUrl(
        serverIndex: Int,
        season: Int = 1,
        episode: Int = 1
    ): String {
        // Custom embed overrides always win
        val customUrl = customEmbeds.getOrNull(serverIndex)?.url?.takeIf { it.isNotBlank() }
        // Custom embeds are matched by list position, so a missing entry or a blank URL falls
        // through to the built-in servers.
        if (customUrl != null) {
            // Example: template ".../{tmdb_id}/{season}/{episode}" with tmdbId 1399, season 2 and
            // episode 3 becomes ".../1399/2/3".
            return customUrl
                .replace("{tmdb_id}", tmdbId.toString())
                .replace("{season}", season.toString())
                .replace("{episode}", episode.toString())
        }

        val id = tmdbId
        // vidLink params: dark red/black theme, video icon, no internal title,
        // poster shown, no autoplay, next-episode button visible
        val vidLinkParams = "primaryColor=B20710&secondaryColor=170000&icons=vid&iconColor=B20710&title=false&poster=true&autoplay=false&nextbutton=true&player=jw"
        return when (type) {
            // Movie URLs ignore season and episode.
            MediaType.MOVIE -> when (serverIndex) {
                0 -> "https://vidlink.pro/movie/$id?$vidLinkParams"
                1 -> "https://vidsrc.sh/embed/movie/$id"
                else -> "https://multiembed.mov/?video_id=$id&tmdb=1"
            }
            MediaType.TV -> when (serverIndex) {
                0 -> "https://vidlink.pro/tv/$id/$season/$episode?$vidLinkParams"
                1 -> "https://vidsrc.sh/embed/tv/$id/$season/$episode"
                else -> "https://multiembed.mov/?video_id=$id&tmdb=1&s=$season&e=$episode"
            }
        }
    }
}
