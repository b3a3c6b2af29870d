/*
 * Checks the notification switch end to end against a simulated UnifiedPush distributor.
 * installDistributor registers a receiver for the REGISTER action in Robolectric's package
 * manager. turnNotificationsOn flips the switch and waits for the app to broadcast REGISTER to it.
 * deliverEndpoint then plays the distributor's reply into a newly created GarsanorPushService. The
 * stub server records Matrix pushers and account-service push registrations, and registered() is
 * true while either holds something for alice. The endpoint can only be delivered after the app
 * has asked the distributor to register.
 */
package ru.garsanor.messenger

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.security.SecureRandom
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.unifiedpush.android.connector.data.PublicKeySet
import org.unifiedpush.android.connector.data.PushEndpoint
import ru.garsanor.messenger.data.ServerAddresses
import ru.garsanor.messenger.notifications.AndroidPushNotifications
import ru.garsanor.messenger.notifications.GarsanorPushService
import stubs.StubServer

/** Notifications turned on and off in the profile, through a UnifiedPush distributor. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<GarsanorApplication>()
    /**
     * The connector instance is looked up from alice's account id, so the service calls below
     * address her registration.
     */
    private val instance get() = AndroidPushNotifications.instanceForAccount("@alice:localhost")

    /** The distributor (another app): an exported receiver for UnifiedPush's REGISTER action. */
    private fun installDistributor() {
        // exported and the application info's package let the package manager treat the receiver
        // as part of another app.
        val receiver = ActivityInfo().apply {
            packageName = DISTRIBUTOR
            name = "$DISTRIBUTOR.RegisterReceiver"
            exported = true
            applicationInfo = ApplicationInfo().apply { packageName = DISTRIBUTOR }
        }
        val packages = shadowOf(app.packageManager)
        packages.addOrUpdateReceiver(receiver)
        // Without this intent filter nothing would resolve REGISTER. The app would then report
        // that no distributor is installed, as ProfileTest shows.
        packages.addIntentFilterForReceiver(ComponentName(DISTRIBUTOR, receiver.name), IntentFilter(REGISTER))
    }

    /** Signs in, opens the profile and flips the notifications switch on; the app asks the distributor to register. */
    private fun turnNotificationsOn() {
        installDistributor()
        compose.onNodeWithText("Профиль").performClick()
        compose.onNode(isToggleable()).performScrollTo().performClick()
        // Polls Robolectric's record of sent broadcasts for a REGISTER aimed at the distributor's
        // package.
        compose.waitUntil(10_000) { shadowOf(app).broadcastIntents.any { it.action == REGISTER && it.`package` == DISTRIBUTOR } }
        compose.waitForText("Подключаем уведомления…")
    }

    /** The push service in the app, as the distributor's messages reach it. */
    private fun pushService() = Robolectric.buildService(GarsanorPushService::class.java).create().get()

    /** The distributor's answer: an endpoint on its push server, with the Web Push keys the connector made. */
    private fun deliverEndpoint(url: String) {
        val random = SecureRandom()
        // key returns random bytes as URL-safe Base64 without padding. In Web Push, 65 bytes is
        // the size of an uncompressed P-256 public key and 16 the size of the auth secret.
        fun key(bytes: Int) = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))
        pushService().onNewEndpoint(PushEndpoint(url, PublicKeySet(key(65), key(16)), false), instance)
    }

    /**
     * Both stores must be empty before the registration counts as removed.
     */
    private fun registered() = StubServer.pushers("@alice:localhost").isNotEmpty() || StubServer.pushRegistrations().isNotEmpty()

    @Test
    fun switchRegistersTheEndpointWithRegistryAndPusherAndOffRemovesBoth() {
        compose.startSignedIn("alice").use {
            turnNotificationsOn()
            deliverEndpoint("https://ntfy.sh/upR4nd0mT0p1c")
            compose.waitForText("Уведомления включены")
            val pusher = StubServer.pushers("@alice:localhost").single()
            // The Matrix pusher's data.url points at the account service's notify path, not at the
            // distributor, so the account service sits between the homeserver and the push server.
            assertEquals(ServerAddresses.accountService + "/_matrix/push/v1/notify", pusher.getJSONObject("data").getString("url"))
            // The pusher's pushkey is the key under which the account service stores the
            // subscription holding the distributor's endpoint.
            val subscription = StubServer.pushRegistrations().getValue(pusher.getString("pushkey")).getJSONObject("subscription")
            assertEquals("https://ntfy.sh/upR4nd0mT0p1c", subscription.getString("endpoint"))

            compose.onNode(isToggleable()).performScrollTo().performClick()
            compose.waitForText("Уведомления выключены")
            // Removal finishes after the label changes, so the test pumps until both server-side
            // records are gone.
            compose.pumpUntil { !registered() }
        }
    }

    @Test
    fun foreignEndpointIsRefusedAndAnExpiredOneRemoved() {
        compose.startSignedIn("alice").use {
            turnNotificationsOn()
            // An endpoint on this host is refused, and neither record is created.
            deliverEndpoint("https://push.example/upR4nd0mT0p1c")
            compose.waitForText("Не удалось подключить уведомления")
            assertFalse(registered())

            // A later acceptable endpoint still registers, so an earlier refusal does not block
            // the switch.
            deliverEndpoint("https://ntfy.sh/upR4nd0mT0p1c")
            compose.waitForText("Уведомления включены")
            // The distributor dropped the registration: its endpoint is gone.
            pushService().onUnregistered(instance)
            compose.waitForText("Служба уведомлений отключена")
            // Losing the distributor's registration also clears both server-side records.
            compose.pumpUntil { !registered() }
        }
    }

    private companion object {
        const val DISTRIBUTOR = "org.unifiedpush.distributor.example"
        const val REGISTER = "org.unifiedpush.android.distributor.REGISTER"
    }
}
