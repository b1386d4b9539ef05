package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Lowercase aliases of the palette in Color.kt, plus the darker red used in gradients. They live in
// their own file because crimsonRed and CrimsonRed would get the same JVM getter in one file class.
val crimsonRed = CrimsonRed
val crimsonRedDark = Color(0xFFB20710)
val deepCharcoal = DeepCharcoal
val mutedSilver = MutedSilver
val pitchBlack = PitchBlack
val pureWhite = PureWhite
val subtleBorder = SubtleBorder
val yellowGold = YellowGold
