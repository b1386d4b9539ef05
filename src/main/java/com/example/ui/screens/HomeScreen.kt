/*
 * The browse screen: the top bar and the catalogue notice, then one LazyColumn page with the genre
 * chips, the hero banner and the content of the active tab, or only the results while searching.
 * Everything shown is read from GlobalFlixUiState, which already derives the hero item, the genre
 * list, the rows and the grids; this file only lays them out and reports clicks through the
 * callback lambdas. The only local state is the SnackbarHostState that shows
 * uiState.snackbarMessage.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ads.AdsterraBannerFormat
import com.example.ads.SponsoredBannerSlot
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.StreamingGenre
import com.example.ui.components.HeroBanner
import com.example.ui.components.MediaPosterImage
import com.example.ui.components.TopNavbar
import com.example.ui.theme.CrimsonRed
import com.example.ui.theme.DeepCharcoal
import com.example.ui.theme.ElevatedCharcoal
import com.example.ui.theme.MutedSilver
import com.example.ui.theme.PitchBlack
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SubtleBorder
import com.example.ui.theme.YellowGold
import com.example.ui.viewmodel.GlobalFlixUiState
import com.example.ui.viewmodel.MediaSection
import com.example.ui.viewmodel.NavCategory
import com.google.firebase.auth.FirebaseUser

/** Width of a poster card in the home rows. */
private val RowPosterWidth = 120.dp

/** Index of the home row after which the sponsored banner is placed (the second row). */
private const val SPONSORED_AFTER_ROW = 1

/**
 * The home route. Every list comes from [uiState]; every user action goes to one of the
 * callbacks, so the screen changes only when the caller passes a new state.
 */
