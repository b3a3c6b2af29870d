/*
 * Exercises the profile screen: renaming, changing the photo, the key check, sign-out, the sync
 * status with reconnect, and the push switch when no distributor is installed. Each test launches
 * the app with alice's account through Device.launchWithAccount and opens the profile through
 * openProfile. freshServer resets the stub server before each test. serverUp makes it reachable
 * again afterwards, because the sync test takes it offline. Results are checked on screen and
 * through a second client of alice that reads her profile from the server.
 */
package ru.garsanor.messenger

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.garsanor.messenger.notifications.AndroidPushNotifications
import stubs.StubServer

/** The profile screen. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each access fetches the current application instance from ApplicationProvider.
     */
    private val app get() = ApplicationProvider.getApplicationContext<GarsanorApplication>()

    @Before
    fun freshServer() = StubServer.reset()

    @After
    fun serverUp() {
        StubServer.reachable = true
    }

    /**
     * Waiting for both the user id and the display name means the profile has loaded before a test
     * edits it.
     */
    private fun openProfile() {
        compose.signIn("alice")
        compose.onNodeWithText("Профиль").performClick()
        compose.waitForText("@alice:localhost")
        compose.waitForText("Alice")
    }

    @Test
    fun nameAndPhotoAreSavedKeysCheckedAndSignOutForgetsTheSession() {
        Device.launchWithAccount("alice").use { scenario ->
            openProfile()
            compose.onNodeWithText("Имя").performTextReplacement("Алиса")
            // The gallery hands back the photo the user picked.
            val photo = Uri.parse("content://gallery/photo.png")
            // Robolectric's content resolver serves these bytes whenever the app opens the gallery
            // URI.
            shadowOf(app.contentResolver).registerInputStream(photo, ByteArrayInputStream(ONE_PIXEL_PNG))
            compose.onNodeWithText("Сменить фото").performClick()
            scenario.onActivity {
                val activity = shadowOf(it)
                // Answers the picker the app started: it takes the intent the activity launched
                // for a result and returns RESULT_OK with the chosen URI as data.
                activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo))
            }
            compose.waitForText("Фото выбрано")
            compose.onNodeWithText("Сохранить профиль").performClick()
            val phone = deviceOf("alice")
            // Saving is asynchronous, so a separate client polls the server until it has the new
            // name and a non-null avatar URL.
            compose.waitUntil(10_000) {
                runBlocking { phone.getProfile("@alice:localhost") }.let { it.displayName == "Алиса" && it.avatarUrl != null }
            }
            // The photo replaces the initial letter in the avatar.
            compose.waitUntil(10_000) {
                // The old name starts with a Latin "A" and the new one with a Cyrillic "А", so
                // both letters are checked. The unmerged tree is searched because the letter sits
                // inside the avatar's merged node.
                listOf("A", "А").all { compose.onAllNodes(hasText(it), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
            }

            compose.onNodeWithText("Проверить ключи").performScrollTo().performClick()
            compose.waitForText("Ключи этого устройства в порядке")

            compose.onNodeWithText("Выйти из профиля").performScrollTo().performClick()
            compose.waitForText("Войти")
            // Signing out must also remove the stored session from the vault, not just return to
            // the sign-in screen.
            assertNull(app.matrixRepository.vault.loadStoredSession())
        }
    }

    @Test
    fun syncStateWithRetryAndPushSwitch() {
        Device.launchWithAccount("alice").use {
            openProfile()
            compose.waitForText("Синхронизация идёт")
            // Taking the server down must change the status to "no network". Reconnecting after
            // the server is back must bring syncing back.
            StubServer.reachable = false
            compose.waitForText("Нет сети")
            StubServer.reachable = true
            compose.onNodeWithText("Переподключить").performClick()
            compose.waitForText("Синхронизация идёт")

            // No distributor app is installed here: turning push on says what to install.
            compose.onNode(isToggleable()).performScrollTo().performClick()
            compose.waitForText("Установи приложение-распространитель уведомлений")
            compose.onNodeWithText("Уведомления не подключены").assertExists()
            // Flipping the switch again turns push fully off. The stored status then reads "off".
            compose.onNode(isToggleable()).performClick()
            compose.waitForText("Уведомления выключены")
            assertEquals("off", AndroidPushNotifications.status(app))
        }
    }

    private companion object {
        /**
         * Image bytes decoded once for the whole class and handed to the picker as the user's
         * photo.
         */
        val ONE_PIXEL_PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==",
        )
    }
}
