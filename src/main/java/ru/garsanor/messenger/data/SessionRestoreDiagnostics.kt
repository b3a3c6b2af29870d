/*
 * Times the phases of a session restore and logs one summary line per trace, only in debuggable
 * builds and only for the first eight traces in the process. The caller gets a Trace from start,
 * calls phase() at each stage change, sets outcome and then calls finish(). Each switch adds the
 * time since the last one to the phase being left. finish adds the final stretch, caps every value
 * at five minutes and logs on an IO coroutine.
 */
package ru.garsanor.messenger.data

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object SessionRestoreDiagnostics {
    private const val MAX_TRACES = 8
    /**
     * 300000 ms, the cap applied to each logged phase duration and to the total.
     */
    private const val MAX_DURATION_MS = 5L * 60L * 1_000L
    /**
     * Every call to start in a debuggable build counts here, so after eight calls all later traces
     * are dropped for the life of the process.
     */
    private val traceCount = AtomicInteger()
    /**
     * The scope is created only when the first trace finishes. SupervisorJob keeps one failed log
     * job from cancelling the others.
     */
    private val logScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }

    enum class Phase {
        MUTEX_WAIT,
        IO_DISPATCH,
        VAULT_READ,
        CLIENT_VALIDATE,
        CLIENT_BUILD,
        SDK_RESTORE,
        SYNC_START,
        RETURN_DISPATCH,
    }

    enum class Outcome {
        NOT_FOUND,
        REUSED,
        RESTORED,
        CANCELLED,
        FAILED,
    }

    class Trace(private val ordinal: Int) {
        private val startedAtMs = SystemClock.elapsedRealtime()
        private var phaseStartedAtMs = startedAtMs
        /**
         * Time before the first phase() call is counted as MUTEX_WAIT.
         */
        private var phase = Phase.MUTEX_WAIT
        private val durations = LongArray(Phase.entries.size)
        private var finished = false
        /**
         * Logged as FAILED unless the caller sets another outcome before finish.
         */
        var outcome = Outcome.FAILED

        fun phase(next: Phase) {
            if (finished) return
            val now = SystemClock.elapsedRealtime()
            // Durations add up, so a phase entered twice reports its total; entering at 100 ms and
            // leaving at 250 ms adds 150.
            durations[phase.ordinal] += (now - phaseStartedAtMs).coerceAtLeast(0L)
            phase = next
            phaseStartedAtMs = now
        }

        fun finish() {
            // After the first finish, later finish and phase calls do nothing, so each trace logs
            // once.
            if (finished) return
            val now = SystemClock.elapsedRealtime()
            durations[phase.ordinal] += (now - phaseStartedAtMs).coerceAtLeast(0L)
            finished = true
            val phases = Phase.entries.joinToString(" ") { phase ->
                "${phase.name}Ms=${durations[phase.ordinal].coerceIn(0L, MAX_DURATION_MS)}"
            }
            val text = "trace=$ordinal outcome=${outcome.name} " +
                "totalMs=${(now - startedAtMs).coerceIn(0L, MAX_DURATION_MS)} $phases"
            logScope.launch { Log.d("GarsanorRestoreTiming", text) }
        }
    }

    fun start(context: Context): Trace? {
        val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (!debuggable) return null
        val ordinal = traceCount.incrementAndGet()
        // Ordinal 9 and above gets null, so the caller must handle a missing trace.
        if (ordinal > MAX_TRACES) return null
        return Trace(ordinal)
    }
}
