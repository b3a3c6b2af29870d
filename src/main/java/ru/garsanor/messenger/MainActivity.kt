/*
 * Turns each launch or new intent into at most one pending navigation target (an incoming call, a
 * message notification or a registration invite) and hands it to the Compose UI, which reports
 * back when it has used it. Request ids of the last accepted call and notification are saved
 * across recreation, so a re-delivered intent with the same id is not accepted twice. The pending
 * values are Compose state, so changing them recomposes MessengerApp. For an answer-call intent, a
 * coroutine waits until the view model's state is idle and signed in, and then answers. The intent
 * must be accepted before the view model is created, and dispatch must run after it.
 */
package ru.garsanor.messenger

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import ru.garsanor.messenger.data.registrationInviteFromLink
import ru.garsanor.messenger.notifications.CallResolutionDiagnostics
import ru.garsanor.messenger.notifications.IncomingCallStore
import ru.garsanor.messenger.notifications.IncomingCallTarget
import ru.garsanor.messenger.notifications.MessageNotificationTarget
import ru.garsanor.messenger.theme.Theme
import ru.garsanor.messenger.ui.main.MessengerApp
import ru.garsanor.messenger.ui.main.MessengerViewModel
import java.util.UUID

class MainActivity : ComponentActivity() {
    /**
     * Read by the splash screen's keep-on-screen condition; set once, when the root Surface first
     * reports a non-zero size.
     */
    private var firstContentLaidOut = false
    /**
     * Makes the SideEffect record its diagnostics stage only on the first committed composition.
     */
    private var firstContentCommitted = false
    /**
     * Request id of the last call target accepted; a target carrying the same id is ignored by
     * acceptNavigationIntent and by the recreation check in onCreate.
     */
    private var lastCallDeliveryId: String? = null
    private var lastNotificationDeliveryId: String? = null
    /**
     * Null until onCreate creates the view model; acceptNavigationIntent runs before that, which
     * is why every use goes through a safe call.
     */
    private var messengerViewModel: MessengerViewModel? = null
    /**
     * Each matching branch of acceptNavigationIntent sets one of these three states and clears the
     * other two.
     */
    private val pendingInviteCode = mutableStateOf<String?>(null)
    private val pendingNotification = mutableStateOf<MessageNotificationTarget?>(null)
    private val pendingCall = mutableStateOf<IncomingCallTarget?>(null)
    /**
     * The running answer dispatch; it is cancelled whenever a new dispatch starts or the pending
     * call is consumed.
     */
    private var pendingAnswerDispatch: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen is called before super.onCreate, as the splash screen library
        // requires.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        // Paint the starting background on the window while the first frame is composed.
        window.setBackgroundDrawableResource(R.drawable.garsanor_starting_background)
        splashScreen.setKeepOnScreenCondition { !firstContentLaidOut }
        val initialMessageNotificationTarget = MessageNotificationTarget.fromIntent(intent)
        // Recreation restores the identifiers saved by the previous activity instance, so the same
        // call or notification is not consumed again.
        val initialIncomingCallTarget = IncomingCallTarget.fromIntent(this, intent)
        // The flag is present only in state saved by onSaveInstanceState. For example, if the
        // intent still carries call request "a" and "a" was saved as lastCallDeliveryId, the else
        // branch restores the saved pending values instead of accepting the call again.
        if (savedInstanceState?.getBoolean(KEY_NAVIGATION_SAVED) == true) {
            lastNotificationDeliveryId = savedInstanceState.getString(KEY_LAST_NOTIFICATION_DELIVERY)
            lastCallDeliveryId = savedInstanceState.getString(KEY_LAST_CALL_DELIVERY)
            when {
                // A call or notification with an id not yet seen takes priority over restored
                // state, and is accepted as a fresh delivery.
                initialIncomingCallTarget != null && initialIncomingCallTarget.requestId != lastCallDeliveryId -> {
                    acceptNavigationIntent(intent)
                }
                initialMessageNotificationTarget != null &&
                    initialMessageNotificationTarget.requestId !=
                    lastNotificationDeliveryId -> {
                    acceptNavigationIntent(intent)
                }
                else -> {
                    pendingCall.value =
                        IncomingCallTarget.fromBundle(
                            this,
                            savedInstanceState.getBundle(KEY_PENDING_CALL),
                        )
                    pendingInviteCode.value = savedInstanceState.getString(KEY_PENDING_INVITE)
                    pendingNotification.value =
                        MessageNotificationTarget.fromBundle(
                            savedInstanceState.getBundle(KEY_PENDING_NOTIFICATION),
                        )
                }
            }
        } else {
            // A fresh start has no delivery history, so any target in the launch intent is
            // accepted.
            acceptNavigationIntent(intent)
        }
        val factory =
            viewModelFactory {
                // The initializer runs only when no view model is retained for this activity; a
                // retained one skips it, which is why the flag is set again explicitly just below.
                initializer {
                    val pending = pendingCall.value
                    MessengerViewModel(
                        repository = (application as GarsanorApplication).matrixRepository,
                        incomingAnswerLaunchPending = pending?.answer == true,
                    )
                }
            }
        val viewModel = ViewModelProvider(this, factory)[MessengerViewModel::class.java]
        messengerViewModel = viewModel
        // Mark an answer launch as pending before the first content frame.
        viewModel.setIncomingAnswerLaunchPending(pendingCall.value?.answer == true)
        // The owner id is attached on creation. Each later lifecycle event reports whether the
        // activity is at least RESUMED, and ON_DESTROY detaches the owner.
        viewModel.attachIncomingCallActivity(callActivityOwner)
        lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) {
                    viewModel.detachIncomingCallActivity(callActivityOwner)
                } else {
                    viewModel.updateIncomingCallActivity(
                        callActivityOwner,
                        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
                    )
                }
            },
        )
        // Runs only after messengerViewModel is assigned, because dispatchPendingCallAnswer
        // returns early while it is null.
        dispatchPendingCallAnswer()

        // Transparent light system bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        setContent {
            Theme {
                Surface(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            // Only the left/right safe-drawing insets are applied at the root.
                            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
                            .onGloballyPositioned { coordinates ->
                                if (!firstContentLaidOut && coordinates.size.width > 0 && coordinates.size.height > 0) {
                                    firstContentLaidOut = true
                                    CallResolutionDiagnostics.record(
                                        this@MainActivity,
                                        CallResolutionDiagnostics.Stage.ACTIVITY_CONTENT_LAID_OUT,
                                    )
                                }
                            },
                    color = MaterialTheme.colorScheme.background,
                ) {
                    // MessengerApp reads the three state values here, so any change to them
                    // recomposes it with the new targets.
                    MessengerApp(
                        viewModel = viewModel,
                        pendingCall = pendingCall.value,
                        onPendingCallConsumed = ::consumePendingCall,
                        pendingInviteCode = pendingInviteCode.value,
                        onPendingInviteConsumed = { pendingInviteCode.value = null },
                        pendingNotification = pendingNotification.value,
                        onNotificationConsumed = { requestId ->
                            if (pendingNotification.value?.requestId == requestId) {
                                pendingNotification.value = null
                                MessageNotificationTarget.clearIntent(intent)
                            }
                        },
                    )
                }
            }
            // SideEffect runs after a composition has been applied, so this stage is recorded
            // after the first content commit.
            SideEffect {
                if (!firstContentCommitted) {
                    firstContentCommitted = true
                    CallResolutionDiagnostics.record(
                        this@MainActivity,
                        CallResolutionDiagnostics.Stage.ACTIVITY_CONTENT_COMMITTED,
                    )
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Preserve the exactly-once call/notification decision across recreation.
        outState.putBoolean(KEY_NAVIGATION_SAVED, true)
        outState.putString(KEY_LAST_CALL_DELIVERY, lastCallDeliveryId)
        outState.putBundle(KEY_PENDING_CALL, pendingCall.value?.toBundle())
        outState.putString(KEY_LAST_NOTIFICATION_DELIVERY, lastNotificationDeliveryId)
        outState.putString(KEY_PENDING_INVITE, pendingInviteCode.value)
        outState.putBundle(KEY_PENDING_NOTIFICATION, pendingNotification.value?.toBundle())
        super.onSaveInstanceState(outState)
    }

    /**
     * setIntent comes first, so the clearIntent calls in the consume paths act on this new intent.
     * Any answer dispatch is then restarted for the newly accepted target.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        acceptNavigationIntent(intent)
        dispatchPendingCallAnswer()
    }

    private fun consumePendingCall(requestId: String) {
        // A consume for any request other than the current pending call is ignored. Otherwise the
        // call, the answer-launch flag, the dispatch job and the intent's call data are all
        // cleared.
        if (pendingCall.value?.requestId != requestId) return
        pendingCall.value = null
        messengerViewModel?.setIncomingAnswerLaunchPending(false)
        pendingAnswerDispatch?.cancel()
        pendingAnswerDispatch = null
        IncomingCallTarget.clearIntent(intent)
    }

    /**
     * Answers a pending call once the signed-in app is idle, waiting at most until the stored invite
     * expires; the request is consumed either way.
     */
    private fun dispatchPendingCallAnswer() {
        // Only one dispatch may run; the previous one is dropped even if no new target follows.
        pendingAnswerDispatch?.cancel()
        pendingAnswerDispatch = null
        val target = pendingCall.value ?: return
        val viewModel = messengerViewModel ?: return
        // A call target that does not ask to answer is consumed at once.
        if (!target.answer) {
            consumePendingCall(target.requestId)
            return
        }
        // Without a stored entry for the nonce there is no invite to answer, so the request is
        // consumed.
        val entry = IncomingCallStore.get(this, target.nonce)
        if (entry == null) {
            consumePendingCall(target.requestId)
            return
        }
        pendingAnswerDispatch =
            lifecycleScope.launch(start = CoroutineStart.LAZY) {
                // With an invite expiring 30,000 ms from now, the wait lasts at most 30 s. An
                // invite that has already expired gives 1 ms, so withTimeoutOrNull returns null
                // almost at once.
                val timeoutMillis = (entry.invite.expiresAtMillis - System.currentTimeMillis()).coerceAtLeast(1)
                val appState =
                    withTimeoutOrNull(timeoutMillis) {
                        // Waits for the first state in which either the view model already handles
                        // this nonce, or the app is signed in and idle: not restoring, not busy,
                        // no call session, not recording and not sending.
                        viewModel.state.first { state ->
                            viewModel.isHandlingIncomingCall(target.nonce) ||
                                (
                                    !state.restoring &&
                                        state.userId != null &&
                                        !state.busy &&
                                        state.callSession == null &&
                                        !state.recordingVoice &&
                                        !state.sendingMessage
                                )
                        }
                    }
                // If another target replaced or consumed this call while waiting, the job exits
                // without consuming anything.
                if (pendingCall.value?.requestId != target.requestId) return@launch
                // The store is read again because the entry may have changed while waiting. The
                // call is answered only if the wait did not time out, the invite's account is the
                // signed-in user, and the nonce is not already being handled.
                val currentInvite = IncomingCallStore.get(this@MainActivity, target.nonce)?.invite
                if (
                    appState != null &&
                    currentInvite?.accountId == appState.userId &&
                    !viewModel.isHandlingIncomingCall(target.nonce)
                ) {
                    viewModel.answerIncomingCall(target.nonce)
                }
                // Never keep an unresolved request pending.
                consumePendingCall(target.requestId)
            }.also { it.start() }
    }

    /** Identifies this activity instance to the view model's incoming-call tracking. */
    private val callActivityOwner = UUID.randomUUID().toString()

    /**
     * Priority is call, then notification, then invite; a call or notification whose id was
     * already seen falls through to the next case. Invites carry no id, so every VIEW intent with
     * an invite is accepted again. If nothing matches, the pending state stays as it was.
     */
    private fun acceptNavigationIntent(intent: Intent) {
        val call = IncomingCallTarget.fromIntent(this, intent)
        val notification = MessageNotificationTarget.fromIntent(intent)
        val invite = inviteFromIntent(intent)
        when {
            call != null && call.requestId != lastCallDeliveryId -> {
                if (call.answer) {
                    // Diagnostics are recorded only for intents that ask to answer.
                    CallResolutionDiagnostics.record(
                        this,
                        CallResolutionDiagnostics.Stage.ANSWER_ACTIVITY_OPENED,
                    )
                }
                lastCallDeliveryId = call.requestId
                pendingCall.value = call
                pendingNotification.value = null
                pendingInviteCode.value = null
            }
            notification != null && notification.requestId != lastNotificationDeliveryId -> {
                lastNotificationDeliveryId = notification.requestId
                pendingNotification.value = notification
                pendingInviteCode.value = null
                pendingCall.value = null
            }
            invite != null -> {
                pendingInviteCode.value = invite
                pendingNotification.value = null
                pendingCall.value = null
            }
        }
        // The answer-launch flag is kept in line with whatever call is pending afterwards, even
        // when no branch matched.
        messengerViewModel?.setIncomingAnswerLaunchPending(pendingCall.value?.answer == true)
    }

    /** Reads a registration invite code from the link of a VIEW intent. */
    private fun inviteFromIntent(intent: Intent?): String? {
        // Any action other than VIEW yields no invite, and a missing data string is passed on as
        // an empty string.
        if (intent?.action != Intent.ACTION_VIEW) return null
        return registrationInviteFromLink(intent?.dataString.orEmpty())
    }

    /**
     * Keys for the instance state written in onSaveInstanceState and read back in onCreate.
     */
    private companion object {
        const val KEY_NAVIGATION_SAVED = "garsanor.navigation-saved"
        const val KEY_LAST_CALL_DELIVERY = "garsanor.last-call-delivery"
        const val KEY_LAST_NOTIFICATION_DELIVERY = "garsanor.last-notification-delivery"
        const val KEY_PENDING_CALL = "garsanor.pending-call"
        const val KEY_PENDING_INVITE = "garsanor.pending-invite"
        const val KEY_PENDING_NOTIFICATION = "garsanor.pending-notification"
    }
}
