/*
 * Drives the home screen through MainActivity in a 411x891 dp window and checks tabs, genre chips,
 * search, the hero's My List button, the catalogue notice, snackbars, paging, poster navigation
 * and the sponsored banner's popups. The rule chain runs CatalogueService outside the Compose
 * rule. For tests marked LiveCatalogue, a catalogue server starts and the app's system properties
 * are set before the activity launches, and both are undone afterwards. Helpers find nodes by test
 * tag inside the lazy list tagged home_content and scroll to them first, since items not scrolled
 * into view are not composed.
 */
package com.example.ui

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainActivity
import com.example.data.FallbackCatalog
import com.example.model.MediaType
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.catalog.CatalogStubServer

/** Issue #7: the home screen's jobs, driven through MainActivity with the preview catalogue. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeScreenTest {
    /** Marks a test that runs against the catalogue stand-in instead of the unconfigured app. */
    annotation class LiveCatalogue

    /** Starts the stand-in and points the app at it before the activity launches, for @LiveCatalogue tests. */
    private class CatalogueService : TestRule {
        /**
         * Set only while a LiveCatalogue test runs, so that test can inspect the requests the
         * server received. It stays null for every other test.
         */
        var server: CatalogStubServer? = null

        override fun apply(base: Statement, description: Description) = object : Statement() {
            override fun evaluate() {
                // Tests without the annotation run unchanged, with no server.
                if (description.getAnnotation(LiveCatalogue::class.java) == null) return base.evaluate()
                val stub = CatalogStubServer(CatalogStubServer.defaultDataFile()).also { server = it }
                try {
                    stub.startAndPointApp()
                    base.evaluate()
                } finally {
                    // Runs even when the test fails, so later tests never see the properties
                    // pointing at a stopped server.
                    stub.stop()
                    System.clearProperty("globalflix.catalog.url")
                    System.clearProperty("globalflix.catalog.key")
                }
            }
        }
    }

    private val catalogue = CatalogueService()
    /**
     * Not a rule on its own; it runs only inside the chain below.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * outerRule makes catalogue wrap compose, so the server and properties exist before
     * MainActivity starts.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(catalogue).around(compose)

    /**
     * The expected sets: all fallback ids, split by media type into movies and TV.
     */
    private val allIds = FallbackCatalog.items.map { it.id }
    private val movieIds = FallbackCatalog.items.filter { it.type == MediaType.MOVIE }.map { it.id }.toSet()
    private val tvIds = FallbackCatalog.items.filter { it.type == MediaType.TV }.map { it.id }.toSet()

    private fun content() = compose.onNodeWithTag("home_content")

    private fun click(tag: String) {
        // Tags starting with notice are clicked without scrolling the list. Every other tag is
        // first scrolled to inside home_content so its node exists.
        if (!tag.startsWith("notice")) content().performScrollToNode(hasTestTag(tag))
        compose.onNodeWithTag(tag).performClick()
        compose.waitForIdle()
    }

    /**
     * Tabs sit outside the scrolled list, so they are clicked directly.
     */
    private fun tab(name: String) = compose.onNodeWithTag("category_tab_$name").performClick().also { compose.waitForIdle() }

    /**
     * Counts matching nodes instead of asserting, so it returns false rather than throwing when
     * the node is absent.
     */
    private fun exists(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    /**
     * Matches by substring, so a prefix such as "Retry failed: " matches whatever error text
     * follows it.
     */
    private fun textShown(text: String) =
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** The posters the scrolling home list holds (searched through the whole lazy list). */
    private fun posters(): Set<String> =
        allIds.filter { runCatching { content().performScrollToNode(hasTestTag("poster_$it")) }.isSuccess }.toSet()

    /**
     * Rethrows a timeout as an AssertionError naming what was awaited. The default limit is 10 s.
     */
    private fun waitFor(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) =
        try {
            compose.waitUntil(timeoutMillis, condition)
        } catch (e: Throwable) {
            throw AssertionError("Timed out waiting for $what", e)
        }

    /** Position of the item with [key] in the home list (grows as the grid above it grows). */
    private fun indexOf(key: String) = content().fetchSemanticsNode().config[SemanticsProperties.IndexForKey](key)

    /**
     * Matches any node whose test tag begins with prefix. Nodes without a tag yield null and do
     * not match.
     */
    private fun hasTestTagPrefix(prefix: String) =
        SemanticsMatcher("test tag starting $prefix") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true }

    private fun search(query: String) {
        // Search opens from the icon found by its content description; the query is then typed
        // into the input.
        compose.onNodeWithContentDescription("Search catalog").performClick()
        compose.onNodeWithTag("search_input").performTextInput(query)
        compose.waitForIdle()
    }

    @Test
    fun categoryTabsSwitchTheContent() {
        assertTrue(exists("section_home_popular_movies"))

        tab("movies")
        // Scrolling to load_more_category fails unless the movie grid ends with that item. The
        // home tab's final check asserts the item is gone again.
        content().performScrollToNode(hasTestTag("load_more_category"))
        assertEquals(false, exists("section_home_popular_movies"))
        // The Movies tab must hold exactly the movie ids, and the TV tab exactly the TV ids.
        assertEquals(movieIds, posters())

        tab("tv_shows")
        assertEquals(tvIds, posters())

        tab("my_list")
        // My List is empty because nothing was saved in this test.
        content().performScrollToNode(hasTestTag("my_list_empty"))
        assertEquals(emptySet<String>(), posters())

        tab("home")
        content().performScrollToNode(hasTestTag("section_home_popular_movies"))
        assertEquals(false, exists("load_more_category"))
    }

    @Test
    fun genreChipNarrowsTheGrid() {
        tab("movies")
        click("genre_chip_ACTION")
        compose.onNodeWithTag("genre_chip_ACTION").assertIsSelected()
        compose.onNodeWithTag("genre_chip_ALL").assertIsNotSelected()
        // With the action chip selected, the grid must hold exactly these three movies.
        assertEquals(setOf("meridian-fall", "chrome-valkyrie", "leviathan-zero"), posters())
    }

    @Test
    fun searchShowsMatchesOrAnEmptyMessage() {
        search("meridian")
        content().performScrollToNode(hasTestTag("search_results"))
        assertEquals(setOf("meridian-fall", "red-meridian"), posters())
        assertEquals(false, exists("search_empty"))

        // Replacing the text rather than appending makes the query exactly "qxzv", which matches
        // nothing. The empty message therefore shows and the results section disappears.
        compose.onNodeWithTag("search_input").performTextReplacement("qxzv")
        compose.waitForIdle()
        content().performScrollToNode(hasTestTag("search_empty"))
        assertEquals(false, exists("search_results"))
    }

    @Test
    fun heroAddsTheTitleToMyList() {
        click("hero_watchlist_button")
        // Saving from the hero shows a snackbar with the hero's title, relabels the button, and
        // raises the My List tab's count to 1.
        waitFor("the watchlist snackbar") { textShown("Added \"Solaris Horizon\"") }
        compose.onNodeWithTag("hero_watchlist_button").assert(hasText("In My List"))
        compose.onNodeWithTag("category_tab_my_list").assert(hasText("My List (1)"))

        tab("my_list")
        assertEquals(false, exists("my_list_empty"))
        assertEquals(setOf("solaris-horizon"), posters())
    }

    @Test
    fun catalogNoticeRetriesAndDismisses() {
        // The notice arrives after the first frame, above the list
        waitFor("the catalogue notice") { exists("notice") }
        // With no live catalogue configured, the notice shows this text. A retry fails, announces
        // the failure in a snackbar, and the notice returns.
        assertTrue(textShown("Live TMDB unavailable"))
        click("notice_retry")
        waitFor("the retry snackbar") { textShown("Retry failed: ") }
        waitFor("the notice after the retry") { textShown("Live TMDB unavailable") }

        click("notice_dismiss")
        // Dismissing removes the notice entirely, not just its text.
        assertEquals(false, exists("notice"))
    }

    @Test
    fun snackbarClearsOnceItTimesOut() {
        click("hero_watchlist_button")
        waitFor("the watchlist snackbar") { textShown("Added \"Solaris Horizon\"") }
        // Allows 20 s, since the snackbar has to run its full display time.
        waitFor("the snackbar to time out", 20_000) { !textShown("Added \"Solaris Horizon\"") }

        // Leaving the home route and coming back shows the snackbar again unless the message was cleared.
        compose.onAllNodesWithTag("poster_neon-requiem").onFirst().performClick()
        compose.waitForIdle()
        compose.onNodeWithTag("watch_back").performClick()
        compose.waitForIdle()
        assertTrue(exists("home_screen"))
        // Advances the Compose clock by half a second so a re-shown snackbar would have time to
        // appear before the check.
        compose.mainClock.advanceTimeBy(500)
        assertEquals(false, textShown("Added \"Solaris Horizon\""))
    }

    @Test
    @LiveCatalogue
    fun loadMoreAppendsTheNextPageOfMovies() {
        // Waits up to 30 s for any poster tagged poster_tmdb-, the id form built for live movies
        // below.
        waitFor("the live catalogue", 30_000) { compose.onAllNodes(hasTestTagPrefix("poster_tmdb-")).fetchSemanticsNodes().isNotEmpty() }
        tab("movies")
        // This index rises as the grid above the item gains rows, so a larger value after the
        // click shows titles were appended.
        val rowsBefore = indexOf("load_more_category")

        click("load_more_category")
        waitFor("more movies", 30_000) { indexOf("load_more_category") > rowsBefore }
        // Reads the page parameter of the last /movie/popular request the server received. It must
        // be beyond the first page.
        val page = catalogue.server!!.requests.last { it.params["endpoint"] == "/movie/popular" }.params.getValue("page").toInt()
        assertTrue("asked for page $page", page > 1)

        // The new titles are appended: the grid now ends with a movie of the requested page.
        val titles = JSONArray(CatalogStubServer.defaultDataFile().readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // Rebuilds the requested page from the same data file: movies by popularity descending,
        // ties by id ascending, 20 per page. For page 2 that drops the first 20 and takes the next
        // 20, each mapped to tmdb-movie-<id>.
        val pageIds = titles.filter { it.getString("media_type") == "movie" }
            .sortedWith(compareByDescending<JSONObject> { it.getDouble("popularity") }.thenBy { it.getLong("id") })
            .drop((page - 1) * 20).take(20).map { "tmdb-movie-${it.getLong("id")}" }
        content().performScrollToNode(hasTestTag("load_more_category"))
        // The last poster is the lowest on screen, rightmost within its row, compared by top and
        // then left.
        val lastPoster = compose.onAllNodes(hasTestTagPrefix("poster_")).fetchSemanticsNodes()
            .maxWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))
        assertTrue(lastPoster.config[SemanticsProperties.TestTag].removePrefix("poster_") in pageIds)
    }

    @Test
    fun posterOpensTheWatchRoute() {
        compose.onAllNodesWithTag("poster_neon-requiem").onFirst().performClick()
        compose.waitForIdle()
        // A poster tap replaces the home route with the watch route for that title.
        assertEquals(false, exists("home_screen"))
        assertTrue(exists("watch_screen"))
        assertTrue(textShown("Neon Requiem"))
    }

    /** A window that a tap on the sponsored banner opens is torn down, whether it navigates or not. */
    @Test
    fun sponsoredBannerPopupsAreDestroyed() {
        content().performScrollToNode(hasTestTag("home_sponsored_banner"))
        compose.waitForIdle()
        // The banner must be scrolled into view so its WebView exists. single() fails if there is
        // none or more than one.
        val banner = webViews(compose.activity.window.decorView).single()
        fun openPopup(): WebView {
            val transport = banner.WebViewTransport()
            val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
            // Simulates the page asking for a new window. The chrome client must accept, returning
            // true, and put a new WebView into the transport carried by the message.
            assertTrue(shadowOf(banner).webChromeClient.onCreateWindow(banner, false, true, message))
            return transport.webView!!
        }
        val tapped = openPopup()
        val link = webRequest("https://advertiser.example/offer")
        // Returning true means the popup handled the link itself. After the main looper idles, the
        // activity must have started an intent carrying that link, and the popup must be
        // destroyed.
        assertTrue(shadowOf(tapped).webViewClient.shouldOverrideUrlLoading(tapped, link))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(link.url, shadowOf(compose.activity).nextStartedActivity?.data)
        assertTrue("the popup that navigated is destroyed", shadowOf(tapped).wasDestroyCalled())

        val unused = openPopup()
        // A popup that never loads anything must still be destroyed within 10 s of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue("the popup that never navigated is destroyed", shadowOf(unused).wasDestroyCalled())
    }
}
