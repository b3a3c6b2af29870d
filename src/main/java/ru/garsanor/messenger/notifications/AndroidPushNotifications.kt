/*
 * Runs the app's UnifiedPush notifications. It keeps the user's request, status, note, endpoint,
 * pushkey and account in private SharedPreferences, and asks the account service for a public key
 * before registering with the distributor under an instance derived from the account. When the
 * distributor delivers an endpoint, it validates the endpoint, records the Web Push subscription
 * with the account service, and sets a Matrix HTTP pusher before saving everything. Registration,
 * unregistration and expired-endpoint cleanup run on the IO dispatcher, one at a time under a
 * single mutex. Incoming payloads either enqueue IncomingCallWork or post a generic message
 * notification.
 */
package ru.garsanor.messenger.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.WorkManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.Session
import org.unifiedpush.android.connector.UnifiedPush
import org.unifiedpush.android.connector.data.PushEndpoint
import ru.garsanor.messenger.R
import ru.garsanor.messenger.GarsanorApplication
import ru.garsanor.messenger.data.ServerAddresses
import ru.garsanor.messenger.data.SessionVault

/**
 * The only in-memory state is the mutex, and it is per process; everything else lives in the
 * preferences file, so it survives restarts.
 */
object AndroidPushNotifications {
    const val APP_ID = "ru.garsanor.messenger.android"
    private const val PREFERENCES = "android-unified-push"
    private const val KEY_STATUS = "status"
    private const val KEY_NOTE = "note"
    private const val KEY_REQUESTED = "requested"
    private const val KEY_ENDPOINT = "endpoint"
    private const val KEY_PUSHKEY = "pushkey"
    private const val KEY_GATEWAY = "gateway"
    private const val KEY_ACCOUNT_ID = "account-id"
    /**
     * A getter rather than a constant, so it follows ServerAddresses.accountService at each
     * access; the value is saved under KEY_GATEWAY and sent as the pusher's data url.
     */
    private val GATEWAY get() = "${ServerAddresses.accountService}/_matrix/push/v1/notify"
    private val ACCOUNT_ORIGIN get() = ServerAddresses.accountService
    private const val CHANNEL_ID = "messages"
    /**
     * Serialises registerEndpoint, unregister and removeExpiredEndpoint, so saving a new
     * registration cannot interleave with clearing or dropping the saved one.
     */
    private val registrationMutex = Mutex()

    /**
     * Falls back to "off" when nothing has been stored yet.
     */
    fun status(context: Context): String =
        preferences(context).getString(KEY_STATUS, "off") ?: "off"

    fun note(context: Context): String =
        preferences(context).getString(KEY_NOTE, "").orEmpty()

    /**
     * Uses apply, so the write is asynchronous and its result is not checked, unlike the commit
     * calls elsewhere.
     */
    fun setStatus(context: Context, value: String, note: String = "") {
        preferences(context).edit()
            .putString(KEY_STATUS, value)
            .putString(KEY_NOTE, note)
            .apply()
    }

    /**
     * The first 32 hex characters of the SHA-256 are kept, so the result is always 40 characters:
     * "garsanor_" plus 32.
     */
    fun instanceForAccount(userId: String): String =
        "garsanor_${digest(userId).take(32)}"

    /**
     * A failing vault load and a missing session both give false, because a null user id never
     * equals the non-null instance.
     */
    fun isCurrentInstance(context: Context, instance: String): Boolean =
        runCatching {
            sessionVault(context).load()?.userId?.let(::instanceForAccount) == instance
        }.getOrDefault(false)

    /**
     * If KEY_REQUESTED was never written, a stored status of "enabled" counts as requested.
     * Callbacks for any other account's instance are refused.
     */
    fun acceptsCallback(context: Context, instance: String): Boolean =
        preferences(context).getBoolean(KEY_REQUESTED, status(context) == "enabled") &&
            isCurrentInstance(context, instance)

    /**
     * Throws IllegalStateException if the signed-in account is not accountId or the write fails.
     * It uses commit, so the requested flag and "waiting" status are on disk before the
     * distributor is asked to register.
     */
    fun requestRegistration(context: Context, accountId: String) {
        check(sessionVault(context).load()?.userId == accountId) {
            "Профиль изменился. Повтори подключение."
        }
        val saved = preferences(context).edit()
            .putBoolean(KEY_REQUESTED, true)
            .putString(KEY_ACCOUNT_ID, accountId)
            .putString(KEY_STATUS, "waiting")
            .putString(KEY_NOTE, "")
            .commit()
        check(saved) { "Не удалось сохранить настройку уведомлений." }
    }

