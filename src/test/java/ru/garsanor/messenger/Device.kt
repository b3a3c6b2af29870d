package ru.garsanor.messenger

import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import stubs.StubServer

/**
 * What Android and the outside world give the app, which Robolectric does not: the stand-in
 * servers (which also install the keystore stand-in) and WorkManager, whose startup provider
 * Robolectric does not run.
 */
object Device {
    fun prepare(): String {
        val base = StubServer.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ApplicationProvider.getApplicationContext(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        return base
    }
}
