/*
 * Builds the app's single screen tree: it follows the signed-in user, creates one view model per
 * user or guest, and shows a navigation graph with a home route and a watch route. Sign-in state
 * comes from a flow collected into Compose state. Each change of user id swaps in a new view model
 * and a new navigation controller. The watch route reads its title from the view model, records
 * progress at the resume point, and merges season data loaded later. The sign-in modal's flag
 * lives outside the per-user block, so it is kept when the user changes.
 */
package com.example

import android.app.Application
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.credentials.CredentialManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.auth.attemptAutoSignIn
import com.example.auth.authStateFlow
import com.example.auth.signOut
import com.example.data.CatalogCacheStore
import com.example.data.SupabaseCatalogRepository
import com.example.data.TmdbRepository
import com.example.data.WatchlistRepository
import com.example.ui.components.AuthModal
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.WatchScreen
import com.example.ui.theme.GlobalFlixTheme
import com.example.ui.viewmodel.GlobalFlixViewModel
import com.example.util.DeviceProfileDetector
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Start destination of the NavHost; it is also the target of the home screen's callbacks.
 */
const val ROUTE_HOME = "home"
/**
 * Route pattern for the watch screen; callers fill the placeholder themselves, as in
 * "watch/${media.id}".
 */
const val ROUTE_WATCH = "watch/{mediaId}"

/**
 * The catalogue service setting: globalflix.catalog.url and globalflix.catalog.key point the app
 * at another catalogue (a stand-in on this machine); unset, the given values stay.
 */
fun catalogSetting(name: String, default: String): String = System.getProperty("globalflix.catalog.$name") ?: default

/** The launcher activity: the app's theme around GlobalFlixApp. */
class MainActivity : ComponentActivity() {
    /**
     * Composition starts here; the theme wraps the whole tree, including the auth modal.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { GlobalFlixTheme { GlobalFlixApp() } }
    }
}

/**
 * Holds the user, the per-user view model and navigation, wiring each screen's callbacks to view
 * model methods.
 */
@Composable
fun GlobalFlixApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Remembered per context so recomposition reuses one CredentialManager for auto sign-in and
    // sign-out.
    val credentialManager = remember(context) { CredentialManager.create(context) }
    val auth = Firebase.auth
    // Seeded with auth.currentUser so the first frame already reflects an existing session before
    // the flow emits.
    val currentUser by auth.authStateFlow().collectAsStateWithLifecycle(auth.currentUser)

    var showAuthModal by remember { mutableStateOf(false) }

