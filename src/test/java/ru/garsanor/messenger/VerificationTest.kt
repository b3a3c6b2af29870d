/*
 * Tests verifying the app's device with another device of the same account. OtherDevice signs
 * Alice in through the SDK before the app does, and records each controller callback where the
 * test can poll it with waitUntil. The tests drive both sides in turn: the app's buttons on one
 * side, and the SDK controller's acknowledge, accept, start and approve calls on the other. Each
 * step waits for the other side's state before the next one. The last test takes StubServer
 * offline to check that the error stays until dismissed.
 */
package ru.garsanor.messenger

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.rustcomponents.sdk.SessionVerificationControllerDelegate
import org.matrix.rustcomponents.sdk.SessionVerificationData
import org.matrix.rustcomponents.sdk.SessionVerificationRequestDetails
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** Verifying this device with another device of the same account. */
@RunWith(RobolectricTestRunner::class)
class VerificationTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Alice's first (verified) device, acting through the SDK; it records what its controller reports. */
    private class OtherDevice : SessionVerificationControllerDelegate {
        // Signs in as soon as the object is built, before the app launches, so this is Alice's
        // first device.
        val client = deviceOf("alice")
        // The delegate is set while the object is built, before any request is sent, so the
        // controller's first callbacks already reach it.
        val controller = runBlocking { client.getSessionVerificationController() }.also { it.setDelegate(this) }
        // Callbacks arrive on SDK threads while the test reads on its own, hence the copy-on-write
        // list and the volatile fields.
        val events = CopyOnWriteArrayList<String>()
        @Volatile var request: SessionVerificationRequestDetails? = null
        @Volatile var emoji = ""

        override fun didReceiveVerificationRequest(details: SessionVerificationRequestDetails) { request = details; events += "request" }
        override fun didAcceptVerificationRequest() { events += "accepted" }
        override fun didStartSasVerification() { events += "sas" }
        override fun didReceiveVerificationData(data: SessionVerificationData) {
            // Only the emoji form is handled, and any other data makes the cast throw. The symbols
            // are joined by two spaces, and the test later looks up exactly this string on screen.
            emoji = (data as SessionVerificationData.Emojis).emojis.joinToString("  ") { it.symbol() }
        }
        override fun didFail() { events += "failed" }
        override fun didCancel() { events += "cancelled" }
        override fun didFinish() { events += "finished" }
    }

    /** A fresh server with Alice's verified device; the app signs in as her second device and opens the profile. */
    private fun signInSecondDevice(): Pair<OtherDevice, ActivityScenario<MainActivity>> {
        Device.prepare()
        StubServer.reset()
        StubServer.createAccount("alice", "password-alice", "Alice")
        val other = OtherDevice()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.signIn("alice")
        compose.onNodeWithText("Профиль").performClick()
        compose.waitForText("Подтверждение устройства")
        return other to scenario
    }

    /**
     * Scrolls first so that buttons below the visible part of the profile can still be tapped.
     */
    private fun ComposeTestRule.tap(text: String) = onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun requestFromThisDeviceComparesEmojiAndApproves() {
        val (other, scenario) = signInSecondDevice()
        scenario.use {
            compose.tap("Подтвердить устройство")
            compose.waitForText("Подтверди запрос на другом своём устройстве")
            // The app's request reaches the other device asynchronously, and the delegate stores
            // it in request when it arrives.
            compose.waitUntil(10_000) { other.request != null }
            val request = other.request!!
            runBlocking {
                // The other device answers with the sender and flow id from the received request,
                // then accepts it.
                other.controller.acknowledgeVerificationRequest(request.senderProfile.userId, request.flowId)
                other.controller.acceptVerificationRequest()
            }
            compose.waitForText("Сравни эмодзи на обоих устройствах")
            // The emoji come through didReceiveVerificationData, and an empty string means they
            // have not come yet.
            compose.waitUntil(10_000) { other.emoji.isNotEmpty() }
            // Both devices show the same seven emoji.
            compose.onNodeWithText(other.emoji).assertExists()
            compose.tap("Совпадают")
            // The app confirmed first, and the flow finishes only once the other device approves
            // as well.
            runBlocking { other.controller.approveVerification() }
            compose.waitForText("Устройство подтверждено")
            compose.waitUntil(10_000) { "finished" in other.events }
        }
    }

    @Test
    fun incomingRequestIsAcceptedAndMismatchedEmojiRejected() {
        val (other, scenario) = signInSecondDevice()
        scenario.use {
            // Here the other device starts the request, so the app shows it as incoming under the
            // device name that deviceOf gave at login.
            runBlocking { other.controller.requestDeviceVerification() }
            compose.waitForText("Запрос подтверждения от alice's phone")
            compose.tap("Принять")
            compose.waitUntil(10_000) { "accepted" in other.events }
            // SAS is started only after the app's accept has reached the other device.
            runBlocking { other.controller.startSasVerification() }
            compose.waitForText("Сравни эмодзи на обоих устройствах")
            compose.onNodeWithText(other.emoji).assertExists()
            // Rejecting the match cancels the flow on both sides: the app shows it was cancelled
            // and the other device's delegate records "cancelled".
            compose.tap("Не совпадают")
            compose.waitForText("Проверка отменена.")
            compose.waitUntil(10_000) { "cancelled" in other.events }
        }
    }

    @Test
    fun failedRequestShowsErrorUntilDismissed() {
        val (_, scenario) = signInSecondDevice()
        scenario.use {
            // The server is offline before the tap, so the request itself fails.
            StubServer.reachable = false
            compose.tap("Подтвердить устройство")
            compose.waitForText("Подтверждение не удалось")
            // The server is back before dismissing, so the rest of this test runs with it
            // reachable.
            StubServer.reachable = true
            // The verification's own button: the offline sync may show a notice with "Закрыть" too.
            compose.onNode(hasText("Закрыть") and hasAnySibling(hasText("Подтвердить устройство"))).performScrollTo().performClick()
            compose.waitForGone("Подтверждение не удалось")
            compose.onNodeWithText("Подтвердить устройство").assertExists()
        }
    }
}
