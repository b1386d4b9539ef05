/*
 * Wraps content in a Material 3 theme built on one fixed dark colour scheme made from the brand
 * palette, so composables inside GlobalFlixTheme read these colours through
 * MaterialTheme.colorScheme.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

// The app is always dark; there is no light scheme and no dynamic colour.
private val GlobalFlixColorScheme = darkColorScheme(
    primary = CrimsonRed,
    onPrimary = PureWhite,
    secondary = YellowGold,
    onSecondary = PitchBlack,
    background = PitchBlack,
    onBackground = PureWhite,
    surface = DeepCharcoal,
    onSurface = PureWhite,
    surfaceVariant = ElevatedCharcoal,
    onSurfaceVariant = MutedSilver,
    outline = SubtleBorder
)

@Composable
fun GlobalFlixTheme(content: @Composable () -> Unit) {
    // Only colours are set; typography and shapes keep the Material defaults.
    MaterialTheme(
        colorScheme = GlobalFlixColorScheme,
        content = content
    )
}
