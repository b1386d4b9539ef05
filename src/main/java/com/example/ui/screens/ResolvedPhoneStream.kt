package com.example.ui.screens

// Resolved stream URL together with the headers needed to play it
data class ResolvedPhoneStream(val url: String, val referer: String, val userAgent: String)
