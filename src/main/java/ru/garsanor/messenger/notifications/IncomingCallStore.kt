/*
 * Holds at most one pending incoming call, stored as JSON in private shared preferences and
 * mirrored in a StateFlow. offer checks an invitation against the signed-in account and a
 * 120-second expiry window, drops repeats using hashed identities of calls already handled, then
 * saves it. restore reads the call back, checks it again and deletes it if it fails. The other
 * methods find the call by the random nonce that offer returns, so callers must keep that nonce.
 * Every method that reads or changes the stored call is synchronized on the object.
 */
package ru.garsanor.messenger.notifications

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import ru.garsanor.messenger.calls.CallRendererWarmup
import ru.garsanor.messenger.data.SessionVault

internal object IncomingCallStore {
    private const val PREFS = "verified-incoming-calls"
    private val current = MutableStateFlow<StoredIncomingCall?>(null)
    val invitations: StateFlow<StoredIncomingCall?> = current.asStateFlow()
    /**
     * Any failure to load the session gives null, which never matches an invite's account, so
     * offer and restore then reject every call.
     */
    fun currentAccount(context: Context): String? = runCatching {
        SessionVault(File(context.applicationContext.filesDir, "matrix/session.enc")).load()?.userId
    }.getOrNull()
    private fun clean(value: String): Boolean = value.toByteArray(Charsets.UTF_8).size <= 255 && value.none { it.isWhitespace() || it.isISOControl() }
    fun validIds(account: String, room: String, event: String): Boolean {
        // The ':' must sit at index 2 or later, so "@:x" fails and "@a:x" passes.
        if (!(account.startsWith('@') && account.indexOf(':') > 1 && clean(account))) return false
        if (!(room.length in 2..255 && room.startsWith('!') && clean(room))) return false
        return event.length in 2..255 && event.startsWith('$') && clean(event)
    }
    fun identity(invite: VerifiedIncomingCall): String = identity(invite.accountId, invite.roomId, invite.eventId)
    /**
     * Valid ids cannot contain NUL because clean rejects control characters, so the NUL-joined
     * text maps to one id triple. The result is 64 lowercase hex characters.
     */
    fun identity(account: String, room: String, event: String): String =
        MessageDigest.getInstance("SHA-256").digest(listOf(account, room, event).joinToString("\u0000").toByteArray(Charsets.UTF_8))
            .joinToString("") { it.toUByte().toString(16).padStart(2, '0') }

    @Synchronized
    fun offer(context: Context, invite: VerifiedIncomingCall): StoredIncomingCall? {
        val now = System.currentTimeMillis()
        // The expiry must be later than now and at most 120 seconds ahead. The caller must differ
        // from the account, and the account must be the signed-in one.
        if (!validIds(invite.accountId, invite.roomId, invite.eventId) || currentAccount(context) != invite.accountId ||
            !validIds(invite.callerId, invite.roomId, invite.eventId) || invite.callerId == invite.accountId ||
            invite.expiresAtMillis <= now || invite.expiresAtMillis > now + 120_000L
        ) return null
        // A stored call that is still valid, or an active telecom call, blocks a second offer.
        // Calling restore here also deletes a stale entry.
        if (restore(context) != null || IncomingCallTelecom.hasCall()) return null
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // An unreadable "handled" value is replaced by an empty object.
        val handled = runCatching { JSONObject(preferences.getString("handled", "{}").orEmpty()) }.getOrDefault(JSONObject())
        // Keep only the most recent still-unexpired call identities.
        val fresh = JSONObject()
        // Keeping 127 entries leaves room for the key added below, so at most 128 identities are
        // stored.
        handled.keys().asSequence().filter { handled.optLong(it) > now }.toList().takeLast(127).forEach { fresh.put(it, handled.getLong(it)) }
        val key = identity(invite)
        // A repeat delivery of the same account, room and event is ignored until its recorded
        // expiry passes.
        if (fresh.has(key)) return null
        fresh.put(key, invite.expiresAtMillis)
        val stored = StoredIncomingCall(UUID.randomUUID().toString(), invite)
        val encoded = JSONObject().put("nonce", stored.nonce).put("account", invite.accountId).put("room", invite.roomId)
            .put("event", invite.eventId).put("caller", invite.callerId).put("expires", invite.expiresAtMillis)
            .put("audio", invite.audioOnly).put("ring", invite.ringing)
        // Both keys are written in one synchronous commit. If the commit fails, null is returned
        // and the flow is left unchanged.
        if (!preferences.edit().putString("current", encoded.toString()).putString("handled", fresh.toString()).commit()) return null
        current.value = stored
        return stored
    }

