/*
 * Checks the open room. On screen it covers edits, replies, reactions, read receipts, typing,
 * loading older history and going back to the list. It also checks how timeline items are mapped
 * into ChatMessage values. Bob's client and the other users' second devices write events straight
 * to the server while the app is signed in. The first test reads the result on screen. The second
 * reads it through repository.openTimeline, whose lease is handed back with closeTimelineLease.
 */
package ru.garsanor.messenger

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.rustcomponents.sdk.EditedContent
import org.matrix.rustcomponents.sdk.ReceiptType
import org.matrix.rustcomponents.sdk.messageEventContentFromMarkdown
import org.robolectric.RobolectricTestRunner
import ru.garsanor.messenger.data.ChatMessage
import ru.garsanor.messenger.data.closeTimelineLease
import stubs.StubServer

/** Read a room. */
@RunWith(RobolectricTestRunner::class)
class RoomTimelineTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun roomShowsTimelineLoadsOlderAndClosesToList() {
        compose.startSignedIn().use {
            val bob = peer("bob", "Bob")
            val roomId = bob.roomWith("alice", name = "Дача")
            (1..25).forEach { bob.say(roomId, "Строка %02d".format(it)) }
            val phone = deviceOf("alice")
            // deviceOf gives alice's second client, so this message counts as her own in the app.
            phone.say(roomId, "Вопрос Алисы")
            runBlocking {
                val timeline = bob.getRoom(roomId)!!.timeline()
                timeline.edit(bob.item(roomId, "Строка 25").eventOrTransactionId,
                    EditedContent.RoomMessage(messageEventContentFromMarkdown("Строка 25 исправлена")))
                timeline.sendReply(messageEventContentFromMarkdown("Ответ Боба"), bob.item(roomId, "Вопрос Алисы").eventId())
                bob.waitForSent(roomId, "Ответ Боба")
                timeline.toggleReaction(bob.item(roomId, "Вопрос Алисы").eventOrTransactionId, "👍")
            }
            phone.say(roomId, "Спасибо")
            // Bob's read receipt is what later marks alice's last message "Спасибо" as read.
            runBlocking { bob.getRoom(roomId)!!.timeline().markAsRead(ReceiptType.READ) }

            compose.openRoom("Дача")
            compose.waitForText("Спасибо")
            runBlocking { bob.getRoom(roomId)!!.typingNotice(true) }
            // The typing line shows "bob" rather than the display name "Bob".
            compose.waitForText("bob печатает…")
            // Own last message read by the other side; a new message shows at once (the list follows it).
            compose.waitForText("прочитано")
            bob.say(roomId, "Свежее")
            compose.waitForText("Свежее")
            // The reply quotes its target; the reaction counts one.
            val list = compose.onNode(hasScrollToIndexAction())
            // Finds the quote: Вопрос Алисы next to the sender alice, inside a node whose sibling
            // holds the reply text.
            list.performScrollToNode(hasText("Вопрос Алисы") and hasAnySibling(hasText("alice")) and hasParent(hasAnySibling(hasText("Ответ Боба"))))
            list.performScrollToNode(hasText("👍") and hasText(" 1"))
            list.performScrollToNode(hasText("Строка 25 исправлена"))
            val edited = bob.items(roomId).first { it.text() == "Строка 25 исправлена" }.timestamp.toLong()
            compose.onAllNodesWithText("Bob")[0].assertExists()
            // The edit label shows the timestamp Bob's timeline reports for the edited item,
            // formatted HH:mm in the Russian locale.
            compose.onNode(hasText("изменено · " + SimpleDateFormat("HH:mm", Locale("ru")).format(Date(edited)))).assertExists()

            // Older messages: only the newest 20 items came first; scrolling to the top loads the rest.
            list.performScrollToIndex(20)
            compose.waitUntil(10_000) {
                runCatching { list.performScrollToNode(hasText("Строка 01")) }.isSuccess
            }

            compose.onNodeWithContentDescription("Назад").performClick()
            compose.waitForText("Профиль")
            compose.waitForText("Дача")
        }
    }

    /** toChatMessage as the open timeline hands its items to the screen. */
    @Test
    fun timelineItemsMapToMessages() {
        compose.startSignedIn().use {
            val bob = peer("bob", "Bob")
            // carol is created without a display name, so her localpart becomes her sender name.
            StubServer.createAccount("carol", "password-carol")
            val roomId = bob.roomWith("alice", "carol", name = "Группа")
            bob.say(roomId, "Будет удалено")
            deviceOf("carol").say(roomId, "Без имени")
            deviceOf("alice").say(roomId, "Моё")
            runBlocking {
                val timeline = bob.getRoom(roomId)!!.timeline()
                // Redacts with no reason; the mapped message then reads as deleted.
                timeline.redactEvent(bob.item(roomId, "Будет удалено").eventOrTransactionId, null)
                // Carol's receipt falls after alice's message and before bob's last one.
                deviceOf("carol").getRoom(roomId)!!.timeline().markAsRead(ReceiptType.READ)
                bob.say(roomId, "Последнее")
                timeline.markAsRead(ReceiptType.READ)
            }
            var messages = emptyList<ChatMessage>()
            val lease = onIo { repository.openTimeline(roomId) { messages = it } }
            // waitWithApp lets the app's work run until all four items, deleted one first, have
            // reached the callback.
            compose.waitWithApp { messages.size == 4 && messages[0].body == "Сообщение удалено" }
            // Destructuring follows timeline order: the deleted message, carol's, alice's and
            // bob's last one.
            val (deleted, nameless, mine, last) = messages
            assertEquals(listOf(false, false), listOf(deleted.canReply, deleted.mine))
            assertEquals("carol", nameless.senderDisplayName)
            // The last message belongs to bob, so it cannot be edited from alice's side.
            assertEquals(listOf(true, true, true, false), listOf(mine.mine, mine.canEdit, mine.sent, last.canEdit))
            // Carol's receipt counts on the own message; on Bob's last one neither his own nor ours does.
            assertEquals(1, mine.readByOtherCount)
            assertEquals(0, last.readByOtherCount)
            // The lease is released so the open timeline does not outlive the test.
            onIo { repository.closeTimelineLease(lease) }
        }
    }
}
