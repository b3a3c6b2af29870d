/*
 * Keeps at most one hidden WebView preloaded with a static call page for a single invitation, so
 * that a later take can hand over a view whose document and call module have both reported ready.
 * All mutable state lives on the main dispatcher. prepare discards any earlier entry and bumps a
 * generation counter. It then starts an expiry timer and a preparation job that waits for WebView
 * startup, reads the page HTML, builds a restricted view with a JavaScript bridge and loads it.
 * The view's client and bridge callbacks compare their captured entry (and mostly the captured
 * ticket) against the current values, so a discarded view's late events do nothing. take and
 * discardCurrent both end the current generation: the first hands the view over intact, the second
 * destroys it.
 */
package ru.garsanor.messenger.calls

import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.os.Looper
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewAssetLoader

import java.io.ByteArrayInputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

import org.json.JSONObject
import org.json.JSONTokener

import ru.garsanor.messenger.notifications.CallResolutionDiagnostics

/**
 * Keeps a hidden Element Call document prepared for one invitation. The
 * prepared view is disposed on cancellation, expiry or failure, or handed
 * over when it is taken.
 */
object CallRendererWarmup {

    /**
     * One warmed view together with the wrapper context it was built on, its absolute expiry time
     * and its bridge. The flags are written only from main-thread callbacks of the same
     * generation.
     */
    private class Prepared(
        val view: CallContentWebView,
        val context: MutableContextWrapper,
        val expiresAt: Long,
        val bridge: PreparedCallJavascriptBridge,
    ) {
        /**
         * Set only when onPageFinished reports exactly the index URL; take requires it together
         * with moduleReady.
         */
        var pageFinished: Boolean = false
        /**
         * Set by the bridge's ready callback, which can arrive before or after pageFinished.
         */
        var moduleReady: Boolean = false
        /**
         * Makes RENDERER_WARMUP_READY recorded once, whichever of the two flags is set last and
         * however often reportReady is called.
         */
        var readyReported: Boolean = false
    }

    /**
     * Result of take. bridge is null when take had to build a fresh view, so the caller cannot
     * assume a prepared module exists.
     */
    class Taken(
        val view: CallContentWebView,
        val bridge: PreparedCallJavascriptBridge? = null,
    )

    /**
     * SupervisorJob keeps one failing child from cancelling the scope or its siblings.
     * Main.immediate runs launches made on the main thread without a redispatch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Each prepare, take and discardCurrent increments this. Jobs capture their value as a ticket
     * and give up when it differs. Example: prepare captures 3, discard raises it to 4, and the
     * preparation resuming after a suspension sees 3 != 4 and returns.
     */
    private var generation = 0L
    /**
     * Invitation currently being prepared. A repeated prepare with the same value is ignored, and
     * discard with a value acts only on a match.
     */
    private var nonce: String? = null
    private var prepared: Prepared? = null
    private var preparation: Job? = null
    private var expiry: Job? = null

