/*
 * Unregisters push notifications, then sets the shown status to off; if unregistering throws, the
 * status stays unchanged.
 */
package ru.garsanor.messenger.ui.main

import android.content.Context

import androidx.compose.runtime.MutableState

import ru.garsanor.messenger.notifications.AndroidPushNotifications

internal suspend fun unregisterPushNotifications(context: Context, pushStatus: MutableState<String>) {
    AndroidPushNotifications.unregister(context)
    pushStatus.value = "off"
}
