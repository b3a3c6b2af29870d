// Stands in for the Matrix Rust SDK's timeline API (org.matrix.rustcomponents.sdk): a room's
// timeline items built from the in-process homeserver's events (edits, reactions, replies,
// redactions and read receipts aggregated), pagination, diffs to listeners, and a send queue with
// local echoes, send failures, retry and abort, including media uploads.
package org.matrix.rustcomponents.sdk

import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject
import stubs.Ev
import stubs.HsRoom
import stubs.Homeserver

/**
 * Builds a room's timeline from the in-process homeserver's events. compute() turns the newest
 * `limit` item events into items, folding in each one's latest edit, reactions, one level of reply
 * and read receipts, and then adds this client's unsent echoes. refresh() diffs the result against
 * the last shown list for the listeners. Sends go through SendQueue, which posts one event at a
 * time on its own thread and marks an echo as failed when the call throws. SendHandle can then
 * retry or drop that echo.
 */
sealed class EventOrTransactionId {
    data class EventId(val eventId: String) : EventOrTransactionId()
    data class TransactionId(val transactionId: String) : EventOrTransactionId()
}

data class TimelineUniqueId(val id: String)

class TimelineItem internal constructor(private val id: String, private val event: EventTimelineItem) {
    fun asEvent(): EventTimelineItem? = event
    fun uniqueId() = TimelineUniqueId(id)
    override fun equals(other: Any?) = other is TimelineItem && other.id == id && other.event == event
    override fun hashCode() = id.hashCode()
}

data class EventTimelineItem(
    val isRemote: Boolean,
    val eventOrTransactionId: EventOrTransactionId,
    val sender: String,
    val senderProfile: ProfileDetails,
    val isOwn: Boolean,
    val isEditable: Boolean,
    val content: TimelineItemContent,
    val timestamp: ULong,
    val localSendState: EventSendState?,
    val readReceipts: Map<String, Receipt>,
    val canBeRepliedTo: Boolean,
    val lazyProvider: LazyTimelineItemProvider,
)

data class Receipt(val timestamp: ULong?)

sealed class ProfileDetails {
    data class Ready(val displayName: String?) : ProfileDetails()
}

sealed class EventSendState {
    object NotSentYet : EventSendState()
    data class SendingFailed(val error: String, val isRecoverable: Boolean) : EventSendState()
    data class Sent(val eventId: String) : EventSendState()
}

class LazyTimelineItemProvider internal constructor(private val handle: SendHandle?) {
    fun getSendHandle(): SendHandle? = handle
    override fun equals(other: Any?) = other is LazyTimelineItemProvider && other.handle?.echo === handle?.echo
    override fun hashCode() = System.identityHashCode(handle?.echo)
}

sealed class TimelineItemContent {
    data class MsgLike(val content: MsgLikeContent) : TimelineItemContent()
    object CallInvite : TimelineItemContent()
    object RtcNotification : TimelineItemContent()
}

data class MsgLikeContent(val kind: MsgLikeKind, val reactions: List<Reaction>, val inReplyTo: InReplyToDetails?)

sealed class MsgLikeKind {
    data class Message(val content: MessageContent) : MsgLikeKind()
    object Redacted : MsgLikeKind()
    object UnableToDecrypt : MsgLikeKind()
}

data class MessageContent(val msgType: MessageType, val body: String, val isEdited: Boolean)

data class Reaction(val key: String, val senders: List<ReactionSenderData>)

data class ReactionSenderData(val senderId: String)

data class InReplyToDetails internal constructor(private val eventId: String, private val event: EmbeddedEventDetails) {
    fun eventId() = eventId
    fun event() = event
}

sealed class EmbeddedEventDetails {
    object Unavailable : EmbeddedEventDetails()
    data class Ready(val content: TimelineItemContent, val sender: String) : EmbeddedEventDetails()
}

sealed class MessageType {
    object Text : MessageType()
    data class Image(val content: ImageMessageContent) : MessageType()
    data class Video(val content: VideoMessageContent) : MessageType()
    data class Audio(val content: AudioMessageContent) : MessageType()
    data class File(val content: FileMessageContent) : MessageType()
}

