package com.example.ui.viewmodel

import com.example.model.MediaItem

/**
 * A titled row of media items. [id] identifies the row; [title] is its
 * label. [isTopTen] marks a top-ten row; [canLoadMore] tells whether more
 * items can be loaded into the row.
 */
data class MediaSection(
    val id: String,
    val title: String,
    val items: List<MediaItem>,
    val isTopTen: Boolean = false,
    val canLoadMore: Boolean = false,
)
