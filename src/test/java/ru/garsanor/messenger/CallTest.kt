/*
 * Tests calls from a direct chat and call access in a group, against signed-in users whose other
 * clients come from peer and deviceOf. No JavaScript runs, so the call WebView is played through
 * ElementCallPage: the test reads what the app posted into the page and answers through the app's
 * bridge object. The audio call test follows a strict order: microphone permission, page load and
 * capabilities, membership, ring, then hang-up. The other tests cover a failed script load,
 * turning on group calls through room power levels, and which scripts the bundled call page leaves
 * inert.
 */
package ru.garsanor.messenger

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.CreateRoomParameters
import org.matrix.rustcomponents.sdk.RoomPreset
import org.matrix.rustcomponents.sdk.RoomVisibility
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.garsanor.messenger.calls.StaticCallPage
import uniffi.ruma_events.stateEventTypeFromString

/** Calls started from a direct chat, and who may call in a group. */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<GarsanorApplication>()

    /** The page's getUserMedia for the microphone, as the WebView hands it to the app. */
    private class MicrophoneRequest : PermissionRequest() {
        // Stays null until the app answers; deny stores an empty list, so a denial can be told
        // apart from no answer yet.
        @Volatile var granted: List<String>? = null
        // The request claims the call page's own origin, the same one used for the page's scripts
        // below.
        override fun getOrigin(): Uri = Uri.parse(StaticCallPage.origin + "/")
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<out String>) { granted = resources.toList() }
        override fun deny() { granted = emptyList() }
    }

    /**
     * Reads the room's active call participants as the given client currently sees them.
     */
    private fun callParticipants(client: Client, roomId: String) =
        runBlocking { client.getRoom(roomId)!!.roomInfo().activeRoomCallParticipants }

    /** Bob's direct chat with Alice, joined by her. */
    private fun directChatWith(bob: Client): String = runBlocking {
        // Bob invites @alice:localhost, and another device of Alice joins, so the chat is shared
        // before the app opens it.
        bob.createRoom(CreateRoomParameters(null, true, true, RoomVisibility.Private, RoomPreset.TRUSTED_PRIVATE_CHAT, listOf("@alice:localhost")))
            .also { deviceOf("alice").getRoom(it)!!.join() }
    }

    @Test
    fun audioCallInDirectChatJoinsWithMicrophoneAndHangsUp() {
        // latest lives in a companion object and outlives a test, so it is cleared to stop a page
        // from an earlier test passing the wait below.
        ElementCallPage.latest = null
        val scenario = compose.startSignedIn("alice")
        val bob = peer("bob", "Bob")
        val roomId = directChatWith(bob)
        scenario.use {
            compose.openRoom("Bob")
            compose.onNodeWithContentDescription("Аудиозвонок").performClick()
            compose.waitForText("Звонок РЯДОМ")
            compose.pumpUntil { ElementCallPage.latest != null }
            val page = ElementCallPage.latest!!
            assertEquals(roomId, page.urlParameter("roomId"))
            assertEquals("start_call_dm_voice", page.urlParameter("intent"))

            // The page asks for the microphone; Android shows its dialog and the user allows it.
            val microphone = MicrophoneRequest()
            // The request goes straight to the WebView's chrome client, in place of the page
            // calling getUserMedia.
            page.webChromeClient.onPermissionRequest(microphone)
            scenario.onActivity { activity ->
                val asked = shadowOf(activity).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
                // The shadow grant comes first, so permission checks agree with the result
                // delivered on the next line.
                shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            compose.pumpUntil { microphone.granted != null }
            assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), microphone.granted)

            // Element Call joins the call and rings Bob; the ring is addressed to him alone.
            page.load(compose)
            page.publishMembership(compose, joined = true)
            page.bridge.onCallJoined()
            // The page asks to ring the whole room (room true); the checks below expect the stored
            // event to name only @bob:localhost, with room false.
            page.call(compose, "send_event", JSONObject().put("type", "org.matrix.msc4075.rtc.notification").put("content",
                JSONObject().put("notification_type", "ring").put("sender_ts", System.currentTimeMillis()).put("lifetime", 30_000)
                    .put("m.mentions", JSONObject().put("room", true))))
            assertTrue(callParticipants(bob, roomId).contains("@alice:localhost"))
            // CallerWidget reads the ring through Bob's own widget driver, and use closes it
            // before the hang-up.
            CallerWidget(bob, roomId).use { bobsPhone ->
                val rings = bobsPhone.request("org.matrix.msc2876.read_events", JSONObject().put("type", "org.matrix.msc4075.rtc.notification"))
                val mentions = rings.getJSONArray("events").getJSONObject(0).getJSONObject("content").getJSONObject("m.mentions")
                assertEquals("[\"@bob:localhost\"]", mentions.getJSONArray("user_ids").toString())
                assertFalse(mentions.getBoolean("room"))
            }

            // Hanging up asks the page to leave; it withdraws the membership and closes.
            compose.onNodeWithText("Завершить").performClick()
            // Pressing the end button should make the app post an im.vector.hangup request into
            // the page.
            compose.pumpUntil { page.request("im.vector.hangup") != null }
            page.publishMembership(compose, joined = false)
            page.bridge.requestClose()
            compose.waitForGone("Звонок РЯДОМ")
            // Once the page withdraws its membership, Bob no longer sees Alice among the call
            // participants.
            assertFalse(callParticipants(bob, roomId).contains("@alice:localhost"))
        }
    }

    @Test
    fun callScriptThatFailsToLoadShowsTheErrorInsteadOfTheCover() {
        // Same reset as above, so the page played is the one this test opens.
        ElementCallPage.latest = null
        val scenario = compose.startSignedIn("alice")
        val bob = peer("bob", "Bob")
        directChatWith(bob)
        scenario.use {
            compose.openRoom("Bob")
            compose.onNodeWithContentDescription("Аудиозвонок").performClick()
            compose.pumpUntil { ElementCallPage.latest != null }
            // A request for the page's main script that is not the main frame, the case the app
            // must still report as a failure.
            val script = object : WebResourceRequest {
                override fun getUrl(): Uri = Uri.parse(StaticCallPage.origin + "/element-call/assets/index.js")
                override fun isForMainFrame() = false
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
            ElementCallPage.latest!!.webViewClient.onReceivedHttpError(null, script, null)
            compose.waitForText("Не удалось загрузить компоненты звонка. Попробуй установить последнюю версию РЯДОМ.")
            // The connecting cover must disappear once the error is shown.
            compose.waitForGone("Подключаем звонок…")
        }
    }

    @Test
    fun groupCallAccessSettingLetsMembersCall() {
        val scenario = compose.startSignedIn("alice")
        val bob = peer("bob", "Bob")
        // Alice created the group on her other phone, so she administers it.
        val roomId = runBlocking {
            deviceOf("alice").createRoom(CreateRoomParameters("Семья", true, false, RoomVisibility.Private, RoomPreset.PRIVATE_CHAT, listOf("@bob:localhost")))
        }
        runBlocking { bob.getRoom(roomId)!!.join() }
        // True only when Bob's power level lets him send call member state in this group.
        val bobMayCall = { runBlocking { bob.getRoom(roomId)!!.getPowerLevels().canOwnUserSendState(stateEventTypeFromString(CALL_MEMBER)) } }
        // Before the setting is changed, the private chat preset leaves Bob unable to send call
        // member state.
        assertFalse(bobMayCall())
        scenario.use {
            compose.openRoom("Семья")
            compose.onNodeWithContentDescription("Ещё").performClick()
            compose.waitForText("Разрешить звонки в группе")
            compose.onNodeWithText("Разрешить звонки в группе").performClick()
            // Pumps until the new power levels reach Bob's client.
            compose.pumpUntil { bobMayCall() }
            compose.onNodeWithContentDescription("Ещё").performClick()
            compose.waitForText("Запретить звонки в группе")
        }
    }

    @Test
    fun bundledCallPageKeepsEveryScriptInertUntilThePreloadStartsIt() {
        val html = StaticCallPage.html(app)
        // Four scripts sit inside template elements, whose contents the browser does not run until
        // they are cloned out.
        assertEquals(4, Regex("<template data-garsanor-call-script><script").findAll(html).count())
        // With five script tags in all, exactly one lies outside a template: the deferred preload
        // checked on the next line.
        assertEquals(5, Regex("<script\\b").findAll(html).count())
        assertTrue(html.contains("<script src=\"/garsanor-call-preload.js\" defer></script></head>"))
    }
}