    /**
     * Status callbacks for a stale instance, or arriving after unregister cleared the request, are
     * dropped silently.
     */
    fun setCallbackStatus(context: Context, instance: String, value: String, note: String) {
        if (acceptsCallback(context, instance)) setStatus(context, value, note)
    }

    /**
     * Quietly does nothing unless notifications are requested and a distributor has been chosen.
     * Key-fetch errors are swallowed, but cancellation is rethrown so the calling coroutine still
     * stops.
     */
    suspend fun refreshRegistration(
        context: Context,
        expectedAccount: String,
    ) {
        if (!preferences(context).getBoolean(KEY_REQUESTED, status(context) == "enabled") ||
            UnifiedPush.getSavedDistributor(context) == null
        ) return
        val savedAccount = preferences(context).getString(KEY_ACCOUNT_ID, null)
        // A missing saved account means no earlier registration, which is allowed; preferences
        // bound to another account are left alone.
        if (savedAccount != null && savedAccount != expectedAccount) return
        val key = try {
            registrationPublicKey(context, expectedAccount)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            return
        }
        // Re-checked after the suspending key fetch, since unregister or an account switch may
        // have happened during the network call.
        if (!preferences(context).getBoolean(KEY_REQUESTED, status(context) == "enabled")) return
        if (sessionVault(context).load()?.userId != expectedAccount) return
        requestRegistration(context, expectedAccount)
        // The instance is bound to the account, and the key from the account service is handed to
        // the distributor with the registration.
        UnifiedPush.register(
            context,
            instanceForAccount(expectedAccount),
            "РЯДОМ — новые сообщения",
            key,
        )
    }

    /**
     * Called with the endpoint the distributor delivers. With no session, or for an instance that
     * is no longer accepted, it unregisters that instance and stops. Otherwise it validates,
     * records the subscription, sets the pusher, re-checks, saves and cleans up old registrations.
     */
    suspend fun registerEndpoint(context: Context, endpoint: PushEndpoint, instance: String) {
        withContext(Dispatchers.IO) {
            registrationMutex.withLock {
                val vault = sessionVault(context)
                val session = vault.load()
                if (session == null || !acceptsCallback(context, instance)) {
                    runCatching { UnifiedPush.unregister(context, instance) }
                    return@withLock
                }
                val endpointUrl = normalizedEndpoint(endpoint.url)
                val keys = checkNotNull(endpoint.pubKeySet) {
                    "Служба не передала ключи защищённых уведомлений."
                }
                // 87 unpadded base64url characters are exactly 65 bytes (an uncompressed P-256
                // point); 22 characters are 16 bytes for the auth secret.
                check(keys.pubKey.matches(Regex("[A-Za-z0-9_-]{87}"))) {
                    "Служба вернула неподдерживаемые ключи уведомлений."
                }
                check(keys.auth.matches(Regex("[A-Za-z0-9_-]{22}"))) {
                    "Служба вернула неподдерживаемые ключи уведомлений."
                }
                // The pushkey is bound to the account, the endpoint and its encryption keys.
                val pushKey = "oma_" + digest(
                    "${session.userId}\u0000$endpointUrl\u0000${keys.pubKey}\u0000${keys.auth}",
                )
                // The old values are read before saving, so they can be cleaned up afterwards, and
                // so the rollback can tell whether the new pushkey was already the saved one.
                val prefs = preferences(context)
                val oldKey = prefs.getString(KEY_PUSHKEY, null)
                val oldEndpoint = prefs.getString(KEY_ENDPOINT, null)
                val subscription = JSONObject()
                    .put("endpoint", endpointUrl)
                    .put("keys", JSONObject().put("p256dh", keys.pubKey).put("auth", keys.auth))
                // Set only after the registry accepts the subscription, so the rollback asks the
                // registry to unregister only what it actually holds.
                var registered = false
                try {
                    registryRequest(session, "register", pushKey, subscription)
                    registered = true
                    registerPusher(session, pushKey)
                    // Re-checked after both network calls: a logout, a device change or an
                    // unregister meanwhile throws here, and the catch undoes the new registration.
                    val current = vault.load()
                    check(
                        current != null &&
                            current.userId == session.userId &&
                            current.deviceId == session.deviceId &&
                            acceptsCallback(context, instance),
                    ) {
                        "Профиль изменился. Подключи уведомления заново."
                    }
                    // commit is synchronous; a failed write throws and triggers the same rollback.
                    check(prefs.edit()
                        .putString(KEY_ENDPOINT, endpointUrl)
                        .putString(KEY_PUSHKEY, pushKey)
                        .putString(KEY_GATEWAY, GATEWAY)
                        .putString(KEY_ACCOUNT_ID, session.userId)
                        .putString(KEY_STATUS, "enabled")
                        .putString(KEY_NOTE, "")
                        .commit()) { "Не удалось сохранить подключение уведомлений." }
                    // Old registrations are removed only after the new one is saved, so a failure
                    // earlier leaves the previous pusher working. An unchanged pushkey is kept.
                    if (!oldKey.isNullOrBlank() && oldKey != pushKey) {
                        runCatching { removePusher(session, oldKey) }
                        runCatching { registryRequest(session, "unregister", oldKey) }
                    }
                    // Any pusher whose pushkey is the previously saved endpoint URL is removed
                    // too.
                    if (!oldEndpoint.isNullOrBlank()) {
                        runCatching { removePusher(session, oldEndpoint) }
                    }
                    // Drops the registration under the default instance.
                    runCatching { UnifiedPush.unregister(context) }
                } catch (error: Throwable) {
                    // Roll back the new pushkey unless it is the one already saved.
                    if (oldKey != pushKey) {
                        runCatching { removePusher(session, pushKey) }
                        if (registered) {
                            runCatching { registryRequest(session, "unregister", pushKey) }
                        }
                    }
                    // Errors during rollback are swallowed by runCatching; the original error
                    // always reaches the caller.
                    throw error
                }
            }
        }
    }

