/*
 * Orders media items by rating, highest first, by swapping the compareValues arguments.
 */
package com.example.data

import com.example.model.MediaItem

class RatingDescendingComparator : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int = compareValues(b.rating, a.rating)
}
