// Stands in for the Matrix Rust SDK's session verification API (org.matrix.rustcomponents.sdk):
// SAS emoji verification between two devices of one user, exchanged as to-device messages through
// the in-process homeserver (request, ready, start, mac, cancel). Both sides derive the same seven
// emoji from the flow; when both approve, the devices are verified and share the backup key.
package org.matrix.rustcomponents.sdk

import java.security.MessageDigest
import org.json.JSONObject
import stubs.Homeserver
import stubs.ToDevice

/**
 * Runs verification between two devices of one account over to-device messages on the in-process
 * homeserver; drain() reads these from the device inbox. The emoji come from a SHA-256 hash of the
 * flow id and both device ids, and mac messages carry only the flow id. So no keys are exchanged
 * or checked, unlike SAS in the Matrix specification, which derives the emoji from an ECDH shared
 * secret and sends MACs of the device keys.
 */
interface SessionVerificationControllerDelegate {
    fun didReceiveVerificationRequest(details: SessionVerificationRequestDetails)
    fun didAcceptVerificationRequest()
    fun didStartSasVerification()
    fun didReceiveVerificationData(data: SessionVerificationData)
    fun didFail()
    fun didCancel()
    fun didFinish()
}

data class SessionVerificationRequestDetails(
    val senderProfile: UserProfile,
    val flowId: String,
    val deviceId: String,
    val deviceDisplayName: String?,
)

class SessionVerificationEmoji internal constructor(private val symbol: String, private val description: String) {
    fun symbol() = symbol
    fun description() = description
}

sealed class SessionVerificationData {
    class Emojis(val emojis: List<SessionVerificationEmoji>) : SessionVerificationData()
    class Decimals(val values: List<UShort>) : SessionVerificationData()
}

// The SAS emoji table of the Matrix specification, index order.
private val SYMBOLS = ("🐶 🐱 🦁 🐎 🦄 🐷 🐘 🐰 🐼 🐓 🐧 🐢 🐟 🐙 🦋 🌷 🌳 🌵 🍄 🌏 🌙 ☁️ 🔥 🍌 🍎 🍓 🌽 🍕 🎂 ❤️ 😀 🤖 " +
    "🎩 👓 🔧 🎅 👍 ☂️ ⌛ ⏰ 🎁 💡 📕 ✏️ 📎 ✂️ 🔒 🔑 🔨 ☎️ 🏁 🚂 🚲 ✈️ 🚀 🏆 ⚽ 🎸 🎺 🔔 ⚓ 🎧 📁 📌").split(" ")
private val NAMES = ("Dog,Cat,Lion,Horse,Unicorn,Pig,Elephant,Rabbit,Panda,Rooster,Penguin,Turtle,Fish,Octopus,Butterfly," +
    "Flower,Tree,Cactus,Mushroom,Globe,Moon,Cloud,Fire,Banana,Apple,Strawberry,Corn,Pizza,Cake,Heart,Smiley,Robot,Hat," +
    "Glasses,Spanner,Santa,Thumbs Up,Umbrella,Hourglass,Clock,Gift,Light Bulb,Book,Pencil,Paperclip,Scissors,Lock,Key," +
    "Hammer,Telephone,Flag,Train,Bicycle,Aeroplane,Rocket,Trophy,Ball,Guitar,Trumpet,Bell,Anchor,Headphones,Folder,Pin").split(",")

private const val PREFIX = "m.key.verification."

class SessionVerificationController internal constructor(private val client: Client) : AutoCloseable {
    private class Flow(val id: String, val otherDevice: String?, val requester: String) {
        var sas = false
        var ownApproval = false
        var otherApproval = false
    }

    @Volatile private var delegate: SessionVerificationControllerDelegate? = null
    private var flow: Flow? = null
    private val userId = client.userId()
    private val deviceId = client.deviceId()
    private var read = 0

    /** Reads the device's to-device inbox, including what arrived before this controller existed. */
    private val inbox = watch { drain() }

    private fun drain() {
        val fresh = Homeserver.inbox(userId, deviceId, read).also { read += it.size }
        fresh.filter { it.sender == userId && it.type.startsWith(PREFIX) }
            .forEach { receive(it.type.removePrefix(PREFIX), it.senderDevice, it.content) }
    }

    init {
        Homeserver.events.execute { drain() }
    }

    fun setDelegate(delegate: SessionVerificationControllerDelegate?) {
        this.delegate = delegate
    }

    private fun post(type: String, toDevice: String, content: JSONObject) = client.call { _, _ ->
        sendToDevice(ToDevice(userId, toDevice, userId, deviceId, PREFIX + type, content.put("from_device", deviceId)))
    }

    private fun current(): Flow = synchronized(this) { flow } ?: throw ClientException.Generic("No verification in progress", null)

