/*
 * Drives the new-chat, group and channel flows through the Compose UI and checks the results from
 * the server side through peer clients. Each test opens a signed-in session with startSignedIn
 * inside use, so its setup is closed when the block ends. The private helpers cover the repeated
 * steps: searching, picking a result, finding a room id by title and reading a raw state event.
 * Assertions read the repository's room list, a peer's membership, or state events fetched over
 * the client API with the peer's own access token.
 */
package ru.garsanor.messenger

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.Membership
import org.robolectric.RobolectricTestRunner
import ru.garsanor.messenger.data.ServerAddresses
import ru.garsanor.messenger.data.createChannelRoom
import ru.garsanor.messenger.data.createGroupRoom
import stubs.StubServer

/** New chat. */
@RunWith(RobolectricTestRunner::class)
class NewChatTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Types [query] into the search field of the new-chat screen and searches. */
    private fun search(query: String) {
        // onLast takes the last node that accepts text. In the group flow the name field comes
        // before it, and the search field is the last one. performTextReplacement replaces the
        // field's text instead of appending, so successive searches do not pile up.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(query)
        compose.onNodeWithText("Найти").performClick()
    }

    private fun pickContact(userId: String) {
        // Results arrive asynchronously, so this waits up to ten seconds. Requiring a click action
        // as well as the text means only a selectable result row counts, not plain text that shows
        // the same id.
        compose.waitUntil(10_000) { compose.onAllNodes(hasClickAction() and hasText(userId)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasClickAction() and hasText(userId)).performClick()
    }

    /**
     * first throws when no room has this title. Callers must therefore wait until the room reaches
     * repository.rooms, as the channel step does with waitWithApp.
     */
    private fun roomId(title: String) = repository.rooms.value.rooms.first { it.title == title }.id

    /** A state event of [roomId] as the homeserver's client API gives it to a member. */
    private fun Client.state(roomId: String, type: String): JSONObject {
        // Matrix room ids contain characters such as "!" and ":", so the id is form-encoded before
        // it goes into the path segment.
        val room = URLEncoder.encode(roomId, "UTF-8")
        // The trailing slash with nothing after it addresses the state event whose state key is
        // empty.
        val connection = URL("${ServerAddresses.homeserver}/_matrix/client/v3/rooms/$room/state/$type/").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer ${session().accessToken}")
        // HttpURLConnection's inputStream throws on an error status. A missing event, or a reader
        // who is not a member, fails the test here instead of yielding an empty object.
        return JSONObject(connection.inputStream.use { it.readBytes().decodeToString() })
    }

    @Test
    fun searchedUserGetsDirectChatThatIsReused() {
        // The same contact is picked twice with a trip back to the list in between. A DM count
        // that stays at 1 shows that the existing direct chat was reopened and no second one was
        // created.
        compose.startSignedIn().use {
            val bob = peer("bob", "Bob")
            compose.onNodeWithContentDescription("Новый чат").performClick()
            // A one-letter query finds no one. userSearchTakesProfileThenDirectory pins down the
            // same rule at the repository level.
            search("b")
            compose.waitForText("Никого не нашли")
            search("bob")
            pickContact("@bob:localhost")
            // The audio-call button is the sign that the chat screen has opened. getDmRooms then
            // counts, on Bob's side, the direct rooms he has with Alice.
            compose.waitForDescription("Аудиозвонок")
            assertEquals(1, bob.getDmRooms("@alice:localhost").size)

            compose.onNodeWithContentDescription("Назад").performClick()
            compose.onNodeWithContentDescription("Новый чат").performClick()
            search("bob")
            pickContact("@bob:localhost")
            compose.waitForDescription("Аудиозвонок")
            assertEquals(1, bob.getDmRooms("@alice:localhost").size)
        }
    }

    @Test
    fun groupAndChannelAreCreatedWithChosenPeople() {
        compose.startSignedIn().use {
            val bob = peer("bob", "Bob")
            val carol = peer("carol", "Carol")
            compose.onNodeWithContentDescription("Новый чат").performClick()
            compose.onNodeWithText("Создать группу").performClick()
            compose.onNodeWithText("Название группы").performTextInput("Дача")
            search("bob")
            pickContact("@bob:localhost")
            search("carol")
            pickContact("@carol:localhost")
            // The button label carries the number of chosen people, here 2 (bob and carol).
            compose.onNodeWithText("Создать группу (2)").performClick()
            compose.waitForDescription("Ещё")
            compose.onNodeWithContentDescription("Назад").performClick()
            // Both invitees only hold an invitation until they join. !! fails if the room has not
            // yet reached their client.
            listOf(bob, carol).forEach { assertEquals(Membership.INVITED, it.getRoom(roomId("Дача"))!!.membership()) }

            compose.onNodeWithText("Каналы").performClick()
            compose.onNodeWithContentDescription("Новый канал").performClick()
            compose.onNodeWithText("Название канала").performTextInput("Новости двора")
            compose.onNodeWithText("Описание канала").performTextInput("Объявления")
            search("bob")
            pickContact("@bob:localhost")
            compose.onNodeWithText("Создать канал (1)").performClick()
            // Channel creation finishes asynchronously. The test waits until a room with this
            // title, flagged as a channel, is listed; only then can roomId find it.
            compose.waitWithApp { repository.rooms.value.rooms.any { it.title == "Новости двора" && it.channel } }
            val channel = roomId("Новости двора")
            // Bob joins first because the state reads below are made with his token, as a member.
            runBlocking { bob.getRoom(channel)!!.join() }
            assertEquals("Объявления", bob.state(channel, "m.room.topic").getString("topic"))
            // The channel marker is a custom state event, and its content carries version 1.
            assertEquals(1, bob.state(channel, "org.ownmessenger.channel").getInt("version"))
            // Carol was not picked, so her client has no record of the room at all.
            assertEquals(null, carol.getRoom(channel))
        }
    }

    @Test
    fun userSearchTakesProfileThenDirectory() {
        compose.startSignedIn().use {
            peer("bob", "Bob")
            peer("bobby", "Робот")
            // ids runs searchUsers through onIo and keeps only the user ids in result order. The
            // assertions therefore compare both the members and their order.
            fun ids(query: String) = onIo { repository.searchUsers(query) }.map { it.userId }
            assertEquals(emptyList<String>(), ids("b"))
            // The uppercase query still finds bob, so the lookup does not depend on case.
            assertEquals(listOf("@bob:localhost"), ids("BOB"))
            // A login without a profile falls through to the directory; a full id without one ends the search.
            assertEquals(listOf("@bobby:localhost"), ids("bobb"))
            assertEquals(emptyList<String>(), ids("@bobb:localhost"))
            // runCatching captures the refusal so its message can be compared. A user on a server
            // other than localhost is refused with an explanation instead of an empty result.
            val other = runCatching { ids("@bob:matrix.org") }.exceptionOrNull()
            assertEquals("Пока можно начинать чаты только с пользователями сервера localhost.", other?.message)
        }
    }

    @Test
    fun groupAndChannelRulesAndServerRefusal() {
        compose.startSignedIn().use {
            peer("bob", "Bob")
            // refusal returns the thrown message, or null when the block succeeds. An unexpected
            // success therefore shows up as a mismatch against null.
            fun refusal(block: suspend () -> Any) = runCatching { onIo(block) }.exceptionOrNull()?.message
            assertEquals("Выбери как минимум двух участников группы",
                refusal { repository.createGroupRoom("Дача", listOf(" @bob:localhost", "@bob:localhost")) })
            // 81 characters is one over the 80-character limit named in the message.
            assertEquals("Название канала: от 1 до 80 символов.", refusal { repository.createChannelRoom("я".repeat(81), "", emptyList()) })
            assertEquals("Выбери не более 49 подписчиков из результатов поиска.",
                refusal { repository.createChannelRoom("Канал", "", (1..50).map { "@user$it:localhost" }) })
            // Emoji count as one character each: 80 of them still fit.
            val created = onIo { repository.createChannelRoom("😀".repeat(80), "", listOf("@bob:localhost")) }
            // Matrix room ids begin with "!", so this confirms a real room id came back.
            assert(created.roomId.startsWith("!"))
            // With the stub server unreachable, the refusal tells the user to check the channels
            // list before trying again.
            StubServer.reachable = false
            assertEquals("Сервер не подтвердил создание канала. Проверь раздел «Каналы» перед повтором.",
                refusal { repository.createChannelRoom("Канал", "", emptyList()) })
            StubServer.reachable = true
        }
    }
}
