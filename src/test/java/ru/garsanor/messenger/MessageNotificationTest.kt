package ru.garsanor.messenger

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.rustcomponents.sdk.EventOrTransactionId
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.unifiedpush.android.connector.data.PushMessage
import ru.garsanor.messenger.notifications.AndroidPushNotifications
import ru.garsanor.messenger.notifications.GarsanorPushService
import ru.garsanor.messenger.notifications.IncomingCallWork
import ru.garsanor.messenger.notifications.MessageNotificationTarget

/** Android's part in a push: the distributor's message reaches the app's push service, and the work it queues runs. */
fun deliverPush(accountId: String, roomId: String, eventId: String) {
    val payload = JSONObject().put("notification", JSONObject().put("account_id", accountId).put("room_id", roomId).put("event_id", eventId))
    Robolectric.buildService(GarsanorPushService::class.java).create().get()
        .onMessage(PushMessage(payload.toString().toByteArray(), true), AndroidPushNotifications.instanceForAccount(accountId))
    runQueuedWork()
}

/** The device is online: the network constraint of the app's queued work is met. */
fun runQueuedWork() {
    val app = ApplicationProvider.getApplicationContext<GarsanorApplication>()
    val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
    WorkManager.getInstance(app).getWorkInfosByTag(IncomingCallWork.TAG).get()
        .filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
}

/** A pushed message shows a notification that opens its room. */
@RunWith(RobolectricTestRunner::class)
class MessageNotificationTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<GarsanorApplication>()

    @Test
    fun pushedMessageShowsNotificationThatOpensTheRoom() {
        val scenario = compose.startSignedIn("alice")
        val bob = peer("bob", "Bob")
        val roomId = bob.roomWith("alice")
        // The user turned notifications on earlier and allowed them.
        AndroidPushNotifications.requestRegistration(app, "@alice:localhost")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The user leaves the app; Bob writes.
        scenario.close()
        bob.say(roomId, "Привет из дома")
        val eventId = (bob.item(roomId, "Привет из дома").eventOrTransactionId as EventOrTransactionId.EventId).eventId
        deliverPush("@alice:localhost", roomId, eventId)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        compose.pumpUntil { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        assertEquals("Новое сообщение", notification.extras.getString("android.text"))

        // Tapping it opens MainActivity on Bob's chat.
        ActivityScenario.launch<MainActivity>(shadowOf(notification.contentIntent).savedIntent).use {
            compose.waitForText("Привет из дома")
            compose.waitForDescription("Аудиозвонок")
        }
    }

    @Test
    fun notificationTargetCarriesOnlyWellFormedIdsAndOneDelivery() {
        val intent = MessageNotificationTarget.openIntent(app, "@alice:localhost", "!room:localhost", "\$event")!!
        val target = MessageNotificationTarget.fromIntent(intent)!!
        assertEquals("!room:localhost", target.roomId)
        assertEquals(target, MessageNotificationTarget.fromBundle(target.toBundle()))
        // Ids that are not Matrix ids give no target, and neither does a non-canonical delivery id.
        assertNull(MessageNotificationTarget.openIntent(app, "alice", "!room:localhost", "\$event"))
        assertNull(MessageNotificationTarget.openIntent(app, "@alice:localhost", "!room :localhost", "\$event"))
        val tampered = Intent(intent).putExtra("ru.garsanor.messenger.notification.DELIVERY", target.requestId.uppercase())
        assertNull(MessageNotificationTarget.fromIntent(tampered))
        // Once handled, the intent is an ordinary launch.
        MessageNotificationTarget.clearIntent(intent)
        assertNull(MessageNotificationTarget.fromIntent(intent))
    }
}
