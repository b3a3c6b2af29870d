/*
 * Walks one of Alice's own messages through edit, reaction and deletion in the app, checking each
 * result in Bob's SDK view of the room. It then checks that Bob's message offers reply but neither
 * edit nor delete. Bob's direct room has no name, so the room list shows it under his name.
 */
package ru.garsanor.messenger

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.rustcomponents.sdk.MsgLikeKind
import org.robolectric.RobolectricTestRunner

/** Edit, delete, react. */
@RunWith(RobolectricTestRunner::class)
class MessageActionsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun ownMessageIsEditedReactedToAndDeletedAfterConfirmation() {
        compose.startSignedIn().use {
            val bob = peer("bob", "Bob")
            val roomId = bob.roomWith("alice")
            // Sent from Alice's other session, so the message is hers yet reaches the app by sync.
            deviceOf("alice").say(roomId, "Черновая мысль")
            compose.openRoom("Bob")
            compose.waitForText("Черновая мысль")

            compose.openMessageMenu("Черновая мысль")
            compose.onNodeWithText("Изменить").performClick()
            compose.onNode(hasSetTextAction()).performTextReplacement("Чистая мысль")
            compose.onNodeWithContentDescription("Сохранить").performClick()
            compose.waitForText("изменено")
            compose.waitForText("Чистая мысль")
            // The edit stays the single item Bob sees, with the new body and isEdited set.
            val edited = bob.items(roomId).single()
            assertEquals("Чистая мысль", edited.text())
            assertTrue((edited.msgLike().kind as MsgLikeKind.Message).content.isEdited)

            compose.openMessageMenu("Чистая мысль")
            compose.onNode(hasText("🔥") and hasClickAction()).performClick()
            // waitWithApp keeps the main looper running while polling Bob's timeline, which a
            // condition on the screen alone would not.
            compose.waitWithApp { bob.items(roomId).single().msgLike().reactions.any { it.key == "🔥" } }
            compose.waitForText(" 1")
            // Tapping the reaction again takes it back.
            compose.onNode(hasText("🔥") and hasText(" 1")).performClick()
            compose.waitWithApp { bob.items(roomId).single().msgLike().reactions.isEmpty() }
            compose.waitForGone(" 1")

            compose.openMessageMenu("Чистая мысль")
            compose.onNodeWithText("Удалить").performClick()
            // Cancelling the confirmation must leave the message untouched on the server, as Bob
            // still sees its text.
            compose.onNodeWithText("Отмена").performClick()
            compose.waitForIdle()
            assertEquals("Чистая мысль", bob.items(roomId).single().text())
            compose.openMessageMenu("Чистая мысль")
            compose.onNodeWithText("Удалить").performClick()
            compose.waitForText("Удалить сообщение?")
            // The clickable filter picks the dialog's confirm button among nodes with this text.
            compose.onNode(hasText("Удалить") and hasClickAction()).performClick()
            compose.waitForText("Сообщение удалено")
            // A confirmed delete leaves a redacted item in place of the message.
            assertEquals(MsgLikeKind.Redacted, bob.items(roomId).single().msgLike().kind)

            // Someone else's message can be answered, but neither edited nor deleted.
            bob.say(roomId, "Чужое")
            compose.waitForText("Чужое")
            compose.openMessageMenu("Чужое")
            compose.onNodeWithText("Ответить").assertExists()
            compose.onNodeWithText("Изменить").assertDoesNotExist()
            compose.onNodeWithText("Удалить").assertDoesNotExist()
        }
    }
}