data class ImageMessageContent(val filename: String, val source: MediaSource, val info: ImageInfo?)
data class VideoMessageContent(val filename: String, val source: MediaSource, val info: VideoInfo?)
data class AudioMessageContent(val filename: String, val source: MediaSource, val info: AudioInfo?, val voice: UnstableVoiceContent?)
data class FileMessageContent(val filename: String, val source: MediaSource, val info: FileInfo?)

/** Marks an audio message as a voice message (MSC3245). */
object UnstableVoiceContent

data class ImageInfo(
    val height: ULong?, val width: ULong?, val mimetype: String?, val size: ULong?,
    val thumbnailInfo: Any?, val thumbnailSource: MediaSource?, val blurhash: String?, val isAnimated: Boolean?,
)
data class VideoInfo(
    val duration: Duration?, val height: ULong?, val width: ULong?, val mimetype: String?, val size: ULong?,
    val thumbnailInfo: Any?, val thumbnailSource: MediaSource?, val blurhash: String?,
)
data class AudioInfo(val duration: Duration?, val size: ULong?, val mimetype: String?)
data class FileInfo(val mimetype: String?, val size: ULong?, val thumbnailInfo: Any?, val thumbnailSource: MediaSource?)

sealed class TimelineDiff {
    data class Append(val values: List<TimelineItem>) : TimelineDiff()
    object Clear : TimelineDiff()
    data class PushFront(val value: TimelineItem) : TimelineDiff()
    data class PushBack(val value: TimelineItem) : TimelineDiff()
    object PopFront : TimelineDiff()
    object PopBack : TimelineDiff()
    data class Insert(val index: UInt, val value: TimelineItem) : TimelineDiff()
    data class Set(val index: UInt, val value: TimelineItem) : TimelineDiff()
    data class Remove(val index: UInt) : TimelineDiff()
    data class Truncate(val length: UInt) : TimelineDiff()
    data class Reset(val values: List<TimelineItem>) : TimelineDiff()
}

fun interface TimelineListener {
    fun onUpdate(diff: List<TimelineDiff>)
}

enum class ReceiptType { READ }

class RoomMessageEventContentWithoutRelation internal constructor(internal val json: JSONObject)

sealed class EditedContent {
    class RoomMessage(val content: RoomMessageEventContentWithoutRelation) : EditedContent()
}

/** A text message; **bold**, *italic* and `code` also get an HTML formatted_body. */
fun messageEventContentFromMarkdown(md: String): RoomMessageEventContentWithoutRelation {
    // Only **bold**, *italic* and `code` become HTML here. The SDK runs a full Markdown parser, so
    // in this stub lists, links, headings and other Markdown get no formatted_body.
    val escaped = md.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    val html = escaped.replace(Regex("""\*\*(.+?)\*\*"""), "<strong>$1</strong>")
        .replace(Regex("""\*(.+?)\*"""), "<em>$1</em>").replace(Regex("`(.+?)`"), "<code>$1</code>")
    val json = JSONObject().put("msgtype", "m.text").put("body", md)
    if (html != escaped) json.put("format", "org.matrix.custom.html").put("formatted_body", html.replace("\n", "<br>"))
    return RoomMessageEventContentWithoutRelation(json)
}

sealed class UploadSource {
    class Data(val bytes: ByteArray, val filename: String) : UploadSource()
}

class UploadParameters(
    val source: UploadSource,
    val caption: String?,
    val formattedCaption: Any?,
    val mentions: Any?,
    val inReplyTo: String?,
)

class SendAttachmentJoinHandle internal constructor(private val echo: Echo) {
    /** Waits until the upload and the event are sent; throws when sending failed. */
    suspend fun join() = echo.done.await()
}

/** A queued event of this client (a local echo until the homeserver has it). */
internal class Echo(val roomId: String, val txnId: String, val type: String, @Volatile var content: JSONObject, val upload: ByteArray?) {
    val ts = System.currentTimeMillis()
    @Volatile var failure: EventSendState.SendingFailed? = null
    @Volatile var done = CompletableDeferred<Unit>()
}

class SendHandle internal constructor(internal val echo: Echo, private val queue: SendQueue) {
    /** Sends a failed event again. */
    suspend fun tryResend() {
        check(echo.failure != null) { "The event is not in a failed state" }
        echo.failure = null
        echo.done = CompletableDeferred()
        queue.transmit(echo)
    }

    /** Drops the event if it has not been sent yet; true when it was dropped. */
    suspend fun abort(): Boolean = queue.abort(echo)
}

