/*
 * Loads a media catalog from a Supabase REST endpoint and maps its rows to MediaItem values, and
 * pushes watchlist additions and removals to a watchlist table. The constructor turns the raw URL
 * into a bare origin and trims the key, and isConfigured gates both network paths. When the
 * settings are unusable, the table is empty or the fetch throws, the bundled FallbackCatalog is
 * returned with a message. The lazily built OkHttpClient is shared by both calls and the Moshi
 * instance serves loadCatalog; both calls run on the IO dispatcher.
 */
package com.example.data

import android.util.Log
import com.example.core.R
import com.example.model.MediaItem
import com.example.model.SeasonInfo
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class SupabaseCatalogRepository(
    rawSupabaseUrl: String = "",
    rawSupabaseAnonKey: String = ""
) {
    private val supabaseUrl = normalizeSupabaseOrigin(rawSupabaseUrl)

    private val supabaseAnonKey = rawSupabaseAnonKey.trim()

    private val moshi: Moshi by lazy {
        Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
    }

    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().build()
    }

    /**
     * An http origin, a blank key, or any value containing "YOUR_" in any case makes this false,
     * and both network methods then skip the network entirely.
     */
    fun isConfigured(): Boolean {
        return supabaseUrl.startsWith("https://") &&
            !supabaseUrl.contains("YOUR_", ignoreCase = true) &&
            supabaseAnonKey.isNotBlank() &&
            !supabaseAnonKey.contains("YOUR_", ignoreCase = true)
    }

    suspend fun loadCatalog(): CatalogResult = withContext(Dispatchers.IO) {
        if (!isConfigured()) {
            return@withContext CatalogResult(
                items = FallbackCatalog.items,
                source = CatalogDataSource.PREVIEW_FALLBACK,
                message = "Preview catalog active • Add TMDB_API_KEY or Supabase keys in Secrets for live catalog"
            )
        }

        try {
            // The trailing slash is appended because the stored origin never ends in one and
            // Retrofit requires a base URL ending in "/".
            val retrofit = Retrofit.Builder()
                .baseUrl("$supabaseUrl/")
                .client(okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()

            val api = retrofit.create(SupabaseRestApi::class.java)
            // JWT-style keys are also sent as a bearer token
            val bearer = supabaseAnonKey.takeIf { it.startsWith("eyJ") }?.let { "Bearer $it" }
            val rows = api.fetchMediaCatalog(
                apiKey = supabaseAnonKey,
                bearer = bearer
            )

            if (rows.isEmpty()) {
                return@withContext CatalogResult(
                    items = FallbackCatalog.items,
                    source = CatalogDataSource.PREVIEW_FALLBACK,
                    message = "Supabase media table is empty • Showing preview catalog"
                )
            }

            // The pre-dedup index drives fallback art and the trending and featured flags, and
            // distinctBy keeps only the first row for each id.
            val mapped = rows.mapIndexed { index, row ->
                row.toDomain(index = index)
            }.distinctBy { it.id }

            CatalogResult(items = mapped, source = CatalogDataSource.LIVE_SUPABASE, message = null)
        } catch (error: Exception) {
            Log.w(TAG, "Supabase fetch failed; falling back to local catalog: ${error.message}", error)
            CatalogResult(
                items = FallbackCatalog.items,
                source = CatalogDataSource.PREVIEW_FALLBACK,
                message = "Supabase unreachable • Showing offline preview catalog"
            )
        }
    }

    suspend fun syncWatchlistEntryToSupabase(userId: String, mediaId: String, remove: Boolean): Unit = withContext(Dispatchers.IO) {
        if (!isConfigured()) return@withContext
        try {
            val requestBuilder = Request.Builder()
                .addHeader("apikey", supabaseAnonKey)
                .addHeader("Content-Type", "application/json")

            if (supabaseAnonKey.startsWith("eyJ")) {
                requestBuilder.addHeader("Authorization", "Bearer $supabaseAnonKey")
            }

            val request = if (remove) {
                // Filters use the "eq." operator form on both columns, and the builder URL-encodes
                // the ids; toHttpUrl throws on an unparsable origin, which the catch below
                // absorbs.
                val deleteUrl = "$supabaseUrl/rest/v1/watchlist".toHttpUrl().newBuilder()
                    .addQueryParameter("user_id", "eq.$userId")
                    .addQueryParameter("media_id", "eq.$mediaId")
                    .build()
                requestBuilder
                    .url(deleteUrl)
                    .delete()
                    .build()
            } else {
                val bodyJson = JSONObject()
                    .put("user_id", userId)
                    .put("media_id", mediaId)
                    .toString()
                requestBuilder
                    .url("$supabaseUrl/rest/v1/watchlist")
                    .post(bodyJson.toRequestBody("application/json".toMediaType()))
                    .build()
            }

            // The call blocks the IO thread, the response is closed at once to release the
            // connection, and its status code is not read.
            okHttpClient.newCall(request).execute().close()
        } catch (e: Exception) {
            Log.w(TAG, "Supabase watchlist sync skipped: ${e.message}")
        }
    }

    /**
     * Fills every display field with placeholders when the row omits it, using the row's position
     * for variety.
     */
    private fun SupabaseMediaDto.toDomain(index: Int): MediaItem {
        val resolvedType = com.example.model.MediaType.fromApi(type)
        // Rotates through four posters by position, e.g. index 5 gives 5 % 4 = 1, the cyber
        // poster.
        val fallbackPoster = when (index % 4) {
            0 -> R.drawable.img_hero_nebula
            1 -> R.drawable.img_poster_cyber
            2 -> R.drawable.img_poster_crown
            else -> R.drawable.img_poster_abyss
        }
        // TV rows always get the same two SeasonInfo entries, so their duration reads "2 Seasons".
        val seasons = if (resolvedType == com.example.model.MediaType.TV) {
            listOf(SeasonInfo(1, 10), SeasonInfo(2, 10))
        } else {
            emptyList()
        }

        // A blank id with tmdbId 42 at index 3 becomes "supa-42-3"; quality treats a null rating
        // as 0.0 and so shows "HD" even though the displayed rating defaults to 8.5.
        return MediaItem(
            id = id.ifBlank { if (tmdbId > 0L) "supa-$tmdbId-$index" else "supa-row-$index" },
            tmdbId = tmdbId,
            title = title.ifBlank { "Untitled" },
            type = resolvedType,
            posterUrl = posterUrl.orEmpty(),
            backdropUrl = backdropUrl.orEmpty(),
            localPosterRes = fallbackPoster,
            localBackdropRes = R.drawable.img_hero_nebula,
            rating = rating ?: 8.5,
            releaseYear = releaseYear ?: 2025,
            genre = genre ?: if (resolvedType == com.example.model.MediaType.TV) "Drama • Series" else "Action • Cinema",
            qualityBadge = if ((rating ?: 0.0) >= 8.7) "4K HDR" else "HD",
            runtimeLabel = if (resolvedType == com.example.model.MediaType.TV) "${seasons.size} Seasons" else "2h 12m",
            description = description
                ?: "Stream in HD & 4K with multi-server failover and built-in popup shield.",
            customEmbeds = customEmbeds.orEmpty(),
            seasons = seasons,
            isTrending = index < 6,
            isFeatured = index == 0
        )
    }

    private companion object {
        const val TAG = "SupabaseCatalogRepo"

        fun normalizeSupabaseOrigin(rawUrl: String): String {
            val trimmed = rawUrl.trim().trimEnd('/')
            if (trimmed.isBlank()) return ""

            val withScheme = when {
                trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
                trimmed.contains(".") -> "https://$trimmed"
                else -> trimmed
            }

            val parsed = withScheme.toHttpUrlOrNull() ?: return withScheme
            // && binds tighter than ||, so each scheme is paired only with its own default port.
            val portPart = if (parsed.scheme == "https" && parsed.port == 443 ||
                parsed.scheme == "http" && parsed.port == 80
            ) {
                ""
            } else {
                ":${parsed.port}"
            }
            return "${parsed.scheme}://${parsed.host}$portPart"
        }
    }
}
