/*
 * Holds a fixed, hard-coded catalog of twelve media entries: seven movies and five TV series.
 * Every entry is built in place from literal values, and nothing in this code fetches or changes
 * them. Each entry names its images twice, once as a string with a "local:" prefix plus a drawable
 * name, and once as a resource id from R.drawable. Callers read the catalog through the single
 * items property, so the list's order and contents come only from the literals below.
 */
package com.example.data

import com.example.core.R
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.SeasonInfo

/**
 * Kotlin initializes this singleton once, on first access, and builds the whole list at that time.
 * Later reads return that same list without rebuilding it.
 */
object FallbackCatalog {
    /**
     * Entries stay in declaration order, and listOf gives a read-only List. Each id is a distinct
     * kebab-case slug, and each tmdbId is a distinct integer, so either can pick out one entry.
     * Each entry sets isTrending explicitly, and six are true. Only the first entry sets
     * isNewRelease, so the others take the MediaItem default. For the five TV entries, runtime is
     * a text count that matches the number of SeasonInfo values, for example "3 Seasons" with
     * seasons 1 to 3. In every SeasonInfo, episodeCount equals the size of episodeTitles, as in 8
     * and 8 titles or 6 and 6 titles. Nothing checks this, so any edit must change both values
     * together. Movies give runtime as hours and minutes and pass no seasons argument.
     */
    val items: List<MediaItem> = listOf(
        MediaItem(
            id = "solaris-horizon",
            tmdbId = 157336,
            title = "Solaris Horizon",
            type = MediaType.MOVIE,
            posterUrl = "local:img_hero_nebula",
            backdropUrl = "local:img_hero_nebula",
            localPosterRes = R.drawable.img_hero_nebula,
            localBackdropRes = R.drawable.img_hero_nebula,
            rating = 9.2,
            releaseYear = 2025,
            genre = "Sci-Fi • IMAX Epic",
            qualityBadge = "4K HDR",
            runtimeLabel = "2h 48m",
            description = "When an uncharted crimson ring ignites above Kepler-186f, Commander Elena Vance leads a one-way orbital descent to decode a signal echoing from the dawn of time.",
            isTrending = true,
            isNewRelease = true
        ),
        MediaItem(
            id = "neon-requiem",
            tmdbId = 335984,
            title = "Neon Requiem",
            type = MediaType.MOVIE,
            posterUrl = "local:img_poster_cyber",
            backdropUrl = "local:img_poster_cyber",
            localPosterRes = R.drawable.img_poster_cyber,
            localBackdropRes = R.drawable.img_poster_cyber,
            rating = 8.9,
            releaseYear = 2025,
            genre = "Cyber Noir • Thriller",
            qualityBadge = "4K",
            runtimeLabel = "2h 18m",
            description = "In rain-drenched Neo-Kowloon, a disgraced memory forensics detective uncovers a synthetic syndicate rewriting the final hours of high-profile witnesses.",
            isTrending = true
        ),
        MediaItem(
            id = "crown-of-ashes",
            tmdbId = 94997,
            title = "Crown of Ashes",
            type = MediaType.TV,
            posterUrl = "local:img_poster_crown",
            backdropUrl = "local:img_poster_crown",
            localPosterRes = R.drawable.img_poster_crown,
            localBackdropRes = R.drawable.img_poster_crown,
            rating = 9.1,
            releaseYear = 2024,
            genre = "Prestige Drama • Fantasy",
            qualityBadge = "4K HDR",
            runtimeLabel = "3 Seasons",
            description = "After the sudden collapse of the Obsidian Regency, rival houses wage a ruthless war of whispers, gilded alliances, and forbidden alchemy for the shattered throne.",
            seasons = listOf(
                SeasonInfo(
                    seasonNumber = 1,
                    episodeCount = 8,
                    episodeTitles = listOf(
                        "The Gilded Oath",
                        "Blood in the Spire",
                        "Winter at Valenkeep",
                        "Glass Daggers",
                        "The Velvet Coup",
                        "Crown of Salt",
                        "Ashes of the Council",
                        "Long Live the Ember"
                    )
                ),
                SeasonInfo(
                    seasonNumber = 2,
                    episodeCount = 8,
                    episodeTitles = listOf(
                        "Iron Tide",
                        "A Shadowed Heir",
                        "The Silver Ledger",
                        "Siege of Meridian",
                        "Crimson Banquet",
                        "Broken Scepter",
                        "The Ninth Banner",
                        "Eclipse of Kings"
                    )
                ),
                SeasonInfo(
                    seasonNumber = 3,
                    episodeCount = 6,
                    episodeTitles = listOf(
                        "New Regency",
                        "Trial by Gold",
                        "The Obsidian Vault",
                        "Echoes of Fire",
                        "Twin Thrones",
                        "Final Coronation"
                    )
                )
            ),
            isTrending = true
        ),
        MediaItem(
            id = "trench-protocol",
            tmdbId = 438631,
            title = "Trench Protocol",
            type = MediaType.MOVIE,
            posterUrl = "local:img_poster_abyss",
            backdropUrl = "local:img_poster_abyss",
            localPosterRes = R.drawable.img_poster_abyss,
            localBackdropRes = R.drawable.img_poster_abyss,
            rating = 8.7,
            releaseYear = 2025,
            genre = "Deep-Sea Mystery • Sci-Fi",
            qualityBadge = "4K",
            runtimeLabel = "2h 06m",
            description = "Seven miles beneath the Pacific, a deep-core research submersible detects rhythmic thermal pulses radiating from an engineered chamber older than humanity.",
            isTrending = true
        ),
        MediaItem(
            id = "obsidian-syndicate",
            tmdbId = 1396,
            title = "Obsidian Syndicate",
            type = MediaType.TV,
            posterUrl = "local:img_poster_cyber",
            backdropUrl = "local:img_poster_cyber",
            localPosterRes = R.drawable.img_poster_cyber,
            localBackdropRes = R.drawable.img_poster_cyber,
            rating = 9.3,
            releaseYear = 2024,
            genre = "Crime • Tech Thriller",
            qualityBadge = "4K",
            runtimeLabel = "4 Seasons",
            description = "A former sovereign cryptography architect builds an untraceable dark-fiber network that turns global cartels and intelligence agencies against one another.",
            seasons = listOf(
                SeasonInfo(
                    seasonNumber = 1,
                    episodeCount = 6,
                    episodeTitles = listOf(
                        "Zero Day",
                        "Dark Fiber",
                        "Proxy War",
                        "Cold Wallet",
                        "Red Key",
                        "Kill Switch"
                    )
                ),
                SeasonInfo(
                    seasonNumber = 2,
                    episodeCount = 6,
                    episodeTitles = listOf(
                        "Mirror Node",
                        "Dead Drop",
                        "Black Ice",
                        "Trace Route",
                        "Root Access",
                        "Burn Notice"
                    )
                ),
                SeasonInfo(
                    seasonNumber = 3,
                    episodeCount = 6,
                    episodeTitles = listOf(
                        "Ghost Protocol",
                        "Deep Packet",
                        "Fork Bomb",
                        "Null Pointer",
                        "Air Gap",
                        "Overclock"
                    )
                ),
                SeasonInfo(
                    seasonNumber = 4,
                    episodeCount = 6,
                    episodeTitles = listOf(
                        "System Reset",
                        "Firewall",
                        "Payload",
                        "Handshake",
                        "Decrypt",
                        "Endgame"
                    )
                )
            ),
            isTrending = true
        ),
        MediaItem(
            id = "meridian-fall",
            tmdbId = 27205,
            title = "Meridian Fall",
            type = MediaType.MOVIE,
            posterUrl = "local:img_hero_nebula",
            backdropUrl = "local:img_hero_nebula",
            localPosterRes = R.drawable.img_hero_nebula,
            localBackdropRes = R.drawable.img_hero_nebula,
            rating = 8.8,
            releaseYear = 2024,
            genre = "Action • Sci-Fi",
            qualityBadge = "4K",
            runtimeLabel = "2h 28m",
            description = "An extraction specialist enters fractured memory simulations to recover a stolen orbital defense key before the countdown reaches zero.",
            isTrending = false
        ),
        MediaItem(
            id = "velvet-empire",
            tmdbId = 155,
            title = "Velvet Empire",
            type = MediaType.MOVIE,
            posterUrl = "local:img_poster_crown",
            backdropUrl = "local:img_poster_crown",
            localPosterRes = R.drawable.img_poster_crown,
            localBackdropRes = R.drawable.img_poster_crown,
            rating = 9.0,
            releaseYear = 2023,
            genre = "Crime Drama • Neo-Noir",
            qualityBadge = "HD",
            runtimeLabel = "2h 32m",
            description = "In a metropolis ruled by masked financiers and corrupt prosecutors, one incorruptible judge risks everything to dismantle the city's shadow dynasty.",
            isTrending = false
        ),
        MediaItem(
            id = "abyssal-signal",
            tmdbId = 66732,
            title = "Abyssal Signal",
            type = MediaType.TV,
            posterUrl = "local:img_poster_abyss",
            backdropUrl = "local:img_poster_abyss",
            localPosterRes = R.drawable.img_poster_abyss,
            localBackdropRes = R.drawable.img_poster_abyss,
            rating = 8.8,
            releaseYear = 2025,
            genre = "Mystery • Supernatural",
            qualityBadge = "4K",
            runtimeLabel = "2 Seasons",
            description = "When an isolated North Atlantic listening post vanishes from radar, oceanographer Dr. Aris Thorne uncovers a submerged anomaly bending time itself.",
            seasons = listOf(
                SeasonInfo(
                    seasonNumber = 1,
                    episodeCount = 8,
                    episodeTitles = listOf(
                        "Sonar Ghost",
                        "Pressure Hull",
                        "Thermocline",
                        "Black Smoker",
                        "Echo Chamber",
                        "Bends",
                        "Trenchline",
                        "Surface Breach"
                    )
                ),
                SeasonInfo(
                    seasonNumber = 2,
                    episodeCount = 8,
                    episodeTitles = listOf(
                        "Second Ping",
                        "Drift",
                        "Decompression",
                        "Mariana",
                        "Blind Dive",
                        "Currents",
                        "Vortex",
                        "Horizon"
                    )
                )
            ),
            isTrending = true
        ),
        MediaItem(
            id = "chrome-valkyrie",
            tmdbId = 603,
            title = "Chrome Valkyrie",
            type = MediaType.MOVIE,
            posterUrl = "local:img_poster_cyber",
            backdropUrl = "local:img_poster_cyber",
            localPosterRes = R.drawable.img_poster_cyber,
            localBackdropRes = R.drawable.img_poster_cyber,
            rating = 8.7,
            releaseYear = 2024,
            genre = "Sci-Fi • Action",
            qualityBadge = "4K HDR",
            runtimeLabel = "2h 16m",
            description = "Awakened from cryostasis inside an orbital megacity, a cybernetic courier discovers she carries the only uncorrupted blueprint of Earth's biosphere.",
            isTrending = false
        ),
        MediaItem(
            id = "red-meridian",
            tmdbId = 1399,
            title = "Red Meridian",
            type = MediaType.TV,
            posterUrl = "local:img_hero_nebula",
            backdropUrl = "local:img_hero_nebula",
            localPosterRes = R.drawable.img_hero_nebula,
            localBackdropRes = R.drawable.img_hero_nebula,
            rating = 8.6,
            releaseYear = 2025,
            genre = "Space Opera • Drama",
            qualityBadge = "4K",
            runtimeLabel = "2 Seasons",
            description = "Across three rival Mars colonies, terraforming engineers and political envoys race to contain a rogue solar flare threatening the entire outer belt.",
            seasons = listOf(
                SeasonInfo(
                    seasonNumber = 1,
                    episodeCount = 6,
                    episodeTitles = listOf(
                        "Dust Storm",
                        "Olympus Dome",
                        "Low Orbit",
                        "Oxygen Ration",
                        "Red Dawn",
                        "Ignition"
                    )
                ),
                SeasonInfo(
                    seasonNumber = 2,
                    episodeCount = 6,
                    episodeTitles = listOf(
                        "Phobos Burn",
                        "Colony Nine",
                        "Solar Wind",
                        "Breach",
                        "Escape Velocity",
                        "New Sky"
                    )
                )
            ),
            isTrending = false
        ),
        MediaItem(
            id = "sovereign-oath",
            tmdbId = 100088,
            title = "The Sovereign Oath",
            type = MediaType.TV,
            posterUrl = "local:img_poster_crown",
            backdropUrl = "local:img_poster_crown",
            localPosterRes = R.drawable.img_poster_crown,
            localBackdropRes = R.drawable.img_poster_crown,
            rating = 8.5,
            releaseYear = 2024,
            genre = "Historical Thriller",
            qualityBadge = "HD",
            runtimeLabel = "2 Seasons",
            description = "In 16th-century Vienna, an underground guild of astronomers and spies guards a celestial cipher capable of toppling empires.",
            seasons = listOf(
                SeasonInfo(
                    seasonNumber = 1,
                    episodeCount = 6,
                    episodeTitles = listOf(
                        "The Astrolabe",
                        "Night Courier",
                        "Vienna Gate",
                        "Wax Seal",
                        "Archduke",
                        "Equinox"
                    )
                ),
                SeasonInfo(
                    seasonNumber = 2,
                    episodeCount = 6,
                    episodeTitles = listOf(
                        "Prague Fog",
                        "Cipher",
                        "Midnight Mass",
                        "Crown Jewel",
                        "Retribution",
                        "Solstice"
                    )
                )
            ),
            isTrending = false
        ),
        MediaItem(
            id = "leviathan-zero",
            tmdbId = 299534,
            title = "Leviathan Zero",
            type = MediaType.MOVIE,
            posterUrl = "local:img_poster_abyss",
            backdropUrl = "local:img_poster_abyss",
            localPosterRes = R.drawable.img_poster_abyss,
            localBackdropRes = R.drawable.img_poster_abyss,
            rating = 8.4,
            releaseYear = 2025,
            genre = "Action • Disaster",
            qualityBadge = "4K",
            runtimeLabel = "2h 11m",
            description = "When tectonic drilling awakens a subterranean abyssal megastructure, an international rescue crew races against rising thermal shockwaves.",
            isTrending = false
        )
    )
}
