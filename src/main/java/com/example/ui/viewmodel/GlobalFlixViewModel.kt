/*
 * Holds the state of a movie and TV catalog screen as many private MutableStateFlows and folds
 * them through a chain of combine calls into one GlobalFlixUiState, shared with WhileSubscribed.
 * At start it shows a cached bundle if there is one, then refreshes from TmdbRepository, and falls
 * back to catalogRepository when that fails and no live data is already showing. The paging
 * methods share page counters and a single _isLoadingMore flag, and refreshCatalog resets those
 * counters. Watchlist and watched-progress writes go to the repository only when both a user id
 * and a repository exist; otherwise watchlist ids are kept in a local guest set. Search waits 300
 * ms in a cancellable job before querying.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.CatalogCacheStore
import com.example.data.CatalogDataSource
import com.example.data.FallbackCatalog
import com.example.data.SupabaseCatalogRepository
import com.example.data.TmdbCatalogBundle
import com.example.data.TmdbFetchResult
import com.example.data.TmdbRepository
import com.example.data.WatchedProgress
import com.example.data.WatchlistRepository
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.SeasonInfo
import com.example.model.StreamingGenre
import com.example.model.WatchlistItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Cloud features need both a non-blank currentUserId and a non-null watchlistRepository.
 * isLowSpecTv only lowers the page numbers that paging starts from.
 */
