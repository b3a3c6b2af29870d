package ru.garsanor.messenger.notifications

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.WorkInfo
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object CallResolutionDiagnostics {
    private val rtcSubscriptionRecords = AtomicInteger()
    private val ownAnrReadStarted = AtomicBoolean()

    // Stable event vocabulary only.
    enum class Stage {
        // Stage names are written to the log via stage.name, so renaming a constant changes the
        // logged text.
        SYNC_CANDIDATE,
        SYNC_NOT_READY,
        EVENT_NOT_FOUND,
        EVENT_FILTERED,
        EVENT_REDACTED,
        DECRYPTION_PENDING,
        ROOM_NOT_AVAILABLE,
        ROOM_NOT_JOINED,
        ALREADY_IN_CALL,
        CALL_NOT_ACTIVE,
        SNAPSHOT_MISSING_CALL,
        CALL_SENDER_NOT_ACTIVE,
        CALL_VERIFIED,
        CALL_RING_ALLOWED,
        CALL_RING_SILENCED,
        CALL_NOTIFICATION_ONLY,
        NATIVE_LOADING_CANCEL,
        NATIVE_CONNECTING_CANCEL,
        CALL_PARTICIPATION_WATCH_ATTACHED,
        CALL_OWN_ACCOUNT_PARTICIPATION_OBSERVED,
        CALL_PARTICIPATION_WATCH_FAILED,
        CALL_PARTICIPATION_WATCH_DETACHED,
        CALL_DECLINE_QUEUED,
        CALL_DECLINE_SENT,
        CALL_DECLINE_SKIPPED,
        NATIVE_CALL_COVER_DRAW_SUBMITTED,
        NATIVE_CALL_WEBVIEW_ALLOWED,
        NOTIFICATION_POSTED,
        NOTIFICATION_POST_ERROR,
        RING_SERVICE_STARTED,
        RING_SERVICE_START_ERROR,
        RING_SERVICE_POST_ERROR,
        TELECOM_ADDED,
        TELECOM_ADD_ERROR,
        TELECOM_ANSWERED,
        TELECOM_MEDIA_JOINED,
        TELECOM_REMOTE_ANSWER,
        TELECOM_REMOTE_DISCONNECT,
        TELECOM_DISCONNECT_ERROR,
        TELECOM_CLOSED,
        PENDING_CALL_WATCH_ATTACHED,
        PENDING_CALL_WATCH_ARMED,
        PENDING_CALL_WATCH_ERROR,
        PENDING_CALL_WATCH_UNAVAILABLE,
        PENDING_CALL_STATE_UPDATED,
        PENDING_CALL_SYNC_RETRY,
        PENDING_CALL_ENDED,
        PENDING_CALL_WORK_STARTED,
        PENDING_CALL_WORK_FINISHED,
        PENDING_CALL_WORK_CANCELLED,
        PENDING_CALL_NETWORK_AVAILABLE,
        PENDING_CALL_NETWORK_UNAVAILABLE,
        ANSWER_ACTIVITY_OPENED,
        WIDGET_PRELOAD_CREATED,
        CALL_SETUP_RETRY,
        CALL_SETUP_WAITING_NETWORK,
        CALL_SETUP_NETWORK_READY,
        WIDGET_SETUP_STARTED,
        WIDGET_FEATURES_READY,
        WIDGET_ROOM_READY,
        WIDGET_PEER_READY,
        WIDGET_POWER_READY,
        WIDGET_SETTINGS_READY,
        WIDGET_URL_READY,
        VIEW_MODEL_CREATED,
        SAVED_PROFILE_RESTORE_STARTED,
        SAVED_PROFILE_READY,
        INCOMING_ANSWER_STARTED,
        ACTIVITY_CONTENT_COMMITTED,
        ACTIVITY_CONTENT_LAID_OUT,
        INITIAL_BACKUP_WAITING_PRESENTATION,
        INITIAL_BACKUP_REFRESH_STARTED,
        INITIAL_BACKUP_REFRESH_FINISHED,
        ROOM_PRESENTATION_WAITING,
        ROOM_PRESENTATION_STARTED,
        ACTIVITY_CALL_RESUMED,
        CALL_SETUP_WAITING_FOREGROUND,
        CALL_SETUP_FOREGROUND_READY,
        WEBVIEW_STARTUP_STARTED,
        WEBVIEW_STARTUP_READY,
        WEBVIEW_STARTUP_FAILED,
        RENDERER_WARMUP_STARTED,
        RENDERER_WARMUP_READY,
        RENDERER_WARMUP_TAKEN,
        RENDERER_WARMUP_EXPIRED,
        RENDERER_WARMUP_CANCELLED,
        RENDERER_WARMUP_FAILED,
        RENDERER_WARMUP_DISPOSED,
        STATIC_CALL_MODULE_READY,
        STATIC_CALL_PAGE_ACTIVATED,
        STATIC_DOCUMENT_STARTED,
        STATIC_DOCUMENT_FINISHED,
        STATIC_DOCUMENT_URL_REJECTED,
        STATIC_CONTROLLER_STARTED,
        STATIC_CONTEXT_REJECTED,
        STATIC_TEMPLATES_REJECTED,
        STATIC_BRIDGE_NOT_EMPTY,
        STATIC_ENTRY_REJECTED,
        STATIC_MODULE_REQUESTED,
        STATIC_MODULE_FAILED,
        STATIC_CONTROLLER_SERVED,
        STATIC_CONTROLLER_FETCH_FAILED,
        STATIC_ENTRY_FETCH_SEEN,
        STATIC_DOM_UNAVAILABLE,
        STATIC_DOM_TEMPLATES_PRESENT,
        STATIC_DOM_TEMPLATES_MISSING,
        STATIC_DOM_BRIDGE_PRESENT,
        STATIC_DOM_BRIDGE_MISSING,
        STATIC_DOM_CONTROLLER_PRESENT,
        STATIC_DOM_CONTROLLER_MISSING,
        STATIC_DOM_ROOT_PRESENT,
        STATIC_DOM_ROOT_MISSING,
        TELECOM_ACCEPT_STARTED,
        TELECOM_ACCEPT_READY,
        TELECOM_CONTROL_ANSWER_STARTED,
        TELECOM_CONTROL_ANSWER_FINISHED,
        TELECOM_SERVICE_REQUESTED,
        TELECOM_SERVICE_READY,
        TELECOM_INVITATION_CONSUMED,
        WIDGET_VIEW_CREATE_STARTED,
        WIDGET_VIEW_CREATED,
        WIDGET_PAGE_STARTED,
        WIDGET_HOST_READY,
        WIDGET_UI_READY,
        WIDGET_JOIN_REQUEST,
        WIDGET_CLOSE_REQUEST,
        WIDGET_LOAD_FAILED,
        WIDGET_LOAD_TIMEOUT,
        INVITATION_STORED,
        INVITATION_RESUMED,
        INVITATION_NOT_STORED,
        RESOLUTION_TIMEOUT,
        RESOLUTION_ERROR,
    }

    fun inspectRecentOwnAnr(context: Context) {
        if (!enabled(context) || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        // One ANR read per process at most: the flag is set before the coroutine starts and is
        // never reset, so later calls return even if the first read failed.
        if (!ownAnrReadStarted.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            delay(3_000)
            // These fixed fields are written even when the lookup fails. The trace text itself is
            // never put in the summary; only frame names taken from it are.
            val summary = JSONObject()
                .put("schema", 1)
                .put("debugOnly", true)
                .put("ownPackageOnly", true)
                .put("rawTracePersisted", false)
            try {
                val activityManager = appContext.getSystemService(ActivityManager::class.java)
                    ?: error("Own history unavailable")
                val now = System.currentTimeMillis()
                // Only the 16 most recent exit records for this package are examined, newest
                // first, so the first match is the latest ANR. The window is 2 * 60 * 60 * 1000 =
                // 7,200,000 ms (two hours), and records stamped later than now are skipped.
                val exit = activityManager.getHistoricalProcessExitReasons(
                    appContext.packageName,
                    0,
                    16,
                ).firstOrNull { candidate ->
                    candidate.reason == ApplicationExitInfo.REASON_ANR &&
                        candidate.processName == appContext.packageName &&
                        candidate.timestamp <= now &&
                        (now - candidate.timestamp) <= 2 * 60 * 60 * 1_000L
                }
                summary.put("anrFound", exit != null)
                if (exit != null) {
                    summary
                        .put("pid", exit.pid)
                        .put("timestamp", exit.timestamp)
                        .put("reason", exit.reason)
                    // A null description counts as empty, so both flags are false.
                    val description = exit.description.orEmpty()
                    summary
                        .put("onStartJobMentioned", description.contains("onStartJob", ignoreCase = true))
                        .put("onStopJobMentioned", description.contains("onStopJob", ignoreCase = true))
                    // Null when the system keeps no trace; ownSection and mainSection then end up
                    // empty too.
                    val trace = exit.traceInputStream?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                        val output = StringBuilder()
                        val buffer = CharArray(4096)
                        while (output.length < 128 * 1024) {
                            // The read length shrinks as the limit nears, so the text never passes
                            // 131,072 chars. With 1,000 chars left, at most 1,000 are requested
                            // instead of 4,096.
                            val read = reader.read(buffer, 0, minOf(buffer.size, 128 * 1024 - output.length))
                            if (read < 0) break
                            output.append(buffer, 0, read)
                        }
                        output.toString()
                    }
                    summary.put("traceAvailable", trace != null)
                    // Keep only the trace section of this pid, and only if it names our own package.
                    val ownSection = trace
                        ?.substringAfter("----- pid ${exit.pid} ", missingDelimiterValue = "")
                        ?.substringBefore("----- end ${exit.pid} -----")
                        ?.takeIf { section ->
                            section.lineSequence().any { line ->
                                line.trim() == "Cmd line: ${appContext.packageName}" ||
                                    line.trim() == "Cmdline: ${appContext.packageName}"
                            }
                        }
                    summary.put("traceOwnProcessConfirmed", ownSection != null)
                    // Empty when there is no "main" thread. Otherwise this runs from the quoted
                    // name up to the first blank line, which closes that thread's stack.
                    val mainSection = ownSection?.let { section ->
                        val start = section.indexOf("\"main\"")
                        if (start < 0) {
                            ""
                        } else {
                            section.substring(start).substringBefore("\n\n")
                        }
                    }.orEmpty()
                    val allowedPrefixes = listOf(
                        "java.",
                        "android.",
                        "androidx.",
                        "org.chromium.",
                        "org.matrix.rustcomponents.",
                        "ru.garsanor.messenger.",
                        "com.sun.jna.",
                    )
                    // Only the qualified method name before "(" is kept, never file names or line
                    // numbers. A frame must match an allowed prefix and be at most 240 chars, and
                    // at most 32 frames are kept, in stack order.
                    val frames = Regex("""(?m)^\s*at\s+([A-Za-z0-9_.$<>]+)\(""")
                        .findAll(mainSection)
                        .map { it.groupValues[1] }
                        .filter { frame -> frame.length <= 240 && allowedPrefixes.any(frame::startsWith) }
                        .take(32)
                        .toList()
                    summary.put("mainFrames", JSONArray(frames))
                }
            } catch (e: Exception) {
                summary.put("readFailed", true)
            }
            runCatching {
                // Each run overwrites the previous summary, and a failed write is ignored.
                File(appContext.cacheDir, "own-anr-summary.json").writeText(summary.toString())
            }
        }
    }

    fun recordRtcSubscriptions(context: Context, phase: String, pending: Int, active: Int, desiredRooms: Int) {
        // The || short-circuits, so the counter advances only for accepted calls. An unknown phase
        // or a count outside 0..16 is dropped silently, and logging stops after the 64th accepted
        // record in a process.
        if (!enabled(context) ||
            phase !in setOf("ACQUIRED", "RELEASED", "CLOSED", "FAILED") ||
            pending !in 0..16 || active !in 0..16 || desiredRooms !in 0..16 ||
            rtcSubscriptionRecords.incrementAndGet() > 64
        ) {
            return
        }
        Log.d(
            "GarsanorRtcLease",
            "phase=$phase pending=$pending active=$active desiredRooms=$desiredRooms",
        )
    }

    /**
     * Every record and inspect call here is a no-op unless the app is built debuggable.
     */
    fun enabled(context: Context): Boolean =
        context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0

    fun recordWorkerStop(context: Context, reason: Int) {
        if (!enabled(context)) return
        // Codes not listed here are logged as OTHER.
        val known = when (reason) {
            WorkInfo.STOP_REASON_CANCELLED_BY_APP -> "CANCELLED_BY_APP"
            WorkInfo.STOP_REASON_PREEMPT -> "PREEMPT"
            WorkInfo.STOP_REASON_TIMEOUT -> "TIMEOUT"
            WorkInfo.STOP_REASON_DEVICE_STATE -> "DEVICE_STATE"
            WorkInfo.STOP_REASON_CONSTRAINT_BATTERY_NOT_LOW -> "BATTERY_NOT_LOW"
            WorkInfo.STOP_REASON_CONSTRAINT_CHARGING -> "CHARGING"
            WorkInfo.STOP_REASON_CONSTRAINT_CONNECTIVITY -> "CONNECTIVITY"
            WorkInfo.STOP_REASON_CONSTRAINT_DEVICE_IDLE -> "DEVICE_IDLE"
            WorkInfo.STOP_REASON_CONSTRAINT_STORAGE_NOT_LOW -> "STORAGE_NOT_LOW"
            WorkInfo.STOP_REASON_QUOTA -> "QUOTA"
            WorkInfo.STOP_REASON_BACKGROUND_RESTRICTION -> "BACKGROUND_RESTRICTION"
            WorkInfo.STOP_REASON_APP_STANDBY -> "APP_STANDBY"
            WorkInfo.STOP_REASON_USER -> "USER"
            WorkInfo.STOP_REASON_SYSTEM_PROCESSING -> "SYSTEM_PROCESSING"
            WorkInfo.STOP_REASON_ESTIMATED_APP_LAUNCH_TIME_CHANGED -> "APP_LAUNCH_TIME_CHANGED"
            WorkInfo.STOP_REASON_NOT_STOPPED -> "NOT_STOPPED"
            WorkInfo.STOP_REASON_FOREGROUND_SERVICE_TIMEOUT -> "FOREGROUND_SERVICE_TIMEOUT"
            WorkInfo.STOP_REASON_UNKNOWN -> "UNKNOWN"
            else -> "OTHER"
        }
        Log.d("GarsanorCallWork", "STOP_REASON_$known")
    }

    fun record(context: Context, stage: Stage, error: Throwable? = null) {
        if (!enabled(context)) return
        // The class name is dropped unless it matches the pattern. An anonymous class has an empty
        // simple name and fails the {1,100} length check.
        val type = error?.javaClass?.simpleName?.takeIf { it.matches(Regex("[A-Za-z0-9_$]{1,100}")) }
        // Classify the compact causal chain without logging the exception text itself.
        val reason = error?.let(::failureKind)
        Log.d(
            "GarsanorCallPush",
            stage.name + type?.let { " type=$it" }.orEmpty() + reason?.let { " reason=$it" }.orEmpty(),
        )
    }

    private fun failureKind(error: Throwable): String {
        // Up to five throwables along the cause chain are read, messages that are null are
        // skipped, and the rest are lowercased. In the when below, the first matching branch wins.
        // A message with both "certificate" and "timeout" is classed TLS.
        val text = generateSequence(error) { it.cause }
            .take(5)
            .mapNotNull { it.message }
            .joinToString(separator = " ")
            .lowercase()
        return when {
            "callstyle" in text -> "CALL_STYLE"
            "foregroundservicestartnotallowed" in text ||
                "background start not allowed" in text ||
                "mallowstartforeground" in text -> "FOREGROUND_START"
            listOf("unknownissuer", "certificate", "certnot", "invalid peer", "tls alert", "sslhandshake")
                .any(text::contains) -> "TLS"
            listOf("dns", "resolve host", "lookup address", "name or service not known", "no address associated")
                .any(text::contains) -> "DNS"
            listOf("timed out", "timeout", "deadline").any(text::contains) -> "TIMEOUT"
            listOf("connection reset", "connection refused", "connecterror", "connect error", "network is unreachable")
                .any(text::contains) -> "CONNECT"
            listOf("http2", "http/2", "h2error", "stream reset", "goaway").any(text::contains) -> "HTTP2"
            listOf("unexpected eof", "connection closed", "broken pipe", "incomplete message")
                .any(text::contains) -> "CONNECTION_CLOSED"
            "error sending request" in text -> "REQUEST_TRANSPORT"
            else -> "OTHER"
        }
    }
}
