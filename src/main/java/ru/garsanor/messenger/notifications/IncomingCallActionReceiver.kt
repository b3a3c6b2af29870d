package ru.garsanor.messenger.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the incoming-call notification actions built by IncomingCallNotifications.actionIntent.
 */
class IncomingCallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val nonce = intent.getStringExtra(IncomingCallNotifications.EXTRA_NONCE) ?: return
        when (intent.action) {
            // A row swiped away or timed out only withdraws the invitation; nothing is sent.
            IncomingCallNotifications.ACTION_DISMISS -> IncomingCallStore.dismiss(context, nonce)
            // Decline and hang-up are the user's own: a ringing call is declined, an answered one
            // hung up.
            IncomingCallNotifications.ACTION_DECLINE,
            IncomingCallNotifications.ACTION_END -> IncomingCallTelecom.requestEnd(context, nonce, true)
        }
    }
}
