/*
 * Defines the three default streaming servers, indexed 0 to 2, with labels.
 */
package com.example.model

val DEFAULT_STREAMING_SERVERS = listOf(
    StreamingServer(0, "Server 1", "4K", false),
    StreamingServer(1, "Server 2", "HD", false),
    StreamingServer(2, "Server 3", "HD", false)
)