/** The client's send queue: events go out one at a time; a failure leaves a failed local echo. */
internal class SendQueue(private val client: Client) {
    val echoes = CopyOnWriteArrayList<Echo>()
    val localMedia = ConcurrentHashMap<String, ByteArray>()
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "send-queue").apply { isDaemon = true } }

    fun enqueue(echo: Echo): Echo {
        echoes += echo
        transmit(echo)
        return echo
    }

    fun transmit(echo: Echo) {
        Homeserver.changed()
        executor.execute {
            try {
                client.call { account, device ->
                    echo.upload?.let { bytes -> echo.content = JSONObject(echo.content.toString()).put("url", upload(bytes)) }
                    send(account.userId, device.id, echo.roomId, echo.type, echo.content, txnId = echo.txnId)
                }
                echoes -= echo
                echo.done.complete(Unit)
            } catch (error: Exception) {
                logFailure("Sending ${echo.type}", error)
                echo.failure = EventSendState.SendingFailed(error.message ?: error.toString(), error is ClientException.Generic)
                echo.done.completeExceptionally(error)
            }
            Homeserver.changed()
        }
    }

    fun abort(echo: Echo): Boolean = echoes.remove(echo).also { if (it) Homeserver.changed() }
}

private val TEXT_TYPES = setOf("m.text", "m.notice", "m.emote")
private val CALL_INVITE = setOf("m.call.invite")
private val RTC_NOTIFICATION = setOf("org.matrix.msc4075.rtc.notification", "m.rtc.notification")

/** Events that become timeline items (edits, reactions, redactions and state are folded into them). */
internal fun Ev.isItem() = (type in setOf("m.room.message", "m.room.encrypted") && relation?.first != "m.replace") ||
    type in CALL_INVITE || type in RTC_NOTIFICATION

private fun media(content: JSONObject) = MediaSource.fromUrl(content.optString("url"))

private fun ulong(json: JSONObject?, key: String) = json?.takeIf { it.has(key) }?.optLong(key)?.toULong()

private fun messageType(content: JSONObject): MessageType {
    val info = content.optJSONObject("info")
    val name = content.optString("filename").ifEmpty { content.optString("body") }
    val mime = info?.optString("mimetype")?.ifEmpty { null }
    val duration = ulong(info, "duration")?.let { Duration.ofMillis(it.toLong()) }
    return when (content.optString("msgtype")) {
        "m.image" -> MessageType.Image(ImageMessageContent(name, media(content),
            ImageInfo(ulong(info, "h"), ulong(info, "w"), mime, ulong(info, "size"), null, null, null, null)))
        "m.video" -> MessageType.Video(VideoMessageContent(name, media(content),
            VideoInfo(duration, ulong(info, "h"), ulong(info, "w"), mime, ulong(info, "size"), null, null, null)))
        "m.audio" -> MessageType.Audio(AudioMessageContent(name, media(content), AudioInfo(duration, ulong(info, "size"), mime),
            UnstableVoiceContent.takeIf { content.has("org.matrix.msc3245.voice") }))
        "m.file" -> MessageType.File(FileMessageContent(name, media(content), FileInfo(mime, ulong(info, "size"), null, null)))
        else -> MessageType.Text
    }
}

/** The item content of [ev] with its latest edit, reactions and (one level of) reply details. */
internal fun itemContent(room: HsRoom, ev: Ev, withReply: Boolean = true): TimelineItemContent {
    if (ev.type in CALL_INVITE) return TimelineItemContent.CallInvite
    if (ev.type in RTC_NOTIFICATION) return TimelineItemContent.RtcNotification
    val edit = room.events.lastOrNull { it.relation == ("m.replace" to ev.id) && it.sender == ev.sender && !it.redacted }
    val shown = edit?.content?.optJSONObject("m.new_content") ?: ev.content
    val kind = when {
        ev.redacted -> MsgLikeKind.Redacted
        ev.type == "m.room.encrypted" -> MsgLikeKind.UnableToDecrypt
        else -> MsgLikeKind.Message(MessageContent(messageType(shown), shown.optString("body"), edit != null))
    }
    val reactions = room.events.filter { it.type == "m.reaction" && !it.redacted && it.relation?.second == ev.id }
        .groupBy { it.content.getJSONObject("m.relates_to").optString("key") }
        .map { (key, events) -> Reaction(key, events.map { ReactionSenderData(it.sender) }) }
    val reply = if (!withReply || ev.redacted) null else {
        ev.content.optJSONObject("m.relates_to")?.optJSONObject("m.in_reply_to")?.optString("event_id")?.let { id ->
            val target = room.events.firstOrNull { it.id == id }
            InReplyToDetails(id, target?.let { EmbeddedEventDetails.Ready(itemContent(room, it, false), it.sender) } ?: EmbeddedEventDetails.Unavailable)
        }
    }
    return TimelineItemContent.MsgLike(MsgLikeContent(kind, reactions, reply))
}

