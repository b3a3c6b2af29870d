/*
 * Builds and posts the incoming-call notification for a stored invite, plus the broadcast and
 * activity PendingIntents behind its buttons. show first checks canShow. A ringing invite on
 * Android 8+ goes to IncomingCallTelecom; anything else is posted under TAG and ID, unless the app
 * is in the foreground. IncomingCallRingingService also uses notification() for its foreground
 * notification, and the phase picks between the ringing and the ongoing layout. The service posts
 * under the same ID without a tag, so cancel removes both rows unless a live microphone session
 * takes the service over.
 */
package ru.garsanor.messenger.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import ru.garsanor.messenger.MainActivity
import ru.garsanor.messenger.R
import ru.garsanor.messenger.GarsanorApplication

/**
 * TAG and ID together key the row posted by show. ID alone is also the service's foreground
 * notification ID and the request code of every PendingIntent built here.
 */
object IncomingCallNotifications {
    private const val TAG = "verified-incoming-call"
    const val ID = 38085
    const val ACTION_DISMISS = "ru.garsanor.messenger.DISMISS_VERIFIED_CALL"
    const val ACTION_DECLINE = "ru.garsanor.messenger.DECLINE_VERIFIED_CALL"
    const val ACTION_END = "ru.garsanor.messenger.END_VERIFIED_CALL"
    const val EXTRA_NONCE = "garsanor.call-action.nonce"

    internal suspend fun show(context: Context, stored: StoredIncomingCall) {
        if (!canShow(context, stored)) return
        // A ringing invite on Android 8+ never reaches notify here, because its row comes from
        // IncomingCallTelecom. Ringing invites below Android 8 and plain invitations go on to the
        // direct post.
        if (stored.invite.ringing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            IncomingCallTelecom.offer(context, stored)
            return
        }
        // While the app is in the foreground the row is skipped, not queued for later.
        if ((context.applicationContext as? GarsanorApplication)?.isInForeground == true) return
        // A failing notify is recorded as a diagnostic stage instead of being thrown to the
        // caller.
        runCatching {
            NotificationManagerCompat.from(context).notify(TAG, ID, notification(context, stored))
        }.onSuccess {
            CallResolutionDiagnostics.record(
                context,
                CallResolutionDiagnostics.Stage.NOTIFICATION_POSTED
            )
        }.onFailure { error ->
            CallResolutionDiagnostics.record(
                context,
                CallResolutionDiagnostics.Stage.NOTIFICATION_POST_ERROR,
                error
            )
        }
    }

    /**
     * Returns false when the call has left IncomingCallStore, the account's push instance no
     * longer accepts callbacks, or notifications are off for the app. The checks stop at the first
     * one that fails.
     */
    internal fun canShow(context: Context, stored: StoredIncomingCall): Boolean {
        if (IncomingCallStore.get(context, stored.nonce) == null ||
            !AndroidPushNotifications.acceptsCallback(
                context,
                AndroidPushNotifications.instanceForAccount(stored.invite.accountId)
            ) ||
            !NotificationManagerCompat.from(context).areNotificationsEnabled()
        ) return false
        // A channel the user blocked reports IMPORTANCE_NONE. A channel that has not been created
        // yet is null and passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = context.getSystemService(NotificationManager::class.java)
                .getNotificationChannel(if (stored.invite.ringing) "incoming-calls" else "call-invitations")
            if (channel?.importance == NotificationManager.IMPORTANCE_NONE) return false
        }
        // Below Android 13 posting needs no runtime permission, so only 13 and later check
        // POST_NOTIFICATIONS.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Apart from creating the channel this only builds the notification and posts nothing, so the
     * caller chooses between notify and startForeground.
     */
    internal fun notification(
        context: Context,
        stored: StoredIncomingCall,
        phase: IncomingCallTelecom.Phase = IncomingCallTelecom.Phase.RINGING
    ): Notification {
        val invite = stored.invite
        // ongoing is true only for a ringing invite past the RINGING phase, for example
        // CONNECTING. Plain invitations are never ongoing, whatever phase is passed.
        val ongoing = invite.ringing && phase != IncomingCallTelecom.Phase.RINGING
        val manager = context.getSystemService(NotificationManager::class.java)
        val channelId = if (invite.ringing) "incoming-calls" else "call-invitations"
        // The channel is created on every build. Creating an existing channel again can update its
        // name and description but keeps the sound it was first given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                if (invite.ringing) "Входящие звонки" else "Приглашения в звонки",
                if (invite.ringing) {
                    NotificationManager.IMPORTANCE_HIGH
                } else {
                    NotificationManager.IMPORTANCE_DEFAULT
                }
            ).apply {
                description = if (invite.ringing) {
                    "Ответить на звонок или отклонить его"
                } else {
                    "Присоединиться к звонку в чате"
                }
                if (invite.ringing) {
                    val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    setSound(
                        ringtone,
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                } else {
                    // Invitations use a channel without sound, and the builder below marks them
                    // silent too.
                    setSound(null, null)
                }
            }
            manager.createNotificationChannel(channel)
        }

