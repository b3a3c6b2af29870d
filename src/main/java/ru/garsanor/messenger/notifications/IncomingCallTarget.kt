/*
 * Carries a call nonce and an answer flag from a notification into MainActivity. openIntent writes
 * both as extras. fromIntent and fromBundle read them back only while IncomingCallStore still
 * holds a call with that nonce, so a stale tap gives null. clearIntent strips the action and
 * extras, so a later fromIntent on the same intent returns null. toBundle and fromBundle share
 * keys for saved state.
 */
package ru.garsanor.messenger.notifications

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import ru.garsanor.messenger.MainActivity

@ConsistentCopyVisibility
internal data class IncomingCallTarget private constructor(val nonce: String, val answer: Boolean) {
    /**
     * For example, nonce "n" with answer true gives "n:true".
     */
    val requestId: String get() = "$nonce:$answer"
    fun toBundle(): Bundle = Bundle().apply { putString(EXTRA_NONCE, nonce); putBoolean(EXTRA_ANSWER, answer) }

    companion object {
        const val ACTION_OPEN = "ru.garsanor.messenger.OPEN_VERIFIED_CALL"
        private const val EXTRA_NONCE = "garsanor.call.nonce"
        private const val EXTRA_ANSWER = "garsanor.call.answer"

        /**
         * The data URI differs by nonce and by "answer" or "open". The two intents for one call
         * therefore differ under Intent.filterEquals and get separate PendingIntents.
         */
        fun openIntent(context: Context, stored: StoredIncomingCall, answer: Boolean): Intent =
            Intent(context, MainActivity::class.java).setAction(ACTION_OPEN)
                .setData(Uri.Builder().scheme("garsanor-notification").authority("call")
                    .appendPath(stored.nonce).appendPath(if (answer) "answer" else "open").build())
                .putExtra(EXTRA_NONCE, stored.nonce).putExtra(EXTRA_ANSWER, answer)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        fun fromIntent(context: Context, intent: Intent?): IncomingCallTarget? = runCatching {
            if (intent?.action != ACTION_OPEN) return@runCatching null
            val nonce = intent.getStringExtra(EXTRA_NONCE) ?: return@runCatching null
            if (IncomingCallStore.get(context, nonce) == null) return@runCatching null
            IncomingCallTarget(nonce, intent.getBooleanExtra(EXTRA_ANSWER, false))
        }.getOrNull()

        fun fromBundle(context: Context, bundle: Bundle?): IncomingCallTarget? = runCatching {
            val stored = bundle ?: return@runCatching null
            val nonce = stored.getString(EXTRA_NONCE) ?: return@runCatching null
            if (IncomingCallStore.get(context, nonce) == null) return@runCatching null
            // A missing answer flag reads as false.
            IncomingCallTarget(nonce, stored.getBoolean(EXTRA_ANSWER))
        }.getOrNull()

        fun clearIntent(intent: Intent?) {
            if (intent?.action != ACTION_OPEN) return
            intent.removeExtra(EXTRA_NONCE); intent.removeExtra(EXTRA_ANSWER)
            intent.action = Intent.ACTION_MAIN; intent.data = null
        }
    }
}
