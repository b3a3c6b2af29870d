/*
 * Checks the room list: the chat, group and channel tabs, the search filter, invitations, and how
 * offline and failed-action errors are shown, retried and dismissed. accounts() runs before each
 * test. It resets the stub server, creates alice and bob, and opens bob's client and a second
 * client of alice, which prepare rooms from outside the app. Bob makes rooms through the SDK
 * (invite) or through a raw createRoom that carries the channel marker (inviteToChannel).
 * alicePhone joins some of them, so the app finds them already joined. serverUp restores the
 * server after each test.
 */
package ru.garsanor.messenger

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.CreateRoomParameters
import org.matrix.rustcomponents.sdk.RoomPreset
import org.matrix.rustcomponents.sdk.RoomVisibility
import org.matrix.rustcomponents.sdk.messageEventContentFromMarkdown
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.garsanor.messenger.data.ServerAddresses
import stubs.Homeserver
import stubs.StubServer

/** The room list, on a phone-sized screen so that the error notices and the rows fit together. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class RoomListTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var bob: Client
    private lateinit var alicePhone: Client

    @Before
    fun accounts() {
        StubServer.reset()
        Device.prepare()
        StubServer.createAccount("alice", "password-alice", "Alice")
        StubServer.createAccount("bob", "password-bob", "Bob")
        bob = deviceOf("bob")
        alicePhone = deviceOf("alice")
    }

    @After
    fun serverUp() {
        StubServer.reachable = true
    }

    /** Bob invites Alice to a room; the name makes it a group, none a direct chat. */
    private fun invite(name: String?): String = runBlocking {
        bob.createRoom(CreateRoomParameters(name, false, name == null, RoomVisibility.Private, RoomPreset.PRIVATE_CHAT, listOf(ALICE)))
    }

    /** Bob creates a channel the way the homeserver's createRoom takes one: with the channel marker. */
    private fun inviteToChannel(name: String): String {
        val connection = URL(ServerAddresses.homeserver + "/_matrix/client/v3/createRoom").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer " + bob.session().accessToken)
        // The marker is a state event with an empty state key whose content carries version 1.
        // NewChatTest reads the same event back from channels the app creates.
        val marker = JSONObject().put("type", "org.ownmessenger.channel").put("state_key", "").put("content", JSONObject().put("version", 1))
        val body = JSONObject().put("name", name).put("invite", JSONArray().put(ALICE)).put("initial_state", JSONArray().put(marker))
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // inputStream throws on an error status. Otherwise the new room's room_id is taken from
        // the response.
        return JSONObject(connection.inputStream.use { it.readBytes().decodeToString() }).getString("room_id")
    }

    /**
     * !! fails if the invitation has not reached alice's second client yet.
     */
    private fun joinOnPhone(roomId: String) = runBlocking { alicePhone.getRoom(roomId)!!.join() }

    /**
     * Matches a node where one of its texts is exactly two digits, a colon and two digits, such as
     * 18:05.
     */
    private val timeOfDay = SemanticsMatcher("shows a time of day") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("\\d\\d:\\d\\d").matches(it.text) }
    }

    /**
     * Both error notices can show a Повторить button at once, so the button is picked by the
     * notice text beside it.
     */
    private fun retryNextTo(text: String) = compose.onNode(hasText("Повторить") and hasAnySibling(hasText(text)))

    @Test
    fun chatsChannelsFiltersSearchAndInvitations() {
        // The setup leaves a joined direct chat, a joined group with two messages from bob, a
        // joined channel and a pending invitation to Кино.
        joinOnPhone(invite(null))
        val group = invite("Дача").also(::joinOnPhone)
        joinOnPhone(inviteToChannel("Новости"))
        invite("Кино")
        runBlocking {
            bob.getRoom(group)!!.timeline().run {
                send(messageEventContentFromMarkdown("Шашлыки в субботу"))
                send(messageEventContentFromMarkdown("Берите угли"))
            }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signIn("alice")
            compose.waitForText("Берите угли")
            // The group row shows the latest message, an unread count of 2 (both of bob's
            // messages) and a time of day.
            compose.onNode(hasText("Дача") and hasText("Берите угли") and hasText("2") and timeOfDay).assertExists()
            compose.onNode(hasText("Кино") and hasText("Приглашение")).assertExists()
            // Channels are not listed under the default chats tab.
            compose.onNodeWithText("Новости").assertDoesNotExist()

            compose.onNodeWithText("Личные").performClick()
            compose.waitForGone("Дача")
            // The direct chat is titled with bob's display name.
            compose.onNodeWithText("Bob").assertExists()
            compose.onNodeWithText("Группы").performClick()
            compose.waitForText("Дача")
            compose.onNodeWithText("Bob").assertDoesNotExist()
            // A partial lowercase query keeps Кино and hides Дача.
            compose.onNode(hasSetTextAction()).performTextInput("кин")
            compose.waitForGone("Дача")
            compose.onNodeWithText("Кино").assertExists()
            // The filter is cleared so the later tabs show their full lists.
            compose.onNode(hasSetTextAction()).performTextClearance()

            compose.onNodeWithText("Каналы").performClick()
            compose.waitForText("Новости")
            compose.onNodeWithText("Кино").assertDoesNotExist()

            compose.onNodeWithText("Чаты").performClick()
            compose.onNodeWithText("Кино").performClick()
            compose.onNodeWithText("Принять приглашение").performClick()
            compose.waitForGone("Тебя пригласили в этот чат")
            compose.onNode(hasContentDescription("Назад")).performClick()
            // Once accepted, the row loses its invitation label but stays in the list.
            compose.waitForGone("Приглашение")
            compose.onNodeWithText("Кино").assertExists()
        }
    }

    @Test
    fun offlineRoomTypeAndActionErrorsAreRetriedOrDismissed() {
        invite("Кино")
        val group = invite("Дача")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signIn("alice")
            compose.waitForText("Кино")
            // The phone joins and the server goes down in one server step, so the app's first
            // look at the new room's type fails.
            Homeserver.events.submit {
                joinOnPhone(group)
                StubServer.reachable = false
            }.get()
            compose.waitForText("Нет соединения с сервером")
            compose.waitForText("Не удалось определить тип некоторых чатов")

            compose.onNodeWithText("Кино").performClick()
            compose.onNodeWithText("Принять приглашение").performClick()
            val failure = "Не удалось выполнить запрос к серверу. Повтори попытку."
            compose.waitForText(failure)
            compose.onNode(hasContentDescription("Назад")).performClick()
            // The close button is chosen by the failure text beside it, which dismisses only this
            // action error.
            compose.onNode(hasText("Закрыть") and hasAnySibling(hasText(failure))).performClick()
            compose.waitForGone(failure)

            StubServer.reachable = true
            compose.waitForGone("Нет соединения с сервером")
            val listError = "Не удалось определить тип некоторых чатов. Повтори загрузку."
            // The longer notice is retried first. After it is gone, the shorter one still has its
            // own retry, and Дача is listed once its type can be read.
            retryNextTo(listError).performClick()
            compose.waitForGone(listError)
            retryNextTo("Не удалось определить тип некоторых чатов").performClick()
            compose.waitForGone("Не удалось определить тип некоторых чатов")
            compose.onNodeWithText("Дача").assertExists()
        }
    }

    private companion object {
        const val ALICE = "@alice:localhost"
    }
}
