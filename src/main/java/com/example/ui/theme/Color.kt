package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Brand palette: a dark, red-accented streaming look.
val CrimsonRed = Color(0xFFE50914)
val DeepCharcoal = Color(0xFF141414)
val ElevatedCharcoal = Color(0xFF1F1F1F)
val MutedSilver = Color(0xFFA3A3A3)
val PitchBlack = Color(0xFF000000)
val PureWhite = Color(0xFFFFFFFF)
val SubtleBorder = Color(0xFF2A2A2A)
val YellowGold = Color(0xFFF5C518)
// The darker red used in the logo gradients.
val CrimsonRedDark = Color(0xFFB20710)