@Composable
fun HomeScreen(
    uiState: GlobalFlixUiState,
    currentUser: FirebaseUser?,
    onCategorySelected: (NavCategory) -> Unit,
    onGenreSelected: (StreamingGenre) -> Unit,
    onSearchQueryChanged: (String) -> Unit,
    onOpenAuthModal: () -> Unit,
    onSignOut: () -> Unit,
    onOpenDetail: (MediaItem) -> Unit,
    onToggleWatchlist: (MediaItem) -> Unit,
    onLoadMoreCategory: (MediaType?) -> Unit,
    onLoadMoreSection: (String) -> Unit,
    onRefreshCatalog: () -> Unit,
    onDismissNotice: () -> Unit,
    onDismissSnackbar: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The snackbar queue lives only in this composable. The view model holds just the message
    // text, and showing and timing are handled here.
    val snackbarHostState = remember { SnackbarHostState() }
    // The effect below is keyed only on the message. Without this wrapper it would call the lambda
    // it captured when it started, not the latest one the caller passed.
    val currentOnDismissSnackbar by rememberUpdatedState(onDismissSnackbar)
    // Read into a local so the null check in the effect smart-casts it to String.
    val snackbarMessage = uiState.snackbarMessage

    // showSnackbar returns once the snackbar is dismissed or times out; the message is then
    // cleared in the view model. A new message cancels this effect and starts a fresh one, so
    // the clear is not run for a message that was replaced.
    LaunchedEffect(snackbarMessage) {
        // When the message changes to null, the running showSnackbar is cancelled, which removes
        // the visible snackbar, and nothing new is shown.
        if (snackbarMessage != null) {
            snackbarHostState.showSnackbar(snackbarMessage)
            currentOnDismissSnackbar()
        }
    }

    // Any non-blank query switches the page to search mode, even before a live search returns. A
    // query of only spaces keeps the browse content.
    val isSearching = uiState.searchQuery.isNotBlank()
    // Column count is one per 130 dp of screen width, kept within 3 to 8. For example, 411 dp
    // gives 3, 600 dp gives 4, 1280 dp gives 9 and is capped at 8, and 320 dp gives 2 and is
    // raised to 3.
    val columns = (LocalConfiguration.current.screenWidthDp / 130).coerceIn(3, 8)

    // A Box, so the SnackbarHost can float over the bottom of the content instead of taking space
    // in the column.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(PitchBlack)
            .testTag("home_screen"),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The navbar gets only state values and callbacks. Its watchlist badge is the size of
            // the watchlistIds set.
            TopNavbar(
                selectedCategory = uiState.selectedCategory,
                searchQuery = uiState.searchQuery,
                watchlistCount = uiState.watchlistIds.size,
                currentUser = currentUser,
                onSelectCategory = onCategorySelected,
                onSearchQueryChange = onSearchQueryChanged,
                onOpenAuthModal = onOpenAuthModal,
                onSignOutClick = onSignOut,
            )

            // Above the list, so that a notice arriving after the first frame is in view
            val notice = uiState.catalogNotice
            // The card needs both a notice in the state and noticeDismissed false. This screen
            // only reads the flag and leaves changing it to onDismissNotice.
            if (notice != null && !uiState.noticeDismissed) {
                CatalogNotice(
                    message = notice,
                    isRefreshing = uiState.isRefreshingCatalog,
                    onRetry = onRefreshCatalog,
                    onDismiss = onDismissNotice,
                )
            }

            // weight(1f) gives the list the height left under the navbar and the notice, so it
            // scrolls within that space.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .testTag("home_content"),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // Search mode replaces the genre chips, the hero and the tab content entirely.
                if (isSearching) {
                    searchContent(
                        uiState = uiState,
                        columns = columns,
                        onOpenDetail = onOpenDetail,
                    )
                } else {
                    // Every item has a fixed or prefixed string key. This keeps scroll position
                    // and item state stable when an earlier item, such as the hero, appears or
                    // goes away. Keys must stay unique across this LazyColumn.
                    item(key = "genres") {
                        GenreChips(
                            genres = uiState.availableGenres,
                            selected = uiState.selectedGenre,
                            onGenreSelected = onGenreSelected,
                        )
                    }

                    val hero = uiState.heroItem
                    // With no hero item, no hero entry is emitted at all, so the tab content
                    // follows the genre chips directly.
                    if (hero != null) {
                        item(key = "hero") {
                            // The watchlist button's state comes from whether the hero id is in
                            // watchlistIds. The watch action opens the detail screen through the
                            // same callback a poster tap uses.
                            HeroBanner(
                                media = hero,
                                isInWatchlist = hero.id in uiState.watchlistIds,
                                onWatchClick = onOpenDetail,
                                onToggleWatchlist = onToggleWatchlist,
                                modifier = Modifier.testTag("hero_banner"),
                            )
                        }
                    }

                    // Each tab adds its own items after the shared chips and hero. Only one branch
                    // runs, so the "category" and "my_list" key prefixes never meet in one
                    // composition.
                    when (uiState.selectedCategory) {
                        NavCategory.HOME -> homeRows(
                            sections = uiState.browseSections,
                            exhaustedSections = uiState.exhaustedSections,
                            isLoadingMore = uiState.isLoadingMore,
                            onOpenDetail = onOpenDetail,
                            onLoadMoreSection = onLoadMoreSection,
                        )

                        // Both tabs share one grid builder, which tells them apart by reading
                        // selectedCategory itself.
                        NavCategory.MOVIES, NavCategory.TV_SHOWS -> categoryGrid(
                            uiState = uiState,
                            columns = columns,
                            onOpenDetail = onOpenDetail,
                            onLoadMoreCategory = onLoadMoreCategory,
                        )

                        NavCategory.MY_LIST -> myListContent(
                            uiState = uiState,
                            columns = columns,
                            onOpenDetail = onOpenDetail,
                        )
                    }
                }
            }
        }

        // Placed after the Column inside the Box, so the snackbar is drawn above the list at the
        // bottom centre, with theme colours overridden.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(16.dp)
                .testTag("home_snackbar_host"),
        ) { data ->
            Snackbar(
                snackbarData = data,
                containerColor = ElevatedCharcoal,
                contentColor = PureWhite,
                actionColor = YellowGold,
            )
        }
    }
}