        val decline = actionIntent(context, stored.nonce, ACTION_DECLINE)
        // Swiping the row away sends ACTION_END when ongoing and ACTION_DISMISS otherwise. The
        // timeout is 0, meaning none, for an ongoing row, and otherwise the time left until
        // expiresAtMillis, floored at 1 ms. An invite expiring in 30000 ms gets 30000, and one
        // already expired gets 1, so it vanishes at once. Ringing rows are ongoing and not
        // auto-cancelled, so only code removes them.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("РЯДОМ")
            .setContentText(
                when {
                    // CONNECTING gets its own text, and every later ongoing phase shares the
                    // general call text.
                    ongoing -> if (phase == IncomingCallTelecom.Phase.CONNECTING) {
                        "Подключение к звонку…"
                    } else {
                        "Звонок РЯДОМ"
                    }
                    invite.ringing -> if (invite.audioOnly) {
                        "Входящий аудиозвонок"
                    } else {
                        "Входящий видеозвонок"
                    }
                    else -> "В чате идёт звонок"
                }
            )
            .setContentIntent(notificationOpen(context, ongoing, stored, answer = false))
            .setDeleteIntent(
                actionIntent(
                    context,
                    stored.nonce,
                    if (ongoing) ACTION_END else ACTION_DISMISS
                )
            )
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setAutoCancel(!invite.ringing)
            .setOngoing(invite.ringing)
            .setTimeoutAfter(
                if (ongoing) 0L else {
                    (invite.expiresAtMillis - System.currentTimeMillis()).coerceAtLeast(1L)
                }
            )
            .setPriority(
                if (invite.ringing) {
                    NotificationCompat.PRIORITY_HIGH
                } else {
                    NotificationCompat.PRIORITY_DEFAULT
                }
            )

        if (invite.ringing) {
            val caller = Person.Builder()
                .setName("Звонок РЯДОМ")
                .setImportant(true)
                .build()
            // Only the ringing phase gets a full-screen intent, and it opens the call without
            // answering.
            if (!ongoing) {
                builder.setFullScreenIntent(
                    notificationOpen(context, ongoing, stored, answer = false),
                    true
                )
            }
            val style = if (ongoing) {
                NotificationCompat.CallStyle.forOngoingCall(
                    caller,
                    actionIntent(context, stored.nonce, ACTION_END)
                )
            } else {
                // The incoming style pairs the shared decline broadcast with an activity intent
                // built with answer = true.
                NotificationCompat.CallStyle.forIncomingCall(
                    caller,
                    decline,
                    notificationOpen(context, ongoing, stored, answer = true)
                )
            }.setIsVideo(!invite.audioOnly)
            builder.setCategory(NotificationCompat.CATEGORY_CALL)
                .setStyle(style)
                .addPerson(caller)
            // An ongoing row never sounds, and setOnlyAlertOnce keeps updates of the same row from
            // alerting again.
            if (ongoing) {
                builder.setSilent(true)
            } else if ((context.applicationContext as? GarsanorApplication)?.isInForeground == true) {
                // The app is visible, so the ringing row is shown without sound.
                builder.setSilent(true)
            }
        } else {
            // Plain invitations get join and decline actions with icon 0 instead of a call style.
            builder.setCategory(NotificationCompat.CATEGORY_EVENT)
                .setSilent(true)
                .addAction(
                    0,
                    "Присоединиться",
                    notificationOpen(context, ongoing, stored, answer = true)
                )
                .addAction(0, "Отклонить", decline)
        }
        return builder.build()
    }

    private fun notificationOpen(
        context: Context,
        ongoing: Boolean,
        call: StoredIncomingCall,
        answer: Boolean
    ): PendingIntent {
        // An ongoing call only brings MainActivity forward, clearing activities above it and
        // reusing the running instance. Otherwise IncomingCallTarget supplies the intent for this
        // call, answering it when answer is true.
        val intent = if (ongoing) {
            Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_MAIN
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            }
        } else {
            IncomingCallTarget.openIntent(context, call, answer)
        }
        // Every activity PendingIntent here uses request code ID with FLAG_UPDATE_CURRENT. Intents
        // that compare equal therefore share one PendingIntent, and the latest extras win.
        return PendingIntent.getActivity(
            context,
            ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * PendingIntents are told apart by action, data and request code but not by extras. The data
     * URI built from nonce and action keeps each action of each call a separate PendingIntent. The
     * nonce also travels as EXTRA_NONCE for the receiver.
     */
    fun actionIntent(
        context: Context,
        nonce: String,
        action: String
    ): PendingIntent = PendingIntent.getBroadcast(
        context,
        ID,
        Intent(context, IncomingCallActionReceiver::class.java)
            .setAction(action)
            .setData(
                Uri.Builder()
                    .scheme("garsanor-notification")
                    .authority("call-action")
                    .appendPath(nonce)
                    .appendPath(action)
                    .build()
            )
            .putExtra(EXTRA_NONCE, nonce),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(TAG, ID)
        // Hand the foreground service over to an active microphone session.
        val microphone = CallMicrophoneForeground.active()
        // With a live microphone session the service is started again for that token, which
        // replaces the untagged ID row with the microphone notification, and the service is not
        // stopped. If that start throws, the session is reported failed.
        if (microphone != null) {
            runCatching {
                IncomingCallRingingService.startMicrophone(context, microphone.token)
            }.onFailure { CallMicrophoneForeground.failed(microphone.token) }
            return
        }
        // Stopping the service drops its foreground row, and the untagged cancel after it clears
        // anything still posted under ID without a tag.
        context.stopService(
            Intent(context, IncomingCallRingingService::class.java)
        )
        NotificationManagerCompat.from(context).cancel(ID)
    }
}
