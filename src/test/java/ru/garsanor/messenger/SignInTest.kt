package ru.garsanor.messenger

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J2: sign in with login and password. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun validLoginSavesSessionAndShowsRoomList() {
        Device.launchWithAccount("alice").use {
            compose.signIn("alice")
            val app = ApplicationProvider.getApplicationContext<GarsanorApplication>()
            assertNotNull(app.matrixRepository.vault.loadStoredSession())
        }
    }
}
