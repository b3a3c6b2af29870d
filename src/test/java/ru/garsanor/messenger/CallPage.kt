package ru.garsanor.messenger

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.WidgetCapabilities
import org.matrix.rustcomponents.sdk.WidgetCapabilitiesProvider
import org.matrix.rustcomponents.sdk.makeWidgetDriver
import org.matrix.rustcomponents.sdk.newVirtualElementCallWidget
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import ru.garsanor.messenger.calls.CallJavascriptBridge
import ru.garsanor.messenger.data.ServerAddresses
import ru.garsanor.messenger.notifications.IncomingCallRingingService
import uniffi.matrix_sdk.EncryptionSystem
import uniffi.matrix_sdk.Intent
import uniffi.matrix_sdk.VirtualElementCallWidgetConfig
import uniffi.matrix_sdk.VirtualElementCallWidgetProperties

// What the call tests supply because Robolectric's device lacks it: the Element Call page in the
// app's WebView (no JavaScript runs, so the test plays the page through the app's bridge object),
// the screen drawing the call dialog, Android running the app's started foreground service, and the
// caller's Element Call on the other phone (the SDK's widget driver, spoken to as that page would).

const val CALL_MEMBER = "org.matrix.msc3401.call.member"

/** A MatrixRTC call membership as Element Call publishes it for [deviceId]. */
fun callMembership(deviceId: String): JSONObject = JSONObject().put("application", "m.call").put("call_id", "")
    .put("scope", "m.room").put("device_id", deviceId).put("expires", 3_600_000)
    .put("focus_active", JSONObject().put("type", "livekit").put("focus_selection", "multi_sfu"))
    .put("foci_preferred", JSONArray().put(JSONObject().put("type", "livekit").put("livekit_service_url", ServerAddresses.homeserver + "/livekit/jwt")))

/**
 * Waits for [done] while time passes on the device: the main looper's clock moves on, the screen
 * draws the dialogs shown (legacy graphics draws no window by itself) and started services run.
 */
fun ComposeTestRule.pumpUntil(timeoutMillis: Long = 15_000, done: () -> Boolean) = waitUntil(timeoutMillis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }.filter { it.width > 0 && it.height > 0 }
        .forEach { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
    Services.run()
    done()
}

/** Android delivering startService / stopService to the app's foreground service (Robolectric only records them). */
private object Services {
    private var app: Application? = null
    private var running: ServiceController<IncomingCallRingingService>? = null

    fun run() {
        val current = ApplicationProvider.getApplicationContext<Application>()
        if (current !== app) running = null.also { app = current }
        val recorded = shadowOf(current)
        val ours = { intent: android.content.Intent? -> intent?.component?.className == IncomingCallRingingService::class.java.name }
        while (true) {
            val intent = recorded.nextStartedService ?: break
            if (!ours(intent)) continue
            val service = running ?: Robolectric.buildService(IncomingCallRingingService::class.java, intent).create()
            running = service.withIntent(intent).startCommand(0, 1)
            if (shadowOf(service.get()).isStoppedBySelf) stop()
        }
        while (true) if (ours(recorded.nextStoppedService ?: break)) stop()
    }

    private fun stop() {
        running?.destroy()
        running = null
    }
}

/** The page's side of the call WebView: records what the app posts into it and draws frames on request. */
@Implements(WebView::class)
class ElementCallPage : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView

    /** The widget API messages the app posted into the page, oldest first. */
    val received = CopyOnWriteArrayList<JSONObject>()

    @Implementation
    override fun addJavascriptInterface(obj: Any?, interfaceName: String?) {
        super.addJavascriptInterface(obj, interfaceName)
        // The ringing call's pre-loaded page (CallRendererWarmup) never finishes loading here, so
        // the call dialog builds its own page; that one is the page played.
        if (obj is CallJavascriptBridge) latest = this
    }

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        Regex("""^window\.postMessage\((.*), '[^']*'\)$""", RegexOption.DOT_MATCHES_ALL).find(script.orEmpty())
            ?.let { received += JSONObject(it.groupValues[1]) }
    }

    @Implementation
    fun postVisualStateCallback(requestId: Long, callback: WebView.VisualStateCallback) {
        view.post { callback.onComplete(requestId) }
    }

    val bridge get() = getJavascriptInterface("ryadomWidget") as CallJavascriptBridge

    /** A parameter of the widget URL's fragment, as the page reads it. */
    fun urlParameter(name: String): String? =
        Uri.parse("https://page/?" + Uri.parse(lastLoadedUrl).encodedFragment!!.substringAfter('?')).getQueryParameter(name)

    /** The latest request the page takes from the app: the widget API's toWidget messages, not answers to the page's own. */
    fun request(action: String): JSONObject? =
        received.lastOrNull { it.optString("api") == "toWidget" && it.optString("action") == action && !it.has("response") }

    /** Posts a fromWidget request to the app and waits for the driver's response. */
    fun call(compose: ComposeTestRule, action: String, data: JSONObject = JSONObject()): JSONObject {
        val id = UUID.randomUUID().toString()
        bridge.postMessage(JSONObject().put("api", "fromWidget").put("widgetId", bridge.widgetId).put("requestId", id)
            .put("action", action).put("data", data).toString())
        compose.pumpUntil { received.any { it.optString("requestId") == id && it.has("response") } }
        return received.first { it.optString("requestId") == id && it.has("response") }.getJSONObject("response")
    }

    /** What Element Call does on load: host ready, content loaded, and the capabilities a call here needs. */
    fun load(compose: ComposeTestRule) {
        bridge.onHostReady()
        call(compose, "content_loaded")
        compose.pumpUntil { request("capabilities") != null }
        val capabilities = JSONArray(listOf("org.matrix.msc2762.send.state_event:$CALL_MEMBER#${memberKey()}",
            "org.matrix.msc2762.send.event:org.matrix.msc4075.rtc.notification", "org.matrix.msc2762.receive.state_event:$CALL_MEMBER"))
        bridge.postMessage(JSONObject(request("capabilities").toString()).put("response", JSONObject().put("capabilities", capabilities)).toString())
        compose.pumpUntil { request("notify_capabilities") != null }
    }

    private fun memberKey() = "_${urlParameter("userId")}_${urlParameter("deviceId")}_m.call"

    /** Publishes this device's call membership, or withdraws it with no content. */
    fun publishMembership(compose: ComposeTestRule, joined: Boolean) {
        call(compose, "send_event", JSONObject().put("type", CALL_MEMBER).put("state_key", memberKey())
            .put("content", if (joined) callMembership(urlParameter("deviceId")!!) else JSONObject()))
    }

    companion object {
        @Volatile
        var latest: ElementCallPage? = null
    }
}

