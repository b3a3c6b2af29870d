/*
 * Foreground service that keeps a ringing call row, a call's microphone session, or both alive.
 * onStartCommand finds a microphone session by media token or incoming nonce, and a ringing
 * display by that session or the nonce. It then posts one foreground notification under
 * IncomingCallNotifications.ID, typed for phone call, microphone or both. currentNonce and
 * currentMediaToken record what the service holds. Whatever is still held when posting fails or
 * the service is destroyed is reported to IncomingCallTelecom or CallMicrophoneForeground as
 * failed.
 */
package ru.garsanor.messenger.notifications

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

class IncomingCallRingingService : Service() {
    private var currentNonce: String? = null
    private var currentMediaToken: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val mediaToken = intent?.getStringExtra(EXTRA_MEDIA_TOKEN)
        // Ending the microphone is handed to CallMicrophoneForeground. The service stops here only
        // when it holds neither a call nor a token.
        if (intent?.action == ACTION_END_MICROPHONE) {
            CallMicrophoneForeground.userEnd(mediaToken)
            if (currentNonce == null && currentMediaToken == null) stopSelf(startId)
            return START_NOT_STICKY
        }
        val nonce = intent?.getStringExtra(EXTRA_NONCE)
        // A media token takes precedence over the nonce. Without one, the nonce may still resolve
        // a microphone session for the incoming call, and a found session decides the ringing
        // display.
        val microphone = if (mediaToken != null) {
            CallMicrophoneForeground.forToken(mediaToken)
        } else {
            nonce?.let { CallMicrophoneForeground.forIncoming(this, it) }
        }
        val ringing = if (microphone != null) {
            IncomingCallTelecom.displayForSession(this, microphone.session)
        } else {
            nonce?.let { IncomingCallTelecom.display(this, it) }
        }
        // Nothing to show means an unknown token, or neither side resolved. The service stops only
        // if what it already held is gone as well. stopSelf(startId) does nothing if a newer start
        // has arrived since.
        if ((mediaToken != null && microphone == null) ||
            (microphone == null && ringing == null)
        ) {
            if (CallMicrophoneForeground.forToken(currentMediaToken) == null &&
                currentNonce?.let { IncomingCallTelecom.display(this, it) } == null
            ) stopSelf(startId)
            return START_NOT_STICKY
        }
        // The fields are replaced, not merged, so a start that resolves only a microphone clears
        // currentNonce.
        currentNonce = ringing?.stored?.nonce
        currentMediaToken = microphone?.token
        try {
            // The type depends on the API level. On Android 11+ with both sides it is PHONE_CALL
            // or MICROPHONE, on Android 10 the microphone part is 0, and below 10 the whole type
            // is 0.
            val phoneCallType =
                if (ringing != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                } else 0
            val microphoneType =
                if (microphone != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                } else 0
            // The same ID as IncomingCallNotifications, so this replaces that row and is
            // removed by its untagged cancel. When ringing is null, the guard above guarantees
            // microphone is non-null.
            ServiceCompat.startForeground(
                this,
                IncomingCallNotifications.ID,
                if (ringing != null) {
                    IncomingCallNotifications.notification(
                        this,
                        ringing.stored,
                        ringing.phase
                    )
                } else CallMicrophoneForeground.notification(checkNotNull(microphone)),
                phoneCallType or microphoneType
            )
            // Each owner is told it was posted only after startForeground returned.
            ringing?.let { IncomingCallTelecom.servicePosted(this, it.stored.nonce) }
            microphone?.let { CallMicrophoneForeground.posted(it.token) }
            CallResolutionDiagnostics.record(
                this,
                CallResolutionDiagnostics.Stage.RING_SERVICE_STARTED
            )
        } catch (error: Throwable) {
            CallResolutionDiagnostics.record(
                this,
                CallResolutionDiagnostics.Stage.RING_SERVICE_POST_ERROR,
                error
            )
            // Each side is reported failed so its owner stops waiting for this service. The fields
            // are cleared first, so onDestroy does not report the same failure again.
            currentNonce = null
            currentMediaToken = null
            ringing?.let { IncomingCallTelecom.serviceFailed(this, it.stored.nonce) }
            microphone?.let { CallMicrophoneForeground.failed(it.token) }
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Any nonce or token still held at destruction, after a normal stop too, goes to the
        // failure callbacks once the row is removed.
        val nonce = currentNonce
        val mediaToken = currentMediaToken
        currentNonce = null
        currentMediaToken = null
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        nonce?.let { IncomingCallTelecom.serviceFailed(this, it) }
        mediaToken?.let { CallMicrophoneForeground.failed(it) }
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_NONCE = "garsanor.ringing.nonce"
        const val EXTRA_MEDIA_TOKEN = "garsanor.call-media.token"
        const val ACTION_END_MICROPHONE =
            "ru.garsanor.messenger.END_OWN_MEDIA_CALL"

        /**
         * This start has no exception handling of its own, and cancel in IncomingCallNotifications
         * wraps it and reports the token failed.
         */
        internal fun startMicrophone(context: Context, token: String) {
            ContextCompat.startForegroundService(
                context,
                Intent(
                    context,
                    IncomingCallRingingService::class.java
                ).putExtra(EXTRA_MEDIA_TOKEN, token)
            )
        }

        /**
         * startForegroundService can throw, for example when Android 12+ forbids starting a
         * foreground service from the background. The error is recorded and the nonce reported
         * failed, so the caller does not keep waiting.
         */
        internal fun start(context: Context, nonce: String) {
            try {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, IncomingCallRingingService::class.java)
                        .putExtra(EXTRA_NONCE, nonce)
                )
            } catch (error: Exception) {
                CallResolutionDiagnostics.record(
                    context,
                    CallResolutionDiagnostics.Stage.RING_SERVICE_START_ERROR,
                    error
                )
                IncomingCallTelecom.serviceFailed(context, nonce)
            }
        }
    }
}
