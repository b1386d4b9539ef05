/*
 * Lists the four navigation categories, each with its display label.
 */
package com.example.ui.viewmodel

enum class NavCategory(val label: String) {
    HOME("Home"),
    MOVIES("Movies"),
    TV_SHOWS("TV Shows"),
    MY_LIST("My List"),
}