class GlobalFlixViewModel(
    private val tmdbRepository: TmdbRepository,
    private val catalogRepository: SupabaseCatalogRepository,
    private val watchlistRepository: WatchlistRepository?,
    private val currentUserId: String?,
    internal val catalogCacheStore: CatalogCacheStore? = null,
    private val isLowSpecTv: Boolean = false
) : ViewModel() {

    private companion object {
        /**
         * WhileSubscribed keeps the upstream flows running for 5 seconds after the last collector
         * leaves, so a brief gap in collection does not restart them.
         */
        const val STOP_TIMEOUT_MILLIS = 5000L
        const val TAG = "GlobalFlixVM"
    }

    private val _selectedCategory = MutableStateFlow(NavCategory.HOME)
    private val _selectedGenre = MutableStateFlow(StreamingGenre.ALL)
    private val _searchQuery = MutableStateFlow("")
    /**
     * Read by uiState only when there is no signed-in user or no watchlist repository, the same
     * case in which toggleWatchlist writes to it.
     */
    private val _guestWatchlistIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Newest first. recordWatchedProgress caps it at 25 entries, but the repository stream in init
     * replaces the whole list on each emission.
     */
    internal val _watchedProgress = MutableStateFlow<List<WatchedProgress>>(emptyList())

    /**
     * Starts with the bundled fallback items so the screen has content before any network result
     * arrives.
     */
    private val _catalogItems = MutableStateFlow(FallbackCatalog.items)
    private val _liveTrending = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _liveTopMovies = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _livePopularMovies = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _liveNowPlayingMovies = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _livePopularTv = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _liveTopRatedTv = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _liveGenreMovies = MutableStateFlow<Map<StreamingGenre, List<MediaItem>>>(emptyMap())
    private val _liveGenreTv = MutableStateFlow<Map<StreamingGenre, List<MediaItem>>>(emptyMap())
    private val _liveSearchResults = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _isSearchingLive = MutableStateFlow(false)
    /**
     * Stays PREVIEW_FALLBACK until applyLiveBundle sets LIVE_SUPABASE or the fallback path sets
     * the repository's source.
     */
    private val _catalogSource = MutableStateFlow(CatalogDataSource.PREVIEW_FALLBACK)
    private val _catalogNotice = MutableStateFlow<String?>(null)
    private val _noticeDismissed = MutableStateFlow(false)
    private val _isRefreshing = MutableStateFlow(false)
    private val _isLoadingMore = MutableStateFlow(false)
    /**
     * Section ids whose last fetch returned nothing. loadMoreForSection skips them until
     * refreshCatalog clears the set.
     */
    private val _exhaustedSections = MutableStateFlow<Set<String>>(emptySet())
    private val _snackbarMessage = MutableStateFlow<String?>(null)
    /**
     * Kept so that each new query can cancel the previous pending or running search.
     */
    private var searchJob: Job? = null

    /**
     * Paging starts at page 3 or 5 for core lists (2 or 3 for genres) instead of 1, and
     * refreshCatalog resets every counter to these values.
     */
    private val initialCoreNextPage = if (isLowSpecTv) 3 else 5
    private val initialGenreNextPage = if (isLowSpecTv) 2 else 3

    /**
     * A counter advances only when its fetch returned items. nextMoviePage is shared by
     * loadMoreCatalog and the popular-movies section, and nextTvPage by loadMoreCatalog and the
     * popular-TV section.
     */
    private var nextMoviePage = initialCoreNextPage
    private var nextTvPage = initialCoreNextPage
    private var nextNowPlayingPage = initialCoreNextPage
    private var nextTopMoviesPage = initialCoreNextPage
    private var nextTopTvPage = initialCoreNextPage
    /**
     * Keyed by type name or "ALL", then an underscore, then the genre name. A missing key means
     * initialGenreNextPage.
     */
    private val nextGenrePage = mutableMapOf<String, Int>()
    /**
     * Keyed by tmdbId. loadTvSeasonsIfNeeded fills the season lists, and loadSeasonEpisodes later
     * adds episode titles to them.
     */
    private val _tvSeasonsCache = MutableStateFlow<Map<Long, List<SeasonInfo>>>(emptyMap())
    val tvSeasonsCache: StateFlow<Map<Long, List<SeasonInfo>>> = _tvSeasonsCache.asStateFlow()

    /**
     * Guest when there is no user or no repository. Otherwise the state is Loading until the first
     * emission, then Synced for each list. Any exception becomes one Error value, after which that
     * flow emits nothing more.
     */
    private val cloudWatchlistState: StateFlow<WatchlistStreamState> = if (
        currentUserId.isNullOrBlank() || watchlistRepository == null
    ) {
        MutableStateFlow<WatchlistStreamState>(WatchlistStreamState.Guest).asStateFlow()
    } else {
        watchlistRepository.observeWatchlist(currentUserId)
            .map<List<WatchlistItem>, WatchlistStreamState> { WatchlistStreamState.Synced(it) }
            .catch { emit(WatchlistStreamState.Error(it.message ?: "Sync error")) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), WatchlistStreamState.Loading)
    }

    /**
     * The first combine builds the base state, and each chained combine copies in one more flow.
     * The state only carries watchlist ids while the cloud state is Synced, so Loading and Error
     * both show an empty set.
     */
    val uiState: StateFlow<GlobalFlixUiState> = combine(
        _catalogItems,
        _selectedCategory,
        _selectedGenre,
        _searchQuery,
        cloudWatchlistState
    ) { catalog, category, genre, query, watchlistState ->
        GlobalFlixUiState(
            allMedia = catalog,
            selectedCategory = category,
            selectedGenre = genre,
            searchQuery = query,
            watchlistIds = when (watchlistState) {
                is WatchlistStreamState.Synced -> watchlistState.items.map { it.mediaId }.toSet()
                else -> emptySet()
            },
            isSignedIn = currentUserId.isNullOrBlank().not()
        )
    }.combine(_watchedProgress) { state, watched ->
        state.copy(
            watchedProgress = watched
        )
    }.combine(_guestWatchlistIds) { state, guestIds ->
        val visibleIds = if (state.isSignedIn && watchlistRepository != null) state.watchlistIds else guestIds
        // Signed-in users with a watchlist repository see only the cloud ids (empty until the first
        // sync); everyone else sees only the local guest ids. The two sets are never merged.
        state.copy(watchlistIds = visibleIds)
    }.combine(_liveTrending) { state, trending ->
        // On HOME and MY_LIST, heroItem is picked from liveTrending, so new trending items can
        // change the hero.
        state.copy(liveTrending = trending)
    }.combine(_liveTopMovies) { state, v -> state.copy(liveTopMovies = v) }
        .combine(_livePopularMovies) { state, v -> state.copy(livePopularMovies = v) }
        .combine(_liveNowPlayingMovies) { state, v -> state.copy(liveNowPlayingMovies = v) }
        .combine(_livePopularTv) { state, v -> state.copy(livePopularTv = v) }
        .combine(_liveTopRatedTv) { state, v -> state.copy(liveTopRatedTv = v) }
        .combine(_liveGenreMovies) { state, v -> state.copy(liveGenreMovies = v) }
        .combine(_liveGenreTv) { state, v -> state.copy(liveGenreTv = v) }
        .combine(_liveSearchResults) { state, v -> state.copy(liveSearchResults = v) }
        .combine(_isSearchingLive) { state, v -> state.copy(isSearchingLive = v) }
        .combine(_catalogSource) { state, v -> state.copy(catalogSource = v) }
        .combine(_catalogNotice) { state, v -> state.copy(catalogNotice = v) }
        .combine(_noticeDismissed) { state, v -> state.copy(noticeDismissed = v) }
        .combine(_isRefreshing) { state, v -> state.copy(isRefreshingCatalog = v) }
        .combine(_isLoadingMore) { state, v -> state.copy(isLoadingMore = v) }
        .combine(_exhaustedSections) { state, v -> state.copy(exhaustedSections = v) }
        .combine(_snackbarMessage) { state, v -> state.copy(snackbarMessage = v) }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
            GlobalFlixUiState(isSignedIn = !currentUserId.isNullOrBlank())
        )

    /**
     * Watched progress is collected only for a signed-in user with a repository. The empty catch
     * swallows errors, and collection then stops for good.
     */
    init {
        if (!currentUserId.isNullOrBlank() && watchlistRepository != null) {
            viewModelScope.launch {
                watchlistRepository.observeWatched(currentUserId)
                    .catch { }
                    .collect { _watchedProgress.value = it }
            }
        }
        viewModelScope.launch {
            // The cached bundle is shown first. Passing hasCachedPreview keeps the partial bundle
            // that the refresh passes to onPhase1Ready from overwriting it.
            val cached = catalogCacheStore?.load()
            if (cached != null) {
                applyLiveBundle(cached, preserveGenreMaps = false)
            }
            refreshCatalog(isUserRetry = false, hasCachedPreview = cached != null)
        }
    }

    /**
     * Always null for guests, whatever _watchedProgress holds.
     */
    fun getResumeProgress(mediaId: String): WatchedProgress? {
        if (currentUserId.isNullOrBlank()) return null
        return _watchedProgress.value.find { it.media.id == mediaId }
    }

    fun recordWatchedProgress(
        media: MediaItem,
        positionMs: Long = 0L,
        durationMs: Long = 0L,
        season: Int = 1,
        episode: Int = 1
    ) {
        // Guests and sessions without a repository return here without recording anything, locally
        // or remotely.
        val uid = currentUserId?.takeIf { it.isNotBlank() } ?: return
        val repo = watchlistRepository ?: return
        val entry = WatchedProgress(
            media = media,
            positionMs = positionMs.coerceAtLeast(0L),
            durationMs = durationMs.coerceAtLeast(0L),
            season = season.coerceAtLeast(1),
            episode = episode.coerceAtLeast(1),
            watchedAtMs = System.currentTimeMillis()
        )
        // Moves the entry to the front and drops older entries for the same id, so recording B on
        // [A, B, C] gives [B, A, C], trimmed to 25. The local list changes before the save, which
        // runs in the background; its outcome is not checked.
        _watchedProgress.update { existing ->
            (listOf(entry) + existing.filter { it.media.id != media.id }).take(25)
        }
        viewModelScope.launch {
            repo.recordWatchedProgress(uid, media, positionMs, durationMs, season, episode)
        }
    }

    /**
     * With preserveGenreMaps true, an empty genre map in the bundle leaves the current genre map
     * in place, which suits partial bundles. The source is always marked LIVE_SUPABASE, and any
     * notice is cleared and un-dismissed.
     */
    private fun applyLiveBundle(bundle: TmdbCatalogBundle, preserveGenreMaps: Boolean) {
        _liveTrending.value = bundle.trending
        _liveTopMovies.value = bundle.topRatedMovies
        _livePopularMovies.value = bundle.popularMovies
        _liveNowPlayingMovies.value = bundle.nowPlayingMovies
        _livePopularTv.value = bundle.popularTv
        _liveTopRatedTv.value = bundle.topRatedTv
        if (!preserveGenreMaps || bundle.genreMovies.isNotEmpty()) {
            _liveGenreMovies.value = bundle.genreMovies
        }
        if (!preserveGenreMaps || bundle.genreTv.isNotEmpty()) {
            _liveGenreTv.value = bundle.genreTv
        }
        _catalogItems.value = bundle.mergedAll
        _catalogSource.value = CatalogDataSource.LIVE_SUPABASE
        _catalogNotice.value = null
        _noticeDismissed.value = false

    }

    /**
     * Ignored while a refresh is running. Page counters and exhausted sections are reset before
     * the fetch, so paging restarts from the initial pages whatever the outcome.
     */
    fun refreshCatalog(isUserRetry: Boolean = false, hasCachedPreview: Boolean = false) {
        if (_isRefreshing.value) return
        viewModelScope.launch {
            _isRefreshing.value = true
            if (isUserRetry) {
                _catalogNotice.value = "Retrying live TMDB connection…"
            }
            nextMoviePage = initialCoreNextPage
            nextTvPage = initialCoreNextPage
            nextNowPlayingPage = initialCoreNextPage
            nextTopMoviesPage = initialCoreNextPage
            nextTopTvPage = initialCoreNextPage
            nextGenrePage.clear()
            _exhaustedSections.value = emptySet()

            // The bundle passed to onPhase1Ready is applied only when there is no cached preview
            // and nothing trending is shown yet, so it can never replace fuller data.
            when (val tmdbResult = tmdbRepository.fetchLiveCatalog(onPhase1Ready = { bundle ->
                if (!hasCachedPreview && _liveTrending.value.isEmpty()) {
                    applyLiveBundle(bundle, preserveGenreMaps = true)
                }
            })) {
                is TmdbFetchResult.Success -> {
                    val bundle = tmdbResult.bundle
                    applyLiveBundle(bundle, preserveGenreMaps = false)
                    // Saving runs in a child coroutine, so the rest of the refresh, including
                    // clearing _isRefreshing, does not wait for the cache write.
                    launch { catalogCacheStore?.save(bundle) }
                    if (isUserRetry) {
                        _snackbarMessage.value = "Connected to live TMDB catalog"
                    }
                }
                is TmdbFetchResult.Failure -> {
                    // The screen counts as already live only if the source is LIVE_SUPABASE and
                    // the catalog holds more items than the fallback. At equal size it counts as
                    // not live. When it is live, a failed refresh keeps the current data and only
                    // the retry snackbar changes.
                    val previousLive = _catalogSource.value == CatalogDataSource.LIVE_SUPABASE &&
                        _catalogItems.value.size > FallbackCatalog.items.size
                    if (!previousLive) {
                        val repoResult = catalogRepository.loadCatalog()
                        _liveTrending.value = emptyList()
                        _liveTopMovies.value = emptyList()
                        _livePopularMovies.value = emptyList()
                        _liveNowPlayingMovies.value = emptyList()
                        _livePopularTv.value = emptyList()
                        _liveTopRatedTv.value = emptyList()
                        _liveGenreMovies.value = emptyMap()
                        _liveGenreTv.value = emptyMap()
                        // distinctBy keeps the first item for each id.
                        _catalogItems.value = repoResult.items.distinctBy { it.id }
                        _catalogSource.value = repoResult.source
                        _catalogNotice.value =
                            "Live TMDB unavailable (${tmdbResult.reason}) • Showing fallback catalog"
                        _noticeDismissed.value = false
                    }
                    if (isUserRetry) {
                        // The failure reason is cut to 90 characters so the snackbar stays short.
                        _snackbarMessage.value = "Retry failed: ${tmdbResult.reason.take(90)}"
                    }
                }
            }

            // If the new data no longer offers the selected genre, the selection falls back to
            // ALL.
            if (_selectedGenre.value != StreamingGenre.ALL) {
                val available = uiState.value.availableGenres
                if (_selectedGenre.value !in available) {
                    _selectedGenre.value = StreamingGenre.ALL
                }
            }
            _isRefreshing.value = false
        }
    }

    /**
     * A null type fetches one movie page and one TV page and appends both. A second call is
     * ignored while any load is running or TMDB is not configured.
     */
    fun loadMoreCatalog(type: MediaType? = null) {
        if (_isLoadingMore.value || !tmdbRepository.isConfigured()) return
        viewModelScope.launch {
            _isLoadingMore.value = true
            val newItems = when (type) {
                MediaType.MOVIE -> {
                    val items = tmdbRepository.fetchCatalogPage(MediaType.MOVIE, nextMoviePage)
                    if (items.isNotEmpty()) nextMoviePage++
                    items
                }
                MediaType.TV -> {
                    val items = tmdbRepository.fetchCatalogPage(MediaType.TV, nextTvPage)
                    if (items.isNotEmpty()) nextTvPage++
                    items
                }
                null -> {
                    val movies = tmdbRepository.fetchCatalogPage(MediaType.MOVIE, nextMoviePage)
                    val tv = tmdbRepository.fetchCatalogPage(MediaType.TV, nextTvPage)
                    if (movies.isNotEmpty()) nextMoviePage++
                    if (tv.isNotEmpty()) nextTvPage++
                    movies + tv
                }
            }
            if (newItems.isNotEmpty()) {
                // Merges by id: existing entries always win (putIfAbsent) and the map keeps
                // insertion order. For example, current [a, b] with new [b', c] gives [a, b, c].
                _catalogItems.update { current ->
                    current.associateBy { it.id }.toMutableMap().apply {
                        newItems.forEach { putIfAbsent(it.id, it) }
                    }.values.toList()
                }
            }
            _isLoadingMore.value = false
        }
    }

    /**
     * Home and tab section ids map to the same endpoint, counter and live list. For example,
     * "home_top_tv" and "tv_top_rated" both page "/tv/top_rated" with nextTopTvPage.
     */
    fun loadMoreForSection(sectionId: String) {
        if (_isLoadingMore.value || !tmdbRepository.isConfigured()) return
        if (sectionId in _exhaustedSections.value) return
        viewModelScope.launch {
            _isLoadingMore.value = true
            var newItems: List<MediaItem> = emptyList()
            when {
                // This shares nextMoviePage with loadMoreCatalog, so paging either one moves the
                // other's next page too.
                sectionId == "home_popular_movies" || sectionId == "movies_popular" -> {
                    val page = tmdbRepository.fetchEndpointPage("/movie/popular", MediaType.MOVIE, nextMoviePage)
                    if (page.isNotEmpty()) {
                        nextMoviePage++
                        _livePopularMovies.update { (it + page).distinctBy { m -> m.id } }
                    }
                    newItems = page
                }
                sectionId == "home_now_playing" || sectionId == "movies_now_playing" -> {
                    val page = tmdbRepository.fetchEndpointPage("/movie/now_playing", MediaType.MOVIE, nextNowPlayingPage, true)
                    if (page.isNotEmpty()) {
                        nextNowPlayingPage++
                        _liveNowPlayingMovies.update { (it + page).distinctBy { m -> m.id } }
                    }
                    newItems = page
                }
                sectionId == "home_top_movies" || sectionId == "movies_top_rated" -> {
                    val page = tmdbRepository.fetchEndpointPage("/movie/top_rated", MediaType.MOVIE, nextTopMoviesPage)
                    if (page.isNotEmpty()) {
                        nextTopMoviesPage++
                        _liveTopMovies.update { (it + page).distinctBy { m -> m.id } }
                    }
                    newItems = page
                }
                sectionId == "home_popular_tv" || sectionId == "tv_popular" -> {
                    val page = tmdbRepository.fetchEndpointPage("/tv/popular", MediaType.TV, nextTvPage)
                    if (page.isNotEmpty()) {
                        nextTvPage++
                        _livePopularTv.update { (it + page).distinctBy { m -> m.id } }
                    }
                    newItems = page
                }
                sectionId == "home_top_tv" || sectionId == "tv_top_rated" -> {
                    val page = tmdbRepository.fetchEndpointPage("/tv/top_rated", MediaType.TV, nextTopTvPage)
                    if (page.isNotEmpty()) {
                        nextTopTvPage++
                        _liveTopRatedTv.update { (it + page).distinctBy { m -> m.id } }
                    }
                    newItems = page
                }
                else -> {
                    // An unknown section yields no items and is marked exhausted below
                    val genre = parseGenreFromSectionId(sectionId)
                    if (genre != null) {
                        // Ids starting "home_genre_" get a null type. fetchGenrePage is then
                        // called without a type, and the results are split into movie and TV lists
                        // below.
                        val sectionType = when {
                            sectionId.startsWith("movies_genre_") || sectionId.startsWith("genre_movies_") -> MediaType.MOVIE
                            sectionId.startsWith("tv_genre_") || sectionId.startsWith("genre_tv_") -> MediaType.TV
                            else -> null
                        }
                        // For example, "movies_genre_popular_" plus a genre name gives "MOVIE_"
                        // plus that name, while "home_genre_" plus the same name gives "ALL_" plus
                        // it. The two keep separate counters.
                        val key = "${sectionType?.name ?: "ALL"}_${genre.name}"
                        val page = nextGenrePage[key] ?: initialGenreNextPage
                        val results = tmdbRepository.fetchGenrePage(genre, sectionType, page)
                        if (results.isNotEmpty()) {
                            nextGenrePage[key] = page + 1
                            val movies = results.filter { it.type == MediaType.MOVIE }
                            val tv = results.filter { it.type == MediaType.TV }
                            if (movies.isNotEmpty()) {
                                // Appends to that genre's existing list and removes duplicate ids,
                                // keeping the earlier item.
                                _liveGenreMovies.update { current ->
                                    val existing = current[genre].orEmpty()
                                    current + (genre to (existing + movies).distinctBy { it.id })
                                }
                            }
                            if (tv.isNotEmpty()) {
                                _liveGenreTv.update { current ->
                                    val existing = current[genre].orEmpty()
                                    current + (genre to (existing + tv).distinctBy { it.id })
                                }
                            }
                            newItems = results
                        }
                    }
                }
            }
            // An empty result marks the section exhausted until the next refresh. Otherwise the
            // new items are merged into the catalog with the same rule as loadMoreCatalog.
            if (newItems.isEmpty()) {
                _exhaustedSections.update { it + sectionId }
            } else {
                _catalogItems.update { current ->
                    current.associateBy { it.id }.toMutableMap().apply {
                        newItems.forEach { putIfAbsent(it.id, it) }
                    }.values.toList()
                }
            }
            _isLoadingMore.value = false
        }
    }

    /**
     * Prefix order matters. "movies_genre_popular_" must be tried before "movies_genre_";
     * otherwise "popular_" would stay in the remaining name and the exact, case-sensitive enum
     * match would fail.
     */
    private fun parseGenreFromSectionId(sectionId: String): StreamingGenre? {
        val prefixes = listOf(
            "home_genre_",
            "genre_movies_",
            "genre_tv_",
            "movies_genre_popular_",
            "movies_genre_",
            "tv_genre_popular_",
            "tv_genre_",
        )
        val prefix = prefixes.firstOrNull { sectionId.startsWith(it) } ?: return null
        val name = sectionId.removePrefix(prefix)
        return StreamingGenre.entries.firstOrNull { it.name == name }
    }

    /**
     * Changing category always resets the genre filter to ALL.
     */
    fun selectCategory(category: NavCategory) {
        _selectedCategory.value = category
        _selectedGenre.value = StreamingGenre.ALL
    }

    fun selectGenre(genre: StreamingGenre) {
        _selectedGenre.value = genre
    }

    /**
     * The raw query is stored for display, while the trimmed text is searched. A blank query or
     * unconfigured TMDB clears results at once. Otherwise a call arriving within 300 ms cancels
     * this job during its delay, so only the last query in a burst is sent.
     */
    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
        searchJob?.cancel()
        val trimmed = query.trim()
        if (trimmed.isEmpty() || !tmdbRepository.isConfigured()) {
            _liveSearchResults.value = emptyList()
            _isSearchingLive.value = false
            return
        }
        searchJob = viewModelScope.launch {
            _isSearchingLive.value = true
            delay(300)
            val results = tmdbRepository.searchMedia(trimmed)
            _liveSearchResults.value = results
            if (results.isNotEmpty()) {
                // Search hits are also merged into the catalog, keeping existing entries, so
                // findMediaById can resolve them.
                _catalogItems.update { current ->
                    current.associateBy { it.id }.toMutableMap().apply {
                        results.forEach { putIfAbsent(it.id, it) }
                    }.values.toList()
                }
            }
            _isSearchingLive.value = false
        }
    }

    /**
     * Fetches seasons once per tmdbId. An empty result is not cached, so a later call tries again.
     */
    fun loadTvSeasonsIfNeeded(media: MediaItem) {
        if (media.type != MediaType.TV || !tmdbRepository.isConfigured()) return
        if (_tvSeasonsCache.value.containsKey(media.tmdbId)) return
        viewModelScope.launch {
            val seasons = tmdbRepository.fetchTvSeasons(media.tmdbId)
            if (seasons.isNotEmpty()) {
                _tvSeasonsCache.update { it + (media.tmdbId to seasons) }
            }
        }
    }

    /**
     * Skips the fetch only when that season already has episode titles.
     */
    fun loadSeasonEpisodes(tmdbId: Long, seasonNumber: Int) {
        if (!tmdbRepository.isConfigured()) return
        val existing = _tvSeasonsCache.value[tmdbId].orEmpty()
        val season = existing.find { it.seasonNumber == seasonNumber }
        if (season != null && season.episodeTitles.isNotEmpty()) return
        viewModelScope.launch {
            val titles = tmdbRepository.fetchSeasonEpisodes(tmdbId, seasonNumber)
            if (titles.isNotEmpty()) {
                _tvSeasonsCache.update { cache ->
                    val current = cache[tmdbId].orEmpty().map { s ->
                        if (s.seasonNumber == seasonNumber) {
                            // The count takes the larger value, so 8 listed episodes with 10
                            // fetched titles becomes 10. Titles are stored only on a season
                            // already present in the cache.
                            s.copy(
                                episodeCount = maxOf(s.episodeCount, titles.size),
                                episodeTitles = titles
                            )
                        } else s
                    }
                    cache + (tmdbId to current)
                }
            }
        }
    }

    /**
     * The notice stays hidden until applyLiveBundle or the fallback path resets this flag to
     * false.
     */
    fun dismissNotice() {
        _noticeDismissed.value = true
    }

    fun clearSnackbar() {
        _snackbarMessage.value = null
    }

    /**
     * Whether the item is saved is read from uiState's current ids. Guests flip the id in the
     * local set only. Signed-in users go through the repository, whose result gives the new saved
     * state; the catalog repository is then called with the inverse of that state, and the
     * snackbar reports the result or the error.
     */
    fun toggleWatchlist(media: MediaItem) {
        val isCurrentlySaved = uiState.value.watchlistIds.contains(media.id)
        val userId = currentUserId
        if (userId.isNullOrBlank() || watchlistRepository == null) {
            _guestWatchlistIds.update { ids ->
                if (isCurrentlySaved) ids - media.id else ids + media.id
            }
            _snackbarMessage.value = if (isCurrentlySaved) {
                "Removed \"${media.title}\" from preview watchlist"
            } else {
                "Added \"${media.title}\" • Sign in with Google to sync"
            }
            return
        }
        viewModelScope.launch {
            watchlistRepository.toggleWatchlist(userId, media, isCurrentlySaved)
                .onSuccess { nowSaved ->
                    catalogRepository.syncWatchlistEntryToSupabase(
                        userId,
                        media.id,
                        !nowSaved
                    )
                    _snackbarMessage.value = if (nowSaved) {
                        "Added \"${media.title}\" to My Watchlist"
                    } else {
                        "Removed \"${media.title}\" from My Watchlist"
                    }
                }
                .onFailure {
                    _snackbarMessage.value = it.localizedMessage ?: "Could not update watchlist"
                }
        }
    }

    /**
     * Searches in order: the state's allMedia, watched items, live search results, then the
     * bundled fallback catalog. The first match wins.
     */
    fun findMediaById(mediaId: String): MediaItem? {
        return uiState.value.allMedia.find { it.id == mediaId }
            ?: uiState.value.watchedItems.find { it.id == mediaId }
            ?: uiState.value.liveSearchResults.find { it.id == mediaId }
            ?: FallbackCatalog.items.find { it.id == mediaId }
    }
}
