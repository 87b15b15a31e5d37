// A stand-in for the quiz site's "Flagship" app API (the app's https://<host>/api/flagship/ endpoints).
// It is NOT the real server: it keeps players, issued login cookies (sporids), its product catalog,
// quiz URLs, dev servers and everything it receives in memory, and computes every answer from the
// request and that state. Tests and the starter drive it through FlagshipServer (start/stop/reset/
// issueSporid) and read what the app sent through its read-only views.
package com.zallato.geneva.stubs

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.TreeMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** A player as the server stores it; [themeName] is "theme-dark" or "theme-light". */
data class Player(
    val id: String, val dailyStreak: Int, val playsToday: Int, val unreadCount: Int, val themeName: String,
    val hasActiveMembership: Boolean, val userIconURL: String, val userFlairURL: String,
)

data class RemoteLogEntry(val line: Int, val function: String, val level: String, val message: String, val filename: String)

data class FcmRegistration(val token: String, val status: String)

/** One product of a userProducts post (its pricing as the app's store reported it). */
data class PostedProduct(
    val productIdentifier: String, val price: String, val localizedPrice: String, val localizedTitle: String,
    val localizedDescription: String, val subscriptionPeriod: String, val offerId: String, val offerTags: String,
)

/** One deliverPurchase call; [delivered] tells whether the server accepted it. */
data class Delivery(val orderId: String, val productIds: List<String>, val purchaseToken: String, val purchaseTime: Long, val delivered: Boolean)

/** [headers] looks names up case-insensitively; [query] is the decoded query string ("" if none). */
data class RecordedRequest(val method: String, val path: String, val query: String, val headers: Map<String, String>, val cookies: Map<String, String>)

private class BadRequest(message: String) : Exception(message)

private class Reply(val status: Int, val body: Any? = null)

object FlagshipServer {
    const val HOST = "www.trivia-host.example"
    private const val BASE_PATH = "/api/flagship/"
    private const val KEY_ALIAS = "flagship"

    /** The products it sells, the dev servers it knows and the quizzes it draws from. */
    val catalog = listOf("com.zallato.geneva.orange.monthly", "com.zallato.geneva.hints.pack10")
    val devServers = listOf("dev.trivia-host.example")
    val quizUrls = listOf(
        "world-capitals", "periodic-table", "us-presidents", "countries-of-europe",
        "famous-painters", "olympic-host-cities", "roman-emperors", "largest-lakes",
    ).map { "https://$HOST/games/$it" }
    private val ENDPOINTS = mapOf(
        "ping" to "GET", "randomGameUrls" to "GET", "login" to "GET", "fcm" to "POST", "log" to "POST",
        "activeProductIDs" to "GET", "userProducts" to "POST", "deliverPurchase" to "POST", "activeDevServers" to "GET",
    )
    private val FCM_STATUSES = setOf("authorized", "denied", "notDetermined")

    private val lock = Any()
    private val gson = Gson()
    private val random = SecureRandom()
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null
    private var nextPlayerId = 100_001L // never reset, so a stale cookie can't name a new player

    private val playerMap = mutableMapOf<String, Player>()
    private val sporidMap = mutableMapOf<String, String>()
    private val logList = mutableListOf<RemoteLogEntry>()
    private val fcmMap = mutableMapOf<String, FcmRegistration>()
    private val pricingMap = mutableMapOf<String, List<PostedProduct>>()
    private val deliveryMap = mutableMapOf<String, MutableList<Delivery>>()
    private val requestList = mutableListOf<RecordedRequest>()

    // ---- control ----

