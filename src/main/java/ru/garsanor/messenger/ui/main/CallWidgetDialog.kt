/*
 * Shows a call screen that hosts a web call page in a WebView, either as a full-screen Dialog or
 * inside the current window, with a loading cover, an error screen and a session error banner
 * layered on top. The composable keeps its per-session state in MutableState holders keyed to the
 * session and hands those same holders to the WebView clients, the JavaScript bridge and the
 * top-level helpers, so they all read and write one shared state. The loading cover draws first;
 * only then is the WebView allowed, taken from CallRendererWarmup, and either switched in place to
 * the session URL or loaded from it. Once the bridge reports itself installed, effects forward
 * session messages, the join action and system mute changes to the page through
 * window.postMessage. Web media requests pass through the Android permission launcher and
 * grantWebMedia, and hanging up sends a hangup action to the page when it can receive one, closing
 * after a delay, or closes at once otherwise.
 */
package ru.garsanor.messenger.ui.main

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.net.Uri
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.webkit.WebViewAssetLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import ru.garsanor.messenger.calls.CallContentWebView
import ru.garsanor.messenger.calls.CallRendererWarmup
import ru.garsanor.messenger.calls.CallWebViewStartup
import ru.garsanor.messenger.data.MatrixCallWidgetSession
import ru.garsanor.messenger.notifications.CallMicrophoneForeground
import ru.garsanor.messenger.notifications.CallResolutionDiagnostics
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException

/**
 * Every state holder is remembered with the session as key, so a new session starts from fresh
 * state and the old holders are dropped; inMainWindow chooses between a back handler in the
 * current window and a separate Dialog.
 */
