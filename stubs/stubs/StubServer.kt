// Stands in for the servers the app reaches by URL: the homeserver's createRoom, pushers/set,
// keys/query and room state endpoints and the app's account service (invite registration, push
// registry), as one HTTP server on 127.0.0.1 over the in-memory Homeserver state. Runs and tests
// call start().
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.ClientException

object StubServer {
    private var server: HttpServer? = null
    private val failedRegistrations = ArrayDeque<Long>()

    /**
     * Starts the HTTP front once (a free port), installs the AndroidKeyStore stand-in and points the
     * app at it through the system properties garsanor.homeserver and garsanor.account-service.
     * Returns the base URL.
     */
    @Synchronized
    fun start(): String {
        AndroidKeyStoreStub.install()
        val http = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/") { exchange -> handle(exchange) }
            it.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
            it.start()
            server = it
        }
        val base = "http://127.0.0.1:${http.address.port}"
        Homeserver.baseUrl = base
        System.setProperty("garsanor.homeserver", base)
        System.setProperty("garsanor.account-service", base)
        return base
    }

    /**
     * Forgets every account, room, invite and pusher, and detaches the clients of earlier tests (a
     * fresh server: Robolectric keeps this state between tests of one sandbox).
     */
    fun reset() {
        Homeserver.reset()
        synchronized(failedRegistrations) { failedRegistrations.clear() }
    }

    /** While false the homeserver and account service are unreachable (requests fail, sync goes offline). */
    var reachable: Boolean
        get() = Homeserver.up
        set(value) { Homeserver.up = value; Homeserver.changed() }

    /** Creates an account as the server's admin would; returns its user id (@name:localhost). */
    fun createAccount(username: String, password: String, displayName: String? = null): String = Homeserver.op {
        register(username, password).also { userId -> displayName?.let { account(userId).displayName = it } }
    }

    /** Issues a one-use invitation code, as the account service hands them to its users. */
    fun mintInvite(): String = Homeserver.op { token(32).also { invites[it] = false } }

    /** The pushers the homeserver holds for a user (what pushers/set stored), as JSON objects. */
    fun pushers(userId: String): List<JSONObject> = Homeserver.op { pushers.values.filter { it.optString("user_id") == userId } }

    /** The push registry's subscriptions by pushkey (what /api/push/register stored). */
    fun pushRegistrations(): Map<String, JSONObject> = Homeserver.op { pushRegistry.toMap() }

    private fun handle(exchange: HttpExchange) {
        val (status, body, headers) = try {
            if (!Homeserver.up) Triple(503, JSONObject().put("errcode", "M_UNAVAILABLE"), emptyMap())
            else route(exchange)
        } catch (error: ClientException.MatrixApi) {
            val code = when (error.code) { "M_UNKNOWN_TOKEN", "M_MISSING_TOKEN" -> 401; "M_NOT_FOUND" -> 404; "M_FORBIDDEN" -> 403; else -> 400 }
            Triple(code, JSONObject().put("errcode", error.code).put("error", error.msg), emptyMap<String, String>())
        } catch (error: Exception) {
            Triple(400, JSONObject().put("errcode", "M_BAD_JSON").put("error", error.message), emptyMap<String, String>())
        }
        val bytes = body.toString().toByteArray()
        headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Triple<Int, JSONObject, Map<String, String>> {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val text = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        val json = if (text.isBlank()) JSONObject() else JSONObject(text)
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        fun ok(body: JSONObject = JSONObject()) = Triple(200, body, emptyMap<String, String>())
        val segments = exchange.requestURI.rawPath.split("/").map { java.net.URLDecoder.decode(it, "UTF-8") }
        if (segments.size in 8..9 && path.startsWith("/_matrix/client/v3/rooms/") && segments[6] == "state") {
            return Homeserver.op { roomState(auth(token).first.userId, method, segments[5], segments[7], segments.getOrElse(8) { "" }, json) }
        }
        return when ("$method $path") {
            "POST /_matrix/client/v3/createRoom" -> Homeserver.op {
                ok(JSONObject().put("room_id", createRoom(auth(token).first.userId, json)))
            }
            "POST /_matrix/client/v3/keys/query" -> Homeserver.op {
                auth(token)
                val query = json.getJSONObject("device_keys")
                val result = JSONObject()
                query.keys().forEach { userId ->
                    val wanted = query.getJSONArray(userId).let { array -> (0 until array.length()).map { array.getString(it) } }
                    val devices = JSONObject()
                    accounts[userId]?.devices?.values?.filter { wanted.isEmpty() || it.id in wanted }?.forEach { device ->
                        devices.put(device.id, JSONObject().put("user_id", userId).put("device_id", device.id)
                            .put("keys", JSONObject().put("ed25519:${device.id}", device.ed25519)))
                    }
                    result.put(userId, devices)
                }
                ok(JSONObject().put("device_keys", result))
            }
            "POST /_matrix/client/v3/pushers/set" -> Homeserver.op {
                val userId = auth(token).first.userId
                val key = "$userId|${json.getString("app_id")}|${json.getString("pushkey")}"
                if (json.isNull("kind")) pushers.remove(key) else pushers[key] = json.put("user_id", userId)
                ok()
            }
            "GET /api/push/config" -> ok(JSONObject().put("enabled", true).put("publicKey", Homeserver.pushPublicKey))
            "POST /api/push/register", "POST /api/push/unregister" -> Homeserver.op {
                val userId = auth(token).first.userId
                val pushkey = json.getString("pushkey")
                if (path.endsWith("/register")) {
                    pushRegistry[pushkey] = JSONObject().put("user_id", userId).put("app_id", json.getString("app_id"))
                        .put("subscription", json.getJSONObject("subscription"))
                } else if (pushRegistry[pushkey]?.optString("user_id") == userId) {
                    pushRegistry.remove(pushkey)
                }
                ok()
            }
            "POST /api/register" -> register(json.optString("invite"), json.optString("username"), json.optString("password"))
            else -> Triple(404, JSONObject().put("errcode", "M_UNRECOGNIZED").put("error", "Unrecognized request"), emptyMap())
        }
    }

    /** GET or PUT /rooms/{roomId}/state/{eventType}/{stateKey}: members read, power levels decide writes. */
    private fun Homeserver.roomState(userId: String, method: String, roomId: String, type: String, key: String, body: JSONObject): Triple<Int, JSONObject, Map<String, String>> {
        val room = room(roomId)
        if (room.membership(userId) != "join") fail(org.matrix.rustcomponents.sdk.ErrorKind.Forbidden, "M_FORBIDDEN", "Not a member of $roomId")
        return when (method) {
            "GET" -> Triple(200, room.stateContent(type, key) ?: fail(org.matrix.rustcomponents.sdk.ErrorKind.NotFound, "M_NOT_FOUND", "Event not found"), emptyMap())
            "PUT" -> Triple(200, JSONObject().put("event_id", send(userId, null, roomId, type, body, key)), emptyMap())
            else -> Triple(405, JSONObject().put("errcode", "M_UNRECOGNIZED"), emptyMap())
        }
    }

    /**
     * Invitation registration: 400 invalid_request (bad username) / weak_password, 403
     * invite_invalid / invite_used, 409 username_taken, 429 rate_limited with Retry-After after five
     * failed invites in a minute; 200 {"user_id","account_code":"created"}.
     */
    private fun register(invite: String, username: String, password: String): Triple<Int, JSONObject, Map<String, String>> {
        fun answer(status: Int, code: String, message: String, headers: Map<String, String> = emptyMap()) =
            Triple(status, JSONObject().put("account_code", code).put("error", message), headers)
        val now = System.currentTimeMillis()
        synchronized(failedRegistrations) {
            while (failedRegistrations.isNotEmpty() && failedRegistrations.first() < now - 60_000) failedRegistrations.removeFirst()
            if (failedRegistrations.size >= 5) {
                val retryAfter = ((failedRegistrations.first() + 60_000 - now) / 1000 + 1).toString()
                return answer(429, "rate_limited", "Too many attempts", mapOf("Retry-After" to retryAfter))
            }
        }
        return Homeserver.op {
            when {
                !Regex("[A-Za-z0-9_-]{32,64}").matches(invite) || invites[invite] == null -> {
                    synchronized(failedRegistrations) { failedRegistrations.addLast(now) }
                    answer(403, "invite_invalid", "Unknown invitation")
                }
                invites[invite] == true -> answer(403, "invite_used", "Invitation already used")
                !Regex("[a-z0-9._=-]{3,24}").matches(username.lowercase()) -> answer(400, "invalid_request", "Invalid username")
                password.length < 8 -> answer(400, "weak_password", "Password too short")
                userId(username) in accounts -> answer(409, "username_taken", "Username taken")
                else -> {
                    invites[invite] = true
                    Triple(200, JSONObject().put("user_id", register(username, password)).put("account_code", "created"), emptyMap())
                }
            }
        }
    }
}