/** The catalogue notice card with its Retry and dismiss controls. */
@Composable
private fun CatalogNotice(
    message: String,
    isRefreshing: Boolean,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Modifier order matters here. The first padding is an outer margin outside the card
    // background. The second padding is inner spacing, and its end is only 4 dp because the
    // dismiss IconButton brings its own touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .background(DeepCharcoal, RoundedCornerShape(12.dp))
            .border(1.dp, YellowGold.copy(alpha = 0.45f), RoundedCornerShape(12.dp))
            .padding(start = 12.dp, top = 8.dp, bottom = 8.dp, end = 4.dp)
            .testTag("notice"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon is decorative, with no content description, so screen readers skip it and read
        // only the message.
        Icon(
            imageVector = Icons.Filled.Info,
            contentDescription = null,
            tint = YellowGold,
            modifier = Modifier.size(20.dp),
        )
        // weight(1f) lets a long message wrap in the space left over, so Retry and dismiss stay on
        // screen.
        Text(
            text = message,
            color = PureWhite,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        // Disabled while a refresh runs, so this button cannot start a second one. During a
        // refresh a spinner takes the icon's place and the label stays.
        OutlinedButton(
            onClick = onRetry,
            enabled = !isRefreshing,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = YellowGold),
            border = androidx.compose.foundation.BorderStroke(1.dp, YellowGold.copy(alpha = 0.6f)),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            modifier = Modifier.testTag("notice_retry"),
        ) {
            if (isRefreshing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = YellowGold,
                    strokeWidth = 2.dp,
                )
            } else {
                Icon(Icons.Filled.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
            }
            Spacer(modifier = Modifier.width(6.dp))
            Text(text = "Retry", style = MaterialTheme.typography.labelLarge)
        }
        // Only reports the dismissal. Whether the card goes away depends on noticeDismissed in the
        // next state.
        IconButton(
            onClick = onDismiss,
            modifier = Modifier.testTag("notice_dismiss"),
        ) {
            Icon(Icons.Filled.Close, contentDescription = "Dismiss notice", tint = MutedSilver)
        }
    }
}

/** A horizontal row of FilterChips, one per available genre. */
@Composable
private fun GenreChips(
    genres: List<StreamingGenre>,
    selected: StreamingGenre,
    onGenreSelected: (StreamingGenre) -> Unit,
) {
    // A horizontally scrolling row, so any number of genres fits on narrow screens.
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The enum name is unique per genre, so it serves as the lazy key and in the test tag.
        items(genres, key = { it.name }) { genre ->
            val isSelected = genre == selected
            // Selection is a plain equality check against one genre. At most one chip is
            // highlighted, and none if the selected genre is not in the list.
            FilterChip(
                selected = isSelected,
                onClick = { onGenreSelected(genre) },
                label = { Text(genre.label) },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = DeepCharcoal,
                    labelColor = MutedSilver,
                    selectedContainerColor = CrimsonRed,
                    selectedLabelColor = PureWhite,
                ),
                border = FilterChipDefaults.filterChipBorder(
                    enabled = true,
                    selected = isSelected,
                    borderColor = SubtleBorder,
                    selectedBorderColor = CrimsonRed,
                ),
                modifier = Modifier.testTag("genre_chip_${genre.name}"),
            )
        }
    }
}

