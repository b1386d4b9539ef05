/*
 * Draws the app's top bar: a row with the logo, a search toggle and either an account chip or a
 * sign-in button, then an optional search field, a sideways-scrolling row of category tabs and a
 * closing divider. The caller owns the selected category, the search text, the watchlist count and
 * the signed-in user. This composable only reads those values and reports clicks and edits through
 * the callback lambdas. Only two flags live here: whether the search panel was opened, and whether
 * the account menu is open. Both flags reset if the composable leaves composition.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.R
import com.example.ui.theme.CrimsonRed
import com.example.ui.theme.DeepCharcoal
import com.example.ui.theme.ElevatedCharcoal
import com.example.ui.theme.MutedSilver
import com.example.ui.theme.PitchBlack
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SubtleBorder
import com.example.ui.theme.YellowGold
import com.example.ui.viewmodel.NavCategory
import com.google.firebase.auth.FirebaseUser

/**
 * The search field and the tabs show exactly what the caller passes in, so nothing changes on
 * screen unless the matching callback leads the caller to pass new values.
 */
@Composable
fun TopNavbar(
    selectedCategory: NavCategory,
    searchQuery: String,
    watchlistCount: Int,
    currentUser: FirebaseUser?,
    onSelectCategory: (NavCategory) -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onOpenAuthModal: () -> Unit,
    onSignOutClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Opening the search panel is local to this composable; the panel's visibility also depends on
    // the query (see the AnimatedVisibility below).
    var searchExpanded by remember { mutableStateOf(false) }
    // Set only by the account chip. The menu's dismiss request and each actionable item clear it.
    var userMenuExpanded by remember { mutableStateOf(false) }

    // The background is applied before the status-bar inset padding, so the gradient also fills
    // the area behind the status bar while the content sits below it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(
                        PitchBlack.copy(alpha = 0.96f),
                        PitchBlack.copy(alpha = 0.88f),
                    ),
                ),
            )
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The query is cleared before going to HOME because a non-empty query alone keeps the
            // search panel visible. The local searchExpanded flag is not reset, so a panel opened
            // by the toggle stays open.
            GlobalFlixLogo(
                modifier = Modifier
                    .clickable {
                        onSearchQueryChange("")
                        onSelectCategory(NavCategory.HOME)
                    }
                    .testTag("brand_logo"),
            )

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Closing the panel also clears the query; otherwise the panel would stay on
                // screen, because any non-empty query keeps it visible. Opening the panel leaves
                // the query unchanged.
                IconButton(
                    onClick = {
                        searchExpanded = !searchExpanded
                        if (!searchExpanded && searchQuery.isNotEmpty()) {
                            onSearchQueryChange("")
                        }
                    },
                    modifier = Modifier
                        .minimumInteractiveComponentSize()
                        .testTag("search_toggle_button"),
                ) {
                    // The icon and tint reflect the local flag only. The content description is
                    // the same in both states.
                    Icon(
                        imageVector = if (searchExpanded) Icons.Filled.Close else Icons.Filled.Search,
                        contentDescription = "Search catalog",
                        tint = if (searchExpanded) YellowGold else PureWhite,
                    )
                }

                // currentUser is a parameter, so it smart-casts to non-null inside this branch and
                // can be read without null checks below.
                if (currentUser != null) {
                    // Wrapping the chip and the menu in one Box anchors the DropdownMenu to the
                    // chip's position.
                    Box(contentAlignment = Alignment.TopStart) {
                        Surface(
                            onClick = { userMenuExpanded = true },
                            modifier = Modifier.minimumInteractiveComponentSize().testTag("user_avatar_button"),
                            shape = RoundedCornerShape(24.dp),
                            color = DeepCharcoal,
                            border = androidx.compose.foundation.BorderStroke(1.dp, YellowGold.copy(alpha = 0.55f)),
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // A null or blank photo URL falls back to the generic account icon
                                // at the same 26dp size.
                                val photoUrl = currentUser.photoUrl?.toString()
                                if (!photoUrl.isNullOrBlank()) {
                                    AsyncImage(
                                        model = photoUrl,
                                        contentDescription = "Profile avatar",
                                        modifier = Modifier
                                            .size(26.dp)
                                            .clip(CircleShape),
                                        contentScale = ContentScale.Crop,
                                    )
                                } else {
                                    Icon(
                                        imageVector = Icons.Filled.AccountCircle,
                                        contentDescription = "Profile avatar",
                                        tint = YellowGold,
                                        modifier = Modifier.size(26.dp),
                                    )
                                }

                                // Shows only the first word of the display name: "Ada Lovelace"
                                // becomes "Ada", a name without a space is shown whole, and a null
                                // name shows "Account".
                                Text(
                                    text = currentUser.displayName?.substringBefore(" ") ?: "Account",
                                    color = PureWhite,
                                    style = MaterialTheme.typography.labelLarge,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }

                        // Shown only while userMenuExpanded is true. Tapping outside calls
                        // onDismissRequest, which closes it.
                        DropdownMenu(
                            expanded = userMenuExpanded,
                            onDismissRequest = { userMenuExpanded = false },
                            modifier = Modifier.background(ElevatedCharcoal),
                        ) {
                            // Account header: shown as a disabled item
                            DropdownMenuItem(
                                text = {
                                    Column {
                                        // The header shows the full display name, or "Signed in"
                                        // when it is null. It is a disabled item, so tapping it
                                        // does nothing.
                                        Text(
                                            text = currentUser.displayName ?: "Signed in",
                                            color = PureWhite,
                                            style = MaterialTheme.typography.titleMedium,
                                        )
                                        // A null email becomes an empty line instead of a crash.
                                        Text(
                                            text = currentUser.email.orEmpty(),
                                            color = MutedSilver,
                                            style = MaterialTheme.typography.bodyMedium,
                                        )
                                    }
                                },
                                onClick = {},
                                enabled = false,
                            )
                            // Separates the read-only header from the two actions below it.
                            HorizontalDivider(color = SubtleBorder)
                            // Unlike the MY_LIST tab, this label always shows the count, including
                            // "(0)". The item closes the menu before it switches the category.
                            DropdownMenuItem(
                                text = { Text("${stringResource(id = R.string.my_watchlist_shortcut)} (${watchlistCount})", color = YellowGold) },
                                onClick = {
                                    userMenuExpanded = false
                                    onSelectCategory(NavCategory.MY_LIST)
                                },
                                leadingIcon = {
                                    Icon(Icons.Filled.Star, contentDescription = null, tint = YellowGold)
                                },
                            )
                            // Closes the menu before signing out. Once the caller passes a null
                            // user, the sign-in button replaces this whole Box, menu included.
                            DropdownMenuItem(
                                text = { Text("Sign out") },
                                onClick = {
                                    userMenuExpanded = false
                                    onSignOutClick()
                                },
                                leadingIcon = {
                                    Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null)
                                },
                            )
                        }
                    }
                } else {
                    // The click is forwarded unchanged to the caller, which decides how the
                    // sign-in flow is shown.
                    Surface(
                        onClick = onOpenAuthModal,
                        modifier = Modifier.minimumInteractiveComponentSize().testTag("navbar_sign_in_button"),
                        shape = RoundedCornerShape(20.dp),
                        color = CrimsonRed,
                    ) {
                        Text(
                            text = "Sign in",
                            color = PureWhite,
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        )
                    }
                }
            }
        }

        // Visible while the toggle is open or the query is non-empty. A query set by the caller
        // therefore shows the field even when the toggle is closed, and hiding it needs both an
        // empty query and a closed toggle.
        AnimatedVisibility(visible = searchExpanded || searchQuery.isNotEmpty()) {
            // Modifier order matters here. Outer padding comes first, then a fixed 46dp height,
            // then the background and border drawn with the same 12dp shape, and last the 14dp
            // inner padding that insets the content from that border.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 10.dp)
                    .height(46.dp)
                    .background(DeepCharcoal, RoundedCornerShape(12.dp))
                    .border(1.dp, SubtleBorder, RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The row lays out the search icon, a 10dp gap, the text area taking the remaining
                // width, and an optional clear button.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Search, contentDescription = null, tint = YellowGold, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(10.dp))
                    // The placeholder and the text field are stacked in one weighted Box, so the
                    // placeholder sits exactly where typed text begins.
                    Box(modifier = Modifier.weight(1f)) {
                        // Hidden as soon as the query has at least one character, so it never
                        // overlaps real input.
                        if (searchQuery.isEmpty()) {
                            Text(
                                text = stringResource(id = R.string.search_placeholder),
                                color = MutedSilver,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // Each edit goes only to the caller; the field shows whatever searchQuery
                        // comes back on the next recomposition. singleLine keeps input to a single
                        // line.
                        BasicTextField(
                            value = searchQuery,
                            onValueChange = onSearchQueryChange,
                            modifier = Modifier.fillMaxWidth().testTag("search_input"),
                            textStyle = MaterialTheme.typography.bodyLarge.copy(color = PureWhite),
                            singleLine = true,
                            cursorBrush = SolidColor(CrimsonRed),
                        )
                    }
                    // Clearing here does not close the toggle. If the panel was shown only because
                    // of a non-empty query, clearing it also hides the panel.
                    if (searchQuery.isNotEmpty()) {
                        IconButton(onClick = { onSearchQueryChange("") }, modifier = Modifier.size(32.dp)) {
                            Icon(Icons.Filled.Close, contentDescription = null)
                        }
                    }
                }
            }
        }

        // horizontalScroll comes before the padding, so the 16dp side padding scrolls with the
        // tabs and does not stay fixed at the edges.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Creates one tab for every NavCategory entry, in declaration order.
            NavCategory.entries.forEach { category ->
                val selected = selectedCategory == category
                val label = when (category) {
                    // Only MY_LIST adds a count, and only when it is positive: a count of 3 gives
                    // "<label> (3)", while 0 gives the plain label.
                    NavCategory.MY_LIST -> if (watchlistCount > 0) "${category.label} ($watchlistCount)" else category.label
                    else -> category.label
                }
                // The test tag uses the lower-cased enum name, so MY_LIST becomes
                // "category_tab_my_list".
                Surface(
                    onClick = { onSelectCategory(category) },
                    modifier = Modifier.minimumInteractiveComponentSize().testTag("category_tab_${category.name.lowercase()}"),
                    shape = RoundedCornerShape(20.dp),
                    color = if (selected) CrimsonRed else DeepCharcoal,
                    border = androidx.compose.foundation.BorderStroke(1.dp, if (selected) CrimsonRed else SubtleBorder),
                ) {
                    // The selected tab uses white text on a red fill; the others use muted silver
                    // text on charcoal with a thin border.
                    Text(
                        text = label,
                        color = if (selected) PureWhite else MutedSilver,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                    )
                }
            }
        }

        // A thin, semi-transparent line marks the lower edge of the bar.
        HorizontalDivider(color = SubtleBorder.copy(alpha = 0.65f), thickness = 0.75.dp)
    }
}
