/*
 * Runs the catalogue jobs through the real repositories and view model against the local
 * stand-in of the catalogue service (stubs.catalog.CatalogStubServer over HTTPS on localhost):
 * live catalogue at start, fallback and Retry, the cache on the next start, paging, a genre page,
 * search, TV seasons and episodes, the Supabase REST rows and watchlist writes, and error paths.
 */
package com.example.data

import android.content.Context
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.model.MediaType
import com.example.model.StreamingGenre
import com.example.ui.viewmodel.GlobalFlixUiState
import com.example.ui.viewmodel.GlobalFlixViewModel
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.catalog.CatalogStubServer

/**
 * Each test gets its own stub server, started in setUp and stopped in tearDown, and derives its
 * expected values from the same JSON data file the stub serves instead of hard-coding them.
 */
@RunWith(AndroidJUnit4::class)
class CatalogServiceTest {
    private val dataFile = CatalogStubServer.defaultDataFile()
    /**
     * Parses the data file once into title objects; the helpers below build expected names, orders
     * and pages from them.
     */
    private val titles: List<JSONObject> = JSONArray(dataFile.readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var server: CatalogStubServer
    private lateinit var url: String

    /**
     * start() returns the base URL the repositories use, and server.apiKey is the only key it
     * accepts.
     */
    @Before fun setUp() { server = CatalogStubServer(dataFile); url = server.start() }
    @After fun tearDown() = server.stop()

    // ---- helpers

    private fun viewModel(baseUrl: String = url, key: String = server.apiKey, cache: CatalogCacheStore = CatalogCacheStore(context)) =
        GlobalFlixViewModel(
            tmdbRepository = TmdbRepository(rawSupabaseUrl = baseUrl, rawSupabaseAnonKey = key),
            catalogRepository = SupabaseCatalogRepository(rawSupabaseUrl = baseUrl, rawSupabaseAnonKey = key),
            watchlistRepository = null,
            currentUserId = null,
            catalogCacheStore = cache
        ).also { vm -> vm.viewModelScope.launch { vm.uiState.collect {} } } // keeps WhileSubscribed alive

    /** Runs the main looper (advancing its clock) until [probe] gives a non-null value. */
    private fun <T : Any> await(what: String, timeoutMs: Long = 30_000, probe: () -> T?): T {
        // Runs on wall-clock time: each pass advances the main looper by 50 ms so the view model's
        // posted work and delays run, checks the probe, then sleeps 10 ms so background network
        // threads can progress.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            probe()?.let { return it }
            // Checked after the probe, so a value arriving on the last pass still counts; fail
            // throws, which ends the loop.
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    private fun GlobalFlixViewModel.awaitState(what: String, condition: (GlobalFlixUiState) -> Boolean): GlobalFlixUiState =
        await(what) { uiState.value.takeIf(condition) }

    /**
     * Live means source LIVE_SUPABASE, trending filled and no refresh still in flight, so a test
     * never reads a half-loaded state.
     */
    private fun GlobalFlixViewModel.awaitLive() =
        awaitState("live catalogue") { it.catalogSource == CatalogDataSource.LIVE_SUPABASE && it.liveTrending.isNotEmpty() && !it.isRefreshingCatalog }

    /**
     * Movies carry title and shows carry name; optString gives an empty string when title is
     * absent, which switches to name.
     */
    private fun name(t: JSONObject) = t.optString("title").ifEmpty { t.getString("name") }
    private fun movies() = titles.filter { it.getString("media_type") == "movie" }
    /**
     * The order the server is expected to use: popularity descending, ties broken by ascending id
     * so the order is fixed.
     */
    private fun byPopularity(list: List<JSONObject>) = list.sortedWith(compareByDescending<JSONObject> { it.getDouble("popularity") }.thenBy { it.getLong("id") })
    /**
     * Pages hold 20 titles: page 2 drops 20 and takes titles 21 to 40; a page past the end is
     * empty.
     */
    private fun page(list: List<JSONObject>, page: Int) = list.drop((page - 1) * 20).take(20).map { name(it) }
    /** The start loads pages 1 to 4 of each list (load more goes on from page 5). */
    private fun startPages(list: List<JSONObject>) = (1..4).flatMap { page(list, it) }
    /**
     * Reads the page the view model last asked for on an endpoint from the stub's request log;
     * getValue throws if that request had no page.
     */
    private fun requestedPage(endpoint: String) =
        server.requests.last { it.params["endpoint"] == endpoint }.params.getValue("page").toInt()
    /**
     * Binds port 0 so the OS picks a free port, then closes it, leaving nothing listening there
     * until a server is started on it.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    // ---- start, fallback, retry, cache

    @Test fun liveCatalogueAtStart() {
        val state = viewModel().awaitLive()
        assertEquals(null, state.catalogNotice)
        // The start loads pages 1 to 4 in popularity order, so the list must match exactly, not
        // just overlap.
        assertEquals(startPages(byPopularity(movies())), state.popularMovies.map { it.title })
        val known = titles.map { name(it) }.toSet()
        assertTrue(state.allMedia.size > 20 && state.allMedia.all { it.title in known })
        assertTrue(state.heroItem!!.title in known)
        assertTrue(state.browseSections.any { it.id == "home_popular_tv" && it.items.isNotEmpty() })
    }

    @Test fun fallbackNoticeWhenServiceDownThenRetryBringsTitlesBack() {
        // Nothing listens on this port, so every request fails to connect and the view model falls
        // back to the preview catalogue.
        val port = freePort()
        val vm = viewModel(baseUrl = "https://localhost:$port")
        val down = vm.awaitState("fallback notice") { it.catalogNotice != null && !it.isRefreshingCatalog }
        assertTrue(down.catalogNotice!!, down.catalogNotice!!.startsWith("Live TMDB unavailable"))
        assertEquals(CatalogDataSource.PREVIEW_FALLBACK, down.catalogSource)
        assertEquals(FallbackCatalog.items.map { it.id }, down.allMedia.map { it.id })

        val up = CatalogStubServer(dataFile)
        try {
            // A new stub on the same port makes the base URL the view model already holds work
            // again, so only the retry changes the outcome.
            up.start(port)
            vm.refreshCatalog(isUserRetry = true)
            val live = vm.awaitLive()
            assertEquals(null, live.catalogNotice)
            assertEquals("Connected to live TMDB catalog", live.snackbarMessage)
            assertEquals(startPages(byPopularity(movies())), live.popularMovies.map { it.title })
        } finally {
            up.stop()
        }
    }

    @Test fun cachedCatalogueShownOnNextStartWhileServiceIsDown() {
        val first = viewModel().awaitLive()
        // Waits for a non-empty cache file before stopping the server, so the next view model has
        // something to read.
        await("cache file") { File(context.filesDir, "globalflix_catalog_cache.json").takeIf { it.length() > 0 } }
        server.stop()
        // A fresh view model and store over the same files dir stand for the next start; with the
        // server stopped, live data can only come from the cache.
        val second = viewModel(cache = CatalogCacheStore(context)).awaitLive()
        assertEquals(CatalogDataSource.LIVE_SUPABASE, second.catalogSource)
        assertEquals(null, second.catalogNotice)
        // the cache keeps the head of each section
        assertTrue(second.liveTrending.size >= 20)
        // Only the head is compared, since the cache may hold fewer items than the first run
        // loaded.
        assertEquals(first.liveTrending.map { it.id }.take(second.liveTrending.size), second.liveTrending.map { it.id })
        assertEquals(first.popularMovies.map { it.title }.take(second.popularMovies.size), second.popularMovies.map { it.title })
    }

    // ---- paging

    @Test fun loadMoreForCategoryAddsTheNextPageOfMovies() {
        val vm = viewModel()
        vm.awaitLive()
        vm.loadMoreCatalog(MediaType.MOVIE)
        // isLoadingMore is also false before loading begins, so the wait also needs the recorded
        // request for page 5, the page after the four loaded at start.
        val after = vm.awaitState("page 5 of movies") {
            !it.isLoadingMore && server.requests.any { r -> r.params["endpoint"] == "/movie/popular" && r.params["page"] == "5" }
        }
        val expected = page(byPopularity(movies()), 5).map(::idOf)
        // Guards against a vacuous pass, since containsAll of an empty list is always true.
        assertTrue(expected.isNotEmpty())
        assertTrue(after.allMedia.map { it.id }.containsAll(expected))
        assertTrue(after.allMovies.map { it.id }.containsAll(expected))
    }

    /**
     * Builds an item id from the first title with that name, for example a movie with id 1001
     * gives tmdb-movie-1001.
     */
    private fun idOf(title: String) = titles.first { name(it) == title }.let { "tmdb-${it.getString("media_type")}-${it.getLong("id")}" }

    @Test fun loadMoreForSectionExtendsPopularMovies() {
        val vm = viewModel()
        val first = vm.awaitLive().livePopularMovies
        vm.loadMoreForSection("home_popular_movies")
        val after = vm.awaitState("second page of popular movies") { it.livePopularMovies.size > first.size && !it.isLoadingMore }
        // The expected page is whichever one the view model asked for, read back from the stub's
        // log.
        val expected = page(byPopularity(movies()), requestedPage("/movie/popular"))
        assertEquals(first.map { it.title } + expected, after.livePopularMovies.map { it.title })
        // The browse row must grow along with the list, not keep its start size.
        assertEquals(after.livePopularMovies.size, after.browseSections.first { it.id == "home_popular_movies" }.items.size)
    }

    @Test fun genrePageLoadsActionMovies() {
        val vm = viewModel()
        vm.awaitLive()
        // Action movies are those whose genre_ids include 28, the value the request must carry as
        // with_genres.
        val action = byPopularity(movies().filter { m -> (0 until m.getJSONArray("genre_ids").length()).any { m.getJSONArray("genre_ids").getInt(it) == 28 } })
        // the start holds genre pages 1 and 2; load more asks for page 3
        val expected = (1..3).flatMap { page(action, it) }
        // Pages 1 and 2 hold at most 40 titles, so more than 40 means page 3 really adds titles.
        assertTrue(expected.size > 40)
        vm.loadMoreForSection("genre_movies_ACTION")
        val state = vm.awaitState("action page 3") { it.liveGenreMovies[StreamingGenre.ACTION]?.size == expected.size && !it.isLoadingMore }
        val request = server.requests.last { it.params["endpoint"] == "/discover/movie" }
        assertEquals("28" to "3", request.params["with_genres"] to request.params["page"])
        assertEquals(expected, state.liveGenreMovies.getValue(StreamingGenre.ACTION).map { it.title })
        // Selecting the genre adds a row genre_movies_ACTION whose leading items must match the
        // loaded list; take lets the row hold more after them.
        vm.selectGenre(StreamingGenre.ACTION)
        val genreRow = vm.awaitState("genre row") { s -> s.browseSections.any { it.id == "genre_movies_ACTION" } }
            .browseSections.first { it.id == "genre_movies_ACTION" }
        assertEquals(expected, genreRow.items.take(expected.size).map { it.title })
    }

    // ---- search

    @Test fun searchFindsMoviesAndShowsByTitle() {
        val vm = viewModel()
        vm.awaitLive()
        vm.updateSearchQuery("lantern")
        val state = vm.awaitState("search results") { it.liveSearchResults.isNotEmpty() && !it.isSearchingLive }
        val expected = titles.filter { name(it).contains("lantern", ignoreCase = true) }.map { name(it) }.toSet()
        assertEquals(expected, state.liveSearchResults.map { it.title }.toSet())
        assertEquals(setOf(MediaType.MOVIE, MediaType.TV), state.liveSearchResults.map { it.type }.toSet())
        assertEquals(state.liveSearchResults, state.filteredSearchResults)
    }

    @Test fun searchWithNoMatchesGivesAnEmptyList() {
        val vm = viewModel()
        vm.awaitLive()
        vm.updateSearchQuery("qqzzxx")
        // An empty result is also the state before searching, so the wait is tied to the stub
        // having seen page 2 of /search/tv for this query.
        val state = vm.awaitState("empty search done") {
            !it.isSearchingLive && server.requests.any { r -> r.params["query"] == "qqzzxx" && r.params["endpoint"] == "/search/tv" && r.params["page"] == "2" }
        }
        assertEquals(emptyList<Any>(), state.liveSearchResults)
        assertEquals(emptyList<Any>(), state.filteredSearchResults)
    }

    // ---- TV seasons and episodes

    @Test fun tvSeasonsAndEpisodesComeFromTheService() {
        val vm = viewModel()
        val seasonsOf = { id: Long ->
            val arr = titles.first { it.getString("media_type") == "tv" && it.getLong("id") == id }.getJSONArray("seasons")
            (0 until arr.length()).map { arr.getJSONObject(it) }.filter { it.getInt("season_number") >= 1 }
        }
        // Picks the first live show whose data lists at least two seasons numbered 1 or higher;
        // seasonsOf drops season 0.
        val show = vm.awaitLive().allMedia.first { it.type == MediaType.TV && seasonsOf(it.tmdbId).size >= 2 }
        val expected = seasonsOf(show.tmdbId)
        val episodes = { s: JSONObject -> s.getJSONArray("episodes").let { a -> (0 until a.length()).map { a.getString(it) } } }

        vm.loadTvSeasonsIfNeeded(show)
        // Seasons land in tvSeasonsCache under the show's TMDB id, with episode titles for season
        // 1 already filled.
        val seasons = await("seasons") { vm.tvSeasonsCache.value[show.tmdbId] }
        assertEquals(expected.map { it.getInt("season_number") }, seasons.map { it.seasonNumber })
        assertEquals(expected.map { episodes(it).size }, seasons.map { it.episodeCount })
        assertEquals(episodes(expected[0]), seasons[0].episodeTitles)

        // Season 2 sits at index 1 because season 0 is not listed; the wait treats empty episode
        // titles as not yet loaded.
        vm.loadSeasonEpisodes(show.tmdbId, 2)
        val second = await("season 2 episodes") { vm.tvSeasonsCache.value[show.tmdbId]?.get(1)?.takeIf { it.episodeTitles.isNotEmpty() } }
        assertEquals(episodes(expected[1]), second.episodeTitles)
    }

    // ---- Supabase REST rows and watchlist writes

    /** An HTTPS server on localhost that answers every request with [body]. */
    private fun serverAnswering(body: String) = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(CatalogStubServer.trustLocalCertificate())
        // One handler for every path, so whatever endpoint the repository calls gets the same 200
        // body; the OS picks the port, read back through address.port.
        createContext("/") { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @Test fun restMediaRowsAndWatchlistWrites() = runBlocking {
        val repo = SupabaseCatalogRepository(url, server.apiKey)
        val result = repo.loadCatalog()
        assertEquals(CatalogDataSource.LIVE_SUPABASE, result.source)
        assertEquals(titles.size, result.items.size)
        // Rows must come back sorted by rating, highest first.
        assertEquals(result.items.sortedByDescending { it.rating }.map { it.rating }, result.items.map { it.rating })
        assertTrue(result.items.first { it.id == "tmdb-movie-1001" }.customEmbeds.isNotEmpty())

        // Each write is checked against the stub's stored rows: adding gives one user and item
        // pair, removing the same pair leaves none.
        repo.syncWatchlistEntryToSupabase("user-1", "tmdb-movie-1001", remove = false)
        assertEquals(listOf("user-1" to "tmdb-movie-1001"), server.watchlistRows())
        repo.syncWatchlistEntryToSupabase("user-1", "tmdb-movie-1001", remove = true)
        assertEquals(emptyList<Any>(), server.watchlistRows())
    }

    /** A rating or release year may be JSON null, and a row may leave columns out: they take their defaults. */
    @Test fun restRowsWithNullOrMissingColumnsStillLoad() = runBlocking {
        val rest = serverAnswering("""[{"id":"a","tmdb_id":1,"title":"A","type":"tv","poster_url":null,"backdrop_url":null,"rating":null,"release_year":null,"genre":null,"description":null,"custom_embeds":null},{"id":"b","title":"B"}]""")
        try {
            val result = SupabaseCatalogRepository("https://localhost:${rest.address.port}", "key").loadCatalog()
            assertEquals(CatalogDataSource.LIVE_SUPABASE, result.source)
            // Null and missing columns alike take rating 8.5 and year 2025; type tv gives TV, and
            // row b with no type gives MOVIE.
            assertEquals(listOf(Triple("a", 8.5, 2025), Triple("b", 8.5, 2025)), result.items.map { Triple(it.id, it.rating, it.releaseYear) })
            assertEquals(listOf(MediaType.TV, MediaType.MOVIE), result.items.map { it.type })
        } finally {
            rest.stop(0)
        }
    }

    // ---- error paths

    @Test fun invalidJsonFromTheServiceGivesAFailureNotice() {
        // HTML where JSON is expected must end in the fallback catalogue with a notice that
        // mentions invalid JSON.
        val junk = serverAnswering("<html>not json")
        try {
            val state = viewModel(baseUrl = "https://localhost:${junk.address.port}")
                .awaitState("failure notice") { it.catalogNotice != null && !it.isRefreshingCatalog }
            assertTrue(state.catalogNotice!!, state.catalogNotice!!.contains("Invalid JSON"))
            assertEquals(CatalogDataSource.PREVIEW_FALLBACK, state.catalogSource)
        } finally {
            junk.stop(0)
        }
    }

    @Test fun wrongKeyIsRejected() {
        // The stub answers any key but its own with HTTP 401, and that status must reach the
        // notice text.
        val state = viewModel(key = "wrong-key").awaitState("401 notice") { it.catalogNotice != null && !it.isRefreshingCatalog }
        assertTrue(state.catalogNotice!!, state.catalogNotice!!.contains("HTTP 401"))
        // Shows the request did reach the stub, so the 401 came from it and not from a failed
        // connection.
        assertNotNull(server.requests.firstOrNull())
    }
}