private fun profile(userId: String) = ProfileDetails.Ready(Homeserver.accounts[userId]?.displayName)

class Timeline internal constructor(private val room: Room) {
    private val client = room.client
    private val roomId = room.id()
    private val listeners = CopyOnWriteArrayList<TimelineListener>()
    private var shown: List<TimelineItem> = emptyList()
    private var limit = 20
    private var hitStart = false
    private var watcher: TaskHandle? = null

    /** Builds the visible items: the newest [limit] events, then this client's unsent events. */
    private fun compute(): List<TimelineItem> = client.local { me, myDevice ->
        val hs = rooms[roomId] ?: return@local emptyList()
        val positions = hs.events.withIndex().associate { it.value.id to it.index }
        val candidates = hs.events.filter { it.isItem() }
        val window = candidates.takeLast(limit)
        hitStart = window.size == candidates.size
        val receipts = HashMap<String, MutableMap<String, Receipt>>()
        hs.receipts.forEach { (user, eventId) ->
            val at = positions[eventId] ?: return@forEach
            // Every receipt gets a null timestamp in this stub. The SDK passes on the timestamp
            // that the receipt carries.
            window.lastOrNull { positions.getValue(it.id) <= at }?.let { receipts.getOrPut(it.id) { HashMap() }[user] = Receipt(null) }
        }
        val remote = window.map { ev ->
            val own = ev.sender == me
            val text = ev.type == "m.room.message" && ev.content.optString("msgtype") in TEXT_TYPES
            // An event this device sent keeps its local echo's id and reports Sent.
            val echoed = own && ev.txnId != null && ev.senderDevice == myDevice
            TimelineItem(if (echoed) "local-${ev.txnId}" else ev.id,
                EventTimelineItem(true, EventOrTransactionId.EventId(ev.id), ev.sender, profile(ev.sender), own,
                    own && text && !ev.redacted, itemContent(hs, ev), ev.ts.toULong(), if (echoed) EventSendState.Sent(ev.id) else null,
                    receipts[ev.id].orEmpty(), !ev.redacted, LazyTimelineItemProvider(null)))
        }
        val sentTxns = hs.events.filter { it.sender == me && it.senderDevice == myDevice }.mapNotNull { it.txnId }.toSet()
        val local = client.queue.echoes.filter { it.roomId == roomId && it.txnId !in sentTxns }.map { echo ->
            val ev = Ev("", roomId, echo.type, me, echo.content, echo.ts)
            TimelineItem("local-${echo.txnId}", EventTimelineItem(false, EventOrTransactionId.TransactionId(echo.txnId), me,
                profile(me), true, echo.content.optString("msgtype") in TEXT_TYPES, itemContent(hs, ev), echo.ts.toULong(),
                echo.failure ?: EventSendState.NotSentYet, emptyMap(), false, LazyTimelineItemProvider(SendHandle(echo, client.queue))))
        }
        remote + local
    }

    /** Recomputes the items and tells the listeners what changed (runs on the homeserver's event thread). */
    private fun refresh() {
        val next = runCatching { compute() }.getOrElse { return }
        val diff = diff(shown, next)
        shown = next
        if (diff.isNotEmpty()) listeners.forEach { it.onUpdate(diff) }
    }

