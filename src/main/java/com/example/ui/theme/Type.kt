package com.example.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.example.R

// Brand fonts bundled in res/font: the display face for the wordmark, the mono face for badges.
val displayFontFamily = FontFamily(Font(R.font.display_font))
val monoFontFamily = FontFamily(Font(R.font.mono_font))
