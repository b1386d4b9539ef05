/*
 * Keeps a JSON snapshot of the catalog sections and per-genre lists in the app's private files
 * directory and rebuilds them into domain items on request. save trims each list, stamps the
 * current time and writes through a temporary file. load parses the snapshot back, rejects it when
 * it is too old or holds no items, and maps each entry to a MediaItem. Both run on the IO
 * dispatcher, and any exception is caught and logged rather than thrown. The Moshi instance and
 * its adapter are built lazily on first use and shared by both calls.
 */
package com.example.data

import android.content.Context
import android.util.Log
import com.example.core.R
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.SeasonInfo
import com.example.model.StreamingGenre
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogCacheStore(context: Context) {
    private val cacheFile = File(context.applicationContext.filesDir, CACHE_FILE_NAME)
    /**
     * KotlinJsonAdapterFactory is added last so it only handles types no earlier factory claims,
     * giving reflection-based adapters for the Kotlin payload classes.
     */
    private val moshi: Moshi by lazy { Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build() }
    private val adapter: JsonAdapter<CachedCatalogPayload> by lazy { moshi.adapter(CachedCatalogPayload::class.java) }

    /**
     * Returns null when the file is missing or empty, parses to null, is stale or yields no items,
     * and also when any step throws.
     */
    suspend fun load(): TmdbCatalogBundle? = withContext(Dispatchers.IO) {
        runCatching {
            if (!cacheFile.exists() || cacheFile.length() <= 0L) return@runCatching null
            val payload = adapter.fromJson(cacheFile.readText()) ?: return@runCatching null
            val now = System.currentTimeMillis()
            // Example: a snapshot saved 8 days ago gives 691,200,000 ms, over the 604,800,000 ms
            // limit, so it is rejected; a clock moved backwards gives a negative age and is
            // accepted.
            if (now - payload.savedAtMs > MAX_STALE_MS) return@runCatching null

            val trending = payload.trending.map { it.toDomain() }
            val topRatedMovies = payload.topRatedMovies.map { it.toDomain() }
            val popularMovies = payload.popularMovies.map { it.toDomain() }
            val nowPlayingMovies = payload.nowPlayingMovies.map { it.toDomain() }
            val popularTv = payload.popularTv.map { it.toDomain() }
            val topRatedTv = payload.topRatedTv.map { it.toDomain() }
            // Genre keys are stored as enum names, so a key matching no current StreamingGenre
            // entry is dropped along with its list.
            val genreMovies = payload.genreMovies
                .mapNotNull { (genreName, movies) ->
                    val genre = StreamingGenre.entries.firstOrNull { it.name == genreName } ?: return@mapNotNull null
                    genre to movies.map { it.toDomain() }
                }
                .toMap()
            val genreTv = payload.genreTv
                .mapNotNull { (genreName, tvItems) ->
                    val genre = StreamingGenre.entries.firstOrNull { it.name == genreName } ?: return@mapNotNull null
                    genre to tvItems.map { it.toDomain() }
                }
                .toMap()

            // distinctBy keeps the first item for each id in this concatenation order, so an item
            // in both trending and a genre list appears once, as its trending copy.
            val all = (
                trending + popularMovies + nowPlayingMovies + topRatedMovies + popularTv + topRatedTv +
                    genreMovies.values.flatten() + genreTv.values.flatten()
                ).distinctBy { it.id }

            // Only the merged list is checked, so a snapshot whose sections are all empty counts
            // as a miss.
            if (all.isEmpty()) return@runCatching null

            TmdbCatalogBundle(
                trending = trending,
                topRatedMovies = topRatedMovies,
                popularMovies = popularMovies,
                nowPlayingMovies = nowPlayingMovies,
                popularTv = popularTv,
                topRatedTv = topRatedTv,
                genreMovies = genreMovies,
                genreTv = genreTv,
                mergedAll = all
            )
        }.onFailure {
            Log.w(TAG, "Failed reading catalog cache: ${it.message}")
        }.getOrNull()
    }

    /**
     * Failures are logged and handed back in the Result instead of being thrown; lists shorter
     * than the caps are kept whole.
     */
    suspend fun save(bundle: TmdbCatalogBundle): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = CachedCatalogPayload(
                savedAtMs = System.currentTimeMillis(),
                trending = bundle.trending.take(MAX_PER_SECTION).map { it.toDto() },
                topRatedMovies = bundle.topRatedMovies.take(MAX_PER_SECTION).map { it.toDto() },
                popularMovies = bundle.popularMovies.take(MAX_PER_SECTION).map { it.toDto() },
                nowPlayingMovies = bundle.nowPlayingMovies.take(MAX_PER_SECTION).map { it.toDto() },
                popularTv = bundle.popularTv.take(MAX_PER_SECTION).map { it.toDto() },
                topRatedTv = bundle.topRatedTv.take(MAX_PER_SECTION).map { it.toDto() },
                genreMovies = bundle.genreMovies.mapKeys { it.key.name }
                    .mapValues { (_, movies) -> movies.take(MAX_PER_GENRE).map { it.toDto() } },
                genreTv = bundle.genreTv.mapKeys { it.key.name }
                    .mapValues { (_, tv) -> tv.take(MAX_PER_GENRE).map { it.toDto() } }
            )
            // Write to a temp file first, then move it over the cache; copy if the rename fails
            val temp = File(cacheFile.parentFile, "$CACHE_FILE_NAME.tmp")
            // The temp file sits beside the cache file, and writeText overwrites any leftover from
            // an earlier run.
            temp.writeText(adapter.toJson(payload))
            if (!temp.renameTo(cacheFile)) {
                cacheFile.writeText(temp.readText())
                temp.delete()
            }
        }.onFailure {
            Log.w(TAG, "Failed saving catalog cache: ${it.message}")
        }
    }

    /**
     * The type is stored as its apiValue string and read back through MediaType.fromApi; fallback
     * images and seasons are not stored.
     */
    private fun MediaItem.toDto(): CachedMediaDto {
        return CachedMediaDto(
            id = id,
            tmdbId = tmdbId,
            title = title,
            type = type.apiValue,
            posterUrl = posterUrl,
            backdropUrl = backdropUrl,
            rating = rating,
            releaseYear = releaseYear,
            genre = genre,
            genres = genres,
            qualityBadge = qualityBadge,
            runtimeLabel = runtimeLabel,
            description = description,
            isTrending = isTrending,
            isFeatured = isFeatured
        )
    }

    private fun CachedMediaDto.toDomain(): MediaItem {
        val resolvedType = MediaType.fromApi(type)
        // Example: tmdbId 10 gives 2, so img_poster_crown; a negative id gives a negative
        // remainder and falls to the else branch.
        val fallbackPoster = when ((tmdbId % 4).toInt()) {
            0 -> R.drawable.img_hero_nebula
            1 -> R.drawable.img_poster_cyber
            2 -> R.drawable.img_poster_crown
            else -> R.drawable.img_poster_abyss
        }
        return MediaItem(
            id = id,
            tmdbId = tmdbId,
            title = title,
            type = resolvedType,
            posterUrl = posterUrl,
            backdropUrl = backdropUrl,
            localPosterRes = fallbackPoster,
            localBackdropRes = R.drawable.img_hero_nebula,
            rating = rating,
            releaseYear = releaseYear,
            genre = genre,
            genres = genres,
            qualityBadge = qualityBadge,
            runtimeLabel = runtimeLabel,
            description = description,
            seasons = if (resolvedType == MediaType.TV) listOf(SeasonInfo(1, 10), SeasonInfo(2, 10)) else emptyList(),
            isTrending = isTrending,
            isFeatured = isFeatured
        )
    }

    private companion object {
        const val CACHE_FILE_NAME = "globalflix_catalog_cache.json"
        const val TAG = "CatalogCacheStore"
        const val MAX_PER_SECTION = 40
        const val MAX_PER_GENRE = 20
        /**
         * Seven days in milliseconds, 604,800,000.
         */
        const val MAX_STALE_MS = 7L * 24L * 60L * 60L * 1000L
    }
}