    private fun diff(old: List<TimelineItem>, new: List<TimelineItem>): List<TimelineDiff> {
        val oldIds = old.map { it.uniqueId().id }
        val newIds = new.map { it.uniqueId().id }
        fun sets(offset: Int) = old.indices.filter { old[it] != new[it + offset] }.map { TimelineDiff.Set((it + offset).toUInt(), new[it + offset]) }
        val grown = new.size - old.size
        return when {
            old.isEmpty() && new.isEmpty() -> emptyList()
            old.isEmpty() || new.isEmpty() -> listOf(TimelineDiff.Reset(new))
            oldIds == newIds -> sets(0)
            grown > 0 && newIds.take(old.size) == oldIds -> sets(0) + TimelineDiff.Append(new.drop(old.size))
            grown > 0 && newIds.drop(grown) == oldIds -> new.take(grown).reversed().map { TimelineDiff.PushFront(it) } + sets(grown)
            grown == -1 -> {
                val removed = oldIds.indices.first { it == newIds.size || oldIds[it] != newIds[it] }
                if (oldIds.filterIndexed { index, _ -> index != removed } == newIds) {
                    listOf(TimelineDiff.Remove(removed.toUInt())) + new.indices
                        .filter { new[it] != old[if (it < removed) it else it + 1] }.map { TimelineDiff.Set(it.toUInt(), new[it]) }
                } else listOf(TimelineDiff.Reset(new))
            }
            else -> listOf(TimelineDiff.Reset(new))
        }
    }

    /** The listener first gets a Reset with the current items, then every change. */
    suspend fun addListener(listener: TimelineListener): TaskHandle {
        synchronized(this) { if (watcher == null) watcher = watch { refresh() } }
        Homeserver.events.execute {
            refresh()
            listeners += listener
            listener.onUpdate(listOf(TimelineDiff.Reset(shown)))
        }
        return TaskHandle { listeners -= listener }
    }

    /** Shows [numEvents] more older events; true when the start of the room is reached. */
    suspend fun paginateBackwards(numEvents: UShort): Boolean {
        val done = CompletableDeferred<Boolean>()
        Homeserver.events.execute {
            // Unlike the SDK, this stub requests no older events from the server. It only widens
            // the window over events the homeserver already holds, so the result turns true once
            // every item event fits in the window.
            limit += numEvents.toInt()
            refresh()
            done.complete(hitStart)
        }
        return done.await()
    }

    suspend fun markAsRead(receiptType: ReceiptType) = client.call { account, _ ->
        room(roomId).events.lastOrNull { it.stateKey == null }?.let { receipt(account.userId, roomId, it.id) }
    }

    private fun enqueue(type: String, content: JSONObject, upload: ByteArray? = null) =
        client.queue.enqueue(Echo(roomId, "txn" + Homeserver.token(12), type, content, upload))

    suspend fun send(msg: RoomMessageEventContentWithoutRelation) {
        enqueue("m.room.message", JSONObject(msg.json.toString()))
    }

    suspend fun sendReply(msg: RoomMessageEventContentWithoutRelation, eventId: String) {
        enqueue("m.room.message", JSONObject(msg.json.toString())
            .put("m.relates_to", JSONObject().put("m.in_reply_to", JSONObject().put("event_id", eventId))))
    }

    /** Edits an own text message: a pending one in place, a sent one with an m.replace event. */
    suspend fun edit(eventOrTransactionId: EventOrTransactionId, newContent: EditedContent) {
        val content = (newContent as EditedContent.RoomMessage).content.json
        when (eventOrTransactionId) {
            is EventOrTransactionId.TransactionId -> {
                val echo = client.queue.echoes.firstOrNull { it.txnId == eventOrTransactionId.transactionId }
                    ?: throw ClientException.Generic("The local echo was already sent", null)
                echo.content = JSONObject(content.toString()).apply { echo.content.opt("m.relates_to")?.let { put("m.relates_to", it) } }
                Homeserver.changed()
            }
            is EventOrTransactionId.EventId -> client.call { account, device ->
                val target = room(roomId).events.firstOrNull { it.id == eventOrTransactionId.eventId }
                if (target == null || target.sender != account.userId || target.redacted) fail(ErrorKind.Forbidden, "M_FORBIDDEN", "Cannot edit this event")
                send(account.userId, device.id, roomId, "m.room.message", JSONObject(content.toString())
                    .put("body", "* " + content.optString("body")).put("m.new_content", content)
                    .put("m.relates_to", JSONObject().put("rel_type", "m.replace").put("event_id", target.id)))
            }
        }
    }

