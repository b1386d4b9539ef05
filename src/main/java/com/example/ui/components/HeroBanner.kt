/*
 * Draws a featured media banner: a rounded card whose height depends on the available width, with
 * a backdrop image, two darkening gradients, and a bottom-left column of badges, title, genre,
 * synopsis and two action buttons. The Box children are stacked in declaration order, so the image
 * is drawn first, the vertical and horizontal scrims are laid over it, and the text column sits on
 * top. The composable holds no state of its own. Watchlist membership comes in through
 * isInWatchlist, and both buttons pass the same media object back through their callbacks. The
 * saved look changes only after the caller recomposes with an updated flag.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.model.MediaItem
import com.example.ui.theme.CrimsonRed
import com.example.ui.theme.DeepCharcoal
import com.example.ui.theme.MutedSilver
import com.example.ui.theme.PitchBlack
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SubtleBorder
import com.example.ui.theme.YellowGold

/**
 * Callers supply the item, its current watchlist flag and two click handlers. The modifier is
 * applied to the outer BoxWithConstraints before this component's own width and padding, so a
 * caller's size or offset wraps the padded banner.
 */
@Composable
fun HeroBanner(
    media: MediaItem,
    isInWatchlist: Boolean,
    onWatchClick: (MediaItem) -> Unit,
    onToggleWatchlist: (MediaItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // The padding is chained before BoxWithConstraints, so the maxWidth seen inside is the
    // incoming width minus 32dp of horizontal padding. For example, a 632dp-wide slot yields a
    // maxWidth of exactly 600dp.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        // The height is chosen from the padded width only; the height constraint is ignored, so
        // the banner can overflow a short parent.
        val heroHeight = when {
            // The comparison is strict. A padded width of exactly 600dp, as in the 632dp example,
            // still takes the 330dp branch, while 601dp gets 400dp.
            maxWidth > 600.dp -> 400.dp // Tablet/wide screen
            else -> 330.dp // Mobile
        }

        // The clip comes before the border and uses the same 20dp shape, so the image and both
        // gradient layers are cut to the corners the border outlines. The image uses backdropUrl
        // and falls back to posterUrl when backdropUrl is blank, meaning empty or only whitespace.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(heroHeight)
                .clip(RoundedCornerShape(20.dp))
                .border(1.dp, SubtleBorder, RoundedCornerShape(20.dp))
        ) {
            // Backdrop image, or the poster when there is no backdrop
            MediaPosterImage(
                imageUrl = media.backdropUrl.ifBlank { media.posterUrl },
                fallbackRes = media.localBackdropRes,
                contentDescription = "${media.title} featured backdrop",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                targetWidthPx = 780,
                targetHeightPx = 439
            )

            // Immersive Vertical Gradient Overlay to ensure text readability over brighter posters
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        brush = Brush.verticalGradient(
                            0.00f to PitchBlack.copy(alpha = 0.15f),
                            0.45f to PitchBlack.copy(alpha = 0.50f),
                            0.85f to PitchBlack.copy(alpha = 0.92f),
                            1.00f to PitchBlack
                        )
                    )
            )

            // Immersive Horizontal Gradient Overlay (black-left to transparent-right for readability)
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        brush = Brush.horizontalGradient(
                            listOf(
                                PitchBlack.copy(alpha = 0.84f),
                                Color.Transparent
                            )
                        )
                    )
            )

            // Content overlays
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .widthIn(max = 560.dp)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Rating, quality, and year labels
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Star rating score
                    Row(
                        modifier = Modifier
                            .background(YellowGold, RoundedCornerShape(6.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        // The star is tinted PitchBlack to contrast with the YellowGold pill
                        // behind it. Its "Rating" description is read together with the score text
                        // next to it.
                        Icon(
                            imageVector = Icons.Filled.Star,
                            contentDescription = "Rating",
                            modifier = Modifier.size(13.dp),
                            tint = PitchBlack
                        )
                        // The rating is shown with one decimal place, so 7.84 displays as 7.8.
                        // String.format uses the default locale, so some locales show a comma as
                        // the decimal separator.
                        Text(
                            text = String.format("%.1f", media.rating),
                            color = PitchBlack,
                            fontWeight = FontWeight.ExtraBold,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }

                    // Quality badge
                    Box(
                        modifier = Modifier
                            .background(DeepCharcoal.copy(alpha = 0.9f), RoundedCornerShape(6.dp))
                            .border(
                                width = 1.dp,
                                color = YellowGold.copy(alpha = 0.65f),
                                shape = RoundedCornerShape(6.dp)
                            )
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    ) {
                        // The qualityBadge text is shown exactly as provided, with no mapping or
                        // fallback. An empty value still draws the bordered charcoal chip, just
                        // with no label inside.
                        Text(
                            text = media.qualityBadge,
                            color = YellowGold,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }

                    // The year and runtime label are joined with a spaced bullet in one muted
                    // text, not as separate chips, so they wrap together if the row runs out of
                    // width.
                    Text(
                        text = "${media.releaseYear} • ${media.runtimeLabel}",
                        color = MutedSilver,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                // Title
                Text(
                    text = media.title,
                    color = PureWhite,
                    style = MaterialTheme.typography.headlineLarge,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )

                // Genre label
                Text(
                    text = media.genre,
                    color = YellowGold,
                    style = MaterialTheme.typography.labelLarge
                )

                // Synopsis
                Text(
                    text = media.description,
                    color = PureWhite.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )

                // Both buttons are fixed at 48dp high so they line up in the row. Their test tags
                // let UI tests find them without relying on the visible label text.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.padding(top = 4.dp)
                ) {
                    // Watch Button
                    Button(
                        onClick = { onWatchClick(media) },
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = CrimsonRed,
                            contentColor = PureWhite
                        ),
                        modifier = Modifier
                            .height(48.dp)
                            .testTag("hero_watch_button")
                    ) {
                        // The play symbol is part of the literal label text, not a separate Icon,
                        // so it takes the button's PureWhite content colour.
                        Text(
                            text = "▶ Watch Now",
                            fontWeight = FontWeight.ExtraBold,
                            style = MaterialTheme.typography.labelLarge
                        )
                    }

                    // Save/Watchlist Button
                    OutlinedButton(
                        onClick = { onToggleWatchlist(media) },
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = DeepCharcoal.copy(alpha = 0.78f),
                            contentColor = if (isInWatchlist) YellowGold else PureWhite
                        ),
                        border = BorderStroke(
                            width = 1.dp,
                            color = if (isInWatchlist) YellowGold else PureWhite.copy(alpha = 0.45f)
                        ),
                        modifier = Modifier
                            .height(48.dp)
                            .testTag("hero_watchlist_button")
                    ) {
                        // The Icon sets no tint, so it uses the content colour the OutlinedButton
                        // provides: YellowGold when saved and PureWhite otherwise. Its description
                        // is null because the Text beside it already gives the button its
                        // accessible label.
                        Icon(
                            imageVector = if (isInWatchlist) Icons.Filled.Check else Icons.Filled.Add,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp)
                        )
                        // The fixed 6dp gap separates the icon from the label, because
                        // OutlinedButton lays out its content in a Row without adding spacing.
                        Spacer(modifier = Modifier.width(6.dp))
                        // The label, icon, border and content colour all switch on the same
                        // isInWatchlist flag, so they change together when the caller passes a new
                        // value. Until the caller does, a tap calls onToggleWatchlist but leaves
                        // the button's look unchanged.
                        Text(
                            text = if (isInWatchlist) stringResource(R.string.in_watchlist) else stringResource(R.string.add_watchlist),
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }
            }
        }
    }
}
