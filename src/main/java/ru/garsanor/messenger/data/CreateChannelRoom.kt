/*
 * Builds and sends a Matrix createRoom request for a private, encrypted channel, then checks the
 * returned room id and marks the room as a channel. Name, topic and invitees are trimmed and
 * validated before any network work. The active client and roomInfoGeneration are captured first
 * and compared again before the POST and after the response, so a changed account aborts the call.
 * The response body is read up to 64 KiB, and IO failures become IllegalStateException. The result
 * pairs the room id with whether checkChannelAvailable succeeded within 8 seconds.
 */
package ru.garsanor.messenger.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Создаёт приватный Matrix-канал с E2EE и приглашениями только в момент
 * создания.
 */
suspend fun MatrixRepository.createChannelRoom(
    name: String,
    topic: String,
    userIds: List<String>,
): CreatedChannelRoom {
    // All work, including the blocking HttpURLConnection calls, runs on the IO dispatcher.
    return withContext(Dispatchers.IO) {
        val roomName = name.trim()
        val roomTopic = topic.trim()
        // Length is counted in code points, so an emoji stored as a surrogate pair counts as one
        // of the 80.
        require(roomName.isNotEmpty() &&
            roomName.codePointCount(0, roomName.length) <= 80) {
            "Название канала: от 1 до 80 символов."
        }
        require(roomTopic.codePointCount(0, roomTopic.length) <= 500) {
            "Описание канала должно быть короче 500 символов."
        }

        // The captured client and generation identify the account this request belongs to and are
        // compared with the live values later.
        val activeClient = requireClient()
        val activeGeneration = roomInfoGeneration
        // Trimming runs before distinct, so " @a:x" and "@a:x" become one invite, and the
        // creator's own id is dropped.
        val invitedUserIds = userIds
            .map { it.trim() }
            .distinct()
            .filter { it != activeClient.userId() }
        // Each id must have the form @localpart:server with no whitespace and at most 255 chars:
        // "@bob:example.org" passes, while "bob" or "@bob" fails.
        require(invitedUserIds.size <= 49 &&
            invitedUserIds.all { userId ->
            userId.length <= 255 && userId.any { it.isWhitespace() }.not() &&
                userId.matches(Regex("@[^:\\s]+:.+"))
        }) {
            "Выбери не более 49 подписчиков из результатов поиска."
        }

        // With users_default 0 and events_default 50, ordinary members cannot post regular events.
        // Beacon events at 0 stay open to everyone, and tombstone and the channel event need level
        // 100.
        val body = JSONObject()
            .put("name", roomName)
            .put("preset", "private_chat")
            .put("visibility", "private")
            .put("is_direct", false)
            .put("invite", JSONArray(invitedUserIds))
            .put("power_level_content_override", JSONObject()
                .put("users_default", 0)
                .put("events_default", 50)
                .put("state_default", 50)
                .put("invite", 50)
                .put("kick", 50)
                .put("ban", 50)
                .put("redact", 50)
                .put("events", JSONObject()
                    .put("m.beacon_info", 0)
                    .put("org.matrix.msc3672.beacon_info", 0)
                    .put("m.room.tombstone", 100)
                    // Событие канала может отправлять только администратор.
                    .put("org.ownmessenger.channel", 100)))
            // Канал сразу создаётся зашифрованным.
            .put("initial_state", JSONArray()
                .put(JSONObject()
                    .put("type", "m.room.encryption")
                    .put("state_key", "")
                    .put("content", JSONObject()
                        .put("algorithm", "m.megolm.v1.aes-sha2")))
                    .put(JSONObject()
                    .put("type", "org.ownmessenger.channel")
                    .put("state_key", "")
                    .put("content", JSONObject().put("version", 1))))
        // The topic key is left out entirely when the topic is empty, rather than sent as "".
        if (roomTopic.isNotEmpty()) body.put("topic", roomTopic)
        val encoded = body.toString().toByteArray(Charsets.UTF_8)
        // Размер тела проверяется до открытия соединения.
        require(encoded.size <= 65536) {
            "Слишком большой запрос создания канала."
        }
        val connection = (URL("${ServerAddresses.homeserver}/_matrix/client/v3/createRoom")
            .openConnection() as HttpURLConnection)
        connection.requestMethod = "POST"
        // A redirect is not followed, so it ends as a non-200 status and fails below.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        // The server gets 15 s to accept the connection and 20 s per read.
        connection.connectTimeout = 15000
        connection.readTimeout = 20000
        connection.doOutput = true
        // Длина тела известна заранее, chunked transfer не нужен.
        connection.setFixedLengthStreamingMode(encoded.size)
        connection.setRequestProperty(
            "Content-Type",
            "application/json; charset=utf-8",
        )
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty(
            "Authorization",
            "Bearer ${activeClient.session().accessToken}",
        )
        try {
            // Cancellation and an account change are checked just before the body is written, the
            // last point before the request leaves the device.
            currentCoroutineContext().ensureActive()
            if (client !== activeClient || roomInfoGeneration != activeGeneration) {
                throw IllegalStateException("Аккаунт изменился.")
            }
            // Writing the body sends the request, and responseCode then blocks until the status
            // line arrives.
            connection.outputStream.use { it.write(encoded) }
            val status = connection.responseCode
            // Ответ нужен только для подтверждения room id; читаем не больше
            // 64 КиБ, а ошибки сервера показываем одной нейтральной формулировкой.
            val response = (if (status in 200..299) connection.inputStream
                else connection.errorStream)?.use { input ->
                val output = ByteArrayOutputStream()
                // The data is read in 8 KiB chunks, and the total is checked before each write. A
                // 70,000-byte body throws on the ninth chunk, so no more than 64 KiB is kept.
                val buffer = ByteArray(8 * 1024)
                var totalRead = 0
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    totalRead += read
                    if (totalRead > 64 * 1024) {
                        throw IllegalStateException(
                            "Не удалось подтвердить создание канала. " +
                                "Проверь раздел «Каналы» перед повтором."
                        )
                    }
                    output.write(buffer, 0, read)
                }
                // A body that is not JSON gives null instead of throwing, and the room id check
                // below then fails.
                runCatching {
                    JSONObject(output.toString(Charsets.UTF_8.name()))
                }.getOrNull()
            }
            // Only status 200 counts as success. Status 429 gets a rate-limit message and every
            // other status gets the generic one.
            if (status != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException(
                    if (status == 429) {
                        "Слишком много попыток создания. Попробуй позже."
                    } else {
                        "Сервер не подтвердил создание канала. Проверь раздел " +
                            "«Каналы» перед повтором."
                    }
                )
            }
            // A missing body or room_id gives "", which fails the check below.
            val roomId = response?.optString("room_id") ?: ""
            // "!abc:server" passes this check, while "!" alone or an id containing a space fails.
            check(roomId.startsWith("!") &&
                roomId.length in 2..512 &&
                roomId.any { it.isWhitespace() }.not()) {
                "Не удалось подтвердить создание канала. " +
                    "Проверь раздел «Каналы» перед повтором."
            }
            // Generation фиксируется до запроса: аккаунт не должен смениться
            // за время создания канала.
            currentCoroutineContext().ensureActive()
            // By this point the room exists on the server, so throwing here still leaves it
            // created.
            if (client !== activeClient || roomInfoGeneration != activeGeneration) {
                throw IllegalStateException("Аккаунт изменился.")
            }
            // Комната сразу помечается как канал.
            roomChannelTypes["$activeGeneration:$roomId"] = true
            // The availability wait is capped at 8 s. A timeout gives null, which is reported as
            // false, and the room id is still returned.
            val available = withTimeoutOrNull(8_000) {
                checkChannelAvailable(activeClient, activeGeneration, roomId)
            }
            CreatedChannelRoom(roomId, available ?: false)
        } catch (error: IOException) {
            throw IllegalStateException(
                "Не удалось подтвердить создание канала. " +
                    "Проверь раздел «Каналы» перед повтором.",
                error,
            )
        } finally {
            // disconnect runs on every path, both on success and when an exception is thrown.
            connection.disconnect()
        }
    }
}