    /**
     * Returns at once; all work happens in a coroutine on the main dispatcher, so calls are
     * applied in the order they were queued.
     */
    fun prepare(context: Context, invitationNonce: String, expiresAtMillis: Long) {
        // Only the application context is kept, so the long-lived jobs and view do not hold the
        // caller's context.
        val appContext = context.applicationContext
        scope.launch {
            // Already expired invitations and a repeat of the current nonce are ignored, so a
            // second prepare for the same invitation keeps the view that is already warming.
            if (expiresAtMillis <= System.currentTimeMillis() || invitationNonce == nonce) return@launch
            // Must run before nonce is assigned, because discardCurrent clears nonce.
            discardCurrent()
            nonce = invitationNonce
            val ticket = ++generation
            // Remaining time, clamped to 1..120000 ms. Example: 300 s left gives 120000, so the
            // view is dropped after two minutes even though expiresAtMillis is later; 5000 ms left
            // gives 5000.
            val invitationBudget = (expiresAtMillis - System.currentTimeMillis())
                .coerceIn(1, 120_000L)
            // The expiry timer acts only if no discard or take happened meanwhile; otherwise the
            // ticket no longer matches. It is also cancelled directly by discardCurrent and take.
            expiry = scope.launch {
                delay(invitationBudget)
                if (ticket == generation) {
                    CallResolutionDiagnostics.record(
                        appContext,
                        CallResolutionDiagnostics.Stage.RENDERER_WARMUP_EXPIRED,
                    )
                    discardCurrent()
                }
            }
            preparation = scope.launch {
                CallWebViewStartup.start(appContext)
                // Waits for READY or FAILED for at most min(10000, budget) ms. A timeout yields
                // null, which the next check treats as a failure. Example: a budget of 4000 ms
                // caps the wait at 4000.
                val ready = withTimeoutOrNull(minOf(10_000L, invitationBudget)) {
                    CallWebViewStartup.state.first { it == CallWebViewStartup.State.READY || it == CallWebViewStartup.State.FAILED }
                }
                // Re-check the generation after suspending so a cancelled
                // warmup never installs and loads a new view.
                if (ticket != generation) return@launch
                // discardCurrent cancels this very job; returning right away avoids reaching the
                // next suspension point, where that cancellation would be thrown.
                if (ready != CallWebViewStartup.State.READY || System.currentTimeMillis() >= expiresAtMillis) {
                    discardCurrent()
                    return@launch
                }
                try {
                    // The page HTML is read off the main thread; execution resumes on the main
                    // dispatcher afterwards.
                    val html = withContext(Dispatchers.IO) { StaticCallPage.html(appContext) }
                    // Second check after the IO suspension. It returns without changing state,
                    // leaving cleanup to whichever discard or expiry moved on.
                    if (ticket != generation || System.currentTimeMillis() >= expiresAtMillis) return@launch
                    CallResolutionDiagnostics.record(
                        appContext,
                        CallResolutionDiagnostics.Stage.RENDERER_WARMUP_STARTED,
                    )
                    // The wrapper lets take later swap the base context to the caller's without
                    // rebuilding the view.
                    val baseContext = MutableContextWrapper(appContext)
                    val view = CallContentWebView(baseContext)
                    // Declared before the bridge and client so that their callbacks can compare
                    // against it; it is assigned before loadUrl starts the page.
                    lateinit var entry: Prepared
                    // With diagnostics disabled the bridge gets null and forwards no stages. When
                    // enabled, stages are recorded only while this entry is current.
                    val stageSink = if (CallResolutionDiagnostics.enabled(appContext)) {
                        { stage: CallResolutionDiagnostics.Stage ->
                            if (prepared == entry && ticket == generation) {
                                CallResolutionDiagnostics.record(appContext, stage)
                            }
                        }
                    } else {
                        null
                    }
                    // The first lambda is the module-ready callback; it marks the entry and tries
                    // to report overall readiness.
                    val callBridge = PreparedCallJavascriptBridge(
                        {
                            if (prepared == entry && ticket == generation) {
                                entry.moduleReady = true
                                CallResolutionDiagnostics.record(
                                    appContext,
                                    CallResolutionDiagnostics.Stage.STATIC_CALL_MODULE_READY,
                                )
                                entry.reportReady(appContext)
                            }
                        },
                        stageSink,
                    )
                    entry = Prepared(
                        view = view,
                        context = baseContext,
                        expiresAt = expiresAtMillis,
                        bridge = callBridge,
                    )
                    // Published before settings and loading, so the identity checks in every
                    // callback already pass for the first page events.
                    prepared = entry
                    // Only JavaScript is enabled. Storage, file and content access are off, mixed
                    // content is refused, caching is disabled and media needs a user gesture.
                    view.settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = false
                        allowFileAccess = false
                        allowContentAccess = false
                        mediaPlaybackRequiresUserGesture = true
                        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        cacheMode = WebSettings.LOAD_NO_CACHE
                    }
                    view.addJavascriptInterface(callBridge, "ryadomWidget")
                    // Maps every path on the appassets.androidplatform.net host to the app's
                    // assets.
                    val assetLoader = WebViewAssetLoader.Builder()
                        .addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(appContext))
                        .build()
                    view.webViewClient = object : WebViewClient() {
                        // Atomic because shouldInterceptRequest is called on a WebView background
                        // thread; each flag records its stage at most once per client.
                        private val entryRequestSeen = AtomicBoolean(false)
                        private val controllerRequestSeen = AtomicBoolean(false)
                        // Touched only in onPageFinished on the main thread, capping DOM probes at
                        // two per view.
                        private var domObservations = 0

                        // Main-frame navigation is allowed only to the exact index URL, since
                        // returning true cancels it; navigations from subframes are always
                        // cancelled.
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: WebResourceRequest,
                        ): Boolean = if (request.isForMainFrame) {
                            request.url.toString() != "https://appassets.androidplatform.net/element-call/index.html"
                        } else {
                            true
                        }

                        override fun shouldInterceptRequest(
                            view: WebView?,
                            request: WebResourceRequest,
                        ): WebResourceResponse? {
                            val url = request.url
                            // Only https on the asset host with the default port is served.
                            // Anything else, including any other host, gets the 403 below.
                            if (url.scheme == "https" &&
                                url.host == "appassets.androidplatform.net" &&
                                (url.port == -1 || url.port == 443)
                            ) {
                                // The index document comes from the HTML already in memory, not
                                // from assets, and is marked no-store.
                                if (request.isForMainFrame &&
                                    url.toString() == "https://appassets.androidplatform.net/element-call/index.html"
                                ) {
                                    return WebResourceResponse(
                                        "text/html",
                                        "utf-8",
                                        200,
                                        "OK",
                                        mapOf("Cache-Control" to "no-store"),
                                        ByteArrayInputStream(html.toByteArray(Charsets.UTF_8)),
                                    )
                                }
                                // A null result means no matching asset exists, which also ends in
                                // the 403 below.
                                val response = assetLoader.shouldInterceptRequest(url)
                                if (response != null) {
                                    if (url.path == "/garsanor-call-preload.js") {
                                        if (controllerRequestSeen.compareAndSet(false, true)) {
                                            CallResolutionDiagnostics.record(
                                                appContext,
                                                if (response.statusCode == 200) {
                                                    CallResolutionDiagnostics.Stage.STATIC_CONTROLLER_SERVED
                                                } else {
                                                    CallResolutionDiagnostics.Stage.STATIC_CONTROLLER_FETCH_FAILED
                                                },
                                            )
                                        }
                                    }
                                    if (url.path == "/element-call/assets/index-garsanor-23acfcde7bc0.js") {
                                        if (entryRequestSeen.compareAndSet(false, true)) {
                                            CallResolutionDiagnostics.record(
                                                appContext,
                                                CallResolutionDiagnostics.Stage.STATIC_ENTRY_FETCH_SEEN,
                                            )
                                        }
                                    }
                                    return response
                                }
                            }
                            // Empty 403 for everything not served locally, so no request from the
                            // page is passed on to the network.
                            return WebResourceResponse(
                                "text/plain",
                                "utf-8",
                                403,
                                "Forbidden",
                                emptyMap(),
                                ByteArrayInputStream(ByteArray(0)),
                            )
                        }

                        override fun onPageStarted(
                            view: WebView?,
                            url: String?,
                            favicon: Bitmap?,
                        ) {
                            // Checks both entry and ticket, so events from a discarded or taken
                            // view record nothing.
                            if (prepared == entry && ticket == generation) {
                                CallResolutionDiagnostics.record(
                                    appContext,
                                    CallResolutionDiagnostics.Stage.STATIC_DOCUMENT_STARTED,
                                )
                            }
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            if (prepared == entry && ticket == generation) {
                                CallResolutionDiagnostics.record(
                                    appContext,
                                    CallResolutionDiagnostics.Stage.STATIC_DOCUMENT_FINISHED,
                                )
                                // The finished stage is recorded for any URL; a different URL is
                                // additionally flagged, and it never sets pageFinished.
                                if (url != "https://appassets.androidplatform.net/element-call/index.html") {
                                    CallResolutionDiagnostics.record(
                                        appContext,
                                        CallResolutionDiagnostics.Stage.STATIC_DOCUMENT_URL_REJECTED,
                                    )
                                }
                                // Probes the DOM at most twice per view, only with diagnostics
                                // enabled and a non-null view.
                                if (
                                    domObservations < 2 &&
                                    CallResolutionDiagnostics.enabled(appContext) &&
                                    view != null
                                ) {
                                    domObservations += 1
                                    // The script returns a JSON string, and evaluateJavascript
                                    // delivers its result JSON-encoded again, so the result is a
                                    // quoted string literal.
                                    view.evaluateJavascript(
                                        "JSON.stringify({" +
                                            "templates:document.querySelectorAll('template[data-garsanor-call-script]').length," +
                                            "bridge:typeof window.ryadomWidget==='object'," +
                                            "controller:typeof window.garsanorStartPreparedCall==='function'," +
                                            "root:!!document.getElementById('root')" +
                                            "})",
                                    ) { result ->
                                        if (prepared != entry || ticket != generation) return@evaluateJavascript
                                        // First unwraps the outer string literal, then parses the
                                        // inner object. A parse error, or a non-string such as
                                        // "null", gives null and leads to STATIC_DOM_UNAVAILABLE.
                                        val state = runCatching {
                                            JSONTokener(result).nextValue() as? String
                                        }.getOrNull()?.let { encoded ->
                                            runCatching { JSONObject(encoded) }.getOrNull()
                                        }
                                        if (state == null) {
                                            CallResolutionDiagnostics.record(
                                                appContext,
                                                CallResolutionDiagnostics.Stage.STATIC_DOM_UNAVAILABLE,
                                            )
                                        } else {
                                            // optInt returns 0 when the key is missing, which
                                            // lands in the missing branch.
                                            val templates = state.optInt("templates")
                                            CallResolutionDiagnostics.record(
                                                appContext,
                                                if (templates in 4..5) {
                                                    CallResolutionDiagnostics.Stage.STATIC_DOM_TEMPLATES_PRESENT
                                                } else {
                                                    CallResolutionDiagnostics.Stage.STATIC_DOM_TEMPLATES_MISSING
                                                },
                                            )
                                            CallResolutionDiagnostics.record(
                                                appContext,
                                                if (state.optBoolean("bridge")) {
                                                    CallResolutionDiagnostics.Stage.STATIC_DOM_BRIDGE_PRESENT
                                                } else {
                                                    CallResolutionDiagnostics.Stage.STATIC_DOM_BRIDGE_MISSING
                                                },
                                            )
                                            CallResolutionDiagnostics.record(
                                                appContext,
                                                if (state.optBoolean("controller")) {
                                                    CallResolutionDiagnostics.Stage.STATIC_DOM_CONTROLLER_PRESENT
                                                } else {
                                                    CallResolutionDiagnostics.Stage.STATIC_DOM_CONTROLLER_MISSING
                                                },
                                            )
                                            CallResolutionDiagnostics.record(
                                                appContext,
                                                if (state.optBoolean("root")) {
                                                    CallResolutionDiagnostics.Stage.STATIC_DOM_ROOT_PRESENT
                                                } else {
                                                    CallResolutionDiagnostics.Stage.STATIC_DOM_ROOT_MISSING
                                                },
                                            )
                                        }
                                    }
                                }
                            }
                            // pageFinished is set only for the exact index URL and only for the
                            // current entry and generation; reportReady then records once if the
                            // module is ready too.
                            if (prepared == entry && ticket == generation &&
                                url == "https://appassets.androidplatform.net/element-call/index.html"
                            ) {
                                entry.pageFinished = true
                                entry.reportReady(appContext)
                            }
                        }

                        override fun onReceivedError(
                            view: WebView?,
                            request: WebResourceRequest?,
                            error: WebResourceError?,
                        ) {
                            // Only main-frame errors discard the warmup; failed subresources such
                            // as a 403 asset are ignored here. Only the entry is checked, not the
                            // ticket.
                            if (prepared == entry && request?.isForMainFrame == true) {
                                CallResolutionDiagnostics.record(
                                    appContext,
                                    CallResolutionDiagnostics.Stage.RENDERER_WARMUP_FAILED,
                                )
                                discardCurrent()
                            }
                        }

                        override fun onRenderProcessGone(
                            view: WebView?,
                            detail: RenderProcessGoneDetail?,
                        ): Boolean {
                            // If the renderer dies while this entry is current, the warmup is
                            // recorded as failed and destroyed.
                            if (prepared == entry) {
                                CallResolutionDiagnostics.record(
                                    appContext,
                                    CallResolutionDiagnostics.Stage.RENDERER_WARMUP_FAILED,
                                )
                                discardCurrent()
                            }
                            // Returns true even for a stale view, telling WebView the loss was
                            // handled so the app process is not killed.
                            return true
                        }
                    }
                    // The hidden warmup view denies every permission request.
                    view.webChromeClient = object : WebChromeClient() {
                        override fun onPermissionRequest(request: PermissionRequest) {
                            request.deny()
                        }
                    }
                    // Loading from code does not pass through shouldOverrideUrlLoading; the
                    // document is supplied by shouldInterceptRequest.
                    view.loadUrl("https://appassets.androidplatform.net/element-call/index.html")
                } catch (cause: CancellationException) {
                    // Cancellation is rethrown so it ends the job instead of being recorded as a
                    // failure.
                    throw cause
                } catch (_: Exception) {
                    // Other failures discard only if this generation is still current, so a stale
                    // job cannot tear down a newer entry.
                    if (ticket == generation) {
                        CallResolutionDiagnostics.record(
                            appContext,
                            CallResolutionDiagnostics.Stage.RENDERER_WARMUP_FAILED,
                        )
                        discardCurrent()
                    }
                }
            }
        }
    }

    /**
     * Hands over the prepared view if its page and call module are ready and it
     * has not expired; otherwise discards any stale entry and returns a fresh
     * view. Must be called on the main thread.
     */
    fun take(context: Context): Taken {
        // Throws IllegalStateException off the main thread, since it reads and writes state
        // confined to the main dispatcher.
        check(Looper.myLooper() == Looper.getMainLooper())
        prepared?.let { entry ->
            if (entry.pageFinished && entry.moduleReady && System.currentTimeMillis() < entry.expiresAt) {
                // Ends the generation like discardCurrent does but keeps the view alive. Pending
                // callbacks and jobs then fail their checks and cannot destroy the handed-over
                // view.
                prepared = null
                nonce = null
                generation += 1
                preparation?.cancel()
                preparation = null
                expiry?.cancel()
                expiry = null
                // Detach the warmup client and rebind the view to the caller's context.
                entry.view.webViewClient = WebViewClient()
                entry.context.baseContext = context
                // Clears navigation history so the caller does not inherit the warmup's back
                // stack.
                entry.view.clearHistory()
                // Recorded against the caller's context, which now also backs the view.
                CallResolutionDiagnostics.record(context, CallResolutionDiagnostics.Stage.RENDERER_WARMUP_TAKEN)
                return Taken(view = entry.view, bridge = entry.bridge)
            }
        }
        // Destroys any entry that is not ready or has expired, then returns a fresh view on the
        // caller's context with no bridge.
        discardCurrent()
        return Taken(CallContentWebView(context))
    }

    /**
     * Without a nonce it discards whatever is prepared; with a nonce it acts only when that
     * invitation is current. The work is queued on the main dispatcher, so it happens after this
     * returns.
     */
    fun discard(invitationNonce: String? = null) {
        scope.launch {
            if (invitationNonce == null || nonce == invitationNonce) {
                // The cancelled stage is recorded only when a view exists, using that view's
                // wrapper context.
                prepared?.view?.context?.let { viewContext ->
                    CallResolutionDiagnostics.record(
                        viewContext,
                        CallResolutionDiagnostics.Stage.RENDERER_WARMUP_CANCELLED,
                    )
                }
                discardCurrent()
            }
        }
    }

    /**
     * Records readiness once both conditions hold; the order in which they became true does not
     * matter.
     */
    private fun Prepared.reportReady(context: Context) {
        if (pageFinished && moduleReady && !readyReported) {
            readyReported = true
            CallResolutionDiagnostics.record(context, CallResolutionDiagnostics.Stage.RENDERER_WARMUP_READY)
        }
    }

    /** Runs only on the main dispatcher; all mutable warmup state is confined to it. */
    private fun discardCurrent() {
        // Bumped first so that queued callbacks and suspended jobs see the mismatch and stand
        // down.
        generation += 1
        nonce = null
        // When called from inside the preparation job, this only marks that job cancelled; it
        // stops at its next suspension point.
        preparation?.cancel()
        preparation = null
        expiry?.cancel()
        expiry = null
        val old = prepared
        prepared = null
        // The bridge is disposed before the view is stopped and destroyed.
        old?.bridge?.dispose()
        old?.view?.let { view ->
            runCatching { view.stopLoading() }
            val destroyed = runCatching { view.destroy() }
            CallResolutionDiagnostics.record(
                view.context,
                if (destroyed.isSuccess) {
                    CallResolutionDiagnostics.Stage.RENDERER_WARMUP_DISPOSED
                } else {
                    CallResolutionDiagnostics.Stage.RENDERER_WARMUP_FAILED
                },
            )
        }
    }
}