    // Keyed on Unit, so auto sign-in is attempted once each time this composable enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) {
        attemptAutoSignIn(context, credentialManager, scope)
    }

    // A null uid becomes "" through orEmpty, and ifBlank then maps "" or whitespace to "guest", so
    // guests share one key.
    val viewModelKey = currentUser?.uid.orEmpty().ifBlank { "guest" }

    // A separate view model per signed-in user (or guest)
    key(viewModelKey) {
        // Null for guests. This keeps the watchlist repository from being created without a
        // signed-in user.
        val userId = currentUser?.uid?.takeIf { it.isNotBlank() }
        val viewModel: GlobalFlixViewModel = viewModel(
            key = viewModelKey,
            factory = viewModelFactory {
                initializer {
                    // checkNotNull throws IllegalStateException with this message if the creation
                    // extras lack the application.
                    val app: Application = checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]) {
                        "APPLICATION_KEY missing from CreationExtras"
                    }
                    val deviceProfile = DeviceProfileDetector.detect(app)
                    val dbId = app.getString(R.string.firestore_database_id)
                    // Opens Firestore on the database id read from resources, not the default
                    // database.
                    val db = FirebaseFirestore.getInstance(dbId)
                    GlobalFlixViewModel(
                        tmdbRepository = TmdbRepository(
                            rawSupabaseUrl = catalogSetting("url", "https://catalog-project.example/rest/v1/"),
                            rawSupabaseAnonKey = catalogSetting("key", "YOUR_SUPABASE_PUBLISHABLE_KEY"),
                            deviceProfile.isLowSpecTv()
                        ),
                        catalogRepository = SupabaseCatalogRepository(
                            rawSupabaseUrl = catalogSetting("url", "https://catalog-project.example/rest/v1/"),
                            rawSupabaseAnonKey = catalogSetting("key", "YOUR_SUPABASE_PUBLISHABLE_KEY")
                        ),
                        watchlistRepository = if (userId != null) WatchlistRepository(db, auth) else null,
                        currentUserId = userId,
                        catalogCacheStore = CatalogCacheStore(app),
                        isLowSpecTv = deviceProfile.isLowSpecTv()
                    )
                }
            }
        )
        // Both flows are collected only while the lifecycle is at least started.
        val state by viewModel.uiState.collectAsStateWithLifecycle()
        val tvSeasonsCache by viewModel.tvSeasonsCache.collectAsStateWithLifecycle()
        // Created inside the key block, so a change of user starts a fresh back stack on the home
        // route.
        val navController = rememberNavController()

        NavHost(navController = navController, startDestination = ROUTE_HOME) {
            composable(ROUTE_HOME) {
                HomeScreen(
                    uiState = state,
                    currentUser = currentUser,
                    onCategorySelected = viewModel::selectCategory,
                    onGenreSelected = viewModel::selectGenre,
                    onSearchQueryChanged = viewModel::updateSearchQuery,
                    onOpenAuthModal = { showAuthModal = true },
                    onSignOut = {
                        signOut(credentialManager, scope)
                    },
                    onOpenDetail = { media -> navController.navigate("watch/${media.id}") },
                    onToggleWatchlist = viewModel::toggleWatchlist,
                    onLoadMoreCategory = viewModel::loadMoreCatalog,
                    onLoadMoreSection = viewModel::loadMoreForSection,
                    onRefreshCatalog = { viewModel.refreshCatalog(isUserRetry = true) },
                    onDismissNotice = viewModel::dismissNotice,
                    onDismissSnackbar = viewModel::clearSnackbar
                )
            }

            composable(
                route = ROUTE_WATCH,
                arguments = listOf(navArgument("mediaId") { type = NavType.StringType })
            ) { backStackEntry ->
                val mediaId = backStackEntry.arguments?.getString("mediaId").orEmpty()
                // If the id is not in the view model's data, this destination draws nothing.
                val detail = viewModel.findMediaById(mediaId) ?: return@composable
                // Read once per title id; progress recorded later does not refresh these initial
                // values while the screen stays.
                val resumeEntry = remember(detail.id) { viewModel.getResumeProgress(detail.id) }

                // Restarts only when the title id changes. Example: with no resume entry and no
                // seasons, this records position 0, duration 0, season 1, episode 1.
                LaunchedEffect(detail.id) {
                    // Load season data for the title
                    viewModel.loadTvSeasonsIfNeeded(detail)
                    // Record the start of playback at the resume position
                    viewModel.recordWatchedProgress(
                        media = detail,
                        positionMs = resumeEntry?.positionMs ?: 0L,
                        durationMs = resumeEntry?.durationMs ?: 0L,
                        season = resumeEntry?.season ?: detail.seasons.firstOrNull()?.seasonNumber ?: 1,
                        episode = resumeEntry?.episode ?: 1
                    )
                }

                // Seasons loaded by loadTvSeasonsIfNeeded, keyed by tmdbId, replace the title's
                // own seasons once present.
                val resolvedSeasons = tvSeasonsCache[detail.tmdbId] ?: detail.seasons
                // The copy is rebuilt only when the title or its resolved seasons change, so
                // WatchScreen gets a stable object across recompositions.
                val displayDetail = remember(detail, resolvedSeasons) {
                    detail.copy(seasons = resolvedSeasons)
                }
                // Takes the first eight other titles in allMedia order, recomputed when that list
                // changes.
                val related = remember(detail.id, state.allMedia) {
                    state.allMedia.filter { it.id != detail.id }.take(8)
                }

                WatchScreen(
                    detail = displayDetail,
                    related = related,
                    watchlistIds = state.watchlistIds,
                    initialSeason = resumeEntry?.season ?: displayDetail.seasons.firstOrNull()?.seasonNumber ?: 1,
                    initialEpisode = resumeEntry?.episode ?: 1,
                    initialResumePositionMs = resumeEntry?.positionMs ?: 0L,
                    onRecordProgress = { ms, dur, season, ep ->
                        viewModel.recordWatchedProgress(displayDetail, ms, dur, season, ep)
                    },
                    onBack = { navController.popBackStack() },
                    onOpenRelated = { item ->
                        navController.navigate("watch/${item.id}") {
                            // Substitutes the current id into the pattern to name this watch
                            // entry; inclusive also removes it, so the related title replaces the
                            // current screen instead of stacking on it.
                            popUpTo(ROUTE_WATCH.replace("{mediaId}", mediaId)) { inclusive = true }
                        }
                    },
                    onLoadEpisodes = { season -> viewModel.loadSeasonEpisodes(detail.tmdbId, season) },
                    onToggleWatchlist = viewModel::toggleWatchlist
                )
            }
        }

        // UI Modals
        if (showAuthModal) {
            // Dismiss and close both clear the flag, so the modal hides on either path.
            AuthModal(
                onDismiss = { showAuthModal = false },
                onClose = { showAuthModal = false }
            )
        }
    }
}
