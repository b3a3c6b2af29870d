/*
 * Checks a first launch with nothing saved. After Device.prepare, MainActivity opens on the
 * sign-in screen with its login field and invitation option, the application object is
 * GarsanorApplication, and the activity has reached RESUMED.
 */
package ru.garsanor.messenger

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app starts. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun withoutSavedSessionTheSignInScreenShows() {
        Device.prepare()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Войти")
            compose.onNodeWithText("Логин").assertExists()
            compose.onNodeWithText("По приглашению").assertExists()
            assertTrue(ApplicationProvider.getApplicationContext<android.content.Context>() is GarsanorApplication)
            // onActivity runs the block on the main thread with the live activity, so the state
            // read is the current one.
            scenario.onActivity { assertEquals(Lifecycle.State.RESUMED, it.lifecycle.currentState) }
        }
    }
}