    /**
     * The requested flag is cleared before taking the mutex. A registerEndpoint already running
     * then fails its final re-check and rolls back. The result is the final commit's success.
     */
    suspend fun unregister(context: Context): Boolean = withContext(Dispatchers.IO) {
        preferences(context).edit().putBoolean(KEY_REQUESTED, false).commit()
        WorkManager.getInstance(context).cancelAllWorkByTag("garsanor-verified-notifications")
        IncomingCallStore.clear(context)
        registrationMutex.withLock {
            val prefs = preferences(context)
            runCatching { sessionVault(context).load() }.getOrNull()?.let { session ->
                removeSavedPushers(context, session)
                runCatching { UnifiedPush.unregister(context, instanceForAccount(session.userId)) }
            }
            runCatching { UnifiedPush.unregister(context) }
            // clear also drops status, so status reads "off", and requested is kept explicitly
            // false so the status fallback cannot turn it back on.
            prefs.edit().clear().putBoolean(KEY_REQUESTED, false).commit()
        }
    }

    /**
     * Acts only for the signed-in account's instance. It keeps KEY_REQUESTED and KEY_ACCOUNT_ID,
     * so a later refreshRegistration can register again.
     */
    suspend fun removeExpiredEndpoint(context: Context, instance: String) {
        withContext(Dispatchers.IO) {
            registrationMutex.withLock {
                val session = runCatching { sessionVault(context).load() }.getOrNull() ?: return@withLock
                if (instance != instanceForAccount(session.userId)) return@withLock
                removeSavedPushers(context, session)
                preferences(context).edit()
                    .remove(KEY_ENDPOINT)
                    .remove(KEY_PUSHKEY)
                    .remove(KEY_GATEWAY)
                    .putString(KEY_STATUS, "error")
                    .putString(
                        KEY_NOTE,
                        "Служба уведомлений отключена. Открой ntfy и подключи уведомления заново.",
                    )
                    .commit()
            }
        }
    }

    /**
     * A missing saved account defaults to the session's id and counts as a match. Pushers saved
     * for another account are skipped, because this session's token cannot remove them.
     */
    private fun removeSavedPushers(context: Context, session: Session) {
        val prefs = preferences(context)
        if (prefs.getString(KEY_ACCOUNT_ID, session.userId) != session.userId) return
        prefs.getString(KEY_PUSHKEY, null)?.takeIf(String::isNotBlank)?.let {
            runCatching { removePusher(session, it) }
            runCatching { registryRequest(session, "unregister", it) }
        }
        prefs.getString(KEY_ENDPOINT, null)?.takeIf(String::isNotBlank)?.let {
            runCatching { removePusher(session, it) }
        }
    }

