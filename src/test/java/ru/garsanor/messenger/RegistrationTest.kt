/*
 * Covers registration by invitation: a typed code, a code arriving in a link the activity opens,
 * the parsing rules for links and typed input, and the account service's refusals. Each test
 * resets the stub server, mints invitation codes on it and calls Device.prepare. Success is judged
 * by the user id in the stored session. The UI tests share fillAccountAndRegister, which types a
 * login and a password derived from it and presses the register button.
 */
package ru.garsanor.messenger

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.garsanor.messenger.data.AccountServiceException
import ru.garsanor.messenger.data.registrationInviteFromInput
import ru.garsanor.messenger.data.registrationInviteFromLink
import stubs.StubServer

/** Register with an invitation. */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<GarsanorApplication>()

    @Before
    fun freshServer() = StubServer.reset()

    private fun fillAccountAndRegister(login: String) {
        compose.onNodeWithText("Логин").performTextInput(login)
        // The password is derived from the login, so every account has a distinct, known password.
        compose.onNodeWithText("Пароль").performTextInput("password-$login")
        compose.onNodeWithText("Зарегистрироваться").performClick()
    }

    @Test
    fun typedInvitationCreatesAccountAfterABadCodeIsRefused() {
        Device.prepare()
        val code = StubServer.mintInvite()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("По приглашению")
            compose.onNodeWithText("По приглашению").performClick()
            compose.onNodeWithText("Код приглашения").performTextInput("not-an-invitation")
            fillAccountAndRegister("carol")
            compose.waitForText("Код приглашения недействителен.")
            // A refused code must leave no session stored.
            assertNull(app.matrixRepository.vault.loadStoredSession())
            // Only the code is replaced. Login and password are still filled, and calling
            // fillAccountAndRegister again would append to them through performTextInput.
            compose.onNodeWithText("Код приглашения").performTextReplacement(code)
            compose.onNodeWithText("Зарегистрироваться").performScrollTo().performClick()
            compose.waitForText("Профиль")
            assertEquals("@carol:localhost", app.matrixRepository.vault.load()?.userId)
        }
    }

    @Test
    fun inviteLinkOpensRegistrationWithItsCode() {
        Device.prepare()
        val code = StubServer.mintInvite()
        // setClass makes the intent explicit, so it reaches MainActivity without going through its
        // intent filters.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/#invite=$code"))
            .setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use {
            // The code from the link's fragment appears already filled in on the form.
            compose.waitForText(code)
            fillAccountAndRegister("dave")
            compose.waitForText("Профиль")
            assertEquals("@dave:localhost", app.matrixRepository.vault.load()?.userId)
        }
    }

    /** Only a whole link of the service's hosts yields its code; typed input is cleaned and capped. */
    @Test
    fun inviteLinkAndInputRules() {
        val token = "A".repeat(43)
        // Surrounding whitespace is trimmed.
        assertEquals(token, registrationInviteFromLink("  https://messenger.example/#invite=$token "))
        assertEquals(token, registrationInviteFromLink("https://WWW.messenger.example/#invite=$token"))
        // A subdomain and a path are also accepted.
        assertEquals(token, registrationInviteFromLink("https://app.messenger.example/invite/#invite=$token"))
        // Refused: plain http (this line), a host that only begins with the service's name (456),
        // and extra fragment parameters (457).
        assertNull(registrationInviteFromLink("http://messenger.example/#invite=$token"))
        assertNull(registrationInviteFromLink("https://messenger.example.evil/#invite=$token"))
        assertNull(registrationInviteFromLink("https://messenger.example/#invite=$token&next=1"))
        // A 31-character token is refused while 43 is accepted, so a too-short code yields null.
        assertNull(registrationInviteFromLink("https://messenger.example/#invite=" + "A".repeat(31)))
        assertEquals(token, registrationInviteFromInput("https://messenger.example/#invite=$token"))
        // Typed input drops every whitespace character, not only the edges.
        assertEquals("abcd", registrationInviteFromInput(" ab\tc d\n"))
        // Typed input is cut to 64 characters: 80 characters in, 64 out.
        assertEquals(64, registrationInviteFromInput("b".repeat(80)).length)
    }

    /** The account service's refusals reach the user with their own meaning and wait time. */
    @Test
    fun accountServiceRefusals() = runBlocking {
        Device.prepare()
        val repository = app.matrixRepository
        // The cast makes the test fail if registration throws any other exception type. It also
        // fails if registration succeeds, since null cannot be cast to the non-null type.
        suspend fun refusal(invite: String, login: String = "erin") =
            runCatching { repository.registerWithInvite(invite, login, "password-$login") }.exceptionOrNull() as AccountServiceException
        val code = StubServer.mintInvite()
        // The first use consumes the code. logout clears the resulting session before the refused
        // attempts.
        repository.registerWithInvite(code, "erin", "password-erin")
        repository.logout()
        refusal(code, "frank").run {
            assertEquals(403, statusCode)
            assertEquals("Это приглашение уже использовано.", message)
        }
        // Together with the refused reuse above, these are six failed attempts. The next try is
        // rate-limited even though it uses a fresh, valid code.
        repeat(5) { assertEquals("invite_invalid", refusal("bad").accountCode) }
        refusal(StubServer.mintInvite(), "frank").run {
            assertEquals(429, statusCode)
            // The wait stays between 1 and 60 seconds, and the same number appears in the
            // user-facing message.
            assertTrue(retryAfterSeconds in 1..60)
            assertEquals("Слишком много попыток. Повтори через $retryAfterSeconds с.", message)
        }
    }
}
