/*
 * Local stand-in for the app's catalogue service, a Supabase project with two faces:
 *  - the Edge Function `tmdb-proxy` (GET functions/v1/tmdb-proxy?endpoint=/movie/popular&page=2…),
 *    which forwards TMDB API v3 calls, so it answers with TMDB-shaped JSON;
 *  - the PostgREST interface (rest/v1/<table>): rows of the `media` table, and inserts/deletes
 *    on the `watchlist` table.
 * Every answer is computed from a data file of made-up titles (stubs/catalog/titles.json):
 * ranking, paging (20 per page), genre filters, title search, TV seasons and episodes. It is
 * served over HTTPS on localhost with a self-signed certificate that this class creates with the
 * JDK's keytool and makes the JVM trust (javax.net.ssl.trustStore), because the app only accepts
 * an https:// service URL. Every request must carry the `apikey` header with the server's key.
 */
package stubs.catalog

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class CatalogStubServer(dataFile: File, val apiKey: String = DEFAULT_KEY) {

    /** One request as the service saw it (query values decoded), for tests to inspect. */
    data class SeenRequest(val method: String, val path: String, val params: Map<String, String>)

    private class Season(val number: Int, val name: String, val episodes: List<String>)

    private class Title(
        val id: Long,
        val isTv: Boolean,
        val name: String,
        val overview: String,
        val date: String,
        val voteAverage: Double,
        val voteCount: Int,
        val popularity: Double,
        val genreIds: List<Int>,
        val posterPath: String?,
        val backdropPath: String?,
        val seasons: List<Season>,
        val customEmbeds: JSONArray,
    ) {
        val mediaType get() = if (isTv) "tv" else "movie"
    }

    private val titles: List<Title> = loadTitles(dataFile)
    private val movies = titles.filter { !it.isTv }
    private val shows = titles.filter { it.isTv }

    private val seen = CopyOnWriteArrayList<SeenRequest>()
    private val watchlist = CopyOnWriteArrayList<Pair<String, String>>()

    /** Requests received so far, oldest first. */
    val requests: List<SeenRequest> get() = seen.toList()

    /** Rows of the in-memory `watchlist` table as (user_id, media_id). */
    fun watchlistRows(): List<Pair<String, String>> = watchlist.toList()

    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null

    /** Base URL, e.g. "https://localhost:43123", once started. */
    var baseUrl: String? = null
        private set

    /** Starts on [port] (0 = any free port) of 127.0.0.1 and returns "https://localhost:<port>". */
    @Synchronized
    fun start(port: Int = 0): String {
        baseUrl?.let { return it }
        val ssl = trustLocalCertificate()
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "catalog-stub").apply { isDaemon = true } }
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64)
        https.httpsConfigurator = HttpsConfigurator(ssl)
        https.executor = pool
        https.createContext("/") { exchange -> handle(exchange) }
        https.start()
        server = https
        executor = pool
        return "https://localhost:${https.address.port}".also { baseUrl = it }
    }

    /** Starts the service and points the app at it (globalflix.catalog.url / .key). */
    fun startAndPointApp(): String {
        val url = start()
        System.setProperty("globalflix.catalog.url", url)
        System.setProperty("globalflix.catalog.key", apiKey)
        return url
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
        baseUrl = null
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private class Reply(val status: Int, val body: String?)

    private fun json(status: Int, body: Any) = Reply(status, body.toString())

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val params = parseQuery(exchange.requestURI.rawQuery)
            seen += SeenRequest(exchange.requestMethod, exchange.requestURI.path, params)
            route(exchange, params)
        } catch (error: Exception) {
            json(500, JSONObject().put("message", "Stub error: ${error.message}"))
        }
        exchange.use {
            it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            val bytes = reply.body?.toByteArray(Charsets.UTF_8)
            if (bytes == null || bytes.isEmpty()) {
                it.sendResponseHeaders(reply.status, -1)
            } else {
                it.sendResponseHeaders(reply.status, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
    }

    private fun route(exchange: HttpExchange, params: Map<String, String>): Reply {
        if (exchange.requestHeaders.getFirst("apikey") != apiKey) {
            return json(401, JSONObject().put("message", "Invalid API key"))
        }
        val path = exchange.requestURI.path.trimEnd('/')
        val method = exchange.requestMethod.uppercase()
        return when {
            path == "/functions/v1/tmdb-proxy" ->
                if (method == "GET") proxy(params) else json(405, JSONObject().put("error", "Method not allowed"))
            path.startsWith("/rest/v1/") -> rest(method, path.removePrefix("/rest/v1/"), params, exchange)
            else -> json(404, JSONObject().put("message", "no Route matched with those values"))
        }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val name = pair.substringBefore('=')
            val value = if ('=' in pair) pair.substringAfter('=') else ""
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    // ---------------------------------------------------------------- tmdb-proxy (TMDB v3 shapes)

    private fun notFound() = json(
        404,
        JSONObject().put("success", false).put("status_code", 34)
            .put("status_message", "The resource you requested could not be found.")
    )

    private fun proxy(query: Map<String, String>): Reply {
        val rawEndpoint = query["endpoint"]?.trim()
        if (rawEndpoint.isNullOrEmpty()) {
            return json(400, JSONObject().put("error", "Missing 'endpoint' query parameter"))
        }
        // An endpoint may carry its own query string; its values join the outer ones.
        val params = query + parseQuery(rawEndpoint.substringAfter('?', ""))
        val endpoint = "/" + rawEndpoint.substringBefore('?').trim('/')
        val page = params["page"]?.let { it.toIntOrNull() ?: 0 } ?: 1
        if (page !in 1..500) {
            return json(
                400,
                JSONObject().put("success", false).put("status_code", 22)
                    .put("status_message", "Invalid page: Pages start at 1 and max at 500. They are expected to be an integer.")
            )
        }
        val byPopularity = compareByDescending<Title> { it.popularity }.thenBy { it.id }
        val byRating = compareByDescending<Title> { it.voteAverage }.thenByDescending { it.voteCount }.thenBy { it.id }
        val byDateDesc = compareByDescending<Title> { it.date }.thenBy { it.id }
        val tvMatch = Regex("/tv/(\\d+)").matchEntire(endpoint)
        val seasonMatch = Regex("/tv/(\\d+)/season/(\\d+)").matchEntire(endpoint)
        val body: JSONObject = when {
            // The day and week windows give the same list here, ranked by the data file's
            // popularity, whereas TMDB computes each trending window separately.
            endpoint == "/trending/all/week" || endpoint == "/trending/all/day" ->
                paged(titles.sortedWith(byPopularity), page, withMediaType = true)
            endpoint == "/trending/movie/day" || endpoint == "/trending/movie/week" ->
                paged(movies.sortedWith(byPopularity), page, withMediaType = true)
            endpoint == "/trending/tv/day" || endpoint == "/trending/tv/week" ->
                paged(shows.sortedWith(byPopularity), page, withMediaType = true)
            endpoint == "/movie/popular" -> paged(movies.sortedWith(byPopularity), page)
            endpoint == "/tv/popular" -> paged(shows.sortedWith(byPopularity), page)
            endpoint == "/movie/top_rated" -> paged(movies.sortedWith(byRating), page)
            endpoint == "/tv/top_rated" -> paged(shows.sortedWith(byRating), page)
            // Every movie is listed newest first, and the dates span the whole data set, whereas
            // TMDB's now_playing covers only titles in a current release window.
            endpoint == "/movie/now_playing" -> {
                val sorted = movies.sortedWith(byDateDesc)
                paged(sorted, page).put(
                    "dates",
                    JSONObject().put("maximum", sorted.firstOrNull()?.date).put("minimum", sorted.lastOrNull()?.date)
                )
            }
            endpoint == "/discover/movie" -> paged(discover(movies, params), page)
            endpoint == "/discover/tv" -> paged(discover(shows, params), page)
            endpoint == "/search/multi" -> paged(search(titles, params), page, withMediaType = true)
            endpoint == "/search/movie" -> paged(search(movies, params), page)
            endpoint == "/search/tv" -> paged(search(shows, params), page)
            seasonMatch != null -> {
                val show = shows.firstOrNull { it.id == seasonMatch.groupValues[1].toLong() }
                val season = show?.seasons?.firstOrNull { it.number == seasonMatch.groupValues[2].toInt() }
                if (show == null || season == null) return notFound()
                seasonJson(show, season)
            }
            tvMatch != null -> tvDetailsJson(shows.firstOrNull { it.id == tvMatch.groupValues[1].toLong() } ?: return notFound())
            else -> return notFound()
        }
        return json(200, body)
    }

    /** Page [page] of [items], 20 per page, in TMDB's paged envelope. */
    private fun paged(items: List<Title>, page: Int, withMediaType: Boolean = false): JSONObject {
        val results = JSONArray()
        items.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).forEach { results.put(resultJson(it, withMediaType)) }
        return JSONObject()
            .put("page", page)
            .put("results", results)
            .put("total_pages", maxOf(1, (items.size + PAGE_SIZE - 1) / PAGE_SIZE))
            .put("total_results", items.size)
    }

    /** with_genres: comma = all of, pipe = any of; sort_by = <field>.<asc|desc>. */
    private fun discover(pool: List<Title>, params: Map<String, String>): List<Title> {
        fun genreFilter(raw: String?): (Title) -> Boolean {
            if (raw.isNullOrBlank()) return { true }
            val anyOf = '|' in raw
            val ids = raw.split('|', ',').mapNotNull { it.trim().toIntOrNull() }
            return { t -> if (anyOf) t.genreIds.any { it in ids } else t.genreIds.containsAll(ids) }
        }
        val with = genreFilter(params["with_genres"])
        val without = params["without_genres"]?.split(',', '|')?.mapNotNull { it.trim().toIntOrNull() }.orEmpty()
        val minVotes = params["vote_count.gte"]?.toIntOrNull() ?: 0
        // Only with_genres, without_genres and vote_count.gte filter the results here; other TMDB
        // discover parameters are accepted but have no effect.
        val filtered = pool.filter { with(it) && it.genreIds.none { g -> g in without } && it.voteCount >= minVotes }
        // An unknown sort_by falls back to TMDB's default, popularity.desc.
        val sortBy = params["sort_by"]?.takeIf { it.substringBeforeLast('.') in SORT_FIELDS } ?: "popularity.desc"
        val comparator: Comparator<Title> = when (sortBy.substringBeforeLast('.')) {
            "vote_average" -> compareBy { it.voteAverage }
            "vote_count" -> compareBy { it.voteCount }
            "primary_release_date", "release_date", "first_air_date" -> compareBy { it.date }
            "title", "original_title", "name", "original_name" -> compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }
            else -> compareBy { it.popularity }
        }
        val ordered = if (sortBy.endsWith(".asc")) comparator else comparator.reversed()
        return filtered.sortedWith(ordered.thenBy { it.id })
    }

    /** Case-insensitive substring match on the title, most popular first. */
    private fun search(pool: List<Title>, params: Map<String, String>): List<Title> {
        val q = params["query"]?.trim().orEmpty()
        if (q.isEmpty()) return emptyList()
        return pool.filter { it.name.contains(q, ignoreCase = true) }
            .sortedWith(compareByDescending<Title> { it.popularity }.thenBy { it.id })
    }

    private fun resultJson(t: Title, withMediaType: Boolean): JSONObject {
        // adult is always false, and further down original_language is always en and
        // origin_country always US, whatever the title, whereas TMDB reports each title's own
        // values.
        val o = JSONObject().put("adult", false).put("id", t.id)
        if (withMediaType) o.put("media_type", t.mediaType)
        if (t.isTv) {
            o.put("name", t.name).put("original_name", t.name).put("first_air_date", t.date)
                .put("origin_country", JSONArray().put("US"))
        } else {
            o.put("title", t.name).put("original_title", t.name).put("release_date", t.date).put("video", false)
        }
        return o.put("original_language", "en")
            .put("overview", t.overview)
            .put("poster_path", t.posterPath ?: JSONObject.NULL)
            .put("backdrop_path", t.backdropPath ?: JSONObject.NULL)
            .put("genre_ids", JSONArray(t.genreIds))
            .put("popularity", t.popularity)
            .put("vote_average", t.voteAverage)
            .put("vote_count", t.voteCount)
    }

    private fun tvDetailsJson(t: Title): JSONObject {
        val seasons = JSONArray()
        // Only seasons numbered 0 or 1 get an air date, the show's first date, and later seasons
        // get null, whereas TMDB dates each season itself. Season ids are made up as show id times
        // 100 plus the season number, e.g. show 42, season 2 gives 4202, not TMDB's real ids.
        t.seasons.sortedBy { it.number }.forEach { s ->
            seasons.put(
                JSONObject().put("id", t.id * 100 + s.number).put("season_number", s.number)
                    .put("episode_count", s.episodes.size).put("name", s.name)
                    .put("air_date", if (s.number <= 1) t.date else JSONObject.NULL)
            )
        }
        val genres = JSONArray()
        t.genreIds.forEach { genres.put(JSONObject().put("id", it).put("name", GENRE_NAMES[it] ?: "Other")) }
        val regular = t.seasons.filter { it.number >= 1 }
        return JSONObject()
            .put("id", t.id).put("name", t.name).put("original_name", t.name)
            .put("overview", t.overview).put("first_air_date", t.date)
            .put("number_of_seasons", regular.size)
            .put("number_of_episodes", regular.sumOf { it.episodes.size })
            .put("seasons", seasons).put("genres", genres)
            .put("poster_path", t.posterPath ?: JSONObject.NULL)
            .put("backdrop_path", t.backdropPath ?: JSONObject.NULL)
            .put("vote_average", t.voteAverage).put("vote_count", t.voteCount)
            .put("popularity", t.popularity)
    }

    private fun seasonJson(t: Title, s: Season): JSONObject {
        val episodes = JSONArray()
        // Episodes carry only an id, their numbers and a name, unlike TMDB's fuller episode
        // objects. Their ids are made up as well, e.g. show 42, season 2, third episode gives
        // 420000 + 200 + 3 = 420203.
        s.episodes.forEachIndexed { i, name ->
            episodes.put(
                JSONObject().put("id", t.id * 10_000 + s.number * 100 + i + 1)
                    .put("season_number", s.number).put("episode_number", i + 1).put("name", name)
            )
        }
        return JSONObject().put("id", t.id * 100 + s.number).put("name", s.name)
            .put("season_number", s.number).put("episodes", episodes)
    }

    // ---------------------------------------------------------------- PostgREST (rest/v1)

    private fun pgError(status: Int, code: String, message: String) =
        json(status, JSONObject().put("code", code).put("message", message).put("details", JSONObject.NULL).put("hint", JSONObject.NULL))

    private fun rest(method: String, table: String, params: Map<String, String>, exchange: HttpExchange): Reply =
        when (table) {
            "media" -> if (method == "GET") mediaRows(params) else pgError(405, "PGRST105", "Table media is read-only")
            "watchlist" -> when (method) {
                "POST" -> watchlistInsert(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                "DELETE" -> watchlistDelete(params)
                else -> pgError(405, "PGRST105", "Unsupported method $method")
            }
            else -> pgError(404, "PGRST205", "Could not find the table 'public.$table' in the schema cache")
        }

    private fun mediaRow(t: Title): JSONObject = JSONObject()
        .put("id", "tmdb-${t.mediaType}-${t.id}")
        .put("tmdb_id", t.id)
        .put("title", t.name)
        .put("type", t.mediaType)
        .put("poster_url", t.posterPath?.let { "https://image.tmdb.org/t/p/w500$it" } ?: JSONObject.NULL)
        .put("backdrop_url", t.backdropPath?.let { "https://image.tmdb.org/t/p/w1280$it" } ?: JSONObject.NULL)
        .put("rating", t.voteAverage)
        .put("release_year", t.date.take(4).toIntOrNull() ?: JSONObject.NULL)
        .put("genre", t.genreIds.mapNotNull { GENRE_NAMES[it] }.take(2).joinToString(" • ").ifEmpty { null } ?: JSONObject.NULL)
        .put("description", t.overview)
        .put("custom_embeds", t.customEmbeds)

    /** Reserved PostgREST query names; any other name is a column filter such as user_id=eq.u1. */
    private val reserved = setOf("select", "order")

    private fun filterRows(rows: List<JSONObject>, params: Map<String, String>, table: String, columns: Set<String>): Pair<List<JSONObject>?, Reply?> {
        var result = rows
        for ((column, condition) in params) {
            // Only select and order are reserved, so limit, offset or any other PostgREST
            // parameter is taken as a column name and answered with 400, though PostgREST accepts
            // limit and offset.
            if (column in reserved) continue
            if (column !in columns) return null to pgError(400, "42703", "column $table.$column does not exist")
            val op = condition.substringBefore('.')
            val value = condition.substringAfter('.', "")
            // Only the eq operator is understood, compared as text, so PostgREST operators such as
            // neq, gt or in get a 400 here.
            result = when (op) {
                "eq" -> result.filter { it.opt(column)?.toString() == value }
                else -> return null to pgError(400, "PGRST100", "failed to parse filter ($condition)")
            }
        }
        return result to null
    }

    private fun mediaRows(params: Map<String, String>): Reply {
        var rows = titles.map { mediaRow(it) }
        val (filtered, error) = filterRows(rows, params, "media", MEDIA_COLUMNS)
        if (error != null) return error
        rows = filtered!!
        params["order"]?.takeIf { it.isNotBlank() }?.let { order ->
            var comparator: Comparator<JSONObject>? = null
            for (term in order.split(',').reversed()) {
                val parts = term.trim().split('.')
                val column = parts[0]
                if (column !in MEDIA_COLUMNS) return pgError(400, "42703", "column media.$column does not exist")
                // Only desc is read from an order term; PostgREST's nullsfirst and nullslast
                // modifiers are ignored.
                val desc = "desc" in parts.drop(1)
                val one = Comparator<JSONObject> { a, b -> compareValues(a.opt(column), b.opt(column), desc) }
                comparator = comparator?.let { one.then(it) } ?: one
            }
            rows = rows.sortedWith(comparator!!)
        }
        val select = params["select"]?.trim().takeUnless { it.isNullOrEmpty() } ?: "*"
        val out = JSONArray()
        if (select == "*") {
            rows.forEach { out.put(it) }
        } else {
            // Only a flat list of column names is accepted, so PostgREST's renames, casts and
            // embedded resources fail the column check with 400.
            val wanted = select.split(',').map { it.trim() }
            wanted.firstOrNull { it !in MEDIA_COLUMNS }?.let { return pgError(400, "42703", "column media.$it does not exist") }
            rows.forEach { row -> out.put(JSONObject().apply { wanted.forEach { put(it, row.opt(it)) } }) }
        }
        return json(200, out)
    }

    /** Numbers compare as numbers, everything else as text; nulls come last either way. */
    private fun compareValues(a: Any?, b: Any?, desc: Boolean): Int {
        val aNull = a == null || a == JSONObject.NULL
        val bNull = b == null || b == JSONObject.NULL
        // Nulls sort last even for desc, whereas PostgreSQL puts nulls first in a descending order
        // by default.
        if (aNull || bNull) return if (aNull && bNull) 0 else if (aNull) 1 else -1
        val c = if (a is Number && b is Number) a.toDouble().compareTo(b.toDouble()) else a.toString().compareTo(b.toString())
        return if (desc) -c else c
    }

    private fun watchlistJson() = watchlist.map { (user, media) -> JSONObject().put("user_id", user).put("media_id", media) }

    private fun watchlistInsert(body: String): Reply {
        val parsed = runCatching {
            val trimmed = body.trim()
            if (trimmed.startsWith("[")) JSONArray(trimmed).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            else listOf(JSONObject(trimmed))
        }.getOrElse { return pgError(400, "PGRST102", "Empty or invalid json") }
        val rows = parsed.map { row ->
            row.keys().asSequence().firstOrNull { it !in WATCHLIST_COLUMNS }?.let {
                return pgError(400, "PGRST204", "Could not find the '$it' column of 'watchlist' in the schema cache")
            }
            val user = row.optString("user_id").takeIf { it.isNotBlank() }
            val media = row.optString("media_id").takeIf { it.isNotBlank() }
            if (user == null || media == null) {
                return pgError(400, "23502", "null value in column \"${if (user == null) "user_id" else "media_id"}\" of relation \"watchlist\" violates not-null constraint")
            }
            user to media
        }
        synchronized(watchlist) {
            rows.firstOrNull { it in watchlist }?.let {
                return pgError(409, "23505", "duplicate key value violates unique constraint \"watchlist_user_id_media_id_key\"")
            }
            watchlist.addAll(rows)
        }
        // The reply is always 201 with no body, because the Prefer: return=representation header,
        // which makes PostgREST return the inserted rows, is not read.
        return Reply(201, null)
    }

    private fun watchlistDelete(params: Map<String, String>): Reply {
        if (params.keys.none { it !in reserved }) {
            return pgError(400, "21000", "DELETE requires a WHERE clause")
        }
        val (rows, error) = filterRows(watchlistJson(), params, "watchlist", WATCHLIST_COLUMNS)
        if (error != null) return error
        val doomed = rows!!.map { it.getString("user_id") to it.getString("media_id") }.toSet()
        synchronized(watchlist) { watchlist.removeAll(doomed) }
        return Reply(204, null)
    }

    companion object {
        const val DEFAULT_KEY = "local-catalog-key"
        const val PAGE_SIZE = 20
        private const val STORE_PASSWORD = "catalog-stub"
        private val SORT_FIELDS = setOf(
            "popularity", "vote_average", "vote_count", "primary_release_date", "release_date",
            "first_air_date", "title", "original_title", "name", "original_name"
        )
        private val MEDIA_COLUMNS = setOf(
            "id", "tmdb_id", "title", "type", "poster_url", "backdrop_url", "rating",
            "release_year", "genre", "description", "custom_embeds"
        )
        private val WATCHLIST_COLUMNS = setOf("user_id", "media_id", "created_at")

        /** TMDB's genre names for movie and TV genre ids. */
        private val GENRE_NAMES = mapOf(
            28 to "Action", 12 to "Adventure", 16 to "Animation", 35 to "Comedy", 80 to "Crime",
            99 to "Documentary", 18 to "Drama", 10751 to "Family", 14 to "Fantasy", 36 to "History",
            27 to "Horror", 10402 to "Music", 9648 to "Mystery", 10749 to "Romance",
            878 to "Science Fiction", 10770 to "TV Movie", 53 to "Thriller", 10752 to "War",
            37 to "Western", 10759 to "Action & Adventure", 10762 to "Kids", 10763 to "News",
            10764 to "Reality", 10765 to "Sci-Fi & Fantasy", 10766 to "Soap", 10767 to "Talk",
            10768 to "War & Politics"
        )

        /** stubs/catalog/titles.json of the project the JVM runs in. */
        fun defaultDataFile(): File = File("stubs/catalog/titles.json").absoluteFile

        @Volatile
        private var sslContext: SSLContext? = null

        private fun certDir(): File =
            File(System.getProperty("globalflix.stub.certs") ?: "target/stub-certs").absoluteFile

        private fun keytool(vararg args: String) {
            val exe = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(listOf(exe) + args).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
            check(process.waitFor() == 0) { "keytool ${args.firstOrNull()} failed: $output" }
        }

        private fun loadStore(file: File): KeyStore =
            KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, STORE_PASSWORD.toCharArray()) } }

        /**
         * Makes (or reuses) a self-signed certificate for localhost under target/stub-certs/, makes
         * this JVM's TLS clients trust it, and returns the server-side SSLContext. Clients read
         * javax.net.ssl.trustStore when their trust managers are created, so this must run before
         * the app builds its HTTP clients; [start] calls it too.
         */
        @Synchronized
        fun trustLocalCertificate(): SSLContext {
            sslContext?.let { return it }
            val dir = certDir().apply { mkdirs() }
            val keyFile = File(dir, "catalog-localhost.p12")
            val trustFile = File(dir, "catalog-truststore.p12")
            val fresh = keyFile.isFile && runCatching {
                val cert = loadStore(keyFile).getCertificate("catalog") as X509Certificate
                cert.checkValidity(Date(System.currentTimeMillis() + 24L * 3600 * 1000))
            }.isSuccess
            if (!fresh) {
                val temp = File(dir, "catalog-localhost.p12.${ProcessHandle.current().pid()}.tmp").apply { delete() }
                keytool(
                    "-genkeypair", "-alias", "catalog", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", temp.path, "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD
                )
                check(temp.renameTo(keyFile) || (temp.copyTo(keyFile, overwrite = true).exists() && temp.delete()))
                trustFile.delete()
            }
            if (!trustFile.isFile || trustFile.lastModified() < keyFile.lastModified()) {
                // Export the certificate and import it as a trusted entry of a separate store.
                val pid = ProcessHandle.current().pid()
                val cer = File(dir, "catalog-localhost.$pid.cer").apply { delete() }
                val temp = File(dir, "catalog-truststore.p12.$pid.tmp").apply { delete() }
                keytool("-exportcert", "-alias", "catalog", "-keystore", keyFile.path, "-storetype", "PKCS12",
                    "-storepass", STORE_PASSWORD, "-file", cer.path)
                keytool("-importcert", "-noprompt", "-alias", "catalog-localhost", "-file", cer.path,
                    "-keystore", temp.path, "-storetype", "PKCS12", "-storepass", STORE_PASSWORD)
                // Keep the JDK's public CAs trusted as well, since the trust store replaces cacerts.
                val cacerts = File(System.getProperty("java.home"), "lib/security/cacerts")
                if (cacerts.isFile) runCatching {
                    val store = loadStore(temp)
                    val jdk = KeyStore.getInstance(cacerts, null as CharArray?)
                    jdk.aliases().toList().forEach { alias ->
                        if (jdk.isCertificateEntry(alias)) store.setCertificateEntry("jdk-$alias", jdk.getCertificate(alias))
                    }
                    temp.outputStream().use { store.store(it, STORE_PASSWORD.toCharArray()) }
                }
                cer.delete()
                check(temp.renameTo(trustFile) || (temp.copyTo(trustFile, overwrite = true).exists() && temp.delete()))
            }
            System.setProperty("javax.net.ssl.trustStore", trustFile.path)
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")

            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(loadStore(keyFile), STORE_PASSWORD.toCharArray())
            // The first provider's TLS: under Robolectric that is Conscrypt, whose presence breaks
            // SunJSSE's named-group setup, so SunJSSE must not be asked for an engine there.
            val context = SSLContext.getInstance("TLS")
            context.init(kmf.keyManagers, null, null)
            return context.also { sslContext = it }
        }

        private fun loadTitles(file: File): List<Title> {
            val array = JSONArray(file.readText())
            return (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                val isTv = o.optString("media_type") == "tv"
                val seasons = o.optJSONArray("seasons")?.let { a ->
                    (0 until a.length()).map { j ->
                        val s = a.getJSONObject(j)
                        val eps = s.optJSONArray("episodes") ?: JSONArray()
                        Season(
                            number = s.getInt("season_number"),
                            name = s.optString("name", "Season ${s.getInt("season_number")}"),
                            episodes = (0 until eps.length()).map { eps.getString(it) }
                        )
                    }
                }.orEmpty()
                val genres = o.optJSONArray("genre_ids") ?: JSONArray()
                Title(
                    id = o.getLong("id"),
                    isTv = isTv,
                    name = if (isTv) o.getString("name") else o.getString("title"),
                    overview = o.optString("overview"),
                    date = if (isTv) o.optString("first_air_date") else o.optString("release_date"),
                    voteAverage = o.optDouble("vote_average", 0.0),
                    voteCount = o.optInt("vote_count", 0),
                    popularity = o.optDouble("popularity", 0.0),
                    genreIds = (0 until genres.length()).map { genres.getInt(it) },
                    posterPath = o.optString("poster_path").takeIf { it.isNotBlank() },
                    backdropPath = o.optString("backdrop_path").takeIf { it.isNotBlank() },
                    seasons = seasons,
                    customEmbeds = o.optJSONArray("custom_embeds") ?: JSONArray(),
                )
            }
        }
    }
}