/** Search results: a progress indicator while searching live, the grid, or an empty message. */
private fun LazyListScope.searchContent(
    uiState: GlobalFlixUiState,
    columns: Int,
    onOpenDetail: (MediaItem) -> Unit,
) {
    // The results arrive already filtered in the state. This builder only chooses between the
    // spinner, the grid and the empty message.
    val results = uiState.filteredSearchResults
    // Trimmed for display only, so a query of "  dune " reads as "dune" in the titles.
    val query = uiState.searchQuery.trim()

    // The spinner is emitted before the results, so earlier results stay visible below it while a
    // live search runs.
    if (uiState.isSearchingLive) {
        item(key = "search_progress") {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    color = CrimsonRed,
                    modifier = Modifier
                        .size(32.dp)
                        .testTag("search_progress"),
                )
            }
        }
    }

    if (results.isEmpty()) {
        // While a live search is running, the empty message waits for its result.
        if (!uiState.isSearchingLive) {
            item(key = "search_empty") {
                Text(
                    text = "No results for \"$query\"",
                    color = MutedSilver,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 24.dp)
                        .testTag("search_empty"),
                )
            }
        }
    } else {
        // The whole result grid is a single lazy item, so all of its rows are composed together
        // rather than as they scroll into view.
        item(key = "search_results") {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("search_results"),
            ) {
                SectionTitle(text = "Results for \"$query\"")
                PosterGrid(items = results, columns = columns, onOpenDetail = onOpenDetail)
            }
        }
    }
}