/** The caller's Element Call on the other phone, speaking the widget API to the SDK's widget driver. */
class CallerWidget(private val client: Client, roomId: String) : AutoCloseable {
    private val driver = makeWidgetDriver(newVirtualElementCallWidget(
        VirtualElementCallWidgetProperties("https://call.example/", "caller", null, null, null, EncryptionSystem.PerParticipantKeys,
            null, null, null, null, null, null),
        VirtualElementCallWidgetConfig(Intent.START_CALL_DM, true, null, null, false, null, null, null, false, "ring", null),
    ))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val memberKey = "_${client.userId()}_${client.deviceId()}_m.call"

    /** Everything the driver posted to this widget, oldest first. */
    private val received = CopyOnWriteArrayList<JSONObject>()

    init {
        val room = client.getRoom(roomId)!!
        scope.launch {
            driver.driver.run(room, object : WidgetCapabilitiesProvider {
                override suspend fun acquireCapabilities(capabilities: WidgetCapabilities) = capabilities
            })
        }
        scope.launch {
            while (true) {
                val message = JSONObject(driver.handle.recv() ?: break)
                if (message.optString("action") != "capabilities" || message.has("response")) received += message
                else driver.handle.send(message.put("response", JSONObject().put("capabilities", JSONArray(listOf(
                    "org.matrix.msc2762.send.state_event:$CALL_MEMBER#$memberKey",
                    "org.matrix.msc2762.send.event:org.matrix.msc4075.rtc.notification",
                    "org.matrix.msc2762.receive.event:org.matrix.msc4075.rtc.notification",
                    "org.matrix.msc2762.receive.event:org.matrix.msc4310.rtc.decline",
                )))).toString())
            }
        }
        request("content_loaded")
        waitFor { received.any { it.optString("action") == "notify_capabilities" } }
    }

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.nanoTime() + 10_000_000_000
        while (!done()) {
            check(System.nanoTime() < deadline) { "The caller's widget got no answer" }
            Thread.sleep(5)
        }
    }

    fun request(action: String, data: JSONObject = JSONObject()): JSONObject {
        val id = UUID.randomUUID().toString()
        runBlocking {
            driver.handle.send(JSONObject().put("api", "fromWidget").put("widgetId", "caller").put("requestId", id)
                .put("action", action).put("data", data).toString())
        }
        waitFor { received.any { it.optString("requestId") == id } }
        return received.first { it.optString("requestId") == id }.getJSONObject("response")
    }

    /** Joins the call and rings [callee] for [lifetimeMillis]; returns the ring's event id. */
    fun ring(callee: String, lifetimeMillis: Long): String {
        request("send_event", JSONObject().put("type", CALL_MEMBER).put("state_key", memberKey).put("content", callMembership(client.deviceId())))
        return request("send_event", JSONObject().put("type", "org.matrix.msc4075.rtc.notification").put("content",
            JSONObject().put("notification_type", "ring").put("sender_ts", System.currentTimeMillis()).put("lifetime", lifetimeMillis)
                .put("m.mentions", JSONObject().put("user_ids", JSONArray().put(callee)).put("room", false))))
            .getString("event_id")
    }

    /** Events of [type] the driver forwarded to this widget from the room. */
    fun events(type: String): List<JSONObject> = received.filter {
        it.optString("api") == "toWidget" && it.optString("action") == "send_event" && it.optJSONObject("data")?.optString("type") == type
    }.map { it.getJSONObject("data") }

    override fun close() {
        driver.handle.close()
        scope.cancel()
    }
}
