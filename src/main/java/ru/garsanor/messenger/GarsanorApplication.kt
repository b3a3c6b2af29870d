/*
 * Sets up process-wide state when the app process starts. onCreate first runs the ANR diagnostics
 * inspection, then loads the matrix_sdk_ffi native library before Android.init and initPlatform
 * run, with WARN-level tracing. It then restores the incoming-call store. Lifecycle callbacks keep
 * a foreground flag current and restore the store again on every activity resume.
 */
package ru.garsanor.messenger

import android.app.Activity
import android.app.Application
import android.os.Bundle
import org.matrix.rustcomponents.sdk.LogLevel
import org.matrix.rustcomponents.sdk.TracingConfiguration
import org.matrix.rustcomponents.sdk.initPlatform
import org.matrix.rustsdk.Android
import ru.garsanor.messenger.data.MatrixRepository
import ru.garsanor.messenger.notifications.CallResolutionDiagnostics
import ru.garsanor.messenger.notifications.IncomingCallStore

class GarsanorApplication : Application() {
    /**
     * Set true on resume and false on pause, so with two activities a brief false can appear
     * between them. It is volatile so other threads read the latest value, and only this class
     * writes it.
     */
    @Volatile
    var isInForeground: Boolean = false
        private set

    /**
     * Built on first access rather than in onCreate; the default synchronized lazy yields a single
     * instance.
     */
    val matrixRepository: MatrixRepository by lazy {
        MatrixRepository(this)
    }

    override fun onCreate() {
        super.onCreate()
        CallResolutionDiagnostics.inspectRecentOwnAnr(this)
        System.loadLibrary("matrix_sdk_ffi")
        Android.init(this)
        initPlatform(
            TracingConfiguration(LogLevel.WARN, emptyList(), emptyList(), false, null, null),
            false,
        )
        IncomingCallStore.restore(this)
        registerActivityLifecycleCallbacks(
            object : ActivityLifecycleCallbacks {
                override fun onActivityResumed(activity: Activity) {
                    isInForeground = true
                    // Reloads the store each time an activity comes to the front, not only at
                    // process start.
                    IncomingCallStore.restore(this@GarsanorApplication)
                }

                override fun onActivityPaused(activity: Activity) {
                    isInForeground = false
                }

                override fun onActivityCreated(
                    activity: Activity,
                    state: Bundle?,
                ) = Unit

                override fun onActivityStarted(activity: Activity) = Unit

                override fun onActivityStopped(activity: Activity) = Unit

                override fun onActivitySaveInstanceState(
                    activity: Activity,
                    state: Bundle,
                ) = Unit

                override fun onActivityDestroyed(activity: Activity) = Unit
            },
        )
    }
}