    /**
     * Accepts payloads of 1 to 4096 bytes whose "notification" object names the signed-in account;
     * a missing room_id or event_id reaches the work as an empty string.
     */
    fun acceptEncryptedMessage(context: Context, payloadBytes: ByteArray, instance: String) {
        if (payloadBytes.isEmpty() || payloadBytes.size > 4_096) return
        val accountId = runCatching { sessionVault(context).load()?.userId }.getOrNull()
            ?: return
        if (!acceptsCallback(context, instance)) return
        val notification = runCatching {
            val payload = JSONObject(payloadBytes.toString(Charsets.UTF_8))
            payload.optJSONObject("notification")
        }.getOrNull() ?: return
        if (notification.optString("account_id") != accountId) return
        IncomingCallWork.enqueue(
            context,
            accountId,
            notification.optString("room_id"),
            notification.optString("event_id"),
            true,
        )
    }

    /**
     * Accepts either a wrapped "notification" object or a top-level one. It checks the saved
     * account rather than the instance, and it stays silent when no open intent can be built, the
     * app is in the foreground, or POST_NOTIFICATIONS is denied on API 33 and later.
     */
    fun showMessageNotification(context: Context, payloadBytes: ByteArray) {
        if (payloadBytes.isEmpty() || payloadBytes.size > 4_096) return
        val notification = runCatching {
            val payload = JSONObject(payloadBytes.toString(Charsets.UTF_8))
            payload.optJSONObject("notification") ?: payload
        }.getOrNull() ?: return
        val roomId = notification.optString("room_id")
        val eventId = notification.optString("event_id")
        val accountId = runCatching { sessionVault(context).load()?.userId }.getOrNull()
            ?: return
        val preferredAccount = preferences(context).getString(KEY_ACCOUNT_ID, null)
        if (preferredAccount != null && preferredAccount != accountId) return
        val intent = MessageNotificationTarget.openIntent(
            context,
            accountId,
            roomId,
            eventId,
        ) ?: return
        if ((context.applicationContext as? GarsanorApplication)?.isInForeground == true) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists with this id does not reset the user's settings,
        // so calling this on every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Сообщения",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply { description = "Новые сообщения в РЯДОМ" },
            )
        }
        // Overflow wraps; the mask clears the sign bit and 0 becomes 1. For example, roomId "a"
        // (hash 97) and eventId "b" (hash 98) give 97*31+98 = 3105, and two empty ids give 0,
        // which becomes 1.
        val requestCode = (roomId.hashCode() * 31 + eventId.hashCode())
            .and(Int.MAX_VALUE)
            .coerceAtLeast(1)
        // The code differs for each room and event pair, so separate messages keep separate
        // PendingIntents, while FLAG_UPDATE_CURRENT refreshes the extras of a repeated one.
        val pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val built = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("РЯДОМ")
            .setContentText("Новое сообщение")
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
        // The tag and id come from the same room and event, so a repeated push replaces its
        // notification instead of stacking; posting errors are ignored.
        runCatching {
            NotificationManagerCompat.from(context).notify(
                intent.dataString,
                requestCode,
                built,
            )
        }
    }

    /**
     * By the Matrix pusher API, append true keeps other users' pushers with the same app_id and
     * pushkey, and event_id_only makes the server send the gateway only event and room ids.
     */
    private fun registerPusher(session: Session, pushkey: String) {
        matrixRequest(
            session,
            JSONObject()
                .put("pushkey", pushkey)
                .put("app_id", APP_ID)
                .put("kind", "http")
                .put("app_display_name", "РЯДОМ")
                .put("device_display_name", "Android")
                .put("lang", "ru")
                .put("append", true)
                .put("data", JSONObject().put("url", GATEWAY).put("format", "event_id_only")),
        )
    }

    /**
     * A null kind deletes the pusher with this app_id and pushkey.
     */
    private fun removePusher(session: Session, pushkey: String) {
        matrixRequest(
            session,
            JSONObject()
                .put("pushkey", pushkey)
                .put("app_id", APP_ID)
                .put("kind", JSONObject.NULL),
        )
    }

    private fun matrixRequest(session: Session, body: JSONObject) {
        jsonRequest(
            "${session.homeserverUrl.trimEnd('/')}/_matrix/client/v3/pushers/set",
            method = "POST",
            token = session.accessToken,
            body = body,
        )
    }

    /**
     * The account is checked before and after the unauthenticated GET, so a key is never returned
     * after a profile switch. It throws unless the service is enabled and the key is 87 base64url
     * characters.
     */
    suspend fun registrationPublicKey(context: Context, expectedAccount: String): String =
        withContext(Dispatchers.IO) {
            check(sessionVault(context).load()?.userId == expectedAccount) {
                "Сначала войди в нужный профиль."
            }
            val config = jsonRequest("$ACCOUNT_ORIGIN/api/push/config", method = "GET")
            val key = config.optString("publicKey")
            check(config.optBoolean("enabled") && key.matches(Regex("[A-Za-z0-9_-]{87}"))) {
                "Служба уведомлений пока недоступна. Попробуй позже."
            }
            check(sessionVault(context).load()?.userId == expectedAccount) {
                "Профиль изменился. Подключи уведомления заново."
            }
            key
        }

    /**
     * Only "register" carries the subscription; the registry call is authenticated with the Matrix
     * access token.
     */
    private fun registryRequest(
        session: Session,
        operation: String,
        pushkey: String,
        subscription: JSONObject? = null,
    ) {
        jsonRequest(
            "$ACCOUNT_ORIGIN/api/push/$operation",
            method = "POST",
            token = session.accessToken,
            body = JSONObject().put("pushkey", pushkey).put("app_id", APP_ID).apply {
                subscription?.let { put("subscription", it) }
            },
        )
    }

    /**
     * Blocking call; every caller in this object reaches it inside a Dispatchers.IO context.
     * Redirects are not followed, a non-2xx status throws, and an empty or non-object body fails
     * in the JSONObject constructor.
     */
    private fun jsonRequest(
        url: String,
        method: String,
        token: String? = null,
        body: JSONObject? = null,
    ): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 12_000
        connection.readTimeout = 12_000
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        // The Origin header is sent only to account service URLs, never to the homeserver.
        if (url.startsWith("$ACCOUNT_ORIGIN/")) {
            connection.setRequestProperty("Origin", ACCOUNT_ORIGIN)
        }
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        body?.let {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            body?.let { payload ->
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use {
                    it.write(payload.toString())
                }
            }
            val status = connection.responseCode
            check(status in 200..299) {
                "Не удалось подключить уведомления. Повтори попытку. Код $status."
            }
            val bytes = ByteArrayOutputStream()
            connection.inputStream.use { stream ->
                val chunk = ByteArray(1_024)
                while (true) {
                    val read = stream.read(chunk)
                    if (read < 0) break
                    // Checked before each write, so the body is capped at 16384 bytes: sixteen
                    // full 1024-byte reads fit, and one more byte throws.
                    check(bytes.size() + read <= 16_384) {
                        "Служба уведомлений вернула неподдерживаемый ответ."
                    }
                    bytes.write(chunk, 0, read)
                }
            }
            return JSONObject(bytes.toString("UTF-8"))
        } finally {
            // Runs on success and failure alike, closing the connection after each request.
            connection.disconnect()
        }
    }

    private fun normalizedEndpoint(value: String): String {
        require(value.length <= 2_048) {
            "Служба вернула неподдерживаемый адрес."
        }
        val parsed = URI(value)
        require(
            parsed.scheme.equals("https", ignoreCase = true) &&
                parsed.host.equals("ntfy.sh", ignoreCase = true) &&
                parsed.rawUserInfo == null &&
                parsed.rawFragment == null &&
                (parsed.port == -1 || parsed.port == 443) &&
                parsed.rawPath.matches(Regex("/up[A-Za-z0-9_-]{8,64}")) &&
                (parsed.rawQuery == null || parsed.rawQuery == "up=1"),
        ) {
            "Используй ntfy с сервером ntfy.sh и повтори подключение."
        }
        return parsed.normalize().toASCIIString()
    }

    /**
     * Lowercase hex of SHA-256, always 64 characters; masking with 255 stops negative bytes from
     * formatting as long sign-extended values.
     */
    private fun digest(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 255) }

    /**
     * A new vault is built on each call, so every load reads the session file as it is at that
     * moment.
     */
    private fun sessionVault(context: Context) =
        SessionVault(File(context.applicationContext.filesDir, "matrix/session.enc"))

    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