    /** Serves https://127.0.0.1:443 with the key "flagship" from the JVM's trust store; does nothing if already serving. */
    fun start(): Unit = synchronized(lock) {
        if (server != null) return
        val tls = HttpsConfigurator(sslContext())
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "flagship-stub").apply { isDaemon = true } }
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0)
        https.httpsConfigurator = tls
        https.createContext("/") { exchange -> handle(exchange) }
        https.executor = pool
        https.start()
        server = https
        executor = pool
    }

    /** Stops serving (calls then fail to connect); the state is kept for the next [start]. */
    fun stop(): Unit = synchronized(lock) {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Forgets players, sporids and everything received. */
    fun reset(): Unit = synchronized(lock) {
        listOf(playerMap, sporidMap, fcmMap, pricingMap, deliveryMap).forEach { it.clear() }
        listOf(logList, requestList).forEach { it.clear() }
    }

    /** Creates a new player and returns a login cookie for it, "<playerID>:<16 lower-case hex chars>". */
    fun issueSporid(
        dailyStreak: Int = 3,
        playsToday: Int = 1,
        unreadCount: Int = 0,
        themeName: String = "theme-light",
        hasActiveMembership: Boolean = false,
        userIconURL: String = "",
        userFlairURL: String = "",
    ): String = synchronized(lock) {
        val id = (nextPlayerId++).toString()
        playerMap[id] = Player(id, dailyStreak, playsToday, unreadCount, themeName, hasActiveMembership, userIconURL, userFlairURL)
        val secret = ByteArray(8).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        "$id:$secret".also { sporidMap[it] = id }
    }

    // ---- read-only views (copies) ----

    val logs: List<RemoteLogEntry> get() = synchronized(lock) { logList.toList() }
    val fcmRegistrations: Map<String, FcmRegistration> get() = synchronized(lock) { fcmMap.toMap() }
    val pricing: Map<String, List<PostedProduct>> get() = synchronized(lock) { pricingMap.toMap() }
    val deliveries: Map<String, List<Delivery>> get() = synchronized(lock) { deliveryMap.mapValues { it.value.toList() } }
    val requests: List<RecordedRequest> get() = synchronized(lock) { requestList.toList() }

    // ---- HTTP ----

    private fun sslContext(): SSLContext {
        val path = System.getProperty("javax.net.ssl.trustStore") ?: error("javax.net.ssl.trustStore is not set")
        val password = System.getProperty("javax.net.ssl.trustStorePassword").orEmpty().toCharArray()
        val source = KeyStore.getInstance("PKCS12").apply { FileInputStream(path).use { load(it, password) } }
        val key = source.getKey(KEY_ALIAS, password) ?: error("no key '$KEY_ALIAS' in $path")
        val onlyOurs = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry(KEY_ALIAS, key, password, source.getCertificateChain(KEY_ALIAS))
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(onlyOurs, password) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    private fun handle(exchange: HttpExchange) = exchange.use {
        val reply = try {
            answer(exchange)
        } catch (e: BadRequest) {
            Reply(400, failure(e.message.orEmpty()))
        } catch (e: Exception) {
            Reply(500, failure(e.toString()))
        }
        val bytes = reply.body?.let { gson.toJson(it).toByteArray(Charsets.UTF_8) }
        if (bytes == null) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.responseHeaders["Content-Type"] = "application/json; charset=utf-8"
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    private fun answer(exchange: HttpExchange): Reply {
        val uri = exchange.requestURI
        val method = exchange.requestMethod
        val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        exchange.requestHeaders.forEach { (name, values) -> headers[name] = values.joinToString(", ") }
        val cookies = parseCookies(exchange.requestHeaders["Cookie"].orEmpty())
        val query = parseQuery(uri.rawQuery)
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        synchronized(lock) { requestList += RecordedRequest(method, uri.path, uri.query.orEmpty(), headers, cookies) }

        val endpoint = uri.path.takeIf { it.startsWith(BASE_PATH) }?.removePrefix(BASE_PATH)
        val wanted = ENDPOINTS[endpoint] ?: return Reply(404, failure("no such endpoint ${uri.path}"))
        if (method != wanted) {
            exchange.responseHeaders["Allow"] = wanted
            return Reply(405, failure("$endpoint takes $wanted"))
        }
        return synchronized(lock) {
            val player = loggedIn(cookies)
            when (endpoint) {
                "ping" -> Reply(200, mapOf("pong" to true))
                "randomGameUrls" -> randomGameUrls(query["count"])
                "activeProductIDs" -> Reply(200, mapOf("productIDs" to catalog))
                "activeDevServers" -> Reply(200, mapOf("active_dev_servers" to devServers))
                "log" -> log(json(body))
                else -> if (player == null) Reply(401, failure("not logged in")) else when (endpoint) {
                    "login" -> Reply(200, loginResult(player))
                    "fcm" -> fcm(player, json(body))
                    "userProducts" -> userProducts(player, json(body))
                    else -> deliverPurchase(player, json(body))
                }
            }
        }
    }

    /** The player whose issued sporid the cookies carry; a player_id cookie, if sent, must name the same player. */
    private fun loggedIn(cookies: Map<String, String>): Player? {
        val id = sporidMap[cookies["sporid"]] ?: return null
        if (cookies["player_id"].let { it != null && it != id }) return null
        return playerMap[id]
    }

    private fun loginResult(p: Player) = mapOf(
        "dailyStreak" to p.dailyStreak, "playsToday" to p.playsToday, "userFlairURL" to p.userFlairURL,
        "userIconURL" to p.userIconURL, "unreadCount" to p.unreadCount, "themeName" to p.themeName,
        "hasActiveMembership" to p.hasActiveMembership,
    )

    private fun randomGameUrls(count: String?): Reply {
        val n = count?.toIntOrNull() ?: throw BadRequest("count must be a number")
        if (n !in 1..quizUrls.size) throw BadRequest("count must be between 1 and ${quizUrls.size}")
        return Reply(200, mapOf("game_urls" to quizUrls.shuffled(random).take(n)))
    }

    private fun log(body: JsonObject): Reply {
        logList += RemoteLogEntry(
            line = (body.optLong("line") ?: 0).toInt(),
            function = body.string("function"),
            level = body.optString("level") ?: "release",
            message = body.string("message"),
            filename = body.optString("filename").orEmpty(),
        )
        return Reply(200, success())
    }

    private fun fcm(player: Player, body: JsonObject): Reply {
        val status = body.string("authorizationStatus")
        if (status !in FCM_STATUSES) throw BadRequest("unknown authorizationStatus $status")
        fcmMap[player.id] = FcmRegistration(body.string("fcmToken"), status)
        return Reply(200)
    }

    private fun userProducts(player: Player, body: JsonObject): Reply {
        val items = body.array("products").map { it.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: throw BadRequest("products must be objects") }
        pricingMap[player.id] = items.map {
            PostedProduct(
                it.string("productIdentifier"), it.string("price"), it.optString("localizedPrice").orEmpty(),
                it.optString("localizedTitle").orEmpty(), it.optString("localizedDescription").orEmpty(),
                it.optString("subscriptionPeriod").orEmpty(), it.optString("offerId").orEmpty(), it.optString("offerTags").orEmpty(),
            )
        }
        return Reply(200)
    }

    private fun deliverPurchase(player: Player, body: JsonObject): Reply {
        val orderId = body.string("orderId")
        val productIds = body.array("productIds").map { if (it.isJsonPrimitive && it.asJsonPrimitive.isString) it.asString else throw BadRequest("productIds must be strings") }
        val purchaseToken = body.string("purchaseToken")
        val purchaseTime = body.long("purchaseTime")
        val problem = when {
            orderId.isBlank() -> "missing orderId"
            productIds.isEmpty() -> "no products"
            productIds.any { it !in catalog } -> "unknown product ${productIds.first { it !in catalog }}"
            deliveryMap.values.flatten().any { it.delivered && it.orderId == orderId } -> "order already delivered"
            else -> null
        }
        deliveryMap.getOrPut(player.id) { mutableListOf() } += Delivery(orderId, productIds, purchaseToken, purchaseTime, problem == null)
        if (problem != null) return Reply(200, failure(problem))
        return Reply(200, success())
    }

    // ---- parsing helpers ----

    private fun success() = mapOf("success" to true, "error" to "")
    private fun failure(error: String) = mapOf("success" to false, "error" to error)

    private fun parseCookies(lines: List<String>): Map<String, String> =
        lines.flatMap { it.split(';') }.map { it.trim() }.filter { '=' in it }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }

    private fun json(body: String): JsonObject =
        runCatching { JsonParser.parseString(body) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
            ?: throw BadRequest("body is not a JSON object")

    private fun JsonObject.primitive(name: String, what: String, ok: (JsonPrimitive) -> Boolean): JsonPrimitive? {
        val value = get(name)?.takeUnless { it.isJsonNull } ?: return null
        return value.takeIf { it.isJsonPrimitive && ok(it.asJsonPrimitive) }?.asJsonPrimitive
            ?: throw BadRequest("field $name must be $what")
    }

    private fun JsonObject.optString(name: String) = primitive(name, "a string") { it.isString }?.asString
    private fun JsonObject.optLong(name: String) = primitive(name, "a number") { it.isNumber }?.asLong
    private fun JsonObject.string(name: String) = optString(name) ?: throw BadRequest("missing field $name")
    private fun JsonObject.long(name: String) = optLong(name) ?: throw BadRequest("missing field $name")

    private fun JsonObject.array(name: String): List<JsonElement> =
        get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.toList() ?: throw BadRequest("field $name must be an array")
}
