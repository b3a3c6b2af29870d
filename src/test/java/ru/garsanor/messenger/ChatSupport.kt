package ru.garsanor.messenger

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.CreateRoomParameters
import org.matrix.rustcomponents.sdk.EventOrTransactionId
import org.matrix.rustcomponents.sdk.EventTimelineItem
import org.matrix.rustcomponents.sdk.MessageType
import org.matrix.rustcomponents.sdk.MsgLikeContent
import org.matrix.rustcomponents.sdk.MsgLikeKind
import org.matrix.rustcomponents.sdk.RoomPreset
import org.matrix.rustcomponents.sdk.RoomVisibility
import org.matrix.rustcomponents.sdk.TimelineDiff
import org.matrix.rustcomponents.sdk.TimelineItem
import org.matrix.rustcomponents.sdk.TimelineItemContent
import org.matrix.rustcomponents.sdk.messageEventContentFromMarkdown
import org.robolectric.Shadows.shadowOf
import ru.garsanor.messenger.data.MatrixRepository
import stubs.StubServer

// Chat helpers for the room, message, attachment, voice and new-chat tests: the user's side drives
// the screen, the other side acts through its own SDK client.

/** A fresh server with [login] on it; MainActivity started and signed in through the sign-in screen. */
fun ComposeTestRule.startSignedIn(login: String = "alice"): ActivityScenario<MainActivity> {
    StubServer.reset()
    return Device.launchWithAccount(login).also { signIn(login) }
}

/** The app's repository (the one GarsanorApplication hands the screens). */
val repository: MatrixRepository
    get() = ApplicationProvider.getApplicationContext<GarsanorApplication>().matrixRepository

/** Another user ([login], display name [name]) signed in on their own phone. */
fun peer(login: String, name: String): Client {
    StubServer.createAccount(login, "password-$login", name)
    return deviceOf(login)
}

/** Creates a room with [members] (direct without a [name]); each member accepts on their own phone. */
fun Client.roomWith(vararg members: String, name: String? = null): String = runBlocking {
    val roomId = createRoom(
        CreateRoomParameters(
            name.orEmpty(), false, name == null, RoomVisibility.Private,
            if (name == null) RoomPreset.TRUSTED_PRIVATE_CHAT else RoomPreset.PRIVATE_CHAT, members.map { "@$it:localhost" },
        ),
    )
    members.forEach { deviceOf(it).getRoom(roomId)!!.join() }
    roomId
}

fun Client.say(roomId: String, text: String) = runBlocking {
    getRoom(roomId)!!.timeline().send(messageEventContentFromMarkdown(text))
    waitForSent(roomId, text)
}

/** Waits until the message [text] has reached the server, as this client sees it. */
fun Client.waitForSent(roomId: String, text: String) {
    val deadline = System.currentTimeMillis() + 10_000
    while (items(roomId).none { it.isRemote && it.text() == text }) {
        check(System.currentTimeMillis() < deadline) { "«$text» was not sent" }
        runMainLooper()
    }
}

/** Lets the app's main thread run for a moment (a condition that reads no screen does not). */
private fun runMainLooper() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    Thread.sleep(2)
}

/** Waits for [done] (a condition on the server or the app's state) while the app keeps running. */
fun ComposeTestRule.waitWithApp(timeoutMillis: Long = 10_000, done: () -> Boolean) =
    waitUntil(timeoutMillis) { runMainLooper(); done() }

/** The timeline as this client sees it now (the newest items). */
fun Client.items(roomId: String): List<EventTimelineItem> = runBlocking {
    val timeline = getRoom(roomId)!!.timeline()
    val first = CompletableDeferred<List<TimelineItem>>()
    val handle = timeline.addListener { diff -> (diff.first() as? TimelineDiff.Reset)?.let { first.complete(it.values) } }
    try {
        withTimeout(10_000) { first.await() }.mapNotNull { it.asEvent() }
    } finally {
        handle.cancel()
        timeline.destroy()
    }
}

fun EventTimelineItem.msgLike(): MsgLikeContent = (content as TimelineItemContent.MsgLike).content

fun EventTimelineItem.text(): String? =
    (((content as? TimelineItemContent.MsgLike)?.content?.kind) as? MsgLikeKind.Message)?.content?.body

/** The message type of a sent message (text, image, file...). */
fun EventTimelineItem.msgType(): MessageType = (msgLike().kind as MsgLikeKind.Message).content.msgType

fun EventTimelineItem.eventId(): String = (eventOrTransactionId as EventOrTransactionId.EventId).eventId

fun Client.item(roomId: String, text: String): EventTimelineItem = items(roomId).first { it.text() == text }

/** Runs [block] on an IO thread while the main looper keeps running, as the app's own calls run. */
fun <T> onIo(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    while (!result.isCompleted) runMainLooper()
    return runBlocking { result.await() }
}

/** Opens the room titled [title] from the room list and waits for its composer. */
fun ComposeTestRule.openRoom(title: String) {
    waitUntil(10_000) { onAllNodes(hasClickAction() and hasText(title)).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasClickAction() and hasText(title))[0].performClick()
    waitUntil(10_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().any { it.isEnabled() } }
}

private fun SemanticsNode.isEnabled() =
    !config.contains(SemanticsProperties.Disabled)

/** Types [text] into the composer and taps send. */
fun ComposeTestRule.send(text: String) {
    onNode(hasSetTextAction()).performTextInput(text)
    onNodeWithContentDescription("Отправить").performClick()
}

fun ComposeTestRule.waitForDescription(description: String, timeoutMillis: Long = 10_000) {
    waitUntil(timeoutMillis) { onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
}

/**
 * The node matching [matcher] that belongs to the bubble of message [body]: bubbles stack from old
 * (top) to new (bottom) and a bubble's controls sit level with or below its text, so it is the
 * nearest such node at or below the text.
 */
fun ComposeTestRule.inBubble(body: String, matcher: SemanticsMatcher): SemanticsNodeInteraction {
    val text = onNode(hasText(body)).fetchSemanticsNode().boundsInRoot
    val nodes = onAllNodes(matcher).fetchSemanticsNodes()
    val index = nodes.indices.filter { nodes[it].boundsInRoot.bottom >= text.bottom - 1f }
        .minByOrNull { nodes[it].boundsInRoot.bottom - text.bottom } ?: error("Nothing in the bubble of «$body»")
    return onAllNodes(matcher)[index]
}

/** Opens the actions menu of message [body]. */
fun ComposeTestRule.openMessageMenu(body: String) {
    inBubble(body, hasContentDescription("Действия с сообщением")).performClick()
}
