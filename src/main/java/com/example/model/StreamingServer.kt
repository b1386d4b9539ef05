/*
 * Immutable value holding one server's position, label, quality badge and sandbox default.
 */
package com.example.model

data class StreamingServer(
    val index: Int,
    val label: String,
    val qualityBadge: String,
    val defaultSandbox: Boolean
)
