package ru.garsanor.messenger

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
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

    /** Prepares the device, creates [login] on the server and starts MainActivity. */
    fun launchWithAccount(login: String, password: String = "password-$login"): ActivityScenario<MainActivity> {
        prepare()
        StubServer.createAccount(login, password, login.replaceFirstChar(Char::uppercase))
        return ActivityScenario.launch(MainActivity::class.java)
    }
}

/** Waits until a node with [text] shows (substring match), as a user waits for the screen. */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) {
    waitUntil(timeoutMillis) {
        onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }
}

/** Signs in on the sign-in screen with login and password, and waits for the room list. */
fun ComposeTestRule.signIn(login: String, password: String = "password-$login") {
    waitForText("Войти")
    onNodeWithText("Логин").performTextInput(login)
    onNodeWithText("Пароль").performTextInput(password)
    onNodeWithText("Войти").performClick()
    waitForText("Профиль")
}

/**
 * Signs [login] in on another device through the SDK: the other side of a test (another user, or
 * the same user's phone) acts through it.
 */
fun deviceOf(login: String, password: String = "password-$login"): org.matrix.rustcomponents.sdk.Client =
    kotlinx.coroutines.runBlocking {
        val dir = kotlin.io.path.createTempDirectory().toFile()
        org.matrix.rustcomponents.sdk.ClientBuilder().homeserverUrl(ru.garsanor.messenger.data.ServerAddresses.homeserver)
            .sessionPaths(dir.path, dir.path).build().also { it.login(login, password, "$login's phone", null) }
    }

/** Waits until no node shows exactly [text] any more. */
fun ComposeTestRule.waitForGone(text: String, timeoutMillis: Long = 10_000) {
    waitUntil(timeoutMillis) {
        onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }
}
