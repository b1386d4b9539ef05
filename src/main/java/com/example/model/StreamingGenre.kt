/*
 * Declares a fixed set of genre filters, each pairing a user-facing label with the genre names it
 * groups. The sets overlap, so one genre name can belong to more than one filter.
 */
package com.example.model

/**
 * Genre filter options, each with a display label and the genre names it covers.
 * "All" has an empty keyword set.
 */
enum class StreamingGenre(val label: String, val keywords: Set<String>) {
    ALL("All Genres", emptySet()),
    /**
     * Some sets list the combined label, such as "Action & Adventure", as well as the separate
     * names it joins.
     */
    ACTION(
        "Action & Adventure",
        setOf("Action", "Adventure", "Action & Adventure", "War", "Disaster")
    ),
    SCI_FI(
        "Sci-Fi & Fantasy",
        setOf("Sci-Fi", "Fantasy", "Sci-Fi & Fantasy", "Space Opera", "IMAX Epic")
    ),
    THRILLER(
        "Thriller & Crime",
        setOf("Thriller", "Crime", "Mystery", "Cyber Noir", "Neo-Noir", "Tech Thriller", "Crime Drama", "Historical Thriller")
    ),
    DRAMA(
        "Drama",
        setOf("Drama", "Prestige Drama", "History", "War & Politics")
    ),
    COMEDY(
        "Comedy",
        setOf("Comedy")
    ),
    /**
     * "Mystery" is also in THRILLER's set, so a Mystery title fits both filters.
     */
    HORROR(
        "Horror & Mystery",
        setOf("Horror", "Mystery", "Supernatural")
    ),
    ANIMATION(
        "Animation & Family",
        setOf("Animation", "Family")
    ),
    ROMANCE(
        "Romance",
        setOf("Romance")
    ),
    DOCUMENTARY(
        "Documentary",
        setOf("Documentary")
    )
}