/** HOME: one LazyRow per browse section, with the sponsored banner after the second row. */
private fun LazyListScope.homeRows(
    sections: List<MediaSection>,
    exhaustedSections: Set<String>,
    isLoadingMore: Boolean,
    onOpenDetail: (MediaItem) -> Unit,
    onLoadMoreSection: (String) -> Unit,
) {
    // With fewer than two rows the banner follows the last one; with none it is not shown.
    val bannerAfter = minOf(SPONSORED_AFTER_ROW, sections.lastIndex)
    // Section ids must be unique, since a LazyColumn rejects duplicate keys.
    sections.forEachIndexed { index, section ->
        item(key = "section_${section.id}") {
            // The row's Load more appears only while the section can load more and its id is not
            // in exhaustedSections. isLoadingMore is one shared flag, so any load disables the
            // button on every row.
            SectionRow(
                section = section,
                showLoadMore = section.canLoadMore && section.id !in exhaustedSections,
                isLoadingMore = isLoadingMore,
                onOpenDetail = onOpenDetail,
                onLoadMore = { onLoadMoreSection(section.id) },
            )
        }
        // For example, sections a, b and c give bannerAfter 1, so the order is a, b, banner, c.
        // Only one index can match, so the fixed banner key is used at most once.
        if (index == bannerAfter) {
            item(key = "home_sponsored_banner") {
                // The format fixes the banner at 320 by 50.
                SponsoredBannerSlot(
                    format = AdsterraBannerFormat.BANNER_320X50,
                    testTag = "home_sponsored_banner",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
        }
    }
}

/** MOVIES / TV_SHOWS: the genre-filtered grid of the tab and a Load more button. */
private fun LazyListScope.categoryGrid(
    uiState: GlobalFlixUiState,
    columns: Int,
    onOpenDetail: (MediaItem) -> Unit,
    onLoadMoreCategory: (MediaType?) -> Unit,
) {
    val category = uiState.selectedCategory
    val genre = uiState.selectedGenre
    // Any tab other than TV_SHOWS maps to MOVIE, so the type sent with Load more follows the tab.
    val type = if (category == NavCategory.TV_SHOWS) MediaType.TV else MediaType.MOVIE
    // Taken from the state already narrowed to this tab and the selected genre.
    val items = uiState.activeGenreItems

    item(key = "category_title") {
        // ALL gives "All" followed by the tab label. Any other genre gives the genre label, a
        // middle dot, then the tab label.
        SectionTitle(
            text = if (genre == StreamingGenre.ALL) "All ${category.label}" else "${genre.label} · ${category.label}",
        )
    }
    if (items.isEmpty()) {
        item(key = "category_empty") {
            EmptyText(text = "Nothing to show here yet.", tag = "category_empty")
        }
    } else {
        posterGridRows(keyPrefix = "category", items = items, columns = columns, onOpenDetail = onOpenDetail)
    }
    // Emitted even when the grid is empty, so an empty tab can still ask for more titles.
    item(key = "load_more_category") {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            LoadMoreButton(
                isLoading = uiState.isLoadingMore,
                onClick = { onLoadMoreCategory(type) },
                modifier = Modifier.testTag("load_more_category"),
            )
        }
    }
}

/** MY_LIST: the saved titles (narrowed by the selected genre) or an empty-list message. */
private fun LazyListScope.myListContent(
    uiState: GlobalFlixUiState,
    columns: Int,
    onOpenDetail: (MediaItem) -> Unit,
) {
    item(key = "my_list_title") {
        SectionTitle(text = NavCategory.MY_LIST.label)
    }
    // There are two empty cases. Here, with nothing saved at all, the generic message is shown.
    // Below, saved titles exist but none match the selected genre.
    if (uiState.myListItems.isEmpty()) {
        item(key = "my_list_empty") {
            EmptyText(
                text = "Your list is empty. Add titles with \"Add to My List\" to see them here.",
                tag = "my_list_empty",
            )
        }
        // Returns early, so no grid is built. This tab never shows a Load more button.
        return
    }
    // For MY_LIST, activeGenreItems is myListItems narrowed to the selected genre (all of them
    // for ALL), so the genre chips keep working on this tab.
    val items = uiState.activeGenreItems
    if (items.isEmpty()) {
        item(key = "my_list_genre_empty") {
            EmptyText(
                text = "No saved titles in ${uiState.selectedGenre.label}.",
                tag = "my_list_genre_empty",
            )
        }
    } else {
        posterGridRows(keyPrefix = "my_list", items = items, columns = columns, onOpenDetail = onOpenDetail)
    }
}

/** Emits a poster grid as one LazyColumn item per grid row. */
private fun LazyListScope.posterGridRows(
    keyPrefix: String,
    items: List<MediaItem>,
    columns: Int,
    onOpenDetail: (MediaItem) -> Unit,
) {
    // chunked splits the list into rows of columns items, with a shorter last row. For example, 10
    // items in 4 columns give rows of 4, 4 and 2.
    val rows = items.chunked(columns)
    // Keys come from the row index, so when the column count changes, items move into different
    // rows under the same keys.
    itemsIndexed(rows, key = { index, _ -> "${keyPrefix}_row_$index" }) { _, rowItems ->
        PosterGridRow(rowItems = rowItems, columns = columns, onOpenDetail = onOpenDetail)
    }
}

/** A non-lazy poster grid, used inside a single LazyColumn item (search results). */
@Composable
private fun PosterGrid(
    items: List<MediaItem>,
    columns: Int,
    onOpenDetail: (MediaItem) -> Unit,
) {
    // Not lazy: every row is composed at once, which suits its use inside a single LazyColumn
    // item.
    Column {
        items.chunked(columns).forEach { rowItems ->
            PosterGridRow(rowItems = rowItems, columns = columns, onOpenDetail = onOpenDetail)
        }
    }
}

/**
 * One grid row. Each poster takes an equal weighted share of the width.
 */
@Composable
private fun PosterGridRow(
    rowItems: List<MediaItem>,
    columns: Int,
    onOpenDetail: (MediaItem) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        rowItems.forEach { media ->
            PosterCard(
                media = media,
                onOpenDetail = onOpenDetail,
                modifier = Modifier.weight(1f),
            )
        }
        // Empty cells keep the last row's posters the same width as the others.
        repeat(columns - rowItems.size) {
            // For example, a last row of 2 items in 4 columns gets 2 spacers, so each poster stays
            // a quarter wide. chunked never yields more items than columns, so the repeat count is
            // never negative.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

/** A titled LazyRow of posters; top-ten rows show a rank number before each of the first ten. */
@Composable
private fun SectionRow(
    section: MediaSection,
    showLoadMore: Boolean,
    isLoadingMore: Boolean,
    onOpenDetail: (MediaItem) -> Unit,
    onLoadMore: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .testTag("section_${section.id}"),
    ) {
        // The same title style and padding as the grids, so rows and grids line up at 16 dp.
        SectionTitle(text = section.title)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // No key is given, so items are tracked by position. The rank shown is index plus 1,
            // so the first poster reads 1 and only the first ten get numbers.
            itemsIndexed(section.items) { index, media ->
                if (section.isTopTen && index < 10) {
                    // Bottom alignment sets the big rank number against the bottom edge of the
                    // poster.
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            text = "${index + 1}",
                            color = YellowGold,
                            fontSize = 48.sp,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.padding(end = 4.dp),
                        )
                        // A ranked poster keeps RowPosterWidth and the number adds width beside
                        // it, so ranked entries take more room than plain ones.
                        PosterCard(
                            media = media,
                            onOpenDetail = onOpenDetail,
                            modifier = Modifier.width(RowPosterWidth),
                        )
                    }
                } else {
                    PosterCard(
                        media = media,
                        onOpenDetail = onOpenDetail,
                        modifier = Modifier.width(RowPosterWidth),
                    )
                }
            }
            // The Load more button sits as the last entry of the row, in a box shaped like a
            // poster. At 120 dp wide and 2:3, that box is 180 dp tall.
            if (showLoadMore) {
                // This key is scoped to this LazyRow, so repeating it in every section row does
                // not clash.
                item(key = "load_more") {
                    Box(
                        modifier = Modifier
                            .width(RowPosterWidth)
                            .aspectRatio(2f / 3f),
                        contentAlignment = Alignment.Center,
                    ) {
                        LoadMoreButton(
                            isLoading = isLoadingMore,
                            onClick = onLoadMore,
                            modifier = Modifier.testTag("load_more_${section.id}"),
                        )
                    }
                }
            }
        }
    }
}