    /** Redacts a sent event, or drops a pending local echo. */
    suspend fun redactEvent(eventOrTransactionId: EventOrTransactionId, reason: String?) {
        when (eventOrTransactionId) {
            is EventOrTransactionId.TransactionId -> client.queue.echoes.firstOrNull { it.txnId == eventOrTransactionId.transactionId }
                ?.let { client.queue.abort(it) }
            is EventOrTransactionId.EventId -> client.call { account, device ->
                send(account.userId, device.id, roomId, "m.room.redaction", JSONObject().put("redacts", eventOrTransactionId.eventId)
                    .apply { reason?.let { put("reason", it) } })
            }
        }
    }

    /** Adds the own reaction with [key], or redacts it when it is already there. */
    suspend fun toggleReaction(itemId: EventOrTransactionId, key: String) {
        val eventId = (itemId as? EventOrTransactionId.EventId)?.eventId
            ?: throw ClientException.Generic("Cannot react to an event that is not sent yet", null)
        client.call { account, device ->
            val own = room(roomId).events.firstOrNull {
                it.type == "m.reaction" && !it.redacted && it.sender == account.userId && it.relation?.second == eventId &&
                    it.content.getJSONObject("m.relates_to").optString("key") == key
            }
            if (own != null) send(account.userId, device.id, roomId, "m.room.redaction", JSONObject().put("redacts", own.id))
            else send(account.userId, device.id, roomId, "m.reaction", JSONObject().put("m.relates_to",
                JSONObject().put("rel_type", "m.annotation").put("event_id", eventId).put("key", key)))
        }
    }

    private fun sendMedia(params: UploadParameters, msgtype: String, info: JSONObject, extra: JSONObject.() -> Unit = {}): SendAttachmentJoinHandle {
        val data = params.source as UploadSource.Data
        val local = "mxc://local/" + Homeserver.token(12)
        client.queue.localMedia[local] = data.bytes.copyOf()
        // In this stub, formattedCaption and mentions are ignored and only the plain caption goes
        // into the body. The SDK adds them to the event content.
        val content = JSONObject().put("msgtype", msgtype).put("body", params.caption ?: data.filename)
            .put("filename", data.filename).put("url", local).put("info", info).apply(extra)
        params.inReplyTo?.let { content.put("m.relates_to", JSONObject().put("m.in_reply_to", JSONObject().put("event_id", it))) }
        return SendAttachmentJoinHandle(enqueue("m.room.message", content, data.bytes.copyOf()))
    }

    private fun info(mimetype: String?, size: ULong?, duration: Duration? = null, height: ULong? = null, width: ULong? = null) =
        JSONObject().put("mimetype", mimetype).put("size", size?.toLong()).put("duration", duration?.toMillis())
            .put("h", height?.toLong()).put("w", width?.toLong())

    // thumbnailPath is ignored for images and videos in this stub, so no thumbnail is uploaded or
    // referenced in the content, unlike the SDK.
    suspend fun sendImage(params: UploadParameters, thumbnailPath: String?, imageInfo: ImageInfo) =
        sendMedia(params, "m.image", info(imageInfo.mimetype, imageInfo.size, height = imageInfo.height, width = imageInfo.width))

    suspend fun sendVideo(params: UploadParameters, thumbnailPath: String?, videoInfo: VideoInfo) =
        sendMedia(params, "m.video", info(videoInfo.mimetype, videoInfo.size, videoInfo.duration, videoInfo.height, videoInfo.width))

    suspend fun sendAudio(params: UploadParameters, audioInfo: AudioInfo) =
        sendMedia(params, "m.audio", info(audioInfo.mimetype, audioInfo.size, audioInfo.duration))

    suspend fun sendVoiceMessage(params: UploadParameters, audioInfo: AudioInfo, waveform: List<UShort>) =
        sendMedia(params, "m.audio", info(audioInfo.mimetype, audioInfo.size, audioInfo.duration)) {
            put("org.matrix.msc3245.voice", JSONObject())
            put("org.matrix.msc1767.audio", JSONObject().put("duration", audioInfo.duration?.toMillis()).put("waveform", waveform.map { it.toInt() }))
        }

    suspend fun sendFile(params: UploadParameters, fileInfo: FileInfo) = sendMedia(params, "m.file", info(fileInfo.mimetype, fileInfo.size))

    fun destroy() {
        watcher?.cancel()
        listeners.clear()
    }
}
