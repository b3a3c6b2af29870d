/*
 * Keeps at most one microphone binding for a call widget session and ties it to a foreground
 * notification that IncomingCallRingingService posts. ensure creates the binding on the main
 * thread, starts the service with the binding's token and waits until posted or failed completes
 * ready. The lookups return the binding only while media capture is allowed and RECORD_AUDIO is
 * granted. releaseBinding clears it, cancels its watcher, and either resumes ringing for a pending
 * incoming call or stops the service.
 */
package ru.garsanor.messenger.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import ru.garsanor.messenger.MainActivity
import ru.garsanor.messenger.R
import ru.garsanor.messenger.data.MatrixCallWidgetSession

object CallMicrophoneForeground {
    /**
     * The one binding in force, or null; every method that changes it first checks that it runs on
     * the main thread.
     */
    @Volatile
    private var current: Binding? = null
    /**
     * SupervisorJob keeps one failed watcher from cancelling the others, and failed uses this
     * scope to get back onto the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    class Binding(
        val context: Context,
        val session: MatrixCallWidgetSession,
        owner: Any?,
    ) {
        // A later ensure call for the same session replaces owner; the token links the service's
        // intents and the notification back to this binding.
        var owner: Any? = owner; val token = UUID.randomUUID().toString()
        // posted completes ready with true, while failed and releaseBinding complete it with
        // false, which wakes any ensure that is waiting.
        val ready = CompletableDeferred<Boolean>(); var watcher: Job? = null
    }

    private fun checkMainThread() { check(Looper.myLooper() == Looper.getMainLooper()) }
    /**
     * Repeats ensure's entry checks, so a binding whose permission was revoked afterwards is
     * treated as absent.
     */
    private fun Binding.valid(): Boolean = session.canCaptureMedia && ContextCompat.checkSelfPermission(context,Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED

    /**
     * Returns false if a different session already holds the binding; the same session reuses it,
     * takes ownership and waits on the same ready.
     */
    suspend fun ensure(context: Context, session: MatrixCallWidgetSession, owner: Any?, isResumed: () -> Boolean): Boolean {
        checkMainThread()
        if(!isResumed()||!session.canCaptureMedia||ContextCompat.checkSelfPermission(context,Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED) return false
        val existing = current
        if(existing != null && existing.session !== session) return false
        val start = existing == null
        val binding = existing ?: Binding(context.applicationContext, session, owner).also { current = it }
        binding.owner = owner
        var ok = false
        return try {
            if(start) {
                // Suspends until mediaAllowed emits false, then drops the binding.
                binding.watcher = scope.launch { session.mediaAllowed.first { !it }; releaseBinding(binding) }
                IncomingCallRingingService.startMicrophone(binding.context, binding.token)
            }
            // Wait for the foreground notification to be posted, then re-check that nothing changed meanwhile
            ok = withTimeoutOrNull(5000){binding.ready.await()}==true && current===binding && binding.owner===owner && binding.valid() && isResumed()
            // If nothing completes ready within 5000 ms, withTimeoutOrNull gives null, null ==
            // true is false, and so ok stays false.
            ok
        } finally {
            // A binding created here that did not become ready is dropped again
            if(!ok&&start&&current===binding&&binding.owner===owner) releaseBinding(binding)
        }
    }
    /**
     * A null or stale token gives null.
     */
    internal fun forToken(token: String?): Binding? { checkMainThread(); current?.let { if(token != null && it.token == token && it.valid()) return it }; return null }
    /**
     * Matches the binding through the nonce stored for its session's incoming call display.
     */
    internal fun forIncoming(context: Context, nonce: String): Binding? { checkMainThread(); current?.let { if(it.valid() && IncomingCallTelecom.displayForSession(context,it.session)?.stored?.nonce==nonce) return it }; return null }
    internal fun active(): Binding? = current?.takeIf { it.valid() }
    internal fun posted(token: String) { forToken(token)?.ready?.complete(true) }
    /**
     * When called off the main thread, it reposts itself and returns; the session is asked to hang
     * up only after the binding is released.
     */
    internal fun failed(token: String) { if(Looper.myLooper()!=Looper.getMainLooper()) { scope.launch{failed(token)}; return }; checkMainThread(); current?.takeIf{it.token==token}?.let { it.ready.complete(false); releaseBinding(it); it.session.requestHangup() } }
    internal fun userEnd(token: String?) { forToken(token)?.session?.requestUserHangup() }
    /**
     * Requires both the same session and the same owner, so an owner that has been replaced cannot
     * drop the binding.
     */
    fun release(session: MatrixCallWidgetSession, owner: Any?) { checkMainThread(); current?.takeIf{it.session===session&&it.owner===owner}?.let(::releaseBinding) }

    private fun releaseBinding(binding: Binding) {
        // The identity check makes a second release a no-op.
        checkMainThread(); if(current!==binding)return; current=null; binding.ready.complete(false); binding.watcher?.cancel()
        val pending=IncomingCallTelecom.displayForSession(binding.context,binding.session)
        // Example: the session is still open, media is allowed and an incoming display is pending,
        // so the service restarts ringing with that nonce; in any other case it is stopped.
        if(pending!=null&&!binding.session.closed.value&&binding.session.mediaAllowed.value) IncomingCallRingingService.start(binding.context,pending.stored.nonce) else binding.context.stopService(Intent(binding.context,IncomingCallRingingService::class.java))
    }

    internal fun notification(binding: Binding): Notification {
        val context=binding.context
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) context.getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("ongoing-calls","Звонки",NotificationManager.IMPORTANCE_LOW).apply{setSound(null,null)})
        val open=PendingIntent.getActivity(context,IncomingCallNotifications.ID,Intent(context,MainActivity::class.java).setAction(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The token goes into the data URI because Android ignores extras when it matches
        // PendingIntents.
        val deleted=PendingIntent.getService(context,IncomingCallNotifications.ID,Intent(context,IncomingCallRingingService::class.java).setAction("ru.garsanor.messenger.END_OWN_MEDIA_CALL").setData(Uri.Builder().scheme("garsanor-call").authority("end").appendPath(binding.token).build()).putExtra("garsanor.call-media.token",binding.token),PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val person = Person.Builder().setName("Звонок РЯДОМ").setImportant(true).build()
        // deleted serves as both the delete intent and the CallStyle hang-up action, so dismissing
        // and hanging up send the same service request.
        return NotificationCompat.Builder(context,"ongoing-calls").setSmallIcon(R.drawable.ic_notification).setContentTitle("Звонок РЯДОМ").setContentText("Звонок продолжается").setContentIntent(open).setDeleteIntent(deleted).setCategory(NotificationCompat.CATEGORY_CALL).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setOngoing(true).setSilent(true).setOnlyAlertOnce(true).setStyle(NotificationCompat.CallStyle.forOngoingCall(person,deleted)).build()
    }
}
