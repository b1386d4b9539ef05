/*
 * Holds the browse screen's immutable state and derives every list the UI shows from it: the hero
 * item, search results, genre chips and the row sections for each tab. Each derived value is a
 * getter that is recomputed on every read. Getters prefer live lists and fall back to filtered or
 * sorted slices of allMedia when a live list is empty. The section builders pass one mutable
 * usedIds set through their rows in order, and the prioritizeFresh helpers move items already
 * shown higher up to the back of later rows. To change anything, copy the state; no field is
 * mutated here.
 */
package com.example.ui.viewmodel

import com.example.data.CatalogDataSource
import com.example.data.FallbackCatalog
import com.example.data.WatchedProgress
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.StreamingGenre

/**
 * Defaults describe a fresh screen: the fallback catalog with no live lists, the HOME tab, the ALL
 * genre, an empty query and an empty watchlist. Every derived getter can therefore run before any
 * load has happened.
 */
data class GlobalFlixUiState(
    val allMedia: List<MediaItem> = FallbackCatalog.items,
    val liveTrending: List<MediaItem> = emptyList(),
    val liveTopMovies: List<MediaItem> = emptyList(),
    val livePopularMovies: List<MediaItem> = emptyList(),
    val liveNowPlayingMovies: List<MediaItem> = emptyList(),
    val livePopularTv: List<MediaItem> = emptyList(),
    val liveTopRatedTv: List<MediaItem> = emptyList(),
    /** Live results keyed by genre. */
    val liveGenreMovies: Map<StreamingGenre, List<MediaItem>> = emptyMap(),
    val liveGenreTv: Map<StreamingGenre, List<MediaItem>> = emptyMap(),
    /** Live search hits; preferred over local matching when non-empty. */
    val liveSearchResults: List<MediaItem> = emptyList(),
    val isSearchingLive: Boolean = false,
    val selectedCategory: NavCategory = NavCategory.HOME,
    val selectedGenre: StreamingGenre = StreamingGenre.ALL,
    val searchQuery: String = "",
    val watchlistIds: Set<String> = emptySet(),
    val catalogSource: CatalogDataSource = CatalogDataSource.PREVIEW_FALLBACK,
    val catalogNotice: String? = null,
    val noticeDismissed: Boolean = false,
    val isRefreshingCatalog: Boolean = false,
    val isLoadingMore: Boolean = false,
    val exhaustedSections: Set<String> = emptySet(),
    val snackbarMessage: String? = null,
    val watchedProgress: List<WatchedProgress> = emptyList(),
    val isSignedIn: Boolean = false
) {
    /**
     * Continue-watching items come only from watchedProgress and only while signed in. When signed
     * out this is empty even if progress is still held, which removes every Continue Watching row
     * below.
     */
    val watchedItems: List<MediaItem>
        get() = if (isSignedIn) watchedProgress.map { it.media } else emptyList()

    /**
     * This getter and the one below filter allMedia anew on each read, and many other getters call
     * them. A caller that reads them in a loop pays for the filter each time.
     */
    val allMovies: List<MediaItem>
        get() = allMedia.filter { it.type == MediaType.MOVIE }

    val allTvShows: List<MediaItem>
        get() = allMedia.filter { it.type == MediaType.TV }

    /** Hero item from the active tab, narrowed to the selected genre when one is set. */
    val heroItem: MediaItem?
        get() {
            // MOVIES falls back to top-rated movies when the popular list is empty, TV_SHOWS uses
            // popular series only, and HOME and MY_LIST share the trending pool.
            val basePool = when (selectedCategory) {
                NavCategory.MOVIES -> popularMovies.ifEmpty { topRatedMovies }
                NavCategory.TV_SHOWS -> popularTvSeries
                NavCategory.HOME, NavCategory.MY_LIST -> trendingItems.ifEmpty { allMedia }
            }
            val genrePool = if (selectedGenre == StreamingGenre.ALL) {
                basePool
            } else {
                // When no item in the tab's pool matches the genre, the search widens to the whole
                // local catalog of the tab's type. A live popular list with no match for the
                // selected genre can still yield a hero from allMovies.
                basePool.filter { it.matchesGenre(selectedGenre) }.ifEmpty {
                    when (selectedCategory) {
                        NavCategory.MOVIES -> allMovies.filter { it.matchesGenre(selectedGenre) }
                        NavCategory.TV_SHOWS -> allTvShows.filter { it.matchesGenre(selectedGenre) }
                        else -> allMedia.filter { it.matchesGenre(selectedGenre) }
                    }
                }
            }
            // Picks the first featured item, then the first item of any kind. If the genre pool is
            // empty, the result comes from the unfiltered base pool, so the hero may not match the
            // selected genre. The result is null only when the base pool is empty.
            return genrePool.firstOrNull { it.isFeatured }
                ?: genrePool.firstOrNull()
                ?: basePool.firstOrNull()
        }

    /**
     * Prefers live search hits; otherwise matches title, genre or release year
     * in the loaded catalog.
     */
    val filteredSearchResults: List<MediaItem>
        get() {
            // A blank or whitespace-only query returns no results rather than the whole catalog.
            val q = searchQuery.trim()
            if (q.isEmpty()) return emptyList()
            // Any live hit replaces local matching entirely, and live hits are returned as they
            // are, without the title, genre and year filter below.
            if (liveSearchResults.isNotEmpty()) {
                return liveSearchResults
            }
            // Title and genre ignore case. The year is matched by substring, so a query of "20"
            // matches every item whose release year contains those two digits.
            return allMedia.filter { item ->
                item.title.contains(q, ignoreCase = true) ||
                    item.genre.contains(q, ignoreCase = true) ||
                    item.releaseYear.toString().contains(q)
            }
        }

    /**
     * Three tiers: live trending, then items flagged trending locally, then the first 10 catalog
     * items. The row is non-empty whenever allMedia is non-empty.
     */
    val trendingItems: List<MediaItem>
        get() = liveTrending.ifEmpty {
            allMedia.filter { it.isTrending }.ifEmpty { allMedia.take(10) }
        }

    /**
     * The local fallback sorts by rating, highest first. The sort is stable, so equal ratings keep
     * their catalog order.
     */
    val topRatedMovies: List<MediaItem>
        get() = liveTopMovies.ifEmpty {
            allMovies.sortedByDescending { it.rating }
        }

    val popularMovies: List<MediaItem>
        get() = livePopularMovies.ifEmpty { allMovies }

    /**
     * The local fallback keeps movies that are flagged trending or that were released at or after
     * a fixed release-year cutoff.
     */
    val nowPlayingMovies: List<MediaItem>
        get() = liveNowPlayingMovies.ifEmpty {
            allMovies.filter { it.isTrending || it.releaseYear >= 2024 }
        }

    val popularTvSeries: List<MediaItem>
        get() = livePopularTv.ifEmpty {
            allTvShows
        }

    val topRatedTvSeries: List<MediaItem>
        get() = liveTopRatedTv.ifEmpty {
            allTvShows.sortedByDescending { it.rating }
        }

    /**
     * Keeps catalog order, not the order in which ids were added. Ids in watchlistIds that have no
     * loaded item are left out without notice.
     */
    val myListItems: List<MediaItem>
        get() = allMedia.filter { it.id in watchlistIds }

    /** Collection pool for the active tab + genre. */
    val activeGenreItems: List<MediaItem>
        get() {
            // distinctBy keeps the first item for each id, so duplicate catalog entries collapse
            // before genre filtering.
            val base = when (selectedCategory) {
                NavCategory.MOVIES -> allMovies
                NavCategory.TV_SHOWS -> allTvShows
                NavCategory.MY_LIST -> myListItems
                NavCategory.HOME -> allMedia
            }.distinctBy { it.id }
            if (selectedGenre == StreamingGenre.ALL) return base
            // MY_LIST takes no live genre results, so picking a genre there only narrows the saved
            // items.
            val discovered = when (selectedCategory) {
                NavCategory.MOVIES -> liveGenreMovies[selectedGenre].orEmpty()
                NavCategory.TV_SHOWS -> liveGenreTv[selectedGenre].orEmpty()
                // HOME alternates live movie and TV results so that neither type fills the front
                // of the list.
                NavCategory.HOME -> interleaveLists(
                    liveGenreMovies[selectedGenre].orEmpty(),
                    liveGenreTv[selectedGenre].orEmpty()
                )
                NavCategory.MY_LIST -> emptyList()
            }
            // Live results come first, so when an id is both live and local, distinctBy keeps the
            // live copy. Local matches follow in their base order.
            return (discovered + base.filter { it.matchesGenre(selectedGenre) })
                .distinctBy { it.id }
        }

    /**
     * Genres with live or local items for the active tab; ALL is always included.
     */
    val availableGenres: List<StreamingGenre>
        get() {
            // Unlike in activeGenreItems, this base is not deduplicated. That does not change
            // which genres qualify, because only the existence of a match is tested.
            val base = when (selectedCategory) {
                NavCategory.MOVIES -> allMovies
                NavCategory.TV_SHOWS -> allTvShows
                NavCategory.MY_LIST -> myListItems
                NavCategory.HOME -> allMedia
            }
            // A genre qualifies if it is ALL, matches any local item in the tab, or has non-empty
            // live results for the tab. Chips keep the declaration order of
            // StreamingGenre.entries.
            val available = StreamingGenre.entries.filter { genre ->
                genre == StreamingGenre.ALL ||
                    base.any { it.matchesGenre(genre) } ||
                    when (selectedCategory) {
                        NavCategory.MOVIES -> liveGenreMovies[genre]?.isNotEmpty() == true
                        NavCategory.TV_SHOWS -> liveGenreTv[genre]?.isNotEmpty() == true
                        NavCategory.HOME ->
                            liveGenreMovies[genre]?.isNotEmpty() == true ||
                                liveGenreTv[genre]?.isNotEmpty() == true
                        NavCategory.MY_LIST -> false
                    }
            }
            return available.ifEmpty { listOf(StreamingGenre.ALL) }
        }

    /** Sections for the selected tab. */
    val browseSections: List<MediaSection>
        get() = when (selectedCategory) {
            NavCategory.MOVIES -> buildMovieSections()
            NavCategory.TV_SHOWS -> buildTvSections()
            // MY_LIST yields no browse sections.
            NavCategory.MY_LIST -> emptyList()
            NavCategory.HOME -> buildHomeSections()
        }

    private fun buildHomeSections(): List<MediaSection> {
        // With a genre selected, HOME shows only two rows, movies then TV. Each row lists live
        // genre results first and local matches after, deduplicated by id. Neither row supports
        // pagination, and empty rows are dropped.
        if (selectedGenre != StreamingGenre.ALL) {
            val mergedMovies = (
                liveGenreMovies[selectedGenre].orEmpty() +
                    allMovies.filter { it.matchesGenre(selectedGenre) }
                ).distinctBy { it.id }
            val mergedTv = (
                liveGenreTv[selectedGenre].orEmpty() +
                    allTvShows.filter { it.matchesGenre(selectedGenre) }
                ).distinctBy { it.id }
            return buildList {
                if (mergedMovies.isNotEmpty()) {
                    // Section ids embed the genre's enum name, so every genre produces distinct
                    // ids for these rows.
                    add(
                        MediaSection(
                            id = "genre_movies_${selectedGenre.name}",
                            title = "${selectedGenre.label} Movies",
                            items = mergedMovies
                        )
                    )
                }
                if (mergedTv.isNotEmpty()) {
                    add(
                        MediaSection(
                            id = "genre_tv_${selectedGenre.name}",
                            title = "${selectedGenre.label} TV Shows",
                            items = mergedTv
                        )
                    )
                }
            }
        }

        // Every row below shares this set, in order. A row marks its first 8 unseen items as used,
        // so later rows push those items to the back. Reordering these blocks changes which titles
        // lead each row.
        val usedIds = mutableSetOf<String>()
        return buildList {
            // Every watched id is marked used, not just 8, so no later row leads with a title
            // already shown in Continue Watching.
            if (isSignedIn && watchedItems.isNotEmpty()) {
                val items = watchedItems.distinctBy { it.id }
                usedIds.addAll(items.map { it.id })
                add(
                    MediaSection(
                        id = "home_continue_watching",
                        title = "Continue Watching",
                        items = items
                    )
                )
            }
            val popMovies = prioritizeFreshForHome(usedIds, popularMovies)
            if (popMovies.isNotEmpty()) {
                add(MediaSection("home_popular_movies", "Popular Movies", popMovies, canLoadMore = true))
            }
            val popTv = prioritizeFreshForHome(usedIds, popularTvSeries)
            if (popTv.isNotEmpty()) {
                add(MediaSection("home_popular_tv", "Popular TV Series", popTv, canLoadMore = true))
            }
            val nowPlaying = prioritizeFreshForHome(usedIds, nowPlayingMovies)
            if (nowPlaying.isNotEmpty()) {
                add(MediaSection("home_now_playing", "Now Playing & New Releases", nowPlaying, canLoadMore = true))
            }
            val topMovies = prioritizeFreshForHome(usedIds, topRatedMovies)
            if (topMovies.isNotEmpty()) {
                add(MediaSection("home_top_movies", "Critically Acclaimed Movies", topMovies, canLoadMore = true))
            }
            val topTv = prioritizeFreshForHome(usedIds, topRatedTvSeries)
            if (topTv.isNotEmpty()) {
                add(MediaSection("home_top_tv", "Binge-Worthy Top TV", topTv, canLoadMore = true))
            }

            // Genre rows interleave live movie and TV results and then append local matches. By
            // this point usedIds holds the ids from every earlier row, so each genre row leads
            // with titles not yet shown.
            StreamingGenre.entries.filter { it != StreamingGenre.ALL }.forEach { genre ->
                val merged = interleaveLists(
                    liveGenreMovies[genre].orEmpty(),
                    liveGenreTv[genre].orEmpty()
                ) + allMedia.filter { it.matchesGenre(genre) }
                val fresh = prioritizeFreshForHome(usedIds, merged.distinctBy { it.id })
                if (fresh.isNotEmpty()) {
                    add(
                        MediaSection(
                            id = "home_genre_${genre.name}",
                            title = genre.label,
                            items = fresh,
                            canLoadMore = true
                        )
                    )
                }
            }
        }
    }

    /**
     * Returns all candidates deduplicated, not a subset: unseen items keep their order at the
     * front and already-used ones follow. Only the first 8 unseen items are marked used. Example:
     * candidates [a, b, c, b] with usedIds {b} give ordered [a, b, c] and fresh [a, c]; a and c
     * are marked used, and the result is [a, c, b].
     */
    private fun prioritizeFreshForHome(
        usedIds: MutableSet<String>,
        candidates: List<MediaItem>
    ): List<MediaItem> {
        val ordered = candidates.distinctBy { it.id }
        val fresh = ordered.filter { it.id !in usedIds }
        fresh.take(8).forEach { usedIds.add(it.id) }
        // The result always has ordered.size items, so rows are reordered but never shortened by
        // earlier rows.
        return fresh + ordered.filter { it.id !in fresh.mapTo(HashSet(fresh.size)) { item -> item.id } }
    }

    private fun buildMovieSections(): List<MediaSection> {
        // The genre path for the Movies tab uses live genre movies first, then local matches,
        // deduplicated by id. It returns without touching usedIds.
        if (selectedGenre != StreamingGenre.ALL) {
            val merged = (
                liveGenreMovies[selectedGenre].orEmpty() +
                    allMovies.filter { it.matchesGenre(selectedGenre) }
                ).distinctBy { it.id }
            val topRated = merged.sortedByDescending { it.rating }
            return buildList {
                if (merged.isNotEmpty()) {
                    add(
                        MediaSection(
                            id = "movies_genre_popular_${selectedGenre.name}",
                            title = "Popular ${selectedGenre.label}",
                            items = merged,
                            canLoadMore = true
                        )
                    )
                }
                // size > 4 needs at least 5 movies, but the first 6 popular ids are then excluded,
                // so this row appears only when there are 7 or more merged movies. Example: 9
                // merged movies give a Top Rated row of 3.
                if (topRated.size > 4) {
                    val topIds = merged.take(6).map { it.id }.toSet()
                    val deep = topRated.filter { it.id !in topIds }
                    if (deep.isNotEmpty()) {
                        add(
                            MediaSection(
                                id = "movies_genre_top_${selectedGenre.name}",
                                title = "Top Rated ${selectedGenre.label}",
                                items = deep
                            )
                        )
                    }
                }
            }
        }
        // The same shared-set ordering as HOME: Continue Watching, then Popular, Now Playing and
        // Top Rated, then one row per genre, each later row pushing titles already shown to its
        // back.
        val usedIds = mutableSetOf<String>()
        return buildList {
            // Only the movie entries of the watched list are shown and marked used here. TV
            // progress never affects this tab.
            if (isSignedIn) {
                val movieWatched = watchedItems
                    .filter { it.type == MediaType.MOVIE }
                    .distinctBy { it.id }
                if (movieWatched.isNotEmpty()) {
                    usedIds.addAll(movieWatched.map { it.id })
                    add(
                        MediaSection(
                            id = "movies_continue_watching",
                            title = "Continue Watching",
                            items = movieWatched
                        )
                    )
                }
            }
            val popular = prioritizeFreshForMovies(usedIds, popularMovies)
            if (popular.isNotEmpty()) {
                add(
                    MediaSection(
                        id = "movies_popular",
                        title = "Popular Blockbusters",
                        items = popular,
                        canLoadMore = true
                    )
                )
            }
            val nowPlaying = prioritizeFreshForMovies(usedIds, nowPlayingMovies)
            if (nowPlaying.isNotEmpty()) {
                add(
                    MediaSection(
                        id = "movies_now_playing",
                        title = "Now Playing & New Films",
                        items = nowPlaying,
                        canLoadMore = true
                    )
                )
            }
            val top = prioritizeFreshForMovies(usedIds, topRatedMovies)
            if (top.isNotEmpty()) {
                add(
                    MediaSection(
                        id = "movies_top_rated",
                        title = "Top Rated Cinema",
                        items = top,
                        canLoadMore = true
                    )
                )
            }
            StreamingGenre.entries.filter { it != StreamingGenre.ALL }.forEach { genre ->
                val merged = (
                    liveGenreMovies[genre].orEmpty() +
                        allMovies.filter { it.matchesGenre(genre) }
                    ).distinctBy { it.id }
                val fresh = prioritizeFreshForMovies(usedIds, merged)
                if (fresh.isNotEmpty()) {
                    add(
                        MediaSection(
                            id = "movies_genre_${genre.name}",
                            title = "${genre.label} Movies",
                            items = fresh,
                            canLoadMore = true
                        )
                    )
                }
            }
        }
    }

    /**
     * Same steps as prioritizeFreshForHome and prioritizeFreshForTv. Changing the reservation
     * count in one of them leaves the other tabs on the old rule.
     */
    private fun prioritizeFreshForMovies(
        usedIds: MutableSet<String>,
        candidates: List<MediaItem>
    ): List<MediaItem> {
        val ordered = candidates.distinctBy { it.id }
        val fresh = ordered.filter { it.id !in usedIds }
        fresh.take(8).forEach { usedIds.add(it.id) }
        return fresh + ordered.filter { it.id !in fresh.mapTo(HashSet(fresh.size)) { item -> item.id } }
    }

    private fun buildTvSections(): List<MediaSection> {
        // Mirrors the movie genre path over live genre TV and local TV shows, including the rule
        // of 7 or more items for the Top Rated row.
        if (selectedGenre != StreamingGenre.ALL) {
            val merged = (
                liveGenreTv[selectedGenre].orEmpty() +
                    allTvShows.filter { it.matchesGenre(selectedGenre) }
                ).distinctBy { it.id }
            val topRated = merged.sortedByDescending { it.rating }
            return buildList {
                if (merged.isNotEmpty()) {
                    add(
                        MediaSection(
                            id = "tv_genre_popular_${selectedGenre.name}",
                            title = "Popular ${selectedGenre.label} Series",
                            items = merged,
                            canLoadMore = true
                        )
                    )
                }
                // Example: 5 merged series pass the size check, but all 5 fall within the first 6
                // popular ids, so deep is empty and no row is added.
                if (topRated.size > 4) {
                    val topIds = merged.take(6).map { it.id }.toSet()
                    val deep = topRated.filter { it.id !in topIds }
                    if (deep.isNotEmpty()) {
                        add(
                            MediaSection(
                                id = "tv_genre_top_${selectedGenre.name}",
                                title = "Top Rated ${selectedGenre.label} Series",
                                items = deep
                            )
                        )
                    }
                }
            }
        }
        // The TV tab has no Now Playing row. After Continue Watching come Popular, Top Rated and
        // then the genre rows, all sharing this set.
        val usedIds = mutableSetOf<String>()
        return buildList {
            // Only TV entries of the watched list are shown and marked used here.
            if (isSignedIn) {
                val tvWatched = watchedItems
                    .filter { it.type == MediaType.TV }
                    .distinctBy { it.id }
                if (tvWatched.isNotEmpty()) {
                    usedIds.addAll(tvWatched.map { it.id })
                    add(
                        MediaSection(
                            id = "tv_continue_watching",
                            title = "Continue Watching",
                            items = tvWatched
                        )
                    )
                }
            }
            val popular = prioritizeFreshForTv(usedIds, popularTvSeries)
            if (popular.isNotEmpty()) {
                add(
                    MediaSection(
                        id = "tv_popular",
                        title = "Popular Series",
                        items = popular,
                        canLoadMore = true
                    )
                )
            }
            val top = prioritizeFreshForTv(usedIds, topRatedTvSeries)
            if (top.isNotEmpty()) {
                add(
                    MediaSection(
                        id = "tv_top_rated",
                        title = "Critically Acclaimed Series",
                        items = top,
                        canLoadMore = true
                    )
                )
            }
            StreamingGenre.entries.filter { it != StreamingGenre.ALL }.forEach { genre ->
                val merged = (
                    liveGenreTv[genre].orEmpty() +
                        allTvShows.filter { it.matchesGenre(genre) }
                    ).distinctBy { it.id }
                val fresh = prioritizeFreshForTv(usedIds, merged)
                if (fresh.isNotEmpty()) {
                    add(
                        MediaSection(
                            id = "tv_genre_${genre.name}",
                            title = "${genre.label} Series",
                            items = fresh,
                            canLoadMore = true
                        )
                    )
                }
            }
        }
    }

    private fun prioritizeFreshForTv(
        usedIds: MutableSet<String>,
        candidates: List<MediaItem>
    ): List<MediaItem> {
        val ordered = candidates.distinctBy { it.id }
        val fresh = ordered.filter { it.id !in usedIds }
        fresh.take(8).forEach { usedIds.add(it.id) }
        return fresh + ordered.filter { it.id !in fresh.mapTo(HashSet(fresh.size)) { item -> item.id } }
    }

    /**
     * Alternates items by index, starting with first. Example: [m1, m2, m3] and [t1] give [m1, t1,
     * m2, m3]. No deduplication happens here, so callers apply distinctBy afterwards.
     */
    private fun interleaveLists(first: List<MediaItem>, second: List<MediaItem>): List<MediaItem> {
        val interleaved = ArrayList<MediaItem>(first.size + second.size)
        val max = maxOf(first.size, second.size)
        // Loops to the longer length. getOrNull skips the missing slots of the shorter list, so
        // the leftover items of the longer one stay in order at the end.
        for (index in 0 until max) {
            first.getOrNull(index)?.let { interleaved.add(it) }
            second.getOrNull(index)?.let { interleaved.add(it) }
        }
        return interleaved
    }
}
