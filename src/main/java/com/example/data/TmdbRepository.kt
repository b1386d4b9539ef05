package com.example.data

import android.util.Log
import com.example.core.R
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.SeasonInfo
import com.example.model.StreamingGenre
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import okhttp3.Dispatcher
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Fetches TMDB catalog metadata through the **tmdb-proxy** Supabase Edge Function
 * and maps the JSON results into [MediaItem].
 *
 * Headers: `apikey` from `SUPABASE_ANON_KEY`, plus `Authorization` for legacy JWT anon keys.
 */
class TmdbRepository(
    rawSupabaseUrl: String = "",
    rawSupabaseAnonKey: String = "",
    private val isLowSpecTv: Boolean = false
) {

    private val supabaseUrl: String = normalizeSupabaseOrigin(rawSupabaseUrl)

    private val supabaseAnonKey: String = rawSupabaseAnonKey.trim()

    /**
     * Registered with addLast so any adapters added before it take priority over the reflective
     * Kotlin adapter.
     */
    private val moshi by lazy { Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build() }

    /**
     * Each public fetch calls this before touching api, so the lazy Retrofit builder never gets a
     * blank or placeholder origin as its base URL.
     */
    fun isConfigured(): Boolean = supabaseUrl.startsWith("https://") &&
        !supabaseUrl.contains("YOUR_", ignoreCase = true) &&
        supabaseAnonKey.isNotBlank() &&
        !supabaseAnonKey.contains("YOUR_", ignoreCase = true)

    /**
     * Built on first use and then reused; the headers, dispatcher limits and timeouts set here
     * apply to every proxy request this repository makes.
     */
    internal val api: TmdbProxyApi by lazy {
        val authInterceptor = Interceptor { chain ->
            val original = chain.request()
            // addHeader appends rather than replaces, so these headers go out on every request the
            // proxy API interface defines.
            val builder = original.newBuilder()
                .addHeader("apikey", supabaseAnonKey)
                .addHeader("Accept", "application/json")
            // Only legacy anon JWT keys (eyJ…) are also sent as a Bearer token.
            if (supabaseAnonKey.startsWith("eyJ")) {
                builder.addHeader("Authorization", "Bearer $supabaseAnonKey")
            }
            chain.proceed(builder.build())
        }
        // Caps parallel calls at 12 in total and 4 per host on low-spec TVs, and at 48 and 16
        // otherwise; all proxy calls go to one host, so the per-host cap is the real limit.
        val dispatcher = Dispatcher().apply {
            maxRequests = if (isLowSpecTv) 12 else 48
            maxRequestsPerHost = if (isLowSpecTv) 4 else 16
        }
        val client = OkHttpClient.Builder()
            .dispatcher(dispatcher)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .addInterceptor(authInterceptor)
            .build()
        // Retrofit requires a base URL that ends in a slash, so one is added to the slash-free
        // origin.
        Retrofit.Builder()
            .baseUrl("$supabaseUrl/")
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(TmdbProxyApi::class.java)
    }

    internal companion object {

        /**
         * Log tag for the warnings written when the live catalog, search or TV details fetch
         * fails.
         */
        const val TAG = "TmdbRepository"

        /** Platform [StreamingGenre] → TMDB movie genre id */
        val MOVIE_GENRE_IDS = mapOf(
            StreamingGenre.ACTION to "28",
            StreamingGenre.SCI_FI to "878",
            StreamingGenre.THRILLER to "53",
            StreamingGenre.DRAMA to "18",
            StreamingGenre.COMEDY to "35",
            StreamingGenre.HORROR to "27",
            StreamingGenre.ANIMATION to "16",
            StreamingGenre.ROMANCE to "10749",
            StreamingGenre.DOCUMENTARY to "99"
        )

        /**
         * TMDB uses separate genre ids for TV, so several platform genres map to the nearest TV
         * genre instead; ROMANCE has no entry, so a TV lookup for it finds no id.
         */
        val TV_GENRE_IDS = mapOf(
            StreamingGenre.ACTION to "10759",
            StreamingGenre.SCI_FI to "10765",
            StreamingGenre.THRILLER to "80",
            StreamingGenre.DRAMA to "18",
            StreamingGenre.COMEDY to "35",
            StreamingGenre.HORROR to "9648",
            StreamingGenre.ANIMATION to "16",
            StreamingGenre.DOCUMENTARY to "99"
        )

        val TMDB_GENRES = mapOf(
            28 to "Action", 12 to "Adventure", 16 to "Animation",
            35 to "Comedy", 80 to "Crime", 99 to "Documentary",
            18 to "Drama", 10751 to "Family", 14 to "Fantasy",
            36 to "History", 27 to "Horror", 10402 to "Music",
            9648 to "Mystery", 10749 to "Romance", 878 to "Sci-Fi",
            10770 to "TV Movie", 53 to "Thriller", 10752 to "War",
            37 to "Western", 10759 to "Action & Adventure",
            10765 to "Sci-Fi & Fantasy", 10768 to "War & Politics"
        )

        /**
         * Reduces a Supabase URL (with or without scheme) to its `scheme://host[:port]` origin;
         * adds `https://` to scheme-less hosts and returns the input as-is when it cannot be parsed.
         */
        fun normalizeSupabaseOrigin(rawUrl: String): String {
            val trimmed = rawUrl.trim().trimEnd('/')
            if (trimmed.isBlank()) return ""
            val withScheme = when {
                trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
                trimmed.contains(".") -> "https://$trimmed"
                else -> trimmed
            }
            val parsed = withScheme.toHttpUrlOrNull() ?: return withScheme
            val portSuffix =
                if ((parsed.scheme == "https" && parsed.port == 443) ||
                    (parsed.scheme == "http" && parsed.port == 80)
                ) {
                    ""
                } else {
                    ":${parsed.port}"
                }
            return "${parsed.scheme}://${parsed.host}$portSuffix"
        }
    }

    /** Fetches movie and TV feeds in parallel on IO and merges them by id. */
    suspend fun fetchLiveCatalog(
        onPhase1Ready: ((TmdbCatalogBundle) -> Unit)? = null
    ): TmdbFetchResult = withContext(Dispatchers.IO) {
        // Returns before any request when the URL or key is missing or still holds a placeholder.
        if (!isConfigured()) {
            return@withContext TmdbFetchResult.Failure(
                "Missing SUPABASE_URL or SUPABASE_ANON_KEY in AI Studio Secrets"
            )
        }
        try {
            // supervisorScope keeps one failing child from cancelling the others; safePaged also
            // catches exceptions, so each job returns a result or error pair rather than throwing.
            supervisorScope {
                val movieJob = async { safePaged("/trending/movie/day") }
                val tvJob = async { safePaged("/trending/tv/day") }
                val popularMoviesJob = async { safePaged("/movie/popular") }
                val popularTvJob = async { safePaged("/tv/popular") }
                val topRatedMoviesJob = async { safePaged("/movie/top_rated") }
                val topRatedTvJob = async { safePaged("/tv/top_rated") }

                // Only the two trending and two popular calls are awaited here. The top-rated movie
                // job is awaited later for the top-rated row (earlier if trending movies come back
                // empty); the top-rated TV job only when trending TV is empty, but the scope still
                // waits for it before it returns.
                val moviePair = movieJob.await()
                val tvPair = tvJob.await()
                val popularMoviesPair = popularMoviesJob.await()
                val popularTvPair = popularTvJob.await()

                val allFetched = listOf(moviePair, tvPair, popularMoviesPair, popularTvPair)
                // Errors from the top-rated calls are not collected, so only these four calls can
                // supply the failure message.
                val callErrors = allFetched.mapNotNull { it.second }
                val movieResults = moviePair.first?.results
                    .orEmpty()
                    .filter { isPlayableRelease(it) }
                val tvResults = tvPair.first?.results
                    .orEmpty()
                    .filter { isPlayableRelease(it) }

                // Set only when a top-rated fallback actually returned playable titles; nothing
                // reads it afterwards.
                var fallbackTrending = false
                val usableMovieResults = if (movieResults.isNotEmpty()) {
                    movieResults
                } else {
                    topRatedMoviesJob.await().first?.results?.filter { isPlayableRelease(it) }.orEmpty()
                        .also { if (it.isNotEmpty()) fallbackTrending = true }
                }
                
                val usableTvResults = if (tvResults.isNotEmpty()) {
                    tvResults
                } else {
                    topRatedTvJob.await().first?.results?.filter { isPlayableRelease(it) }.orEmpty()
                        .also { if (it.isNotEmpty()) fallbackTrending = true }
                }

                val popularMovies = popularMoviesPair.first?.results
                    .orEmpty()
                    .filter { isPlayableRelease(it) }
                
                val popularTv = popularTvPair.first?.results
                    .orEmpty()
                    .filter { isPlayableRelease(it) }

                // Items from every feed are marked trending; the same title coming from trending
                // and popular collapses into one entry here.
                val merged = mergeItems(
                    (usableMovieResults.map { toDomain(it, MediaType.MOVIE, true) } +
                        usableTvResults.map { toDomain(it, MediaType.TV, true) } +
                        popularMovies.map { toDomain(it, MediaType.MOVIE, true) } +
                        popularTv.map { toDomain(it, MediaType.TV, true) })
                )

                // Example: if all four calls returned HTTP 401, the message is the first recorded
                // 401 hint; with no call errors the generic text is used.
                if (merged.isEmpty()) {
                    return@supervisorScope TmdbFetchResult.Failure(
                        callErrors.firstOrNull()
                            ?: "TMDB proxy returned no playable titles"
                    )
                }

                // Highest rating first, with newer years first among equal ratings.
                val sorted = merged.sortedWith(
                    compareByDescending<MediaItem> { it.rating }
                        .thenByDescending { it.releaseYear }
                )

                val (featured, sections) = coroutineScope {
                    // Only the top 12 sorted items compete. Example: rating 8.0, poster and
                    // backdrop present (+0.6 each), year 2022 ((2022-2018)=4 × 0.18 = 0.72), movie
                    // (+0.12) scores 10.04; a missing poster costs 1.2 instead of adding 0.6.
                    val featuredItem = sorted.take(12).maxByOrNull { item ->
                        val posterBonus = if (item.posterUrl.isBlank()) -1.2 else 0.6
                        val backdropBonus = if (item.backdropUrl.isBlank()) -1.2 else 0.6
                        // coerceIn caps the freshness bonus at 8 × 0.18 = 1.44 and gives nothing
                        // for years up to 2018.
                        val freshness = ((item.releaseYear - 2018).coerceIn(0, 8)) * 0.18
                        val regionBoost =
                            if (item.genre.contains("India", ignoreCase = true)) 0.35 else 0.0
                        val typeBoost = if (item.type == MediaType.MOVIE) 0.12 else 0.0
                        item.rating + posterBonus + backdropBonus + freshness + regionBoost + typeBoost
                    } ?: sorted.first()

                    // Puts the featured item first ahead of the top 24; mergeItems folds the later
                    // copy of the featured item into that first entry, so it appears once.
                    val trendingSection = async {
                        sorted.take(24)
                            .ifEmpty { listOf(featuredItem) }
                            .let { mergeItems(listOf(featuredItem) + it) }
                    }
                    val popularSection = async {
                        // Leaves the featured item out, so popular shows up to 30 other titles, or
                        // only the featured item when nothing else exists.
                        sorted.filter { it.id != featuredItem.id }
                            .take(30)
                            .let { section ->
                                if (section.isEmpty()) listOf(featuredItem) else section
                            }
                    }
                    // With no TV titles at all, this row shows 12 random trending items, so it
                    // differs between calls.
                    val topTvSection = async {
                        sorted.filter { it.type == MediaType.TV }
                            .take(20)
                            .let { section ->
                                if (section.isEmpty()) trendingSection.await().shuffled().take(12) else section
                            }
                    }

                    featuredItem to Triple(trendingSection.await(), popularSection.await(), topTvSection.await())
                }
                // Names come from Triple order: trending, popular, topTv.
                val (trending, popular, topTv) = sections

                val phase1Bundle = TmdbCatalogBundle(
                    trending = trending,
                    topRatedMovies = topRatedMoviesJob.await().first?.results.orEmpty()
                        .filter { isPlayableRelease(it) }.map { toDomain(it, MediaType.MOVIE) },
                    popularMovies = popularMovies.map { toDomain(it, MediaType.MOVIE) },
                    nowPlayingMovies = fetchNowPlayingPage1().first?.results.orEmpty()
                        .filter { isPlayableRelease(it) }.map { toDomain(it, MediaType.MOVIE, true) },
                    popularTv = popularTv.map { toDomain(it, MediaType.TV) },
                    topRatedTv = topTv,
                    mergedAll = mergeItems(listOf(featured) + popular + sorted)
                )

                // Hand the first-phase catalog to the caller before returning
                onPhase1Ready?.invoke(phase1Bundle)

                // The second phase fetches the pages that load more continues after (1 to 4, or 1 to
                // 2 on a low-spec TV) and the first genre pages (1 and 2, or 1), merged into the
                // catalog. Page 1 of popular, now playing and top-rated movies and of popular TV came
                // with the first phase, so those lists go on from page 2.
                val corePages = if (isLowSpecTv) 2 else 4
                fun List<suspend () -> Pair<TmdbPagedResponse?, String?>>.start(pages: Int = corePages) =
                    take(pages).map { async { it() } }
                fun pagesFrom2(endpoint: String) = (2..corePages).map { p -> async { safePaged(endpoint, p) } }
                val trendingPages = listOf<suspend () -> Pair<TmdbPagedResponse?, String?>>(
                    { fetchTrendingPage1(this@TmdbRepository) }, { fetchTrendingPage2(this@TmdbRepository) }
                ).start()
                val nowPlayingPages = listOf<suspend () -> Pair<TmdbPagedResponse?, String?>>(
                    { fetchNowPlayingPage2() }, { fetchNowPlayingPage3() }, { fetchNowPlayingPage4() }
                ).start(corePages - 1)
                val popularMoviePages = listOf<suspend () -> Pair<TmdbPagedResponse?, String?>>(
                    { fetchPopularMoviesPage2() }, { fetchPopularMoviesPage3() }, { fetchPopularMoviesPage4() }
                ).start(corePages - 1)
                val topTvPages = listOf<suspend () -> Pair<TmdbPagedResponse?, String?>>(
                    { safePaged("/tv/top_rated", 1) }, { safePaged("/tv/top_rated", 2) },
                    { fetchTopRatedTvPage3(this@TmdbRepository) }, { fetchTopRatedTvPage4(this@TmdbRepository) }
                ).start()
                val topMoviePages = pagesFrom2("/movie/top_rated")
                val popularTvPages = pagesFrom2("/tv/popular")
                val movieGenrePages = MOVIE_GENRE_IDS.mapValues { (_, id) ->
                    async { listOfNotNull(fetchFirstGenrePage(id), if (isLowSpecTv) null else fetchSecondGenrePage(id)) }
                }
                val tvGenrePages = TV_GENRE_IDS.mapValues { (_, id) ->
                    async {
                        listOfNotNull(
                            fetchTvGenrePage1(this@TmdbRepository, id),
                            if (isLowSpecTv) null else fetchTvGenrePage2(this@TmdbRepository, id)
                        )
                    }
                }
                // A null type takes each result's own media_type, as /trending/all does.
                fun List<TmdbPagedResponse?>.toItems(type: MediaType?, trendingFlag: Boolean = false) =
                    flatMap { it?.results.orEmpty() }
                        .filter { isPlayableRelease(it) }
                        .distinctBy { "${it.mediaType}-${it.id}" }
                        .map { toDomain(it, type ?: MediaType.fromApi(it.mediaType), trendingFlag) }
                suspend fun List<Deferred<Pair<TmdbPagedResponse?, String?>>>.items(type: MediaType?, trendingFlag: Boolean = false) =
                    awaitAll().map { it.first }.toItems(type, trendingFlag)
                fun List<MediaItem>.then(more: List<MediaItem>) = (this + more).distinctBy { it.id }

                val fullBundle = TmdbCatalogBundle(
                    trending = mergeItems(phase1Bundle.trending + trendingPages.items(null, true)),
                    topRatedMovies = phase1Bundle.topRatedMovies.then(topMoviePages.items(MediaType.MOVIE)),
                    popularMovies = phase1Bundle.popularMovies.then(popularMoviePages.items(MediaType.MOVIE)),
                    nowPlayingMovies = phase1Bundle.nowPlayingMovies.then(nowPlayingPages.items(MediaType.MOVIE, true)),
                    popularTv = phase1Bundle.popularTv.then(popularTvPages.items(MediaType.TV)),
                    topRatedTv = topTvPages.items(MediaType.TV).ifEmpty { phase1Bundle.topRatedTv },
                    genreMovies = movieGenrePages.mapValues { it.value.await().toItems(MediaType.MOVIE) }.filterValues { it.isNotEmpty() },
                    genreTv = tvGenrePages.mapValues { it.value.await().toItems(MediaType.TV) }.filterValues { it.isNotEmpty() },
                    mergedAll = phase1Bundle.mergedAll
                )
                TmdbFetchResult.Success(
                    fullBundle.copy(
                        mergedAll = mergeItems(
                            fullBundle.mergedAll + fullBundle.trending + fullBundle.topRatedMovies +
                                fullBundle.popularMovies + fullBundle.nowPlayingMovies + fullBundle.popularTv +
                                fullBundle.topRatedTv + fullBundle.genreMovies.values.flatten() + fullBundle.genreTv.values.flatten()
                        )
                    )
                )
            }
        } catch (t: Exception) {
            // Only exceptions outside the per-call handling, such as one from an onPhase1Ready
            // callback, reach this catch; the failure is logged and returned instead of thrown.
            Log.w(TAG, "TMDB proxy fetch failed; falling back: ${t.message}", t)
            TmdbFetchResult.Failure(t.localizedMessage ?: "TMDB proxy request failed")
        }
    }

    /**
     * Keeps first-seen order and keeps the first occurrence's fields; later duplicates only OR in
     * their trending and featured flags and add genres. Example: A(trending=false, genres=[Drama])
     * then A(trending=true, genres=[Drama, Crime]) gives A(trending=true, genres=[Drama, Crime]).
     */
    private fun mergeItems(items: List<MediaItem>): List<MediaItem> {
        val byId = linkedMapOf<String, MediaItem>()
        items.forEach { candidate ->
            val existing = byId[candidate.id]
            if (existing == null) {
                byId[candidate.id] = candidate
            } else {
                byId[candidate.id] = existing.copy(
                    isTrending = existing.isTrending || candidate.isTrending,
                    isFeatured = existing.isFeatured || candidate.isFeatured,
                    genres = (existing.genres + candidate.genres).distinct()
                )
            }
        }
        return byId.values.toList()
    }

    /** Paginated browse feed — pass [page] 1+. */
    suspend fun fetchCatalogPage(type: MediaType, page: Int): List<MediaItem> = withContext(Dispatchers.IO) {
        // Page numbers start at 1; zero or negative pages return nothing without a network call.
        if (!isConfigured() || page < 1) return@withContext emptyList()
        val endpoint = if (type == MediaType.MOVIE) "/movie/popular" else "/tv/popular"
        val fallbackEndpoint = if (type == MediaType.MOVIE) "/movie/top_rated" else "/tv/popular"
        
        // The fallback endpoint is used only when the first call throws or returns an empty page.
        val results = runCatching { api.getPaged(endpoint, page = page).results }
            .getOrNull()?.takeIf { it.isNotEmpty() }
            ?: runCatching { api.getPaged(fallbackEndpoint, page = page) }.getOrNull()?.results
            ?: emptyList()

        results.filter { isPlayableRelease(it) }
            .map { toDomain(it, type) }
    }

    /**
     * Loads one page of any proxy endpoint; failures give an empty list, and duplicate TMDB ids
     * within the page are removed before mapping.
     */
    suspend fun fetchEndpointPage(
        endpoint: String,
        type: MediaType,
        page: Int,
        isTrending: Boolean = false
    ): List<MediaItem> = withContext(Dispatchers.IO) {
        if (!isConfigured() || page < 1) return@withContext emptyList()
        val results = runCatching { api.getPaged(endpoint, page = page).results }.getOrNull().orEmpty()
        results
            .filter { isPlayableRelease(it) }
            .distinctBy { it.id }
            .map { toDomain(it, type, isTrending = isTrending) }
    }

    /**
     * ALL has no single genre id, so it returns empty; other genres query discover with the mapped
     * id and fall back to top-rated movies or popular TV when discover fails or comes back empty.
     */
    suspend fun fetchGenrePage(genre: StreamingGenre, type: MediaType?, page: Int): List<MediaItem> =
        withContext(Dispatchers.IO) {
            if (!isConfigured() || page < 1 || genre == StreamingGenre.ALL) {
                return@withContext emptyList()
            }
            if (type == null) return@withContext coroutineScope { fetchGenrePageSection(null, genre, this@TmdbRepository, page) }
            supervisorScope {
                val genreResults = async {
                    runCatching {
                        api.getPaged(
                            "/discover/${type.apiValue}",
                            mapOf("with_genres" to (if (type == MediaType.MOVIE) MOVIE_GENRE_IDS else TV_GENRE_IDS)[genre].orEmpty()),
                            page
                        )
                    }.getOrNull()?.results?.takeIf { it.isNotEmpty() }
                        ?: runCatching {
                            api.getPaged(
                                if (type == MediaType.MOVIE) "/movie/top_rated" else "/tv/popular",
                                page = page
                            )
                        }.getOrNull()?.results
                        ?: emptyList()
                }
                genreResults.await().filter { isPlayableRelease(it) }.map { toDomain(it, type) }
            }
        }

    /**
     * Searches movies and TV for the trimmed query and returns merged results, or an empty list on
     * a blank query or failure.
     */
    suspend fun searchMedia(query: String): List<MediaItem> = withContext(Dispatchers.IO) {
        if (!isConfigured() || query.isBlank()) return@withContext emptyList()
        try {
            val q = query.trim()
            supervisorScope {
                var fuzzyMovies: List<TmdbMediaResult>? = null
                var fuzzyTv: List<TmdbMediaResult>? = null
                
                // Tries page 1, and page 2 only when both page-1 searches failed or came back
                // empty; each pass replaces the previous results.
                for (i in 0 until 2) {
                    fuzzyMovies = runCatching { api.getPaged("/search/movie", mapOf("query" to q), page = 1 + i).results }
                        .getOrNull()?.takeIf { it.isNotEmpty() }
                    fuzzyTv = runCatching { api.getPaged("/search/tv", mapOf("query" to q), page = 1 + i).results }
                        .getOrNull()?.takeIf { it.isNotEmpty() }
                    if (!fuzzyMovies.isNullOrEmpty() || !fuzzyTv.isNullOrEmpty()) break
                }
                val m = fuzzyMovies.orEmpty().filter { isPlayableRelease(it) }.map { toDomain(it, MediaType.MOVIE) }
                val t = fuzzyTv.orEmpty().filter { isPlayableRelease(it) }.map { toDomain(it, MediaType.TV) }
                // Movie and TV ids include the media type, so mergeItems drops only repeats within
                // one type.
                mergeItems(m + t)
            }
        } catch (error: Exception) {
            Log.w(TAG, "TMDB proxy search failed: ${error.message}")
            emptyList()
        }
    }

    /**
     * Season 0 and seasons without episodes are dropped; when none remain, a single placeholder
     * season of 10 episodes is returned instead of an empty list.
     */
    suspend fun fetchTvSeasons(tmdbId: Long): List<SeasonInfo> = withContext(Dispatchers.IO) {
        if (!isConfigured() || tmdbId <= 0) return@withContext emptyList()
        try {
            val details = api.getTvDetails("/tv/$tmdbId")
            val seasons = details.seasons.orEmpty()
                .filter { it.seasonNumber >= 1 && it.episodeCount > 0 }

            if (seasons.isEmpty()) return@withContext listOf(SeasonInfo(1, 10))

            // Episode names are loaded only for the first remaining season, to save requests;
            // other seasons get names later through fetchSeasonEpisodes.
            val firstSeasonNum = seasons.first().seasonNumber
            // If the season call fails, the seasons are still returned, with no episode names for
            // the first one.
            val firstSeasonEpisodes = runCatching {
                api.getSeasonDetails("/tv/$tmdbId/season/$firstSeasonNum").episodes.orEmpty()
                    .sortedBy { it.episodeNumber }
                    .map { it.name.orEmpty() }
            }.getOrDefault(emptyList())

            seasons.mapIndexed { i, s ->
                SeasonInfo(
                    seasonNumber = s.seasonNumber,
                    episodeCount = s.episodeCount,
                    episodeTitles = if (i == 0) firstSeasonEpisodes else emptyList()
                )
            }
        } catch (error: Exception) {
            Log.w(TAG, "TMDB proxy TV details fetch failed for $tmdbId: ${error.message}")
            emptyList()
        }
    }

    /**
     * Returns episode names in episode-number order; a missing name becomes an empty string so the
     * list positions still line up with episodes.
     */
    suspend fun fetchSeasonEpisodes(tmdbId: Long, seasonNumber: Int): List<String> = withContext(Dispatchers.IO) {
        if (!isConfigured() || tmdbId <= 0) return@withContext emptyList()
        try {
            api.getSeasonDetails("/tv/$tmdbId/season/$seasonNumber").episodes.orEmpty()
                .sortedBy { it.episodeNumber }
                .map { it.name.orEmpty() }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Wraps one feed call into (body, null) on success or (null, message) on failure, so
     * fetchLiveCatalog can gather errors without exceptions.
     */
    internal suspend fun safePaged(
        endpoint: String,
        page: Int = 1
    ): Pair<TmdbPagedResponse?, String?> = try {
        val response = api.getPagedResponse(
            endpoint = endpoint,
            page = page
        )
        if (response.isSuccessful) {
            val body = response.body()
            val tmdbErr = body?.error ?: body?.statusMessage
            // A body that carries an error or status message but no results counts as a failure;
            // one that has results is kept even if a message is present.
            if (body?.results.isNullOrEmpty() && !tmdbErr.isNullOrBlank()) {
                null to "tmdb-proxy ($endpoint): $tmdbErr"
            } else {
                body to null
            }
        } else {
            // At most 180 characters of the error body go into the hint, to keep it short.
            val raw = runCatching { response.errorBody()?.string()?.take(180) }.getOrNull().orEmpty()
            val hint = when (response.code()) {
                // A 401 that mentions TMDB's own key wording points at the TMDB key; any other 401
                // points at JWT checking on the function or the anon key format.
                401 -> when {
                    raw.contains("status_message", ignoreCase = true) ||
                        raw.contains("Invalid API key", ignoreCase = true) ->
                        "TMDB rejected TMDB_API_KEY in Supabase Secrets: $raw"
                    else ->
                        "Disable 'Verify JWT' on tmdb-proxy or use legacy eyJ... anon key ($raw)"
                }
                404 -> "Function 'tmdb-proxy' not found on Supabase project"
                else -> raw.ifBlank { response.message() }
            }
            null to "HTTP ${response.code()} from tmdb-proxy: $hint"
        }
    } catch (error: Exception) {
        val raw = error.localizedMessage ?: error.javaClass.simpleName
        val friendly =
            when {
                // Parse errors are spotted only by keywords in the exception message, and are
                // reported as the proxy returning something other than TMDB JSON.
                raw.contains("JSON", ignoreCase = true) ||
                    raw.contains("BEGIN_OBJECT", ignoreCase = true) ||
                    raw.contains("lenient", ignoreCase = true) ->
                    "Invalid JSON from tmdb-proxy (verify Edge Function uses https://api.themoviedb.org/3)"
                else -> raw
            }
        null to friendly
    }

    /**
     * Maps one TMDB result to a MediaItem using the type the caller passes, not any type field in
     * the result; missing fields get display defaults.
     */
    internal fun toDomain(
        result: TmdbMediaResult,
        forcedType: MediaType,
        isTrending: Boolean = false,
        isFeatured: Boolean = false
    ): MediaItem {
        val rawTitle = (result.title ?: result.name).orEmpty().ifBlank { "Untitled" }
        // With no release or air date, the year falls back to 2025; a date whose first four
        // characters are not digits also gives 2025.
        val rawDate = result.releaseDate ?: result.firstAirDate ?: "2025"
        val parsedYear = rawDate.take(4).toIntOrNull() ?: 2025
        // Low-spec TVs load smaller image sizes for both posters and backdrops.
        val posterSize = if (isLowSpecTv) "w342" else "w500"
        val backdropSize = if (isLowSpecTv) "w780" else "w1280"
        val poster = result.posterPath?.takeIf { it.isNotBlank() }?.let { "https://image.tmdb.org/t/p/$posterSize$it" }
            ?: ""
        // A missing backdrop reuses the poster URL, which is empty when the poster is also
        // missing.
        val backdrop = result.backdropPath?.takeIf { it.isNotBlank() }?.let { "https://image.tmdb.org/t/p/$backdropSize$it" }
            ?: poster

        // Example: genre ids [28, 12, 99] map to "Action • Adventure" as the label, while genres
        // keeps all three names.
        val mapped = result.genreIds.orEmpty().mapNotNull { TMDB_GENRES[it] }.distinct()
        val genreLabel = mapped.take(2).joinToString(" • ").ifBlank {
            if (forcedType == MediaType.TV) "Series • Drama" else "Cinema • Feature"
        }
        // Truncate to one decimal place
        val rating = (result.voteAverage ?: 7.5).let { (it * 10.0).toInt() / 10.0 }

        // Placeholder seasons only; fetchTvSeasons returns the real season list.
        val tvSeasons = if (forcedType == MediaType.TV) {
            listOf(SeasonInfo(1, 10), SeasonInfo(2, 10))
        } else emptyList()

        // Spreads the built-in images by id modulo 4; a negative id leaves a negative remainder
        // and falls to the last image.
        val fallbackPoster =
            when ((result.id % 4).toInt()) {
                0 -> R.drawable.img_hero_nebula
                1 -> R.drawable.img_poster_cyber
                2 -> R.drawable.img_poster_crown
                else -> R.drawable.img_poster_abyss
            }

        // The id includes the type's apiValue, so the same TMDB number used for a movie and a show
        // gives two separate items.
        return MediaItem(
            id = "tmdb-${forcedType.apiValue}-${result.id}",
            tmdbId = result.id,
            title = rawTitle,
            type = forcedType,
            posterUrl = poster,
            backdropUrl = backdrop,
            localPosterRes = fallbackPoster,
            localBackdropRes = R.drawable.img_hero_nebula,
            rating = rating,
            releaseYear = parsedYear,
            genre = genreLabel,
            genres = mapped,
            qualityBadge = if (rating >= 7.8) "4K HDR" else "HD",
            runtimeLabel = if (forcedType == MediaType.TV) "TV Series" else "HD Feature",
            description = result.overview?.takeIf { it.isNotBlank() }
                ?: "Stream $rawTitle in HD & 4K with multi-server failover.",
            seasons = tvSeasons,
            isTrending = isTrending,
            isFeatured = isFeatured
        )
    }

    /**
     * Drops titles that are not released yet and titles with zero votes or a zero rating; a
     * missing vote count or rating counts as passing.
     */
    internal fun isPlayableRelease(item: TmdbMediaResult): Boolean {
        val rawDate = (item.releaseDate ?: item.firstAirDate).orEmpty().trim()
        if (rawDate.length >= 10) {
            // Both dates are zero-padded yyyy-MM-dd, so comparing the strings orders them by date;
            // dates shorter than 10 characters skip this check.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val releaseDay = rawDate.take(10)
            if (releaseDay > today) return false
        }
        val votes = item.voteCount ?: 1
        val rating = item.voteAverage ?: 1.0
        return votes > 0 && rating > 0.0
    }
}
