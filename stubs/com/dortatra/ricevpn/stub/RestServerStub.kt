// Stand-in for the app's REST server (the Retrofit interfaces in data/api): a small HTTP server on
// this machine's loopback, seeded from stubs/rest-server-data.json (servers, tags, packages,
// promotions, the IP table, the servers' places, social accounts, QR sessions), keeping users,
// tokens, favourites, one-time codes and receipts in memory. The one-time codes it issues are
// printed in its log.
package com.dortatra.ricevpn.stub

import com.android.billingclient.api.BillingClient
import com.dortatra.ricevpn.core.di.NetworkModule
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors

class RestServerStub(dataFile: File = File(System.getProperty(DATA_PROPERTY) ?: "stubs/rest-server-data.json")) {

    private class HttpError(val code: Int, message: String) : Exception(message)

    private val gson = Gson()
    private val data: JsonObject = JsonParser().parse(dataFile.readText()).asJsonObject
    private val servers: List<JsonObject> = data.getAsJsonArray("servers").map { it.asJsonObject }
    private val qrSessions: Map<String, JsonObject> =
        data.getAsJsonArray("qrSessions").associate { it.asJsonObject["sessionId"].asString to it.asJsonObject }
    private val users = LinkedHashMap<String, JsonObject>()
    private val tokens = HashMap<String, String>()
    private val favorites = HashMap<String, LinkedHashSet<String>>()
    private val otps = HashMap<String, Triple<String, String, String>>()
    private val receipts = ArrayList<JsonObject>()
    private val random = SecureRandom()
    private lateinit var http: HttpServer

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}/"

    /** Listens on a free loopback port and points the app's base URL setting at it. */
    fun start(): RestServerStub {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        http.executor = Executors.newFixedThreadPool(2) { r -> Thread(r, "rest-stub").apply { isDaemon = true } }
        http.start()
        System.setProperty(NetworkModule.BASE_URL_PROPERTY, baseUrl)
        log("listening on $baseUrl")
        return this
    }

    fun stop() = http.stop(0)

    /** The code sent for a one-time-code id, as its log shows it. */
    @Synchronized
    fun issuedCode(otpId: String): String? = otps[otpId]?.third

    private fun handle(exchange: HttpExchange) {
        val (code, body) = try {
            200 to envelope(route(exchange), "OK", 1)
        } catch (e: HttpError) {
            e.code to envelope(JsonNull.INSTANCE, e.message, 0)
        }
        log("${exchange.requestMethod} ${exchange.requestURI} -> $code")
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JsonElement {
        val path = ex.requestURI.path.trimEnd('/')
        val query = decodeForm(ex.requestURI.rawQuery)
        val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val form = if (ex.requestHeaders.getFirst("Content-Type")?.contains("json") == true) emptyMap() else decodeForm(raw)
        val user by lazy { authUser(ex) }
        return when ("${ex.requestMethod} $path") {
            "POST /user/v2/auth/anonymousUser" -> {
                val deviceId = form.need("deviceId")
                val found = users.values.firstOrNull { it["deviceId"]?.asString == deviceId && it["isAnonymous"].asBoolean }
                auth(found ?: newUser(null, deviceId))
            }
            "POST /user/v2/auth/social" -> {
                val email = data.getAsJsonObject("socialAccounts")["${form.need("type")}:${form.need("token")}"]?.asString
                    ?: throw HttpError(401, "Invalid social sign-in token")
                auth(userByEmail(email, form.need("deviceId")))
            }
            "POST /user/v2/auth/otp/send" -> {
                val email = form.need("email")
                if (!EMAIL.matches(email)) throw HttpError(400, "Invalid email")
                val id = UUID.randomUUID().toString()
                val otp = (random.nextInt(900000) + 100000).toString()
                otps[id] = Triple(email, form.need("deviceId"), otp)
                log("one-time code for $email: $otp")
                obj("email" to email, "id" to id)
            }
            "POST /user/v2/auth/otp/verify" -> {
                val pending = otps[form.need("id")]
                if (pending == null || pending.first != form.need("email") || pending.third != form.need("code")) {
                    throw HttpError(400, "Invalid code")
                }
                otps.remove(form.need("id"))
                auth(userByEmail(pending.first, form.need("deviceId")))
            }
            "POST /user/v3/qrcode/verify" -> {
                user
                val session = qrSessions[form.need("sessionId")] ?: throw HttpError(404, "Unknown QR code")
                session.addProperty("status", "scanned")
                session
            }
            "POST /user/v3/qrcode/login" -> {
                if (user["isAnonymous"].asBoolean) throw HttpError(403, "Sign in first")
                val session = qrSessions[form.need("sessionId")] ?: throw HttpError(404, "Unknown QR code")
                if (session["status"]?.asString != "scanned") throw HttpError(409, "Scan the QR code first")
                session.addProperty("status", "confirmed")
                session.addProperty("userId", user["id"].asString)
                session
            }
            "GET /user/v3/profile" -> obj("user" to user)
            "DELETE /user/v2/delete" -> {
                val id = user["id"].asString
                users.remove(id)
                favorites.remove(id)
                tokens.values.removeAll { it == id }
                JsonNull.INSTANCE
            }
            "POST /user/v3/packages" -> obj(
                "iap" to byPlatform(data.getAsJsonArray("packages"), form.need("os")),
                "ikamePurchase" to data["ikamePurchase"],
                "promotion" to byPlatform(data.getAsJsonArray("promotions"), form.need("os")),
            )
            "GET /promotion/v2/get" -> byPlatform(data.getAsJsonArray("promotions"), query.need("platform"))
            "GET /user/v3/tags" -> { user; data.getAsJsonArray("tags") }
            "GET /user/v3/server" -> page(query, user, servers.filter { s ->
                !s["staticIp"].asBoolean &&
                    (query["category"] == null || s["category"].asString == query["category"]) &&
                    (query["tag"] == null || s.getAsJsonArray("tags").any { it.asString == query["tag"] })
            })
            "GET /user/v3/server/staticip" -> page(query, user, servers.filter { it["staticIp"].asBoolean })
            "GET /user/v3/server/favorite" -> {
                val ids = favorites[user["id"].asString].orEmpty()
                page(query, user, ids.mapNotNull { id -> servers.firstOrNull { it["id"].asString == id } })
            }
            "POST /user/v4/server/best" -> {
                val country = form["ip"]?.let { lookUp(it)["countryCode"]?.asString }
                val best = servers.filter { !it["staticIp"].asBoolean }
                    .sortedWith(compareBy({ it["countryCode"].asString != country }, { it["load"].asInt }))
                JsonArray().apply { best.take(BEST_COUNT).forEach { add(forUser(it, user)) } }
            }
            "POST /user/v4/ip" -> {
                user
                val asked = JsonParser().parse(raw.ifEmpty { "{}" }).asJsonObject["ip"]?.asString.orEmpty()
                val ip = asked.ifEmpty { ex.remoteAddress.address.hostAddress }
                JsonArray().apply {
                    add(lookUp(ip))
                }
            }
            "POST /payment/v2/addReceipt" -> {
                val product = form.need("subscriptionId")
                val known = (data.getAsJsonArray("packages") + data.getAsJsonArray("promotions"))
                    .any { it.asJsonObject["packageId"].asString == product }
                if (!known || !BillingClient.issued(form.need("purchaseToken"), product)) throw HttpError(400, "Unknown purchase")
                receipts.add(obj("userId" to user["id"].asString, "type" to form.need("type"),
                    "packageName" to form.need("packageName"), "subscriptionId" to product,
                    "purchaseToken" to form.need("purchaseToken")))
                user.addProperty("isPremium", true)
                user
            }
            else -> {
                val favorite = FAVORITE.matchEntire(path)
                val id = favorite?.groupValues?.get(2) ?: throw HttpError(404, "No such call: ${ex.requestMethod} $path")
                if (servers.none { it["id"].asString == id }) throw HttpError(404, "Unknown server")
                val mine = favorites.getOrPut(user["id"].asString) { LinkedHashSet() }
                when ("${ex.requestMethod} ${favorite.groupValues[1]}") {
                    "POST addToFavorites" -> mine.add(id)
                    "DELETE removeFromFavorites" -> mine.remove(id)
                    else -> throw HttpError(405, "Method not allowed")
                }
                JsonNull.INSTANCE
            }
        }
    }

    private fun authUser(ex: HttpExchange): JsonObject {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return tokens[token]?.let { users[it] } ?: throw HttpError(401, "Unauthorized")
    }

    private fun auth(user: JsonObject): JsonObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = user["id"].asString
        return obj("token" to token, "user" to user)
    }

    private fun newUser(email: String?, deviceId: String): JsonObject {
        val user = obj("id" to UUID.randomUUID().toString(), "email" to email, "isAnonymous" to (email == null),
            "isPremium" to false, "deviceId" to deviceId)
        users[user["id"].asString] = user
        return user
    }

    private fun userByEmail(email: String, deviceId: String) =
        users.values.firstOrNull { it["email"]?.takeIf { e -> !e.isJsonNull }?.asString == email } ?: newUser(email, deviceId)

    /**
     * The data file's entry for the address (the loopback), else the record of the server at it with its place's
     * region code, coordinates, time zone and postal code, else a failure.
     */
    private fun lookUp(ip: String): JsonObject = data.getAsJsonObject("ipLookup")[ip]?.asJsonObject
        ?: servers.firstOrNull { it["ipAddress"].asString == ip }?.let {
            obj("status" to "success", "query" to ip, "country" to it["country"], "countryCode" to it["countryCode"],
                "regionName" to it["state"], "city" to it["state"], "org" to it["name"], "isp" to it["name"], "as" to "")
                .apply {
                    data.getAsJsonObject("places").getAsJsonObject(it["state"].asString).entrySet().forEach { (k, v) -> add(k, v) }
                }
        } ?: obj("status" to "fail", "query" to ip)

    private fun forUser(server: JsonObject, user: JsonObject): JsonObject = server.deepCopy().apply {
        addProperty("isFavorite", favorites[user["id"].asString].orEmpty().contains(server["id"].asString))
    }

    /** One page (page from 1, limit a page) of the servers whose name, country or state holds the keyword. */
    private fun page(query: Map<String, String>, user: JsonObject, list: List<JsonObject>): JsonArray {
        val keyword = query["keyword"].orEmpty().lowercase()
        val limit = query.need("limit").toInt()
        val from = (query.need("page").toInt() - 1) * limit
        val hits = list.filter { s -> listOf("name", "country", "state").any { s[it].asString.lowercase().contains(keyword) } }
        return JsonArray().apply { hits.drop(from).take(limit).forEach { add(forUser(it, user)) } }
    }

    private fun byPlatform(items: JsonArray, platform: String) =
        JsonArray().apply { items.filter { it.asJsonObject["platform"].asString == platform }.forEach { add(it) } }

    private fun envelope(payload: JsonElement, message: String?, success: Int) =
        obj("data" to payload, "message" to message, "success" to success)

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        pairs.forEach { (k, v) -> add(k, if (v is JsonElement) v else gson.toJsonTree(v)) }
    }

    private fun decodeForm(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun Map<String, String>.need(key: String) = this[key] ?: throw HttpError(400, "Missing $key")

    private fun log(line: String) = println("[rest-stub] $line")

    companion object {
        const val DATA_PROPERTY = "ricevpn.stub.data"
        private const val BEST_COUNT = 10
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val FAVORITE = Regex("/user/v2/(addToFavorites|removeFromFavorites)/([^/]+)")

        @Volatile
        private var shared: RestServerStub? = null

        /** The one stand-in of this process, started on first use (tests and the start command). */
        @JvmStatic
        @Synchronized
        fun startShared(): RestServerStub = shared ?: RestServerStub().start().also { shared = it }
    }
}
