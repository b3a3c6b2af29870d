/*
 * Builds the intent that opens MainActivity on a message from a notification, and turns such an
 * intent or a saved Bundle back into a checked target. openIntent validates the ids, tags the
 * intent with a hashed data URI and a fresh UUID, and returns null for bad ids. fromIntent and
 * fromBundle both go through create, which repeats the id checks and requires a canonical UUID, so
 * any missing or malformed value gives null. toBundle and fromBundle are a pair and share the
 * request key. clearIntent resets a handled intent so it is not read as a message open again.
 */
package ru.garsanor.messenger.notifications

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import ru.garsanor.messenger.MainActivity
import java.security.MessageDigest
import java.util.UUID

/** Verified local target carried through launcher and notification taps. */
internal data class MessageNotificationTarget private constructor(
    val accountId: String,
    val roomId: String,
    val eventId: String,
    val requestId: String,
) {
    /**
     * Ids use the same keys as the intent extras, but the request id goes under KEY_REQUEST, which
     * only fromBundle reads.
     */
    fun toBundle(): Bundle = Bundle().apply {
        putString(EXTRA_ACCOUNT, accountId)
        putString(EXTRA_ROOM, roomId)
        putString(EXTRA_EVENT, eventId)
        putString(KEY_REQUEST, requestId)
    }

    companion object {
        const val ACTION_OPEN = "ru.garsanor.messenger.OPEN_MESSAGE_NOTIFICATION"
        private const val EXTRA_ACCOUNT = "ru.garsanor.messenger.notification.ACCOUNT"
        private const val EXTRA_ROOM = "ru.garsanor.messenger.notification.ROOM"
        private const val EXTRA_EVENT = "ru.garsanor.messenger.notification.EVENT"
        private const val EXTRA_DELIVERY = "ru.garsanor.messenger.notification.DELIVERY"
        private const val KEY_REQUEST = "request-id"

        /** Launch intent for a message notification; null when the ids are not valid. */
        fun openIntent(
            context: Context,
            accountId: String,
            roomId: String,
            eventId: String,
        ): Intent? {
            if (!validIds(accountId, roomId, eventId)) return null
            // The ids are hashed so the data URI is unique per message without carrying them.
            val identity = listOf(accountId, roomId, eventId).joinToString("\u0000")
            // Each byte becomes two lowercase hex digits, giving 64 characters; byte -1 is 255, so
            // "ff", and byte 10 is "a", padded to "0a".
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(identity.toByteArray(Charsets.UTF_8))
                .joinToString("") { byte -> byte.toUByte().toString(16).padStart(2, '0') }
            // With SINGLE_TOP and CLEAR_TOP, activities above an existing MainActivity are cleared
            // and that instance receives the intent instead of a new one starting.
            return Intent(context, MainActivity::class.java)
                .setAction(ACTION_OPEN)
                .setData(
                    Uri.Builder()
                        .scheme("garsanor-notification")
                        .authority("message")
                        .appendPath(digest)
                        .build(),
                )
                .putExtra(EXTRA_ACCOUNT, accountId)
                .putExtra(EXTRA_ROOM, roomId)
                .putExtra(EXTRA_EVENT, eventId)
                // A fresh request id for every delivery.
                .putExtra(EXTRA_DELIVERY, UUID.randomUUID().toString())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        fun fromIntent(intent: Intent?): MessageNotificationTarget? {
            // Intents with any other action, or a null intent, are never parsed.
            if (intent?.action != ACTION_OPEN) return null
            // Any exception while reading extras becomes null instead of propagating.
            return runCatching {
                create(
                    intent.getStringExtra(EXTRA_ACCOUNT),
                    intent.getStringExtra(EXTRA_ROOM),
                    intent.getStringExtra(EXTRA_EVENT),
                    intent.getStringExtra(EXTRA_DELIVERY),
                )
            }.getOrNull()
        }

        /**
         * A null bundle yields null; the request id is read from KEY_REQUEST, matching toBundle.
         */
        fun fromBundle(bundle: Bundle?): MessageNotificationTarget? =
            runCatching {
                bundle?.let {
                    create(
                        it.getString(EXTRA_ACCOUNT),
                        it.getString(EXTRA_ROOM),
                        it.getString(EXTRA_EVENT),
                        it.getString(KEY_REQUEST),
                    )
                }
            }.getOrNull()

        /**
         * Drop the reserved action; later launcher opens stay ordinary.
         */
        fun clearIntent(intent: Intent?) {
            // Intents that are not message opens are left untouched.
            if (intent?.action != ACTION_OPEN) return
            intent.removeExtra(EXTRA_ACCOUNT)
            intent.removeExtra(EXTRA_ROOM)
            intent.removeExtra(EXTRA_EVENT)
            intent.removeExtra(EXTRA_DELIVERY)
            intent.action = Intent.ACTION_MAIN
            // Clearing the data also drops the hashed message URI.
            intent.data = null
        }

        private fun create(
            accountId: String?,
            roomId: String?,
            eventId: String?,
            requestId: String?,
        ): MessageNotificationTarget? {
            if (accountId == null || roomId == null || eventId == null || requestId == null) {
                return null
            }
            if (!validIds(accountId, roomId, eventId)) return null
            // Only the canonical form passes: an uppercase UUID parses, but toString returns
            // lowercase, so the comparison fails and the result is null.
            val parsedRequest = runCatching { UUID.fromString(requestId).toString() }.getOrNull()
            if (parsedRequest != requestId) return null
            return MessageNotificationTarget(accountId, roomId, eventId, requestId)
        }

        private fun validIds(accountId: String, roomId: String, eventId: String): Boolean {
            val server = accountId.indexOf(':')
            return accountId.length in 4..255 && accountId.startsWith('@') &&
                server > 1 && server < accountId.lastIndex && accountId.isClean() &&
                roomId.length in 2..255 && roomId.startsWith('!') && roomId.isClean() &&
                eventId.length in 2..255 && eventId.startsWith('$') && eventId.isClean()
        }

        /**
         * The byte limit adds to the character limit: 200 Cyrillic letters are 200 chars but 400
         * UTF-8 bytes, so they are rejected.
         */
        private fun String.isClean(): Boolean =
            toByteArray(Charsets.UTF_8).size <= 255 && all { !it.isWhitespace() && !it.isISOControl() }
    }
}
