package com.example.ui.viewmodel

import com.example.model.MediaItem
import com.example.model.StreamingGenre

/** Adds the selected genre to the items and their category. */
internal fun Pair<List<MediaItem>, NavCategory>.zipWithGenre(
    genre: StreamingGenre,
): Triple<List<MediaItem>, NavCategory, StreamingGenre> =
    Triple(first, second, genre)
