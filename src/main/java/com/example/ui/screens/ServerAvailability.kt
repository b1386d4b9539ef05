package com.example.ui.screens

/** Availability-check state for a server. */
enum class ServerAvailability { UNTESTED, CHECKING, READY, NOT_FOUND }