    /** Asks every other device of this account to verify this one. */
    suspend fun requestDeviceVerification() {
        val next = Flow("flow-" + Homeserver.token(12), null, deviceId)
        synchronized(this) { flow = next }
        val others = client.call { account, _ -> account.devices.keys.filter { it != deviceId } }
        others.forEach {
            post("request", it, JSONObject().put("flow_id", next.id).put("methods", Homeserver.list("m.sas.v1"))
                .put("timestamp", System.currentTimeMillis()))
        }
    }

    /** Takes up a received request (the delegate saw it) as the current flow. */
    suspend fun acknowledgeVerificationRequest(senderId: String, flowId: String) {
        check(senderId == userId && current().id == flowId) { "Unknown verification request $flowId" }
    }

    suspend fun acceptVerificationRequest() {
        val flow = current()
        post("ready", flow.otherDevice ?: error("No requesting device"), JSONObject().put("flow_id", flow.id))
    }

    suspend fun startSasVerification() {
        val flow = current()
        post("start", flow.otherDevice ?: error("The other device has not accepted yet"),
            JSONObject().put("flow_id", flow.id).put("method", "m.sas.v1"))
        showEmoji(flow)
    }

    suspend fun approveVerification() {
        val flow = current()
        check(flow.sas) { "No emoji to approve yet" }
        flow.ownApproval = true
        // In the Matrix specification, the mac message carries MACs of the device keys and is
        // followed by a done message. Here it holds only the flow id, and no done message is sent.
        post("mac", flow.otherDevice!!, JSONObject().put("flow_id", flow.id))
        if (flow.otherApproval) finish(flow)
    }

    suspend fun declineVerification() = cancel("m.mismatched_sas")

    suspend fun cancelVerification() = cancel("m.user")

    private fun cancel(code: String) {
        val flow = synchronized(this) { flow.also { flow = null } } ?: return
        val targets = flow.otherDevice?.let(::listOf) ?: client.call { account, _ -> account.devices.keys.filter { it != deviceId } }
        targets.forEach { runCatching { post("cancel", it, JSONObject().put("flow_id", flow.id).put("code", code)) } }
        delegate?.didCancel()
    }

    private fun receive(type: String, from: String, content: JSONObject) {
        val flowId = content.optString("flow_id")
        val active = synchronized(this) { flow }
        when (type) {
            // A request older than ten minutes has expired (it may wait in the inbox from before).
            "request" -> if (System.currentTimeMillis() - content.optLong("timestamp") < 600_000) {
                synchronized(this) { flow = Flow(flowId, from, from) }
                val name = runCatching { Homeserver.cached { accounts[userId]?.devices?.get(from)?.name } }.getOrNull()
                delegate?.didReceiveVerificationRequest(SessionVerificationRequestDetails(UserProfile(userId, null, null), flowId, from, name))
            }
            else -> {
                if (active == null || active.id != flowId) return
                when (type) {
                    // The first device to answer takes the flow.
                    "ready" -> if (active.otherDevice == null) {
                        synchronized(this) { flow = Flow(active.id, from, deviceId) }
                        delegate?.didAcceptVerificationRequest()
                    }
                    "start" -> showEmoji(active)
                    "mac" -> {
                        active.otherApproval = true
                        if (active.ownApproval) finish(active)
                    }
                    "cancel" -> {
                        synchronized(this) { flow = null }
                        delegate?.didCancel()
                    }
                }
            }
        }
    }

    /** Seven emoji from 42 bits of a hash over the flow and both devices (the same on both sides). */
    private fun showEmoji(flow: Flow) {
        flow.sas = true
        delegate?.didStartSasVerification()
        val devices = listOf(deviceId, flow.otherDevice.orEmpty()).sorted().joinToString("|")
        val hash = MessageDigest.getInstance("SHA-256").digest("${flow.id}|$devices".toByteArray())
        val bits = hash.take(6).fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xff) }
        val indices = (0 until 7).map { ((bits shr (42 - 6 * (it + 1))) and 63).toInt() }
        delegate?.didReceiveVerificationData(SessionVerificationData.Emojis(indices.map { SessionVerificationEmoji(SYMBOLS[it], NAMES[it]) }))
    }

    /** Both sides approved: each device is cross-signed and receives the backup key the other holds. */
    private fun finish(flow: Flow) {
        synchronized(this) { this.flow = null }
        val other = flow.otherDevice!!
        val ok = runCatching {
            client.call { account, device ->
                val peer = account.devices[other] ?: error("The other device signed out")
                if (device.verified || peer.verified) { device.verified = true; peer.verified = true }
                if (account.recoveryKey != null && (device.hasBackupKey || peer.hasBackupKey)) { device.hasBackupKey = true; peer.hasBackupKey = true }
            }
        }.isSuccess
        if (ok) delegate?.didFinish() else delegate?.didFail()
    }

    override fun close() {
        inbox.cancel()
    }
}