    @Synchronized
    fun restore(context: Context): StoredIncomingCall? {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val restored = runCatching {
            // A missing entry gives null. A missing field or wrong type throws, and getOrNull
            // turns that into null.
            val value = JSONObject(preferences.getString("current", null) ?: return@runCatching null)
            val nonce = value.getString("nonce")
            // Only canonical UUID text round-trips, so uppercase forms are rejected.
            if (UUID.fromString(nonce).toString() != nonce) return@runCatching null
            val call = VerifiedIncomingCall(
                value.getString("account"),
                value.getString("room"),
                value.getString("event"),
                value.getString("caller"),
                value.getLong("expires"),
                value.getBoolean("audio"),
                value.getBoolean("ring"),
            )
            val now = System.currentTimeMillis()
            // These are the same checks as in offer, so an expired call or one for another account
            // is dropped on reload.
            if (validIds(call.accountId, call.roomId, call.eventId) && currentAccount(context) == call.accountId &&
                validIds(call.callerId, call.roomId, call.eventId) && call.callerId != call.accountId &&
                call.expiresAtMillis > now && call.expiresAtMillis <= now + 120_000L
            ) StoredIncomingCall(nonce, call) else null
        }.getOrNull()
        // Deleting a bad entry keeps it from blocking later offers.
        if (restored == null) preferences.edit().remove("current").commit()
        current.value = restored
        return restored
    }

    /**
     * Returns null both when nothing is stored and when the stored nonce differs. It also
     * refreshes the flow through restore.
     */
    @Synchronized fun get(context: Context, nonce: String): StoredIncomingCall? = restore(context)?.takeIf { it.nonce == nonce }

    /**
     * If the commit fails, nothing is torn down and null is returned. cause is passed to the
     * telecom end call.
     */
    @Synchronized fun dismiss(context: Context, nonce: String, cause: Int = android.telecom.DisconnectCause.LOCAL): StoredIncomingCall? {
        val value = get(context, nonce) ?: return null
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("current").commit()) return null
        current.value = null
        CallRendererWarmup.discard(nonce); IncomingCallTelecom.end(context, nonce, cause); IncomingCallNotifications.cancel(context)
        return value
    }


    /**
     * Works like dismiss but leaves the renderer warmup, the telecom call and the notification in
     * place.
     */
    @Synchronized internal fun consumeAnswered(context: Context, nonce: String): StoredIncomingCall? {
        val value = get(context, nonce) ?: return null
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("current").commit()) return null
        current.value = null
        return value
    }

    @Synchronized fun expire(context: Context, nonce: String) {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Parses the JSON directly rather than calling restore, because restore would already
        // delete an expired entry without the teardown below.
        val value = runCatching { JSONObject(preferences.getString("current", null) ?: return) }.getOrNull() ?: return
        // A missing expiry defaults to Long.MAX_VALUE, so such an entry is never expired here.
        if (value.optString("nonce") == nonce && value.optLong("expires", Long.MAX_VALUE) <= System.currentTimeMillis()) {
            preferences.edit().remove("current").commit()
            current.value = null
            CallRendererWarmup.discard(nonce); IncomingCallTelecom.end(context, nonce, android.telecom.DisconnectCause.MISSED); IncomingCallNotifications.cancel(context)
        }
    }

    /**
     * Also wipes the handled identities, so earlier calls can be offered again.
     */
    @Synchronized fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
        current.value = null
        CallRendererWarmup.discard()
        IncomingCallTelecom.end(context); IncomingCallNotifications.cancel(context)
    }
}
