/*
 * Drives the chat screen through Compose test helpers while peer accounts act on the server, and
 * checks the result on the peer's side as well as on screen. The first test sends a plain message
 * and a reply, checks that the reply points at the quoted event, and then checks that the composer
 * draft stays with its room. The second test makes StubServer unreachable so that both sends fail.
 * It then aborts one failed message and retries the other once the server is back.
 */
package ru.garsanor.messenger

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** Send and reply. */
@RunWith(RobolectricTestRunner::class)
class SendMessageTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun messageAndReplyAreSentAndDraftStaysWithItsRoom() {
        compose.startSignedIn().use {
            val bob = peer("bob", "Bob")
            val roomId = bob.roomWith("alice")
            bob.say(roomId, "Как дела?")
            peer("carol", "Carol").roomWith("alice", name = "Соседи")

            compose.openRoom("Bob")
            compose.send("Привет, Боб")
            compose.waitForText("отправлено")
            // The screen's status text is not enough on its own: the message must also arrive in
            // Bob's timeline.
            bob.waitForSent(roomId, "Привет, Боб")

            compose.openMessageMenu("Как дела?")
            compose.onNodeWithText("Ответить").performClick()
            compose.waitForText("Ответ: @bob:localhost")
            compose.send("Хорошо")
            bob.waitForSent(roomId, "Хорошо")
            // The reply is linked by event id, so the id of Bob's "Как дела?" must equal the
            // in-reply-to id carried by Alice's "Хорошо".
            assertEquals(bob.item(roomId, "Как дела?").eventId(), bob.item(roomId, "Хорошо").msgLike().inReplyTo!!.eventId())

            // A draft typed in one room is not shown in another and is back when its room opens again.
            compose.onNode(hasSetTextAction()).performTextInput("Черновик для Боба")
            // Leaving the room without sending keeps the typed text only as a draft, which the
            // next steps look for in each room.
            compose.onNodeWithContentDescription("Назад").performClick()
            compose.openRoom("Соседи")
            compose.onNode(hasSetTextAction()).assert(hasText("Черновик для Боба").not())
            compose.onNodeWithContentDescription("Назад").performClick()
            compose.openRoom("Bob")
            compose.onNode(hasSetTextAction()).assert(hasText("Черновик для Боба"))
        }
    }

    @Test
    fun failedSendCanBeRetriedOrAborted() {
        compose.startSignedIn().use {
            val bob = peer("bob", "Bob")
            val roomId = bob.roomWith("alice")
            compose.openRoom("Bob")
            // With the server unreachable, both following sends fail and stay in the timeline,
            // each with its own actions.
            StubServer.reachable = false
            compose.send("Повторю")
            compose.waitForText("Повторить")
            compose.send("Передумаю")
            // Each failed bubble offers its own abort action, so a count of exactly 2 shows that
            // both sends have failed before the server comes back.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Отменить отправку")).fetchSemanticsNodes().size == 2 }
            // The server is back before either action is tapped, so the retry can succeed.
            StubServer.reachable = true

            compose.inBubble("Передумаю", hasText("Отменить отправку")).performClick()
            compose.waitForGone("Передумаю")
            compose.inBubble("Повторю", hasText("Повторить")).performClick()
            bob.waitForSent(roomId, "Повторю")
            compose.waitForGone("не отправлено")
            // Only the retried message reaches Bob. The aborted one was never delivered, so the
            // list holds exactly one text.
            assertEquals(listOf("Повторю"), bob.items(roomId).map { it.text() })
        }
    }
}
