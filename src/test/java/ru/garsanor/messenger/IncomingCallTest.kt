/*
 * Drives the incoming-call path on Robolectric. Alice's app is signed in and then closed, Bob
 * rings her through an SDK client and a caller widget, and a simulated push makes the app post a
 * ringing notification and register a Telecom call. The answer, decline and expiry tests each
 * start from bobRings and then act through the notification's intents, the call page's requests or
 * WorkManager's test driver. Two tests call the network monitor and the call store directly, with
 * no screen.
 */
package ru.garsanor.messenger

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.net.ConnectivityManager
import android.telecom.TelecomManager
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.CreateRoomParameters
import org.matrix.rustcomponents.sdk.RoomPreset
import org.matrix.rustcomponents.sdk.RoomVisibility
import org.matrix.rustcomponents.sdk.Session
import org.matrix.rustcomponents.sdk.SlidingSyncVersion
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowTelecomManager
import ru.garsanor.messenger.data.PendingCallNetworkMonitor
import ru.garsanor.messenger.data.SessionVault
import ru.garsanor.messenger.notifications.AndroidPushNotifications
import ru.garsanor.messenger.notifications.IncomingCallStore
import ru.garsanor.messenger.notifications.IncomingCallTarget
import ru.garsanor.messenger.notifications.IncomingCallTelecom
import ru.garsanor.messenger.notifications.VerifiedIncomingCall