@Composable
fun CallWidgetDialog(
    session: MatrixCallWidgetSession,
    onHangup: () -> Unit,
    onCancelConnection: () -> Unit,
    inMainWindow: Boolean = false,
) {
    val context = LocalContext.current
    // Walks wrapped contexts to the hosting Activity; when none is found the keep-screen-on flag
    // is skipped and isMediaUiResumed is false, so web media requests are denied.
    val activity = remember(context) { context.findActivity() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Token for the current microphone holder: grantWebMedia stores a fresh object here for each
    // audio request, and onRelease passes whatever token is current to
    // CallMicrophoneForeground.release.
    val mediaOwnerState = remember(session) { mutableStateOf<Any?>(Any()) }
    var mediaOwner by mediaOwnerState
    val mainScope = rememberCoroutineScope()
    val webViewState = remember(session) { mutableStateOf<CallContentWebView?>(null) }
    var webView by webViewState
    val loadingState = remember(session) { mutableStateOf(true) }
    var loading by loadingState
    var webViewAllowed by remember(session) { mutableStateOf(false) }
    val bridgeInstalledState = remember(session) { mutableStateOf(false) }
    var bridgeInstalled by bridgeInstalledState
    // Counts page starts; compared against joinSentGeneration so the join action goes out at most
    // once per page, and used as the visual-state callback id so frames from an older page are
    // ignored.
    val pageGenerationState = remember(session) { mutableStateOf(0L) }
    var pageGeneration by pageGenerationState
    // Starts at -1 so it differs from the initial pageGeneration of 0 and the join can be sent for
    // the first page.
    var joinSentGeneration by remember(session) { mutableStateOf(-1L) }
    // Set once by hangUp and never cleared; it makes hang-up idempotent, disables the buttons and
    // stops late callbacks from hiding the loading cover.
    val endingState = remember(session) { mutableStateOf(false) }
    var ending by endingState
    val rendererGoneState = remember(session) { mutableStateOf(false) }
    var rendererGone by rendererGoneState
    val loadErrorState = remember(session) { mutableStateOf<String?>(null) }
    var loadError by loadErrorState
    // A web permission waiting on the Android permission dialog; while it is non-null the 30
    // second load timeout does not run.
    val pendingRequestState = remember(session) {
        mutableStateOf<PendingWebPermission?>(null)
    }
    var pendingRequest by pendingRequestState
    // The request grantWebMedia is currently working on; its coroutine compares against it by
    // identity, so a newer request or a release makes the older attempt give up and deny.
    val pendingMediaGrantState = remember(session) {
        mutableStateOf<PermissionRequest?>(null)
    }
    var pendingMediaGrant by pendingMediaGrantState
    // Becomes true after an audio grant succeeds; while it is false, every finished grant attempt
    // releases the microphone foreground for its token.
    val audioCaptureGrantedState = remember(session) { mutableStateOf(false) }
    var audioCaptureGranted by audioCaptureGrantedState
    val mediaGrantJobState = remember(session) { mutableStateOf<Job?>(null) }
    var mediaGrantJob by mediaGrantJobState
    val sessionError by session.error.collectAsState()
    val joined by session.joined.collectAsState()
    val mediaAllowed by session.mediaAllowed.collectAsState()
    val webViewStartup by CallWebViewStartup.state.collectAsState()

    // Both hang-up actions are rebuilt on each recomposition from the same state holders and are
    // invoked below like functions.
    val hangUp = HangUpAction(
        session, onHangup, mainScope, endingState, bridgeInstalledState, loadErrorState, rendererGoneState, webViewState,
    )
    val userHangUp = UserHangUpAction(
        session, context, onCancelConnection, endingState, loadingState, onHangup, mainScope,
        bridgeInstalledState, loadErrorState, rendererGoneState, webViewState,
    )

    // Local wrapper that fills in this screen's state holders so callers pass only the request,
    // its resources and whether to wait for resume.
    fun grantWebMedia(
        request: PermissionRequest,
        resources: List<String>,
        waitForResume: Boolean = false,
    ) = grantWebMedia(
        session, mainScope, activity, lifecycle, mediaOwnerState, pendingMediaGrantState, context,
        audioCaptureGrantedState, loadErrorState, mediaGrantJobState, request, resources, waitForResume,
    )

    val mediaPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val pending = pendingRequest
        // Cleared before any check so the load timeout can restart and a later request is not
        // blocked by this one.
        pendingRequest = null
        if (pending == null) return@rememberLauncherForActivityResult
        val request = pending.request ?: return@rememberLauncherForActivityResult
        // A permission counts when this result granted it or it was already held, so a permission
        // that the launcher result leaves out still passes if granted earlier.
        val canUseMedia = pending.androidPermissions.all { permission ->
            grants[permission] == true ||
                ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED
        }
        // Returning from the system dialog the activity may not be resumed yet, so waitForResume
        // lets grantWebMedia wait up to 5 seconds instead of denying at once.
        if (canUseMedia && session.canCaptureMedia) {
            grantWebMedia(
                request = request,
                resources = pending.webResources,
                waitForResume = true,
            )
        } else {
            request.deny()
        }
    }
    // Starts WebView startup for the call screen, then suspends until the session reports its
    // first non-null hangup request; a USER request goes through userHangUp so the cancel path
    // runs, any other kind through plain hangUp.
    LaunchedEffect(session) {
        CallWebViewStartup.start(context)
        val hangupRequest = session.hangupRequested.first { it != null }
        if (hangupRequest == MatrixCallWidgetSession.HangupRequest.USER) {
            userHangUp()
        } else {
            hangUp()
        }
    }
    // A failed startup replaces the loading cover with an error screen; because loadError is then
    // non-null, the WebView is never created for this session.
    LaunchedEffect(session, webViewStartup) {
        if (webViewStartup == CallWebViewStartup.State.FAILED) {
            loading = false
            loadError =
                "Не удалось подготовить экран звонка. Перезапусти РЯДОМ и попробуй ещё раз."
        }
    }
    // Re-runs whenever the view, bridge state, media permission or page generation changes, and
    // sends the join action once the page can receive it.
    LaunchedEffect(
        session,
        webView,
        bridgeInstalled,
        mediaAllowed,
        pageGeneration,
    ) {
        // Only sessions with a non-null incomingPreloadAudioOnly get a native join; its value
        // decides whether video input is sent as null or as an empty string.
        val audioOnly =
            session.incomingPreloadAudioOnly ?: return@LaunchedEffect
        val callWebView =
            webView ?: return@LaunchedEffect
        // Skipped while media is not allowed, the bridge is not installed, the call is ending or
        // closed, or this page generation already got its join.
        if (!mediaAllowed ||
            !bridgeInstalled ||
            ending ||
            session.closed.value ||
            joinSentGeneration == pageGeneration
        ) {
            return@LaunchedEffect
        }
        val url =
            callWebView.url
        // Posts only while the WebView shows the bundled call page, so nothing is sent into any
        // other URL it may be on.
        if (url == null || !url.startsWith(TRUSTED_ASSET_PAGE)) return@LaunchedEffect
        // Recorded before sending, so a re-run for the same generation, for example after
        // mediaAllowed flips, does not send a second join.
        joinSentGeneration =
            pageGeneration
        // For audioOnly true the data part becomes {"audioInput":"","videoInput":null}; for false
        // videoInput is "" too. The JSON is embedded as a JavaScript object literal and delivered
        // only to a window whose origin matches TRUSTED_ASSET_ORIGIN.
        callWebView.evaluateJavascript(
            JSONObject()
                .put("api", "toWidget")
                .put("widgetId", session.widgetId)
                .put(
                    "requestId",
                    "garsanor-native-${UUID.randomUUID()}",
                ).put("action", "io.element.join")
                .put(
                    "data",
                    JSONObject()
                        .put("audioInput", "")
                        .put(
                            "videoInput",
                            if (audioOnly) JSONObject.NULL else "",
                        ),
                ).toString()
                .let {
                    "window.postMessage($it, '$TRUSTED_ASSET_ORIGIN')"
                },
            null,
        )
    }
    // Restarts when joined changes, so the current mute state is sent again after joining; the
    // request id is derived from the state, "garsanor-system-mute-true" or "-false".
    LaunchedEffect(session, webView, bridgeInstalled, joined) {
        // No view or no bridge yet means nothing can receive the mute state; the effect runs again
        // when either appears.
        val callWebView = webView ?: return@LaunchedEffect
        if (!bridgeInstalled) return@LaunchedEffect
        // Collects for as long as the effect keys stay unchanged, sending one message per mute
        // update; for muted false the request id ends in "-true" and audio_enabled is true.
        session.systemMicrophoneMuted.collect { muted ->
            // Null means the system mute state is not known yet, so nothing is sent.
            val enabled = !(muted ?: return@collect)
            callWebView.evaluateJavascript(
                JSONObject()
                    .put("api", "toWidget")
                    .put("widgetId", session.widgetId)
                    .put(
                        "requestId",
                        "garsanor-system-mute-$enabled",
                    ).put("action", "io.element.device_mute")
                    .put(
                        "data",
                        // Only the microphone follows the system mute; the camera stays as the user set it.
                        JSONObject().put("audio_enabled", enabled),
                    ).toString()
                    .let { "window.postMessage($it, '$TRUSTED_ASSET_ORIGIN')" },
                null,
            )
        }
    }
    // Keeps the screen awake for as long as this session's screen is shown; the flag is cleared on
    // dispose or before being set on a new window.
    DisposableEffect(session, activity?.window) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
    // Every message from the session is spliced into the script unchanged, so it has to be a valid
    // JavaScript expression such as a JSON object; collection stops and restarts when the view or
    // bridge state changes.
    LaunchedEffect(session, webView, bridgeInstalled) {
        val callWebView = webView ?: return@LaunchedEffect
        if (!bridgeInstalled) return@LaunchedEffect
        session.incomingMessages.collect { message ->
            callWebView.evaluateJavascript(
                "window.postMessage($message, '$TRUSTED_ASSET_ORIGIN')",
                null,
            )
        }
    }
    // Load timeout: any change of the keys, including loading or pendingRequest, cancels the
    // pending delay and starts a fresh 30 second wait.
    LaunchedEffect(
        session,
        webViewStartup,
        webView,
        loading,
        pendingRequest,
    ) {
        // Nothing to time out when loading has finished, a permission dialog is open, or startup
        // already failed with its own error.
        if (
            !loading ||
            pendingRequest != null ||
            webViewStartup == CallWebViewStartup.State.FAILED
        ) {
            return@LaunchedEffect
        }
        delay(30_000)
        // Checked again after the delay, so a load that finished or failed in the meantime is left
        // alone; otherwise the stage is recorded and the loading cover gives way to the error
        // screen.
        if (loading && loadError == null) {
            CallResolutionDiagnostics.record(
                context,
                CallResolutionDiagnostics.Stage.WIDGET_LOAD_TIMEOUT,
            )
            loading = false
            loadError =
                "Звонок не запустился. Проверь интернет и попробуй позвонить ещё раз."
        }
    }
    // Back press or dialog dismissal counts as the user ending the call, the same as the end
    // button.
    CallWindow(
        inMainWindow = inMainWindow,
        onDismissRequest = { userHangUp() },
    ) {
        val view = LocalView.current
        // Makes sure allowWebView is posted at most once per session and view, even though
        // drawWithContent runs on every draw of the cover.
        val coverDrawSubmitted = remember(session, view) { AtomicBoolean(false) }
        val allowWebView =
            remember(session, view) {
                // Runs on the frame after the cover was drawn; ignored when the session closed or
                // hang-up started in the meantime, so no WebView is created for a call that is
                // going away.
                Runnable {
                    if (!session.closed.value && !ending) {
                        webViewAllowed = true
                        CallResolutionDiagnostics.record(
                            context,
                            CallResolutionDiagnostics.Stage.NATIVE_CALL_WEBVIEW_ALLOWED,
                        )
                    }
                }
            }
        // Drops a still-queued allowWebView when the screen leaves, so it cannot flip state for a
        // disposed session.
        DisposableEffect(session, view) {
            onDispose {
                view.removeCallbacks(allowWebView)
            }
        }
        // In the main window the content pads itself for vertical safe-drawing insets; inside the
        // Dialog it fills the space as is.
        Surface(
            modifier =
                if (inMainWindow) {
                    Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(
                            WindowInsets
                                .safeDrawing
                                .only(WindowInsetsSides.Vertical),
                        )
                } else {
                    Modifier.fillMaxSize()
                },
            color = MaterialTheme.colorScheme.background,
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Header row with the title and the end button, which stays disabled and shows a
                // progress label once hang-up has started.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surface)
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Звонок РЯДОМ",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    TextButton(
                        onClick = {
                            userHangUp()
                        },
                        enabled = !ending,
                    ) {
                        Text(
                            if (ending) "Завершаем…" else "Завершить",
                        )
                    }
                }
                // Children are drawn in order, so the loading cover sits over the WebView, the
                // error screen over both, and the session error banner at the bottom over
                // everything.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The WebView exists only while all four conditions hold; when any turns
                    // false, AndroidView leaves composition and onRelease tears the view down.
                    if (webViewAllowed &&
                        !rendererGone &&
                        loadError == null &&
                        webViewStartup == CallWebViewStartup.State.READY
                    ) {
                        AndroidView(
                            modifier = Modifier.fillMaxSize(),
                            factory = { viewContext ->
                                CallResolutionDiagnostics.record(
                                    viewContext,
                                    CallResolutionDiagnostics.Stage.WIDGET_VIEW_CREATE_STARTED,
                                )
                                val assetLoader =
                                    WebViewAssetLoader
                                        .Builder()
                                        .addPathHandler(
                                            "/",
                                            WebViewAssetLoader.AssetsPathHandler(viewContext),
                                        ).build()
                                val warmup = CallRendererWarmup.take(viewContext)
                                val callWebView = warmup.view
                                webView = callWebView
                                callWebView.setBackgroundColor(
                                    android.graphics.Color.TRANSPARENT,
                                )
                                callWebView.settings.apply {
                                    // JavaScript and DOM storage are needed by the call page and
                                    // its bridge; pre-rastering lets the page draw while it is
                                    // still covered.
                                    javaScriptEnabled = true
                                    domStorageEnabled = true
                                    offscreenPreRaster = true
                                    // Pages are always fetched fresh instead of from the HTTP
                                    // cache.
                                    cacheMode = WebSettings.LOAD_NO_CACHE
                                    databaseEnabled = true
                                    // Call audio and video may start without a tap inside the
                                    // page.
                                    mediaPlaybackRequiresUserGesture = false
                                    // File and content URIs are closed to the page, and https
                                    // pages may not load http subresources.
                                    allowFileAccess = false
                                    allowContentAccess = false
                                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                                }
                                val bridge =
                                    ElementCallJavascriptBridge(
                                        session,
                                        viewContext.applicationContext,
                                        {
                                            // First bridge callback: marks the bridge installed,
                                            // which starts the join, mute and message effects.
                                            bridgeInstalled = true
                                        },
                                        {
                                            // Second bridge callback: asks for a visual-state
                                            // callback tagged with the current generation, so the
                                            // cover is lifted only after this page has actually
                                            // drawn.
                                            val target = webView
                                            val generation =
                                                pageGeneration
                                            // Skipped when the view is gone, the renderer died or
                                            // an error is shown, since the cover should then stay
                                            // or the error screen takes over.
                                            if (target != null &&
                                                !rendererGone &&
                                                loadError == null
                                            ) {
                                                target.postVisualStateCallback(
                                                    generation,
                                                    object : WebView.VisualStateCallback() {
                                                        override fun onComplete(requestId: Long) {
                                                            // The current page has drawn a frame, so the loading cover can go.
                                                            if (webView === target &&
                                                                pageGeneration == generation &&
                                                                !rendererGone &&
                                                                loadError == null &&
                                                                !ending
                                                            ) {
                                                                loading = false
                                                            }
                                                        }
                                                    },
                                                )
                                            }
                                        },
                                        {
                                            // Third bridge callback: ends loading with an error,
                                            // which also removes the WebView through the condition
                                            // above.
                                            loading = false
                                            loadError =
                                                "Не удалось запустить экран звонка. Закрой его и попробуй снова."
                                        },
                                        onHangup,
                                    )
                                callWebView.tag =
                                    CallBridgeBinding(
                                        bridge,
                                        warmup.bridge,
                                    )
                                if (warmup.bridge != null) {
                                    // When the warmup supplies its own bridge, the new bridge is
                                    // bound to it; otherwise the new bridge is added as the page's
                                    // JavaScript interface under ELEMENT_CALL_BRIDGE_NAME.
                                    warmup.bridge.bind(bridge)
                                } else {
                                    callWebView.addJavascriptInterface(
                                        bridge,
                                        ELEMENT_CALL_BRIDGE_NAME,
                                    )
                                }
                                callWebView.webViewClient =
                                    CallWebViewClient(
                                        assetLoader, viewContext, webViewState, pageGenerationState, loadingState,
                                        bridgeInstalledState, loadErrorState, session, rendererGoneState,
                                        mediaGrantJobState, pendingMediaGrantState, audioCaptureGrantedState, mediaOwnerState,
                                    )
                                callWebView.webChromeClient =
                                    MediaWebChromeClient(
                                        pendingRequestState, pendingMediaGrantState, mediaGrantJobState, session,
                                        mediaPermissionLauncher, activity, lifecycle, viewContext, mainScope, mediaOwnerState,
                                        context, audioCaptureGrantedState, loadErrorState,
                                    )
                                if (warmup.bridge != null) {
                                    // The prepared page is only pointed at the bundled call page;
                                    // any other session URL fails the check and throws
                                    // IllegalStateException.
                                    val uri = Uri.parse(session.url)
                                    check(
                                        uri.isTrustedElementCallAsset() &&
                                            uri.path == "/element-call/index.html",
                                    )
                                    // A new generation lets the join effect send again and makes
                                    // visual-state callbacks from the earlier page state stale.
                                    pageGeneration += 1L
                                    // history.replaceState switches the page URL to the session
                                    // URL without reloading, then the page's start function is
                                    // called and its boolean result returned to the callback.
                                    callWebView.evaluateJavascript(
                                        "(() => { history.replaceState(null, '', " +
                                            JSONObject.quote(session.url) +
                                            "); return window.garsanorStartPreparedCall?.() === true; })()",
                                    ) { result ->
                                        if (webView !== callWebView ||
                                            rendererGone ||
                                            ending
                                        ) {
                                            // The result is dropped when this view was replaced,
                                            // its renderer died or the call is ending.
                                            return@evaluateJavascript
                                        }
                                        // evaluateJavascript hands back the result as a JSON
                                        // string, so only the literal "true" from
                                        // garsanorStartPreparedCall counts; anything else,
                                        // including a missing function, goes to the failure
                                        // screen.
                                        if (result == "true") {
                                            CallResolutionDiagnostics.record(
                                                viewContext,
                                                CallResolutionDiagnostics.Stage.STATIC_CALL_PAGE_ACTIVATED,
                                            )
                                        } else {
                                            // Any result other than the literal true is treated as
                                            // a failed start.
                                            bridge.onFailure()
                                        }
                                    }
                                } else {
                                    // Without a warmed bridge the session URL is loaded as a
                                    // normal page.
                                    callWebView.loadUrl(session.url)
                                }
                                CallResolutionDiagnostics.record(
                                    viewContext,
                                    CallResolutionDiagnostics.Stage.WIDGET_VIEW_CREATED,
                                )
                                callWebView
                            },
                            onRelease = { target ->
                                target.cancelContentFrame()
                                (target.tag as? CallBridgeBinding)?.dispose()
                                target.tag = null
                                if (webView === target) {
                                    // Only the release of the current view clears the shared
                                    // reference, so a newer view stored in the meantime is kept.
                                    webView = null
                                }
                                pendingRequest?.request?.deny()
                                pendingRequest = null
                                pendingMediaGrant?.deny()
                                pendingMediaGrant = null
                                mediaGrantJob?.cancel()
                                mediaGrantJob = null
                                audioCaptureGranted = false
                                CallMicrophoneForeground.release(session, mediaOwner)
                                if (!rendererGone) {
                                    // By this point pending permission requests were denied, the
                                    // grant job cancelled and the microphone foreground released
                                    // for the current owner token; stopLoading runs only while the
                                    // renderer is alive, then the bridge interface is removed and
                                    // the view destroyed.
                                    target.stopLoading()
                                }
                                target.removeJavascriptInterface(ELEMENT_CALL_BRIDGE_NAME)
                                target.destroy()
                            },
                        )
                    }

                    // Cover shown while loading without an error; the cancel button inside it uses
                    // the same user hang-up as the header button.
                    if (loading && loadError == null) {
                        Column(
                            modifier =
                                Modifier
                                    .fillMaxSize()
                                    .background(MaterialTheme.colorScheme.background)
                                    .drawWithContent {
                                        drawContent()
                                        // Allow the WebView only after the loading cover has been drawn once.
                                        if (!webViewAllowed && coverDrawSubmitted.compareAndSet(false, true)) {
                                            CallResolutionDiagnostics.record(
                                                context,
                                                CallResolutionDiagnostics.Stage.NATIVE_CALL_COVER_DRAW_SUBMITTED,
                                            )
                                            // postOnAnimation defers allowWebView to the next
                                            // animation frame after this draw, and only the first
                                            // draw gets here because of compareAndSet.
                                            view.postOnAnimation(allowWebView)
                                        }
                                    },
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(34.dp))
                            Spacer(modifier = Modifier.height(16.dp))
                            Text(
                                text =
                                    if (ending) {
                                        "Отменяем подключение…"
                                    } else {
                                        "Подключаем звонок…"
                                    },
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            Button(
                                onClick = {
                                    userHangUp()
                                },
                                enabled = !ending,
                            ) {
                                Text(
                                    text =
                                        if (ending) {
                                            "Отменяем…"
                                        } else {
                                            "Отменить подключение"
                                        },
                                )
                            }
                        }
                    }

                    // Error screen: its button calls plain hangUp, so the cancel-connection stages
                    // and onCancelConnection are not run from here.
                    loadError?.let { text ->
                        Column(
                            modifier =
                                Modifier
                                    .fillMaxSize()
                                    .background(MaterialTheme.colorScheme.background)
                                    .padding(24.dp),
                            verticalArrangement =
                                Arrangement.spacedBy(
                                    space = 12.dp,
                                    alignment = Alignment.CenterVertically,
                                ),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(text)

                            Button(
                                onClick = {
                                    hangUp()
                                },
                            ) {
                                Text("Закрыть")
                            }
                        }
                    }

                    // Session errors appear as a bottom banner over whatever layer is showing,
                    // without replacing it.
                    sessionError?.let { error ->
                        Text(
                            text = error,
                            modifier =
                                Modifier
                                    .align(Alignment.BottomCenter)
                                    .fillMaxWidth()
                                    .background(MaterialTheme.colorScheme.errorContainer)
                                    .padding(12.dp),
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Ends the call once: when media is allowed, the bridge is installed, no error is shown and the
 * renderer is alive, it posts a hangup action to the page and calls onHangup 5 seconds later from
 * the given scope; in every other case it calls onHangup at once.
 */
internal fun hangUp(
    session: MatrixCallWidgetSession,
    onHangup: () -> Unit,
    scope: CoroutineScope,
    ending: MutableState<Boolean>,
    bridgeInstalled: MutableState<Boolean>,
    loadError: MutableState<String?>,
    rendererGone: MutableState<Boolean>,
    webView: MutableState<CallContentWebView?>,
) {
    // A second call, from a button, back press or the session's hangup request, returns here
    // without sending or closing again.
    if (ending.value) return
    ending.value = true
    // The page can only take the hangup action when it is loaded, bridged and still rendering;
    // otherwise there is nothing to notify.
    if (session.mediaAllowed.value && bridgeInstalled.value && loadError.value == null && !rendererGone.value) {
        val message =
            JSONObject()
                .put("api", "toWidget")
                .put("widgetId", session.widgetId)
                .put(
                    "requestId",
                    "garsanor-native-${UUID.randomUUID()}",
                ).put("action", "im.vector.hangup")
                .put("data", JSONObject())
                .toString()
        webView.value?.evaluateJavascript(
            "window.postMessage($message, '$TRUSTED_ASSET_ORIGIN')",
            null,
        )
        // Give the call page time to leave before closing.
        scope.launch {
            // The delayed close runs in the composition's scope, so it is cancelled if that scope
            // leaves composition before 5 seconds pass.
            delay(5_000)
            onHangup()
        }
        return
    }
    // Nothing could be sent, so the screen closes immediately.
    onHangup()
}

/**
 * User-initiated hang-up: for sessions that can still decline an incoming call it records the
 * cancel stages and calls onCancelConnection first, then always finishes through hangUp.
 */
internal fun userHangUp(
    session: MatrixCallWidgetSession,
    context: Context,
    onCancelConnection: () -> Unit,
    ending: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    onHangup: () -> Unit,
    scope: CoroutineScope,
    bridgeInstalled: MutableState<Boolean>,
    loadError: MutableState<String?>,
    rendererGone: MutableState<Boolean>,
    webView: MutableState<CallContentWebView?>,
) {
    // Checked here as well as in hangUp so onCancelConnection and the diagnostics are not repeated
    // once ending is set.
    if (ending.value) return
    if (session.canRequestIncomingDecline) {
        CallResolutionDiagnostics.record(
            context,
            CallResolutionDiagnostics.Stage.NATIVE_CONNECTING_CANCEL,
        )
        // Extra stage for cancels made while the loading cover is still up.
        if (loading.value) {
            CallResolutionDiagnostics.record(
                context,
                CallResolutionDiagnostics.Stage.NATIVE_LOADING_CANCEL,
            )
        }
        onCancelConnection()
    }
    hangUp(session, onHangup, scope, ending, bridgeInstalled, loadError, rendererGone, webView)
}

/**
 * Grants a web media request only while the call UI is resumed and the session can capture media,
 * and denies it in every other outcome. For audio it first asks CallMicrophoneForeground.ensure
 * with a fresh owner token; the work runs in a coroutine whose job is stored so onRelease can
 * cancel it.
 */
internal fun grantWebMedia(
    session: MatrixCallWidgetSession,
    scope: CoroutineScope,
    activity: Activity?,
    lifecycle: Lifecycle,
    microphoneOwner: MutableState<Any?>,
    pendingMediaGrant: MutableState<PermissionRequest?>,
    context: Context,
    audioCaptureGranted: MutableState<Boolean>,
    loadError: MutableState<String?>,
    mediaGrantJob: MutableState<Job?>,
    request: PermissionRequest,
    requestedResources: List<String>,
    waitForResume: Boolean = false,
) {
    // Denied at once when the session cannot capture media, or when the UI is not resumed and the
    // caller did not ask to wait.
    if (!session.canCaptureMedia || (!waitForResume && !isMediaUiResumed(activity, lifecycle))) {
        request.deny()
        return
    }
    // An audio request gets a new owner token stored as the current one; other requests reuse the
    // current token, so a release for them targets the latest audio holder.
    val audioRequested = requestedResources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
    val requestOwner =
        if (audioRequested) {
            Any().also { microphoneOwner.value = it }
        } else {
            microphoneOwner.value
        }
    // Marks this request as the current one; a later call replaces it, and the older coroutine
    // then sees the mismatch and ends by denying its request.
    pendingMediaGrant.value = request
    mediaGrantJob.value =
        scope.launch {
            // Tracks success for the finally block, which denies the request whenever this stays
            // false, including on timeout, early return or cancellation.
            var granted = false
            try {
                if (waitForResume && !isMediaUiResumed(activity, lifecycle)) {
                    // Waits up to 5 seconds for RESUMED; on timeout the coroutine returns and
                    // finally denies.
                    withTimeoutOrNull(5_000) {
                        lifecycle.currentStateFlow.first { it.isAtLeast(Lifecycle.State.RESUMED) }
                    } ?: return@launch
                }
                // Rechecked after suspending, since the request may have been replaced or
                // released, or the UI left resumed, while waiting.
                if (pendingMediaGrant.value !== request ||
                    !session.canCaptureMedia ||
                    !isMediaUiResumed(activity, lifecycle)
                ) {
                    return@launch
                }
                // Only audio needs the microphone foreground; ensure gets a check of whether the
                // UI is still resumed, and its result decides whether the grant may go ahead.
                val foregroundReady =
                    if (audioRequested) {
                        CallMicrophoneForeground.ensure(context, session, requestOwner) {
                            isMediaUiResumed(activity, lifecycle)
                        }
                    } else {
                        true
                    }
                // All conditions are checked again after ensure, since it may suspend.
                if (foregroundReady &&
                    pendingMediaGrant.value === request &&
                    session.canCaptureMedia &&
                    isMediaUiResumed(activity, lifecycle)
                ) {
                    request.grant(requestedResources.toTypedArray())
                    if (audioRequested) {
                        audioCaptureGranted.value = true
                    }
                    granted = true
                } else if (pendingMediaGrant.value === request && !foregroundReady) {
                    loadError.value =
                        "Не удалось включить микрофон для звонка. Открой РЯДОМ и попробуй ещё раз."
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled; finally still
                // denies and cleans up.
                throw e
            } catch (e: Exception) {
                // Any other failure shows the microphone error, but only if this request is still
                // the current one.
                if (pendingMediaGrant.value === request) {
                    loadError.value =
                        "Не удалось включить микрофон для звонка. Открой РЯДОМ и попробуй ещё раз."
                }
            } finally {
                if (!granted) {
                    // Wrapped in runCatching so a failing deny does not escape the finally block
                    // and skip the cleanup below.
                    runCatching { request.deny() }
                }
                // Cleared only when still ours, so a newer pending request is not wiped.
                if (pendingMediaGrant.value === request) {
                    pendingMediaGrant.value = null
                }
                if (!audioCaptureGranted.value) {
                    // Releases the foreground for this attempt's token unless an audio grant has
                    // succeeded on this screen.
                    CallMicrophoneForeground.release(session, requestOwner)
                }
            }
        }
}

/**
 * Hosts the content either directly in the current window with a back handler or in a Dialog; both
 * routes send back and dismiss to onDismissRequest.
 */
@Composable
private fun CallWindow(
    inMainWindow: Boolean,
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit,
) {
    if (inMainWindow) {
        BackHandler(onBack = onDismissRequest)
        content()
    } else {
        // Outside clicks do not dismiss the call, and usePlatformDefaultWidth false lets the
        // content fill the whole width.
        Dialog(
            onDismissRequest = onDismissRequest,
            properties =
                DialogProperties(
                    dismissOnBackPress = true,
                    dismissOnClickOutside = false,
                    usePlatformDefaultWidth = false,
                ),
        ) {
            content()
        }
    }
}

/**
 * True only for a live, non-finishing activity whose lifecycle is at least RESUMED; a null
 * activity always yields false.
 */
internal fun isMediaUiResumed(
    activity: Activity?,
    lifecycle: Lifecycle,
): Boolean =
    activity != null &&
        !activity.isFinishing &&
        !activity.isDestroyed &&
        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

/**
 * Name under which the bridge is added to the page and later removed in onRelease.
 */
private const val ELEMENT_CALL_BRIDGE_NAME = "ryadomWidget"
private const val TRUSTED_ASSET_HOST = "appassets.androidplatform.net"
private const val TRUSTED_ASSET_ORIGIN = "https://appassets.androidplatform.net"
/**
 * Prefix the WebView URL must start with before the join action is posted.
 */
private const val TRUSTED_ASSET_PAGE = "https://appassets.androidplatform.net/element-call/"

internal fun Uri.isTrustedElementCallAsset(): Boolean =
    scheme.equals("https", ignoreCase = true) &&
        host.equals(TRUSTED_ASSET_HOST, ignoreCase = true) &&
        (port == -1 || port == 443)

/**
 * Null-safe check for trusted .js or .css paths; a URI ending in /app.js on the asset host gives
 * true, one ending in /index.html gives false.
 */
internal fun Uri?.isCallScriptOrStyle(): Boolean =
    this != null &&
        isTrustedElementCallAsset() &&
        (path?.endsWith(".js") == true || path?.endsWith(".css") == true)

/**
 * Unwraps ContextWrapper layers recursively until an Activity is found; a context that is neither
 * ends the search with null.
 */
private fun Context.findActivity(): Activity? =
    when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