/** A poster with the title under it; the poster itself is the clickable node. */
@Composable
private fun PosterCard(
    media: MediaItem,
    onOpenDetail: (MediaItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Only the poster box is clickable, not the title. clip comes before the border and
        // background so the image is cut to the rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(10.dp))
                .border(1.dp, SubtleBorder, RoundedCornerShape(10.dp))
                .background(DeepCharcoal)
                .clickable { onOpenDetail(media) }
                .testTag("poster_${media.id}"),
        ) {
            // The 342 by 513 pixel request has the same 2:3 shape as the box, so Crop has little
            // to trim.
            MediaPosterImage(
                imageUrl = media.posterUrl,
                fallbackRes = media.localPosterRes,
                contentDescription = media.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                targetWidthPx = 342,
                targetHeightPx = 513,
            )
        }
        // Kept to one ellipsized line so the cards in a row stay the same height.
        Text(
            text = media.title,
            color = PureWhite,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun LoadMoreButton(
    isLoading: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Disabled while loading, with its own disabled colours, so repeated taps during a load do
    // nothing.
    Button(
        onClick = onClick,
        enabled = !isLoading,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = CrimsonRed,
            contentColor = PureWhite,
            disabledContainerColor = ElevatedCharcoal,
            disabledContentColor = MutedSilver,
        ),
        modifier = modifier,
    ) {
        // The spinner goes before the label and the label stays, so the button keeps roughly the
        // same width in both states.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = MutedSilver,
                strokeWidth = 2.dp,
            )
            Spacer(modifier = Modifier.width(6.dp))
        }
        Text(text = "Load more", style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
private fun SectionTitle(text: String) {
    // The one title style for sections, grids and results, padded 16 dp to match the rows below
    // it.
    Text(
        text = text,
        color = PureWhite,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

@Composable
private fun EmptyText(text: String, tag: String) {
    // Each empty state passes its own tag, so tests can tell which empty case is showing.
    Text(
        text = text,
        color = MutedSilver,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 24.dp)
            .testTag(tag),
    )
}
