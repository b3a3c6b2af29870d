/*
 * Routes UnifiedPush callbacks into AndroidPushNotifications. New endpoints and unregistrations
 * run on the shared background scope, and decrypted messages are forwarded directly. Registration
 * failures and outages are stored as an "error" callback status with a user-facing hint for that
 * instance.
 */
package ru.garsanor.messenger.notifications

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.PushService
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

class GarsanorPushService : PushService() {
    override fun onNewEndpoint(endpoint: PushEndpoint, instance: String) {
        // Read on the callback thread, so the coroutine holds only the application context and not
        // the service.
        val context = applicationContext
        registrationScope.launch {
            try {
                AndroidPushNotifications.registerEndpoint(context, endpoint, instance)
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the scope stops the job instead of being reported to
                // the user as a failed connection.
                throw error
            } catch (_: Throwable) {
                // Any other failure during registration becomes an "error" status for this
                // instance.
                AndroidPushNotifications.setCallbackStatus(
                    context,
                    instance,
                    "error",
                    "Не удалось подключить уведомления. Проверь интернет, открой ntfy и повтори подключение.",
                )
            }
        }
    }

    override fun onMessage(message: PushMessage, instance: String) {
        // Payloads that failed decryption are only logged and dropped, and no status is changed.
        if (!message.decrypted) {
            Log.w("GarsanorPush", "UnifiedPush payload could not be decrypted")
            return
        }
        AndroidPushNotifications.acceptEncryptedMessage(applicationContext, message.content, instance)
    }

    override fun onRegistrationFailed(reason: FailedReason, instance: String) {
        AndroidPushNotifications.setCallbackStatus(
            applicationContext,
            instance,
            "error",
            when (reason) {
                FailedReason.ACTION_REQUIRED -> "Открой ntfy, заверши настройку и повтори подключение."
                FailedReason.NETWORK -> "Проверь интернет и повтори подключение уведомлений."
                else -> "Не удалось подключить уведомления. Используй ntfy с сервером ntfy.sh и повтори попытку."
            },
        )
    }

    override fun onTempUnavailable(instance: String) {
        AndroidPushNotifications.setCallbackStatus(
            applicationContext,
            instance,
            "error",
            "Служба уведомлений временно недоступна. Открой ntfy и проверь интернет.",
        )
    }

    override fun onUnregistered(instance: String) {
        val context = applicationContext
        // Unlike onNewEndpoint, nothing here catches a failure. SupervisorJob keeps such a failure
        // from cancelling other jobs in the scope.
        registrationScope.launch {
            AndroidPushNotifications.removeExpiredEndpoint(context, instance)
        }
    }

    /**
     * One scope for every service instance, and nothing here cancels it.
     */
    private companion object {
        // Shared scope so registration work outlives a single service callback.
        val registrationScope = CoroutineScope(
            SupervisorJob() + Dispatchers.IO,
        )
    }
}