/** A ring pushed to the app while it is in the background: shown, answered, declined or left to expire. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<GarsanorApplication>()
    private lateinit var bob: Client
    private lateinit var roomId: String
    private lateinit var ringId: String
    private lateinit var caller: CallerWidget

    @After
    fun bobsCallEnds() {
        if (::caller.isInitialized) caller.close()
    }

    /**
     * Finds the first posted notification whose main text equals text exactly, read through
     * Robolectric's shadow of NotificationManager; null while none matches.
     */
    private fun shownCall(text: String): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .firstOrNull { it.extras.getString(Notification.EXTRA_TEXT) == text }

    /**
     * Alice signed in and left the app, with notifications on; Bob, in their encrypted direct chat,
     * starts a call and rings her, and the distributor pushes the ring. Returns the ringing row.
     */
    private fun bobRings(lifetimeMillis: Long = 30_000): Notification {
        // startSignedIn resets the stub server and signs Alice in on screen. Closing the scenario
        // at once leaves her signed in with no activity in front, as after leaving the app.
        compose.startSignedIn("alice").close()
        bob = peer("bob", "Bob")
        roomId = runBlocking {
            bob.createRoom(CreateRoomParameters(null, true, true, RoomVisibility.Private, RoomPreset.TRUSTED_PRIVATE_CHAT, listOf("@alice:localhost")))
        }
        runBlocking { deviceOf("alice").getRoom(roomId)!!.join() }
        AndroidPushNotifications.requestRegistration(app, "@alice:localhost")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(TelecomManager::class.java)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL)
        caller = CallerWidget(bob, roomId)
        ringId = caller.ring("@alice:localhost", lifetimeMillis)
        deliverPush("@alice:localhost", roomId, ringId)
        // Returns only once the notification is posted and Telecom holds the call, so every test
        // that calls bobRings starts from a ringing state.
        compose.pumpUntil { shownCall("Входящий видеозвонок") != null }
        assertTrue(IncomingCallTelecom.hasCall())
        return shownCall("Входящий видеозвонок")!!
    }

    private fun callParticipants() = runBlocking { bob.getRoom(roomId)!!.roomInfo().activeRoomCallParticipants }

    @Test
    fun answerFromTheRingOpensTheAppAndJoinsTheCall() {
        // Cleared first, so the wait below notices only a call page created by this test's launch.
        ElementCallPage.latest = null
        val ring = bobRings()
        val answer = ring.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!
        // Launching the answer PendingIntent's saved Intent acts as the user's tap on answer; use
        // closes the activity when the block ends.
        ActivityScenario.launch<MainActivity>(shadowOf(answer).savedIntent).use {
            compose.pumpUntil { ElementCallPage.latest != null }
            val page = ElementCallPage.latest!!
            page.load(compose)
            // The app tells the prepared page to join, as the callee.
            compose.pumpUntil { page.request("io.element.join") != null }
            // After the page reports a joined membership and the bridge signals the join, the test
            // expects three things: the in-call notification, Alice among the call participants
            // Bob sees, and no stored invitation.
            page.publishMembership(compose, joined = true)
            page.bridge.onCallJoined()
            compose.pumpUntil { shownCall("Звонок РЯДОМ") != null }
            assertTrue(callParticipants().contains("@alice:localhost"))
            assertNull(IncomingCallStore.invitations.value)

            // Telecom reports the phone's own microphone mute; the page is asked to mute too.
            IncomingCallTelecom.current!!.session!!.setSystemMicrophoneMuted(true)
            compose.pumpUntil { page.request("io.element.device_mute") != null }
            val mute = page.request("io.element.device_mute")!!.getJSONObject("data")
            // Only audio is named: the request carries audio_enabled false and has no
            // video_enabled key at all.
            assertFalse(mute.getBoolean("audio_enabled"))
            assertFalse(mute.has("video_enabled"))

            // Hanging up the answered call ends it in Telecom too.
            compose.onNodeWithText("Завершить").performClick()
            // The hang-up button makes the app send a hangup request to the page. The page then
            // reports leaving and asks to close, after which Telecom must drop the call.
            compose.pumpUntil { page.request("im.vector.hangup") != null }
            page.publishMembership(compose, joined = false)
            page.bridge.requestClose()
            compose.pumpUntil { !IncomingCallTelecom.hasCall() }
        }
    }

    @Test
    fun pendingCallNetworkGoesOfflineWhenTheDefaultNetworkIsLost() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Snapshot of the callbacks registered before the monitor, so the set difference below is
        // exactly the one the monitor registers; single fails if it registers none or several.
        val before = connectivity.networkCallbacks.toSet()
        val seen = mutableListOf<Boolean>()
        PendingCallNetworkMonitor(app) { seen += it }.use { monitor ->
            val callback = (connectivity.networkCallbacks - before).single()
            // Android hands each callback its own Network object for the same network.
            callback.onAvailable(ShadowNetwork.newInstance(7))
            callback.onBlockedStatusChanged(ShadowNetwork.newInstance(7), false)
            assertTrue(monitor.isUsable)
            callback.onLost(ShadowNetwork.newInstance(7))
            assertFalse(monitor.isUsable)
            // Three callbacks produce two reports. Availability plus an unblocked status gives one
            // true, and the loss gives one false, so the listener hears state changes rather than
            // every callback.
            assertEquals(listOf(true, false), seen)
        }
    }

    @Test
    fun declineFromTheRingSendsTheDeclineToTheCaller() {
        val ring = bobRings()
        val decline = ring.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!
        decline.send()
        compose.pumpUntil { !IncomingCallTelecom.hasCall() }
        assertNull(shownCall("Входящий видеозвонок"))
        // Meets the constraints of queued call work so it can run. The test then waits for Bob's
        // client to see one decline event whose m.relates_to points at the ring's event id.
        runQueuedWork()
        compose.pumpUntil { caller.events("org.matrix.msc4310.rtc.decline").isNotEmpty() }
        val declined = caller.events("org.matrix.msc4310.rtc.decline").single()
        assertEquals(ringId, declined.getJSONObject("content").getJSONObject("m.relates_to").getString("event_id"))
    }

    @Test
    fun unansweredRingExpiresAndIsCleared() {
        // An 8 s lifetime keeps the test short; the wait allows 20 s of wall-clock time for the
        // stored invite's expiresAtMillis to pass.
        bobRings(lifetimeMillis = 8_000)
        val stored = IncomingCallStore.invitations.value!!
        compose.pumpUntil(20_000) { System.currentTimeMillis() > stored.invite.expiresAtMillis }
        // The expiry alarm fires.
        val expiry = WorkManager.getInstance(app).getWorkInfosForUniqueWork("garsanor-call-expiry-${stored.nonce}").get().single()
        // The test driver does not run delayed work by itself. The expiry worker, unique per
        // stored nonce, is therefore released by marking its initial delay met.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(expiry.id)
        compose.pumpUntil { !IncomingCallTelecom.hasCall() && shownCall("Входящий видеозвонок") == null }
        assertNull(IncomingCallStore.restore(app))
    }

    @Test
    fun storeHoldsOneLiveCallForTheSignedInAccountAndRefusesReplays() {
        // Only the stub server and WorkManager are needed. Saving a session for @alice:localhost
        // gives the store a signed-in account for the invites below.
        Device.prepare()
        SessionVault(File(app.filesDir, "matrix/session.enc"))
            .save(Session("token", null, "@alice:localhost", "PHONE", "http://localhost", null, SlidingSyncVersion.NATIVE))
        // Builds an invite for Alice in one room, expiring inMillis from now. The \$ keeps Kotlin
        // from reading the event id's leading dollar as a template.
        fun invite(event: String, caller: String = "@bob:localhost", inMillis: Long = 30_000) =
            VerifiedIncomingCall("@alice:localhost", "!room:localhost", event, caller, System.currentTimeMillis() + inMillis, false, true)

        // Refusals in order: a ring whose caller is Alice herself, and one expiring 121 s ahead
        // while 30 s is accepted. The accepted ring then blocks a second one.
        assertNull(IncomingCallStore.offer(app, invite("\$own", caller = "@alice:localhost")))
        assertNull(IncomingCallStore.offer(app, invite("\$far", inMillis = 121_000)))
        val stored = IncomingCallStore.offer(app, invite("\$ring"))!!
        assertNull(IncomingCallStore.offer(app, invite("\$second")))
        // The notification's answer intent names the live call only.
        val answer = IncomingCallTarget.openIntent(app, stored, answer = true)
        // The intent's request id is the stored nonce joined to the answer flag, so answering
        // gives "nonce:true". Once the call is dismissed, the same intent resolves to no target.
        assertEquals("${stored.nonce}:true", IncomingCallTarget.fromIntent(app, answer)!!.requestId)
        assertNotNull(IncomingCallStore.dismiss(app, stored.nonce))
        assertNull(IncomingCallTarget.fromIntent(app, answer))
        // The same ring pushed again is a replay.
        assertNull(IncomingCallStore.offer(app, invite("\$ring")))

        // The store is empty again after the dismiss, so a new ring is accepted. With 300 ms to
        // live, it is gone once 400 ms of wall time and of main-looper time have passed.
        val short = IncomingCallStore.offer(app, invite("\$short", inMillis = 300))!!
        Thread.sleep(400)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
        assertNull(IncomingCallStore.get(app, short.nonce))
    }
}
